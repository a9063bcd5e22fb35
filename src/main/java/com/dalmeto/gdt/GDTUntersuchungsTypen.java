/*
 * Two type constants, each tied to a six-character code; fromString needs an exact, case-sensitive
 * match, so derm01 finds nothing.
 */
package com.dalmeto.gdt;

import java.util.Optional;

import javax.annotation.Nonnull;

public enum GDTUntersuchungsTypen {

	ALLGEMEIN_UNSPEZIFIZIERT("ALLG00"),
	DERMA_KAMERA("DERM01");

	private String kennung;

	private GDTUntersuchungsTypen(@Nonnull final String kennung) {
		this.kennung = kennung;
	}

	@Nonnull
	public static Optional<GDTUntersuchungsTypen> fromString(@Nonnull final String kennung) {
		for (GDTUntersuchungsTypen typ : values()) {
			if (typ.getKennung().equals(kennung)) {
				return Optional.of(typ);
			}
		}
		return Optional.empty();
	}

	@Nonnull
	public String getKennung() {
		return kennung;
	}

}
