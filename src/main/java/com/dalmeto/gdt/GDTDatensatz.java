/*
 * Keeps the fields of one GDT record in a map from field to rows, gives typed getters and setters
 * for them, and writes the record as text. Subclasses fix the record type in the constructor and
 * list the fields to output in getFeldOrder; getDataRows walks that list, so a field set but not
 * listed is neither written nor counted. writeDatensatz first calls writeDatensatzHeader, which
 * sums the line lengths of those same rows, writes the type, length and version rows, and then
 * writes each data row. Dates are written day-first and read day-first with a year-first fallback.
 */
package com.dalmeto.gdt;

import static com.dalmeto.gdt.GDTVersion.VERSION_2_1;
import static com.dalmeto.util.TextHelper.checkNullEmptyString;
import static com.dalmeto.util.TextHelper.isNotNullOrEmpty;
import static org.apache.commons.lang3.StringUtils.leftPad;

import com.dalmeto.model.Diagnosis;
import com.dalmeto.model.Gender;
import com.dalmeto.model.Icd10;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class GDTDatensatz {

    /**
     * Upper bound checked by getLineLength; 999 is the largest value that fits the three-digit
     * length prefix of every row.
     */
    private static final int MAX_ROW_LENGTH = 999;

    /**
     * Width of the zero-padded length prefix that starts each written row.
     */
    private static final int FELD_ROWLENGTH_LENGTH = 3;
    /**
     * Width of the record length value: 5 digits for version 2.1, 7 for any other version.
     */
    private static final int FELD_DATASETLENGTH_LENGTH_v2 = 5;
    private static final int FELD_DATASETLENGTH_LENGTH_v3 = 7;

    /**
     * Written as the first header row; its value comes from getKennung.
     */
    private final GDTSatzart satzart;

    /**
     * Picks the width of the record length field in writeDatensatzHeader.
     */
    @Nonnull
    private GDTVersion version = VERSION_2_1;

    /**
     * Each field maps to its rows; setFeldValue keeps at most one row for a field that is not
     * repeatable. Output order comes from getFeldOrder, not from this map.
     */
    @Nonnull
    private Map<GDTFeld, List<GDTSingleDataRow>> mapDataRows = new HashMap<>();

    /**
     * These formatter instances are shared by every date and time call on this record, and
     * SimpleDateFormat is not thread-safe, so one record must not be used from several threads at
     * once.
     */
    @Nonnull
    private SimpleDateFormat dayFirstDateFormat = new SimpleDateFormat("ddMMyyyy");
    @Nonnull
    private SimpleDateFormat yearFirstDateFormat = new SimpleDateFormat("yyyyMMdd");
    @Nonnull
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    /**
     * Fee schedule; gdtValue is the code stored in the PATIENT_GEBUEHRENORDNUNG field and compared
     * by getPatientGebuehrenOrdnung.
     */
    public enum GebuehrenOrdnung {
        Privat("2"),
        Kasse("1");

        private final String gdtValue;

        GebuehrenOrdnung(final @Nonnull String gdtValue) {
            this.gdtValue = gdtValue;
        }

        @Nonnull
        public String getGdtValue() {
            return gdtValue;
        }
    }

    public GDTDatensatz(final @Nonnull GDTSatzart satzart) {
        this.satzart = satzart;
    }

    @Nonnull
    public GDTSatzart getSatzart() {
        return satzart;
    }

    public abstract boolean isValid();

    @Nonnull
    protected abstract GDTFeld[] getFeldOrder();

    /**
     * Joins the rows of a repeatable field with "\n", so rows "A" and "B" give "A\nB";
     * getDiagnosesFromFieldValues splits on the same character. A field with no rows gives an
     * empty Optional.
     */
    @Nonnull
    public Optional<String> getFeldValue(final @Nonnull GDTFeld feld) {
        if (feld.isMehrfach()) {
            final List<GDTSingleDataRow> list = getDataRowsByFeld(feld);
            if (!list.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (final GDTSingleDataRow row : list) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(row.getValue());
                }
                return Optional.of(sb.toString());
            }
        }
        else {
            // Only reached for a field that is not repeatable, since getDataRowByFeld throws for
            // repeatable ones.
            final GDTSingleDataRow row = getDataRowByFeld(feld).orElse(null);
            if (row != null) {
                return Optional.of(row.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * A null or empty value is ignored and leaves any stored value in place; removeFeld is the
     * only way to clear a field. Repeatable fields gain a new row per call, others overwrite their
     * single row.
     */
    public void setFeldValue(final @Nonnull GDTFeld feld, final @Nullable String value) {
        if (isNotNullOrEmpty(value)) {
            final List<GDTSingleDataRow> list = mapDataRows.computeIfAbsent(feld, k -> new ArrayList<>());
            if (feld.isMehrfach()) {
                list.add(new GDTSingleDataRow(feld, value));
            } else {
                GDTSingleDataRow row = list.isEmpty() ? null : list.get(0);
                if (row == null) {
                    list.add(new GDTSingleDataRow(feld, value));
                }
                else {
                    row.updateValue(value);
                }
            }
        }
    }

    public void removeFeld(final @Nonnull GDTFeld feld) {
        mapDataRows.remove(feld);
    }

    /**
     * Goes through setFeldValue, so the row object itself is not stored and a second row for a
     * non-repeatable field replaces the first value.
     */
    public void addRow(final @Nonnull GDTSingleDataRow row) {
        setFeldValue(row.getFeld(), row.getValue());
    }

    @Nonnull
    public Optional<Date> getFeldValueAsDate(final @Nonnull GDTFeld feld) {
        String sValue = getFeldValue(feld).orElse(null);
        if (isNotNullOrEmpty(sValue)) {
            return convertFeldValueToDate(sValue);
        }
        return Optional.empty();
    }

    /**
     * Default SimpleDateFormat parsing is lenient, so a year-first value such as "19800115" parses
     * day-first without error: day 19, month 80, year 115, rolled over into a date in the second
     * century. The check against 1800 catches this and re-parses year-first, giving 15 January
     * 1980.
     */
    @Nonnull
    private Optional<Date> convertFeldValueToDate(final @Nonnull String sValue) {
        try {
            Date date = dayFirstDateFormat.parse(sValue);

            // if date too old (early 1800), then try again, because
            // the date was probably saved with the yearFirstDateFormat!!!
            if (date.before(new GregorianCalendar(1800, 1, 1).getTime())) {
                date = yearFirstDateFormat.parse(sValue);
            }

            return Optional.of(date);
        }
        catch (final ParseException pe1) {
            // Text that does not parse day-first at all gets a second try as yyyyMMdd; if that
            // fails too the result is empty.
            try {
                return Optional.of(yearFirstDateFormat.parse(sValue));
            }
            catch (final ParseException pe2) {
                return Optional.empty();
            }
        }
    }

    /**
     * Always stores day-first (ddMMyyyy); a null date leaves the field unchanged.
     */
    public void setFeldValueAsDate(final @Nonnull GDTFeld feld, final @Nullable Date date) {
        if (date != null) {
            setFeldValue(feld, dayFirstDateFormat.format(date));
        }
    }

    @Nonnull
    public Optional<Date> getFeldValueAsTime(final @Nonnull GDTFeld feld) {
        String sValue = getFeldValue(feld).orElse(null);
        if (isNotNullOrEmpty(sValue)) {
            try {
                // Only the time part is read, so the date of the result is the formatter's default
                // day.
                return Optional.of(timeFormat.parse(sValue));
            }
            catch (final ParseException pe) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    public void setFeldValueAsTime(final @Nonnull GDTFeld feld, final @Nullable Date date) {
        if (date != null) {
            setFeldValue(feld, timeFormat.format(date));
        }
    }

    /**
     * Throws for repeatable fields, which may hold several rows; callers must use
     * getDataRowsByFeld for those.
     */
    @Nonnull
    public Optional<GDTSingleDataRow> getDataRowByFeld(final @Nonnull GDTFeld feld) {
        if (feld.isMehrfach()) {
            throw new Error("Feld kann mehrfach vorhanden sein - bitte getDataRowsByFeld benutzten!");
        }
        final List<GDTSingleDataRow> listRows = mapDataRows.get(feld);
        return Optional.ofNullable(listRows == null || listRows.isEmpty() ? null : listRows.get(0));
    }

    /**
     * Returns the stored list itself when present, so changes to it change this record; an absent
     * field gives an immutable empty list.
     */
    @Nonnull
    public List<GDTSingleDataRow> getDataRowsByFeld(final @Nonnull GDTFeld feld) {
        final List<GDTSingleDataRow> list = mapDataRows.get(feld);
        if (list == null) {
            return Collections.emptyList();
        }

        return list;
    }

    /**
     * Only the fields named by getFeldOrder are collected, in that order, with all rows of a
     * repeatable field kept together.
     */
    @Nonnull
    public List<GDTSingleDataRow> getDataRows() {
        final List<GDTSingleDataRow> listRows = new ArrayList<>();
        for (final GDTFeld feld : getFeldOrder()) {
            final List<GDTSingleDataRow> list = mapDataRows.get(feld);
            if (list != null) {
                listRows.addAll(list);
            }
        }
        return listRows;
    }

    public void writeDatensatz(final @Nonnull StringWriter sw) {
        writeDatensatzHeader(sw);

        // These three fields are already written by the header, so any stored rows for them are
        // skipped; writeDatensatzHeader skips the same fields so the computed length matches the
        // output.
        for (final GDTSingleDataRow dataRow : getDataRows()) {
            switch (dataRow.getFeld()) {
            case SATZART:
            case GDT_VERSION:
            case DATEILAENGE:
                continue;
            default:
                dataRow.writeLine(sw);
            }
        }
    }

    public @Nonnull Optional<String> getPatientenNummer() {
        return getFeldValue(GDTFeld.PATIENT_NUMMER);
    }

    public void setPatientenNummer(final @Nonnull String nummer) {
        setFeldValue(GDTFeld.PATIENT_NUMMER, nummer);
    }

    public @Nonnull Optional<String> getPatientenName() {
        return getFeldValue(GDTFeld.PATIENT_NAME);
    }

    public void setPatientenName(final @Nonnull String name) {
        setFeldValue(GDTFeld.PATIENT_NAME, name);
    }

    public @Nonnull Optional<String> getPatientenVorname() {
        return getFeldValue(GDTFeld.PATIENT_VORNAME);
    }

    public void setPatientenVorname(final @Nonnull String name) {
        setFeldValue(GDTFeld.PATIENT_VORNAME, name);
    }

    public @Nonnull Optional<String> getPatientenTitel() {
        return getFeldValue(GDTFeld.PATIENT_TITEL);
    }

    public void setPatientenTitel(final @Nonnull String titel) {
        setFeldValue(GDTFeld.PATIENT_TITEL, titel);
    }

    public @Nonnull Optional<String> getVersichertenNummer() {
        return getFeldValue(GDTFeld.PATIENT_VERSICHERTEN_NUMMER);
    }

    public void setVersichertenNummer(final @Nonnull String versichertenNummer) {
        setFeldValue(GDTFeld.PATIENT_VERSICHERTEN_NUMMER, versichertenNummer);
    }

    public @Nonnull Optional<String> getPatientenPlzUndWohnort() {
        final String plz = getFeldValue(GDTFeld.PATIENT_PLZ).orElse(null);
        final String wohnort = getFeldValue(GDTFeld.PATIENT_WOHNORT).orElse(null);
        // Separate postcode and town take precedence over the combined field; if only one of them
        // is set, the other stays empty in the result, as in setPatientenPlzUndWohnort.
        if (plz == null && wohnort == null) {
            return getFeldValue(GDTFeld.PATIENT_PLZ_WOHNORT);
        }
        // Joined with one space, the form that getPatientenPlz and getPatientenWohnort split
        // again.
        return Optional.of(checkNullEmptyString(plz) + " " + checkNullEmptyString(wohnort));
    }

    /**
     * Writes only the combined field, as "plz ort" with one space. A length above 1 means at least
     * one part was given; with both empty the builder holds just " " and nothing is stored.
     */
    public void setPatientenPlzUndWohnort(final @Nonnull String plz, final @Nonnull String ort) {
        final StringBuilder sb = new StringBuilder();
        if (isNotNullOrEmpty(plz)) {
            sb.append(plz);
        }
        sb.append(" ");
        if (isNotNullOrEmpty(ort)) {
            sb.append(ort);
        }

        if (sb.length() > 1) {
            setFeldValue(GDTFeld.PATIENT_PLZ_WOHNORT, sb.toString());
        }
    }

    /**
     * Prefers the separate postcode field; otherwise keeps the combined text up to its first
     * whitespace, so "12345 Musterstadt" gives "12345".
     */
    public @Nonnull Optional<String> getPatientenPlz() {
        final String plz = getFeldValue(GDTFeld.PATIENT_PLZ).orElse(null);
        if (plz != null) {
            return Optional.of(plz);
        }

        final String s = getPatientenPlzUndWohnort().orElse(null);
        if (isNotNullOrEmpty(s)) {
            return Optional.ofNullable(s.replaceAll("\\s+.*", ""));
        }
        return Optional.empty();
    }

    /**
     * Prefers the separate town field; otherwise drops everything up to and including the first
     * whitespace run, so "12345 Musterstadt" gives "Musterstadt", and text without whitespace
     * comes back unchanged.
     */
    public @Nonnull Optional<String> getPatientenWohnort() {
        final String wohnort = getFeldValue(GDTFeld.PATIENT_WOHNORT).orElse(null);
        if (wohnort != null) {
            return Optional.of(wohnort);
        }

        final String s = getPatientenPlzUndWohnort().orElse(null);
        if (isNotNullOrEmpty(s)) {
            return Optional.ofNullable(s.replaceFirst(".*?\\s+", ""));
        }
        return Optional.empty();
    }

    public @Nonnull Optional<String> getPatientenStrasse() {
        return getFeldValue(GDTFeld.PATIENT_STRASSE);
    }

    public void setPatientenStrasse(final @Nonnull String strasse) {
        setFeldValue(GDTFeld.PATIENT_STRASSE, strasse);
    }

    public @Nonnull Gender getPatientenGeschlecht() {
        // A missing field becomes a string here before trim, and any value other than "1" yields
        // FEMALE.
        final String sGeschlecht = checkNullEmptyString(getFeldValue(GDTFeld.PATIENT_GESCHLECHT).orElse(null));

        switch (sGeschlecht.trim()) {
        case "1":
            return Gender.MALE;
        case "2":
            return Gender.FEMALE;
        default:
            return Gender.FEMALE;
        }
    }

    /**
     * Only MALE and FEMALE write a code; any other Gender leaves the field unchanged.
     */
    public void setPatientenGeschlecht(final @Nonnull Gender gender) {
        switch (gender) {
        case MALE:
            setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "1");
            break;
        case FEMALE:
            setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "2");
            break;
        default:
            break;
        }
    }

    public @Nonnull Optional<GebuehrenOrdnung> getPatientGebuehrenOrdnung() {
        final String value = getFeldValue(GDTFeld.PATIENT_GEBUEHRENORDNUNG).orElse(null);
        // The stored value must equal a code exactly, with no trimming; a missing or unknown code
        // gives an empty Optional.
        for (GebuehrenOrdnung gebuehrenOrdnung : GebuehrenOrdnung.values()) {
            if (gebuehrenOrdnung.gdtValue.equals(value)) {
                return Optional.of(gebuehrenOrdnung);
            }
        }
        return Optional.empty();
    }

    @Nonnull
    public List<Diagnosis> getDiagnosis() {
        // Combines permanent diagnoses, which carry dates, with diagnoses from the treatment
        // record, which are passed an empty date so they all default to today. A treatment
        // diagnosis is added only when its ICD-10 is not already among the permanent ones, and
        // these are gathered through a set, so their order is not kept.
        final String ddDaten = getFeldValue(GDTFeld.DAUERDIAGNOSE_DATUM).orElse(null);
        final String ddSicherheit = getFeldValue(GDTFeld.DAUERDIAGNOSE_DIAGNOSESICHERHEIT).orElse(null);
        final String ddIcd10 = getFeldValue(GDTFeld.DAUERDIAGNOSE_ICD10).orElse(null);

        final String sSicherheit = getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_SCHEINDIAGNOSESICHERHEIT).orElse(null);
        final String sIcd10 = getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_SCHEINDIAGNOSE_ICD10).orElse(null);

        List<Diagnosis> ddDiagnosis = getDiagnosesFromFieldValues(ddDaten, ddSicherheit, ddIcd10);
        List<Diagnosis> sDiagnosis = getDiagnosesFromFieldValues("", sSicherheit, sIcd10);

        Set<Icd10> ddIcd10s = ddDiagnosis.stream().map(Diagnosis::getIcd10).collect(Collectors.toSet());
        ddDiagnosis.addAll(sDiagnosis.stream().filter(diagnosis -> !ddIcd10s.contains(diagnosis.getIcd10())).collect(Collectors.toSet()));

        return ddDiagnosis;
    }

    @Nonnull
    private List<Diagnosis> getDiagnosesFromFieldValues(final @Nullable String daten, final @Nullable String sicherheit, final @Nullable String icd10) {
        // The three fields are parallel lists split on "\n": entry i of each describes the same
        // diagnosis. The ICD-10 list sets the count, so surplus dates or certainties are ignored.
        final String[] datumArray = daten != null ? daten.split("\n") : new String[0];
        final String[] sicherheitArray = sicherheit != null ? sicherheit.split("\n") : new String[0];
        final String[] icd10Array = icd10 != null ? icd10.split("\n") : new String[0];
        final int maxIndex = icd10Array.length;

        List<Diagnosis> diagnosis = new ArrayList<>();
        for (int i = 0; i < maxIndex; i++) {
            Date date = null;

            // A missing or unparseable date leaves date null, and the diagnosis is then dated
            // today.
            if (datumArray.length > i) {
                date = convertFeldValueToDate(datumArray[i]).orElse(null);
            }

            Icd10 icd = new Icd10(icd10Array[i]);
            // Keeps a diagnosis only if its ICD-10 validates and its certainty is "G" in either
            // case, or is absent. For ICD-10 "A\nB" with certainty "G\nV", only the first is kept.
            if (icd.validate() && (sicherheitArray.length <= i || sicherheitArray[i].toUpperCase().equals("G"))) {
                diagnosis.add(Diagnosis.builder()
                        .diagnosisDate(date != null ? date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.now())
                        .icd10(icd)
                        .build()
                );
            }
        }

        return diagnosis;
    }

    public void setPatientGebuehrenOrdnung(final @Nonnull GebuehrenOrdnung gebuehrenOrdnung) {
        setFeldValue(GDTFeld.PATIENT_GEBUEHRENORDNUNG, gebuehrenOrdnung.getGdtValue());
    }

    public @Nonnull Optional<String> getPatientenKrankenkassennummer() {
        return getFeldValue(GDTFeld.PATIENT_KRANKENKASSENNUMMER);
    }

    public void setPatientenKrankenkassennummer(final @Nonnull String krankenkassennummer) {
        setFeldValue(GDTFeld.PATIENT_KRANKENKASSENNUMMER, krankenkassennummer);
    }

    /**
     * A missing field gives an empty Optional; the two listed codes mean Privat, and every other
     * value means Kasse.
     */
    public @Nonnull Optional<GebuehrenOrdnung> getScheinArt() {
        final String scheinart = getFeldValue(GDTFeld.SCHEINART).orElse(null);

        if (scheinart == null) {
            return Optional.empty();
        }
        else if ("10190".equals(scheinart) || "10191".equals(scheinart)) {
            return Optional.of(GebuehrenOrdnung.Privat);
        }
        return Optional.of(GebuehrenOrdnung.Kasse);
    }

    public @Nonnull Optional<Date> getPatientenGeburtstag() {
        return getFeldValueAsDate(GDTFeld.PATIENT_GEBDATUM);
    }

    public void setPatientenGeburtstag(final @Nonnull Date date) {
        setFeldValueAsDate(GDTFeld.PATIENT_GEBDATUM, date);
    }

    // Intern ////////////////////////////////////////////////////////////

    /**
     * schreiben der drei Startzeilen (Satzart, Version, Dateilaenge)
     */
    private void writeDatensatzHeader(final @Nonnull StringWriter sw) {
        // The length row starts as a string of zeros of the final width, so its own line length is
        // correct before the real total is known.
        final GDTSingleDataRow dsSatzart = new GDTSingleDataRow(GDTFeld.SATZART, satzart.getKennung());
        final GDTSingleDataRow dsVersion = new GDTSingleDataRow(GDTFeld.GDT_VERSION, version.getKennung());
        final GDTSingleDataRow dsLength = new GDTSingleDataRow(GDTFeld.DATEILAENGE,
                leftPad("", version == VERSION_2_1 ? FELD_DATASETLENGTH_LENGTH_v2 : FELD_DATASETLENGTH_LENGTH_v3, '0'));

        // compute length of dataset (header rows plus all written data rows)
        int nLength = dsSatzart.getLineLength() + dsVersion.getLineLength() + dsLength.getLineLength();
        for (final GDTSingleDataRow dataRow : getDataRows()) {
            switch (dataRow.getFeld()) {
            case SATZART:
            case GDT_VERSION:
            case DATEILAENGE:
                // skipped by writeDatensatz as well
                continue;
            default:
                nLength += dataRow.getLineLength();
            }
        }

        // write the three first rows
        dsLength
                .updateValue(leftPad(String.valueOf(nLength),
                        version == VERSION_2_1 ? FELD_DATASETLENGTH_LENGTH_v2 : FELD_DATASETLENGTH_LENGTH_v3,
                        '0'));

        // Output order is type, length, version, which differs from the order the rows are built
        // in.
        dsSatzart.writeLine(sw);
        dsLength.writeLine(sw);
        dsVersion.writeLine(sw);
    }

    /**
     * One field and its value; the value is never null or empty, as both the constructor and
     * updateValue throw otherwise.
     */
    public static class GDTSingleDataRow {
        @Nonnull
        private final GDTFeld feld;

        @Nonnull
        private String value;

        public GDTSingleDataRow(final @Nonnull GDTFeld feld, final @Nullable String value) {
            this.feld = feld;
            if (!isNotNullOrEmpty(value)) {
                throw new Error("Datensatz enthÃ¤lt keinen Wert!");
            }
            this.value = value;
        }

        @Nonnull
        public GDTFeld getFeld() {
            return feld;
        }

        @Nonnull
        public String getValue() {
            return value;
        }

        public void updateValue(final @Nullable String value) {
            if (!isNotNullOrEmpty(value)) {
                throw new Error("Datensatz enthÃ¤lt keinen Wert!");
            }
            this.value = value;
        }

        /**
         * write one line of the daten row, including the line length
         */
        public void writeLine(final @Nonnull StringWriter sw) {
            // Line layout is a three-digit length, the field number, the value and CRLF. With a
            // four-character field number and value "ABC" the length is 3 + 4 + 3 + 2 = 12,
            // written as "012".
            final String sLength = String.valueOf(getLineLength());
            sw.write(leftPad(sLength, FELD_ROWLENGTH_LENGTH, '0'));
            sw.write(getFeldNummer());
            sw.write(getValue());
            sw.write("\r\n");
        }

        protected int getLineLength() {
            // Counts the prefix and the two CRLF characters as part of the line, matching what
            // writeLine emits.
            final int length = FELD_ROWLENGTH_LENGTH + getFeldNummer().length() + getValue().length() + 2;
            if (length > MAX_ROW_LENGTH) {
                throw new Error("Dataset too long");
            }
            return length;
        }

        @Nonnull
        private String getFeldNummer() {
            return feld.getFeldnummer();
        }
    }
}
