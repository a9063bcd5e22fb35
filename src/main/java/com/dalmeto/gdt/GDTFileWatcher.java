/*
 * Watches the configured GDT input directory on a daemon thread. The thread first handles files
 * that already exist and then handles each write-close event from a FileSystemMonitor that runs on
 * a second daemon thread. Each accepted file is copied to a timestamped temp file, the source is
 * deleted, and the copy goes to GDTWorker. refreshService compares current settings with those the
 * thread last saw and cancels or restarts it; lastSharedDirectory and wasEnabled are written both
 * there and by the watcher thread.
 */
package com.dalmeto.gdt;

import com.dalmeto.filesystem.FileSystemMonitor;
import com.dalmeto.filesystem.FileSystemMonitorEvent;
import com.dalmeto.filesystem.FileSystemMonitorEventType;
import com.dalmeto.filesystem.FileSystemMonitorFactory;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class GDTFileWatcher {

	private final static String THREAD_PREFIX = "GDT-FILE-WATCHER";

	private final static Logger logger =  LoggerFactory.getLogger(GDTFileWatcher.class);

	private GDTWorker gdtWorker;
	private Thread watcherThread = null;

	private File lastSharedDirectory;

	/**
	 * Builds the temp-file prefix from the current time to the millisecond, so that names differ
	 * between files.
	 */
	private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS");
	private boolean wasEnabled;

	GDTFileWatcher(@Nonnull GDTWorker gdtWorker) {
		this.gdtWorker = gdtWorker;
		// Started by refreshService() once the controller's settings are set; a thread started
		// here would read them before a subclass constructor has stored them.
	}

	private void createTask() {
		this.watcherThread = new Thread(new WatcherRunnable(), THREAD_PREFIX );
		this.watcherThread.setDaemon(true);
		this.watcherThread.start();
	}

	private final class WatcherRunnable implements Runnable {
		@Override
		public void run() {
			// Reads the settings once per thread start. If GDT is disabled or there is no
			// directory, run returns and the thread ends.
			lastSharedDirectory = getGdtInputDirectory();
			wasEnabled = isGdtEnabled();
			if ( wasEnabled && (lastSharedDirectory != null) ) {

				final BlockingQueue<FileSystemMonitorEvent> queue = new LinkedBlockingQueue<>();
				Thread receiver = null;
				try {
					// process files that already exist before watching for new ones
					if(lastSharedDirectory.isDirectory()) {
						File[] files = lastSharedDirectory.listFiles();
						if (files != null) {
							for(File f : files) {
								try {
									processEvent(new FileSystemMonitorEvent(f.getParent(), f.getName(), FileSystemMonitorEventType.ALL));
								} catch (Throwable t) {
									logger.error(t.toString(), t);
								}
							}
						}
					}

					// Only WRITE_CLOSE events are watched, so a file is handled after its writer
					// closes it.
					FileSystemMonitor fsm = FileSystemMonitorFactory.createFileSystemMonitor();
					fsm.setQueue(queue);
					fsm.addWatch(lastSharedDirectory.toString(), FileSystemMonitorEventType.WRITE_CLOSE);
					receiver = new Thread(fsm,THREAD_PREFIX + "-RECEIVER");
					receiver.setDaemon(true);
					receiver.start();

					// take blocks until an event arrives. An interrupt from cancelTask makes it
					// throw, and the finally block then stops the receiver.
					while (receiver.isAlive() && !receiver.isInterrupted() ) {
						FileSystemMonitorEvent event = queue.take();
						processEvent(event);
					}
				} catch (InterruptedException ie) {
				} catch (Exception e) {
					logger.error("", e);
				}
				finally {
					if( receiver != null ) {
						receiver.interrupt();
					}
				}
			}
		}

		private void processEvent(@Nonnull FileSystemMonitorEvent event) {
			try {

				File srcFile = event.getFileHandle();
				if( !isGdtFileAccepted(srcFile)) {
					return;
				}

				// For example, a source file named a.gdt becomes a temp file whose name starts
				// with the timestamp and ends with a.gdt.
				File destFile = createTmpFile(LocalDateTime.now().format(dtf), event.getFilename());

				// Each file waits at least 500 ms, and files are handled one after another on this
				// thread.
				Thread.sleep(500);

				FileUtils.copyFile(srcFile, destFile);
				// If the delete fails, the file is copied once more after 100 ms and the delete is
				// tried again. If that fails too, deletion waits for JVM exit, and the worker
				// still receives the copy.
				if(!srcFile.delete()) {
					Thread.sleep(100);
					FileUtils.copyFile(srcFile, destFile);
					if(!srcFile.delete()) {
						srcFile.deleteOnExit();
					}
				}

				gdtWorker.addFile(destFile);
			} catch (InterruptedException ie) {
				// Keeps the interrupt, so that the loop in run ends as cancelTask asked.
				Thread.currentThread().interrupt();
			} catch (Throwable t) {
				logger.error("", t);
			}
		}
	}


	private void cancelTask() {
		if(this.watcherThread != null) {
			this.watcherThread.interrupt();
		}
	}

	protected abstract File getGdtInputDirectory();
	protected abstract boolean isGdtEnabled();
	protected abstract GdtFileMode getGdtFileMode();
	protected abstract Optional<String> getStaticFileName();


	/**
	 * Rejects names starting with "." or "_", anything that is not an existing regular file, and
	 * files that GDTOutput reports as written. A Static mode without a configured name throws
	 * here, and processEvent logs that error.
	 */
	protected boolean isGdtFileAccepted(@Nonnull final File file) {
		if (file.getName().startsWith(".")) {
			return false;
		}

		if (file.getName().startsWith("_")) {
			return false;
		}
		if (file.isFile() && file.exists()) {
			switch (getGdtFileMode()) {
				case Static:
					final String name = getStaticFileName().orElseThrow(() -> new IllegalStateException("static file name must be specified in static import mode"));
					if (!file.getName().equals(name)) {
						return false;
					}
					break;
				case Standard:
					// Standard mode accepts .gdt or .bdt in any case, or a purely numeric
					// extension such as data.001.
					if (!file.getName().toLowerCase().endsWith(".gdt")
							&& !file.getName().toLowerCase().endsWith(".bdt")
							&& !file.getName().matches("^.*\\.[\\d]+")) {
						return false;
					}
					break;
			}
			if (GDTOutput.wasFileWritten(file)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	protected File createTmpFile(@Nonnull String prefix, @Nonnull String suffix) {
		try {
			return File.createTempFile(prefix, suffix);
		}
		catch (IOException ioe) {
			// Turns the checked IOException into an unchecked one, which processEvent catches and
			// logs.
			throw new IllegalStateException("Unable to create tmp file");
		}
	}

	/**
	 * The first call sees wasEnabled false and lastSharedDirectory null. If GDT is enabled, the
	 * watcher starts; if not, a thread still starts because the directory changed, but it exits at
	 * once. Disabling GDT cancels the watcher without restarting it. A change of directory alone
	 * restarts it.
	 */
	public void refreshService() {
		boolean bRestartTask = true;
		boolean isModified = false;

		if ( isGdtEnabled() != wasEnabled) {
			wasEnabled = isGdtEnabled();
			isModified = true;
			bRestartTask = wasEnabled;
		}

		if ( !getGdtInputDirectory().equals(lastSharedDirectory)){
			isModified = true;
			lastSharedDirectory = getGdtInputDirectory();
		}

		if (isModified) {
			cancelTask();
			if (bRestartTask) {
				createTask();
			}
		}
	}
}
