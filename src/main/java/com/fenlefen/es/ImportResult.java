package com.fenlefen.es;

import com.fenlefen.es.xes.ExportEngine;

import java.util.Collection;

/**
 * Only directives is initialised here; the collections stay null until the importer assigns them.
 */
public class ImportResult<R extends ESPK> {
	/**
	 * Directives used during the import operation.
	 */
	public final ExportEngine.Directives<ESPK, R> directives = new ExportEngine.Directives<ESPK, R>();
	/**
	 * The primary keys of the entities that were added during the import operation.
	 */
	public Collection<ESPK> newPKs;
	
	/**
	 * The primary keys of the entities that were updated during the import operation.
	 */	
	public Collection<ESPK> updatedPKs;
	
	/**
	 * The primary keys of the entities that were cut during the import operation.
	 */	
	public Collection<ESPK> cutPKs;

	/**
	 * The names of the types added during the import operation.
	 */
	public Collection<String> newTypes;
}
