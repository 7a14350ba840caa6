/*
 * Service provider that answers for any URL starting with FederatedEntityStore.SCHEME and returns
 * null for every other URL.
 */
package com.fenlefen.es.fed;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 This is the service provider class for configuring federated entity store 

 */
public class FederatedEntityStoreProvider extends EntityStoreProvider {

	/**
	 * Never filled in this class, so federated URLs report no connection credentials, and each
	 * matching call returns this same instance.
	 */
	private static final Collection<String> connectionCredentials = new ArrayList<String>();

        public EntityStore createStoreForURL(String url){
            if(url.startsWith(FederatedEntityStore.SCHEME))
                return new FederatedEntityStore();
            return null;
        }

        public Collection<String> getConnectionCredentialsForURL(String url){
            if(url.startsWith(FederatedEntityStore.SCHEME))
                return connectionCredentials;
            return null;
        }

}
