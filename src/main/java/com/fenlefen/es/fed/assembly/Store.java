package com.fenlefen.es.fed.assembly;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.system.EnvExpand;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.TreeSet;

/**
 * This class represents a store that can be exposed in a federated entity store
 *
 * 
 */
public class Store extends AssemblyComponentImpl {

        final Properties connectionCredentials;
        public final StoreType type;
        
        /**
         * The credentials must contain a "url" entry, or an IllegalArgumentException is thrown.
         * The Properties object is kept by reference, so later changes by the caller show through.
         */
        public Store(StoreType t,String friendlyName,String id,String description,Properties connectionCredentials){
            super(id,friendlyName,description);
            if(!connectionCredentials.containsKey("url")) throw new IllegalArgumentException("Connection Credentials must contain a 'url' property");
            this.type=t;
            this.connectionCredentials = connectionCredentials;
        }

        public String toString(){
            return "Store: '"+name+"' ["+id+"] type: "+type.typeName+" ("+getURL()+")";
        }

     /**
      * Returns a properties object with all configuration data for this store
      * and with any environment variables fully expanded
      * @return a Properties object that can be used to create a connection to an
      * EntityStore
      */
     public Properties getExpandedConnectionCredentials(){
         return getProps(true);
     }

     /**
      * Returns a properties object with all of the information used to identify this
      * store - without environment variable expansion
      * @return a Properties object that can be used to create a connection to an
      * EntityStore without having expanded any environment variables
      */
     public Properties getUnexpandedConnectionCredentials(){
         return getProps(false);
     }

     /**
      * Each call returns a new Properties object, so callers can change it without affecting this
      * store. Only String values are passed through environment expansion; other values are copied
      * as they are.
      */
     private Properties getProps(boolean expand){
         Properties copy = new Properties();
         for(Object prop:connectionCredentials.keySet()){
             Object val = connectionCredentials.get(prop);
             if(val instanceof String){
                 String value = (String)val;
                 copy.put(prop, expand?expand(value):value);
             }else{
                 copy.put(prop, val);
             }
         }
         return copy;
     }

     
        public static String expand(String prop){
            return EnvExpand.envExpand(prop);
        }


    public void writeXML(Writer w) throws IOException{
        w.write(" <store id='");
            w.write(id);
        w.write("' type='");
		    w.write(type.typeName);
        w.write("'>\n");
        w.write("  <name>");w.write(XMLUtil.escape(name));w.write("</name>\n");
        w.write("  <description>");w.write(XMLUtil.escape(description));w.write("</description>\n");
        w.write("  <connectionCredentials>\n");
	{
            // Keys are written in sorted order so output is stable. Every key must be a String, or
            // the cast throws ClassCastException.
            for(Object key:new TreeSet<Object>(connectionCredentials.keySet())){
                w.write("   <credential name='"); w.write(XMLUtil.escape((String)key));w.write("'>");
                w.write(XMLUtil.escape(connectionCredentials.getProperty((String)key)));
                w.write("</credential>\n");
            }
        }
        w.write("  </connectionCredentials>\n");
        w.write(" </store>\n");
    }

    /**
     * Unlike the stored credentials, the URL is always returned with environment variables
     * expanded.
     */
    public String getURL(){
        return expand(connectionCredentials.getProperty("url"));
    }
}
