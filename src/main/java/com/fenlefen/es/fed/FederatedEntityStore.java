/*
 * Presents several component entity stores, described by an Assembly, as one EntityStore whose
 * keys are FSPKs pairing a store's id with that store's own key. Connecting opens the primary
 * store first, then validates and registers every other component store, recording in shared maps
 * which stores hang off each registered portable key and off each parent of such a key. Reads
 * resolve portable keys against those maps, wrap each store's real keys as FSPKs, and merge
 * children from every store attached at a node. Writes strip the wrapping, pick the component
 * store, and copy updates of shared nodes to sibling stores. Types, imports and resets go to every
 * connected store, while transactions and change listeners are refused.
 */
package com.fenlefen.es.fed;

import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESChangeListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.fed.assembly.Assembly;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.fed.validate.RegisteredNodesValidator;
import com.fenlefen.es.fed.validate.TypeCompatibilityValidator;
import com.fenlefen.es.impl.BuilderFactory;
import com.fenlefen.es.impl.EntityCodec;
import com.fenlefen.es.impl.EntityFactory;
import com.fenlefen.es.impl.ImportDestination;
import com.fenlefen.es.impl.Importer;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.util.EntityFieldReferences;
import com.fenlefen.es.util.FileURLNormalizer;
import com.fenlefen.es.util.VersionCompatibilityValidator;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves both as the EntityStore clients use and as the ImportDestination for its own Importer, so
 * imported entities are routed the same way as added ones.
 */
public class FederatedEntityStore extends EntityFactory implements EntityStore, ImportDestination {

    static final Logger logger = LoggerFactory.getLogger(FederatedEntityStore.class);
    /**
     * Prefix a connect URL must carry; the rest, after Store.expand, locates the assembly and may
     * end in ?assemblyID.
     */
    static String SCHEME = "federated:";
    /**
     * Assembly location from the last successful lookup; relative component store URLs are
     * resolved against its directory.
     */
    private String assemblyLoc;
    public static String PROP_URL = "url";
    /**
     * Credentials whose names start with this prefix are copied, prefix removed, over every
     * component store's own credentials; for example store.*.password becomes password for each
     * store.
     */
    private static String STORE_CRED_ALL = "store.*.";
    
    /**
     * Primary component store; it supplies the root key and base type, and every validator
     * compares other stores against it.
     */
    private FSInfo primaryFSI;

    PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
    /**
     * Maps each registered portable node key to the stores attached at that node; a key shared by
     * several stores has several entries.
     */
    Map<PortableESPK,Set<FSInfo>> stores;
    /**
     * Every connected store, the primary included, by its uuid; FSPK ids are looked up here.
     */
    Map<String,FSInfo> storesPerID;
    /**
     * Maps the parent of each registered node to the stores registered beneath it, used to merge
     * children and to copy updates to duplicated nodes.
     */
    Map<PortableESPK,Set<FSInfo>> branchPoints;
    /**
     * Checks run against each non-primary store at registration; the nodes they require must exist
     * in the primary store and are kept by reset.
     */
    List<ConfigurationValidator> validators;
    /**
     * Cached federated root key, built lazily from the primary store and cleared on disconnect.
     */
    private ESPK rootPK;
    private EntityStoreFactory esf;
    private ExportEngine eiengine;
    /**
     * Parser for import manifests, created on the first import and reused afterwards.
     */
    private DocumentBuilder builder;
    private Importer importer;
    private Assembly assembly;

    private static final String stem = "[FederatedEntityStore] ";

    /**
     * Starts with the type, registered-node and version validators; more may be added before
     * connect, duplicates by equals being ignored.
     */
    public FederatedEntityStore()
    {
        this.esf = EntityStoreFactory.getInstance();
        this.eiengine = new ExportEngine(this);
        this.importer = new Importer(this, EntityCodec.getInstance());
        this.stores = new HashMap<PortableESPK,Set<FSInfo>>();
        this.storesPerID = new HashMap<String,FSInfo>();
        this.branchPoints = new HashMap<PortableESPK,Set<FSInfo>>();
        this.validators = new ArrayList<ConfigurationValidator>();
        
        addConfigurationValidator(new TypeCompatibilityValidator());
        addConfigurationValidator(new RegisteredNodesValidator());
        addConfigurationValidator(new VersionCompatibilityValidator());
    }
    
    public Assembly getAssembly() {
        return assembly;
    }
    
    public String getAssemblyLoc() {
        return assemblyLoc;
    }

    /**
     * Connects with no tunnel credentials, so each store uses only its own expanded credentials.
     */
    public void connect(Assembly assembly) throws EntityStoreException {
        connect(assembly, null);
    }

    /**
     * Exports each component store in assembly order, from its own root with types and entities,
     * as gzip-compressed bytes.
     */
    public StoreData[] getStoreData() throws EntityStoreException {
        // assembly is null both before a completed connect and after disconnect.
        if (assembly == null) throw new EntityStoreException("Fed store is disconnected");
        List<StoreData> sds = new ArrayList<StoreData>();
        for (Store s : assembly.componentStores) {
            sds.add(getStore(s.id));
        }
        return sds.toArray(new StoreData[sds.size()]);
    }

    /**
     * Returns the data of the first component store whose type name equals storeType, or null when
     * none matches.
     */
    public StoreData getStoreDataForType(String storeType) throws EntityStoreException {
        if (assembly == null) throw new EntityStoreException("Fed store is disconnected");
        for (Store s : assembly.componentStores) {
            if (s.type.typeName.equals(storeType)) {
                return getStore(s.id);
            }
        }
        return null;
    }
    
