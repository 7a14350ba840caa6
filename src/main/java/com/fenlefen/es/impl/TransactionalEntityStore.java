package com.fenlefen.es.impl;

import com.fenlefen.es.EntityStoreException;

/**
 * An Entity Store that actually supports the notion of transactions
 */
public abstract class TransactionalEntityStore extends AbstractEntityStore {
  
  protected abstract void commitTransaction() throws EntityStoreException;
  
  @Override
  public final void commit() throws EntityStoreException {
    // postCommit runs only after commitTransaction returns without throwing, and only when a
    // handler is set.
    commitTransaction();
    if (handler != null)
      handler.postCommit();
  }
}
