/*
 * Provides static factories for GDT files and for the record class belonging to each GDTSatzart,
 * and translates between the charset names allowed here and the codes "1" to "4" that stand for
 * them. The two maps are exact inverses, so turning a name into its code and back yields the
 * original name.
 */
package com.dalmeto.gdt;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class GDTBase {

	// Erlaubte Zeichensätze
	private static final List<String> ALLOWED_CHARSETS = Collections.unmodifiableList(Arrays.asList("US-ASCII", "IBM437", "ISO-8859-1", "CP1252"));
	/**
	 * Keys match ALLOWED_CHARSETS, so every name that passes the allowed check finds a code.
	 */
	private static final Map<String, String> MAPPING_CHARSET_TO_VALUE = ImmutableMap.<String, String>builder()
			.put("US-ASCII", "1")
			.put("IBM437", "2")
			.put("ISO-8859-1", "3")
			.put("CP1252", "4")
			.build();
	private static final Map<String, String> MAPPING_VALUE_TO_CHARSET = ImmutableMap.<String, String>builder()
			.put("1", "US-ASCII")
			.put("2", "IBM437")
			.put("3", "ISO-8859-1")
			.put("4", "CP1252")
			.build();
	/**
	 * IBM437 is one of the allowed names and maps to code "2".
	 */
	private static final String DEFAULT_CHARSET = "IBM437";

	@Nonnull
	public static GDTFile createNewGDTFile() {
		return new GDTFile();
	}

	@Nonnull
	public static GDTFile createNewGDTFile(@Nonnull List<GDTDatensatz> listDatensaetze) {
		GDTFile gdtFile = createNewGDTFile();
		gdtFile.setDatensaetze(listDatensaetze);
		return gdtFile;
	}

	@Nonnull
	public static <G extends GDTDatensatz> G createGDTDatensatz(@Nonnull GDTSatzart satzart) {
		switch (satzart) {
			case DATEN_UNTERSUCHUNG_ANZEIGEN_6311:
				return (G)new GDTDatensatzUntersuchungAnzeigen();
			case DATEN_UNTERSUCHUNG_UEBERMITTELN_6310:
				return (G)new GDTDatensatzUntersuchungUebermitteln();
			case NEUE_UNTERSUCHUNG_ANFORDERN_6302:
				return (G)new GDTDatensatzNeueUntersuchungAnfordern();
			case STAMMDATEN_ANFORDERN_6300:
				return (G)new GDTDatensatzStammdatenAnfordern();
			case STAMMDATEN_UEBERMITTELN_6301:
				return (G)new GDTDatensatzStammdatenUebermitteln();
		}
		// Reached by any Satzart without a case above; a null satzart fails earlier, in the
		// switch, with a NullPointerException.
		throw new Error("Unbekannte Satzart " + satzart);
	}

	@Nonnull
	public String getValueFromCharsetName(@Nonnull String name) throws Exception {
		if(!this.getAllowedCharsets().contains(name)) {
			throw new Exception("Charset '" + name + "' not supported");
		}
		return MAPPING_CHARSET_TO_VALUE.get(name);
	}

	@Nonnull
	public static String getCharsetNameFromValue(@Nonnull String value) throws Exception {
		if(!MAPPING_VALUE_TO_CHARSET.keySet().contains(value)) {
			throw new Exception("Value '" + value + "' unknown");
		}
		return MAPPING_VALUE_TO_CHARSET.get(value);
	}


	@Nonnull
	public List<String> getAllowedCharsets() {
		return ALLOWED_CHARSETS;
	}

	@Nonnull
	public static String getDefaultCharset() {
		return DEFAULT_CHARSET;
	}
}
