/*
 * Builds pairs of memory stores with known differences and runs them through DiffTreeModel, its
 * tree printer and its XML serializer. Merger then applies the differences to the base, after
 * which a fresh diff must find none. Roots are compared like any other entity, and
 * TypeDiffTreeModel compares type definitions rather than entities.
 */
package com.fenlefen.es.util.diff;

import static com.fenlefen.es.TestStores.add;
import static com.fenlefen.es.TestStores.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.util.diff.type.TypeDiffTreeModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MergerTest {

	/**
	 * Adds a Folder under the root, setting description only when it is not null, so a null
	 * description stays absent rather than empty.
	 */
	private static void folder(EntityStore es, String name, String description) {
		Entity e = new Entity(es.getTypeForName("Folder"));
		e.setStringField("name", name);
		if (description != null) e.setStringField("description", description);
		es.addEntity(es.getRootPK(), e);
	}

	@Test
	void diffThenMergeLeavesNoDifference() {
		EntityStore base = TestStores.memoryStore(), delta = TestStores.memoryStore();
		folder(base, "A", null);
		folder(base, "B", "one");
		folder(base, "C", null);
		folder(delta, "A", null);
		folder(delta, "B", "two");
		folder(delta, "D", null);
		add(delta, child(delta, delta.getRootPK(), "Folder", "D"), "Item", "x");

		DiffTreeModel dtm = new DiffTreeModel(base, delta);
		dtm.calcDiffs();
		// A is the same in both stores, while B's description, C in base only, and D with its Item
		// x in delta only make up the four counted differences.
		assertEquals(4, dtm.getDiffCount());
		ByteArrayOutputStream tree = new ByteArrayOutputStream(), xml = new ByteArrayOutputStream();
		dtm.printTree(new PrintStream(tree, true));
		// The printed tree marks the changed B with "[C]".
		assertTrue(tree.toString().contains("[C] name=B"), tree.toString());
		new EntityDiffTreeXMLSerializer().serializeToXML(dtm, xml);
		assertTrue(xml.toString().contains("<removed>"), xml.toString());
		assertTrue(xml.toString().contains("<value>two</value>"), xml.toString());

		// Marking the root and all its descendants to apply lets mergeDeltas change base: D and x
		// are added, C is removed and B takes "two". A new diff then counts zero.
		dtm.getRoot().setApplyDiffs(true, true);
		new Merger().mergeDeltas(dtm);

		ESPK d = child(base, base.getRootPK(), "Folder", "D");
		assertEquals("x", base.getEntity(base.listChildren(d, null).iterator().next()).getStringValue("name"));
		assertNull(child(base, base.getRootPK(), "Folder", "C"));
		DiffTreeModel after = new DiffTreeModel(base, delta);
		after.calcDiffs();
		assertEquals(0, after.getDiffCount());
	}

	@Test
	void rootsAreComparedLikeOtherEntities() {
		EntityStore base = TestStores.memoryStore(), delta = TestStores.memoryStore();
		String root = "<entityType name='Root' extends='Entity'><componentType name='Entity' cardinality='*'/>"
			+ "<field name='name' type='string' isKey='true'/><field name='tagValue' type='string' cardinality='?'/>"
			+ "<field name='home' type='@Folder' cardinality='?'/></entityType>";
		// Both stores get a Root type with an optional reference to a Folder, and each root points
		// at its own folder H. Identical content gives no difference even though the referenced
		// PKs belong to different stores.
		for (EntityStore es : new EntityStore[] {base, delta}) {
			TestStores.load(es, root);
			TestStores.link(es, es.getRootPK(), "home", add(es, es.getRootPK(), "Folder", "H"));
		}
		DiffTreeModel same = new DiffTreeModel(base, delta);
		same.calcDiffs();
		assertEquals(0, same.getDiffCount());

		Entity r = delta.getEntity(delta.getRootPK());
		r.setStringField("tagValue", "v");
		delta.updateEntity(r);
		DiffTreeModel dtm = new DiffTreeModel(base, delta);
		dtm.calcDiffs();
		ByteArrayOutputStream tree = new ByteArrayOutputStream();
		dtm.printTree(new PrintStream(tree, true));
		// Changing only the delta root's tagValue shows up as a changed node at the top of the
		// printed tree.
		assertTrue(tree.toString().contains("+-[C]"), tree.toString());
	}

	@Test
	void typeHierarchiesAreCompared() {
		EntityStore base = TestStores.memoryStore(), delta = TestStores.memoryStore();
		TestStores.load(delta, "<entityType name='Extra' extends='Folder'/>");
		TypeDiffTreeModel tdm = new TypeDiffTreeModel(base, delta);
		tdm.calcDiffs();
		// The type Extra exists only in delta, giving one type difference.
		assertEquals(1, tdm.getDiffCount());

		TestStores.load(base, "<entityType name='K' extends='Entity'><field name='a' type='string' isKey='true'/><field name='b' type='string' isKey='true'/></entityType>");
		TestStores.load(delta, "<entityType name='K' extends='Entity'><field name='a' type='string' isKey='true'/><field name='b' type='string'/></entityType>");
		// Calling calcDiffs again on the same model picks up the types loaded since. K differs in
		// whether b is a key field, so the count becomes 2.
		tdm.calcDiffs();
		assertEquals(2, tdm.getDiffCount());
	}
}
