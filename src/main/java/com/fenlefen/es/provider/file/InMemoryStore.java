package com.fenlefen.es.provider.file;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.impl.BuilderFactory;
import com.fenlefen.es.impl.ESLongPK;
import com.fenlefen.es.impl.EntityTypeMap;
import com.fenlefen.es.impl.Importer;
import com.fenlefen.es.impl.IntegerIncrementorES;
import com.fenlefen.es.util.ESPKCollection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an in-memory implementation of an entity store
 */

public class InMemoryStore extends IntegerIncrementorES {
	private static final Logger logger = LoggerFactory.getLogger(InMemoryStore.class);
	
	// This controls whether disconnecting should cause the contents
	// of the store to be deleted
	public static final String PROP_FLUSH_ON_DISCONNECT = "flushOnDisconnect";
	public static final String PROP_IMPORTER = "importer";
	public static final String PROP_DATA = "data";
	
	public static final String PROP_STRICT_IMPORT_SCHEMA = "strictImportSchema";
	
	/** The URI scheme that identifies this store */
	static final String SCHEME = "test:inmemory";

	private boolean flushOnDisconnect;
	private boolean strictSchema;

	public void syncEntity(Entity newEntity) throws EntityStoreException {
	}

	// The pk generator
	protected final static PKGenerator pkGen = new PKGenerator();

    // The in-memory equivalent of the database table
	protected IndexedEntityTree entities;
	// The in-memory equivalent of the types table
	protected EntityTypeMap typeMap;
    
	/**
	 * Constructs the object and resets the entities and types tables.
	 */
	public InMemoryStore() throws EntityStoreException {
		entities = new IndexedEntityTree();
		typeMap = new EntityTypeMap();
		
		initializeSchemata();
		resetEntitiesAndTypes();
	}

	/**
	 * Set whether XML input files must match XML schema when imported.
	 * 
	 * This can come from the credentials  
	 * @param bool
	 */
	public void setStrictSchema(boolean bool) {
		strictSchema = bool;
	}

	protected final DocumentBuilder createBuilder() throws EntityStoreException {
		// In non-strict mode the builder comes from BuilderFactory instead of the schema-aware
		// super builder.
		return (strictSchema ? super.createBuilder() : BuilderFactory.getBuilder());
	}

	public ESPK getRootPK() {
		// The root PK is fixed at 0 by PKGenerator and cached on first use.
		if (rootPK == null) {
			rootPK = pkGen.getRootPK();
		}
		return rootPK;
	}
	
	/**
	 * Returns a clone of the requested entity. Returns null if no such entity exists.
	 * If the HINT_INTERNAL_USE bit of hints is set then the stored Entity itself is returned and
	 * should be treated as strictly read only.
	 * @param pk
	 * @param requiredFieldNames
	 * @param hints
	 * @return
	 */
	protected Entity retrieveEntity( ESPK pk, String requiredFieldNames[], int hints ) throws EntityStoreException {
		Entity e = entities.getEntity(pk);
		// The clone is skipped whenever the HINT_INTERNAL_USE bit of hints is set. Then the caller
		// gets the stored object itself.
		if (e != null && (hints & HINT_INTERNAL_USE) <= 0) {
			e = e.cloneEntity();
		}
		return e;
	}
	
	protected void setSchema(Properties credentials) {
		// credentials must not be null. Only "false", in any case, turns strict mode off. A
		// missing value, or something like "no", keeps it on.
		String strict = credentials.getProperty(PROP_STRICT_IMPORT_SCHEMA,"true");
		strictSchema = (!"false".equals(strict.toLowerCase()));
	}
	
	public void connect(String url,Properties credentials) throws EntityStoreException {
		// The state is set before the importer and PROP_DATA are applied, so the initial data is
		// loaded with the store already CONNECTED.
		setState(CONNECTED);
		// This needs the exact String "true". Other casing, or a Boolean object, leaves flushing
		// off.
		flushOnDisconnect = "true".equals(credentials.get(PROP_FLUSH_ON_DISCONNECT));
		Importer i = (Importer) credentials.get(PROP_IMPORTER);
		if (i != null) {
			i.setImportDestination(this);
			importer = i;
		}
		setSchema(credentials);
		super.connect(url, credentials);
		byte[] data = (byte[]) credentials.get(PROP_DATA);
		if (data != null) {
			initialize(data);
		}
	}

