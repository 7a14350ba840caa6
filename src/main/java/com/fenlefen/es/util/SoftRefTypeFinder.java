/*
 * Collects two things from an EntityStore's hierarchy: the entity types that allow soft
 * references, and the non-null soft reference keys held by its entities. getSoftRefTypes walks the
 * subtype tree from the base type by recursion. getSoftReferences walks the entity tree from the
 * root PK, and each walk adds to one set passed down the recursion. The destination overload and
 * the static helper run the same entity walk, then keep only the keys whose referenced type name
 * resolves in a second store.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SoftRefTypeFinder {
	private EntityStore es;

	public SoftRefTypeFinder(EntityStore es) {
		this.es = es;
	}

	public Set<EntityType> getSoftRefTypes() throws EntityStoreException {
		Set<EntityType> types = new HashSet<EntityType>();

		visitType(es.getBaseType(), types);

		return types;
	}

	/**
	 * Goes depth first over subtype names. The type passed in is never tested itself, so the base
	 * type is not added, only its descendants.
	 */
	private void visitType(EntityType baseType, Set<EntityType> types) throws EntityStoreException {
		for ( String stn : es.getSubtypes(baseType.getName()) ) {
			EntityType st = es.getTypeForName(stn);
			if ( st.allowsSoftReferences() ) types.add(st);
			visitType(st, types);
		}
	}

    /**
     * Return the list of soft referenced Entities
     */
    public Set<PortableESPK> getSoftReferences() throws EntityStoreException {
        Set<PortableESPK> keys = new HashSet<PortableESPK>();
        ESPK rpk = es.getRootPK();
        popRefs(rpk, keys);

        return keys;
    }

	/**
	 * As getSoftReferences() but with pre-checking to avoid situations in which the target
	 * EntityStore does not support the EntityType strings specified in the soft references
	 * @param destination EntityStore to which the keys will be referenced
	 */
	public Set<PortableESPK> getSoftReferences(EntityStore destination) throws EntityStoreException {
		Set<PortableESPK> keys = new HashSet<PortableESPK>();
		Set<PortableESPK> softRefs = getSoftReferences();
		Iterator<PortableESPK> refs = softRefs.iterator();
		while ( refs.hasNext() ) {
			PortableESPK ref = refs.next();
			String typeName = ref.getTypeNameOfReferencedEntity();
			if ( containsType(typeName, destination) ) {
				keys.add(ref);
			}
		}

		return keys;
	}

	public static Set<PortableESPK> getSoftReferences( EntityStore from, EntityStore to) throws EntityStoreException {
		SoftRefTypeFinder finder = new SoftRefTypeFinder(from);
		return finder.getSoftReferences(to);
	}

	/**
	 * Every EntityStoreException from the lookup, UnknownTypeException included, counts as the
	 * type being absent, so the key is dropped rather than the whole call failing.
	 */
	private boolean containsType(String typeName, EntityStore store) {
		try {
			store.getTypeForName(typeName);
			return true;

		} catch ( UnknownTypeException e ) {
			return false;

		} catch ( EntityStoreException e ) {
			return false;
		}
	}


    /**
     * Visits the children of ppk but not ppk itself, so the root entity's own fields are never
     * read. Each child's soft reference fields are read first, then that child is recursed into,
     * and all levels fill the one keys set.
     */
    private void popRefs(ESPK ppk, Set<PortableESPK> keys) throws EntityStoreException {
        Collection<ESPK> pks = es.listChildren(ppk, null);
        for ( ESPK pk : pks ) {
            Entity e = es.getEntity(pk);
            if ( e.getType().allowsSoftReferences() ) {
                for ( Field f : e.getSoftReferenceFields() ) {
                    f.populateNonNullSoftRefs(keys);
                }
            }
            popRefs(pk, keys);
        }
    }
}
