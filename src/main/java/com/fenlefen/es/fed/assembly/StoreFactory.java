package com.fenlefen.es.fed.assembly;

/**
 *
 * This interface provides methods for the creation of new stores and assemblies.
 * Implementations of this interface will be able to create the underlying stores
 * and their corresponding configurations. By implementing this interface,
 * generic management tools can be built that will work with any datastore.
 *
 * 
 */
public interface StoreFactory {

    /**
     * Creates a new store
     * @param storeID the i.d. that the store will be bound to
     * @param type the type of the new store
     * @param name the friendly name of the new store
     * @param description the description of the new store
     * @return the new store
     */
    Store createNewStore(String storeID,StoreType type,String name,String description);

    /**
     * Creates a store with a new ID and name, based on the given store.
     */
    Store createDuplicateStore(String storeID,Store original,String name,String description);

    /**
     * Called by StoreManager.deleteStore after the store has been taken out of the manager's map.
     */
    void deleteStore(Store s);
}
