package com.fenlefen.es.impl;

import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.TypeStore;
import com.fenlefen.es.UnknownTypeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type half of a store: a name-to-type cache in front of the storage hooks that subclasses
 * implement, and the default types that every store starts with.
 */
public abstract class AbstractTypeStore extends StatefulStore implements TypeStore {

	/**
	 * The types every store holds before anything is loaded: the abstract base type, and the
	 * type of the root entity, which takes children of any type.
	 */
	private static final String[] DEFAULT_TYPES = {
		"<entityType xmlns='" + EntityEncoder.NS_ES + "' name='" + BASE_TYPE_NAME + "' abstract='true'/>",
		"<entityType xmlns='" + EntityEncoder.NS_ES + "' name='Root' extends='" + BASE_TYPE_NAME + "'>"
			+ "<componentType name='" + BASE_TYPE_NAME + "' cardinality='*'/>"
			+ "<field name='name' type='string' isKey='true'/>"
			+ "<field name='tagName' type='string' cardinality='?'/>"
			+ "<field name='tagValue' type='string' cardinality='?'/>"
			+ "</entityType>"
	};

	private final Map<String, EntityType> typeCache = new HashMap<String, EntityType>();

	/**
	 * @return the stored type, or null if there is none of that name
	 */
	protected abstract EntityType retrieveType(String name) throws EntityStoreException;

	/**
	 * @return the names of the direct subtypes
	 */
	protected abstract String[] retrieveSubtypes(String superType) throws EntityStoreException;

	protected abstract void persistType(EntityType type) throws EntityStoreException;

	protected abstract void deleteType(String name) throws EntityStoreException;

	/**
	 * A disconnected store refuses work. Bootstrapping passes, as a store imports its contents
	 * before it is marked connected.
	 */
	protected void checkState() throws EntityStoreException {
		if (getState() == DISCONNECTED)
			throw new EntityStoreException("The entity store is disconnected");
	}

	protected void flushTypeCache() {
		typeCache.clear();
	}

	protected void removeFromCache(EntityType type) {
		typeCache.remove(type.getName());
	}

	@Override
	public boolean hasType(String name) {
		try {
			return typeCache.containsKey(name) || retrieveType(name) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public EntityType getTypeForName(String name) throws EntityStoreException, UnknownTypeException {
		EntityType type = typeCache.get(name);
		if (type == null) {
			type = retrieveType(name);
			if (type == null) throw new UnknownTypeException(name);
			typeCache.put(name, type);
		}
		return type;
	}

	@Override
	public EntityType getBaseType() throws EntityStoreException {
		return getTypeForName(BASE_TYPE_NAME);
	}

	@Override
	public Collection<String> getSubtypes(String name) throws EntityStoreException {
		return Arrays.asList(retrieveSubtypes(name));
	}

	/**
	 * The subtypes of the named type at any depth, without the type itself.
	 */
	public Collection<String> getDescendantTypes(String name) throws EntityStoreException {
		List<String> types = new ArrayList<String>(getSubtypes(name));
		for (int i = 0; i < types.size(); i++) {
			types.addAll(getSubtypes(types.get(i)));
		}
		return types;
	}

	@Override
	public EntityType addType(InputStream data) throws EntityStoreException {
		return addType(EntityStoreFactory.getInstance().getEntityTypeFactory().create(this, data));
	}

	@Override
	public EntityType updateType(InputStream data) throws EntityStoreException {
		return updateType(EntityStoreFactory.getInstance().getEntityTypeFactory().create(this, data));
	}

	public EntityType addType(EntityType type) throws EntityStoreException {
		persistType(type);
		typeCache.put(type.getName(), type);
		return type;
	}

	/**
	 * The cached type goes first, so that the store rebuilds its entities against the new one.
	 */
	public EntityType updateType(EntityType type) throws EntityStoreException {
		removeFromCache(type);
		persistType(type);
		typeCache.put(type.getName(), type);
		return type;
	}

	/**
	 * Empties the cache and puts back the default types; the state is left as it is.
	 */
	@Override
	public void reset() throws EntityStoreException {
		flushTypeCache();
		for (String type : DEFAULT_TYPES) {
			addType(EntityStoreFactory.getInstance().getEntityTypeFactory().create(this, type));
		}
	}
}
