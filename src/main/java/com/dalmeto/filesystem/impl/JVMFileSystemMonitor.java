/*
 * Watches directories with the default WatchService and turns each watch event into a
 * FileSystemMonitorEvent on the queue. addWatch registers a directory and records its key in three
 * maps: by path string for removeWatch and shutdown, and by key for the directory and the
 * write-close flag that processEvents looks up. processEvents blocks in the thread running the
 * monitor until that thread is interrupted or a key becomes invalid, after which run closes the
 * service.
 */
package com.dalmeto.filesystem.impl;

import com.sun.nio.file.SensitivityWatchEventModifier;
import com.dalmeto.filesystem.FileSystemMonitorEvent;
import com.dalmeto.filesystem.FileSystemMonitorEventType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to assist monitoring of external directories. The service stops when the running
 * thread is interrupted.
 *
 */
public class JVMFileSystemMonitor extends AbstractFileSystemMonitor {

	private Logger logger = LoggerFactory.getLogger(JVMFileSystemMonitor.class);

	private WatchService watchService;
	private Map<String, WatchKey> mapWatcher = new HashMap<>();
	private Map<WatchKey, Path> mapPaths = new HashMap<>();
	private Map<WatchKey, Boolean> mapWriteClose = new HashMap<>();

	public JVMFileSystemMonitor() {
		try {
			// A failure to open the service becomes an Error, so construction fails outright,
			// including through the factory.
			watchService = FileSystems.getDefault().newWatchService();

		} catch (final Exception e) {
			throw new Error(e);
		}

	}

