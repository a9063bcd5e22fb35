/*
 * Creates monitors by reflection: the no-argument call builds a JVMFileSystemMonitor, and the
 * other call instantiates the given class through its public no-argument constructor.
 */
package com.dalmeto.filesystem;

import com.dalmeto.filesystem.impl.JVMFileSystemMonitor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemMonitorFactory {

	@SuppressWarnings("unused")
	private static Logger logger = LoggerFactory.getLogger(FileSystemMonitorFactory.class);

	@Nonnull
	public static FileSystemMonitor createFileSystemMonitor() throws Exception {
		return createFileSystemMonitor(JVMFileSystemMonitor.class);
	}

	@Nonnull
	public static FileSystemMonitor createFileSystemMonitor(@Nonnull final Class<? extends FileSystemMonitor> clazz)
			throws Exception {
		// Exceptions thrown by that constructor, checked or not, reach the caller.
		return clazz.newInstance();
	}
}
