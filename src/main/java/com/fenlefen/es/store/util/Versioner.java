/*
 * Reads and writes the "version", "productKey" and "typerepoVersion" string fields of the one
 * ESConfiguration entity that sits directly under the store root. Getters go through getValue,
 * which finds that entity with getESConfig and returns null when either the entity or the field is
 * missing. Setters use the same lookup, then write the field back with updateEntity, or return
 * false without writing when no single entity is found. getTyperepoVersionBase works on a version
 * string alone and needs no store.
 */
package com.fenlefen.es.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the ESConfiguration type to find the version String associated 
 * with an EntityStore
 */
public final class Versioner {
	
	private static final Logger logger = LoggerFactory.getLogger(Versioner.class);
	
	/**
	 * Patch versions made on previous patches may append this separator.
	 */
	public final static String PATCH_SEPARATOR = "-";

	// Utility class: private constructor
	private Versioner() {
	}
	
	public static String getVersion(EntityStore store) {
		return getValue(store, "version");
	}

	public static String getTyperepoVersion(EntityStore store) {
		// A null here covers both a missing field and a missing or ambiguous ESConfiguration, so
		// either case reads as "0.0.0".
		String esVersion = getValue(store, "typerepoVersion");
		if (esVersion == null)
			esVersion = "0.0.0"; // initial version
		return esVersion;
	}
	
	public static String getProductKey(EntityStore store) {
		return getValue(store, "productKey");
	}
	
	/**
	 * Shared helper that gets the values of "version", "productKey" and
	 * "typerepoVersion".
	 */
	private static String getValue(EntityStore store, String key) {
		Entity entity = getESConfig(store);
		// The containsKey check makes a config without the field return null instead of reading an
		// absent value.
		if ((entity != null) && (entity.containsKey(key))) {
			return entity.getStringValue(key);
		}
		return null;
	}

	/**
	 * Tries to locate and return the ESConfiguration entity for the specified
	 * EntityStore.
	 */
	private static Entity getESConfig(EntityStore store) {
		try {
			EntityType esConfigType = store.getTypeForName("ESConfiguration");
			ESPK root = store.getRootPK();
			Collection<ESPK> keys = store.listChildren(root, esConfigType);
			// Zero matches and several matches are treated alike, so two ESConfiguration children
			// log an error and make every getter return null and every setter return false.
			if (keys.size() != 1) {
				logger.error(String.format("Bad number of ESConfigurations found: %d", keys.size()));
				return null;
			}
			
			return store.getEntity(keys.iterator().next());
		} catch (UnknownTypeException ute) {
			logger.info("Unknown type 'ESConfiguration' - version not available");
			return null;
		}
	}
	
	public static boolean setVersion(EntityStore store, String version) {
		Entity conf = getESConfig(store);
		if (conf != null) {
			conf.setStringField("version", version);
			// The field change counts only once updateEntity writes it to the store.
			store.updateEntity(conf);
			logger.info(String.format("Set the entity store version to be %s", version));
			return true;
		} else {
			logger.info("Version has not been set, as couldn't locate the ESConfiguration type");
			return false;
		}
	}
	
	public static boolean setProductKey(EntityStore store, String productKey) {
		Entity conf = getESConfig(store);
		if (conf != null) {
			conf.setStringField("productKey", productKey);
			store.updateEntity(conf);
			logger.info(String.format("Set the entity store productKey to be %s", productKey));
			return true;
		} else {
			logger.info("Product Key has not been set, as couldn't locate the ESConfiguration type");
			return false;
		}
	}
	
	public static boolean setTyperepoVersion(EntityStore store, String typerepoVersion) {
		Entity conf = getESConfig(store);
		if (conf != null) {
			conf.setStringField("typerepoVersion", typerepoVersion);
			store.updateEntity(conf);
			logger.info(String.format("Set the typerepo version to be %s", typerepoVersion));
			return true;
		} else {
			logger.info("Typerepo version has not been set, as couldn't locate the ESConfiguration type");
			return false;
		}
	}

	public static String getTyperepoVersionBase(String typerepoVersion) {
		// Keeps the text before the first "-", so "7.5.3-2" gives "7.5.3", while a version with no
		// separator comes back whole.
		return typerepoVersion.split(PATCH_SEPARATOR)[0];
	}
}
