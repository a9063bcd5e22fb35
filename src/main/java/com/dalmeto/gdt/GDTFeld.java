/*
 * Lists the GDT field identifiers that records use. Each constant carries its four-digit field
 * number, a mehrfach flag and an optional list of fields it depends on. getFromString maps a
 * number read from input back to a constant, and the record classes refer to the constants
 * directly.
 */
package com.dalmeto.gdt;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum GDTFeld {

	/**
	 * The first argument is the field number and the second is the mehrfach flag.
	 */
	SATZART("8000", false),
	DATEILAENGE("8100", false),
	GDT_ID_EMPFAENGER("8315", false),
	GDT_ID_SENDER("8316", false),
	ZEICHENSATZ("9206", false),
	GDT_VERSION("9218", false),

	PATIENT_NUMMER("3000", false),
	PATIENT_NAMENSZUSATZ("3100", false),
	PATIENT_NAME("3101", false),
	PATIENT_VORNAME("3102", false),
	PATIENT_GEBDATUM("3103", false),
	PATIENT_TITEL("3104", false),
	PATIENT_VERSICHERTEN_NUMMER("3105", false),
	PATIENT_PLZ_WOHNORT("3106", false),
	PATIENT_STRASSE("3107", false),
	PATIENT_GESCHLECHT("3110", false),
	PATIENT_PLZ("3112", false),
	PATIENT_WOHNORT("3113", false),

	PATIENT_KRANKENKASSENNUMMER("4111", false),
	PATIENT_GEBUEHRENORDNUNG("4121", false),

	DAUERDIAGNOSE_DATUM("3649", true),
	DAUERDIAGNOSE_TEXT("3650", true),
	DAUERDIAGNOSE_ICD10("3673", true),
	DAUERDIAGNOSE_DIAGNOSESICHERHEIT("3674", true),

	BEHANDLLUNGSDATEN_SCHEINDIAGNOSE("6000", true),
	BEHANDLLUNGSDATEN_SCHEINDIAGNOSE_ICD10("6001", true),
	BEHANDLLUNGSDATEN_SCHEINDIAGNOSESICHERHEIT("6003", true),
	BEHANDLLUNGSDATEN_TAG("6200", false),
	BEHANDLLUNGSDATEN_UHRZEIT("6201", false),
	BEHANDLLUNGSDATEN_KOMMENTAR("6227", true),
	BEHANDLLUNGSDATEN_DIAGNOSE("6205", true),
	/**
	 * Shares "6200" with BEHANDLLUNGSDATEN_TAG. getFromString("6200") stops at TAG because that
	 * constant is declared earlier.
	 */
	BEHANDLLUNGSDATEN_UNTERSUCHUNGSDATUM("6200", false),
	BEHANDLLUNGSDATEN_BEFUND("6220", true),
	BEHANDLLUNGSDATEN_DATEI("6302", true),
	/**
	 * The trailing argument names BEHANDLLUNGSDATEN_DATEI as the field this one depends on.
	 */
	BEHANDLLUNGSDATEN_DATEIFORMAT("6303", false, BEHANDLLUNGSDATEN_DATEI),
	BEHANDLLUNGSDATEN_DATEIINHALT("6304", false, BEHANDLLUNGSDATEN_DATEI),
	BEHANDLLUNGSDATEN_DATEILINK("6305", true, BEHANDLLUNGSDATEN_DATEI),
	BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG("8402", false),
	BEHANDLLUNGSDATEN_TESTIDENT("8410", false),
	BEHANDLLUNGSDATEN_KATEGORIE_0("6330", true),
	BEHANDLLUNGSDATEN_KATEGORIE_1("6332", true),
	BEHANDLLUNGSDATEN_KATEGORIE_0_WERT("6331", true),
	BEHANDLLUNGSDATEN_KATEGORIE_1_WERT("6333", true),
	BEHANDLLUNGSDATEN_ERGEBNIS("8480", true),

	BEHANDLLUNGSDATEN_IMPFDOC_ZIFFER("9000", false),
	BEHANDLLUNGSDATEN_IMPFDOC_DIAGNOSE("9001", false),

	SCHEINART("9400", false),
	;

	private String feldNummer;
	private boolean mehrfach;
	@Nonnull
	private final GDTFeld[] dependencies;

	/**
	 * Varargs arrive as an empty array when nothing is passed, so the null branch is reached only
	 * when null is passed explicitly.
	 */
	GDTFeld(@Nonnull String feldNummer, boolean multiple, @Nullable GDTFeld... dependencies) {
		this.feldNummer = feldNummer;
		this.mehrfach = multiple;
		if(dependencies == null) {
			this.dependencies = new GDTFeld[0];
		} else {
			this.dependencies = dependencies;
		}
	}

	@Nonnull
	public static Optional<GDTFeld> getFromString(@Nonnull String field) {
		for (GDTFeld f : GDTFeld.values()) {
			if(f.getFeldnummer().equals(field)) {
				return Optional.of(f);
			}
		}
		return Optional.absent();
	}

	@Nonnull
	public String getFeldnummer() {
		return feldNummer;
	}

	public boolean isMehrfach() {
		return mehrfach;
	}

	public boolean hasDependencies() {
		return dependencies.length > 0;
	}

	@Nonnull
	public List<GDTFeld> getDependencies() {
		// Arrays.asList gives a fixed-size view backed by the enum's own array, so calling set on
		// it changes that constant's dependencies.
		return Arrays.asList(dependencies);
	}
}
