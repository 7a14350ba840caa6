/*
 * Implements EntityTypeFactory by passing each argument straight to the matching EntityTypeImpl
 * constructor, so any parsing, validation and EntityStoreException come from that constructor.
 */
package com.fenlefen.es;

import java.io.InputStream;

import org.w3c.dom.Node;

public class EntityTypeFactoryImpl implements EntityTypeFactory {
    
    public EntityType create(TypeStore es, InputStream is) throws EntityStoreException {
        return new EntityTypeImpl(es, is);
    }
    
    public EntityType create(TypeStore ts, Node rootElement) throws EntityStoreException {
        return new EntityTypeImpl(ts, rootElement);
    }
    
    public EntityType create(TypeStore ts, String type) throws EntityStoreException {
        return new EntityTypeImpl(ts, type);
    }

}
