package com.fenlefen.es;

import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Copies an entity subtree out of one EntityStore so it can be added under a parent in another
 * store, with references rewritten to be placed in the destination.
 */
public class EntityBranch {
	private EntityStore sourceES;
	private EntityNode root;
	private Entity rootBackup;
	private PortableESPKFactory factory;
	private ReferenceRecorder recorder;

	/**
	 * This ESPK represents an entity in this EntityBranch prior to being
	 * added to an EntityStore.
	 */
	private class EntityNodePK implements ESPK {
		EntityNode node;
		public EntityNodePK(EntityNode n) {
			node = n;
		}
	}
	
	/**
	 * One entity of the branch and its child nodes; newPK stays null until addNodes stores the
	 * entity.
	 */
	public class EntityNode implements ESPK {
		protected Entity entity;
		ESPK newPK;
		List<EntityNode> children;
		
		
		public EntityNode(Entity e) {
			children = new Vector<EntityNode>();
			if (e == null) throw new IllegalArgumentException("Entity cannot be null");
			entity = e;
		}
	}

	/**
	 * Create an EntityBranch from the specified branchRoot, recursively adding
	 * the children of that entity.
	 * @param es
	 * @param branchRootPK
	 * @throws EntityStoreException
	 */
	public EntityBranch(EntityStore es, ESPK branchRootPK) 
	throws EntityStoreException {
		this(es, branchRootPK, null);
	}

	/**
	 * Create an EntityBranch from the specified branchRoot, recursively adding
	 * the children of that entity.
	 * @param es
	 * @param branchRootPK
	 * @param pks records all PKs accessed during construction which can be useful
	 * for caching methods
	 * @throws EntityStoreException
	 */
	public EntityBranch(EntityStore es, ESPK branchRootPK, Set<ESPK> pks) 
	throws EntityStoreException {
		Map<ESPK, EntityNode> espksToNodes = new HashMap<ESPK, EntityNode>();
		sourceES = es;

		
		root = createNode(branchRootPK, espksToNodes, pks);
		// The factory and recorder must exist before recordReferences, which uses both.
		factory = PortableESPKFactory.newInstance();
		recorder = new ReferenceRecorder();
		// Runs only after the whole tree is built, so espksToNodes holds every node and any
		// reference into the branch becomes an EntityNodePK rather than a portable reference.
		recordReferences(root, espksToNodes);
	}
	
	/**
	 * Identifies and prepares for replacement all reference-field values on all Entities 
	 * accessible from this Entity. Values of fields with soft references are NOT 
	 * changed. 
	 * Non-null references to Entities within the EntityBranch are swapped out for 
	 * EntityNodePKs; other non-null references are made portable.
	 * @param node
	 * @param espksToNodes
	 */
	private void recordReferences(EntityNode node, Map<ESPK, EntityNode> espksToNodes)
	throws EntityStoreException {
		Entity e = node.entity;
		if (e.getType().allowsReferences()) {
			for (Field f : e.getReferenceFields()) {
				List<Value> vlist = f.getValueList();
				if (!f.getType().isSoftRefType()) {
					for (int i = 0; i < vlist.size(); i++) {
						ESPK ref = vlist.get(i).getRef();
						// Null references are left as they are.
						if (!EntityStore.ES_NULL_PK.equals(ref)) {
							EntityNode n = espksToNodes.get(ref);
							ESPK newPK;
							if (n != null) {
								newPK = new EntityNodePK(n);
							}
							else {
								// References that are already portable are kept unchanged.
								newPK = ref instanceof PortableESPK ?
										(PortableESPK) ref : 
										factory.createPortableESPK(sourceES, ref);
							}
							vlist.set(i, new Value(newPK));
						}
					}
				}
				// Every reference field is recorded, soft ones too, but only hard reference values
				// are rewritten.
				f.setValues(vlist);
				recorder.recordField(node, e, f);
			}
		}
		for (EntityNode child : node.children) {
			recordReferences(child, espksToNodes);
		}
	}
	
