package com.fenlefen.es;

import com.fenlefen.es.impl.ESLongPK;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

/**
 * Extends the TypeStore interface to provide access to the Entities stored
 * within the data store.  The entities may be related by aggregation in a
 * strict hierarchy, hence the use of the term 'parent' to describe the
 * relationship of one entity to its child entities.
 * 
 * The EntityStore is the read-write interface, providing: methods for browsing
 * entities by hierarchy and reference; and methods for creating, deleting and
 * updating entities.
 */
public interface EntityStore extends TypeStore {
	/**
	 * Export all types.
	 */
	public final static int EXPORT_TYPES = 1;
	
	/**
	 * Export entities.
	 */
	public final static int EXPORT_ENTITIES =  2;
	
	/**
	 * Include the references transitive closure, so any other entities
	 * referred to from any entity in the entity set are themselves included.
	 */
	public final static int EXPORT_CLOSURE = 4;
	
	/**
	 * Export entities using portable references.
	 */
	public final static int EXPORT_PORTABLE_ESPKS = 8;

	/**
	 * Export realized types.
	 */
	public final static int EXPORT_REALIZED_TYPES = 16;
	
	/**
	 * Override the import directives of all imported entities.
	 */
	public final static int IMPORT_DIRECTIVE_OVERRIDE_ALL = 32;
	
	/**
	 * Force the export to include the transitive soft reference closure.
	 */
	public final static int EXPORT_SOFT_REF_CLOSURE = 64;
	
	/**
	 * Export trunk nodes
	 */
	public final static int EXPORT_TRUNKS = 128;
	
	/**
	 * The null ESPK instance, denoting a null entity.
	 */
	public final static ESPK ES_NULL_PK = new ESLongPK(-1);
	
	/**
	 * Gets the PK of the root entity for this entity store.
	 */
	public ESPK getRootPK();
	
	/**
	 * Gets an entity.
	 * @param pk the PK of the entity to fetch.
	 */
	public Entity getEntity(ESPK pk) throws EntityStoreException;

	/**
	 * Gets an entity, optionally restricted to a list of fields.
	 * @param pk the PK of the entity to fetch.
	 * @param fields A list of field names.
	 */
	public Entity getEntity(ESPK pk, String[] fields) throws EntityStoreException;

	/**
	 * Add Entity as a child of the Entity identified by parentPK.
	 * @param parentPK the PK of the parent
	 * @param entity the new Entity
	 * @return A PK to the new Entity
	 */
	public ESPK addEntity(ESPK parentPK, Entity entity)
		throws EntityStoreException;

	/**
	 * Update contents of Entity *ONLY*, hierarchy cannot be updated.
	 * @param entity the Entity to update
	 */
	public void updateEntity(Entity entity) throws EntityStoreException;

	/**
	 * Remove an Entity from its parent.
	 * @param pk PK of the Entity to remove
	 */
	public void deleteEntity(ESPK pk) throws EntityStoreException;

	/**
	 * List children of an Entity of a certain type.
	 * All children of type childType are returned. Pass null as childType
	 * to list all children.
	 * @param parentPK The PK of the parent
	 * @param childType the type of the children desired
	 * @return a list of all Entity PKs which are children of this entity
	 */
	public Collection<ESPK> listChildren(ESPK parentPK, EntityType childType)
		throws EntityStoreException;

	/**
	 * Find all child entities of the given entity that contain all the fields
	 * in the given list.
	 * @param parentPK 
	 * @param fields
	 * @param childType entities of this type are returned. Null for all entities. 
	 */
	public Collection<ESPK> findChildren(ESPK parentPK, Field[] fields, EntityType childType) throws EntityStoreException;
	
	/**
	 * Find all entities that contain at least one reference to the specified PK.
	 * @param pk The PK of the target object.
	 * @return A Collection of PKs of all entities that refer to <param>pk</param>.
	 */
	public Collection<ESPK> findReferringEntities(ESPK pk) throws EntityStoreException;

	
	/**
	 * Set up a connection to the source data.  Connection properties are
	 * specified as name/value pairs inside the props argument. 
	 * @param url A String representing the location of the storage mechanism.  
	 * @param props A Properties object encapsulating connections properties.   
	 */
	public void connect(String url, Properties props)
		throws EntityStoreException;
	
	/**
	 * Disconnect this EntityStore from the underlying data.
	 */
	public void disconnect() throws EntityStoreException;
	
	/**
	 * Initialize the EntityStore.
	 */
	public void initialize() throws EntityStoreException;

	/**
	 * Import an appropriately formatted XML data stream into this EntityStore.
	 * @param in an InputStream containing well-formed XML data
	 * @return A Collection of ESPKs in the EntityStore that correspond to the 
	 * 	Entities in the data stream, following the data import.
	 */
	public Collection<ESPK> importData(InputStream in) throws EntityStoreException;

	/**
	 * Export ES data in an appropriately formatted XML data stream.
	 * @param out the OutputStream to write to
	 * @param collection the item to write
	 * @param flags Combination of flags identifying what to export
	 */
	public void exportContents(
		OutputStream out, 
		Collection<ESPK> collection,
		int flags) throws EntityStoreException;

	/**
	 * Start a set of changes to the EntityStore.
	 */
	public void startTransaction() throws EntityStoreException;
	
	/**	
	 * Commit changes made since startTransaction() was called.
	 */
	public void commit() throws EntityStoreException;
	
	/**
	 * Revert all changes made during the current transaction.  
	 */
	public void rollback() throws EntityStoreException;
	
	/**
	 * Registers an ESChangeListener for an Entity matching the given PK.
	 * @param pk the PK of the entity to match
	 * @param target the receiver of change messages
	 */
	public void registerChangeListener(ESPK pk, ESChangeListener target) throws EntityStoreException;
	
	/**
	 * Deregisters an ESChangeListener for an Entity matching the given PK.
	 * @param pk the PK of the entity to match
	 * @param target the receiver of change messages
	 */	
	public void deregisterChangeListener(ESPK pk, ESChangeListener target) throws EntityStoreException;	
	
	/**
	 * Decodes an ESPK from its String encoded form.
	 *
	 * @param encodedPK
	 * @return ESPK the decoded ESPK
	 * @throws EntityStoreException
	 */
	public ESPK decodePK(String encodedPK) throws EntityStoreException;
}
