/*
 * Tests export and import through XML. A branch is exported with types, entities and portable keys
 * and read into a fresh store. Directive blocks in loaded XML add, replace or remove entities. Raw
 * flag values passed to ExportEngine shape the output. Each test builds its own store, so the
 * tests share no state.
 */
package com.fenlefen.es.xes;

import static com.fenlefen.es.TestStores.add;
import static com.fenlefen.es.TestStores.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ImportExportTest {

	@Test
	void portableExportImportsIntoAnotherStore() {
		EntityStore source = TestStores.memoryStore();
		ESPK a = add(source, source.getRootPK(), "Folder", "A");
		ESPK x = add(source, a, "Item", "x");
		Entity y = new Entity(source.getTypeForName("Item"));
		y.setStringField("name", "y");
		y.setReferenceField("link", x);
		// "soft" holds a portable key rather than a store key, so the test can check that it is
		// rewritten for the target store alongside the plain "link" reference.
		y.setReferenceField("soft", PortableESPK.toPortableKey(source, x));
		// Folder B sits beside A but outside the exported branch; the last assertion relies on it
		// being left out of the export.
		add(source, source.getRootPK(), "Folder", "B");
		source.addEntity(a, y);

		// Only branch A is exported, with portable keys, so references can be matched by path in
		// the target, whose store keys differ from the source's.
		byte[] export = TestStores.export(source, EntityStore.EXPORT_TYPES | EntityStore.EXPORT_ENTITIES
				| EntityStore.EXPORT_PORTABLE_ESPKS, a);
		// The target is a second, empty in-memory store, fetched and connected by URL; the import
		// must create the Folder and Item types there.
		EntityStore target = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory");
		target.connect("test:inmemory", new Properties());
		target.importData(new ByteArrayInputStream(export));

		ESPK a2 = child(target, target.getRootPK(), "Folder", "A");
		ESPK x2 = child(target, a2, "Item", "x");
		Entity y2 = target.getEntity(child(target, a2, "Item", "y"));
		// The reference must now hold x2, the target's own key for x, not the source key that was
		// exported.
		assertEquals(x2, y2.getReferenceValue("link"));
		assertEquals(PortableESPK.toPortableKey(target, x2), y2.getReferenceValue("soft"));
		assertNull(child(target, target.getRootPK(), "Folder", "B"));
	}

	@Test
	void directivesAddReplaceAndCut() {
		EntityStore es = TestStores.memoryStore();
		TestStores.load(es, "<entity type='Folder'><fval name='name'><value>A</value></fval><fval name='description'><value>old</value></fval></entity>"
			+ "<entity type='Folder'><fval name='name'><value>B</value></fval><fval name='description'><value>old</value></fval></entity>"
			+ "<entity type='Folder'><fval name='name'><value>C</value></fval></entity>"
			+ "<entity type='Item'><key type='Folder'><id field='name' value='C'/></key><fval name='name'><value>x</value></fval></entity>");

		// addIfAbsent keeps the existing A unchanged but adds N; addOrReplace overwrites B;
		// cutBranchIfPresent removes C together with its Item child and passes over the absent
		// "nothere" key without failing.
		TestStores.load(es, "<addIfAbsent>"
			+ "<entity type='Folder'><fval name='name'><value>A</value></fval><fval name='description'><value>new</value></fval></entity>"
			+ "<entity type='Folder'><fval name='name'><value>N</value></fval></entity>"
			+ "</addIfAbsent><addOrReplace>"
			+ "<entity type='Folder'><fval name='name'><value>B</value></fval><fval name='description'><value>new</value></fval></entity>"
			+ "</addOrReplace><cutBranchIfPresent>"
			+ "<key type='Folder'><id field='name' value='C'/></key>"
			+ "<key type='Folder'><id field='name' value='nothere'/></key>"
			+ "</cutBranchIfPresent>");

		ESPK root = es.getRootPK();
		assertEquals("old", es.getEntity(child(es, root, "Folder", "A")).getStringValue("description"));
		assertEquals("new", es.getEntity(child(es, root, "Folder", "B")).getStringValue("description"));
		assertEquals("N", es.getEntity(child(es, root, "Folder", "N")).getStringValue("name"));
		assertNull(child(es, root, "Folder", "C"));
		// A, B and N remain under the root after C is cut, giving 3 children.
		assertEquals(3, es.listChildren(root, null).size());
	}

	@Test
	void overrideAllAndEmptyReferences() {
		EntityStore es = TestStores.memoryStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Raw flag values are passed; the assertion checks only that this combination wraps the
		// exported entities in an addOrReplace block.
		new ExportEngine(es).exportContents(out, List.of(a), 2 | 8 | 32, new HashSet<>(), null, null);
		assertTrue(out.toString().contains("<addOrReplace>\n<entity"), out.toString());

		Entity z = new Entity(es.getTypeForName("Item"));
		z.setStringField("name", "z");
		// "link" holds one empty Value, and the export must still write the entity, which the
		// check finds through its name.
		z.setField("link", new Value[] {new Value()});
		es.addEntity(a, z);
		assertTrue(new String(TestStores.export(es, 2 | 4, a)).contains("<value>z</value>"));
	}
}
