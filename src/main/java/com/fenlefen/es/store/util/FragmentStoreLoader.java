package com.fenlefen.es.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.xes.MetaDataExtractor;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A class to load entity store exports, such as partial exports, as a 
 * store. Exports of arbitrary subtrees and trees with multiple roots can be
 * loaded, either with the type definitions from the meta header or with the
 * types taken from an external type reference store.</p>
 * 
 * <p>The meta header attached to the export may contain:</p>
 * 
 * <ol>
 * 	<li>Types. In this case, no type reference store is required for the load</li>
 * 	<li>Type version information, which is checked against the type 
 * 	definitions of the reference store.</li>
 * 	<li>productVersion - the product version that this export was created with.
 * 	The product version must match the version picked up from the reference type
 * 	store.</li>
 * 	<li>Directives - if present, loaded into the import meta (ie may be presented
 * 	to the upstream caller).</li>
 * </ol>
 */
public class FragmentStoreLoader {

	private static final Logger logger = LoggerFactory.getLogger(FragmentStoreLoader.class);
	private static final PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

	// A repository of types, used to reconstitute the import environment.
	private EntityStore typeRefStore;
	/**
	 * Defaults to true: an export without type definitions then needs a reference store that
	 * supplies them.
	 */
	private boolean requireMetaTypes = true;

	/**
	 * <p>Sets the type reference store to be used for loading exports without
	 * type definitions. The version of the type store must match the product
	 * version in the meta data.</p>
	 *
	 * @param es
	 */
	public void setReferenceStoreForTypes(EntityStore es) {
		this.typeRefStore = es;
	}
	
	/**
	 * <p>Sets the flag that controls whether meta-types are requires. By default,
	 * this is set to true. When set, the import process for export fragments 
	 * requires that either:</p>
	 * 
	 * <ul>
	 * 	<li>Meta-types are provided</li>
	 * 	<li>A type repo is provided</li>
	 * </ul>
	 * 	 
	 * @param b
	 */
	public void setRequireMetaTypes(boolean b) {
		requireMetaTypes = b;
	}
	
	public EntityStore loadExportAsStore(File esExport) throws IOException {
		// The file is opened twice: once to read the meta header and again, on a fresh stream, for
		// the load itself.
		return loadExportAsStore(esExport,getMetaInfo(esExport));
	}
	
	public MetaDataExtractor.ESMetaInfo getMetaInfo(File iFile) throws IOException {
		MetaDataExtractor me = MetaDataExtractor.newInstance();
		MetaDataExtractor.ESMetaInfo srcMeta;
		try (FileInputStream in = new FileInputStream(iFile)) {
			srcMeta = me.getMetaInfo(in);
		}
		
		// With requireMetaTypes off, a file with no header gives an empty meta instead of failing.
		if (srcMeta == null && requireMetaTypes) throw new EntityStoreException("No meta header in the specified source policy file");
		if (srcMeta == null) srcMeta = new MetaDataExtractor.ESMetaInfo(); 
		return srcMeta;
	}
	
	public EntityStore loadExportAsStore(File esExport, MetaDataExtractor.ESMetaInfo meta) throws IOException {
		return getImportAsStore(new FileInputStream(esExport),meta);
	}
	
	public EntityStore getImportAsStore(File iFile, MetaDataExtractor.ESMetaInfo meta) throws IOException {
		return getImportAsStore(new FileInputStream(iFile),meta);
	}
	
