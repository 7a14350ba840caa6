package com.fenlefen.es.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.ImportResult;
import com.fenlefen.es.impl.AbstractEntityStore;
import com.fenlefen.es.impl.EntityCodec;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * <P>
 * The main point of this class is to facilitate the handling of "foreign" 
 * objects in an Entity Store. Entities are exported into a staging Entity 
 * Store held in memory, where they can be worked on via the graph API. 
 * The changes can then be imported into a destination store.
 * </p>
 */
public abstract class StagingStore {

	/**
	 * Export flags used by the constructors that take no flags argument.
	 */
	public static final int defaultFlags = EntityStore.EXPORT_TYPES | EntityStore.EXPORT_ENTITIES | EntityStore.EXPORT_PORTABLE_ESPKS;
	/**
	 * Replaced only by the constructor taking inmemURL, which must set it before init reads it.
	 */
	private String url = "test:inmemory:staging";
	private DeferredImporter di = new DeferredImporter();
	public EntityStore es;
	/**
	 * Created by init(EntityStore, ...), or by init(InputStream) for a store built from a stream,
	 * and cleared by disconnect. It is reused as the buffer for importNewPKs and merge.
	 */
	ByteArrayIOStream bios;
	
	class ByteArrayIOStream extends ByteArrayOutputStream {
		
		/**
		 * An input stream over the shared buffer, limited to the bytes 
		 * written so far.
		 */
		class SharedArrayIS extends ByteArrayInputStream {
			public SharedArrayIS(byte[] buf) {
				super(buf);
				// The superclass constructor sets count to buf.length. Restoring the writer's
				// count hides unused capacity: with 5000 bytes written into a 131072-byte buffer,
				// only 5000 are read.
				count = ByteArrayIOStream.this.count;
			}
		}
		
		public ByteArrayIOStream(int count) {
			super(count);
		}
		
		public InputStream getInputStream() {
			// The buffer is shared, not copied, so the stream must be read before the next reset
			// or write.
			return new SharedArrayIS(buf);
		}
	}
	
	/**
	 * An internal importer that keeps the most recent import result, so that
	 * the result of the import done while the staging store is created can be
	 * read afterwards.
	 */
	class DeferredImporter extends AbstractEntityStore.InternalImporter {
		
		private ImportResult<PortableESPK> ir;
		
		public DeferredImporter() {
			super(null,EntityCodec.getInstance());
		}
		
		//We use the portable PKs directly, so simply return thoe old PK
		@Override
		protected ESPK resolve(ESPK oldPK) {
			// Portable PKs are kept exactly as imported, with no mapping to internal keys.
			return oldPK;
		}
		
		/**
		 * Method must be called prior to the element being disposed.
		 */
		@Override
		public ImportResult<PortableESPK> importData(Element elem, boolean strict) {
			// Each import replaces the stored result, so only the latest one is available.
			ir = super.importData(elem, strict);
			return ir;
		}
	}
	
	PortableESPKFactory f = PortableESPKFactory.newInstance();

	private Properties creds;
	public ShorthandKeyFinder skf;
	
	/**
	 * Creates a new in-memory entity store containing the specified root 
	 * nodes of the original store.
	 */
	public StagingStore(EntityStore origES, Set<ESPK> rootPKS) {
		init(origES, rootPKS, defaultFlags);
	}
	
	/**
	 * Creates a new in-memory entity store containing the root 
	 * node of the original store.
	 */
	public StagingStore(EntityStore origES) {
		this(origES, (Properties)null);
	}
	
	/**
	 * Creates a new in-memory entity store containing the root 
	 * node of the original store.
	 */
	public StagingStore(EntityStore origES, Properties props) {
		// The caller's Properties object itself gets defaults, the importer and the url added to
		// it by init.
		this.creds = props;
		init(origES, new ESPKCollection(origES.getRootPK()), defaultFlags);
	}

	/**
	 * Copies entities starting from the specified root PKs in an original ES. 
	 */
	public StagingStore(EntityStore origES, Collection<ESPK> rootPKs, int flags) {
		init(origES, rootPKs, flags);	
	}
		
	/**
	 * An alternative constructor which imports data from an XES stream.
	 */
	public StagingStore(InputStream is, Properties props) {
		this.creds = props;
		init(is);
	}
	
	/**
	 * An alternative constructor which imports data from an XES stream. This constructor
	 * differs from the preceding one in that a specific URL is allowed for the staging store.
	 */
	public StagingStore(InputStream is, Properties props, String inmemURL) {
		this.creds = props;
		this.url = inmemURL;
		init(is);
	}
	
