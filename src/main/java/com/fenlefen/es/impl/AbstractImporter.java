package com.fenlefen.es.impl;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.ImportResult;
import com.fenlefen.es.ReferenceRecorder;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base for importers: orders incoming entities parents first, matches them to existing ones, adds
 * or updates them, then rewrites their references. Subclasses supply the source and
 * resolveReferenceField.
 */
public abstract class AbstractImporter {
	static final Logger logger = LoggerFactory.getLogger(AbstractImporter.class);
	
	/**
	 * The ultimate destination of our import
	 */
	protected ImportDestination es;
	
	/**
	 * The entities to be imported, keyed by their PK
     */
	protected Map<ESPK,Entity> newEntities;
	
	/**
	 * Entities which are to be updated when they conflict with existing ones
	 */
	protected Map<ESPK,Entity> overrideEntities;
	
	/**
	 * Entities which have been marked to be simply cut, irrespective of their 
	 * PK
	 */
	protected Set<PortableESPK> cutEntities;
	
	/**
	 * Our list of new PKs: includes only entities which are completely new, 
	 * rather than resulting from conflicts with entities that already exist
	 * within the entitystore
	 */
	protected List<ESPK> brandNewPKs;

	/**
	 * The list of existing PKs for which the conflicting entity 
	 * was updated and reused
	 */	
	protected List<ESPK> updatedPKs;
	 
	/**
	 *  And those existing PKs of fields that were cut
	 */
	protected Collection<ESPK> cutPKs;

	/**
	 * and the types added
	 */
	protected Collection<String> newTypes;
	
	/**
	 * Tracks the reference fields of the imported entities
	 */
	protected ReferenceRecorder recorder;

	/**
	 * Constructor
	 * 
	 * @param es the import destination
	 */	
	protected AbstractImporter(ImportDestination es) {
		this.es = es;
		// Linked collections keep entities in insertion order, so the import order is stable.
		this.newEntities = new LinkedHashMap<>();
		this.overrideEntities = new LinkedHashMap<>();
		this.cutEntities = new LinkedHashSet<>();
		this.brandNewPKs = new ArrayList<>();
		this.updatedPKs = new ArrayList<>();
		this.cutPKs = new ArrayList<>();
		this.newTypes = new ArrayList<>();

		//initialise our field recorder
		this.recorder = new ReferenceRecorder();
	}
	
	/** 
	 * Import new Entities into the EntityStore
	 *
	 * @param node the source of the Entity data to import
	 * @param portablePKs whether to import PKs exactly as-is, or to create new PKs
	 * @return an ImportResult object primarily concerned with collections and 
	 * maps of relevant PKs mapped onto one another.
	 * @throws EntityStoreException
	 */
	public ImportResult<? extends ESPK> importData(Element node, boolean portablePKs) 
	    throws EntityStoreException {
		throw new UnsupportedOperationException("The importer does not support the import of XML");
	}
	
	/**
	 * Imports data from one entity store into another
	 * 
	 * @param entityStore the source entity store
	 * 
	 */
	public ImportResult<? extends ESPK> importData(EntityStore entityStore) {
		throw new UnsupportedOperationException("The importer does not support the import of another entity store");
	}
	
	/**
	 * Process of adding or updating entities into the ES
	 * @param isPortableESPKImport
	 */
	protected void addOrUpdateEntities(boolean isPortableESPKImport){
		// topologically sort the new entities for correct ordering of import
		List<ESPK> additionList = orderEntities();

		// This map also receives the new PK of each added entity, so afterwards it maps every
		// imported key to its stored key.
		Map<ESPK, ESPK> conflicts = identifyConflicts(additionList);
		
		addOrUpdateNewEntities(additionList, conflicts, isPortableESPKImport);
		
		// Runs last so references can point at entities added anywhere in this import.
		resolveReferences(conflicts);
	}
	
	// perform an orderly traversal of the entities yielding a topological ordering
	private void topologicalSortUtil(ESPK pk, Entity e, Map<ESPK,Entity> pksToEntities, Map<ESPK,Boolean> visited, List<ESPK> orderedPKs) {
		// mark the current node as visited
		visited.put(pk, true);
		
		// recur for all the entities this entity depends on (ie its parent)
		ESPK parentPK = e.getParentPK();
		if (parentPK != null) {
			// Parents outside the import set default to visited, so only parents being imported
			// are traversed and ones already stored are not.
			if (!visited.getOrDefault(parentPK, true)) {
				Entity parent = pksToEntities.get(parentPK);
				// Recursion places the parent ahead of the child; the depth of the parent chain
				// bounds the stack.
				topologicalSortUtil(parentPK, parent, pksToEntities, visited, orderedPKs);
			}
		}
		
		// push the node to the list of ordered nodes
		orderedPKs.add(pk);
	}
	
	// Orders the new entities so that parents come before their children
	protected List<ESPK> orderEntities() {
		logger.debug("Sorting entities for addition...");
		List<ESPK> orderedPKs = new ArrayList<>(newEntities.size());
		Map<ESPK, Boolean> visited = new HashMap<>(newEntities.size());
		
		// initialise all vertices as un-visited 
		for (ESPK pk : newEntities.keySet()) {
			visited.put(pk, false);
		}
		
		// perform a traversal of all un-visited nodes, attempting to order all the entities
		for (Map.Entry<ESPK, Entity> entry : newEntities.entrySet()) {
			ESPK pk = entry.getKey();
			// Skips entities already placed while sorting an earlier child.
			if (visited.get(pk) == false) {
				topologicalSortUtil(pk, entry.getValue(), newEntities, visited, orderedPKs);
			}
		}
		
		return orderedPKs;
	}
	