	public EntityStore getImportAsStore(InputStream fragStream, MetaDataExtractor.ESMetaInfo meta) throws IOException {
		// The stream is closed on every path, including when it was passed in by the caller.
		try (InputStream is = fragStream) {
			
			if (meta == null) meta = new MetaDataExtractor.ESMetaInfo();
			byte[] types = meta.types;
			// With requireMetaTypes off and no types, this is skipped and the fragment is loaded
			// as a complete store in the else branch.
			if (types == null && requireMetaTypes) {
				if (typeRefStore == null) throw new EntityStoreException("The import meta contains no type definitions, but there is no reference store supplied from which to locate them. Please supply a reference store.");
				String typeRefVer = Versioner.getVersion(typeRefStore);
				// Type definitions are only taken from a reference store whose version equals the
				// export's productVersion.
				if (! typeRefVer.equals(meta.productVersion)) throw new EntityStoreException("Versions don't match - meta: " + meta.productVersion + " ref store: " + typeRefVer);
				logger.info("No types in the meta header - loading types from the specified type ref store.");
				types = getTypes(meta,typeRefStore);
			}
			
			StagingStore ss = null;
			Collection<ESPK> newPks = null;
			if (types != null) {
				// The staging store is created from the types only; the fragment
				// is then imported by hand.
				ByteArrayInputStream bis = new ByteArrayInputStream(types);
				ss = getStagingStore(bis, getLaxProps());
				// Only the PKs created by importing the fragment are reported, not those of the
				// type definitions.
				newPks = ss.es.importData(is);
				EntityStore es = ss.es;
				// Internal PKs of the in-memory store are turned into portable PKs so callers can
				// match them in other stores.
				meta.entityPks = newPks.stream().map(internalPk -> ppkf.createPortableESPK(es, internalPk)).collect(Collectors.toList());
			} else {
				ss = getStagingStore(is, getLaxProps());
				newPks = new HashSet<ESPK>();
				// Without a separate types import, every entity below the root counts as new.
				getAllPks(newPks,ss.es,ss.es.getRootPK());
				EntityStore es = ss.es;
				meta.entityPks = newPks.stream().map(internalPk -> ppkf.createPortableESPK(es, internalPk)).collect(Collectors.toList());
			}
			// Taken from the staging store's importer, which keeps only the result of its most
			// recent import.
			meta.directives = ss.getMostRecentImportResult().directives;
			return ss.es;
		}
	}
	
	/**
	 * Builds an entityStoreData document from the types named in meta.typeVersions, with each type
	 * preceded by its supertypes.
	 */
	private byte[] getTypes(MetaDataExtractor.ESMetaInfo meta, EntityStore typeRefStore) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write("<entityStoreData>\n".getBytes());
		ArrayList<EntityType> types = new ArrayList<EntityType>();
		for (String type: meta.typeVersions.keySet()) {
			ArrayList<EntityType> lineage = new ArrayList<EntityType>();
			EntityType t = typeRefStore.getTypeForName(type);
			// A type's version is the default of its _version field, or 0 if it has none. For
			// example, meta 3 against a default of "2" throws.
			int metaVer = meta.typeVersions.get(type);
			FieldType ft = t.getFieldType("_version");
			int tVer = ft == null ? 0 : Integer.parseInt(ft.getDefault());
			if (metaVer != tVer) throw new EntityStoreException("Conflict in type version for '" + type + "' meta: " + metaVer + " type:" + tVer);
			// Now handle the case where a hierarchy of types is involved
			while (t != null) {
				// Inserting at the front puts the top ancestor first. For C extends B extends A,
				// lineage becomes [A, B, C].
				lineage.add(0,t);
				t = t.getSuperType();
			}
			// Now merge into the highest ancestor first order
			for (EntityType st: lineage) if (! types.contains(st)) types.add(st);
		}
		for (EntityType t: types) t.write(bos);
		bos.write("</entityStoreData>\n".getBytes());
		return bos.toByteArray();
	}
	
	/*
	 * Allows one to override with a different staging store for use in extending
	 * classes.
	 */
	protected StagingStore getStagingStore(InputStream is, Properties props) {
		return new FederatedStagingStore(is,getLaxProps());
	}
	/**
	 * Turns off strict schema checking under both the plain key and the store.* key, so fragments
	 * can import against looser types.
	 */
	public static Properties getLaxProps() {
		Properties props = new Properties();
		props.setProperty("strictImportSchema", "false");
		props.setProperty("store.*.strictImportSchema", "false");
		return props;
	}
	
	/*
	 * Collects the PKs of the whole subtree below pk, excluding the store root.
	 */
	private void getAllPks(Collection<ESPK> pks, EntityStore es, ESPK pk) {
		// The root itself is skipped, but its children are still walked.
		if (! pk.equals(es.getRootPK())) pks.add(pk);
		Collection<ESPK> childPks = es.listChildren(pk,null);
		for (ESPK childPk: childPks) {
			getAllPks(pks,es,childPk);
		}
	}
}
