/*
 * Runs a BranchPruner prune inside one transaction on the pruner's store when the store will start
 * one. Branches it creates are TransactionalEntityBranch instances built from the same store and
 * internalRefs.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend BranchPruner to restrict trimmings to a single EntityStore transaction
 *
 * If the underlying EntityStore does not support transactions, pruning
 * continues without one
 */
public class TransactionalBranchPruner extends BranchPruner {
static final Logger logger = LoggerFactory.getLogger(TransactionalBranchPruner.class);
	public TransactionalBranchPruner(EntityStore store) { super(store); }

	protected EntityBranch createBranch(ESPK espk) throws EntityStoreException {
		return new TransactionalEntityBranch(es, espk, internalRefs);
	}


	protected EntityBranch doPrune(ESPK espk) throws EntityStoreException {
		// A failing startTransaction is taken to mean the store has no transaction support, and
		// pruning goes ahead without one.
		boolean usingTransactions = false;
		try {
			es.startTransaction();
			usingTransactions = true;

		} catch ( EntityStoreException ese ) {
			logger.debug("TransactionalBranchPruner - Underlying store does not support transactions - continuing");

		}

		try {
			EntityBranch branch = super.doPrune(espk);
			// The flag is cleared only after commit returns, so a failing commit still reaches the
			// rollback below.
			if ( usingTransactions ) { es.commit(); usingTransactions = false; }
			return branch;

		} catch ( Throwable t ) {
			if ( usingTransactions ) es.rollback();
			// Runtime exceptions pass through unchanged; anything else is rethrown cast to
			// EntityStoreException.
			if ( t instanceof RuntimeException ) throw (RuntimeException)t;
			else throw (EntityStoreException)t;

		}
	}
}
