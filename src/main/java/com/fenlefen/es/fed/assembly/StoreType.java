/*
 * Groups the branch points served by one named store type and indexes them by shorthand key for
 * lookup through getBranch. Equality, hashing and ordering rest on typeName alone, so two
 * instances with the same name are equal whatever their branches. writeXML emits the type as a
 * storeType element, with its branches and each branch's child type names in sorted order.
 */
package com.fenlefen.es.fed.assembly;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * References BranchPoint instances using the shorthand key as key,
 * with an internal map of BranchPoint instances for each shorthand key.
 */
public class StoreType implements Comparable<StoreType> {
	
	/**
	 * Keyed by each branch's shorthandKey; if two branches share a key, getBranch returns the
	 * later one in the list.
	 */
	private final Map<String, BranchPoint> bps = new HashMap<String, BranchPoint>();

	public final static String PRIMARY_STORE = "PrimaryStore";
	
	public final List<BranchPoint> forBranches;
	public final String typeName;
	
	private String text;

	public StoreType(String name, List<BranchPoint> fbs) {
		forBranches = fbs;
		typeName = name;
		
		for ( BranchPoint bp : fbs ) {
			bps.put(bp.shorthandKey, bp );
		}
	}

	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof StoreType ) {
			return typeName.equals( ((StoreType)obj).typeName );
		}
		return false;
	}

	@Override
	public int hashCode() {
		return typeName.hashCode();
	}

	public BranchPoint getBranch(String pk) {
		return bps.get(pk);
	}

	@Override
	public String toString() {
		// Built on the first call and cached, so later calls return the same string.
		if (text == null) {
			text = "StoreType: " + typeName + " [";
			for (BranchPoint bp : forBranches) {
				text += bp + " ";
			}
			text += "]";
		}
		return text;
	}

	public void writeXML(Writer w) throws IOException {
		w.write(" <storeType name='");
		w.write(typeName);
		w.write("'>");
		for ( BranchPoint bp : new TreeSet<BranchPoint>(forBranches)) {
			w.write("\n  <branch>\n   ");
			w.write("<node>");
			w.write(bp.shorthandKey);
			w.write("</node>");
			for ( String tn : new TreeSet<String>(bp.forChildTypes)) {
				w.write("\n   <componentType name='"+ tn +"'/>");
				
			}
			w.write("\n  </branch>");
		}
		w.write("\n </storeType>\n");
	}

	@Override
	public int compareTo(StoreType o) {
		return typeName.compareTo(o.typeName);
	}


}
