/*
 * Maps five four-digit record-type codes to constants, looked up by exact string equality.
 */
package com.dalmeto.gdt;

import java.util.Optional;

import javax.annotation.Nonnull;

public enum GDTSatzart {

	STAMMDATEN_ANFORDERN_6300("6300"), STAMMDATEN_UEBERMITTELN_6301("6301"), NEUE_UNTERSUCHUNG_ANFORDERN_6302("6302"), DATEN_UNTERSUCHUNG_UEBERMITTELN_6310("6310"), DATEN_UNTERSUCHUNG_ANZEIGEN_6311("6311");

	private String kennung;

	private GDTSatzart(@Nonnull final String kennung) {
		this.kennung = kennung;
	}

	/**
	 * Linear scan over values(); an unknown code gives an empty Optional, which GDTInput replaces
	 * with 6301.
	 */
	@Nonnull
	public static Optional<GDTSatzart> fromString(@Nonnull final String kennung) {
		for (GDTSatzart s : values()) {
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
