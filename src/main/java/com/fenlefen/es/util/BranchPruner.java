package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * This class performs pruning operations on an entity store.<br><br>
 * The key API call is prune(), which prunes a single branch (including the provided ESPK) in the
 * entity store hierarchy and returns an EntityBranch capturing the pruned data.<br><br>
 * References from entities outside the branch to entities inside the branch are set to null
 * references, and recorded in the unresolved map.
 */
public class BranchPruner {

    protected EntityStore	es;

    /**
     * Set of entities that used to be in the store, but were deleted as part of this prune session
     */
    protected Set<ESPK> internalRefs;
    
    /** Undo details 
     * map is of the referee entities that could not be resolved.
     * value is a set of entity-field-index entries.  The entity is 
     * a referrer to the key entity, through field-index
     */
    private Map<PortableESPK, Set<EntityFieldIndex>> unresolved;
    
    private PortableESPKFactory factory;

    
    /**
     * Create a new branch pruner
     * 
     * @param store the entity store to operate on.
     */
    public BranchPruner(EntityStore store) {
    	es = store;
    	unresolved = new HashMap<PortableESPK, Set<EntityFieldIndex>>();
    	internalRefs = new HashSet<ESPK>();
    	factory = PortableESPKFactory.newInstance();
    	
     }

  
       /**
        * Actual prune method
        * 
        * @param espk of the entity to delete
        * @throws EntityStoreException
        */
       protected EntityBranch doPrune(ESPK espk) throws EntityStoreException {
    	   // This entity will be included in the collection of all entities deleted.  The internal
    	   // refs container will also be filled with this entitiy's ref, so that any entities that refer
    	   // to it will not think it's an unresolved reference
          final EntityBranch branch = createBranch(espk);

          // The target is wrapped as a one-element collection so that the same recursive routine
          // handles it and its children alike.
          Collection<ESPK> childPKs = new ESPKCollection( espk);
          // Runs after createBranch, so the branch holds the entity data captured before any
          // reference is nulled or entity deleted.
          removeExternalRefsAndDelete(childPKs, unresolved, internalRefs);
          return branch;
       }
       
       
       protected EntityBranch createBranch(ESPK espk) throws EntityStoreException {
           return new EntityBranch(es, espk, internalRefs);

       }
       
     /**
      * Given a single instance entity, this method prunes all children from that node, plus the node itself.  
      * It will also remove any incoming references from other parts of the entity store.
      * <p>
      * Entities that were referred to from outside the pruned tree are placed in the unresolved map. 
      * </p>
      * 	
      * @param espk the key of the entity to delete.
      * @return an entity branch instance, containing all entity data that was pruned
      * @throws EntityStoreException if there was a problem deleting the entity or its children
      * @throws IllegalArgumentException if the provided key is null, the null key, or the root key
      */
     public EntityBranch prune(ESPK espk)	throws EntityStoreException {
    	 // A null or null-key target is rejected before any state is cleared, so the last prune's
    	 // results survive a bad call.
    	 if (espk == null || EntityStore.ES_NULL_PK.equals(espk)) {
		    	throw new IllegalArgumentException("ESPK must be a valid key");
    	 }
    	 
    	 // Pruning the root would empty the whole store, so it is refused outright.
    	 if ( espk.equals(es.getRootPK())) {
		    	throw new IllegalArgumentException("Cannot remove a branch which includes the root node");
    	 }
    	 // Both sets are reset per call, so the getters only reflect the most recent prune.
    	 internalRefs.clear();
    	 unresolved.clear();
    	 try  {
    		 return doPrune(espk);
    	 } finally {
    		 // Runs whether the prune returns or throws.
    		 System.gc();
    	 }
    }

     /**
      * Get the map of external (non-orphaned) references that were removed as part of the last prune.
      * This map is reset prior to each prune operation.
      * @return
      */
    public Map<PortableESPK, Set<EntityFieldIndex>> getUnresolvedESPKs() {
 		// This is the live map, not a copy, so the next prune clears what a caller holds.
 		return this.unresolved;
 	}

