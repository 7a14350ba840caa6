package com.fenlefen.es.provider.file;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory tree of entities, indexed by key. Children keep the order in which they were
 * added.
 */
public class IndexedEntityTree {

	/**
	 * One entity of the tree with its links.
	 */
	public static class EntityNode {
		public Entity entity;
		EntityNode parent;
		final List<EntityNode> children = new ArrayList<EntityNode>();

		EntityNode(Entity entity) {
			this.entity = entity;
		}
	}

	private final Map<ESPK, EntityNode> index = new HashMap<ESPK, EntityNode>();

	public void reset() {
		index.clear();
	}

	/**
	 * @return the stored entity, or null when there is none for the key
	 */
	public Entity getEntity(ESPK pk) {
		EntityNode node = index.get(pk);
		return node == null ? null : node.entity;
	}

	/**
	 * Adds the entity under its key; a null parent adds the root.
	 */
	public void add(ESPK parentPK, Entity entity) throws EntityStoreException {
		EntityNode node = new EntityNode(entity);
		if (parentPK != null) {
			node.parent = index.get(parentPK);
			if (node.parent == null) throw new EntityStoreException("Unknown parent PK: " + parentPK);
			node.parent.children.add(node);
		}
		index.put(entity.getPK(), node);
	}

	/**
	 * Stores a copy of the updated entity, so that the caller's object stays its own.
	 */
	public void replace(Entity old, Entity updated) throws EntityStoreException {
		EntityNode node = index.get(old.getPK());
		if (node == null) throw new EntityStoreException("Unknown Entity: " + old.getPK());
		node.entity = updated.cloneEntity();
	}

	public boolean exists(ESPK pk) {
		return index.containsKey(pk);
	}

	/**
	 * The direct children; empty, never null, for an unknown key.
	 */
	public Collection<Entity> getChildren(ESPK pk) {
		List<Entity> children = new ArrayList<Entity>();
		EntityNode node = index.get(pk);
		if (node != null) {
			for (EntityNode child : node.children) children.add(child.entity);
		}
		return children;
	}

	/**
	 * Removes the entity and unlinks it from its parent.
	 */
	public void remove(ESPK pk) {
		EntityNode node = index.remove(pk);
		if (node != null && node.parent != null) node.parent.children.remove(node);
	}

	public Collection<EntityNode> getEntityNodes() {
		return index.values();
	}

	public int size() {
		return index.size();
	}
}
