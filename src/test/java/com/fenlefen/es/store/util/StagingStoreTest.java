/*
 * Covers staging stores and fragment stores. A FederatedStagingStore holds copies of destination
 * entities in its own store (es), edits are made there, and merge writes the chosen staged PKs
 * back to the destination. An export with portable keys loads as a FragmentStore carrying type
 * versions and entity PKs. A staging store built from an export stream can then import chosen
 * entities into a fresh destination.
 */
package com.fenlefen.es.store.util;

import static com.fenlefen.es.TestStores.add;
import static com.fenlefen.es.TestStores.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.frag.FragmentStore;
import com.fenlefen.es.frag.xml.XmlFragToEntityStoreConverter;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StagingStoreTest {

	@Test
	void stagedChangesMergeIntoTheDestination() {
		EntityStore dest = TestStores.memoryStore();
		ESPK a = add(dest, dest.getRootPK(), "Folder", "A");
		StagingStore stage = new FederatedStagingStore(dest);

		// getStagingPeer returns the staged copy of a. Editing it changes only stage.es until
		// merge runs.
		Entity staged = stage.getStagingPeer(dest, a);
		staged.setStringField("description", "staged");
		stage.es.updateEntity(staged);
		ESPK b = add(stage.es, stage.es.getRootPK(), "Folder", "B");
		// Merging the staged copy of a and the new B updates a's description in dest and adds B.
		// getMergedPeerPK then maps staged B to dest's B.
		stage.merge(dest, Set.of(staged.getPK(), b));

		assertEquals("staged", dest.getEntity(a).getStringValue("description"));
		assertEquals(child(dest, dest.getRootPK(), "Folder", "B"), stage.getMergedPeerPK(dest, b));
		assertEquals(2, dest.listChildren(dest.getRootPK(), null).size());
	}

	@Test
	void anExportLoadsAsAFragmentStore(@TempDir Path dir) throws Exception {
		EntityStore es = TestStores.memoryStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		add(es, a, "Item", "x");
		Path file = dir.resolve("frag.xml");
		Files.write(file, TestStores.export(es, EntityStore.EXPORT_ENTITIES | EntityStore.EXPORT_PORTABLE_ESPKS, a));

		FragmentStore frag = new XmlFragToEntityStoreConverter().convert(file);
		EntityStore fs = frag.getEntityStore();
		ESPK a2 = child(fs, fs.getRootPK(), "Folder", "A");
		assertTrue(child(fs, a2, "Item", "x") != null);
		// The fragment records type version 0 for Folder and two entity PKs, those of A and its
		// Item x.
		assertEquals(Integer.valueOf(0), frag.getFragmentMetaInfo().typeVersions.get("Folder"));
		assertEquals(2, frag.getFragmentMetaInfo().entityPks.size());

		// The staging store reads its content from the export stream. importNewPKs copies the
		// listed entity, folder A, into the empty destination.
		StagingStore stage = new FederatedStagingStore(new ByteArrayInputStream(TestStores.export(es, 11, a)), null);
		EntityStore dest = TestStores.memoryStore();
		stage.importNewPKs(dest, List.of(child(stage.es, stage.es.getRootPK(), "Folder", "A")));
		assertTrue(child(dest, dest.getRootPK(), "Folder", "A") != null);
	}
}
