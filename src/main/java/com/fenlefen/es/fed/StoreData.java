/*
 * Read-only view of a store's raw bytes, CIKey version and store ID.
 */
package com.fenlefen.es.fed;

public class StoreData {
    protected byte[] esData;
    protected CIKey version;
    protected String storeID;
    
    public byte[] getData() { return esData; }
    public CIKey getVersion() { return version; }

    public String getStoreID(){ return storeID; }
}