	public void disconnect() {
		if (flushOnDisconnect) {
			try {
				resetEntitiesAndTypes();
			} catch (EntityStoreException ese) {
				throw new RuntimeException("Problem resetting in-memory store");
			}
		}
    	setState(DISCONNECTED);
    }
	
	public void reset() throws EntityStoreException {
		resetEntitiesAndTypes();
	}
	
    protected void resetEntitiesAndTypes() throws EntityStoreException {
    	entities.reset();
    	typeMap.reset();
    	super.reset();
    }
    
	public void startTransaction() throws EntityStoreException {
		throw new EntityStoreException("Entity Store doesn't support transactions");
	}

	protected void persistEntity(Entity oldEntity, Entity newEntity) throws EntityStoreException {
		entities.replace(oldEntity, newEntity);
	}

	protected ESPK persistNewEntity( ESPK parentId, Entity entity) throws EntityStoreException {
		ESPK newId = entity.getPK();
		// An entity that already has a PK, for example from an import, keeps it and is stored as
		// passed.
		if (newId == null) { // not set yet
			// we clone to avoid polluting the given entity with
			// field information for base types it does not abide by.
			entity = entity.cloneEntityFields();

			// A null parent means this entity becomes the root and gets the fixed root PK.
			if (parentId != null) {
				newId = pkGen.getNewPK();
			} else {
				logger.debug("Persisting Root entity");
				newId = getRootPK();
			}
		}

		setEntityPK(newId, entity);
		setEntityParentPK(parentId, entity);
		entities.add(parentId, entity);

        return newId;
	}

	protected boolean existsEntity( ESPK entityPK ) {
		return entities.exists(entityPK);
	}

	public Collection<ESPK> listChildren(ESPK parentId, EntityType type) {
	    return findChildren(parentId, null, type);
	}

	public Collection<ESPK> findChildren(ESPK parentId, Field[] reqFields, EntityType type) {
		Collection<Entity> children = entities.getChildren(parentId);
		ESPKCollection resList = new ESPKCollection(children.size());
		for (Entity e : children) {
			// A null type matches every child. Otherwise subtypes of type match too.
			if (type == null || type.isAncestorOfType(e.getType())) {
				if (reqFields != null) {
					if (e.containsFieldsWithDisjunctValues(reqFields)) {
						resList.addESPK(e.getPK());
					}
				} else
					resList.addESPK(e.getPK());
			}
		}
		return resList;
	}

	protected String[] retrieveSubtypes( String superType ) {
		return typeMap.getSubtypeNames(superType);
	}

	protected void deleteType(String typeName) throws EntityStoreException {
		typeMap.removeType(typeName);
	}
	
	protected EntityType retrieveType(String typeName) {
		return typeMap.getTypeForName(typeName);
	}
	
	protected void persistType(EntityType type) throws EntityStoreException {
		// The type is added before the entities are rebuilt. If a rebuild fails, the new type
		// stays registered.
		typeMap.addType(type);
		// If there are any entities of the type that we are updating
		// then we need to force a re-codec of the entity so as to 
		// update it to the type definition we have now.
		String typeName = type.getName();
		for (IndexedEntityTree.EntityNode node : entities.getEntityNodes()) {
			if (typeName.equals( node.entity.getType().getName())) {
				try {
					StringWriter w = new StringWriter();
					// A round trip through the codec rebuilds each entity of this type against the
					// new definition. The text is decoded from its UTF-8 bytes.
					codec.encode(w,this,node.entity);
					w.flush();
					node.entity = codec.decode(this,
							new ByteArrayInputStream(w.getBuffer().toString().getBytes(StandardCharsets.UTF_8)),false);
				} catch (Throwable t) {
					throw new EntityStoreException("Couldn't rebuild Entity after type change",t);
				}
			}
		}
	}
	
	/**
	 * The in-memory store has no bootstrap schemata to set up.
	 */
	protected void initializeSchemata() {
		// don't do anything
	}

	protected void removeEntity(ESPK entityPK) throws EntityStoreException {
		entities.remove(entityPK);
	}

	/**
	 * This implementation of an entity store does not support transaction handling.
	 */
	public void commitTransaction() throws EntityStoreException {
		throw new EntityStoreException("Entity Store doesn't support transactions");
	}

