/*
 * Creates a new FileStore for any URL that starts with "file:" and, for the same URLs, lists the
 * strict-import-schema credential key; both methods return null for every other URL.
 */
package com.fenlefen.es.provider.file;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is an extremely simple store provider that creates a FileStore for
 * file: URLs.
 *
 */
public class FileStoreProvider extends EntityStoreProvider {

	private static final Collection<String> connectionCredentials = new ArrayList<String>();
	
    static
    {
    	connectionCredentials.add(FileStore.PROP_STRICT_IMPORT_SCHEMA);
    }
    
    
    public EntityStore createStoreForURL( String url ) {
        // The prefix test is case-sensitive, so "file:/data/es.xml" gets a store but
        // "FILE:/data/es.xml" gets null.
        if (url.startsWith("file:"))
            return new FileStore();
        else return null;
    }


	public Collection<String> getConnectionCredentialsForURL(String url) {
		if (url.startsWith("file:")) return connectionCredentials;
		else return null;
	}




}
