/*
 * Reads and writes an XML configuration of store types, stores and assemblies, and keeps them in
 * three maps keyed by type name, store ID and assembly ID. load clears every map and then calls
 * update, which parses the document recursively: storeType, store and assembly elements become
 * objects, and any other element is descended into. Elements are handled in document order, so an
 * assembly's stores must already be parsed or an Error is thrown, and a store whose type is not
 * yet known gets a null type. save writes types, then stores, then assemblies, which is the order
 * parsing needs. Store creation and deletion go through the StoreFactory given to setStoreFactory.
 */
package com.fenlefen.es.fed.assembly;

import com.fenlefen.common.xml.SecureXML;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class is responsible for parsing and persisting
 * assembly management information. This class also provides
 * an interface to simple pojo's containing information about 
 * assemblies
 *
 * 
 */
public class StoreManager {

    public StoreManager(){}
    
    /**
     * Environment variables in the URL are expanded before it is opened, and any failure while
     * opening or parsing is rethrown as an Error.
     */
    public StoreManager(String url){
        try{
            url = Store.expand(url);
            URL u = new URL(url);
            load(u.openStream());
        }catch (Throwable e){
            throw new Error("Couldn't load the assembly info",e);
        }
    }

    public StoreManager(byte[] bytes){
        load(new ByteArrayInputStream(bytes));
    }

    /**
     * Required by createNewStore, createDuplicateStore and deleteStore, which call the factory
     * directly.
     */
    public void setStoreFactory(StoreFactory f){
        this.factory=f;
    }
    
    private static final String STORE_TYPE="storeType";
    private static final String STORE="store";
    private static final String ASSEMBLY="assembly";
    private static final String CONF = "configuration";

    /**
     * Created lazily by initBuilder and reused by every later parse.
     */
    private DocumentBuilder builder;

    // store types by name
    private Map<String,StoreType> storeTypes = new HashMap<String,StoreType>();

    private Map<String,Store> stores = new HashMap<String,Store>();

    // assemblies by id
    private Map<String,Assembly> assemblies = new HashMap<String,Assembly>();
    
    /**
     * activeAssembly is the object that asId resolves to; it is null when no assembly has that ID,
     * while asId keeps the requested ID.
     */
    private Assembly activeAssembly;
    private String asId;
    private StoreFactory factory;
    
    private void initBuilder() throws ParserConfigurationException {

        if(builder==null){
            DocumentBuilderFactory f = SecureXML.createDocumentBuilderFactory();
            // Namespace awareness is needed because getChildren and parse match on getLocalName,
            // which is null for nodes from a parser that is not namespace aware.
            f.setNamespaceAware(true);
            f.setValidating(false);
            builder = f.newDocumentBuilder();
        }
    }
    
    /**
     * Merges into the current maps without clearing them; an entry whose key is already present is
     * replaced. Any failure is printed and rethrown as an Error, and the stream is closed in every
     * case.
     */
    public void update(InputStream is){
        try{
            initBuilder();
            Document manifest = builder.parse(is);
            Element node = manifest.getDocumentElement();
            parse(node);
            // Resolved only after the whole document is parsed, so an activeAssembly attribute
            // that appears before its assembly still finds it.
            if(asId!=null){
                activeAssembly = getAssembly(asId);
            }
        }catch (Throwable e){
        	e.printStackTrace();
            throw new Error("Couldn't parse config for ConfigurationManager",e);
        }finally{
            try{
                if(is!=null){
                    is.close();
                }
            }catch (Throwable t){
                throw new Error("Couldn't close config file");
            }
        }
    }
    
    /**
     * Resets all state first so that nothing from an earlier document survives.
     */
    public void load(InputStream is){
        storeTypes.clear();
        stores.clear();
        assemblies.clear();
        activeAssembly=null;
        this.asId=null;
        update(is);
    }

    /**
     * getElementsByTagName searches every descendant, not only direct children, so this returns
     * the first match in document order, or null when there is none.
     */
    private Element getChild(Element n, String name) {
        return (Element)n.getElementsByTagName(name).item(0);
    }

    private List<Element> getChildren(Element n) {
        return getChildren(n,null);
    }

    /**
     * Only direct element children are returned; a null name matches any element, and matching
     * uses the local name, so prefixes are ignored.
     */
    private List<Element> getChildren(Element n,String name) {
        List<Element> els = new ArrayList<Element>();
        NodeList l = n.getChildNodes();
        for(int i=0;i<l.getLength();i++){
            Node nd = l.item(i);
            if(Node.ELEMENT_NODE==nd.getNodeType() && (name==null || name.equals(nd.getLocalName()))){
                els.add((Element)nd);
            }
        }
        return els;
    }
    
