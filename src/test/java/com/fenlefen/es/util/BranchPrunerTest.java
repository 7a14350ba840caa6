/*
 * Checks that pruning a branch removes it, sets references into it to the null PK and records
 * those targets as unresolved portable keys. Grafting the returned branch back under the root then
 * recreates its entities under new PKs.
 */
package com.fenlefen.es.util;

import static com.fenlefen.es.TestStores.add;
import static com.fenlefen.es.TestStores.child;
import static com.fenlefen.es.TestStores.link;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.xes.PortableESPK;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BranchPrunerTest {

	@Test
	void pruneNullsReferencesAndGraftPutsTheBranchBack() {
		EntityStore es = TestStores.memoryStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		ESPK x = add(es, a, "Item", "x");
		ESPK y = add(es, es.getRootPK(), "Item", "y");
		link(es, y, "link", x);
		PortableESPK px = PortableESPK.toPortableKey(es, x);

		BranchPruner pruner = new TransactionalBranchPruner(es);
		// Pruning A removes A and x. y's link to x becomes ES_NULL_PK, and x's portable key is
		// kept in the unresolved map.
		EntityBranch branch = pruner.prune(a);
		assertNull(child(es, es.getRootPK(), "Folder", "A"));
		assertEquals(EntityStore.ES_NULL_PK, es.getEntity(y).getReferenceValue("link"));
		assertTrue(pruner.getUnresolvedESPKs().containsKey(px));

		Set<PortableESPK> unresolved = new HashSet<>();
		Set<ESPK> newPKs = new HashSet<>();
		// The graft adds A and x again under the root, so newPKs receives two keys and the
		// returned PK is the new A.
		ESPK grafted = branch.graftTo(es, es.getRootPK(), unresolved, newPKs);
		assertEquals(grafted, child(es, es.getRootPK(), "Folder", "A"));
		assertEquals(2, newPKs.size());
		assertTrue(child(es, grafted, "Item", "x") != null);
	}
}
