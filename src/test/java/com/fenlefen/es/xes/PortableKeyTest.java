/*
 * Tests PortableESPK keys, which name an entity by a path of types and field values instead of a
 * store key. Keys built in two separate stores for the same path must compare equal and parse back
 * from their string form. KeyTranslator must resolve them to the local key, giving null when no
 * entity matches. One factory instance is shared by both tests.
 */
package com.fenlefen.es.xes;

import static com.fenlefen.es.TestStores.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.UnknownTypeException;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PortableKeyTest {

	private final PortableESPKFactory factory = PortableESPKFactory.newInstance();

	@Test
	void keyStringsReadBackAndKeysMatchAcrossStores() {
		EntityStore one = TestStores.memoryStore(), two = TestStores.memoryStore();
		// The name mixes quotes, ampersand, angle brackets, slash and comma, so the string form
		// must escape them and still read back equal.
		String name = "a'b\"c&<d>/e,f";
		PortableESPK k1 = factory.createPortableESPK(one, add(one, add(one, one.getRootPK(), "Folder", name), "Item", "x"));
		PortableESPK k2 = factory.createPortableESPK(two, add(two, add(two, two.getRootPK(), "Folder", name), "Item", "x"));

		// The keys are equal with equal hashes because they depend only on the path, not on either
		// store's keys.
		assertEquals(k1, k2);
		assertEquals(k1.hashCode(), k2.hashCode());
		assertEquals(k1, factory.createPortableESPK(k1.toString()));
		// The string form of a key is the same as the path that pkToPath builds for the entity it
		// resolves to.
		assertEquals(EntityStoreDelegate.pkToPath(one, EntityStoreDelegate.getEntityForKey(one, k1)), k1.toString());
		assertEquals("x", EntityStoreDelegate.getEntity(one, k1.toShorthandString()).getStringValue("name"));

		assertEquals(PortableESPK.ROOT_KEY, factory.createPortableESPK(one, one.getRootPK()));
		assertEquals(PortableESPK.ROOT_KEY, k1.getParentPK().getParentPK());
		assertNull(PortableESPK.ROOT_KEY.getParentPK());
		assertEquals(PortableESPK.ROOT_KEY, factory.createPortableESPK(PortableESPK.ROOT_KEY.toString()));
		// Sorting places a parent before its child.
		assertEquals(k1.getParentPK(), new TreeSet<>(java.util.List.of(k1, k1.getParentPK())).first());
		// A string that is not key XML is refused with an EntityStoreException.
		assertThrows(EntityStoreException.class, () -> factory.createPortableESPK("name=x"));
	}

	@Test
	void translateFindsNothingForAMissingEntityAndRefusesAMissingType() {
		EntityStore es = TestStores.memoryStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		KeyTranslator t = KeyTranslator.newInstance();
		assertEquals(a, t.translate(es, factory.createPortableESPK("<key type='Folder'><id field='name' value='A'/></key>")));
		// A missing entity of a known type gives null, while an unknown type throws
		// UnknownTypeException.
		assertNull(t.translate(es, factory.createPortableESPK("<key type='Folder'><id field='name' value='Z'/></key>")));
		assertThrows(UnknownTypeException.class,
				() -> t.translate(es, factory.createPortableESPK("<key type='Nope'><id field='name' value='A'/></key>")));
		assertTrue(t.translate(es, PortableESPK.ROOT_KEY).equals(es.getRootPK()));
	}
}
