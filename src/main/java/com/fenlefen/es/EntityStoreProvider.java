package com.fenlefen.es;

import java.util.Collection;

/**
 * Builds stores and reports connection credentials for a source URL.
 */
public abstract class EntityStoreProvider
{
   /**
    Returns a store for the given URL.
    */
   public abstract EntityStore createStoreForURL(String src);
   public abstract Collection<String> getConnectionCredentialsForURL(String src);
}
