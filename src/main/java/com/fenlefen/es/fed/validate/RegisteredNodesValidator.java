/*
 * Checks that a registered federated store resolves each portable key it lists to a local entity,
 * and adds each resolved key to its entry-point list. It needs no peer nodes and stops at the
 * first key that does not resolve.
 */
package com.fenlefen.es.fed.validate;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.fed.ConfigurationValidator;
import com.fenlefen.es.fed.FSInfo;
import com.fenlefen.es.xes.PortableESPK;

public class RegisteredNodesValidator implements ConfigurationValidator {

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
		for( PortableESPK pk: fsi.ppks) {
			ESPK e = EntityStoreDelegate.getEntityForKey(fsi.store, pk);
			if( e==null ) 
				throw new EntityStoreException("Bad Registration : "+fsi+" doesn't provide entities from "+pk);
			// Keys resolved before a failing key stay in entryPointPKs.
			fsi.entryPointPKs.add( e );
		}
	}

}
