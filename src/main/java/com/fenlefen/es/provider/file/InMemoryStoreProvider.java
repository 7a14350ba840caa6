/*
 * Creates an InMemoryStore for URLs beginning with the test:inmemory scheme and, for those URLs,
 * lists the four credential keys that InMemoryStore.connect reads: strict schema, flush on
 * disconnect, importer and initial data bytes. Both methods return null for other URLs.
 */
package com.fenlefen.es.provider.file;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Store provider for the test:inmemory scheme.
 * 
 */
public class InMemoryStoreProvider extends EntityStoreProvider {

	private static final Collection<String> connectionCredentials = new ArrayList<String>();

	static {
		connectionCredentials.add(InMemoryStore.PROP_STRICT_IMPORT_SCHEMA);
		connectionCredentials.add(InMemoryStore.PROP_FLUSH_ON_DISCONNECT);
		connectionCredentials.add(InMemoryStore.PROP_IMPORTER);
		connectionCredentials.add(InMemoryStore.PROP_DATA);
	}

	public EntityStore createStoreForURL(String url) {
		// This is a prefix match, so "test:inmemory" and "test:inmemory/extra" both get a store.
		if (url.startsWith(InMemoryStore.SCHEME)) {
			return new InMemoryStore();
		}
		return null;
	}

	public Collection<String> getConnectionCredentialsForURL(String url) {
		if (url.startsWith(InMemoryStore.SCHEME)) {
			return connectionCredentials;
		}
		return null;
	}
}
