/*
 * Pairs an entity with its reference fields and, for each field, the value indexes and references
 * found there. update rewrites every recorded slot by rerooting its reference against a new
 * portable key. Callers fill fRefs and each FieldReferences.refs directly, since both lists are
 * public and mutable.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.Field;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.List;

/**
 * Records, for one entity, the reference fields and value indexes holding
 * portable references, so that they can be rerooted.
 */
public class EntityFieldReferences {

	
	public static class IndexRef {
		public final int index; 
		public final ESPK reference;
		public IndexRef(int i, ESPK ref) {
			index = i;
			reference = ref;
		}
	}
	
	public static class FieldReferences {
		public final Field f;
		public List<IndexRef> refs = new ArrayList<IndexRef>();
		public FieldReferences(Field f ) {
			this.f = f;
		}
		public String toString() {
			String s = f.getName();
			for( IndexRef ref : refs ) {
				s += " [" + ref.index + "] -> " + ref.reference + ",";
			}

			// Drops the comma left by the last entry; with no entries only the field name remains.
			if (s.endsWith(",")) {
				s = s.substring(0, s.length() - 1);
			}
			return s;
		}
	}
	
	public final Entity entity;
	
	public List<FieldReferences> fRefs = new ArrayList<FieldReferences>();
	
	public EntityFieldReferences(final Entity e) {
		entity = e;
	}

	
	public void update( PortableESPK newPPK ) {
		for( FieldReferences fr : fRefs ) {
			for( IndexRef ir : fr.refs ) {
				// Casts each stored reference to PortableESPK, so every recorded reference must be
				// one or a ClassCastException follows.
				fr.f.setReferenceValue(ir.index,((PortableESPK)ir.reference).reroot(newPPK));
			}
		}
	}
	
	public String toString() {
		String s = "Entity " + "'" +entity.getKeyDescription() + "' refers to: ";
		for( FieldReferences fr : fRefs ) {
			s += "{ " + fr + "}";
		}
		return s;
	}
	
}
