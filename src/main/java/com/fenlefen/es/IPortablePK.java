/*
 * Primary key carrying its parent key, a key string and the referenced entity's type name.
 */
package com.fenlefen.es;

public interface IPortablePK extends ESPK {
    IPortablePK getParentPK();
    String getEntityKeyString();
    String getTypeNameOfReferencedEntity();
}
