/*
 * Base monitor that holds the delivery queue and fixes the run order: run calls processEvents and
 * then always calls shutdown, even when processEvents throws.
 */
package com.dalmeto.filesystem.impl;

import com.dalmeto.filesystem.FileSystemMonitor;
import com.dalmeto.filesystem.FileSystemMonitorEvent;

import java.util.concurrent.BlockingQueue;

import javax.annotation.Nonnull;

public abstract class AbstractFileSystemMonitor implements FileSystemMonitor {

	protected BlockingQueue<FileSystemMonitorEvent> queue;

	@Override
	public void setQueue(@Nonnull final BlockingQueue<FileSystemMonitorEvent> queue) {
		this.queue = queue;
	}

	@SuppressWarnings("null")
	@Override
	@Nonnull
	public BlockingQueue<FileSystemMonitorEvent> getQueue() {
		return queue;
	}

	/**
	 * setQueue must be called before run, or the first event raises an Error; put blocks while a
	 * bounded queue is full.
	 */
	protected void addToQueue(@Nonnull final FileSystemMonitorEvent event) throws InterruptedException {
		if (queue == null) {
			throw new Error("no eventqueue set!");
		}
		queue.put(event);
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		shutdown();
	}

	@Override
	public final void run() {
		try {
			processEvents();
		} finally {
			shutdown();
		}
	}

	protected abstract void processEvents();

	protected abstract void shutdown();

}
