/*
 * Reads line-based GDT text into a GDTFile. Each non-blank line is split by a regex into a
 * four-digit field code and a value. A SATZART line opens a new record, later lines are appended
 * to it, and the finished list goes to the inherited createNewGDTFile. getFileEncoding makes a
 * separate pass in the default charset, and its result fits the charsetName parameter of
 * parseGDTFile.
 */
package com.dalmeto.gdt;

import com.dalmeto.gdt.GDTDatensatz.GDTSingleDataRow;
import com.dalmeto.util.TextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDTInput extends GDTBase {

	@Nonnull
	private static final Logger logger = LoggerFactory.getLogger(GDTInput.class);
	/**
	 * Three leading digits are required but not kept; group 1 is the field code and group 2 the
	 * rest, so 01380006301 gives field 8000 and value 6301.
	 */
	@Nonnull
	private static final Pattern linePattern = Pattern.compile("[0-9]{3}([0-9]{4})(.*)");

	public GDTInput() {
		super();
	}

	/**
	 * The try-with-resources closes the stream even when parsing throws.
	 */
	@Nonnull
	public static GDTFile parseGDTFile(@Nonnull final File source, @Nullable final String charsetName) throws Exception {
		logger.info("Lese Datei: " + source.getName());
		try (final FileInputStream fis = new FileInputStream(source)) {
			return parseGDTFile(fis, charsetName);
		}
	}

	@Nonnull
	public static GDTFile parseGDTFile(@Nonnull final InputStream source, @Nullable final String charsetName) throws Exception {
		final List<GDTDatensatz> listDatensaetze = parseRows(source, charsetName);

		return createNewGDTFile(listDatensaetze);
	}

	/**
	 * Returns the charset from the first ZEICHENSATZ line whose value converts; a value that
	 * throws is logged and scanning continues, and a missing file, read error or no such line
	 * yields getDefaultCharset().
	 */
	@Nonnull
	public static String getFileEncoding(@Nonnull final File file) {
		try (final Scanner scanner = new Scanner(file, getDefaultCharset())) {
			String sRow;
			while (scanner.hasNextLine()) {
				sRow = scanner.nextLine();
				if (TextHelper.isNotNullOrEmpty(sRow)) {
					final GDTSingleDataRow row= parseSingleRow(sRow).orElse(null);
					if (row != null && row.getFeld() == GDTFeld.ZEICHENSATZ) {
						try {
							return getCharsetNameFromValue(row.getValue());
						} catch (Exception e) {
							logger.error("GDTInput", e);
						}
					}
				}

			}
		} catch (Throwable t) {
			logger.error("GDTInput", t);

		}
		return getDefaultCharset();
	}

//---------------------------------------------Privates-----------------------------------------------------//

	@Nonnull
	private static List<GDTDatensatz> parseRows(@Nonnull final InputStream source, @Nullable String charsetName) {
		// A record is added to the list only when the next SATZART line arrives or after the last
		// line, so file order is kept.
		logger.info("Read GDT-File");
		logger.info("---------------------------");

		if (!TextHelper.isNotNullOrEmpty(charsetName)) {
			charsetName = getDefaultCharset();
		}

		final List<GDTDatensatz> listDatensaetze = new ArrayList<GDTDatensatz>();
		String sRow;
		GDTDatensatz lastDatensatz = null;
		try (final Scanner scanner = new Scanner(source, charsetName)) {

			while (scanner.hasNextLine()) {
				sRow = scanner.nextLine();
				logger.info(sRow);
				if (TextHelper.isNotNullOrEmpty(sRow)) {
					// Malformed lines, empty values and unknown field codes are dropped here, so
					// they never trigger the missing-SATZART error.
					final GDTSingleDataRow row = parseSingleRow(sRow).orElse(null);
					if (row != null) {
						if (row.getFeld() == GDTFeld.SATZART) {
							GDTSatzart satzart = GDTSatzart.fromString(row.getValue()).orElse(null);
							// An unrecognised record-type code still opens a record, typed as
							// 6301.
							if (satzart == null) {
								satzart = GDTSatzart.STAMMDATEN_UEBERMITTELN_6301; // Defaultwert
							}

							// Neuen Datensatz erstellen
							if (lastDatensatz != null) {
								listDatensaetze.add(lastDatensatz);
							}
							// The SATZART line itself is not added as a row; it only picks the
							// record type.
							lastDatensatz = createGDTDatensatz(satzart);
						} else if (lastDatensatz != null) {
							lastDatensatz.addRow(row);
						} else {
							// This is an Error, so catch (Exception) blocks do not catch it.
							throw new Error("GDT Datei startet nicht mit der Satzart");
						}
					}
				}
			}

			// Flushes the final record; input without any SATZART line gives an empty list.
			if (lastDatensatz != null) {
				listDatensaetze.add(lastDatensatz);
			}
		}
		logger.info("---------------------------");
		return listDatensaetze;
	}

	@Nonnull
	private static Optional<GDTSingleDataRow> parseSingleRow(@Nonnull final String sRow) {
		logger.debug("Lese: " + sRow);

		final Matcher matcher = linePattern.matcher(sRow);
		if(matcher.matches() && matcher.groupCount() == 2) {
			final GDTFeld feld = GDTFeld.getFromString(matcher.group(1)).orNull();

			final String sValue = matcher.group(2);

			logger.debug("Feld: " + matcher.group(1) + " -> " + ((feld != null) ? feld.toString() : "null") + " / Wert: " + sValue);
			// A known field code with an empty value is dropped too.
			if (sValue == null || sValue.isEmpty()) {
				return Optional.empty();
			}
			if (feld != null) {
				return Optional.of(new GDTSingleDataRow(feld, sValue));
			}
		} else {
			logger.debug("Falsches Zeilenformat: " + sRow);
		}
		return Optional.empty();
	}
}