	/** 
	 * Create an EntityNode corresponding to the specified ESPK. If the specified set
	 * is not null, all visited PKs are added to the set.
	 * @param pk
	 * @param espksToNodes all visited PKs are added to this map
	 * @param pks
	 * @throws EntityStoreException
	 */
	private EntityNode createNode(ESPK pk, Map<ESPK, EntityNode> espksToNodes, Set<ESPK> pks) 
	throws EntityStoreException {
		// The set receives the root PK and every descendant PK.
		if (pks != null) pks.add(pk);
		Entity e = sourceES.getEntity(pk);
		Entity clone = e.cloneEntityFields();
		EntityNode n = createNode(clone);
		espksToNodes.put(pk, n);
		
		Collection<ESPK> childPKs = sourceES.listChildren(e.getPK(), null);
		for (ESPK childPK : childPKs) {
			n.children.add(createNode(childPK, espksToNodes, pks));
		}
		return n;
	}
	
	/**
	 * Override this method to customize the EntityNode creation behavior. By default
	 * returns new EntityNode(e);
	 * @param e
	 * @return an EntityNode initialized with the specified Entity as its payload
	 */
	protected EntityNode createNode(Entity e) {
		return new EntityNode(e);
	}
	
	
	/**
	 * Replaces the portable references with the corresponding PKs from the given
	 * EntityStore. If no corresponding ESPK is found, it is set to the null PK and
	 * the portable reference is added to the unresolved set.
	 * @param store
	 * @param node
	 * @param unresolvedPKs collector for any unresolved PortableESPKs
	 * @throws EntityStoreException
	 */
	private void resolveExternalReferences(EntityStore store, EntityNode node, Set<PortableESPK> unresolvedPKs)
	throws EntityStoreException {
		Entity e = node.entity;
		List<Field> fields = recorder.getFields(node);
		if (fields != null) {
			for (Field f : fields) {
				List<Value> vlist = f.getValueList();
				if (!f.getType().isSoftRefType()) {
					for (int i = 0; i < vlist.size(); i++) {
						ESPK ref = vlist.get(i).getRef();
						if (!EntityStore.ES_NULL_PK.equals(ref) && ref instanceof PortableESPK) {
							ESPK newPK = EntityStoreDelegate.getEntityForKey(store, ref);
							if (newPK == null) {
								unresolvedPKs.add((PortableESPK) ref);
								newPK = EntityStore.ES_NULL_PK;
							}
							vlist.set(i, new Value(newPK));
						}
					}
				}
				// Writes into the node's own entity, which for the root is the clone made in
				// graftTo.
				e.getField(f.getName()).setValues(vlist);
			}
		}

		for (EntityNode child : node.children) {
			resolveExternalReferences(store, child, unresolvedPKs);
		}
	}
	
	/**
	 * Replaces EntityNodePKs with the corresponding new ESPKs from the given EntityStore. 
	 * @param store
	 * @param node
	 * @throws EntityStoreException
	 */
	private void resolveInternalReferences(EntityStore store, EntityNode node)
	throws EntityStoreException {
		// A node without a new PK returns here, so its subtree is skipped as well.
		if (node.newPK == null) return;
		Entity newEntity = store.getEntity(node.newPK);
		List<Field> fields = recorder.getFields(node);
		if (fields != null) {
			boolean valsChanged = false;
			for (Field f : fields) {
				List<Value> vlist = f.getValueList();
				// Edits the stored copy by index, which relies on it keeping the same value order
				// as the recorded field.
				List<Value> origVals = newEntity.getField(f.getName()).vals;
				for (int i = 0; i < vlist.size(); i++) {
					ESPK ref = vlist.get(i).getRef();
					if (!EntityStore.ES_NULL_PK.equals(ref) && ref instanceof EntityNodePK) {
						ESPK newPK = ((EntityNodePK) ref).node.newPK;
						origVals.set(i, new Value(newPK));
						valsChanged = true;
					}
				}
			}
			// At most one update per entity, and only when a reference was replaced.
			if (valsChanged) store.updateEntity(newEntity);
		}

		for (EntityNode child : node.children) {
			resolveInternalReferences(store, child);
		}
	}	

	
	/**
	 * Returns true if the type of the specified Entity allows the type of
	 * this branch's root Entity as a component, false otherwise.
	 * @param e
	 */
	public boolean isCompatibleGraftPoint(Entity e) {
		EntityType t = e.getType();
		return t.allowsComponent(root.entity.getType());
	}
	
