/*
 * Single-method callback taking a GDTFile, so a lambda can implement it.
 */
package com.dalmeto.gdt;

import javax.annotation.Nonnull;

public interface GdtHandler {

	void handle(@Nonnull GDTFile file);
}
