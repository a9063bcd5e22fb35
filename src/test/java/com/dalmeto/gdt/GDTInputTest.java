/*
 * Tests how GDTInput reads GDT data from files and streams. The test data is built by gdt(), which
 * prefixes each row with its three-digit line length and ends it with CRLF. write and parseOne
 * store or stream that text as ISO-8859-1. The tests cover the mapping of the 8000 record type to
 * record classes, dropping malformed lines, encoding detection from field 9206, and the reading of
 * patient fields and diagnoses. DefaultGdtControllerTest reuses write to create import files.
 */
package com.dalmeto.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalmeto.gdt.GDTDatensatz.GebuehrenOrdnung;
import com.dalmeto.model.Diagnosis;
import com.dalmeto.model.Gender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GDTInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds GDT text from rows given as field number and value, each with its length prefix.
	 */
	static String gdt(String... rows) {
		StringBuilder sb = new StringBuilder();
		for (String row : rows) {
			// The prefix counts its own three digits and the CRLF, hence the +5. For example,
			// "30001" becomes "01030001\r\n", which is 10 characters.
			sb.append(String.format("%03d", row.length() + 5)).append(row).append("\r\n");
		}
		return sb.toString();
	}

	static File write(File file, String... rows) throws IOException {
		Files.write(file.toPath(), gdt(rows).getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private static GDTDatensatz parseOne(String... rows) throws Exception {
		byte[] bytes = gdt(rows).getBytes(StandardCharsets.ISO_8859_1);
		// Only the first record is returned; records after it are parsed but ignored.
		return GDTInput.parseGDTFile(new ByteArrayInputStream(bytes), "ISO-8859-1").getGDTDatensaetze().get(0);
	}

	@Test
	public void readsRecordsOfEachSatzart() throws Exception {
		// Each 8000 row starts a new record: 6301, 6302, 6310, 6300, 6311 and the unknown 9999,
		// whose record takes the final row 30006.
		File file = write(tmp.newFile("records.gdt"), "80006301", "30001", "80006302", "30002", "80006310",
				"80006300", "80006311", "80009999", "30006");
		// Appends a line without a length prefix and two lines whose prefixes don't match their
		// lengths. None of them adds a row to the last record.
		Files.write(file.toPath(), "no gdt line\r\n0103000\r\n0149999unknown\r\n".getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.APPEND);

		List<GDTDatensatz> records = GDTInput.parseGDTFile(file, null).getGDTDatensaetze();

		// The unknown type 9999 is still read, as a 6301 record class.
		assertEquals(List.of(GDTDatensatzStammdatenUebermitteln.class, GDTDatensatzNeueUntersuchungAnfordern.class,
				GDTDatensatzUntersuchungUebermitteln.class, GDTDatensatzStammdatenAnfordern.class,
				GDTDatensatzUntersuchungAnzeigen.class, GDTDatensatzStammdatenUebermitteln.class),
				records.stream().map(Object::getClass).collect(Collectors.toList()));
		assertEquals(Optional.of("1"), records.get(0).getPatientenNummer());
		assertEquals(Optional.of("2"), records.get(1).getPatientenNummer());
		assertEquals(Optional.of("6"), records.get(5).getPatientenNummer());
		assertEquals(1, records.get(5).getDataRows().size());

		// A data row before any 8000 header makes parsing throw Error.
		assertThrows(Error.class, () -> parseOne("30001", "80006301"));
	}

	@Test
	public void findsFileEncodingFromField9206() throws Exception {
		File latin1 = write(tmp.newFile("latin1.gdt"), "80006301", "92063", "3101Müßig", "3102Jürgen");
		File plain = write(tmp.newFile("plain.gdt"), "80006301", "3101Muster");

		// Field 9206 with value 3 selects ISO-8859-1. Without 9206, IBM437 is reported.
		assertEquals("ISO-8859-1", GDTInput.getFileEncoding(latin1));
		assertEquals("IBM437", GDTInput.getFileEncoding(plain));

		// Umlauts and ß come through only when the detected encoding is passed to the parser.
		GDTDatensatz satz = GDTInput.parseGDTFile(latin1, GDTInput.getFileEncoding(latin1)).getGDTDatensaetze().get(0);
		assertEquals(Optional.of("Müßig"), satz.getPatientenName());
		assertEquals(Optional.of("Jürgen"), satz.getPatientenVorname());
	}

	@Test
	public void readsPatientData() throws Exception {
		// Birthday 3103 is given as ddMMyyyy. 3110 value 1 is male. 3106 holds postcode and town
		// in one value, split at the first space. 4121 value 2 is private billing, and so is 9400
		// value 10190.
		GDTDatensatz full = parseOne("80006301", "30001", "3101Muster", "3102Peter", "3104Dr.", "310310121964",
				"31101", "310633609 Bad Salzuflen", "411112345678", "41212", "940010190");
		assertEquals(Optional.of("1"), full.getPatientenNummer());
		assertEquals(Optional.of("Muster"), full.getPatientenName());
		assertEquals(Optional.of("Peter"), full.getPatientenVorname());
		assertEquals(Optional.of("Dr."), full.getPatientenTitel());
		// GregorianCalendar months count from zero, so 11 is December.
		assertEquals(new GregorianCalendar(1964, 11, 10).getTime(), full.getPatientenGeburtstag().get());
		assertEquals(Gender.MALE, full.getPatientenGeschlecht());
		assertEquals(Optional.of("33609"), full.getPatientenPlz());
		assertEquals(Optional.of("Bad Salzuflen"), full.getPatientenWohnort());
		assertEquals(Optional.of("12345678"), full.getPatientenKrankenkassennummer());
		assertEquals(Optional.of(GebuehrenOrdnung.Privat), full.getPatientGebuehrenOrdnung());
		assertEquals(Optional.of(GebuehrenOrdnung.Privat), full.getScheinArt());

		// The birthday in yyyyMMdd form gives the same date, and 3110 value 2 is female. Postcode
		// and town come from the separate fields 3112 and 3113. 4121 value 1 means Kasse, and 9400
		// value 10191 still means Privat.
		GDTDatensatz other = parseOne("80006301", "310319641210", "31102", "311210115", "3113Berlin", "41211",
				"940010191");
		assertEquals(new GregorianCalendar(1964, 11, 10).getTime(), other.getPatientenGeburtstag().get());
		assertEquals(Gender.FEMALE, other.getPatientenGeschlecht());
		assertEquals(Optional.of("10115"), other.getPatientenPlz());
		assertEquals(Optional.of("Berlin"), other.getPatientenWohnort());
		assertEquals(Optional.of(GebuehrenOrdnung.Kasse), other.getPatientGebuehrenOrdnung());
		assertEquals(Optional.of(GebuehrenOrdnung.Privat), other.getScheinArt());

		// With no postcode, the joined value keeps a leading space before the town.
		assertEquals(Optional.of(" Berlin"), parseOne("80006301", "3113Berlin").getPatientenPlzUndWohnort());
		assertEquals(Optional.of(GebuehrenOrdnung.Kasse), parseOne("80006301", "940000800").getScheinArt());
		assertEquals(Optional.empty(), parseOne("80006301", "30001").getScheinArt());
	}

	@Test
	public void readsDiagnoses() throws Exception {
		// Dates in field 3649 are ddMMyyyy, so 01022020 is 1 February 2020. Each date is followed
		// by a 3673 code and a 3674 certainty. The 6001/6003 pairs give codes and certainties
		// without dates.
		GDTDatensatz satz = parseOne("80006301",
				"364901022020", "3673A12.3", "3674G",
				"364902022020", "3673B20", "3674V",
				"364903022020", "36731234", "3674G",
				"364904022020", "3673C30.1", "3674g",
				"3673D40",
				"6001A12.3", "6003G",
				"6001E50", "6003G",
				"6001F60", "6003A");

		List<Diagnosis> diagnoses = satz.getDiagnosis();

		// Kept are A12.3, C30.1 with a lowercase g, D40 without certainty and E50 from a 6001
		// pair. B20 marked V, 1234, F60 marked A and the second A12.3 are not in the result.
		assertEquals(List.of("A12.3", "C30.1", "D40", "E50"),
				diagnoses.stream().map(d -> d.getIcd10().getIdentifier()).collect(Collectors.toList()));
		assertEquals(LocalDate.of(2020, 2, 1), diagnoses.get(0).getDiagnosisDate());
		assertEquals(LocalDate.of(2020, 2, 4), diagnoses.get(1).getDiagnosisDate());
		// D40 has no 3649 date of its own, so it is dated today rather than taking the date before
		// it.
		assertEquals(LocalDate.now(), diagnoses.get(2).getDiagnosisDate());
	}
}
