package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;

/**
 *  Minimal abstract Entity implementation that stores 
 *  the primary and parent Entity PKs.
 *
 */
public abstract class AbstractEntity {
	/**
	 * Subclasses set both keys; this class only holds them.
	 */
	protected ESPK pk;
	protected ESPK parentPK;
	
}
