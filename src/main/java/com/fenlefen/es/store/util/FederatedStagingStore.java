package com.fenlefen.es.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * A staging store that holds a subset of the PKs of another store in memory.
 * All construction is delegated to {@link StagingStore}.
 */
public class FederatedStagingStore extends StagingStore {

	/**
	 * Copies the subtrees under rootPKS from origES, using the default export flags.
	 */
	public FederatedStagingStore(EntityStore origES, Set<ESPK> rootPKS) {
		super(origES, rootPKS);
	}

	/**
	 * The cast picks the Properties constructor, because a bare null would match both the Set and
	 * the Properties overloads.
	 */
	public FederatedStagingStore(EntityStore origES) {
		super(origES, (Properties)null);
	}

	public FederatedStagingStore(EntityStore origES, Properties props) {
		super(origES, props);
	}

	public FederatedStagingStore(EntityStore origES, Collection<ESPK> rootPKs, int flags) {
		super(origES, rootPKs, flags);
	}

	public FederatedStagingStore(InputStream is, Properties props) {
		super(is, props);
	}

	public FederatedStagingStore(InputStream is, Properties props, String inmemURL) {
		super(is, props, inmemURL);
	} 
}
