/*
 * Checks that each type in a federated store, from its base type down through every subtype, has
 * the same version as the type with the same name in the primary store. Types the primary store
 * lacks are not compared. A version comes from the constant _version field and is 0 when that
 * field is absent.
 */
package com.fenlefen.es.fed.validate;

import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.fed.ConfigurationValidator;
import com.fenlefen.es.fed.FSInfo;

public class TypeCompatibilityValidator implements ConfigurationValidator {

	/** 
	 * {@inheritDoc} 
	 * Returns empty array of peer FSInfos required 
	 */
	@Override
	public String[] requiresNodes() {
		return new String[] {};
	}

	/** {@inheritDoc} */
	@Override
	public void validate(FSInfo primaryStoreInfo, FSInfo fsi) throws EntityStoreException {
		EntityType t = fsi.store.getBaseType();
		validate( primaryStoreInfo, fsi, t );
	}

	private void validate(FSInfo primaryStoreInfo, FSInfo fsi, EntityType t) throws EntityStoreException {
		String typeName = t.getName();
		if( primaryStoreInfo.store.hasType(typeName)) {
			int ver = getVersion(t);
			int otherVer = getVersion(primaryStoreInfo.store.getTypeForName(typeName));
			// A type with no _version counts as 0, so it matches a primary type that also lacks
			// one but fails against version 2.
			if( otherVer!=ver )
				throw new EntityStoreException(
						"Type version mismatch "+primaryStoreInfo+
						" type: "+t.getName()+
						" version: "+otherVer+
						" != "+fsi+
						" version: "+ver);
		}
		// The walk continues even when the primary store lacks the type, so subtypes of an
		// unshared type are still checked.
		for( String st: fsi.store.getSubtypes(typeName)) {
			validate( primaryStoreInfo, fsi, fsi.store.getTypeForName(st) );
		}
	}

	private int getVersion(EntityType type) {
		int ver = 0;
		Field f = type.getConstantField("_version");
		if (f != null) {
			// Only the first value is parsed, and non-numeric data throws NumberFormatException.
			ver = Integer.valueOf(f.getValues()[0].getData());
		}
		return ver;
	}

}
