package com.fenlefen.es.fed;

/**
 Represents the unique ID and version of a configuration item 

 <p>A configuration item is a set of components that are versioned
 together - e.g.: Sites, Services, User Repositories, etc...</p>
 
 */
public class CIKey {

    protected String cfgID;
    protected int version;
    
    public String getConfigurationID() { return cfgID; }
    public int getVersion() { return version; }

    public void setConfigurationID(String cfgID){
        this.cfgID=cfgID;
    }
   
    public void setVersion(int version){
        this.version=version;
    }
    
    /**
     * Equality needs the same configuration ID and version; the ID must be set on both keys,
     * because a null cfgID on either side throws NullPointerException.
     */
    public boolean equals(Object other){
        if(other instanceof CIKey){
                return (((CIKey)other).cfgID.equals(this.cfgID)) && (((CIKey)other).version==this.version);
        }else return false;
    }
    
    public int hashCode(){
        // Hashes the version's decimal text, so version 3 contributes "3".hashCode(). This stays
        // consistent with equals because both use cfgID and version.
        return cfgID.hashCode()+Integer.toString(version).hashCode();
    }
    
    public String toString(){
        return cfgID+":"+version;
    }
}
