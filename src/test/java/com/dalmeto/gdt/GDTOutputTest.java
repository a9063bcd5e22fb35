/*
 * Tests GDTOutput by writing one-record files and reading them back as ISO-8859-1 lines, each
 * still ending in CRLF. The tests check that the header rows 8000, 8100 and 9218 come first, and
 * that each line's three-digit prefix equals its length. 8100 must carry the total file length,
 * and only fields in the record type's field order may be written, in that order. Further checks
 * cover the typed setters and getters of the record subclasses, the rows they produce, and isValid
 * on filled and empty records.
 */
package com.dalmeto.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeto.model.Gender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GDTOutputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Date BIRTHDAY = new GregorianCalendar(1964, 11, 10).getTime();

	private static List<String> writeLines(GDTDatensatz satz, File dest) throws Exception {
		new GDTOutput().writeGDTFile(GDTBase.createNewGDTFile(List.of(satz)), dest, "ISO-8859-1");
		// The lookbehind split keeps CRLF on each line, so each line's length can be compared with
		// its prefix.
		return List.of(new String(Files.readAllBytes(dest.toPath()), StandardCharsets.ISO_8859_1).split("(?<=\r\n)"));
	}

	private static List<String> feldNummern(List<String> lines) {
		// Characters 3 to 6 are the field number that follows the length prefix.
		return lines.stream().map(line -> line.substring(3, 7)).collect(Collectors.toList());
	}

	/**
	 * Sets the five patient fields that make 6301 and the other record types valid. The generic
	 * return lets callers assign the result straight to a subclass.
	 */
	private static <G extends GDTDatensatz> G fill(GDTSatzart satzart) {
		G satz = GDTBase.createGDTDatensatz(satzart);
		satz.setPatientenGeschlecht(Gender.FEMALE);
		satz.setPatientenGeburtstag(BIRTHDAY);
		satz.setPatientenVorname("Erika");
		satz.setPatientenName("Muster");
		satz.setPatientenNummer("42");
		return satz;
	}

	@Test
	public void writesHeaderLengthsAndFieldOrder() throws Exception {
		GDTDatensatz satz = fill(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);
		// The test ident is not in the 6301 field order, so no 8410 row is written.
		satz.setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT, "not in 6301");

		File dest = tmp.newFile("out.gdt");
		List<String> lines = writeLines(satz, dest);

		// Rows follow the record's field order, not the order of the setters; gender, set first,
		// comes out last as 3110.
		assertEquals(List.of("8000", "8100", "9218", "3000", "3101", "3102", "3103", "3110"), feldNummern(lines));
		// 013 counts the 8 characters of 80006301 plus the three-digit prefix and CRLF.
		assertEquals("01380006301\r\n", lines.get(0));
		assertEquals("014921802.10\r\n", lines.get(2));
		int total = 0;
		for (String line : lines) {
			assertTrue(line.endsWith("\r\n"));
			assertEquals(line.length(), Integer.parseInt(line.substring(0, 3)));
			total += line.length();
		}
		// The 8100 value is the byte length of the whole file, including the 8100 line itself.
		// Under ISO-8859-1 this equals the character count.
		assertEquals(total, Integer.parseInt(lines.get(1).substring(7).trim()));
		// wasFileWritten is true for the file just written and false for a file the output never
		// wrote.
		assertTrue(GDTOutput.wasFileWritten(dest));
		assertFalse(GDTOutput.wasFileWritten(new File(tmp.getRoot(), "other.gdt")));

		// A stored header row listed in the field order is not written, so it is not counted either.
		GDTDatensatz mitKopfzeile = new GDTDatensatz(GDTSatzart.STAMMDATEN_ANFORDERN_6300) {
			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			protected GDTFeld[] getFeldOrder() {
				return new GDTFeld[] { GDTFeld.GDT_VERSION, GDTFeld.PATIENT_NUMMER };
			}
		};
		mitKopfzeile.setFeldValue(GDTFeld.GDT_VERSION, "02.10");
		mitKopfzeile.setPatientenNummer("42");
		// The 8100 line, 14 characters long, carries 00052 = 13 + 14 + 14 + 11, the lengths of the
		// 8000, 8100, 9218 and 3000 lines. The value is zero-padded to five digits, and the stored
		// GDT_VERSION row adds nothing.
		assertEquals("014810000052\r\n", writeLines(mitKopfzeile, tmp.newFile()).get(1));
	}

	@Test
	public void writesPostcodeAndTownInto6310() throws Exception {
		GDTDatensatzUntersuchungUebermitteln satz = fill(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
		// Postcode and town are written so that the reader splits them back into two separate
		// values.
		satz.setPatientenPlzUndWohnort("10115", "Berlin");

		File dest = tmp.newFile("address.gdt");
		writeLines(satz, dest);
		GDTDatensatz read = GDTInput.parseGDTFile(dest, "ISO-8859-1").getGDTDatensaetze().get(0);

		assertEquals(Optional.of("10115"), read.getPatientenPlz());
		assertEquals(Optional.of("Berlin"), read.getPatientenWohnort());
	}

	@Test
	public void fillsAndChecksRecordTypes() throws Exception {
		GDTDatensatzNeueUntersuchungAnfordern anfordern = fill(GDTSatzart.NEUE_UNTERSUCHUNG_ANFORDERN_6302);
		// A new 6302 reports ALLGEMEIN_UNSPEZIFIZIERT, and an unknown procedure code such as XYZ99
		// maps back to it.
		assertEquals(GDTUntersuchungsTypen.ALLGEMEIN_UNSPEZIFIZIERT, anfordern.getUntersuchungsTyp());
		anfordern.setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, "XYZ99");
		assertEquals(GDTUntersuchungsTypen.ALLGEMEIN_UNSPEZIFIZIERT, anfordern.getUntersuchungsTyp());
		anfordern.setUntersuchungsTyp(GDTUntersuchungsTypen.DERMA_KAMERA);
		anfordern.setTestIdent("T1");
		// Passing null leaves the earlier ident T1 in place, as the 8410 row shows.
		anfordern.setTestIdent(null);
		assertEquals(GDTUntersuchungsTypen.DERMA_KAMERA, anfordern.getUntersuchungsTyp());
		// The 3 header rows and the 5 patient rows come first, so the examination rows begin at
		// index 8. DERMA_KAMERA is written as 8402 DERM01.
		assertEquals(List.of("0158402DERM01\r\n", "0118410T1\r\n"), writeLines(anfordern, tmp.newFile()).subList(8, 10));

		GDTDatensatzUntersuchungUebermitteln ergebnis = fill(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
		ergebnis.setUntersuchungsDatum(LocalDate.of(2026, 3, 5));
		// The LocalDate and the Date both go to field 6200 as ddMMyyyy. GregorianCalendar month 2
		// is March.
		ergebnis.setBehandlungsTag(new GregorianCalendar(2026, 2, 6).getTime());
		ergebnis.setKommentar("Kommentar");
		ergebnis.addErgebnis("erstes");
		ergebnis.addErgebnis("zweites");
		ergebnis.addRubrikErgebnis0("Rubrik", List.of("a", "b"));
		ergebnis.addCustomImpfDocBillingNumbers(List.of("89112", "89113"));
		ergebnis.addCustomImpfDocDiagnosis(List.of("Z26.9", "Z25.8"));
		assertEquals(Optional.of(LocalDate.of(2026, 3, 5)), ergebnis.getUntersuchungsDatum());
		// The 8480 results follow the rubric rows though they were added first. Billing numbers
		// and diagnoses are each joined with "+" into a single 9000 or 9001 row.
		assertEquals(List.of("017620005032026\r\n", "017620006032026\r\n", "0186227Kommentar\r\n", "0156330Rubrik\r\n",
				"0106331a\r\n", "0106331b\r\n", "0158480erstes\r\n", "0168480zweites\r\n", "020900089112+89113\r\n",
				"0209001Z26.9+Z25.8\r\n"), writeLines(ergebnis, tmp.newFile()).subList(8, 18));

		GDTDatensatzStammdatenAnfordern stammdaten = fill(GDTSatzart.STAMMDATEN_ANFORDERN_6300);
		// A 6300 request writes only the patient number after the header. The name set by fill is
		// not kept, so its getter is empty.
		assertEquals(List.of("8000", "8100", "9218", "3000"), feldNummern(writeLines(stammdaten, tmp.newFile())));
		assertEquals(Optional.empty(), stammdaten.getPatientenName());

		assertTrue(anfordern.isValid() && ergebnis.isValid() && stammdaten.isValid()
				&& fill(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301).isValid()
				&& fill(GDTSatzart.DATEN_UNTERSUCHUNG_ANZEIGEN_6311).isValid());
		// A freshly created record of any type is invalid.
		for (GDTSatzart satzart : GDTSatzart.values()) {
			assertFalse(satzart.toString(), GDTBase.createGDTDatensatz(satzart).isValid());
		}
		GDTDatensatz ohneGeburtstag = GDTBase.createGDTDatensatz(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);
		ohneGeburtstag.setPatientenNummer("42");
		ohneGeburtstag.setPatientenName("Muster");
		ohneGeburtstag.setPatientenVorname("Erika");
		// 6301 with only number, name and first name set is still invalid; fill's birthday and
		// gender make the difference.
		assertFalse(ohneGeburtstag.isValid());
	}
}
