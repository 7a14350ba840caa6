/*
 * Builds the DiffNode for each compared key and entity pair.
 */
package com.fenlefen.es.util.diff;

import com.fenlefen.es.Entity;
import com.fenlefen.es.xes.PortableESPK;

public interface DiffNodeFactory {

	public DiffNode createDiffNode(PortableESPK ppk, Entity base, Entity delta);

}
