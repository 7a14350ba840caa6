package com.fenlefen.es.impl;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESChangeListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.EntityExporter;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.PortableESPK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 *  Abstract implementation of EntityStore.<br/>
 *  Subclasses provide the actual storage of Entity instances.
 *
 */
public abstract class AbstractEntityStore extends AbstractTypeStore implements EntityStore, ImportDestination, EntityExporter {

	static final Logger logger = LoggerFactory.getLogger(AbstractEntityStore.class);

	/**
	 *  Extension of {@link com.fenlefen.es.impl.Importer} with the ability
	 *  to correctly retrieve existing Entity instances.
	 * 
	 *
	 */
	public static class InternalImporter extends Importer {
		/**
		 * Constructor
		 * @param id {@link ImportDestination} instance
		 * @param codec {@link EntityCodec} instance
		 */
		public InternalImporter(ImportDestination id, EntityCodec codec) {
			super(id, codec);
		}

		/**
		 * {@inheritDoc}
		 * Overridden to cast <em>es</em> to {@link AbstractEntityStore} and 
		 * call {@link AbstractEntityStore#retrieveEntity(ESPK, String[], int) retrieveEntity} 
		 * with the {@link AbstractEntityStore#HINT_INTERNAL_USE} hint value. */
		@Override protected Entity retrieveEntity(ESPK espk) throws EntityStoreException {
			// Passing HINT_INTERNAL_USE lets subclasses tell import lookups apart from public
			// getEntity calls, which pass hint 0 and then apply defaults.
			return ( (AbstractEntityStore)es ).retrieveEntity( espk, null, HINT_INTERNAL_USE );
		}
	}

	/**
	 * Export lookups never return null. A portable key is first resolved against this store, and a
	 * key that does not resolve, or an entity that is missing, raises an exception.
	 */
	private ExportEngine eiengine = new ExportEngine(this) {
		/**
		 * Overriden to parse a decoded PortableESPK into the 
		 * current (local) context as an ESPK
		 */
		@Override protected Entity retrieveEntity(ESPK espk) throws EntityStoreException {
			// If the portable key does not resolve, espk becomes null and the message reads
			// "Unknown entity for key [null]".
			if( espk instanceof PortableESPK )
				espk =  EntityStoreDelegate.getEntityForKey(AbstractEntityStore.this, espk);
			if( espk != null ) {
				Entity e = AbstractEntityStore.this.retrieveEntity( espk, null, HINT_INTERNAL_USE );
				if( e!= null )
					return e;
			}
			throw new EntityStoreException("Unknown entity for key ["+espk+"]");
		}
	};

	private DocumentBuilder builder;
	protected ESPK rootPK;
	protected Entity rootEntity;
	protected EntityCodec codec = EntityCodec.getInstance();
	protected EntityEventHandler handler;
	/**
	 * Field initializers run in declaration order, so codec must stay declared above importer or
	 * the importer would receive null.
	 */
	protected Importer importer = new InternalImporter(this, codec);

	/** 
	 *  A hint value that signifies internal use of AbstractEntityStore.
	 */
	public static final int HINT_INTERNAL_USE=1;

	/**
	 * Method for internal initialization of concrete subclasses;
	 * Method must make all existing Entity instances available for later retrieval for 
	 * EntityStore methods relying on the {@link AbstractEntityStore#retrieveEntity}.
	 * @throws EntityStoreException on errors
	 */
	protected abstract void initializeSchemata() throws EntityStoreException;

	/**
	 * Helper method subclasses must implement that returns true if an Entity 
	 * with the provided primary key exists.
	 * @param pk
	 * @return true if an Entity with a specified primary key exists, false otherwise
	 * @throws EntityStoreException on errors
	 */
	protected abstract boolean existsEntity( ESPK pk) throws EntityStoreException;
	
	/**
	 * Retrieves a previously saved Entity instance with a specified primary key.
	 * @param pk PK of Entity
	 * @param requiredFieldNames limit retrieved fields to those named in the provided array if not <em>null</em>
	 * @param hint optional hint indicating how/why this Entity is being retrieved 
	 * @return retrieved Entity instance or <em>null</em> if none is found
	 * @throws EntityStoreException on errors
	 */
	protected abstract Entity retrieveEntity( ESPK pk, String[] requiredFieldNames, int hint ) throws EntityStoreException;

