package com.fenlefen.common;

/**
 * Stand-in for the maker's shared library, which is not available: a read-only view of named
 * values. It declares only what Entity, its one implementor, already has.
 */
public interface Dictionary {
	Object get(String name);

	boolean containsKey(String name);
}
