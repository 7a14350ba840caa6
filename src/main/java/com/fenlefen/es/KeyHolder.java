package com.fenlefen.es;

/**
 * This interface is for objects that hold a primary key value.
 */
public interface KeyHolder {
	
	/**
	 * Returns an ESPK corresponding to this object.
	 */
	public ESPK getPK();
}