    public Set<ESPK> getOriginalESPKs() {
		return this.internalRefs;
	}
	
	/**
	 * Gets or creates the referrer set for a pruned key, stored under its portable form.
	 */
	private Set<EntityFieldIndex> getEntityFieldIndexSet(ESPK pk,Map<PortableESPK, Set<EntityFieldIndex>> unresolved ) {
		PortableESPK nodePK = factory.createPortableESPK(es, pk);
		Set<EntityFieldIndex> fis = unresolved.get(nodePK);
		if( fis == null ) {
		   fis = new HashSet<EntityFieldIndex>(); 
		   unresolved.put(nodePK, fis);
		}
		return fis;
	}
	
	/**
	 * Given a list of pks, null out any refs in the es to them from other entities, then delete
	 * them and their children.  References from entities outside the pruned set are recorded in
	 * the unresolved map.
	 *
	 * @param pks
	 * @param unresolved
	 * @param internal 
	 * @throws EntityStoreException 
	 */
	private void removeExternalRefsAndDelete(Collection<ESPK> pks,
												 Map<PortableESPK, Set<EntityFieldIndex>> unresolved, Set<ESPK> internal)	throws EntityStoreException {
		for (ESPK removedPK : pks) {
			Collection<ESPK> referrerPKs = es.findReferringEntities(removedPK);
			
			if (referrerPKs.size() > 0) {
				for (ESPK referrerPK : referrerPKs) {
					EntityFieldIndex efi = new EntityFieldIndex(referrerPK);
					
					Entity e = es.getEntity(referrerPK);

					// record the fields and indexes of the referring entity that pointed at the removed entity
					for( Field f : e.getReferenceFields()) {
						List<Value> vlist = f.getValueList();
						for (int i=0; i < vlist.size(); i++) {
							ESPK ref = vlist.get(i).getRef();
							if ( isReferencing(es, removedPK, f.getType(), ref)) {
								// Referrers that are themselves being pruned are not recorded as
								// unresolved, since they leave the store too.
								if ( !internal.contains(referrerPK) ) {
										efi.recordIndex(f.getName(), i);
									}
								// The reference is nulled whether or not it was recorded, so no
								// updated referrer still points at the pruned entity.
								vlist.set(i, new Value( EntityStore.ES_NULL_PK));
							}
						}
						f.setValues(vlist);
					}
					// now we update the referrer so it is no longer referencing the prune target
					es.updateEntity(e);
					
					// Zero when every matching reference came from an internal referrer, so no
					// empty entry is added.
					if ( efi.recordCount() > 0 ) {
						getEntityFieldIndexSet(removedPK, unresolved).add(efi);
					}
				}
				
			}
			// first remove the children
			removeExternalRefsAndDelete(es.listChildren(removedPK, null), unresolved, internal);
			// Remove from entity store
			es.deleteEntity(removedPK);			
		}

		return;
	}

	/**
	 * Detect whether the provided reference refers to the removed node that the caller is
	 * about to prune.  This is easy for hard refs, but requires us to load the entity in the case
	 * of soft refs.
	 *
	 * @param es
	 * @param removedPK
	 * @param t
	 * @param existingRef
	 * @return
	 * @throws EntityStoreException
	 */
	private boolean isReferencing(EntityStore es, final ESPK removedPK, final FieldType t, final ESPK existingRef) throws EntityStoreException {
		// A null reference never matches, and soft refs holding it are not loaded.
		if (EntityStore.ES_NULL_PK.equals(existingRef)) {
			return false;
		}
		
		if ( t.isSoftRefType() ) {
			Entity e;
			try {
				e = es.getEntity(existingRef);
			} catch ( EntityStoreException ese) {
				// a soft ref that cannot be resolved does not refer to the removed entity
				return false;
			}
			// A soft ref matches only after it is resolved and the loaded entity's key equals the
			// target.
			return e.getPK().equals( removedPK );
		}
		
		return removedPK.equals(existingRef);
	}
	

}
