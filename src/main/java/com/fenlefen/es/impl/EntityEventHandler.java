/*
 * Callbacks run after a commit and after an entity is added, updated or deleted; any of them may
 * fail with EntityStoreException.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public interface EntityEventHandler {
  void postCommit() throws EntityStoreException;
  void postEntityAdd(ESPK key, Entity e) throws EntityStoreException;
  void postEntityUpdate(Entity oldEntity, Entity newEntity) throws EntityStoreException;
  void postEntityDelete(ESPK key) throws EntityStoreException;
}
