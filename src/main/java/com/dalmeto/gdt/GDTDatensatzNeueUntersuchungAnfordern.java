/*
 * Builds the request for a new examination, record type 6302. The field order lists the patient
 * data plus the procedure code and test identifier, and only these are written. A request counts
 * as valid once it has a birth date, patient number, last name and first name. The examination
 * type is kept as a code in the procedure field and read back with a general default.
 */
package com.dalmeto.gdt;

import static com.dalmeto.gdt.GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT;
import static com.dalmeto.gdt.GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG;
import static com.dalmeto.gdt.GDTFeld.PATIENT_GEBDATUM;
import static com.dalmeto.gdt.GDTFeld.PATIENT_GEBUEHRENORDNUNG;
import static com.dalmeto.gdt.GDTFeld.PATIENT_GESCHLECHT;
import static com.dalmeto.gdt.GDTFeld.PATIENT_KRANKENKASSENNUMMER;
import static com.dalmeto.gdt.GDTFeld.PATIENT_NAME;
import static com.dalmeto.gdt.GDTFeld.PATIENT_NAMENSZUSATZ;
import static com.dalmeto.gdt.GDTFeld.PATIENT_NUMMER;
import static com.dalmeto.gdt.GDTFeld.PATIENT_PLZ;
import static com.dalmeto.gdt.GDTFeld.PATIENT_PLZ_WOHNORT;
import static com.dalmeto.gdt.GDTFeld.PATIENT_STRASSE;
import static com.dalmeto.gdt.GDTFeld.PATIENT_TITEL;
import static com.dalmeto.gdt.GDTFeld.PATIENT_VORNAME;
import static com.dalmeto.gdt.GDTFeld.PATIENT_WOHNORT;
import static com.dalmeto.gdt.GDTSatzart.NEUE_UNTERSUCHUNG_ANFORDERN_6302;
import static com.dalmeto.util.TextHelper.isNotNullOrEmpty;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GDTDatensatzNeueUntersuchungAnfordern extends GDTDatensatz {

    /**
     * Output order for writeDatensatz; fields not named here are neither written nor counted in
     * the record length.
     */
    private static final GDTFeld[] feldOrder = new GDTFeld[] {
            PATIENT_NUMMER,
            PATIENT_NAMENSZUSATZ,
            PATIENT_NAME,
            PATIENT_VORNAME,
            PATIENT_GEBDATUM,
            PATIENT_TITEL,
            PATIENT_PLZ_WOHNORT,
            PATIENT_PLZ,
            PATIENT_KRANKENKASSENNUMMER,
            PATIENT_WOHNORT,
            PATIENT_STRASSE,
            PATIENT_GESCHLECHT,
            PATIENT_GEBUEHRENORDNUNG,
            BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG,
            BEHANDLLUNGSDATEN_TESTIDENT
    };

    public GDTDatensatzNeueUntersuchungAnfordern() {
        super(NEUE_UNTERSUCHUNG_ANFORDERN_6302);
    }

    @Override
    public boolean isValid() {
        // Birth date must parse as a date, not merely be present as text.
        return getPatientenGeburtstag().isPresent()
                && isNotNullOrEmpty(getPatientenNummer().orElse(null))
                && isNotNullOrEmpty(getPatientenName().orElse(null))
                && isNotNullOrEmpty(getPatientenVorname().orElse(null));
    }

    @Override
    @Nonnull
    protected GDTFeld[] getFeldOrder() {
        return feldOrder;
    }

    @Nonnull
    public GDTUntersuchungsTypen getUntersuchungsTyp() {
        // A missing procedure code or one that fromString does not recognise gives
        // ALLGEMEIN_UNSPEZIFIZIERT, so the result is never null.
        GDTUntersuchungsTypen typ = null;
        final String kennung = getFeldValue(BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG).orElse(null);
        if (isNotNullOrEmpty(kennung)) {
            typ = GDTUntersuchungsTypen.fromString(kennung).orElse(null);
        }

        if (typ == null) {
            typ = GDTUntersuchungsTypen.ALLGEMEIN_UNSPEZIFIZIERT;
        }
        return typ;
    }

    public void setUntersuchungsTyp(final @Nonnull GDTUntersuchungsTypen typ) {
        setFeldValue(BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, typ.getKennung());
    }

    @Nonnull
    public Optional<String> getTestIdent() {
        return getFeldValue(BEHANDLLUNGSDATEN_TESTIDENT);
    }

    /**
     * A null or empty ident is ignored by setFeldValue and any stored identifier stays in place.
     */
    public void setTestIdent(@Nullable String ident) {
        setFeldValue(BEHANDLLUNGSDATEN_TESTIDENT, ident);
    }
}
