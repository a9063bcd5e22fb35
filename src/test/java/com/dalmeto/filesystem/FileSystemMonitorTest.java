/*
 * Tests the file-system monitor, which runs on its own thread as a Runnable and puts events into a
 * queue given by setQueue. Each test registers watches for chosen event types, starts the monitor,
 * changes files and polls the queue through awaitEvent. The first test also checks that a second
 * watch on the same path throws Error and that removing a watch stops its events. Both tests check
 * that interrupting the thread ends it, including while the monitor is blocked putting into a full
 * queue.
 */
package com.dalmeto.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final BlockingQueue<FileSystemMonitorEvent> queue = new LinkedBlockingQueue<>();

	/**
	 * Polls in 100 ms slices for up to 10 seconds and skips events of other types. For example, a
	 * MODIFY that comes along with a CREATE is skipped. The first event of the wanted type must
	 * carry the expected file.
	 */
	private void awaitEvent(FileSystemMonitorEventType type, File file) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (System.nanoTime() < end) {
			FileSystemMonitorEvent event = queue.poll(100, TimeUnit.MILLISECONDS);
			if (event != null && event.getType() == type) {
				assertEquals(file, event.getFileHandle());
				return;
			}
		}
		throw new AssertionError("no " + type + " event for " + file);
	}

	@Test
	public void deliversEventsUntilRemovedOrInterrupted() throws Exception {
		File watched = tmp.newFolder("watched");
		File other = tmp.newFolder("other");
		FileSystemMonitor monitor = FileSystemMonitorFactory.createFileSystemMonitor();
		monitor.setQueue(queue);
		monitor.addWatch(watched.toString(), FileSystemMonitorEventType.CREATE, FileSystemMonitorEventType.MODIFY,
				FileSystemMonitorEventType.DELETE);
		monitor.addWatch(other.toString(), FileSystemMonitorEventType.WRITE_CLOSE);
		// Adding a second watch on an already watched path throws Error, even when no event types
		// are given.
		assertThrows(Error.class, () -> monitor.addWatch(other.toString()));
		Thread thread = new Thread(monitor);
		thread.start();

		File file = new File(watched, "a.gdt");
		Files.write(file.toPath(), "x".getBytes());
		awaitEvent(FileSystemMonitorEventType.CREATE, file);
		Files.write(file.toPath(), "y".getBytes(), StandardOpenOption.APPEND);
		awaitEvent(FileSystemMonitorEventType.MODIFY, file);
		Files.delete(file.toPath());
		awaitEvent(FileSystemMonitorEventType.DELETE, file);

		monitor.removeWatch(watched.toString());
		// b.gdt lies in the removed watch, so it must produce no event.
		new File(watched, "b.gdt").createNewFile();
		File probe = new File(other, "c.gdt");
		Files.write(probe.toPath(), "x".getBytes());
		// If the removed watch still reported b.gdt, that CREATE would reach awaitEvent here and
		// fail the file check.
		awaitEvent(FileSystemMonitorEventType.CREATE, probe);
		assertNull(queue.poll(300, TimeUnit.MILLISECONDS));

		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test(timeout = 10000)
	public void stopsWhenInterruptedWhileQueueIsFull() throws Exception {
		File watched = tmp.newFolder("full");
		// The capacity of one is already used up by the stale event, so the monitor's next put
		// must block.
		BlockingQueue<FileSystemMonitorEvent> full = new ArrayBlockingQueue<>(1);
		full.add(new FileSystemMonitorEvent(watched.toString(), "old.gdt", FileSystemMonitorEventType.CREATE));
		FileSystemMonitor monitor = FileSystemMonitorFactory.createFileSystemMonitor();
		monitor.setQueue(full);
		monitor.addWatch(watched.toString(), FileSystemMonitorEventType.CREATE);
		Thread thread = new Thread(monitor);
		thread.start();

		new File(watched, "a.gdt").createNewFile();
		// until the monitor blocks putting that event into the full queue
		while (Arrays.stream(thread.getStackTrace()).noneMatch(f -> f.getMethodName().equals("addToQueue"))) {
			Thread.sleep(10);
		}
		// Interrupts the monitor while it is blocked in addToQueue; the thread must then exit
		// instead of waiting on.
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