    /**
     * Precondition: id belongs to a connected store. The gzip stream is closed before the buffer
     * is read so its trailer is written.
     */
    private StoreData getStore(String id) throws EntityStoreException {
        FSInfo i = storesPerID.get(id);
        EntityStore es = i.store;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            OutputStream os = new GZIPOutputStream(bos);
            es.exportContents(os, new ESPKCollection( new ESPK[] { es.getRootPK() }), EXPORT_TYPES | EXPORT_ENTITIES);
            os.close();
        } catch(IOException ioe) {
            throw new EntityStoreException("Problem compressing store contents", ioe);
        }
        return new StoreDataImpl(id, bos.toByteArray());
    }

    /**
     * Order matters: the primary store must be connected and recorded before the others, because
     * each validator compares a new store against primaryFSI. Tunnel properties are applied after
     * each store's expanded credentials, so they win on conflicting names. The assembly is set
     * only once every store has connected, so the store-data getters report a disconnected state
     * until then.
     */
    private void connect(Assembly assembly, Properties tunnel) throws EntityStoreException {
        Properties props = assembly.primaryStore.getExpandedConnectionCredentials();
        if (tunnel != null) props.putAll(tunnel);
        EntityStore primaryES = connect(props);
        for(ConfigurationValidator cv : validators) {
            for(String rq : cv.requiresNodes()) {
                // A required node missing from the primary store aborts the connect before
                // anything is recorded.
                if (EntityStoreDelegate.getEntity(primaryES, rq) == null) {
                    throw new EntityStoreException("Store [" + assembly.primaryStore + "] is missing required Entity [" + rq + "]");
                }
            }
        }

        primaryFSI = new FSInfo(primaryES, assembly.primaryStore);
        recordStore(primaryFSI);

        for(Store s : assembly.componentStores) {
            // The primary store is also listed among the components; it is already connected, so
            // it is skipped by identity.
            if (s == assembly.primaryStore) continue;
            props = s.getExpandedConnectionCredentials();
            if (tunnel != null) props.putAll(tunnel);
            EntityStore es = connect(props);
            registerFederatedStore(es,s);
        }
        this.assembly = assembly;
    }
    
    /**
     * Turns the credential url into a connectable location and lets the factory pick the store
     * implementation for it. file: URLs and absolute URLs pass through unchanged; a relative one
     * is resolved against the assembly's directory. A connection failure is logged with the URL
     * and rethrown as it is.
     */
    private EntityStore connect(Properties p) throws EntityStoreException {
        checkCreds(p);
        String url = p.getProperty(PROP_URL);
        if (!url.startsWith("file:")) {
            try {
                URI connLoc = new URI(url);
                if (!connLoc.isAbsolute()) {
                    url = resolveRelativeURL(connLoc);
                }
            } catch(URISyntaxException e) {
                throw new EntityStoreException("Bad filestore URL:" + url);
            }
        }

        EntityStore es = esf.getEntityStoreForURL(url);
        try {
            es.connect(url, p);
            return es;
        } catch(EntityStoreException t) {
            logger.error("Problem connecting to component store: " + url);
            throw t;
        }
    }

    /**
     * Keeps the normalized assembly location up to and including its last slash, resolves the
     * relative URL against that, and switches to the fs-store scheme when the result names a
     * directory. For example, with a normalized location of file:/cfg/a.xml and a relative url
     * data/s1 naming a directory, the base is file:/cfg/, the resolved URI is file:/cfg/data/s1
     * and the result is fs-store:/cfg/data/s1.
     */
    private String resolveRelativeURL(URI connLoc) throws URISyntaxException {
        URI u = FileURLNormalizer.normalize(assemblyLoc);

        String path = u.toString();
        path = path.substring( 0, path.lastIndexOf('/') + 1 );

        u = new URI(path);
        u = u.resolve(connLoc);

        File f = new File(u);
        String url = u.toString();
        if (f.isDirectory()) {
            url = "fs-store" + url.substring(url.indexOf(':'));
        }
        return url;
    }

    /**
     * A missing or empty url is rejected with IllegalArgumentException rather than
     * EntityStoreException.
     */
    private void checkCreds(Properties creds) {
        String url = creds.getProperty(PROP_URL);
        if (url == null || url.length() == 0) throw new IllegalArgumentException("Connection credential 'url' not set");
    }
    
    /**
     * Validation runs before recording, so a store that fails any validator leaves the shared maps
     * untouched.
     */
    private void registerFederatedStore(EntityStore store, Store s) throws EntityStoreException {
        FSInfo info = new FSInfo(store, s);
        validateConfiguration(info);
        recordStore(info);
    }
    
    /**
     * Indexes a store under each portable key it registers and under that key's parent; because
     * the values are sets, a repeated key adds nothing. The primary store is recorded this way
     * without validation.
     */
    private void recordStore(FSInfo info) {
        for(PortableESPK ppk : info.ppks) {
            Set<FSInfo> set = stores.get(ppk);
            if (set == null) {
                set = new HashSet<FSInfo>();
                stores.put(ppk, set);
            }
            set.add(info);
            PortableESPK parentppk = ppk.getParentPK();
            if (parentppk != null) {
                Set<FSInfo> fsi = branchPoints.get(parentppk);
                if (fsi == null) {
                    fsi = new HashSet<FSInfo>();
                    branchPoints.put(parentppk, fsi);
                }
                fsi.add(info);
            }
        }
        storesPerID.put(info.uuid,info);
    }

    public void addConfigurationValidator(ConfigurationValidator c) {
        if (!validators.contains(c)) validators.add(c);
    }
    
    /**
     * Refuses a uuid already recorded, then runs every validator with the primary store as the
     * reference for comparison.
     */
    private void validateConfiguration(FSInfo info) throws EntityStoreException {
        if (storesPerID.containsKey(info.uuid)) throw new EntityStoreException("Cannot re-register a store");
        info.store.getRootPK();
        for(ConfigurationValidator c : validators) {
            logger.debug(c.getClass().getName() + " validating store : " + info);
            c.validate(primaryFSI, info);
        }
    }

    /**
     * Accepts only federated: URLs with something after the prefix; anything else ends in Invalid
     * URL. Validator classes named comma-separated in the validators credential are built by their
     * no-argument constructors before the assembly is read. A missing assembly is an error, and
     * failures other than EntityStoreException are wrapped as parse problems.
     */
    public void connect(String url, Properties credentials) throws EntityStoreException {
        if (url.startsWith(SCHEME) && url.length() > SCHEME.length()) {
            url = Store.expand(url.substring(SCHEME.length()));
            StringTokenizer st = new StringTokenizer(credentials.getProperty("validators",""),",");
            while(st.hasMoreTokens()) {
                String vc = st.nextToken();
                try {
                    Class<?> cl = Class.forName(vc);
                    addConfigurationValidator((ConfigurationValidator) cl.newInstance());
                    info("Added Validator: " + vc);
                } catch(Exception e) {
                    throw new EntityStoreException("Bad Validator specified: " + vc, e);
                }
            }
            Properties tunnel = null;
            // Tunnel stays null when no store.*. credentials exist, so component credentials are
            // then used unchanged.
            for(String name : credentials.stringPropertyNames()) {
                if (name.startsWith(STORE_CRED_ALL)) {
                    if (tunnel == null) tunnel = new Properties();
                    tunnel.put(name.substring(STORE_CRED_ALL.length()), credentials.get(name));
                }
            }
            try {
                Assembly a;
                // The last '?' splits off the assembly id; for example an expanded url
                // /cfg/x.xml?a1 loads assembly a1 from /cfg/x.xml, while a url without '?' uses
                // the active assembly.
                int splitPoint = url.lastIndexOf('?');
                if (splitPoint > -1) {
                    String assemblyID = url.substring(splitPoint+1);
                    logger.info("Using specified assembly: " + assemblyID);
                    url = url.substring(0,splitPoint);
                    StoreManager cm = new StoreManager(url);
                    a = cm.getAssembly(assemblyID);
                } else {
                    StoreManager cm = new StoreManager(url);
                    a = cm.getActiveAssembly();
                }
                if (a != null) {
                    // Set before connecting so relative component URLs resolve against this
                    // location.
                    this.assemblyLoc = url;
                    connect(a,tunnel);
                    return;
                }
                throw new EntityStoreException("Couldn't locate active assembly");
            } catch(EntityStoreException ese) {
                throw ese;
            }
            catch(Throwable t) {
                throw new EntityStoreException("Problem parsing assembly",t);
            }
        }
        throw new EntityStoreException("Invalid URL: " + url);
    }

    /**
     * Disconnects every store, primary included, before the maps are cleared.
     */
    public void disconnect() throws EntityStoreException {
        for(FSInfo store : storesPerID.values()) {
            store.store.disconnect();
        }
        // A later connect registers the stores again and finds the root anew.
        stores.clear();
        storesPerID.clear();
        branchPoints.clear();
        rootPK = null;
        this.assembly = null;
    }

    
    public Entity getEntity(ESPK pk) throws EntityStoreException {
        return getEntity(pk, null, false);
    }
    
    /**
     * A portable key is tried against each candidate store in turn and the first store that
     * resolves it supplies the entity; any other key must be an FSPK and goes straight to its
     * store. Either way the component store's entity is returned re-keyed by mapPKs.
     */
    private Entity getEntity(ESPK pk, String[] fields, boolean specifyFields) throws EntityStoreException {
        // Null and the null key are rejected before any lookup.
        if (pk == null || EntityStore.ES_NULL_PK.equals(pk)) throw new EntityStoreException("Invalid PK: [" + pk + "]");
        ESPK realPK = null;
        FSInfo fsi = null;
        if (pk instanceof PortableESPK) {
            PortableESPK ppk = (PortableESPK)pk;
            for(FSInfo fs : getStoresForKey(ppk)) {
                realPK = EntityStoreDelegate.getEntityForKey(fs.store , ppk);
                if (realPK != null) {
                    logger.debug("Found entity in federated store [" + fs.getURL() + "] for key: [" + ppk + "], real key: [" + realPK + "]");
                    fsi = fs;
                    break;
                }
            }
            if (realPK == null) throw new EntityStoreException("Unknown Entity for key: " + ppk.toShorthandString(), ppk);
        } else {
            FSPK fspk = (FSPK)pk;
            fsi = storesPerID.get(fspk.id);
            realPK = fspk.realPK;
        }
        
        return mapPKs(fsi, specifyFields ? fsi.store.getEntity(realPK, fields) : fsi.store.getEntity(realPK));
    }
    
    /**
     * Builds a copy whose own key, parent key and hard references are FSPKs of this federation.
     * For an entry-point entity the parent is found with transformPK across all stores, and a miss
     * throws; any other parent is looked up through EntityStoreDelegate against this federated
     * store. References are rewritten only for entities that have a parent.
     */
    private Entity mapPKs(FSInfo fsi, Entity e) throws EntityStoreException {
        ESPK origPK = e.getPK();
        Entity clone = e.cloneEntityFields();
        
        setEntityPK(new FSPK(fsi.uuid, origPK), clone);

        ESPK parentPK = e.getParentPK();
        if (parentPK != null) {
            FSPK newParentPK = null;
            PortableESPK pparentPK = ppkf.createPortableESPK(fsi.store, parentPK);
            if (fsi.entryPointPKs.contains(origPK)) {
                newParentPK = transformPK(pparentPK);
                if (newParentPK == null) throw new EntityStoreException("Unknown Entity for key: " + pparentPK);
            } else {
                newParentPK = (FSPK) EntityStoreDelegate.getEntityForKey(this, pparentPK);
            }
            setEntityParentPK(newParentPK, clone);
            mapInternalRefs(clone, fsi);
        }
        return clone;
    }

    /**
     * Rewrites hard reference values in place, leaving null keys, portable keys and soft-reference
     * fields alone. With a store, each real key becomes an FSPK of that store; with null the
     * direction reverses, an FSPK being unwrapped to its real key and any other non-portable key
     * becoming ES_NULL_PK. For example FSPK(s1, 42) with no store becomes 42, and 42 with store s1
     * becomes FSPK(s1, 42).
     */
    private void mapInternalRefs(Entity clone, FSInfo fsi) throws EntityStoreException {
        for(Field f : clone.getReferenceFields()) {
            if (f.getType().isSoftRefType()) {
                continue;
            }
            List<Value> vals = f.getValueList();
            for(int i=0; i < vals.size(); i++) {
                Value v = vals.get(i);
                ESPK rpk = v.getRef();
                if (!rpk.equals(EntityStore.ES_NULL_PK) && !(rpk instanceof PortableESPK)) {
                    vals.set(i,fsi == null ? (rpk instanceof FSPK ? new Value(((FSPK)rpk).realPK) : new Value(EntityStore.ES_NULL_PK)) : new Value(new FSPK(fsi.uuid, rpk)));
                }
            }
            f.setValues(vals);
        }
    }

    /**
     * Takes every registered key whose shorthand string is a prefix of the requested key's and
     * returns their stores in descending order of those keys; stores under one key come in set
     * order, and a store that registered several matching keys appears more than once. Callers use
     * the first store that resolves the key.
     */
    private List<FSInfo> getStoresForKey(PortableESPK ppk) {
        String ppkPath = ppk.toShorthandString();
        TreeSet<PortableESPK> ts = new TreeSet<PortableESPK>();
        List<FSInfo> fs = new ArrayList<FSInfo>();
        for(PortableESPK key : stores.keySet()) {
            String keyPath = key.toShorthandString();
            if (ppkPath.startsWith(keyPath)) {
                ts.add(key);
            }
        }
        for(PortableESPK key : ts.descendingSet()) {
            fs.addAll(stores.get(key));
        }
        return fs;
    }

    /**
     * True when any connected store knows the type.
     */
    public boolean hasType(String typeName) {
        for(FSInfo fis : storesPerID.values()) {
            if (fis.store.hasType(typeName)) return true;
        }
        return false;
    }

    /**
     * Returns the definition from the first store, in map iteration order, that has the type.
     */
    public EntityType getTypeForName(String typeName) throws UnknownTypeException {
        for(FSInfo fis : storesPerID.values()) {
            if (fis.store.hasType(typeName)) {
                return fis.store.getTypeForName(typeName);
            }
        }
        throw new UnknownTypeException(typeName);
    }

    /**
     * Accepts portable or federated keys, both converted to an FSPK by transformPK.
     */
    public Collection<ESPK> listChildren(ESPK pk, EntityType type) throws EntityStoreException {
        if (pk == null || EntityStore.ES_NULL_PK.equals(pk)) throw new EntityStoreException("EntityStore.listChildren - Invalid PK :" + pk);
        return getMappedChildren(transformPK(pk), type, null, true);
    }

    /**
     * Gathers the children of a node from three sources: its own store, the stores registered
     * directly beneath it, and the stores registered beside it under its parent that hold a copy
     * of the node. listMode chooses plain listing or a field-match search. A store that does not
     * know the requested type throws UnknownTypeException, which only means it contributes no
     * children.
     */
    private Collection<ESPK> getMappedChildren(FSPK fspk, EntityType type, Field[] fvals, boolean listMode) throws EntityStoreException {
        FSInfo fsi = storesPerID.get(fspk.id);
        List<ESPK> pks = new LinkedList<ESPK>();
        try {
            if (listMode) {
                getChildren(pks, fsi,fspk.realPK, type);
            } else {
                findChildren(pks, fsi,fspk.realPK, type,fvals);
            }
        } catch(UnknownTypeException e) {
            
        }
        PortableESPK ppk = ppkf.createPortableESPK(fsi.store, fspk.realPK);
        Set<FSInfo> fsis = branchPoints.get(ppk);
        Set<FSInfo> visited = new HashSet<FSInfo>();
        visited.add(fsi);
        // When other stores attach here, children reached through more than one store share a
        // portable key; copies with equal contents collapse to the first one seen, while copies
        // that differ abort the listing.
        if (fsis != null) {
            for(FSInfo fs : fsis) {
                try {
                    // visited keeps the owning store, and any store listed twice, from being
                    // queried again.
                    if (visited.contains(fs)) {
                        continue;
                    } else {
                        visited.add(fs);
                    }
                    ESPK realPK = EntityStoreDelegate.getEntityForKey(fs.store , ppk);
                    if (listMode) {
                        getChildren(pks, fs,realPK, type);
                    } else {
                        findChildren(pks, fs,realPK, type,fvals);
                    }
                } catch(UnknownTypeException e) {
                    
                }
            }
            if (pks.size() > 1) {
                List<ESPK> removals = new LinkedList<ESPK>();
                Map<ESPK,Entity> entities = new HashMap<ESPK,Entity>();
                for(ESPK pk : pks) {
                    FSPK fk = (FSPK) pk;
                    FSInfo fs = storesPerID.get(fk.id);
                    PortableESPK dupPPK = ppkf.createPortableESPK(fs.store,fk.realPK);
                    Entity found = fs.store.getEntity(fk.realPK);
                    Entity e = entities.get(dupPPK);
                    if (e != null) {
                        if (found.equalsContents(e)) {
                            removals.add(fk);
                        } else {
                            throw new EntityStoreException("Entity Duplicates not synchronized at " + dupPPK.toShorthandString());
                        }
                    } else {
                        entities.put(dupPPK, found);
                    }
                }
                pks.removeAll(removals);
            }
        }
        // The parent comes from the federated entity, so it is already an FSPK and may lie in a
        // different store from this node.
        Entity e = getEntity(fspk);
        FSPK parentPK = (FSPK) e.getParentPK();
        if (parentPK != null) {
            FSInfo pinfo = storesPerID.get(parentPK.id);
            PortableESPK parentPPK = ppkf.createPortableESPK(pinfo.store, parentPK.realPK);
            fsis = branchPoints.get(parentPPK);
            if (fsis != null) {
                for(FSInfo fs : fsis) {
                    // Stores already queried above are skipped; the rest contribute only if they
                    // hold this node's portable key.
                    if (visited.contains(fs)) continue;
                    try {
                        ESPK realPK = EntityStoreDelegate.getEntityForKey(fs.store , ppk);
                        if (realPK != null) {
                            if (listMode) {
                                getChildren(pks, fs,realPK, type);
                            } else {
                                findChildren(pks, fs,realPK, type,fvals);
                            }
                        }
                    } catch(UnknownTypeException e1) {
                    }
                }
            }
        }
        return pks;
    }
    
    /**
     * Wraps the store's real child keys as FSPKs of that store and appends them.
     */
    private void getChildren(Collection<ESPK> pks, FSInfo fs, ESPK parentPK, EntityType type) throws EntityStoreException {
        for(ESPK mappedPK : mapChildKeys(fs,fs.store.listChildren(parentPK, type) ) ) {
            pks.add(mappedPK);
        }
    }

   /**
    * When the query has fields but a portable reference in them has no counterpart in this store,
    * no child there can match, so the store is skipped; with no fields the store's own search runs
    * with null.
    */
   private void findChildren(Collection<ESPK> pks, FSInfo fs, ESPK parentPK, EntityType type, Field[] fvals) throws EntityStoreException {
        Field[] mapped = mapRefFields(fs.store, fvals);
        if (fvals != null && mapped == null) {
            return;
        }
        for(ESPK mappedPK : mapChildKeys(fs,fs.store.findChildren(parentPK, mapped, type ) ) ) {
            pks.add(mappedPK);
        }
    }

    /**
     * Returns clones of the query fields with portable hard references replaced by this store's
     * real keys, or null as soon as one cannot be resolved. Soft-reference and non-reference
     * fields are cloned as they are.
     */
    private Field[] mapRefFields(EntityStore es, Field[] fvals) throws EntityStoreException {
        if (fvals == null) return null;
        List<Field> fields = new ArrayList<Field>();
        for(Field f : fvals) {
            Field newField = f.clone();
            if (newField.isRefType() && !newField.getType().isSoftRefType()) {
                Value[] vals = newField.getValues();
                for(int i=0; i < vals.length; i++) {
                    Value v = vals[i];
                    if (v.getRef() instanceof PortableESPK) {
                        ESPK pk = EntityStoreDelegate.getEntityForKey(es, v.getRef());
                        if (pk == null) return null;
                        vals[i] = new Value(pk);
                    }
                }
                newField.setValues(vals);
            }
            fields.add(newField);
        }
        return fields.toArray(new Field[fields.size()]);
    }
    
    /**
     * pk must already be an FSPK; portable keys are not converted here.
     */
    public Collection<ESPK> findChildren(ESPK pk, Field[] fvals, EntityType type) throws EntityStoreException {
        return getMappedChildren((FSPK)pk, type, fvals, false);
    }

    /**
     * Sized to the input so every store key maps to exactly one FSPK of that store.
     */
    private Collection<ESPK> mapChildKeys(FSInfo fsi, Collection<ESPK> keys) throws EntityStoreException {
        ESPKCollection newKeys = new ESPKCollection(keys.size());
        for(ESPK key : keys) {
            newKeys.addESPK( new FSPK(fsi.uuid, key) );
        }
        return newKeys;
    }

    /**
     * Requires a connected primary store; the key is built once and reused until disconnect.
     */
    public ESPK getRootPK() {
        if (rootPK == null) {
            rootPK = new FSPK( primaryFSI.uuid, primaryFSI.store.getRootPK());
        }
        return rootPK;
    }

    /**
     * A null or empty field list fetches the whole entity.
     */
    public Entity getEntity(ESPK pk, String[] requiredFieldNames) throws EntityStoreException {
        return getEntity(pk, requiredFieldNames, requiredFieldNames != null && requiredFieldNames.length > 0);
    }

    /**
     * Converts any key to an FSPK: the portable root key maps to the federation root, other
     * portable keys to the first candidate store that resolves them, and FSPKs pass through.
     * Returns null when no store resolves a portable key.
     */
    private FSPK transformPK(ESPK pk) throws EntityStoreException {
        if (pk instanceof PortableESPK) {
            PortableESPK ppk = (PortableESPK) pk;
            if (ppk.equals(PortableESPK.ROOT_KEY)) {
                return (FSPK) getRootPK();
            }
            for(FSInfo fs : getStoresForKey(ppk)) {
                ESPK realPK = EntityStoreDelegate.getEntityForKey(fs.store , ppk);
                if (realPK != null) {
                    return new FSPK(fs.uuid, realPK);
                }
            }
            return null;
        } else {
            return (FSPK)pk;
        }
    }

    /**
     * Collects referrers from the target's own store by its real key, then from every connected
     * store, the owner included, by its portable key, so references held as portable keys are
     * found as well. All results come back as FSPKs of the store that holds the referrer.
     */
    public Collection<ESPK> findReferringEntities(ESPK targetEntityPK) throws EntityStoreException {
        FSPK fspk = transformPK(targetEntityPK);
        if (fspk == null) throw new EntityStoreException("Unknown Entity for key: " + targetEntityPK);
        FSInfo fsi = storesPerID.get(fspk.id);
        List<ESPK> pks = new ArrayList<ESPK>();
        Collection<ESPK> referrers = fsi.store.findReferringEntities(fspk.realPK);
        for(ESPK pk : referrers) {
            pks.add(new FSPK(fsi.uuid, pk));
        }
        
        ESPK ppk = ppkf.createPortableESPK(fsi.store, fspk.realPK);
        for(FSInfo fs : storesPerID.values()) {
            referrers = fs.store.findReferringEntities(ppk);
            for(ESPK pk : referrers) {
                pks.add(new FSPK(fs.uuid, pk));
            }
        }
        return pks;
    }

    /**
     * Parses three forms: a string starting with < is a portable key; uuid:key is split at the
     * first colon and the key part decoded by that store; anything else, including the null key's
     * own text, yields ES_NULL_PK. For example s1:a:b gives uuid s1 and store key a:b.
     */
    public ESPK decodePK(String stringifiedPK) throws EntityStoreException {
        if (stringifiedPK.startsWith("<")) {
            return ppkf.createPortableESPK(stringifiedPK);
        }
        if (!ES_NULL_PK.toString().equals(stringifiedPK) && stringifiedPK.contains(":")) {
            int i = stringifiedPK.indexOf(':');
            String uuid = stringifiedPK.substring(0, i);
            String pk = stringifiedPK.substring(i+1);
            FSInfo fsi = storesPerID.get(uuid);
            if (fsi == null) throw new EntityStoreException("Cannot find store for UUID [" + uuid + "]. Another app may have refreshed the active environmental profile. Try reconnecting to entity store.");
            ESPK realPK = fsi.store.decodePK(pk);
            return new FSPK(uuid, realPK);
        }
        return ES_NULL_PK;
    }

    /**
     * Precondition: parentPK is an FSPK. The entity is cloned and its references reduced to real
     * keys before storing. When the parent is a registered node, the child goes to the first
     * candidate store that knows the type, permits it under its own registered node, and resolves
     * the parent; the new key is turned back into an FSPK through its portable key. Otherwise the
     * child is added to the parent's own store.
     */
    public ESPK addEntity(ESPK parentPK, Entity entity) throws EntityStoreException {
        FSPK pk = (FSPK) parentPK;
        FSInfo fsinfo = storesPerID.get(pk.id);
        ESPK realPK = pk.realPK;
        entity = entity.cloneEntity();
        mapInternalRefs(entity, null);
        FSInfo workingStore = null;
        
        PortableESPK ppk = ppkf.createPortableESPK(fsinfo.store, pk.realPK);
        try {
            // Only a registered node can be shared between stores, so only then is the target
            // store chosen among candidates.
            if (stores.containsKey(ppk)) {
                PortableESPK newppk = null;
                EntityType type = entity.getType();
                for(FSInfo fs : getStoresForKey(ppk)) {
                    // Skip stores that don't know this type.
                    if (!fs.store.hasType(type.getName())) {
                        logger.trace("Unknown type for store: {} type: {} ", fs, type.getName());
                        continue;
                    }
                    // Registered node of this store - check the type is a legal child of it
                    if (fs.ppks.contains(ppk)) {
                        if (!fs.allowsRootChild(ppk, type)) {
                            logger.debug("Type: {} not allowed in store: {}", type, fs);
                            continue;
                        }
                    }
                    ESPK realParentPK = EntityStoreDelegate.getEntityForKey(fs.store, ppk);
                    if (realParentPK != null) {
                        workingStore = fs;
                        ESPK newPK = fs.store.addEntity(realParentPK, entity);
                        newppk = ppkf.createPortableESPK(fs.store, newPK);
                        break;
                    } else {
                        logger.debug("Failed to find the registered node: {} in store: {}", ppk.toShorthandString(), fs);
                    }
                }
                if (newppk != null) {
                    return EntityStoreDelegate.getEntityForKey(this, newppk);
                }
                throw new EntityStoreException("Unable to locate store in assembly, in which to put new entity of type: " + entity.getType() + " Parent Node: " + ppk.toShorthandString());
            } else {
                workingStore = fsinfo;
                ESPK newPK = fsinfo.store.addEntity(realPK, entity);
                return new FSPK(fsinfo.uuid, newPK);
            }
        } catch(DuplicateKeysException dke) {
            throw mapDKE(dke, fsinfo, workingStore, false);
        }
    }
    
    /**
     * Translates a component store's duplicate-key failure: on update the conflicting entity is
     * fully re-keyed from the working store, otherwise only its references are wrapped with the
     * parent store's id. The existing entity's key is reported as an FSPK of the working store.
     */
    private DuplicateKeysException mapDKE(DuplicateKeysException dke, FSInfo parentStore, FSInfo workingStore, boolean update) throws EntityStoreException {
        Entity c = dke.getConflictingEntity();
        Entity conflict;
        if (update) {
            conflict = mapPKs(workingStore,c);
        } else {
            conflict = c.cloneEntityFields();
            mapInternalRefs(conflict, parentStore);
        }
        return new DuplicateKeysException(dke.getMessage(), conflict, new FSPK(workingStore.uuid, dke.getExistingEntityESPK()) );        
    }

    /**
     * Transactions exist only per component store, where importData uses them.
     */
    public void startTransaction() throws EntityStoreException {
        throw new EntityStoreException("Unsupported Operation");
    }

    public void commit() throws EntityStoreException {
        throw new EntityStoreException("Unsupported Operation");
    }

    public void rollback() throws EntityStoreException {
        throw new EntityStoreException("Unsupported Operation");
    }

    /**
     * Refuses registered nodes, listing the ids of the stores attached there, and entities that
     * any store refers to; only then deletes from the owning store.
     */
    public void deleteEntity(ESPK pk) throws EntityStoreException {
        FSPK fspk = (FSPK)pk;
        FSInfo fs = storesPerID.get(fspk.id);
        PortableESPK ppk = ppkf.createPortableESPK(fs.store, fspk.realPK);
        if (stores.containsKey(ppk)) {
            Set<FSInfo> owners = stores.get(ppk);
            String ids = "";
            for(FSInfo fsi : owners) {
                ids += fsi.uuid + " ";
            }
            throw new EntityStoreException("Cannot delete Entity which is a registered root-node for a component store - node: " + ppk + " StoreIDs: " + ids);
        }
        Collection<ESPK> referrers = findReferringEntities(pk);
        if (referrers.size() > 0) {
            throw new EntityStoreException("Entity " + pk + " cannot be deleted as it is referred to by other entities", referrers);
        }
        fs.store.deleteEntity(fspk.realPK);
    }

    /**
     * Change notification is not offered across stores.
     */
    public void registerChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException {
        throw new EntityStoreException("Unsupported Operation");
    }

    public void deregisterChangeListener(ESPK entityPK, ESChangeListener listener) throws EntityStoreException {
        throw new EntityStoreException("Unsupported Operation");
    }

    public void exportContents(OutputStream out,
                               Collection<ESPK> startNodes, int flags)
            throws EntityStoreException {
        // Whenever EXPORT_CLOSURE is set, EXPORT_SOFT_REF_CLOSURE is forced on as well.
        if ((flags & EXPORT_CLOSURE) > 0) flags |= EXPORT_SOFT_REF_CLOSURE;
        eiengine.exportContents(out, startNodes, flags);
    }

    /**
     * Opens a transaction on each store that allows one, a refusal just leaving that store out. A
     * successful import commits those stores; an EntityStoreException rolls each back, logging
     * rollbacks that fail, and is then rethrown.
     */
    public Collection<ESPK> importData(InputStream stream)
            throws EntityStoreException {
            Set<FSInfo> transactionals = new HashSet<FSInfo>();
            for(FSInfo fs : storesPerID.values()) {
                try {
                    fs.store.startTransaction();
                    transactionals.add(fs);
                } catch(EntityStoreException e) {}
            }
            try {
                Collection<ESPK> newPKs = importDataInternal(stream);
                for(FSInfo fs : transactionals) {
                    fs.store.commit();
                }
                return newPKs;
            } catch(EntityStoreException ese) {
                for(FSInfo fs : transactionals) {
                    try {
                        fs.store.rollback();
                    } catch(EntityStoreException erb) {
                        logger.error("Couldn't roll back changes for " + fs);
                    }
                }
                throw ese;
            }
    }
    
    /**
     * The parser comes from SecureXML and is made namespace aware and non-validating. The
     * manifest's root element goes to the Importer built with this store as its destination; any
     * failure is logged, and exceptions other than EntityStoreException are wrapped.
     */
    private Collection<ESPK> importDataInternal(InputStream stream)
        throws EntityStoreException {
        if (builder == null) {
            DocumentBuilderFactory factory = null;
            try {
                factory = SecureXML.createDocumentBuilderFactory();
            } catch (ParserConfigurationException e) {
                throw new EntityStoreException("Couldn't create parser", e);

            }

            factory.setNamespaceAware(true);
            factory.setValidating(false);

            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new EntityStoreException("Couldn't create parser", e);
            }
        }

        try {
            Document manifest = builder.parse(stream);
            Element node = manifest.getDocumentElement();
            return importer.importData(node, true).newPKs;
        } catch (Throwable t) {
            logger.error("Cannot import data", t);
            if (t instanceof EntityStoreException)
                throw (EntityStoreException) t;
            throw new EntityStoreException("Problem parsing import file", t);
        }
    }

    /**
     * Initialization is a full reset.
     */
    public void initialize() throws EntityStoreException {
        reset();
    }

    /**
     * The caller's entity is cloned and forced back onto its stored key and stored parent, so an
     * update cannot move an entity. Soft references to the branch are gathered first when key
     * fields change, since they must be found under the old key. After the owning store is
     * updated, each referrer is pointed at the new portable key and updated recursively, and
     * copies held by sibling stores under a shared parent receive the same fields.
     */
    public void updateEntity(Entity entity) throws EntityStoreException {
        if (entity.getPK() == null) throw new EntityStoreException("Entity has no PK set");
        ESPK origPK = entity.getPK();
        entity = entity.cloneEntity();
        FSPK fspk = transformPK(origPK);
        FSInfo fsi = storesPerID.get(fspk.id);
        Entity e = fsi.store.getEntity(fspk.realPK);
        Collection<EntityFieldReferences> refs = null;
        if (e.keyFieldsDiffer(entity)) {
            refs = EntityStoreDelegate.findSoftReferencesToBranch(this, origPK);
        }
        PortableESPK origPPK = null;
        PortableESPK parentPPK = null;
        ESPK parentPK = entity.getParentPK();
        // origPPK is set only when the stored parent is a branch point, so other stores may hold a
        // copy under that parent; it uses the stored key so copies are found by their pre-update
        // identity.
        if (parentPK != null && !EntityStore.ES_NULL_PK.equals(parentPK)) {
            parentPPK = PortableESPK.toPortableKey(fsi.store,e.getParentPK());
            if (branchPoints.containsKey(parentPPK)) origPPK = PortableESPK.toPortableKey(fsi.store, e.getPK());
        }
        parentPK = e.getParentPK();
        setEntityPK(fspk.realPK, entity);
        setEntityParentPK(parentPK, entity);
        mapInternalRefs(entity,null);
        try {
            fsi.store.updateEntity(entity);
        } catch(DuplicateKeysException dke) {
            throw mapDKE(dke,fsi, fsi, true);
        }
        
        if (refs != null && refs.size() > 0) {
            // Computed after the update so it reflects any new key field values.
            PortableESPK newPPK = PortableESPK.toPortableKey(this, origPK);
            for(EntityFieldReferences efr : refs) {
                efr.update(newPPK);
                updateEntity(efr.entity);
            }
        }
        if (origPPK != null) {
            // Each copy keeps its own real key and parent; only the field contents are shared.
            for(FSInfo other : branchPoints.get(parentPPK)) {
                if (other == fsi) continue;
                ESPK realPK = EntityStoreDelegate.getEntityForKey(other.store, origPPK);
                if (realPK != null) {
                    Entity dup = other.store.getEntity(realPK);
                    setEntityPK(realPK, entity);
                    setEntityParentPK(dup.getParentPK(), entity);
                    try {
                        other.store.updateEntity(entity);
                    } catch(DuplicateKeysException dke) {
                        throw mapDKE(dke,other, other, true);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the whole stream into memory so it can be replayed; reset on a ByteArrayInputStream
     * returns to the start. Every store is offered the type and the result is the one from the
     * last store that accepted it. If none did, the last UnknownTypeException is rethrown,
     * otherwise a generic failure.
     */
    public EntityType addType(InputStream stream) throws EntityStoreException {
        EntityType type = null;
        UnknownTypeException failure = null;
        try {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read = 0;
            while ((read = stream.read(buffer, 0, buffer.length)) > -1) {
                bos.write(buffer, 0, read);
            }
            buffer = null; // blow away references to memory
        
            stream = new ByteArrayInputStream(bos.toByteArray());
            for(FSInfo fs : storesPerID.values()) {
                try {
                    type = fs.store.addType(stream);
                } catch(UnknownTypeException ute) {
                    failure = ute;
                    logger.error("Can't add type to " + fs + " : " +ute);
                } finally {
                    stream.reset();
                }
            }
        } catch(IOException ioe) {
            throw new EntityStoreException("Couldn't prep stream to update type in component stores",ioe);
        }
        if (type == null) {
            if (failure != null) throw failure;
            throw new EntityStoreException("Failed to add type");
        }
        return type;
    }

    /**
     * Taken from the primary store alone.
     */
    public EntityType getBaseType() throws EntityStoreException {
        return primaryFSI.store.getBaseType();
    }

    /**
     * Union of the subtypes each store reports, without duplicates or order.
     */
    public Collection<String> getSubtypes(String type) throws EntityStoreException {
        Set<String> types = new HashSet<String>();
        for(FSInfo fis : storesPerID.values()) {
            for(String t : fis.store.getSubtypes(type)) {
                types.add(t);
            }
        }
        return types;
    }

    /**
     * Rebuilds every store down to its skeleton: registered nodes, their ancestors and
     * validator-required nodes. Each non-primary store exports that skeleton with portable keys
     * and realized types and is reset; the primary store first passes the children under every
     * registered node to a BranchPruner, then exports its skeleton, root left out, and is reset.
     * The saved exports are imported back only after every store has been reset.
     */
    public void reset() throws EntityStoreException {
        Map<String,byte[]> exports = new HashMap<String,byte[]>();
        Set<PortableESPK> ppks = new HashSet<PortableESPK>();

        for(FSInfo fs : storesPerID.values()) {
            if (fs == primaryFSI) continue;
            ppks.addAll(fs.ppks);
            Set<ESPK> realPKs = recordNodes(fs,fs.ppks);
            resetStore(fs,realPKs,exports);
        }
        for(PortableESPK ppk : ppks) {
            ESPK realPK = EntityStoreDelegate.getEntityForKey(primaryFSI.store, ppk);
            BranchPruner pruner = new BranchPruner(primaryFSI.store);
            if (realPK != null) {
                for(ESPK childPK : primaryFSI.store.listChildren(realPK, null)) {
                    pruner.prune(childPK);
                }
            }
        }
        // Uses the registered keys of all stores, so the primary keeps the ancestors of each
        // attachment point.
        Set<ESPK> realPKs = recordNodes(primaryFSI, ppks);
        realPKs.remove(primaryFSI.store.getRootPK());
        resetStore(primaryFSI, realPKs,exports);

        for(FSInfo fs : storesPerID.values()) {
            fs.store.importData(new ByteArrayInputStream(exports.get(fs.uuid)));
        }
    }

    /**
     * Collects the real keys in this store of each given node and of each ancestor up to, but not
     * including, the portable root; ancestors the store lacks are skipped. Validator-required
     * nodes are added too and must exist in the store.
     */
    private Set<ESPK> recordNodes(FSInfo fs, Collection<PortableESPK> ppks) throws EntityStoreException {
        Set<ESPK> realPKs = new HashSet<ESPK>();

        for(PortableESPK pk : ppks) {
            PortableESPK currPK = pk;
            while (!currPK.equals(PortableESPK.ROOT_KEY)) {
                ESPK realPK = EntityStoreDelegate.getEntityForKey(fs.store, currPK);
                if (realPK != null) realPKs.add(realPK);
                currPK = currPK.getParentPK();
            }
        }

        for(ConfigurationValidator cv : validators) {
            for(String req : cv.requiresNodes()) {
                realPKs.add( EntityStoreDelegate.getEntity(fs.store, req).getPK() );
            }
        }
        return realPKs;
    }

    /**
     * The export is taken before the store is reset and kept under the store's uuid for re-import.
     */
    private void resetStore(FSInfo fs, Set<ESPK> realPKs, Map<String,byte[]> exports) throws EntityStoreException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        fs.store.exportContents(bos, realPKs, EXPORT_TYPES | EXPORT_ENTITIES | EXPORT_PORTABLE_ESPKS | EXPORT_REALIZED_TYPES);
        exports.put(fs.uuid, bos.toByteArray());
        fs.store.reset();
    }

    /**
     * Reads the type name from the single entityType element, rewinds the stream and replays it to
     * each store that already has that type; other stores are left alone. The stream must support
     * reset, and a failed reset surfaces as an EntityStoreException. The result comes from
     * getTypeForName, so it is the first matching store's view.
     */
    public EntityType updateType(InputStream stream) throws EntityStoreException {
        String typename = null;
        try {
            Document doc = BuilderFactory.getBuilder(EntityType.class).parse(stream);
            NodeList typeNodes = doc.getElementsByTagName("entityType");
            if (typeNodes.getLength() == 0) throw new EntityStoreException("InputStream does not represent an EntityType");
            else if (typeNodes.getLength() > 1) throw new EntityStoreException("InputStream defines more than one EntityType");
            typename = ((Element)typeNodes.item(0)).getAttribute("name");
            debug("processType() called for type: " + typename);
            stream.reset();
            for(FSInfo fs : storesPerID.values()) {
                if (fs.store.hasType(typename)) {
                    fs.store.updateType(stream);
                    stream.reset();
                }
            }
        } catch(IOException ioe) {
            throw new EntityStoreException("Couldn't reset stream to update type in component stores",ioe);
        } catch(SAXException sex) {
            throw new EntityStoreException("Bad InputStream");
        }
        return getTypeForName(typename);
    }

    private void info(String msg)
    {
        logger.info(stem + msg);
    }

    private void debug(String msg)
    {
        logger.debug(stem + msg);
    }
    

    /**
     * The validate flag is not used; imports follow the same routing as addEntity.
     */
    public ESPK importEntity(ESPK parentPK, Entity e, boolean validate) throws EntityStoreException {
        return addEntity(parentPK, e);
    }

    /**
     * Serializes the type once and, for each store, updates it where the store already knows the
     * name and adds it otherwise; the buffer is rewound after every store, even when that store
     * fails.
     */
    public void importType(EntityType t) throws EntityStoreException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            t.write(bos);
        } catch(IOException ioe) {
            throw new EntityStoreException("Couldn't serialize type for input");
        }
        InputStream is = new ByteArrayInputStream(bos.toByteArray());
        String typename = t.getName();
        for(FSInfo fis : storesPerID.values()) {
            try {
                try {
                    fis.store.getTypeForName(typename);
                    fis.store.updateType(is);
                } catch(UnknownTypeException e) {
                    fis.store.addType(is);
                }
            } finally {
                try {
                    is.reset();
                } catch(IOException e) {
                    throw new EntityStoreException("Unexpected IO Exception", e);
                }
            }
        }
    }

    /**
     * Returns a new map on each call; the FSInfo values in it are the live ones.
     */
    public Map<String,FSInfo> getConnectedStores() {
        Map<String,FSInfo> stores = new HashMap<String,FSInfo>();
        for(String id : storesPerID.keySet()) {
            stores.put(id, storesPerID.get(id));
        }
        return stores;
    }
}
