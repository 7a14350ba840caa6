/*
 * Holds ESPKs in an array whose capacity is fixed when the collection is built, and exposes them
 * as a read-only Collection. Its iterator walks the array from index zero up to the current size.
 * Elements enter only through addESPK, which fills the next free slot; the inherited add is not
 * overridden.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ESPKCollection extends AbstractCollection<ESPK> {

	 
	/**
	 * Capacity zero, so it holds no keys.
	 */
	public static final ESPKCollection EMPTY_ESPK_COLLECTION = new ESPKCollection(0);
	
	/**
	 * Holds exactly one key, the store's null key.
	 */
	public static final ESPKCollection NULL_ESPK_COLLECTION = new ESPKCollection(EntityStore.ES_NULL_PK);
	
	private final ESPK[] pks;
	private int size;
	
	public ESPKCollection( int maxSize) {
		pks = new ESPK[maxSize];
	}
	
	public ESPKCollection(ESPK...varPKs) {
		pks = new ESPK[ varPKs.length ];

		for(ESPK pk: varPKs) {
			addESPK(pk);
		}
	}
	public ESPKCollection(Collection<ESPK> orig) {
		pks = new ESPK[ orig.size() ];

		for(ESPK pk: orig) {
			addESPK(pk);
		}
	}
	

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#iterator()
	 */
	public Iterator<ESPK> iterator() {
		return new ESPKIterator(this);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	public int size() {
		return size;
	}
	
	public void addESPK(ESPK pk) {
		pks[size] = pk;
		size++;
	}

    private class ESPKIterator implements Iterator<ESPK> {
    	int index = 0;
		ESPKCollection c;

    	ESPKIterator( ESPKCollection c ) {this.c = c;}

		/**
		 * Compares against the collection's live size, so keys appended after this iterator was
		 * created are still visited.
		 */
		public boolean hasNext() {	return (c.size != index); }

		public ESPK next() { if (c.size == index) {	throw new NoSuchElementException();}
			return c.pks[index++];
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
    }

}
