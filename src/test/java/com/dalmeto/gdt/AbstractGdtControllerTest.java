/*
 * Integration test that builds a DefaultGdtController over import and export folders in the system
 * temp directory, writes a sample GDT file into the import folder and waits for the handler. The
 * handler checks the parsed patient fields, puts TRUE for each checked record and puts FALSE in
 * its finally block. The test passes only if the first value polled within ten seconds is TRUE.
 */
package com.dalmeto.gdt;

import com.dalmeto.model.Gender;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.junit.Test;

@SuppressWarnings({"null", "unused", "deprecation"})
public class AbstractGdtControllerTest {
	// Sample content with one record whose fields carry the values the handler expects, such as
	// Muster, Peter and 10121964.
	private String testContent = "01380006301\n" +
			"014810000246\n" +
			"014921802.10\n" +
			"0123000314\n" +
			"0153101Muster\n" +
			"0143102Peter\n" +
			"017310310121964\n" +
			"018310633609 ort\n" +
			"0233107Beispielweg 1a\n" +
			"01031101\n" +
			"0116330IP\n" +
			"08563311. Auffrischung : Influenza (Unbekannt)\n" +
			"Chargennummer:xxx, Impfstoff:Afluria\n";

	@Test
	public void testGdtImport() throws InterruptedException {
		// Capacity 2 holds the TRUE of one passing record plus the FALSE added in finally.
		ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<>(2);

		DefaultGdtController controller = getDefaultGdtControllerBuilder().gdtHandler(gdtfile -> {
			try {

				for (GDTDatensatz file : gdtfile.getGDTDatensaetze()) {
					String start = file.getSatzart().getKennung();
					String name = file.getPatientenName().orElse(null);
					String vorname = file.getPatientenVorname().orElse(null);
					Date birthday = file.getPatientenGeburtstag().orElse(null);
					String wohnort = file.getPatientenWohnort().orElse(null);
					String plz = file.getPatientenPlz().orElse(null);
					String strasse = file.getPatientenStrasse().orElse(null);
					Gender gender = file.getPatientenGeschlecht();

					assert "Muster".equals(name) : "Name is " + name + " but should be Muster";
					assert "Peter".equals(vorname) : "Vorname is " + vorname + " but should be Peter";
					// The deprecated Date constructor counts years from 1900 and months from 0, so
					// (64, 11, 10) is 10 December 1964.
					assert new Date(64, 11, 10).equals(birthday) : "Birthday is " + birthday + " but should be "
							+ new Date(64, 11, 10);
					assert "ort".equals(wohnort) : "Wohnort is " + wohnort + " but should be ort";
					assert "33609".equals(plz) : "Plz is " + plz + " but should be 33609";
					assert "Beispielweg 1a".equals(strasse);
					assert Gender.MALE == gender;
					queue.add(Boolean.TRUE);
				}
			} finally {
				// When assertions are enabled, a failed assert throws out of the loop before TRUE
				// is added, so this FALSE is the first value the test sees.
				queue.add(Boolean.FALSE);

			}
		}).build();
		File importDirectory = controller.getImportDirectory();

		clear(importDirectory);

		// warte, bis der watcher scharf geschalten ist
		Thread.sleep(100);

		try (FileWriter out = new FileWriter(new File(importDirectory, "test.gdt"))) {
			out.write(testContent);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		Boolean result = queue.poll(10, TimeUnit.SECONDS);

		// These asserts, like the handler's, take effect only when the JVM runs with assertions
		// enabled.
		assert null != result : "GDT was not read";
		assert result : "Failed for some reason";
		System.out.println("ok");
	}

	private DefaultGdtController.Builder getDefaultGdtControllerBuilder() {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		return DefaultGdtController.getBuilder()
				.exportDirectory(new File(tmpDir, "export"))
				.exportEncoding("UTF-8")
				.exportFileId("msq")
				.importFileMode(GdtFileMode.Standard)
				.exportFileMode(GdtFileMode.Standard)
				.enabled(true)
				.exportStaticFileName("default.gdt")
				.importDirectory(new File(tmpDir, "import"))
				.importEncoding("UTF-8")
				.gdtHandler(gdtfile -> {
				});
	}

	// Creates the folder if it is missing; otherwise deletes only its top-level files and leaves
	// subfolders in place.
	private void clear(@Nonnull File file) {
		if (!file.exists()) {
			file.mkdirs();
		} else {
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}

			for (File f : files) {
				if (!f.isDirectory()) {
					f.delete();
				}
			}
		}
	}
}
