/*
 * Two version constants holding code strings; fromString needs the exact text, so 3.00 or 03.0
 * yields an empty Optional.
 */
package com.dalmeto.gdt;

import java.util.Optional;

import javax.annotation.Nonnull;

public enum GDTVersion {

	VERSION_2_1("02.10"),
	VERSION_3("03.00");

	private String kennung;

	private GDTVersion(@Nonnull final String kennung) {
		this.kennung = kennung;
	}

	@Nonnull
	public static Optional<GDTVersion> fromString(@Nonnull final String kennung) {
		for (GDTVersion s : values()) {
			if (s.getKennung().equals(kennung)) {
				return Optional.of(s);
			}
		}
		return Optional.empty();
	}

	@Nonnull
	public String getKennung() {
		return kennung;
	}
}
