package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;

/**
 * A store key holding a long. Its string form is the decimal value, so EntityStore.ES_NULL_PK
 * prints as "-1".
 */
public class ESLongPK implements ESPK {

	private final long value;

	public ESLongPK(long value) {
		this.value = value;
	}

	/**
	 * @throws NumberFormatException if the text is no number
	 */
	public ESLongPK(String value) {
		this(Long.parseLong(value));
	}

	public boolean equals(Object other) {
		return other instanceof ESLongPK && ((ESLongPK) other).value == value;
	}

	public int hashCode() {
		return Long.hashCode(value);
	}

	public String toString() {
		return Long.toString(value);
	}
}