	/**
	 * Called to update the {@link Entity} passed to it, representing an updated version of another {@link Entity} instance that is about to 
	 * be overwritten. We can safely assume this version exists.
	 * @param old Specified Entity instance 
	 * @param updated contains new data for a previously stored Entity which has the same <tt>old.pk</tt> key
	 * @throws EntityStoreException on errors
	 */
	protected abstract void persistEntity( Entity old, Entity updated ) throws EntityStoreException;

	/**
	 * Called to persist a new Entity with a specified parent PK which may be 
	 * <em>null</em> in the case of a root Entity.
	 * @param parentPK PK of parent Entity; this value may be <em>null</em>
	 * @param entity Entity to store
	 * @throws EntityStoreException on errors
	 * @return PK of new Entity that is generated by this method
	 */
	protected abstract ESPK persistNewEntity( ESPK parentPK, Entity entity ) throws EntityStoreException;

	/**
	 * Called to permanently remove an Entity indexed by a specified PK from this store
	 * @param pk PK of Entity to remove
	 * @throws EntityStoreException on errors
	 */
	protected abstract void removeEntity( ESPK pk ) throws EntityStoreException;

	/**
	 * Returns all the immediate children of the Entity indexed by a specified parentPK
	 * @param parentPK PK of parent Entity; this value may be <em>null</em>
	 * @param type restrict children to those of at most this specified EntityType
	 * @throws EntityStoreException on errors
	 * @return all the children of an Entity and an empty collection if none exist
	 */
	@Override
	public abstract Collection<ESPK> listChildren(ESPK parentPK, EntityType type) throws EntityStoreException;

	/**
	 * Finds the children under a specified parentPK that match the given fields
	 * @param parentPK PK of parent Entity under which to start search
	 * @param fields fields the returned Entities must match
	 * @param type restricts children to those of at most this specified EntityType
	 * @throws EntityStoreException on errors
	 * @return the matching children Entity PKs under a specified parentPK
	 */
	@Override
	public abstract Collection<ESPK> findChildren( ESPK parentPK, Field[] fields, EntityType type ) throws EntityStoreException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void disconnect() throws EntityStoreException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract ESPK getRootPK();

	/**
	 * {@inheritDoc}
	 * Overriden to allow Entity retrieval for keys within this instance and as 
	 * corner stone of all import/export operations
	 */
	@Override
	public ExportEngine getExportEngine() {
		return eiengine;
	}

	/**
	 * Overriden to provide missing default values, etc. 
	 * @see com.fenlefen.es.EntityStore#getEntity(com.fenlefen.es.ESPK)
	 */
	@Override
	public Entity getEntity(ESPK pk) throws EntityStoreException {
		return getEntity( pk, null );
	}

	/**
	 * Overriden to provide missing default values, etc. 
	 * @see com.fenlefen.es.EntityStore#getEntity(com.fenlefen.es.ESPK, String[])
	 */
	@Override
	public Entity getEntity( ESPK pk, String[] requiredFieldNames ) throws EntityStoreException {
		// Unlike retrieveEntity, this never returns null: a null key or an absent entity throws.
		// Defaults are filled in only on this path.
		if( pk==null )
			throw new EntityStoreException( "Invalid PK - "+pk);
		Entity e = retrieveEntity( pk, requiredFieldNames, 0 );
		if( e==null )
			throw new EntityStoreException("Unknown Entity: "+pk);
		EntityStoreDelegate.setDefaults(this, e);
		return e;
	}

