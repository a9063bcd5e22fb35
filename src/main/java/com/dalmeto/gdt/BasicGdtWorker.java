/*
 * Queues GDT files and parses them one at a time on a single daemon thread started by the
 * constructor, so processing never blocks the caller of addFile. Each entry taken from the queue
 * is parsed by GDTInput with the chosen encoding and handed to processImportedGdtFile. Subclasses
 * supply that callback and the fallback import encoding.
 */
package com.dalmeto.gdt;

import com.dalmeto.util.TextHelper;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BasicGdtWorker implements GDTWorker {
	@Nonnull
	private final BlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<>();

	@Nonnull
	private Logger logger = LoggerFactory.getLogger(GDTWorker.class);

	public BasicGdtWorker() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						QueueEntry entry = queue.take();
						File file = entry.getFile();
						// The encoding stored with the entry comes first, then the controller's import
						// encoding.
						String encoding = entry.getEncoding().orElse(getImportEncoding().orElse(null));

						if (TextHelper.isNotNullOrEmpty(encoding)) {
							BasicGdtWorker.this.processFile(file, encoding);
						} else {
							// When neither the entry nor the controller gives an encoding, the
							// encoding comes from GDTInput.getFileEncoding for that file.
							BasicGdtWorker.this.processFile(file);
						}
					} catch (Throwable t) {
						// Any failure is printed and the loop goes on, so one bad file does not
						// stop the worker.
						t.printStackTrace();
					}
				}

			}
		}, "GDT-Worker") {
			{
				// The thread is a daemon, so the endless loop does not keep the JVM alive.
				this.setDaemon(true);
			}
		};
		t.start();

	}

	@Nonnull
	protected abstract Optional<String> getImportEncoding();

	private void processFile(@Nonnull File file) throws Exception {
		processFile(file, GDTInput.getFileEncoding(file));
	}

	private void processFile(@Nonnull File file, @Nullable String sEncoding) throws Exception {
		GDTFile gdtFile = GDTInput.parseGDTFile(file, sEncoding);
		logger.info("Verarbeite Datei: " + file.getName());

		processImportedGdtFile(gdtFile);

		logger.info("Fertig: " + file.getName());
	}

	public abstract void processImportedGdtFile(@Nonnull GDTFile gdtFile);

	private static class QueueEntry {
		private File file;
		private String encoding;

		public QueueEntry(@Nonnull File file, @Nullable String encoding) {
			this.file = file;
			this.encoding = encoding;
		}

		@Nonnull
		public File getFile() {
			return file;
		}

		@SuppressWarnings("null")
		@Nonnull
		public Optional<String> getEncoding() {
			return Optional.ofNullable(encoding);
		}
	}

	@Override
	public void addFile(@Nonnull File file) throws Exception {
		// Entries added this way carry no encoding, so the controller's import encoding applies.
		addFile(file, null);
	}

	public void addFile(@Nonnull File file, @Nullable String encoding) throws Exception {
		queue.put(new QueueEntry(file, encoding));
	}
}
