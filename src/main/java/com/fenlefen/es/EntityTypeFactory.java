/*
 * Creates EntityType instances bound to a TypeStore from an input stream, a DOM node or a string.
 */
package com.fenlefen.es;

import java.io.InputStream;

import org.w3c.dom.Node;

public interface EntityTypeFactory
{
    public EntityType create(TypeStore es, InputStream is) throws EntityStoreException;
    public EntityType create(TypeStore es, Node rootElement) throws EntityStoreException;
    public EntityType create(TypeStore es, String type) throws EntityStoreException;
   
}
