/*
 * Holds an ordered list of GDT records. The list passed in or set is stored as is, so addDatensatz
 * also changes that caller's list.
 */
package com.dalmeto.gdt;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class GDTFile {

	@Nonnull
	private List<GDTDatensatz> listDatensaetze;

	public GDTFile() {
		this(new ArrayList<>());
	}


	public GDTFile(@Nonnull List<GDTDatensatz> listDatensaetze) {
		this.listDatensaetze = listDatensaetze;

	}

	@Nonnull
	public List<GDTDatensatz> getGDTDatensaetze() {
		// Returns the stored list itself, and changes made through it reach this file.
		return listDatensaetze;

	}

	public void addDatensatz(@Nonnull GDTDatensatz datensatz) {
		this.listDatensaetze.add(datensatz);
	}

	public void setDatensaetze(@Nonnull List<GDTDatensatz> listDatensaetze) {
		this.listDatensaetze = listDatensaetze;
	}
}
