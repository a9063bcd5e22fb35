/*
 * Immutable value describing one file system change: the directory, the entry name and the event
 * type, plus a File handle built once in the constructor. toString renders it as "[ path=...,
 * file=..., event=... ]" and leaves out null parts.
 */
package com.dalmeto.filesystem;

import com.dalmeto.util.TextHelper;

import java.io.File;

import javax.annotation.Nonnull;

public class FileSystemMonitorEvent {
	private final File fileHandle;
	private final String path;
	private final String filename;
	private final FileSystemMonitorEventType type;

	public FileSystemMonitorEvent(@Nonnull final String path, @Nonnull final String filename,
			@Nonnull final FileSystemMonitorEventType type) {
		this.path = path;
		this.filename = filename;
		// The handle combines whichever of path and filename TextHelper accepts, e.g. path "/in"
		// and filename "a.gdt" give /in/a.gdt; if it accepts neither, the handle is null.
		if (TextHelper.isNotNullOrEmpty(path)) {
			if (TextHelper.isNotNullOrEmpty(filename)) {
				fileHandle = new File(path, filename);
			} else {
				fileHandle = new File(path);
			}
		} else if (TextHelper.isNotNullOrEmpty(filename)) {
			fileHandle = new File(filename);
		} else {
			fileHandle = null;
		}
		this.type = type;
	}

	@SuppressWarnings("null")
	@Nonnull
	public File getFileHandle() {
		return fileHandle;
	}

	@SuppressWarnings("null")
	@Nonnull
	public String getFilename() {
		return filename;
	}

	@SuppressWarnings("null")
	@Nonnull
	public String getPath() {
		return path;
	}

	@SuppressWarnings("null")
	@Nonnull
	public FileSystemMonitorEventType getType() {
		return type;
	}

	@Override
	@Nonnull
	public String toString() {
		final StringBuilder result = new StringBuilder();
		result.append("[ path=");
		if (path != null) {
			result.append(path);
		}
		result.append(", file=");
		if (filename != null) {
			result.append(filename);
		}
		result.append(", event=");
		result.append(this.type.toString());
		result.append(" ]");
		return result.toString();
	}

}
