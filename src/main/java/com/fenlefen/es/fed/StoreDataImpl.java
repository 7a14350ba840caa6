package com.fenlefen.es.fed;

/**
 *
 * A simple holder for the raw data of a store
 */
public class StoreDataImpl extends StoreData {

    /**
     * Sets only the ID and data, leaving version null; the array is kept as given.
     */
    public StoreDataImpl(String storeID,byte[] storeData){
        this.storeID=storeID;
        this.esData=storeData;
    }
}