	/**
	 * Overridden - Validates entity to be added, then, after applying defaults,
	 * calls {@link #persistNewEntity(ESPK, Entity)} and passes the result to {@link EntityEventHandler#postEntityAdd} if applicable.
	 * @throws DuplicateKeysException if an Entity with the same key field values 
	 * and parent PK already exists
	 * @see com.fenlefen.es.EntityStore#addEntity( ESPK, Entity )
	 */
	@Override
	public ESPK addEntity(ESPK parentId, Entity entity) throws EntityStoreException {
		// A null parent is rejected, so this method can never create a root; reset() persists the
		// root directly.
		checkState();
		if (entity.getPK() != null)
			throw new EntityStoreException("Cannot add a pre-existing Entity");
		if( parentId == null || !existsEntity( parentId ))
			throw new EntityStoreException( "Unknown parent PK for entity="+entity);
		EntityType type = entity.getType(), parentType = getEntity( parentId ).getType();
		logger.debug( "Adding new "+type+" to "+parentId+" ("+parentType+")" );
		if( type.isAbstract() )
			throw new EntityStoreException("The entity type "+type.getName()+" is abstract");
		if( !parentType.allowsComponent( type ))
			throw new EntityStoreException("parent type "+parentType+" does not allow children of type "+type+
					" (parentPK: "+PortableESPK.toPortableKey( this, parentId ).toShorthandString()+")");
		// Defaults are applied before the duplicate check so that defaulted key fields take part
		// in the key lookup.
		EntityStoreDelegate.setDefaults( this, entity );
		// first check there is no duplicate entity with the same key(s)
		getKeyFields( entity );
		ESPK currentPK = getEntityForKeys( parentId, entity );
		if( currentPK != null )
			throw new DuplicateKeysException( "Entity already exists under ["+parentId+"] for the same key values: "+entity, entity, currentPK);
		// Only reached once every check has passed, so handlers are never told about a rejected
		// entity.
		ESPK newId = persistNewEntityWithHandlers( parentId, entity );
		logger.debug("New entity PK: "+newId);
		return newId;
	}

	/**
	 * Overridden - Calls {@link #persistEntity(Entity,Entity)} and passes result 
	 * as well as a pre-existing, equivalent instance to {@link EntityEventHandler#postEntityUpdate}, if applicable, <br/><br/>
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void updateEntity(Entity entity) throws EntityStoreException {
		checkState();
		if( entity==null )
			throw new EntityStoreException("Entity cannot be null");
		if( entity.getPK()==null )
			throw new EntityStoreException("Unknown PK");
		// The stored copy is read with the internal hint so that it is compared and handed to the
		// handler without defaults applied.
		Entity old = retrieveEntity( entity.pk, null, HINT_INTERNAL_USE );
		if( old==null )
			throw new EntityStoreException("Unknown Entity: "+entity.pk);
		ESPK parentPK = old.getParentPK();
		// An entity whose stored parent is null, such as the root, skips the ownership check.
		if( parentPK != null && !parentPK.equals( entity.getParentPK() ))
			throw new EntityStoreException("Cannot change Entity ownership");
		// The root is exempt from the key-collision check.
		if( !entity.pk.equals( getRootPK() )) {
			// in case an entity key has been changed
			ESPK entityPK = getEntityForKeys( parentPK, entity );
			if( entityPK != null && !entityPK.equals( entity.pk ) )
				throw new DuplicateKeysException( "Another entity with pk "+entityPK+" exists with the same keys as the entity to be updated with pk "+entity.pk, entity, entityPK );
		}
		
		// The handler sees both versions, and only after persistEntity returns without error.
		persistEntity( old, entity );
		if( handler != null )
			handler.postEntityUpdate(old, entity);
	}

	/**
	 * Overridden - Deletes Entity if it has no children and no other Entity 
	 * references it; then calls {@link #removeEntity(ESPK)} followed by the 
	 * {@link EntityEventHandler#postEntityDelete} call if applicable.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void deleteEntity(ESPK pk) throws EntityStoreException {
		checkState();
		// A null pk fails here with NullPointerException before any other check.
		if( pk.equals(getRootPK()))
			throw new EntityStoreException("Cannot delete the root Entity");
		// Only the first child is needed to refuse the delete; a null type lists children of any
		// type.
		if( listChildren(pk, null).iterator().hasNext() )
			throw new EntityStoreException("Entity has children");
		Collection<ESPK> referrers = findReferringEntities( pk );
		// The referrers are attached to the exception so callers can report what blocks the
		// delete.
		if( referrers.size()>0 )
			throw new EntityStoreException("Entity "+pk+" cannot be deleted as it is referred to by other entities", referrers);
		removeEntity( pk );
		if( handler != null )
			handler.postEntityDelete( pk );
	}

	/**
	 * Returns the PK of a child Entity of the same type with matching key values
	 * @param parent
	 * @param entity
	 * @return PK of the matching Entity or <em>null</em> if none is found
	 * @throws EntityStoreException
	 */
	private ESPK getEntityForKeys( ESPK parent, Entity entity ) throws EntityStoreException {
		// Types with no key fields never count as duplicates. findChildren may return subtypes, so
		// only a child of exactly the same type is treated as a match.
		Field[] f = getKeyFields( entity );
		if( f.length == 0 ) return null;
		Collection<ESPK> entities = findChildren( parent, f, entity.getType() );
		if( entities.size() > 0 ) {
			for( ESPK pk: entities ) {
				if( getEntity(pk).getType().equals( entity.getType()))
					return pk;
			}
		}
		return null;
	}