	/**
	 * Adds a copy of this EntityBranch to the specified EntityStore as a child of
	 * the specified parent. Portable references that cannot be resolved in the
	 * specified EntityStore are rewritten to the null PK and collected in the
	 * unresolved set. Throws a DuplicateKeysException if a sibling with the
	 * same keys as the root Entity already exists.
	 * @param store
	 * @param espk
	 * @return ESPK the new ESPK of the root Entity
	 * @throws EntityStoreException
	 */
	public ESPK graftTo(EntityStore store, ESPK espk, Set<PortableESPK> unresolved, Set<ESPK> newPKs) 
	throws EntityStoreException {
		// Only the root entity is cloned and later restored; child entities keep the destination
		// types and the resolved external references. An existing backup means the previous graft
		// did not reach resetRoot, so that backup is kept.
		if (rootBackup == null) {
			rootBackup = root.entity;
			root.entity = rootBackup.cloneEntityFields();
		}
		// Types are checked for every node before anything is added, so an
		// IncompatibleTypeException leaves the store unchanged.
		moveTypes(store, root);
		// The key check runs only against existing children of the root's type, and before any
		// entity is added.
		Collection<ESPK> kids = store.listChildren(espk, root.entity.getType());
		for (ESPK pk : kids) {
			Entity sibling = store.getEntity(pk);
			if (root.entity.equalsKeys(sibling)) 
				throw new DuplicateKeysException("Key Conflict", root.entity, sibling.getPK());
		}
		try {
			return doGraft(store, espk, unresolved, newPKs);
		}
		finally {
			System.gc();
		}
	}
	
	/** 
	 * This method should never be called directly
	 * @param store
	 * @param espk
	 * @param unresolved
	 * @param newPKs
	 * @return new root PK
	 * @throws EntityStoreException
	 */
	protected ESPK doGraft(EntityStore store, ESPK espk, Set<PortableESPK> unresolved, Set<ESPK> newPKs) 
	throws EntityStoreException {
		// External references go first, so the stored copies carry destination PKs. addNodes
		// assigns the newPK values that internal resolution reads.
		resolveExternalReferences(store, root, unresolved);
		ESPK newRootPK = addNodes(store, espk, root, newPKs);
		resolveInternalReferences(store, root);
		// Reached only on success. After an exception the root stays the clone until resetRoot or
		// the next graftTo.
		resetRoot();
		return newRootPK;
	}
	
	/**
	 * This method restores the root Entity after it was modified by a prior call
	 * to the <code>graftTo</code> method.
	 */
	public void resetRoot() {
		if (rootBackup != null) {
			root.entity = rootBackup;
			rootBackup = null;
		}
	}
	
	private void moveTypes(EntityStore store, EntityNode n) 
	throws EntityStoreException {
		EntityType currType = n.entity.getType();
		moveType(store, n, currType);
		for (EntityNode child : n.children) {
			moveTypes(store, child);
		}
	}
	
	protected void moveType(EntityStore destES, EntityNode n, EntityType currType)
	throws EntityStoreException {
		String typename = currType.getName();
		EntityType newType = destES.getTypeForName(typename);
		if (!currType.isCompatible(newType)) {
			throw new IncompatibleTypeException(newType, currType);
		}
		else {
			setType(n, newType);
		}
	}
	
	protected ESPK addNodes(EntityStore es, ESPK parentPK, EntityNode n, Set<ESPK> newPKs) 
	throws EntityStoreException {

		// Stores a clone so the node's entity is not passed to the store.
		ESPK newPK = es.addEntity(parentPK, n.entity.cloneEntityFields());
		if (newPKs != null) newPKs.add(newPK);

		n.newPK = newPK;

		for (EntityNode childNode : n.children) {
			addNodes(es, newPK, childNode, newPKs);
		}
		return newPK;
	}
	
	/**
	 * Returns the EntityStore this EntityBranch was read from.
	 * @return
	 */
	public EntityStore getSourceEntityStore() {
		return sourceES;
	}


	protected void setType(EntityNode n, EntityType t){
		n.entity.type = t;
	}
	
	protected Entity getRootEntity(){
		return root.entity;
	}
}
