/*
 * Models a GDT record of Satzart 6311, asking for an examination to be shown. The subclass only
 * supplies a field order and a validity rule to its GDTDatensatz base.
 */
package com.dalmeto.gdt;

import com.dalmeto.util.TextHelper;

import javax.annotation.Nonnull;

public class GDTDatensatzUntersuchungAnzeigen extends GDTDatensatz {

	@Nonnull
	private static final GDTFeld[] feldOrder = {
			GDTFeld.PATIENT_NUMMER,
			GDTFeld.PATIENT_NAMENSZUSATZ,
			GDTFeld.PATIENT_NAME,
			GDTFeld.PATIENT_VORNAME,
			GDTFeld.PATIENT_GEBDATUM,
			GDTFeld.PATIENT_TITEL,

			GDTFeld.BEHANDLLUNGSDATEN_TAG,
			GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT,
			GDTFeld.PATIENT_GEBUEHRENORDNUNG,
			GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG,
			};

	@Nonnull
	public GDTDatensatzUntersuchungAnzeigen() {
		super(GDTSatzart.DATEN_UNTERSUCHUNG_ANZEIGEN_6311);
	}

	@Override
	public boolean isValid() {
		// Only the patient number counts here, so a record without name or birth date still
		// passes.
		return TextHelper.isNotNullOrEmpty(getPatientenNummer().orElse(null));
	}

	@Nonnull
    @Override
    protected GDTFeld[] getFeldOrder() {
		return feldOrder;
	}
}
