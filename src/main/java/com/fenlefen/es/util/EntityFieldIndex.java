/*
 * Records, for one referring entity, which value positions in each named field held a matching
 * reference. The indexes are grouped per field name and kept in the order they were recorded.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Essentially a base class for doing up a map of field names to index lists
 * 
 */
public class EntityFieldIndex {

	public ESPK pk;
	public Map<String,List<Integer>> fieldNameToIndexes;
	
	public EntityFieldIndex(ESPK pk) {
		fieldNameToIndexes = new HashMap<String, List<Integer>>();
		this.pk = pk;
	}
	
	public void recordIndex(String fieldName, int index) {
		List<Integer> indexList = fieldNameToIndexes.get(fieldName);
		if ( indexList == null) {
			indexList = new ArrayList<Integer>();
			fieldNameToIndexes.put(fieldName, indexList);
		}
		indexList.add( index );
	}
	
	/**
	 * Counts distinct fields, not indexes: recording indexes 0 and 2 of one field gives 1.
	 */
	public int recordCount() {
		return fieldNameToIndexes.size();
	}
	
	public String toString() {
		String s = "ESPK: " + pk + " ";
		// Field order follows HashMap key iteration, so it is unspecified.
		for (String f : fieldNameToIndexes.keySet()) {
			s += " (Field [" + f + "] indexes [";
			for( Integer i : fieldNameToIndexes.get(f)) {
				s += i + " ";
			}
			s += "])";
		}
		return s;
	}
}