	/**
	 * Only the first value of each key field is checked. Reference fields are tested on getRef()
	 * and all other fields on getData().
	 */
	public static Field[] getKeyFields( Entity entity ) throws EntityStoreException {
		EntityType type = entity.getType();
		String[] keyFields = type.getKeyFieldNames();
		int keyLength = keyFields.length;
		Field[] fields = new Field[keyLength];
		for( int i=0; i<keyLength; ++i ) {
			String fieldName = keyFields[i];
			Field field = entity.getField(fieldName);
			if( field==null )
				throw new EntityStoreException( "The Entity's key field cannot be empty for Type: ["+type+"] key field: ["+fieldName+"]");
			Value v = field.getValues()[0];
			if( ( field.isRefType() ? v.getRef() == null : v.getData()==null ) )
				throw new EntityStoreException( "The Entity's key field cannot have a null value for Type: ["+type+"] key field: ["+fieldName+"]");
			fields[i] = entity.getField(fieldName);
		}
		return fields;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public Collection<ESPK> importData( InputStream stream ) throws EntityStoreException {
		checkState();
		// Stores that reject startTransaction with an EntityStoreException still import, but
		// without rollback. Parse failures are wrapped into EntityStoreException below, so they
		// also roll back when transactions are active.
		boolean doesTransactions = false;
		try {
			startTransaction();
			doesTransactions = true;
		}
		catch( EntityStoreException uoe ) {
			logger.debug("Transactions are not supported - proceeding anyway...");
		}
		try {
			Collection<ESPK> newPKs = importData( stream, true );
			if( doesTransactions ) commit();
			return newPKs;
		}
		catch( EntityStoreException ese ) {
			if( doesTransactions ) rollback();
			throw ese;
		}
	}

	/**
	 * Creates and returns a DocumentBuilder instance that is used for XML marshalling and unmarshalling 
	 * @return DocumentBuilder instance
	 * @throws EntityStoreException 
	 */
	protected DocumentBuilder createBuilder() throws EntityStoreException {
		// The first schema file becomes the root schema; the others are resolved by file name
		// through the resolver.
		return BuilderFactory.getBuilder(EntityType.class, "xml/entityStoreData.xsd", "xml/entityType.xsd","xml/value.xsd","xml/entity.xsd");
	}

	private static final byte[] EMPTY_CONFIG = "<entityStoreData xmlns='http://www.fenlefen.com/2005/06/24/entityStore'/>".getBytes();

	/**
	 *  Imports data off a formatted XML Document accessible via a supplied InputStream
	 * @param stream
	 * @param normalized true if the XML document has already been decoded thru the EntityCodec.
	 * @return Collection of newly created ESPKs
	 * @throws EntityStoreException
	 */
	protected Collection<ESPK> importData(InputStream stream, boolean normalized ) throws EntityStoreException {
		flushTypeCache();
		// Created once per store and reused for every later import.
		if( builder==null)
			builder = createBuilder();
		try {
			Document manifest = builder.parse( stream );
			// parse an empty store document after the import document, from a stream of its own
			// over the shared bytes. The resulting document is discarded.
			builder.parse(new ByteArrayInputStream(EMPTY_CONFIG));
			Element node = manifest.getDocumentElement();
			return importer.importData(node,normalized).newPKs;
		}
		catch( EntityStoreException ese ) {
			logger.error( "Cannot import data", ese );
			throw ese;
		}
		catch( Throwable e ) {
			String errStr = "Problem parsing import file";
			if( e instanceof SAXParseException ) {
				SAXParseException spe = (SAXParseException)e;
				errStr = "SAX Parse Exception line:"+spe.getLineNumber()+" col:"+spe.getColumnNumber();
			}
			throw new EntityStoreException(errStr, e);
		}
	}


	/**
	 * {@inheritDoc} 
	 * The implementation relies on the unique {@link #getExportEngine() export engine} instance.
	 * 
	 */
	@Override
	public void exportContents(OutputStream out, Collection<ESPK> rootPKs, int flags) throws EntityStoreException {
		checkState();
		eiengine.exportContents( out, rootPKs, flags );
	}

	/**
	 * No change notifications are supported for AbstractEntityStore
	 */
	@Override
	public void registerChangeListener( ESPK entityPK, ESChangeListener listener ) throws EntityStoreException {
	}

	/**
	 * No change notifications are supported for AbstractEntityStore
	 */
	@Override
	public void deregisterChangeListener( ESPK entityPK, ESChangeListener listener ) throws EntityStoreException {
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public void initialize() throws EntityStoreException {
		// State stays INITIALIZING until the schemata load and the root is created, and only then
		// moves to CONNECTED. An exception leaves it INITIALIZING.
		this.setState( INITIALIZING );
		initializeSchemata();
		// Must follow initializeSchemata, because creating the root needs the "Root" type.
		reset();
		this.setState( CONNECTED );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() throws EntityStoreException {
		super.reset();
		// Each call persists a new root entity and replaces rootPK with its key.
		rootPK = persistNewEntity(null, createRoot() );
	}

	/**
	 * Returns an instance of Root entity
	 * @return Entity
	 * @throws EntityStoreException on data access errors
	 */
	private Entity createRoot() throws EntityStoreException {
		// Requires a type named "Root". The root's name field is always "System Components".
		EntityType type = getTypeForName( "Root" );
		rootEntity = new Entity( type );
		Field name = type.createField("name", new Value[] {new Value("System Components")});
		rootEntity.setField(name);

		return rootEntity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ESPK decodePK( String stringPK ) {
		// Null, empty, or text equal to ES_NULL_PK's string form all map to ES_NULL_PK, so the
		// result is never null.
		ESPK epk = EntityStore.ES_NULL_PK;
		if( stringPK != null && stringPK.length()>0 && !ES_NULL_PK.toString().equals( stringPK ) )
			epk = new ESStringPK( stringPK );
		return epk;

	}
	
	/**
	 * Persists a new Entity to the store under the specified parent PK and 
	 * calls {@link EntityEventHandler#postEntityAdd} on a registered EventHandler.
	 * @param parentPK
	 * @param e Entity
	 * @throws EntityStoreException
	 */
	protected ESPK persistNewEntityWithHandlers( ESPK parentPK, Entity e) throws EntityStoreException {
		// The handler is told only after persistence succeeds. It receives the parent key and the
		// entity, not the new key.
		ESPK key = persistNewEntity(parentPK, e );
		if( handler != null )
			handler.postEntityAdd( parentPK, e );
		return key;
	}

	/**
	 * {@inheritDoc}
	 *  Simply adds the provided URL to the provided credentials 
	 */
	@Override 
	public void connect( String url, Properties credentials ) throws EntityStoreException {
		// Writes into the caller's Properties object; a null credentials argument throws
		// NullPointerException.
		credentials.put( "url", url );
	}

	/**
	 * {@inheritDoc}
	 * Validates the entity prior to persisting if required
	 */
	@Override
	public ESPK importEntity( ESPK parentPK, Entity e, boolean validate ) throws EntityStoreException {
		// With validate false, every addEntity check is skipped, including the parent,
		// abstract-type and duplicate-key checks and default values.
		return validate
				? addEntity( parentPK, e )
				: persistNewEntityWithHandlers( parentPK, e );
	}

	/**
	 * {@inheritDoc}
	 * Overwrites the existing type if it exists.
	 */
	@Override
	public void importType( EntityType t ) throws EntityStoreException {
		if( hasType( t.getName() ))
			updateType(t);
		else 
			addType(t);
	}
}
