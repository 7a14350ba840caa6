/*
 * Wraps EntityBranch grafting in a transaction on the target store, and falls back to grafting
 * without one when that store cannot start a transaction. The two-argument constructor passes a
 * null PK set to the superclass.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalEntityBranch extends EntityBranch {
static final Logger logger = LoggerFactory.getLogger(TransactionalEntityBranch.class);

	public TransactionalEntityBranch( EntityStore es, ESPK branchRootPK) throws EntityStoreException {
		this(es, branchRootPK, null);
	}

	public TransactionalEntityBranch( EntityStore es, ESPK branchRootPK, Set<ESPK> pks) throws EntityStoreException {
		super(es, branchRootPK, pks);
	}

	protected ESPK doGraft(EntityStore store, ESPK espk, Set<PortableESPK> unresolved, Set<ESPK> newPKs) throws EntityStoreException {
		// The transaction is opened on the store passed in, which is the store being grafted into.
		boolean usingTransactions = false;
		try {
			store.startTransaction();
			usingTransactions = true;

		} catch ( EntityStoreException ese ) {
			logger.debug("TransactionalEntityBranch - Underlying store does not support transactions - continuing");

		}

		try {
			ESPK newRootPK = super.doGraft(store, espk, unresolved, newPKs);
			// The flag is cleared only after commit succeeds, so a commit failure still rolls
			// back. Runtime exceptions propagate unchanged and others are cast to
			// EntityStoreException.
			if ( usingTransactions ) { store.commit(); usingTransactions = false; }
			return newRootPK;

		} catch ( Throwable t ) {
			if ( usingTransactions ) store.rollback();
			if ( t instanceof RuntimeException ) throw (RuntimeException)t;
			else throw (EntityStoreException)t;

		}
	}
}