	public void init(EntityStore origES, Collection<ESPK> rootPKs, int flags) {
		// Initial capacity only. The buffer grows as the export needs.
		bios = new ByteArrayIOStream(131072);
		origES.exportContents(bios, rootPKs, flags);
		try (InputStream is = bios.getInputStream()) {
			init(is);
		} catch (IOException io) {
			throw new EntityStoreException("Unable to close io stream.", io);
		}
	}
	
	private void init(InputStream is) {
		if (bios == null) bios = new ByteArrayIOStream(131072);
		if (creds == null) creds = new Properties();
		// Values the caller supplied for these two keys are kept. The importer and url below
		// always overwrite.
		if (! creds.containsKey("flushOnDisconnect")) creds.put("flushOnDisconnect", "true");
		if (! creds.containsKey("strictImportSchema")) creds.put("strictImportSchema", "false");
		creds.put("importer", di);
		creds.put("url", url);	
		es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		es.connect(url, creds);
		// A null stream leaves a connected but empty store.
		if (is != null) es.importData(is);
		skf = new ShorthandKeyFinder(es);
	}
	
	/**
	 * Connects the staging store again with the same URL and properties.
	 */
	public void reconnect() {
		es.connect(url,creds);
	}
	
	/**
	 * Imports the specified PKs from the staging store into the specified EntityStore.
	 */
	public void importNewPKs(EntityStore store, Collection<ESPK> newPKs) {
		// Discards the previous export before the buffer is written again.
		bios.reset();
		es.exportContents(bios, newPKs, EntityStore.EXPORT_ENTITIES | EntityStore.EXPORT_PORTABLE_ESPKS);
		doImport(store);
	}
	
	/**
	 * Uses the export engine to merge a defined set of entities from the
	 * staging store into the specified store.
	 */
	public void merge(EntityStore store, Set<ESPK> newPKs) {
		bios.reset();
		ExportEngine eiengine = new ExportEngine(es);
		eiengine.exportContents(bios, newPKs, 
								EntityStore.EXPORT_ENTITIES | EntityStore.EXPORT_PORTABLE_ESPKS, 
								null, 
								newPKs,
								null);
		doImport(store);
	}
	
	private void doImport(EntityStore store) {
		try (InputStream is = bios.getInputStream()) {
			store.importData(is);
		} catch (IOException io) {
			throw new EntityStoreException("Unable to close io stream.", io);
		}		
	}
	
	public void disconnect() {
		bios = null;
		// After this call es and skf are null, so no other method of this instance can be used.
		es.disconnect();
		es = null;
		skf = null;
	}
	
	/**
	 * Gets staging peers associated with a list of entities from the main
	 * entity store. The PKs are assumed to be owned by the original store.
	 */
	public List<Entity> getStagingPeers(EntityStore origES, Entity... entities) {
		List<Entity> peers = new ArrayList<Entity>();
		for (Entity e: entities) peers.add(getStagingPeer(origES,e.getPK()));
		return peers;
	}
	
	/**
	 * Gets the staging peer of an entity in the original store.
	 */
	public Entity getStagingPeer(EntityStore origES, ESPK origPK) {
		//TODO: This can be optimised by having a cache of portable PKs somewhere.
		ESPK ppk = f.createPortableESPK(origES, origPK);
		// The peer is found through the portable form of the original PK, so matching relies on
		// keys that hold in both stores.
		return es.getEntity(EntityStoreDelegate.getEntityForKey(es, ppk));
	}
	
	/**
	 * Gets staging peers associated with a list of entities from the main
	 * entity store. The PKs are assumed to be owned by the original store.
	 */
	public List<Entity> getStagingPeers(EntityStore origES, List<Entity> entities) {
		return getStagingPeers(origES, entities.toArray(new Entity[entities.size()]));
	}
	
	/**
	 * Identifies the PK in the destination store of the peer of a staging store entity.
	 */
	public ESPK getMergedPeerPK(EntityStore destES, ESPK stgpk) {
		// stgpk must belong to this staging store, since its portable form is built against es.
		ESPK pk = f.createPortableESPK(es,stgpk);
		return EntityStoreDelegate.getEntityForKey(destES,pk);
	}
	
	/**
	 * Identifies the corresponding entity in the target - or destination 
	 * store.
	 */
	public Entity getMergedPeer(EntityStore destES, ESPK stgpk) {
		ESPK pk = getMergedPeerPK(destES, stgpk);
		return destES.getEntity(pk);
	}
	
	public ImportResult<PortableESPK> getMostRecentImportResult() {
		// Null until the importer has run at least one import.
		return di.ir;
	}
}
