/*
 * Models a GDT record of Satzart 6301 that carries patient master data. The constructor fixes the
 * Satzart, getFeldOrder hands the base class a static field sequence, and isValid decides whether
 * the record holds the minimum patient data.
 */
package com.dalmeto.gdt;

import com.dalmeto.util.TextHelper;

import javax.annotation.Nonnull;

public class GDTDatensatzStammdatenUebermitteln extends GDTDatensatz {

	/**
	 * Patient fields only, with no treatment data; the array is shared by every instance of this
	 * class.
	 */
	@Nonnull
	private static final GDTFeld[] feldOrder = {
			GDTFeld.PATIENT_NUMMER,
			GDTFeld.PATIENT_NAMENSZUSATZ,
			GDTFeld.PATIENT_NAME,
			GDTFeld.PATIENT_VORNAME,
			GDTFeld.PATIENT_GEBDATUM,
			GDTFeld.PATIENT_TITEL,
			GDTFeld.PATIENT_VERSICHERTEN_NUMMER,

			GDTFeld.PATIENT_PLZ_WOHNORT,
			GDTFeld.PATIENT_PLZ,
			GDTFeld.PATIENT_WOHNORT,
			GDTFeld.PATIENT_STRASSE,
			GDTFeld.PATIENT_GESCHLECHT,
			GDTFeld.PATIENT_GEBUEHRENORDNUNG,
	};

	@Nonnull
	public GDTDatensatzStammdatenUebermitteln() {
		super(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);
	}

	@Override
	public boolean isValid() {
		// Needs a birth date plus non-empty patient number, surname and first name; absent values
		// become null before the text check.
		return getPatientenGeburtstag().isPresent()
				&& TextHelper.isNotNullOrEmpty(getPatientenNummer().orElse(null))
				&& TextHelper.isNotNullOrEmpty(getPatientenName().orElse(null))
				&& TextHelper.isNotNullOrEmpty(getPatientenVorname().orElse(null));
	}

	@Nonnull
    @Override
    protected GDTFeld[] getFeldOrder() {
		return feldOrder;
	}
}
