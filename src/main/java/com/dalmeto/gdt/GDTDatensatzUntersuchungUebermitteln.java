/*
 * Models a GDT record of Satzart 6310, which carries examination results for a patient. Typed
 * getters and setters wrap the inherited getFeldValue and setFeldValue, converting dates and
 * joining lists on the way in. The record collects values through repeated set calls, is checked
 * by isValid, and exposes its field sequence through getFeldOrder. The add methods for results and
 * categories pass each value through setFeldValue separately, one value per call.
 */
package com.dalmeto.gdt;

import com.dalmeto.util.TextHelper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GDTDatensatzUntersuchungUebermitteln extends GDTDatensatz {
    /**
     * Writes and reads an eight-digit date: two-digit day, two-digit month, four-digit year, with
     * no separators. It is used only for the examination date.
     */
    @Nonnull
    public static final DateTimeFormatter gdtDateFormatter = DateTimeFormatter.ofPattern("ddMMyyyy").withLocale(Locale.getDefault());
    /**
     * Covers patient data, treatment date and time, file attachments, category-0 results and the
     * vaccination fields. The category-1 constants are not listed here.
     */
    @Nonnull
    private static final GDTFeld[] feldOrder = {
            GDTFeld.PATIENT_NUMMER,
            GDTFeld.PATIENT_NAMENSZUSATZ,
            GDTFeld.PATIENT_NAME,
            GDTFeld.PATIENT_VORNAME,
            GDTFeld.PATIENT_GEBDATUM,
            GDTFeld.PATIENT_TITEL,

            GDTFeld.PATIENT_PLZ_WOHNORT,
            GDTFeld.PATIENT_VERSICHERTEN_NUMMER,
            GDTFeld.PATIENT_STRASSE,
            GDTFeld.PATIENT_GESCHLECHT,
            GDTFeld.PATIENT_GEBUEHRENORDNUNG,

            GDTFeld.BEHANDLLUNGSDATEN_UNTERSUCHUNGSDATUM,
            GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG,
            GDTFeld.BEHANDLLUNGSDATEN_TAG,
            GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT,
            GDTFeld.BEHANDLLUNGSDATEN_KOMMENTAR,

            GDTFeld.BEHANDLLUNGSDATEN_DATEI,
            GDTFeld.BEHANDLLUNGSDATEN_DATEIFORMAT,
            GDTFeld.BEHANDLLUNGSDATEN_DATEIINHALT,
            GDTFeld.BEHANDLLUNGSDATEN_DATEILINK,
            GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT,

            GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0,
            GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0_WERT,
            GDTFeld.BEHANDLLUNGSDATEN_BEFUND,
            GDTFeld.BEHANDLLUNGSDATEN_ERGEBNIS,

            GDTFeld.BEHANDLLUNGSDATEN_IMPFDOC_ZIFFER,
            GDTFeld.BEHANDLLUNGSDATEN_IMPFDOC_DIAGNOSE,
    };

    @Nonnull
    public GDTDatensatzUntersuchungUebermitteln() {
        super(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
    }

    @Override
    public boolean isValid() {
        // Uses the same rule as the master-data record: a birth date and non-empty number, surname
        // and first name.
        return getPatientenGeburtstag().isPresent()
                && TextHelper.isNotNullOrEmpty(getPatientenNummer().orElse(null))
                && TextHelper.isNotNullOrEmpty(getPatientenName().orElse(null))
                && TextHelper.isNotNullOrEmpty(getPatientenVorname().orElse(null));
    }

    @Nonnull
    public Optional<String> getVerfahrensKennung() {
        return getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG);
    }

    public void setVerfahrensKennung(@Nonnull String verfahrenskennung) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, verfahrenskennung);
    }

    @Nonnull
    public Optional<Date> getBehandlungsTag() {
        return getFeldValueAsDate(GDTFeld.BEHANDLLUNGSDATEN_TAG);
    }

    public void setBehandlungsTag(@Nonnull Date behandlungsTag) {
        setFeldValueAsDate(GDTFeld.BEHANDLLUNGSDATEN_TAG, behandlungsTag);
    }

    @Nonnull
    public Optional<String> getKommentar() {
        return getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KOMMENTAR);
    }

		public void setKommentar(@Nullable String comment) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KOMMENTAR, comment);
    }

    @Nonnull
    public Optional<String> getTestIdent() {
        return getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT);
    }

    public void setTestIdent(@Nonnull String value) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT, value);
    }

    @Nonnull
    public Optional<LocalDate> getUntersuchungsDatum() {
        // A missing field and an unparsable one both give an empty result. For example, a value
        // with separators or only six digits fails the ddMMyyyy parse and is caught below.
        String value = getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_UNTERSUCHUNGSDATUM).orElse(null);

        if (value == null) {
            return Optional.empty();
        }

        try {
            // LocalDate.from needs day, month and year resolved from the parse, and it throws if
            // any of them is missing.
            return Optional.ofNullable(LocalDate.from(gdtDateFormatter.parse(value)));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    public void setUntersuchungsDatum(@Nonnull LocalDate untersuchungsdatum) {
        // The date is stored as ddMMyyyy text, the same form that getUntersuchungsDatum parses
        // back.
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_UNTERSUCHUNGSDATUM, gdtDateFormatter.format(untersuchungsdatum));
    }

    public void addErgebnis(@Nonnull String value) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_ERGEBNIS, value);
    }

    /**
     * Writes the category name first and then its value, so the pair is set in this order.
     */
    public void addRubrikErgebnis0(@Nonnull String rubrik, @Nonnull String ergebnis) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0, rubrik);
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0_WERT, ergebnis);
    }

    /**
     * Sets the category once and then passes each result separately to setFeldValue;
     * KATEGORIE_0_WERT is marked mehrfach in GDTFeld. An empty list sets only the category.
     */
    public void addRubrikErgebnis0(@Nonnull String rubrik, @Nonnull List<String> ergebnisse) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0, rubrik);

        for (String ergebnis : ergebnisse) {
            setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_0_WERT, ergebnis);
        }
    }

    public void addRubrikErgebnis1(@Nonnull String rubrik, @Nonnull String ergebnis) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_1, rubrik);
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_1_WERT, ergebnis);
    }

    public void addRubrikErgebnis1(@Nonnull String rubrik, @Nonnull List<String> ergebnisse) {
        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_1, rubrik);

        for (String ergebnis : ergebnisse) {
            setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KATEGORIE_1_WERT, ergebnis);
        }
    }

    /**
     * Joins the entries with "+", so A, B and C become "A+B+C". An empty collection stores "".
     * Because the separator depends on the text built so far, a leading empty entry adds no "+",
     * so "" followed by B gives "B".
     */
    public void addCustomImpfDocBillingNumbers(@Nonnull Collection<String> billingNumbers) {
        String value = "";

        for (String billingNumber : billingNumbers) {
            if (!value.isEmpty()) {
                value += "+";
            }

            value += billingNumber;
        }

        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_IMPFDOC_ZIFFER, value);
    }

    /**
     * Joins the entries with "+" exactly as the billing numbers are joined, and it has the same
     * empty-collection and empty-entry behaviour.
     */
    public void addCustomImpfDocDiagnosis(@Nonnull Collection<String> diagnosis) {
        String value = "";

        for (String diagnose : diagnosis) {
            if (!value.isEmpty()) {
                value += "+";
            }

            value += diagnose;
        }

        setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_IMPFDOC_DIAGNOSE, value);
    }

    /**
     * Uses the base class date conversion for ERGEBNIS, not gdtDateFormatter.
     */
    public void addErgebnisDate(@Nonnull Date value) {
        setFeldValueAsDate(GDTFeld.BEHANDLLUNGSDATEN_ERGEBNIS, value);
    }

    @Nonnull
    @Override
    protected GDTFeld[] getFeldOrder() {
        return feldOrder;
    }
}