    private StoreType parseStoreType(Element node){
            String tn = node.getAttribute("name");
            List<BranchPoint> bps = new ArrayList<BranchPoint>();
            // Each child element, whatever its tag, is one branch point: the text of its first
            // node descendant is the key, and the name attributes of its componentType children
            // form the type set, so a node of /a/b with one componentType X gives
            // BranchPoint("/a/b",{X}).
            for(Element e:getChildren(node)){
                Element kn  = getChild(e,"node");
                // A branch point whose node element is missing or empty fails here, and update
                // turns that failure into an Error.
                String key = kn.getChildNodes().item(0).getNodeValue();
                Set<String> types = new HashSet<String>();
                for(Element ct:getChildren(e,"componentType")){
                    types.add(ct.getAttribute("name"));
                }
                bps.add(new BranchPoint(key, types));
        }
            return new StoreType(tn,bps);
    }
    
    /**
     * This method is tolerant of any undefined XML elements, provided those elements
     * don't contain other elements or data that is necessary to the operation
     * of the configuration Manager. If the use of unknown elements obscures
     * actual required data, that data will be ignored by the system.
     *
     * @param node The Element expected to be interpreted by this element.
     */
    private void parse(Element node){
        String name = node.getLocalName();
        // This check is outside the else-if chain, so a configuration element sets asId and then
        // still reaches the final branch, which parses its children.
        if(CONF.equals(name)){
            asId=node.getAttribute("activeAssembly");
        }
        
        if(STORE_TYPE.equals(name)){
            StoreType st = parseStoreType(node);
            storeTypes.put(st.typeName, st);
        }else if(STORE.equals(name)){

            String tn = node.getAttribute("type");
            String id = node.getAttribute("id");
            String n = getContents(node,"name");
            String d = getContents(node,"description");
            
            Properties props = new Properties();
            Element credentials = getChild(node,"connectionCredentials");
            // Every element child counts as a credential: its name attribute is the key and its
            // first child node's value is the value.
            if(credentials!=null) for(Element e:getChildren(credentials)){
                String pn = e.getAttribute("name");
                String val = e.getChildNodes().item(0).getNodeValue();
                props.put(pn, val);
            }
            // The Store constructor throws IllegalArgumentException unless a url credential is
            // present; a later store with the same id replaces the earlier one.
            stores.put(id,new Store(storeTypes.get(tn),n,id,d, props));
        }else if(ASSEMBLY.equals(name)){
            String id = node.getAttribute("id");
            String n  = getContents(node,"name");
            String desc  = getContents(node,"description");
                
                Set<Store> sts = new HashSet<Store>();
                for(Element comp:getChildren(node,"component")){
                    String storeID = comp.getAttribute("id");
                    Store s = stores.get(storeID);
                    // A component that names an unparsed store stops the whole load; duplicate
                    // components collapse in the set, and the Assembly constructor also rejects a
                    // set with no PrimaryStore type.
                    if(s==null) throw new Error("Assembly ["+id+"] has a reference to a store that doesn't exist ["+storeID+"]");
                    sts.add(stores.get(comp.getAttribute("id")));
                }
                assemblies.put(id, new Assembly(id,n,desc,sts));
        }else{
        	// Unrecognised elements are walked into, so the known elements may sit at any depth
        	// beneath wrappers.
        	for(Element child:getChildren(node)){
        		parse(child);
        	}
        }
    }
    
    /**
     * Returns the empty string when the element is absent or has no children; otherwise it returns
     * the value of the first child node only.
     */
    private String getContents(Element node,String name){
        String n = "";
        Element nn = getChild(node,name);
        if(nn!=null){
            NodeList l = nn.getChildNodes();
            if(l.getLength()>0){
                n=l.item(0).getNodeValue();
            }
        }
        return n;
    }
    
    /**
     * Writes UTF-8 and closes the writer, which also closes the given stream; types use their
     * natural order, stores use Store.COMPARATOR, and assemblies use their natural order, so the
     * output order is fixed. Any failure becomes an Error.
     */
    public void save(OutputStream os){
        Writer w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(os,StandardCharsets.UTF_8));
            w.write("<configuration");
            if(activeAssembly!=null){
                w.write(" activeAssembly='");
                    w.write(activeAssembly.id);
                w.write("'");
            }
            w.write(">\n");

