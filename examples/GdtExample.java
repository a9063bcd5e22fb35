/*
 * Runs as the device side of a GDT exchange. main builds a controller that watches the import
 * directory given first and writes into the export directory given second. The controller then
 * calls handle with each parsed GDT file. handle prints every record. Each new-examination request
 * gets a result record built from the request's patient data and written back through the shared
 * static controller field. main then blocks forever, so the program only ends when the process is
 * stopped.
 */
import com.dalmeto.gdt.DefaultGdtController;
import com.dalmeto.gdt.GDTBase;
import com.dalmeto.gdt.GDTDatensatz;
import com.dalmeto.gdt.GDTDatensatzNeueUntersuchungAnfordern;
import com.dalmeto.gdt.GDTDatensatzUntersuchungUebermitteln;
import com.dalmeto.gdt.GDTFile;
import com.dalmeto.gdt.GDTSatzart;
import com.dalmeto.gdt.GdtFileMode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Plays the device side: prints every record that arrives in the import directory (args[0]) and
 * answers each 6302 request with a 6310 result in the export directory (args[1]). Runs until stopped.
 */
public class GdtExample {

	/**
	 * The controller used to write answers; handle reaches it only through this field.
	 */
	private static DefaultGdtController controller;

	public static void main(String[] args) throws InterruptedException {
		// In Standard export mode, answers are named from the export file id plus the next free
		// numeric extension, such as GDTEXAMPLE.001.
		controller = DefaultGdtController.getBuilder()
				.importDirectory(new File(args[0]))
				.exportDirectory(new File(args[1]))
				.exportEncoding("ISO-8859-1")
				.exportFileId("GDTEXAMPLE")
				.importFileMode(GdtFileMode.Standard)
				.exportFileMode(GdtFileMode.Standard)
				.enabled(true)
				.gdtHandler(GdtExample::handle)
				.build();
		System.out.println("Watching " + args[0] + ", answers go to " + args[1]);
		// A thread joining itself never returns, so main keeps the JVM alive while the controller
		// works in the background.
		Thread.currentThread().join();
	}

	private static void handle(GDTFile file) {
		// A new formatter on each call means no SimpleDateFormat instance, which is not
		// thread-safe, is shared between handler calls.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		for (GDTDatensatz satz : file.getGDTDatensaetze()) {
			System.out.println(satz.getSatzart().getKennung()
					+ " patient " + satz.getPatientenNummer().orElse("-")
					+ ": " + satz.getPatientenName().orElse("-")
					+ ", " + satz.getPatientenVorname().orElse("-")
					+ ", born " + satz.getPatientenGeburtstag().map(dateFormat::format).orElse("-"));

			if (satz instanceof GDTDatensatzNeueUntersuchungAnfordern) {
				final GDTDatensatzUntersuchungUebermitteln ergebnis = GDTBase
						.createGDTDatensatz(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
				// Absent patient fields become empty strings, and an absent birthday or test ident
				// becomes null.
				ergebnis.setPatientenNummer(satz.getPatientenNummer().orElse(""));
				ergebnis.setPatientenName(satz.getPatientenName().orElse(""));
				ergebnis.setPatientenVorname(satz.getPatientenVorname().orElse(""));
				ergebnis.setPatientenGeburtstag(satz.getPatientenGeburtstag().orElse(null));
				ergebnis.setTestIdent(((GDTDatensatzNeueUntersuchungAnfordern) satz).getTestIdent().orElse(null));
				ergebnis.addErgebnis("Untersuchung ohne Befund");
				try {
					// Each answer is a separate one-record file. A failed write is printed, and
					// the loop goes on to the next record.
					controller.writeGdtFile(GDTBase.createNewGDTFile(List.of(ergebnis)));
					System.out.println("  answered with 6310");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
