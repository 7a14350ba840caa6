package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;

/**
 * A store key holding a string, equal by value.
 */
public class ESStringPK implements ESPK {

	private final String value;

	public ESStringPK(String value) {
		this.value = value;
	}

	public boolean equals(Object other) {
		return other instanceof ESStringPK && ((ESStringPK) other).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
