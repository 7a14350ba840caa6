package com.fenlefen.es;

import java.io.InputStream;
import java.util.Collection;

/** 
 * The type store integrates with the Entity Store to define the stored content
 */
public interface TypeStore {
	/** 
	 * the type name of the basic type 
	 */
	public final String BASE_TYPE_NAME = "Entity";
	
	/** 
	 * Returns the type to which all other types are deemed to extend.
	 */
	public EntityType getBaseType() throws EntityStoreException;
	
	/**
	 * Returns a boolean indication of whether the named type currently exists in the type store
	 */
	public boolean hasType(String name);
	
	/** 
	 * Returns an EntityType object describing the type with the specified name.
	 */
	public EntityType getTypeForName(String name) throws EntityStoreException, UnknownTypeException;
	/**
	 * Returns a list of the subtypes of the given type 
	 */
	public Collection<String> getSubtypes(String name) throws EntityStoreException;
	 
	/** 
	 * Adds a new type to the type store based upon an XML stream
	 * @return the EntityType object of the added type
	 */
	public EntityType addType(InputStream data) throws EntityStoreException;
	
	/**
	 * Replaces a current type with the given one
	 */
	public EntityType updateType(InputStream data) throws EntityStoreException;
	
	/**
	 * Reset the in-memory type store
	 */
	public void reset() throws EntityStoreException;
}
