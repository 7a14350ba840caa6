/*
 * Builds a tree of DiffNodes comparing two entity stores, matching entities by portable keys
 * instead of store-local keys. calcDiffsInternal compares the two roots, then analyseChildren
 * recurses level by level. getEntities loads each side's children under their portable keys, with
 * references rewritten through one shared normalizer. Each key in the union gets one node, and
 * createDN counts it as a difference unless it is NONE. Differing nodes mark their branch so that
 * printing and serialization keep them; factory and filterPortablePKs are protected hooks for
 * subclasses.
 */
package com.fenlefen.es.util.diff;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DiffTreeModel extends BaseDiffTreeModel{

	public final EntityStore base, delta;
	private ESPKNormalizer normalizer = new ESPKNormalizer();

	protected DiffNodeFactory factory = new DiffNodeFactory(){
		public DiffNode createDiffNode(PortableESPK ppk, Entity base, Entity delta) {
			return new DiffNode(ppk, base, delta);
		}
	};

	/**
	 * Create a tree model comparing two Entity stores
	 * @param base
	 * @param delta
	 */
	public DiffTreeModel(EntityStore base, EntityStore delta) {
		this.base = base;
		this.delta = delta;
	}

	private DiffNode createDN(PortableESPK ppk, Entity base, Entity delta){
		DiffNode n = factory.createDiffNode(ppk, base, delta);
		// Every non-NONE node, the root included, adds one to the count returned by getDiffCount.
		if (n.type != BaseDiffNode.Difference.NONE)
			recordDiff();
		return n;
	}

	/**
	 * Initiate the calculation of differences between the two stores
	 * specified
	 */
	protected final void calcDiffsInternal(){
		ESPK rootPK = base.getRootPK();
		PortableESPK rpk = (PortableESPK) normalizer.convert(base, rootPK);
		// The roots are compared with portable references, as children are in getEntities.
		root = createDN(rpk, getEntities(base, new ESPKCollection(rootPK)).get(rpk),
				getEntities(delta, new ESPKCollection(delta.getRootPK())).values().iterator().next());
		// Only the root is marked here; marking for deeper nodes happens in analyseChildren, and
		// markDiffBranch also marks every ancestor.
		if (!root.type.equals(BaseDiffNode.Difference.NONE)) root.markDiffBranch();
		analyseChildren((DiffNode) root, base.listChildren(base.getRootPK(), null), delta.listChildren(delta.getRootPK(), null));
	}

	protected Collection<PortableESPK> filterPortablePKs(DiffNode parent, Collection<PortableESPK> ppks){
		return ppks;
	}

	private boolean analyseChildren(DiffNode parent, Collection<? extends ESPK> basePKs, Collection<? extends ESPK> deltaPKs){
		Map<PortableESPK, Entity> bEs = getEntities(base, basePKs);
		Map<PortableESPK, Entity> dEs = getEntities(delta, deltaPKs);
		Set<PortableESPK> dPKs = dEs.keySet();
		Set<PortableESPK> bPKs = bEs.keySet();
		Set<PortableESPK> allEs = new HashSet<PortableESPK>(dPKs);
		// The filter applies only to base keys, so every delta key still gets a node. Example:
		// base children {A,B} and delta children {B,C} give A ABSENT, B compared, and C
		// ADDITIONAL.
		allEs.addAll(filterPortablePKs(parent, bPKs));
		boolean differs = false;
		Entity bE, dE;
		PortableESPK pk;
		DiffNode df;
		for (Iterator<PortableESPK> i = allEs.iterator(); i.hasNext();){

			pk = i.next();
			bE = bEs.get(pk);
			dE = dEs.get(pk);

			df = createDN(pk, bE, dE);
			parent.addChild(df);

			if (!df.type.equals(BaseDiffNode.Difference.NONE)){
				differs = true;
				df.markDiffBranch();
			}

			// A side whose entity is missing contributes an empty child list, so every descendant
			// below an ADDITIONAL node is ADDITIONAL and every one below an ABSENT node is ABSENT.
			if (analyseChildren(df,
					bE == null ? ESPKCollection.EMPTY_ESPK_COLLECTION : base.listChildren(bE.getPK(), null),
					dE == null ? ESPKCollection.EMPTY_ESPK_COLLECTION : delta.listChildren(dE.getPK(), null))
			){
				differs = true;
			}
		}
		return differs;
	}

	private Map<PortableESPK, Entity> getEntities(EntityStore s, Collection<? extends ESPK> keys){
		Map<PortableESPK, Entity> map = new HashMap<PortableESPK, Entity>();
		for (ESPK key : keys){
			PortableESPK pk = (PortableESPK) normalizer.convert(s, key);
			Entity e = s.getEntity(key);
			// References are rewritten on the result of cloneEntity, not on the entity object
			// returned by the store.
			Entity clone = e.cloneEntity();
			normalizer.convertReferences(s, clone);
			map.put(pk, clone);
		}
		return map;
	}

	/**
	 * Return the root node of the difference tree
	 */
	public DiffNode getRoot(){
		return (DiffNode) root;
	}

}
