/*
 * Unchecked store failure that can carry the keys of the entities involved, so callers need not
 * declare it; getOffenders never returns null.
 */
package com.fenlefen.es;

import com.fenlefen.es.util.ESPKCollection;

import java.util.Collection;

public class EntityStoreException extends RuntimeException {
    
    private Collection<ESPK> offenders;
    
    public EntityStoreException(String message) {
        super(message);
    }
    
    public EntityStoreException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public EntityStoreException(String message, Collection<ESPK> offenders) {
        super(message);
        this.offenders = offenders;
    }
    
    public EntityStoreException(String message, ESPK... offenders) {
        super(message);
        this.offenders = new ESPKCollection(offenders);
    }
    
    public Collection<ESPK> getOffenders() {
        // Both message-only constructors and a null collection end up here, giving the shared
        // empty collection.
        if (offenders == null) return ESPKCollection.EMPTY_ESPK_COLLECTION;
        return offenders;
    }
    
}
