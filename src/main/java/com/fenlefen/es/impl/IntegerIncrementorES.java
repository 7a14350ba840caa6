package com.fenlefen.es.impl;

import com.fenlefen.es.ESPK;

/**
 * Utility class to share common code between integer incrementing entity stores
 */
public abstract class IntegerIncrementorES extends TransactionalEntityStore {
  
  @Override
  public ESPK decodePK(String pk) {
    // Both "-1" and non-numeric strings give the null key instead of an error.
    ESPK epk = ES_NULL_PK;
    
    try {
      if (!"-1".equals(pk)) {
        epk = new ESLongPK(pk);
      }
    } catch (NumberFormatException e) {
      // not a numeric key: fall back to the null key
    }
    
    return epk;
  }
}
