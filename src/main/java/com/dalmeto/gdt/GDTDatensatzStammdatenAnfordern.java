/*
 * Builds the master data request, record type 6300, which carries only the patient number. The
 * patient detail setters are overridden to do nothing and their getters to return nothing, while
 * number handling is inherited unchanged. Validity needs only a non-empty patient number.
 */
package com.dalmeto.gdt;

import static com.dalmeto.gdt.GDTFeld.PATIENT_NUMMER;
import static com.dalmeto.util.TextHelper.isNotNullOrEmpty;

import com.dalmeto.model.Gender;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GDTDatensatzStammdatenAnfordern extends GDTDatensatz {

    /**
     * Only the patient number is written; fields stored through setFeldValue or addRow are left
     * out of the output and the length.
     */
    private static final GDTFeld[] feldOrder = new GDTFeld[] {
            PATIENT_NUMMER,
    };

    public GDTDatensatzStammdatenAnfordern() {
        super(GDTSatzart.STAMMDATEN_ANFORDERN_6300);
    }

    @Override
    public boolean isValid() {
        return isNotNullOrEmpty(getPatientenNummer().orElse(null));
    }

    @Override
    @Nonnull
    protected GDTFeld[] getFeldOrder() {
        return feldOrder;
    }

    /**
     * The patient detail setters below store nothing, so calling them on this record has no effect
     * on its content.
     */
    @Override
    public void setPatientenName(@Nullable String name) {
        // do nothing
    }

    @Override
    public void setPatientenVorname(@Nullable String name) {
        // do nothing
    }

    @Override
    public void setPatientenTitel(@Nullable String titel) {
        // do nothing
    }

    @Override
    public void setPatientenGeburtstag(@Nullable Date date) {
        // do nothing
    }

    @Override
    public void setPatientenGeschlecht(@Nullable Gender gender) {
        // do nothing
    }

    @Override
    public void setPatientenPlzUndWohnort(@Nullable String plz, @Nullable String ort) {
        // do nothing
    }

    @Override
    public void setPatientenStrasse(@Nullable String strasse) {
        // do nothing
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenName() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenVorname() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenTitel() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<Date> getPatientenGeburtstag() {
        return Optional.empty();
    }

    /**
     * Fixed value; it matches what the base class returns when no gender is stored.
     */
    @Nonnull
    @Override
    public Gender getPatientenGeschlecht() {
        return Gender.FEMALE;
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenStrasse() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenPlz() {
        // Overridden because the base version would fall back to the combined postcode and town
        // field.
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenWohnort() {
        return Optional.empty();
    }

    @Nonnull
    @Override
    public Optional<String> getPatientenPlzUndWohnort() {
        return Optional.empty();
    }
}
