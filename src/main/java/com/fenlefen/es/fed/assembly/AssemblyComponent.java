package com.fenlefen.es.fed.assembly;

import java.util.Comparator;

/**
 * Interface for things that can appear as part of an assembly. This interface
 * is extended in two ways:
 *
 * 1) Comparable so that it can be sorted, but most importantly so that
 * equals() methods can be written
 *
 * 2) Comparator so that Assembly components can be easilty collated
 * and ordered by different identifying fields.
 *
 * 
 */
public interface AssemblyComponent extends Comparable<AssemblyComponent>,Comparator<AssemblyComponent> {
	/**
	 * Returns the (hopefully) unique ID for this component across all of the 
	 * assemblies in the system
	 * @return the id for this component
	 */
	public String getID();
	/**
	 * Identifies a friendly name for this component
	 * @return the name of this component.
	 */
	public String getFriendlyName(); 
	/**
	 * Describes this component
	 * @return the user-friendly description of this component
	 */
	public String getDescription();
}
