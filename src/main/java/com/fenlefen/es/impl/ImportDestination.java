/*
 * A store that can also receive imports: types are imported by themselves, and each imported
 * entity is placed under a given parent key, with the resulting key returned.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

public interface ImportDestination extends EntityStore { 
  public void importType(EntityType type) throws EntityStoreException;
  
  public ESPK importEntity(ESPK parentPK, Entity e, boolean internal) throws EntityStoreException;
}
