/*
 * Tests DefaultGdtController on temporary directories: which files it imports and deletes, how it
 * names exported files, and how it follows changes to the enabled flag, directories and file modes
 * made while it runs. Every controller's handler pushes the patient number of each record into the
 * shared handled queue. Tests read the handling order with nextHandled, which waits up to 10
 * seconds, and check that nothing was handled with short or immediate polls. Test files are
 * one-record 6301 files made by GDTInputTest.write. awaitWatch is called wherever a new file must
 * be noticed by the watch rather than by the scan at start.
 */
package com.dalmeto.gdt;

import static com.dalmeto.gdt.GDTInputTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultGdtControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Patient numbers of the records handed to the handler, in order. */
	private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

	/**
	 * Import and export use the same directory unless a test overrides it. A record without a
	 * patient number is reported as "?".
	 */
	private DefaultGdtController.Builder builder(File importDirectory) {
		return DefaultGdtController.getBuilder()
				.importDirectory(importDirectory)
				.exportDirectory(importDirectory)
				.exportEncoding("ISO-8859-1")
				.exportFileId("msq")
				.importFileMode(GdtFileMode.Standard)
				.exportFileMode(GdtFileMode.Standard)
				.enabled(true)
				.gdtHandler(file -> file.getGDTDatensaetze()
						.forEach(satz -> handled.add(satz.getPatientenNummer().orElse("?"))));
	}

	private static File patient(File directory, String name, String nummer) throws Exception {
		// For nummer "1", this writes the rows 01380006301 and 01030001: Satzart 6301 and field
		// 3000 with the patient number.
		return write(new File(directory, name), "80006301", "3000" + nummer);
	}

	private String nextHandled() throws InterruptedException {
		return handled.poll(10, TimeUnit.SECONDS);
	}

	/** The watch is registered just after the files found at start; this gives it time to. */
	private static void awaitWatch() throws InterruptedException {
		Thread.sleep(300);
	}

	@Test
	public void importsAcceptedFilesAndLeavesOthers() throws Exception {
		File dir = tmp.newFolder("import");
		File existing = patient(dir, "existing.gdt", "1");
		// build() handles files already present at once, and deletes each file after handling it.
		builder(dir).build();
		assertEquals("1", nextHandled());
		assertFalse(existing.exists());
		awaitWatch();

		// Files whose names start with a dot or an underscore, or whose extension is not accepted,
		// stay untouched. An uppercase .BDT and a numeric extension such as .001 are imported, in
		// order of creation.
		List<File> ignored = List.of(patient(dir, ".hidden.gdt", "8"), patient(dir, "_tmp.gdt", "8"),
				patient(dir, "note.txt", "8"));
		File bdt = patient(dir, "b.BDT", "2");
		File numbered = patient(dir, "c.001", "3");
		assertEquals("2", nextHandled());
		assertEquals("3", nextHandled());
		assertFalse(bdt.exists() || numbered.exists());
		assertTrue(ignored.stream().allMatch(File::exists));
		// An immediate poll confirms that no ignored file was handled late.
		assertNull(handled.poll());

		File staticDir = tmp.newFolder("static");
		File other = patient(staticDir, "other.gdt", "5");
		patient(staticDir, "fix.gdt", "4");
		// In Static mode only the configured file name is imported, so other.gdt remains and
		// patient 5 never appears.
		builder(staticDir).importFileMode(GdtFileMode.Static).importStaticFileName("fix.gdt").build();
		assertEquals("4", nextHandled());
		assertNull(handled.poll(1, TimeUnit.SECONDS));
		assertTrue(other.exists());
	}

	@Test
	public void exportsUnderNextFreeNumberOrStaticName() throws Exception {
		File importDir = tmp.newFolder("import");
		File exportDir = tmp.newFolder("export");
		// With msq.001 and msq.003 present, the next free number is the gap 002, not 004.
		new File(exportDir, "msq.001").createNewFile();
		new File(exportDir, "msq.003").createNewFile();
		DefaultGdtController controller = builder(importDir).exportDirectory(exportDir).build();
		GDTDatensatz satz = GDTBase.createGDTDatensatz(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
		satz.setPatientenNummer("7");
		GDTFile answer = GDTBase.createNewGDTFile(List.of(satz));
		awaitWatch();

		controller.writeGdtFile(answer);
		assertEquals(Optional.of("7"), GDTInput.parseGDTFile(new File(exportDir, "msq.002"), null).getGDTDatensaetze()
				.get(0).getPatientenNummer());

		// In Static export mode the fixed name answer.gdt is used instead of a numbered one.
		controller.setExportFileMode(GdtFileMode.Static);
		controller.setExportStaticFileName("answer.gdt");
		controller.writeGdtFile(answer);
		assertTrue(new File(exportDir, "answer.gdt").isFile());

		// The answer is written into the watched import directory. The probe marks that the
		// watcher has run. Since only 9 is handled and answer.gdt still exists, the controller
		// does not import a file it wrote itself.
		controller.setExportDirectory(importDir);
		controller.writeGdtFile(answer);
		patient(importDir, "probe.gdt", "9");
		assertEquals("9", nextHandled());
		assertTrue(new File(importDir, "answer.gdt").exists());
		assertNull(handled.poll());
	}

	@Test
	public void followsEnabledFlagAndImportDirectory() throws Exception {
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		DefaultGdtController controller = builder(first).build();
		awaitWatch();

		// While disabled, new files are not handled and stay in place; re-enabling picks up the
		// waiting file.
		controller.setEnabled(false);
		File waiting = patient(first, "waiting.gdt", "1");
		assertNull(handled.poll(1, TimeUnit.SECONDS));
		assertTrue(waiting.exists());
		controller.setEnabled(true);
		assertEquals("1", nextHandled());

		patient(second, "moved.gdt", "2");
		// Switching the import directory handles files already in the new one and stops watching
		// the old one, so left.gdt stays.
		controller.setImportDirectory(second);
		File left = patient(first, "left.gdt", "3");
		assertEquals("2", nextHandled());
		assertNull(handled.poll(1, TimeUnit.SECONDS));
		assertTrue(left.exists());

		File busy = tmp.newFolder("busy");
		File pending = patient(busy, "pending.gdt", "4");
		DefaultGdtController busyController = builder(busy).build();
		// The watcher now pauses in front of copying the pending file; disabling interrupts it.
		Thread.sleep(100);
		// Disabling during the pause means neither the pending file nor any later file is handled,
		// and both stay on disk.
		busyController.setEnabled(false);
		awaitWatch();
		File late = patient(busy, "late.gdt", "5");
		assertNull(handled.poll(2, TimeUnit.SECONDS));
		assertTrue(pending.exists() && late.exists());
	}
}
