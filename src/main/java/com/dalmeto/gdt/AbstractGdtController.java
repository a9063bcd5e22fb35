/*
 * Base GDT controller that ties a file watcher, a background worker and a writer to settings
 * supplied by a subclass. The watcher and the worker are anonymous subclasses whose hooks call the
 * controller's abstract getters each time, so changed settings reach them without rebuilding.
 * Imported files reach handle on the worker's thread. writeGdtFile picks the output file name from
 * the export settings and writes through the shared GDTOutput.
 */
package com.dalmeto.gdt;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractGdtController implements GdtHandler {
	@Nonnull
	private static final Pattern FILEENDING_PATTERN = Pattern.compile(".*?\\.([0-9]{3})");

	@Nonnull
	protected final GDTFileWatcher gdtFileWatcher;

	@Nonnull
	protected final GDTWorker gdtWorker;

	@Nonnull
	protected final GDTOutput gdtOutput = new GDTOutput();

	public AbstractGdtController() {
		this.gdtWorker = new BasicGdtWorker() {
			@Override
			@Nonnull
			protected Optional<String> getImportEncoding() {
				return Optional.ofNullable(AbstractGdtController.this.getImportEncoding());
			}

			@Override
			public void processImportedGdtFile(@Nonnull final GDTFile gdtFile) {
				AbstractGdtController.this.handle(gdtFile);
			}

		};
		this.gdtFileWatcher = new GDTFileWatcher(gdtWorker) {
			@Override
			@Nonnull
			protected File getGdtInputDirectory() {
				return AbstractGdtController.this.getImportDirectory();
			}

			@Override
			protected boolean isGdtEnabled() {
				return AbstractGdtController.this.isEnabled();
			}

			@Override
			@Nonnull
			protected GdtFileMode getGdtFileMode() {
				return AbstractGdtController.this.getImportFileMode();
			}

			@Override
			@Nonnull
			protected Optional<String> getStaticFileName() {

				return AbstractGdtController.this.getImportStaticFileName();
			}
		};
	}

	public void writeGdtFile(@Nonnull final GDTFile file) throws IOException {
		final File currentExportDirectory = getExportDirectory();
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// counter at 1.
		final File[] lstExistingFiles =
				currentExportDirectory.listFiles((dir, name) -> FILEENDING_PATTERN.matcher(name).matches()); // Muster -
																												// name.nr
		final SortedSet<Integer> setExistingExtensions = new TreeSet<>();
		int nCounter = 1;

		if (lstExistingFiles != null) {
			for (final File f : lstExistingFiles) {
				final Matcher matcher = FILEENDING_PATTERN.matcher(f.getName());
				if (matcher.matches()) {
					final String sEnding = matcher.group(1);
					setExistingExtensions.add(NumberUtils.toInt(sEnding));
				}
			}
		}

		// Finds the smallest free number starting from 1 over the sorted set. For {1, 2, 4} the
		// counter goes 1, 2, 3 and stops before 4, giving 3. Numbers below the counter, such as 0,
		// are passed over.
		for (final Integer i : setExistingExtensions) {
			if (nCounter == i) {
				nCounter++;
			} else if (nCounter < i) {
				break;
			}
		}

		File outputFile;
		switch (getExportFileMode()) {
		case Static:
			final String gdtExportFileName = getExportStaticFileName();
			// An empty static name falls through to the numbered default name.
			if (!gdtExportFileName.isEmpty()) {
				outputFile = new File(currentExportDirectory, gdtExportFileName);
				break;
			}
		default:
			// The number is padded to three digits, e.g. id "msq" and counter 3 give msq.003; from
			// 1000 on, the name has four digits.
			outputFile = new File(currentExportDirectory,
					getExportFileId() + "." + StringUtils.leftPad(String.valueOf(nCounter), 3, "0"));
		}

		gdtOutput.writeGDTFile(file, outputFile, getExportEncoding());
	}

	@Nonnull
	public abstract File getImportDirectory();

	@Nonnull
	public abstract File getExportDirectory();

	@Nullable
	public abstract String getImportEncoding();

	@Nonnull
	public abstract String getExportEncoding();

	@Nonnull
	public abstract GdtFileMode getImportFileMode();

	@Nonnull
	public abstract GdtFileMode getExportFileMode();

	@Nonnull
	public abstract String getExportStaticFileName();

	@Nonnull
	public abstract Optional<String> getImportStaticFileName();

	@Nonnull
	public abstract String getExportFileId();

	public abstract boolean isEnabled();

	@Override
	public abstract void handle(@Nonnull final GDTFile gdtFile);

	/**
	 * Starts the file watcher, or restarts it when the import directory or the enabled flag has
	 * changed; a subclass calls it once its settings are set.
	 */
	public void refresh() {
		gdtFileWatcher.refreshService();
	}
}
