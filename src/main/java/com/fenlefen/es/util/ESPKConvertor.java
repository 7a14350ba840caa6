/*
 * Rewrites an entity's hard reference values in place, passing each one through the subclass's
 * convert method. Soft refs, null references and keys that are already PortableESPK are left
 * untouched. Entities whose type does not allow references are skipped entirely.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;

import java.util.List;

/**
 * This class converts all reference values in an entity from one
 * PKFactory style to another.
 */
public abstract class ESPKConvertor {
    
	public abstract ESPK  convert(EntityStore es, ESPK in);
	
	public final void convertReferences( final EntityStore s, Entity e) throws EntityStoreException {
    	if ( e.getType().allowsReferences() ) {
    		for ( Field f : e.getReferenceFields()) {
    			FieldType t = f.getType();
    			if (t.isSoftRefType() ) {
    				// soft refs are left unconverted
    				continue;
    			}
    			List<Value> vlist = f.getValueList();
    			for (int i=0; i < vlist.size(); i++) {
    				ESPK ref = vlist.get(i).getRef();
    				if ( !EntityStore.ES_NULL_PK.equals(ref) && !(ref instanceof PortableESPK) ) {
    					vlist.set(i,  new Value( convert(s, ref) ) );
    				}
    			}
    			// Stores the edited list back into the field; this happens for every hard
    			// reference field, even when no value changed.
    			f.setValues(vlist);
    		}
    	} 
	}
	

}
