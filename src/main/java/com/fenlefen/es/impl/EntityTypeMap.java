/*
 * Holds entity types by their name in a HashMap with no synchronization, so callers sharing an
 * instance must coordinate access. Adding a type replaces any earlier type with the same name.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.EntityType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class EntityTypeMap {

  protected HashMap<String, EntityType> nameToTypeMap = new HashMap<String, EntityType>();

  public void reset() {
    nameToTypeMap.clear();
  }
  
  /**
   * Returns only direct subtypes, matched by the name of each type's immediate supertype, in no
   * set order; an unknown name gives an empty array.
   */
  public String[] getSubtypeNames(String superType) {
    Iterator<EntityType> it = nameToTypeMap.values().iterator();
    Vector<String> v = new Vector<String>();
    while (it.hasNext()) {
      EntityType t = it.next();
      EntityType st = t.getSuperType();
      if (st != null && st.getName().equals(superType)) {
        v.addElement(t.getName());
      }
    }
    return v.toArray(new String[v.size()]);
  }

  /**
   * Returns null for a name that has not been added.
   */
  public EntityType getTypeForName(String typeName) {
    return nameToTypeMap.get(typeName);
  }

  public void removeType(String typeName) {
    nameToTypeMap.remove(typeName);
  }

  public void addType(EntityType type) {
    String typename = type.getName();
    nameToTypeMap.remove(typename);
    nameToTypeMap.put(typename, type);
  }

  public int getTypeCount() {
    return nameToTypeMap.size();
  }  
}
