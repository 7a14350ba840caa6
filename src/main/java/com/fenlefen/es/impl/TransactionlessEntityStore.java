/*
 * Makes startTransaction, commit and rollback always throw an EntityStoreException for stores
 * without transaction support, leaving everything else to subclasses.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.EntityStoreException;

/**
 * Common methods to be used by Entity Stores that don't support transactions.
 */
public abstract class TransactionlessEntityStore extends AbstractEntityStore {
  
  /**
   * The one message shared by all three rejected calls.
   */
  public static final String NO_TRANSACTION_SUPPORT = "Entity Store doesn't support transactions";
  
  @Override
  public void startTransaction() throws EntityStoreException {
    throw new EntityStoreException(NO_TRANSACTION_SUPPORT);
  }

  @Override
  public void commit() throws EntityStoreException {
    throw new EntityStoreException(NO_TRANSACTION_SUPPORT);
  }
  
  @Override
  public void rollback() throws EntityStoreException {
    throw new EntityStoreException(NO_TRANSACTION_SUPPORT);
  }
}
