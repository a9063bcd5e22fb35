/*
 * Two constants, MALE and FEMALE, with no fields or behavior.
 */
package com.dalmeto.model;

public enum Gender {
	MALE,
	FEMALE
}
