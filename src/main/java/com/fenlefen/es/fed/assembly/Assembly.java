package com.fenlefen.es.fed.assembly;

import com.fenlefen.common.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents a logical grouping of stores that can be treated as
 * a whole. The configuration for all stores included in an assembly must be
 * equivalent -- and this will be checked by the federation component
 * to verify that all stores have a consistent configuration.
 *
 * 
 */
public class Assembly extends AssemblyComponentImpl {
	public final Store primaryStore;
	/**
	 * These component stores are included in the composite entity store
	 */
	public final Set<Store> componentStores;
        private StoreManager storeManager;
        
        /**
         * The set is kept by reference and may not contain null. It must hold a store of type
         * "PrimaryStore"; with several, the first found in iteration order is used.
         */
        public Assembly(String id,String name,String desc,Set<Store> componentStores){
            
            super(id,name,desc);
            if(componentStores.contains(null))throw new IllegalArgumentException("Assembly ["+id+"] Component Stores cannot contain null");
            this.componentStores = componentStores;
            primaryStore = validate();
        }

        /**
         * Builds a one-store assembly, so the given store must itself be of type "PrimaryStore",
         * or an IllegalArgumentException is thrown.
         */
        public Assembly(String id,String name,String desc,Store primaryStore){
            super(id,name,desc);
            componentStores = new HashSet<Store>();
            componentStores.add(primaryStore);
            this.primaryStore = validate();
        }
        
        /**
         * Fails with IllegalArgumentException when no member store has the type "PrimaryStore".
         */
        private Store validate(){
            Store s = getStoreForType("PrimaryStore");
            if(s==null) throw new IllegalArgumentException("Primary store cannot be null");
            return s;
        }

    public void writeXML(Writer w)throws IOException {
        w.write(" <assembly id='");w.write(id); w.write("'>\n");
		w.write("  <name>");w.write(XMLUtil.escape(name)); w.write("</name>\n");
        w.write("  <description>");w.write(XMLUtil.escape(description)); w.write("</description>\n");
        // Sorting with Store.COMPARATOR makes the component order in the output independent of set
        // iteration order.
        Set<Store> sortedStores = new TreeSet<Store>(Store.COMPARATOR);
        sortedStores.addAll(componentStores);
        for(Store s:sortedStores) {
            w.write("  <component id='");w.write(s.id);w.write("'/>\n");
        }
        w.write(" </assembly>\n");
    }

    /**
     * Returns the first member whose type name matches, or null if none does. With several matches
     * the choice follows set iteration order.
     */
    public Store getStoreForType(String type){
        for(Store s:componentStores){
            if(s.type.typeName.equals(type)) return s;
        }
        return null;
    }

    /**
     * Indicates whether or not this assembly is equivalent to the specified
     * assembly. Two assemblies are equivalent if they contain the same set
     * of store uuids.
     * @param other the assembly to compare with
     * @return true if other is equivalent to this assembly.
     */
    public boolean equivalent(Assembly other){
        if(other == null) return false;
        // The primary stores must also have the same ID, not just the same member set.
        if(!primaryStore.id.equals(other.primaryStore.id))return false;
        
        Set<String> myStores = new HashSet<String>();
        Set<String> otherStores = new HashSet<String>();
        for(Store s:componentStores) myStores.add(s.id);
        for(Store s:other.componentStores)otherStores.add(s.id);
        // Only store IDs are compared, so different Store objects with equal IDs count as the same
        // member.
        return myStores.equals(otherStores);
    }
    
    public Store getStoreForID(String storeID){
        for(Store s:componentStores){
            if(s.id.equals(storeID)) return s;
        }
        return null;
    }


    public StoreManager getStoreManager(){
        return storeManager;
    }
    
    public void setStoreManager(StoreManager sm){
        storeManager=sm;
    }
}
