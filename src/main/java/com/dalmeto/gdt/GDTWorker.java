/*
 * Package-private single-method contract taking a File; implementations may throw any exception.
 */
package com.dalmeto.gdt;

import java.io.File;

import javax.annotation.Nonnull;

interface GDTWorker {
	
	void addFile(@Nonnull final File file) throws Exception;
}