                for(StoreType t:new TreeSet<StoreType>(storeTypes.values())){
                    t.writeXML(w);
                }
                TreeSet<Store> sortedStores = new TreeSet<Store>(Store.COMPARATOR);
                sortedStores.addAll(stores.values());
                for(Store s:sortedStores) {
                    s.writeXML(w);
                }
                for(Assembly a:new TreeSet<Assembly>(assemblies.values())) {
                    a.writeXML(w);
                }
            w.write("</configuration>\n");
            w.close();
        }catch (Throwable t){
            throw new Error("Couldn't serialize configuration");
        }finally{
            try{
                if(w!=null)
                    w.close();
            }catch (IOException ioe){
                throw new Error("Couldn't close configuration file");
            }
        }
    }
    
    public Assembly getActiveAssembly(){
        return activeAssembly;
    }
    
    /**
     * An unknown id leaves activeAssembly null but keeps asId, so a later update can still resolve
     * it.
     */
    public void setActiveAssembly(String id){
        this.asId = id;
        this.activeAssembly = assemblies.get(id);
    }

    /**
     * Uses Set.equals, so the match depends on Store equality; when several assemblies match, the
     * one found first in hash-map iteration order is returned.
     */
    public String getAssemblyForStores(Set<Store> componentStores){
        for(Assembly a:assemblies.values()){
            if(componentStores.equals(a.componentStores)) return a.id;
        }
        return null;
    }
    
    public Map<String,StoreType> getStoreTypes(){
        // Returns a shallow copy, so adding to or removing from the result leaves the manager
        // unchanged.
        return new HashMap<String, StoreType>(storeTypes);
    }
    
    public StoreType getStoreType(String type){
        return storeTypes.get(type);
    }
    
    public Set<Store> getStores(StoreType t){
        Set<Store> stores = new HashSet<Store>();
        for(Store s:this.stores.values()){
            // t must be non-null, since equals is called on it.
            if(t.equals(s.type)) stores.add(s);
        }
        return stores;
    }
    
    public Store getStore(String id){
        return stores.get(id);
    }


    public void addStore(Store s){
        // Unlike parsing, which overwrites, adding a duplicate id is rejected here.
        if(stores.containsKey(s.id)){
            throw new IllegalArgumentException("Cannot add store - id '"+s.id+"' already exists");
        }
        stores.put(s.id,s);
    }

    public void addAssembly(Assembly a){
        if(assemblies.containsKey(a.id)){
            throw new IllegalArgumentException("Cannot add assembly - id already exists");
        }
        assemblies.put(a.id,a);
        // Links the assembly back to this manager; assemblies built by parse are stored without
        // this link.
        a.setStoreManager(this);
    }
    
    public void removeAssembly(String id){
        // id must name an existing assembly, because the lookup result is dereferenced; removing
        // the active assembly clears activeAssembly but leaves asId.
        Assembly a = assemblies.get(id);
        if(a==activeAssembly) activeAssembly=null;
        assemblies.remove(a.id);
        a.setStoreManager(null);
    }

    public void deleteStore(String id){
        // The store leaves the map before the factory is asked to delete it; an unknown id hands
        // null to the factory.
        factory.deleteStore(removeStore(id));
    }
    
    public Store removeStore(String id){
        // TODO check for assemblies using this
            return stores.remove(id);
    }
    
    public Collection<Assembly> getAssemblies() {
        // A live view of the map, so later adds and removes show through it.
        return assemblies.values();
    }

    public Assembly getAssembly(String id){
        return assemblies.get(id);
    }

    public Set<Store> getStores(){
        return new HashSet<Store>(stores.values());
    }

    public Store createNewStore(String id,String type,String name,String desc){
        StoreType st = getStoreType(type);
        if(st==null) throw new IllegalArgumentException("Unknown store type: "+type);

        // The type is checked first so the factory always gets a known StoreType; a null result
        // from the factory is returned but not recorded.
        Store s  = factory.createNewStore(id,getStoreType(type),name,desc);
        if(s!=null) stores.put(id, s);
        return s;
    }

    public Store createDuplicateStore(String storeID,String origStoreID,String name,String description){
        // An unknown origStoreID passes null to the factory as the original.
        Store orig = stores.get(origStoreID);
        Store s = factory.createDuplicateStore(storeID,orig,name,description);
        if(s!=null) stores.put(storeID, s);
        return s;
    }
    
    /**
     * Appends a random UUID to the type, so type ldap gives "ldap-" followed by 36 characters.
     */
    public static final String generateStoreID(String type){
        return type+"-"+UUID.randomUUID().toString();
    }
    
    /**
     * In-memory form of save, using the same layout that the byte-array constructor reads.
     */
    public byte[] save(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        save(bos);
        return bos.toByteArray();
    }

    public Set<String> getStoreIDs(){
        Set<String> ids = new HashSet<String>();
        ids.addAll(stores.keySet());
        return ids;
    }

    public Set<String> getAssemblyIDs(){
        Set<String> ids = new HashSet<String>();
        ids.addAll(assemblies.keySet());
        return ids;
    }

    /**
     * Parses a standalone storeType document without registering it; pass the result to
     * addStoreType to keep it.
     */
    public StoreType parseStoreType(byte[] data){
        try {
            initBuilder();
            Document manifest = builder.parse(new ByteArrayInputStream(data));
            Element node = manifest.getDocumentElement();
            return parseStoreType(node);
        }catch (Throwable t){
            throw new Error("Couldn't parse store type",t);
        }
    }
    
    public void addStoreType(StoreType t){
        // Redefinition is rejected with an Error, not an IllegalArgumentException.
        if(storeTypes.containsKey(t.typeName)){
            throw new Error("Cannot redefine storeType "+t.typeName);
        }
        storeTypes.put(t.typeName,t);
    }
    
    /**
     * Removes the StoreType with the specified name
     * If the store type does not exist, null will be returned, otherwise the
     * deleted type will be returned
     * @param typeName the name of the type to remove
     * @return the StoreType that was deleted, or null if there was no such type
     */
    public StoreType removeStoreType(String typeName) {
        // Stores that already hold this type keep their reference to it.
        return storeTypes.remove(typeName);
    }
}
