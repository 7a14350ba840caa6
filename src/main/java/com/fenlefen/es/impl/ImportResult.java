/*
 * Bundles a directives object with collections of keys and type names as plain public fields.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.xes.ExportEngine;

import java.util.Collection;

public class ImportResult<R extends ESPK>{
    public final ExportEngine.Directives<ESPK,R> directives= new ExportEngine.Directives<>();
    /**
     * These stay null until a caller assigns them; only directives is created with each instance.
     */
    public Collection<ESPK> newPKs, updatedPKs,cutPKs;
    public Collection<String> newTypes;
}
