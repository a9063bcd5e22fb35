package com.dalmeto.filesystem;

import java.util.concurrent.BlockingQueue;

import javax.annotation.Nonnull;

/**
 * Interface for a File system watcher that uses a queue to deliver events.
 * This service stops as soon as the current thread is interrupted.
 *
 */
public interface FileSystemMonitor extends Runnable {

	/**
	 * Register the given directory with a <em>WatchService</em>
	 */
	void addWatch(@Nonnull final String fileHandle, @Nonnull final FileSystemMonitorEventType... eventTypes);

	/**
	 * Unregister the given watched directory
	 */
	void removeWatch(@Nonnull final String fileHandle);

	/**
	 * Events are delivered only through this queue; it must be set before the monitor runs, or
	 * adding an event fails.
	 */
	void setQueue(@Nonnull final BlockingQueue<FileSystemMonitorEvent> queue);

	@Nonnull
	BlockingQueue<FileSystemMonitorEvent> getQueue();

}
