/*
 * Reports soft-reference links between the entity types of the stores in a federated
 * configuration's active assembly. The constructor loads the configuration, connects to each
 * component store, and walks that store's type tree through process. This fills storeTypes with
 * one map per store type and allTypes with every type seen. It then prints, for each source store
 * type and each destination store type, the sorted soft-reference fields that point at a type held
 * by the destination. Any failure is printed as a stack trace and ends the report.
 */
package com.fenlefen.es.fed.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.fed.assembly.Assembly;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.fed.assembly.StoreType;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class LinkAnalyser {

	/**
	 * Maps a store type name to that store's types by name; a type maps to itself only if it is
	 * concrete and has a soft-reference field, and to null otherwise.
	 */
	Map<String,Map<String,EntityType>> storeTypes = new HashMap<String,Map<String,EntityType>>();
	/**
	 * Every type seen in any store, used to find the key fields of a link's target type.
	 */
	Map<String,EntityType> allTypes = new HashMap<String,EntityType>();
	
	public LinkAnalyser(String url, OutputStream out, Set<String> targetStoreTypes ) {
		File fed = new File(url);
		PrintWriter pw = new PrintWriter(out);
		
		try {
			StoreManager sm = new StoreManager();
			sm.load(new FileInputStream(fed));
			Assembly a = sm.getActiveAssembly();

			String version = "?";
			for ( Store s : a.componentStores ) {
				Map<String,EntityType> types = new HashMap<String,EntityType>();
				// The store's URL is resolved against the configuration file's directory and then
				// turned into a file URL string.
				String curl = new File(fed.getParent(), s.getURL()).toURI().toURL().toString();
				EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(curl);
				es.connect(curl, new Properties() );
				process(s.type, es.getBaseType(), types, es );
				storeTypes.put(s.type.typeName, types);

				// Read from each store in turn, so the version printed is the one from the last
				// store processed.
				Entity e =  EntityStoreDelegate.getEntity( es, "/[ESConfiguration]");
				version = e.getStringValue("version");
			}
			
			pw.println("Link Analyser (" + this.getClass().getCanonicalName() + ")");
			pw.println("Date:    " + new Date() );
			pw.println("URL:     " + url );
			pw.println("Version: " + version );
			
			for ( String st : storeTypes.keySet() ) {
				pw.println();
				pw.println("Outbound Links from '" + st + "'");

				pw.println("------------------------------");

				for ( String dest : storeTypes.keySet() ) {
					Map<String,EntityType> dts = storeTypes.get(dest);
					Set<String> links = new TreeSet<String>();

					// An empty target set means every destination is reported.
					if ( targetStoreTypes.size() > 0 && !targetStoreTypes.contains( dest )) {
						continue;
					}

					for ( EntityType et : storeTypes.get(st).values() ) {
						if ( et == null ) continue;
						for ( String field : et.getAllFieldNames() ) {
							FieldType ft = et.getFieldType(field);
							String refType = ft.getRefType();
							Object cardinality = ft.getCardinality();
							// containsKey also matches the null entries, so a destination counts
							// every type in its store, not just the types with soft references.
							if ( ft.isSoftRefType() && dts.containsKey(refType) ) {

								EntityType t = allTypes.get(refType);
								String keyfields = "";
								for ( String kf : t.getKeyFieldNames() ) 
									keyfields += kf + ",";
								// Drops the trailing comma, e.g. "id,name," becomes "id,name". A type
								// without key fields has none.
								if ( keyfields.length() > 0 ) keyfields = keyfields.substring( 0, keyfields.length()-1);

								links.add(" " + et + ":" + field + "[" + cardinality + "] -> " + refType + ":" + keyfields);
							}
						}	
					}


					if ( links.size() > 0 ) {

						pw.println();
						pw.println(" To " + dest);
						pw.println(" ----------");

						for ( String s : links ) {
							pw.println( s );
						}
					}
				}
				pw.flush();	
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	private void process(StoreType storeType, EntityType t, Map<String,EntityType>types,  EntityStore es ) throws Throwable {
		for ( String st : es.getSubtypes(t.getName())) {
			EntityType stype = es.getTypeForName(st);
			if ( !stype.isAbstract() )   {
				for ( String field : stype.getAllFieldNames() ) {
					if ( stype.getFieldType(field).isSoftRefType() ) {
						types.put(stype.getName(), stype );
					}
				}
			}
			// Types without a soft reference are recorded as null so the destination check still
			// finds them; the source loop skips these nulls.
			if ( !types.containsKey(stype.getName()) ) types.put(stype.getName(), null );
			allTypes.put(stype.getName(), stype );
			
			// Depth-first recursion into each subtype, starting below the store's base type, which
			// is itself never added.
			process( storeType, stype, types, es );
		}
	}

	public final static void usage() {
		String name = LinkAnalyser.class.getCanonicalName();
		System.out.println("Usage: " + name + " <fedstore manifest file> [ targetStore... ]");
		System.out.println("e.g.   " + name + " F:/staging/images/apiserver/conf/fed/configs.xml");
	}
	
	/**
	 * args[0] is the configuration path; any further arguments name destination store types.
	 */
	public final static void main(String [] args) {
		if ( args.length >= 1 ) {
			
			Set<String> targetStores = new HashSet<String>();
			for ( int i = 1; i < args.length; i++ ) 
				targetStores.add(args[i]);
			new LinkAnalyser(args[0], System.out, targetStores);
		} else {
			usage();
		}
	}
}
