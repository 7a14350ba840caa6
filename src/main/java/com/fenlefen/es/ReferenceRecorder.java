package com.fenlefen.es;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class the manage the creation of reference fields in the store.
 * It ensures that reference fields are added after entities so references
 * are valid. Instances are not meant to be thread safe. 
 * Methods of this class are meant to be internal to an entity store implementation.
 */
public class ReferenceRecorder {

	static final Logger logger = LoggerFactory.getLogger(ReferenceRecorder.class);
	
	/**
	 * A hashmap with the entity ESPK and its reference references.
	 */
	private Map<ESPK, List<Field>> refFields;
	
	/**
	 * Creates a new ReferenceRecorder
	 *
	 */
	public ReferenceRecorder(){
		refFields = new HashMap<>();
	}
	
	public void reset() {
		refFields.clear();
	}

	/**
	 * Fields recorded for one key are appended in call order. Non-key reference fields are then
	 * reset in the entity to a single null reference, and key fields are left unchanged.
	 */
	public void recordField(ESPK pk, Entity e, Field f) 
		throws EntityStoreException{
		if(pk==null || EntityStore.ES_NULL_PK.equals(pk))
			throw new IllegalArgumentException("ESPK cannot be null");

		if(!f.isRefType())
			throw new IllegalArgumentException("Field is not a reference type:"+f);
		logger.debug(" Recording reference field for Entity ["+pk+"]");
		List<Field> fieldList = refFields.get(pk);
		if(fieldList==null)
			fieldList = new Vector<>();
		fieldList.add(f);
		// The put is needed for a newly created list and harmless for an existing one.
		refFields.put(pk,fieldList);
		logger.debug(" Field recorded: "+f);

		// Set target role reference to null
		if (!e.getType().isKeyField(f)) e.setField(f.getName(), new Value[] {new Value(EntityStore.ES_NULL_PK)});
	}

	public List<Field> getFields(ESPK pk){
		if(pk==null || EntityStore.ES_NULL_PK.equals(pk))
			throw new IllegalArgumentException("ESPK cannot be null");
		// Returns null for a key that was never recorded.
		return refFields.get(pk);
	}
	
	public Set<ESPK> getKeys(){
		// This is a live view of the map's keys, so reset empties it too.
		return refFields.keySet();
	}
    
}