	@Override
	public void addWatch(@Nonnull final String fileHandle, @Nonnull final FileSystemMonitorEventType... eventTypes) {
		logger.info("Add file watch for directory " + fileHandle);
		final Path dir = Paths.get(fileHandle);

		try {
			// HIGH is a com.sun modifier that asks polling watch implementations to check more
			// often; the requested kinds come from convertEvents.
			final WatchKey key = dir.register(watchService,
					convertEvents(eventTypes).toArray(new WatchEvent.Kind[0]),
					SensitivityWatchEventModifier.HIGH);
			mapWatcher.put(fileHandle, key);
			mapPaths.put(key, dir);
			// The flag is stored per key, so it applies to every event of this directory; e.g. a
			// watch for WRITE_CLOSE and MODIFY also waits on modified files.
			mapWriteClose.put(key, checkWriteClose(eventTypes));

		} catch (final IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void removeWatch(@Nonnull final String fileHandle) {
		final WatchKey key = mapWatcher.get(fileHandle);
		if (key != null) {
			// Cancelling stops events for the key, but its entries stay in the maps, and shutdown
			// cancels it again.
			key.cancel();
		}
	}

	@Override
	protected void shutdown() {
		logger.info("Shutdown FileMonitor");
		if (mapWatcher != null) {
			for (final WatchKey key : mapWatcher.values()) {
				key.cancel();
			}
		}
		if (watchService != null) {
			try {
				watchService.close();
			} catch (final IOException e) {
				throw new Error(e);
			}
		}
	}

	@Override
	protected void processEvents() {

		while (!Thread.currentThread().isInterrupted()) {
			logger.info("waiting for events");
			WatchKey key;
			try {
				key = watchService.take();
			} catch (final InterruptedException ie) {
				logger.info("watch service was interupted.");
				return;
			}

			final Path dir = mapPaths.get(key);
			Boolean bWriteClose = mapWriteClose.get(key);
			if (bWriteClose == null) {
				bWriteClose = Boolean.FALSE;
			}

			for (final WatchEvent<?> event : key.pollEvents()) {
				final Kind<?> kind = event.kind();
				// OVERFLOW means events were lost and carries no file name, so it is skipped.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}

				// The filename of the modified file should be contained in the watchevent context
				try {
					final Object oContext = event.context();
					if (oContext instanceof Path) {
						@SuppressWarnings("unchecked")
						final Path filename = (Path) oContext;

						// The context is relative to the watched directory, so it is resolved
						// against that directory to get the file on disk.
						final File fInput = dir.resolve(filename).toFile();

						final FileSystemMonitorEvent fsmEvent =
								new FileSystemMonitorEvent(dir.toString(), filename.toString(),
										convertEventType(kind));

						if (bWriteClose.booleanValue()) {
							// auf exklusiven Zugriff warten
							RandomAccessFile ras = null;
							FileChannel channel = null;
							try {
								boolean bExists = fInput.exists();
								// Opening read-write is retried without pause until it succeeds or
								// the file is gone. Taking and then releasing a full lock on the
								// channel follows, so the event is queued only after the file
								// could be opened and locked. A file that has disappeared skips
								// the wait and is still queued.
								while (ras == null && bExists) {
									try {
										ras = new RandomAccessFile(fInput, "rw");
									} catch (@SuppressWarnings("unused") final Throwable t) {
										// Datei kann noch nicht exklusiv geöffnet werden
									}
									bExists = fInput.exists();
								}
								if (ras != null) {
									channel = ras.getChannel();
									final FileLock lock = channel.lock();
									lock.release();
								}
							} finally {
								if (channel != null) {
									channel.close();
								}
								if (ras != null) {
									ras.close();
								}
							}
						}

						addToQueue(fsmEvent);
					}

				} catch (final InterruptedException ie) {
					logger.info("watch service was interupted.");
					return;
				} catch (final Throwable t) {
					// Any other failure is logged, and only this event is dropped.
					logger.error("", t);
				}
			}
			// reset re-arms the key for further events. When reset reports the key invalid
			// (cancelled or directory gone), the loop ends and run shuts down the whole monitor,
			// other watches included.
			final boolean valid = key.reset();
			if (!valid) {
				break;
			}
		}
	}

	/**
	 * Maps requested types to watch kinds and merges duplicates in a set; e.g. (CREATE,
	 * WRITE_CLOSE, DELETE) gives {ENTRY_CREATE, ENTRY_DELETE}, because WRITE_CLOSE watches
	 * creation.
	 */
	@Nonnull
	private Set<Kind<Path>> convertEvents(@Nonnull final FileSystemMonitorEventType... eventTypes) {
		if (eventTypes.length == 0) {
			throw new Error("No eventtype(s) given!");
		}
		final Set<Kind<Path>> set = new HashSet<>();
		for (final FileSystemMonitorEventType type : eventTypes) {
			switch (type) {
			case ALL:
				set.add(StandardWatchEventKinds.ENTRY_CREATE);
				set.add(StandardWatchEventKinds.ENTRY_DELETE);
				set.add(StandardWatchEventKinds.ENTRY_MODIFY);
				break;
			case CREATE:
			case WRITE_CLOSE:
				set.add(StandardWatchEventKinds.ENTRY_CREATE);
				break;
			case DELETE:
				set.add(StandardWatchEventKinds.ENTRY_DELETE);
				break;
			case MODIFY:
				set.add(StandardWatchEventKinds.ENTRY_MODIFY);
				break;
			default:
				throw new Error("EventType " + type + " not supported!");
			}
		}
		return set;
	}

	@SuppressWarnings("null")
	@Nonnull
	private Boolean checkWriteClose(@Nonnull final FileSystemMonitorEventType... eventTypes) {
		// Returns true as soon as any requested type is WRITE_CLOSE; an empty list is rejected, as
		// in convertEvents.
		if (eventTypes.length == 0) {
			throw new Error("No eventtype(s) given!");
		}

		for (final FileSystemMonitorEventType type : eventTypes) {
			if (type == FileSystemMonitorEventType.WRITE_CLOSE) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@Nonnull
	private FileSystemMonitorEventType convertEventType(@Nonnull final Kind<?> watchEvent) {
		// Only the three entry kinds arrive here, because OVERFLOW is filtered out before this
		// call.
		if (watchEvent == StandardWatchEventKinds.ENTRY_CREATE) {
			return FileSystemMonitorEventType.CREATE;
		}

		if (watchEvent == StandardWatchEventKinds.ENTRY_MODIFY) {
			return FileSystemMonitorEventType.MODIFY;
		}

		if (watchEvent == StandardWatchEventKinds.ENTRY_DELETE) {
			return FileSystemMonitorEventType.DELETE;
		}

		throw new Error("unknown event " + watchEvent.name());
	}

}
