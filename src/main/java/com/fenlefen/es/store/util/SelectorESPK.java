package com.fenlefen.es.store.util;

import com.google.common.base.Preconditions;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.IPortablePK;
import com.fenlefen.es.IStoreReferencePK;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A PK which contains a string selector, the selector pattern of 
 * which is typically dictated by persistence layer implementations. This class 
 * implements IPortablePK so that it can serve as a substitute for PortableESPK
 * implementations in requests.
 * 
 * The string selectors are arbitrary but need to be unique within an EntityStore
 * implementation instance. Equality and hashcode are based on the selector only.
 */
public class SelectorESPK implements IPortablePK, 
									 IStoreReferencePK {

	private final String selector;

	public SelectorESPK(@Nonnull String selector) {
		// A null selector is rejected here, so equals, hashCode and toString never meet a null
		// selector.
		this.selector = Preconditions.checkNotNull(selector);
	}
	
	/**
	 * Returns the selector string
	 */
	@Override
	public String toString() {
		return selector;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Matching exact classes keeps equals symmetric: a subclass never equals a SelectorESPK
		// with the same selector.
		if (o == null || getClass() != o.getClass()) return false;
		SelectorESPK that = (SelectorESPK) o;
		return selector.equals(that.selector);
	}

	@Override
	public int hashCode() {
		// Hashes the selector alone, which keeps it consistent with equals.
		return Objects.hash(selector);
	}
	
	/**
	 * Extracts an expansion string from an ESPK assumed to be a SelectorESPK or a 
	 * PortableESPK with type _lateBoundReference. The extraction protocol varies.
	 * 
	 * @param pk A PK asumed to be a SelectorESPK or PortableESPK with type _lateBoundReference 
	 * @return If the input pk is neither of the ESPK types with out of band expansion 
	 * 		strings, null is returned 
	 */
	public static String getExpansionString(ESPK pk) {
		if (pk instanceof PortableESPK) {
			PortableESPK ppk = (PortableESPK)pk;
			// Only late-bound references carry an expansion string, held in their _var field. Any
			// other portable PK gives null.
			if ("_lateBoundReference".equals(ppk.getTypeNameOfReferencedEntity())) {
				return ppk.getFieldValueOfReferencedEntity("_var");
			}
		} else if (pk instanceof SelectorESPK) {
			// For a selector, the expansion string is the selector itself.
			return pk.toString();
		} 
		return null;
	}
	
	/**
	 * A selector has no parent PK, so null is returned.
	 */
	@Override
	public IPortablePK getParentPK() {
		return null;
	}

	@Override
	public String getEntityKeyString() {
		return toString();
	}

	/**
	 * No type name is associated with a selector, so null is returned.
	 */
	@Override
	public String getTypeNameOfReferencedEntity() {
		return null;
	}
}