	// Identifies pairs of conflicting entities and returns a map linking the 
	// two entities
	private Map<ESPK, ESPK> identifyConflicts(List<ESPK> additionList) {
		logger.debug("Resolving conflicts...");
		// Looks for conflicts and returns the map linking conflict entities
		Map<ESPK, ESPK> conflicts = new HashMap<>();
		for (ESPK newEntityPK: additionList) {
			// newEntity represents the in-memory copy of the entity, while existingPK represents the 
			// actual entity within the entitystore that is in conflict with newEntity
			ESPK existing = EntityStoreDelegate.getEntityForKey(es, newEntityPK);
			if (existing != null) {
				// A portable key conflicts only when the stored entity has the same type name;
				// otherwise the entity is added as new.
				if (newEntityPK instanceof PortableESPK) {
					String specificType = ((PortableESPK) newEntityPK).getTypeNameOfReferencedEntity();
					String foundType = es.getEntity(existing).getType().getName();
					if (foundType.equals(specificType)) {
						conflicts.put(newEntityPK, existing);
					}
				}
				else {
					conflicts.put(newEntityPK, existing);
				}
			}
		}
		logger.debug("... {} conflicting Entities identified.", conflicts.size());
		return conflicts;
	}
	
	// Adds new entities to a given EntityStore
	private void addOrUpdateNewEntities(List<ESPK> additionList, Map<ESPK, ESPK> conflicts, boolean isPortableESPKImport)  {
		logger.debug("Adding new Entities...");
		for (ESPK newEntityPK : additionList) {
			ESPK existingPK = conflicts.get(newEntityPK);
			if (existingPK == null) {
				// Copy new entities fresh into the entity store
				logger.trace("Adding fresh new: {}", newEntityPK);
				Entity eNew = newEntities.get(newEntityPK);
				
				// The parent of the new entity must already exist in the entitystore
				ESPK parentPK = EntityStoreDelegate.getEntityForKey(es, eNew.parentPK);
				// Relies on the parents-first order, so a parent added earlier in this loop is
				// found here.
				if(parentPK == null) {
					throw new EntityStoreException("Parent Entity does not exist: "+ eNew.parentPK);
				}

                if (isPortableESPKImport) {
                    // For portable imports the incoming key is cleared; the parent is always
                    // passed separately rather than on the entity.
                    eNew.pk = null;
                }

                eNew.parentPK = null;

				prepEntity(newEntityPK, eNew);

				ESPK newPK = es.importEntity(parentPK, eNew, isPortableESPKImport);
				brandNewPKs.add(newPK);
				// Later children and reference resolution look up the stored key here.
				conflicts.put(newEntityPK, newPK);
			} else if (overrideEntities.containsKey(newEntityPK) || existingPK.equals(es.getRootPK())) {
				// Conflicting fields
				logger.debug("Updating: {}", newEntityPK);
				// An existing entity is overwritten only when marked for override or when it is
				// the root, and keeps its stored parent and PK. Other conflicts are left
				// untouched.
				Entity eOld = retrieveEntity(existingPK);
				Entity eUpdate = newEntities.get(newEntityPK);
				// fix the parent for the new update
				eUpdate.parentPK = eOld.parentPK;
				// and set the "old" PK
				eUpdate.pk = eOld.pk;

				prepEntity(newEntityPK, eUpdate);

				// Just replace old with new
				es.updateEntity(eUpdate);
				updatedPKs.add(eUpdate.pk);
			}
		}		
	}
	
	private Entity retrieveEntity(ESPK key) {
		return es.getEntity(key);
	}
	
	// Prepares instances of entity for importation 
	protected void prepEntity(ESPK key, Entity e) {
		for (Field f : e.getReferenceFields()) {
			recorder.recordField(key, e, f);
		}
		EntityType et = e.getType();
		for (String fname : et.getAllDefaultedFieldNames()) {
			FieldType ft = et.getFieldType(fname);
			// Defaulted reference fields missing from the entity are recorded with their default
			// values, so they are resolved like explicit ones.
			if (ft.isRefType()) {
				Field defref = e.getField(fname);
				if (defref == null) {
					List<Value> defvals = ft.getDefaultValues();
					Value[] valArray = defvals.toArray(new Value[defvals.size()]);
					logger.debug("Default reference(s) to be resolved...{}",(Object[])valArray);
					defref = new Field(ft, fname, valArray);
					recorder.recordField(key, e, defref);
				}
			}
		}
	}

	// Resolves the recorded reference fields of the imported entities against
	// their PKs in the entitystore
	protected void resolveReferences(Map<ESPK, ESPK> conflicts) {
		logger.debug("Resolving references...");
		for (ESPK newEntityPK : recorder.getKeys()) {
			// Every recorded key is in conflicts by now, because only added or updated entities
			// are prepared.
			Entity e = retrieveEntity(conflicts.get(newEntityPK));
			List<Field> v = recorder.getFields(newEntityPK);
			for (Field f : v) {
				Value[] vals = f.getValues();
				resolveReferenceField(f, vals, conflicts);
				// resolveReferenceField rewrites vals in place, and the array is then written back
				// to the field.
				f.setValues(vals);
				e.setField(f);
			}
			try {
				es.updateEntity(e);
			} catch(DuplicateKeysException dke) {
				// A duplicate key is tolerated only when the clashing entity has identical
				// contents.
				Entity other = es.getEntity(dke.getExistingEntityESPK());
				if (!other.equalsContents(e)) {
					throw dke;
				}
			}
		}
	}
	
	/*
	 * Resolves a single reference field, a reference field that we want to update or change to a different entity
	 */
	protected abstract void resolveReferenceField(Field f, Value[] vals, Map<ESPK,ESPK> conflicts);

	protected ESPK resolve(ESPK oldPK) {
		return EntityStoreDelegate.getEntityForKey(es, oldPK);
	}
}