	/**
	 * This implementation of an entity store does not support transaction handling.
	 */
	public void rollback() throws EntityStoreException {
		throw new EntityStoreException("Entity Store doesn't support transactions");
	}

	/**
	 * Returns the PKs of all entities referring to the given PK by a reference field.
	 * Entities of types that do not allow references are skipped.
	 * Returns null if the given PK is null.
	 */
	public Collection<ESPK> findReferringEntities( ESPK referredPK ) throws EntityStoreException {
		// With no referring entities, the result is an empty list rather than null.
		if (referredPK == null) {
			return null;
		}

		// Add the id's of all entities that refer to the given entity by a 
		// reference field.
		List<ESPK> v = new ArrayList<ESPK>();
		for (IndexedEntityTree.EntityNode node : entities.getEntityNodes()) {
			if (node.entity.getType().allowsReferences()) {
				for (Field field : node.entity.getReferenceFields()) {
					boolean found = false;
					Collection<ESPK> refs = node.entity.getReferences(field.getName());
					for (ESPK ref : refs) {
						if (ref != null && ref.equals(referredPK)) {
							v.add(node.entity.getPK());
							found = true;
							// Each referring entity is added at most once, however many of its
							// fields point at referredPK.
							break;
						}
					}
					if (found) {
						break;
					}
				}
			}
		}

		return v;
	}
	
    public void exportContents(OutputStream out, Collection<ESPK> rootPKs, int flags) throws EntityStoreException {
    	super.exportContents(out, rootPKs, flags);
    }
    
    /**
     * Initializes the in memory database from the provided
     * byte array
     * @param data
     * @throws EntityStoreException If the data cannot be imported.
     */
    public void initialize(byte[] data) throws EntityStoreException {
    	ByteArrayInputStream bis = new ByteArrayInputStream(data);
    	// Existing contents are cleared first, so data replaces the store instead of adding to it.
    	resetEntitiesAndTypes();
    	importData(bis,false);
    	try {
			bis.close();
		} catch (IOException ioe) {
			throw new EntityStoreException("Unable to close file IS");
		}
    }
    

    /**
     * This enables the removal of types that are no longer required from this
     * in memory store (and the file store that extends this class).
     * Types that have descendant types or do not exist are logged and skipped.
     * 
     * @param typeNames The list of types to be removed.
     * @throws IllegalArgumentException If the list contains the base type Entity.
     */

	public void removeTypes(List<String> typeNames) {

		// This is checked before the loop, so a list containing "Entity" removes nothing at all.
		if (typeNames.contains("Entity"))
			throw new IllegalArgumentException("Cannot remove the base type Entity");

		// Types are processed in list order. A parent listed before its subtypes is skipped, as it
		// still has descendants at that point. On a FileStore, each removed type rewrites the file
		// outside a transaction.
		for (String type : typeNames) {
			if (hasType(type)) {
				Collection<String> descTypes = getDescendantTypes(
						type);
				if (descTypes.isEmpty()) {
					EntityType t = getTypeForName(type);
					deleteType(type);
					removeFromCache(t);
					logger.info("Type has been removed: " + type);
				} else {
					logger.warn("Unable to remove type '" + type
							+ "' as it has descendant types. Descendant types must be removed first.");
				}
			} else {
				logger.info("[WARN] Unable to remove type '" + type
						+ "' as it does not exist");
			}
		}
	}

	protected static class PKGenerator {
		private final static SecureRandom numberGenerator = new SecureRandom();

		private final static long NULL_PK_AS_LONG = -1;
		private final static long ROOT_PK_AS_LONG = 0;
		private final static ESLongPK ROOT_PK = new ESLongPK(ROOT_PK_AS_LONG);

		public ESLongPK getRootPK() {
			return ROOT_PK;
		}

		public ESLongPK getNewPK() {
			// The draw can be any 64-bit value.
			long result = numberGenerator.nextLong();
			// -1 and 0 are reserved, and drawing either throws rather than retrying.
			if ((result == NULL_PK_AS_LONG) || (result == ROOT_PK_AS_LONG)) {
				throw new EntityStoreException("Generated PK is reserved: " + result);
			}
			return new ESLongPK(result);
		}
	}
}
