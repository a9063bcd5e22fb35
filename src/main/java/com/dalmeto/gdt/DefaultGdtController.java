/*
 * Holds the settings for exchanging GDT files (import and export directories, encodings, file
 * modes, static file names, an export file id and an enabled flag) and passes each incoming
 * GDTFile to a replaceable GdtHandler. Values come in through the constructor or the nested
 * Builder and are read back through the overridden getters. Only the constructor,
 * setImportDirectory and setEnabled call refresh, which asks the inherited gdtFileWatcher to
 * refresh its service; every other setter changes its value without a refresh.
 */
package com.dalmeto.gdt;

import java.io.File;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultGdtController extends AbstractGdtController {

	@Nonnull
	private File importDirectory;
	@Nonnull
	private File exportDirectory;
	/**
	 * May be null, and getImportEncoding returns it as is, unlike importStaticFileName, which is
	 * wrapped in an Optional.
	 */
	@Nullable
	private String importEncoding;
	@Nonnull
	private String exportEncoding;
	@Nonnull
	private GdtFileMode exportFileMode;
	@Nonnull
	private String exportStaticFileName;
	@Nonnull
	private GdtFileMode importFileMode;
	/**
	 * Null means no static import name; getImportStaticFileName turns that into an empty Optional.
	 */
	@Nullable
	private String importStaticFileName;
	@Nonnull
	private String exportFileId;
	private boolean isEnabled;
	@Nonnull
	private GdtHandler gdtHandler;

	public DefaultGdtController(@Nonnull File importDirectory, @Nonnull File exportDirectory,
			@Nullable String importEncoding, @Nonnull String exportEncoding, @Nonnull GdtFileMode importFileMode,
			@Nullable String importStaticFileName, @Nonnull GdtFileMode exportFileMode,
			@Nonnull String exportStaticFileName, @Nonnull String exportFileId, @Nonnull GdtHandler handler,
			boolean isEnabled) {

		this.importDirectory = importDirectory;
		this.exportDirectory = exportDirectory;
		this.importEncoding = importEncoding;
		this.exportEncoding = exportEncoding;
		this.exportFileMode = exportFileMode;
		this.exportStaticFileName = exportStaticFileName;
		this.exportFileId = exportFileId;
		this.gdtHandler = handler;
		this.isEnabled = isEnabled;
		this.importFileMode = importFileMode;
		this.importStaticFileName = importStaticFileName;
		// Called last, once every field is assigned; gdtFileWatcher belongs to the superclass,
		// whose construction has already finished before this body runs.
		this.refresh();
	}


	@Nonnull
	@Override
	public File getImportDirectory() {
		return this.importDirectory;
	}

	/**
	 * Changing the import directory refreshes the watcher at once, unlike any export-side setter.
	 */
	public void setImportDirectory(@Nonnull File importDirectory) {
		this.importDirectory = importDirectory;
		this.refresh();
	}

	@Nonnull
	@Override
	public File getExportDirectory() {
		return this.exportDirectory;
	}

	public void setExportDirectory(@Nonnull File exportDirectory) {
		this.exportDirectory = exportDirectory;
	}

	@Nullable
	@Override
	public String getImportEncoding() {
		return this.importEncoding;
	}

	/**
	 * Does not call refresh, so the new encoding only reaches code that reads it later through the
	 * getter.
	 */
	public void setImportEncoding(@Nullable String importEncoding) {
		this.importEncoding = importEncoding;
	}


	@Override
	@Nonnull
	public String getExportEncoding() {
		return this.exportEncoding;
	}

	public void setExportEncoding(@Nonnull String exportEncoding) {
		this.exportEncoding = exportEncoding;
	}

	@Override
	@Nonnull
	public GdtFileMode getExportFileMode() {
		return this.exportFileMode;
	}

	public void setExportFileMode(@Nonnull GdtFileMode exportFileMode) {
		this.exportFileMode = exportFileMode;
	}

	/**
	 * No setter exists for the import file mode or the import static file name, so both stay as
	 * set at construction.
	 */
	@Override
	@Nonnull
	public GdtFileMode getImportFileMode() {
		return this.importFileMode;
	}


	@Override
	@Nonnull
	public Optional<String> getImportStaticFileName() {
		// A null name, which the constructor accepts, becomes Optional.empty() here instead of
		// null.
		return Optional.ofNullable(this.importStaticFileName);
	}

	@Override
	@Nonnull
	public String getExportStaticFileName() {
		return this.exportStaticFileName;
	}

	public void setExportStaticFileName(@Nonnull String exportStaticFileName) {
		this.exportStaticFileName = exportStaticFileName;
	}

	@Override
	@Nonnull
	public String getExportFileId() {
		return this.exportFileId;
	}

	public void setExportFileId(@Nonnull String exportFileId) {
		this.exportFileId = exportFileId;
	}

	@Override
	public boolean isEnabled() {
		return this.isEnabled;
	}

	@Override
	public void handle(@Nonnull GDTFile gdtFile) {
		this.getGdtHandler().handle(gdtFile);
	}

	/**
	 * Toggling the flag refreshes the watcher, just as a change of import directory does.
	 */
	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
		this.refresh();
	}

	@Nonnull
	public GdtHandler getGdtHandler() {
		return this.gdtHandler;
	}

	public void setGdtHandler(@Nonnull GdtHandler gdtHandler) {
		this.gdtHandler = gdtHandler;
	}

	@Override
	public void refresh() {
		// Every refresh in this class ends up here, delegating to the inherited watcher's
		// refreshService.
		this.gdtFileWatcher.refreshService();
	}

	/**
	 * Each call returns a new Builder with every field unset.
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Collects settings one at a time, and each setter returns the same Builder so calls chain,
	 * e.g. getBuilder().importDirectory(dir).enabled(true).build().
	 */
	public static class Builder {
		@Nonnull
		private File importDirectory;
		@Nonnull
		private File exportDirectory;
		@Nullable
		private String importEncoding;
		@Nonnull
		private String exportEncoding;
		@Nonnull
		private GdtFileMode exportFileMode;
		@Nonnull
		private String exportStaticFileName;
		@Nonnull
		private GdtFileMode importFileMode;
		@Nonnull
		private String importStaticFileName;
		@Nonnull
		private String exportFileId;
		@Nonnull
		private GdtHandler gdtHandler;
		private boolean isEnabled;

		private Builder() {
		}

		@Nonnull
		public Builder importDirectory(@Nonnull File importDirectory) {
			this.importDirectory = importDirectory;
			return this;
		}

		@Nonnull
		public Builder exportDirectory(@Nonnull File exportDirectory) {
			this.exportDirectory = exportDirectory;
			return this;
		}

		@Nonnull
		public Builder importEncoding(@Nullable String importEncoding) {
			this.importEncoding = importEncoding;
			return this;
		}

		@Nonnull
		public Builder exportEncoding(@Nonnull String exportEncoding) {
			this.exportEncoding = exportEncoding;
			return this;
		}

		@Nonnull
		public Builder exportFileMode(@Nonnull GdtFileMode exportFileMode) {
			this.exportFileMode = exportFileMode;
			return this;
		}

		@Nonnull
		public Builder exportStaticFileName(@Nonnull String exportStaticFileName) {
			this.exportStaticFileName = exportStaticFileName;
			return this;
		}

		@Nonnull
		public Builder importFileMode(@Nonnull GdtFileMode importFileMode) {
			this.importFileMode = importFileMode;
			return this;
		}

		@Nonnull
		public Builder importStaticFileName(@Nonnull String importStaticFileName) {
			this.importStaticFileName = importStaticFileName;
			return this;
		}

		@Nonnull
		public Builder exportFileId(@Nonnull String exportFileId) {
			this.exportFileId = exportFileId;
			return this;
		}

		@Nonnull
		public Builder enabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
			return this;
		}

		@Nonnull
		public Builder gdtHandler(@Nonnull GdtHandler gdtHandler) {
			this.gdtHandler = gdtHandler;
			return this;
		}

		@Nonnull
		public DefaultGdtController build() {
			return new DefaultGdtController(
					importDirectory,
					exportDirectory,
					importEncoding,
					exportEncoding,
					importFileMode,
					importStaticFileName,
					exportFileMode,
					exportStaticFileName,
					exportFileId, gdtHandler, isEnabled);
		}
	}
}
