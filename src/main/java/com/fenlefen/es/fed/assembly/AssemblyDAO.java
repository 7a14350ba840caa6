package com.fenlefen.es.fed.assembly;

/**
 * Also a StoreFactory, so the same backend persists assemblies and creates or deletes stores.
 */
public interface AssemblyDAO extends StoreFactory {

    /**
     * Loads store manager information from the implementing store, into the store
     * manager.
     * @param loadInto the StoreManager to load the stored information into
     */
    void load(StoreManager loadInto);

    /**
     * Saves the assembly information from the StoreManager into the datastore
     */
    void save(StoreManager saveFrom);
}
