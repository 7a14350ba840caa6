/*
 * Lets subclasses set an Entity's key and parent key fields, which are not otherwise settable
 * outside the package.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

public class EntityFactory {

  protected void setEntityPK(ESPK pk, Entity e) {
    e.pk = pk;
  }

  protected void setEntityParentPK(ESPK parentPK, Entity e) {
    e.parentPK = parentPK;
  }
}
