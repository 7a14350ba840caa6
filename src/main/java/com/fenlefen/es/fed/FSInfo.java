package com.fenlefen.es.fed;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.fed.assembly.BranchPoint;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 An internal class, not for the use of clients of this package -- describes
 federation information about a non-root provider 

 */
public class FSInfo {

        static final Logger logger = LoggerFactory.getLogger(FSInfo.class);
        
	/**
	 * a set of connection parameters used to create a connection to the provider
	 */
	public Properties credentials;
	/**
	 * The provider with which communication is done
	 */
	public EntityStore store;

        // the paths to the entry points to a non-root subtree.
        public Set<ESPK> entryPointPKs = new HashSet<ESPK>();
	
        // the store id
        public final String uuid;

        // the portable keys of the branch points
        public final Set<PortableESPK> ppks;

        public final String type;

	private Map<PortableESPK,BranchPoint> branchPoints = new HashMap<PortableESPK,BranchPoint>();
                
        /**
         * Resolves every branch point of the store type against this store and keys it by its
         * portable key. Construction fails unless each shorthand key finds exactly one entity
         * under the root.
         */
        public FSInfo(EntityStore fs,Store s) throws EntityStoreException{
            credentials = s.getExpandedConnectionCredentials();
            this.store = fs;
            this.uuid = s.id;
            this.type = s.type.typeName;
            ShorthandKeyFinder skf = new ShorthandKeyFinder(store);

            PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
            for(BranchPoint bp:s.type.forBranches){
                List<Entity> el = skf.getEntities(store.getRootPK(),bp.shorthandKey);

                // Zero matches or several matches both end construction with an Error, not an
                // EntityStoreException.
                if(el.size()!=1) throw new Error("Shorthand key must resolve to a unique entity for store at ["+getURL()+"] :  ["+bp.shorthandKey+"]");
                branchPoints.put(ppkf.createPortableESPK(store,el.iterator().next().getPK()),bp);
            }
            // ppks is a live view of branchPoints' key set, so it reflects the map after
            // construction.
            ppks = branchPoints.keySet();
        }

        /**
         * Determines whether or not the root node specified is an entry point
         * to a valid branch for the specified entity type.
         * @param branchPoint the branch point to check
         * @param t the entity type of the prospective child
         * @return true if the branch point accepts children of the type
         * @throws EntityStoreException
         */
        public boolean allowsRootChild(PortableESPK branchPoint,EntityType t) throws EntityStoreException{
                BranchPoint bp = branchPoints.get(branchPoint);
                // A key that is not a branch point, or a branch point with no listed child types,
                // accepts every type.
                if(bp == null || bp.forChildTypes.size()==0) return true;
                for(String tn:bp.forChildTypes){
				try {
					EntityType at  = store.getTypeForName(tn);
					// The first listed type that is an ancestor of t accepts it.
					if(at.isAncestorOfType(t)) return true;
				} catch (UnknownTypeException ute) {
					// An unknown type name in the branch point is logged and skipped, so the
					// remaining names are still checked.
					logger.error("Branchpoint misconfigured for node: '"+branchPoint.toShorthandString()+"' in store type: '"+type+"': Unknown Type: "+ute.getTypeName());
				}
		}
 
	        // Reached only when no listed type is known and an ancestor of t.
	        return false;
		}
        
        public String getURL(){
            return credentials.getProperty(FederatedEntityStore.PROP_URL);
        }

        public String toString(){
            return "["+getURL()+"]";
        }
        
        /**
         * Two infos are equal when they share the store uuid, whatever their credentials or store
         * object.
         */
        public boolean equals(Object other){
            if(other instanceof FSInfo)
                return uuid.equals(((FSInfo)other).uuid);
            else return false;
        }
        
        public int hashCode(){
            return uuid.hashCode();
        }
}
