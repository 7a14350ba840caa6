/*
 * Tests ShorthandKeyFinder's path syntax and the EntityStoreDelegate helpers built on it. A path
 * is a list of "/[Type]field=value" steps, where commas join conditions and a backslash escapes
 * slash or comma. A bare field name requires that field to be present, and "**" reaches any depth.
 * getEntity yields null when nothing or more than one entity matches, while getEntities yields an
 * empty list.
 */
package com.fenlefen.es.util;

import static com.fenlefen.es.TestStores.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShorthandKeyFinderTest {

	private EntityStore es;
	private ShorthandKeyFinder skf;
	private ESPK x;

	/**
	 * Rebuilt before each test. A has description d and holds the Items "x/y" and z. C holds the
	 * Item w and the chain C1 then C2, while C itself has no description.
	 */
	@BeforeEach
	void store() {
		es = TestStores.memoryStore();
		Entity a = new Entity(es.getTypeForName("Folder"));
		a.setStringFields(new String[] {"name", "description"}, new String[] {"A", "d"});
		ESPK pa = es.addEntity(es.getRootPK(), a);
		x = add(es, pa, "Item", "x/y");
		add(es, pa, "Item", "z");
		ESPK c = add(es, es.getRootPK(), "Folder", "C");
		add(es, add(es, c, "Folder", "C1"), "Folder", "C2");
		add(es, c, "Item", "w");
		skf = new ShorthandKeyFinder(es);
	}

	private List<String> names(List<Entity> entities) {
		List<String> names = new ArrayList<>();
		for (Entity e : entities) names.add(e.getStringValue("name"));
		return names;
	}

	@Test
	void findsEntitiesByShorthandKey() {
		// "\\/" in Java source is one backslash followed by a slash, so the name x/y is matched as
		// a single value rather than split into two steps.
		assertEquals(x, skf.getEntity("/[Folder]name=A/[Item]name=x\\/y").getPK());
		assertEquals(x, EntityStoreDelegate.getEntity(es, "/[Folder]name=A,description=d/[Item]name=x\\/y").getPK());
		// A bare field name matches only Folders that have a description, which here means only A.
		assertEquals(List.of("A"), names(skf.getEntities("/[Folder]description")));
		// "/[Folder]/[Item]" collects Items under every root Folder: x/y and z under A, plus w
		// under C, making 3.
		assertEquals(3, skf.getPKs("/[Folder]/[Item]").size());
		// "**" after C matches Folders at every depth below it, giving both C1 and C2.
		assertEquals(List.of("C1", "C2"), names(skf.getEntities("/[Folder]name=C/[Folder]**")));
		assertEquals(List.of("C2"), names(skf.getEntities("/[Folder]**name=C2")));

		// createDefaultedEntity fills in type defaults, which is where count 7 comes from.
		Entity y = EntityStoreDelegate.createDefaultedEntity(es, "Item");
		assertEquals("7", y.getStringValue("count"));
		y.setStringField("name", "y");
		y.setReferenceField("soft", PortableESPK.toPortableKey(es, x));
		es.addEntity(es.getRootPK(), y);
		assertEquals(List.of("x/y", "z"), names(new ArrayList<>(EntityStoreDelegate.getSortedChildEntities(es,
				skf.getEntity("/[Folder]name=A").getPK(), es.getTypeForName("Item")))));
		// Exactly one soft reference to x exists, held by y.
		assertEquals(1, EntityStoreDelegate.findSoftReferencesToBranch(es, PortableESPK.toPortableKey(es, x)).size());
	}

	@Test
	void keysThatMatchNothingOrTooMuch() {
		// Three Items match, so getEntity returns null rather than picking one.
		assertNull(skf.getEntity("/[Folder]/[Item]"));
		// C has no description, so requiring that field matches nothing.
		assertNull(skf.getEntity("/[Folder]name=C,description/[Item]"));
		assertTrue(skf.getEntities("/[Folder]name=C,description/[Item]").isEmpty());
		assertTrue(skf.getEntities("/[Nope]").isEmpty());
		assertTrue(skf.getEntities("/[Folder]nope=1").isEmpty());

		// create parses the same syntax, so the escaped value becomes the name a/b,c, which the
		// finder then matches with the same escapes.
		Entity e = EntityStoreDelegate.create(es, "[Item]name=a\\/b\\,c");
		assertEquals("a/b,c", e.getStringValue("name"));
		es.addEntity(es.getRootPK(), e);
		assertEquals("a/b,c", skf.getEntity("/[Item]name=a\\/b\\,c").getStringValue("name"));
	}
}
