/*
 * Two-value switch, Standard or Static, with no data or behavior.
 */
package com.dalmeto.gdt;

public enum GdtFileMode {
	Standard,
	Static,
}
