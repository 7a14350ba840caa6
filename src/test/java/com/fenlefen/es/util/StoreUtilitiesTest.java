/*
 * Checks Versioner, which reads and writes fields of the ESConfiguration entity, plus
 * SoftRefTypeFinder and TraceEntity. A test adds an entity with a soft reference and an encrypted
 * field, then checks that the finder reports the type and target and that the trace hides the
 * secret.
 */
package com.fenlefen.es.util;

import static com.fenlefen.es.TestStores.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.store.util.Versioner;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StoreUtilitiesTest {

	@Test
	void versionerReadsAndSetsTheConfiguration() {
		EntityStore es = TestStores.memoryStore();
		// With no ESConfiguration entity, getVersion returns null and setVersion returns false.
		assertNull(Versioner.getVersion(es));
		assertFalse(Versioner.setVersion(es, "1.0"));
		TestStores.load(es, "<entity type='ESConfiguration'><fval name='name'><value>Entity Store Configuration</value></fval>"
				+ "<fval name='version'><value>1.0</value></fval></entity>");
		assertEquals("1.0", Versioner.getVersion(es));
		// The typerepo version reads "0.0.0" when it has not been set.
		assertEquals("0.0.0", Versioner.getTyperepoVersion(es));
		assertTrue(Versioner.setVersion(es, "2.0") && Versioner.setProductKey(es, "PK") && Versioner.setTyperepoVersion(es, "7.7.0-2"));
		assertEquals("2.0", Versioner.getVersion(es));
		assertEquals("PK", Versioner.getProductKey(es));
		// The base version drops the suffix after the dash, so "7.7.0-2" gives "7.7.0".
		assertEquals("7.7.0", Versioner.getTyperepoVersionBase(Versioner.getTyperepoVersion(es)));
	}

	@Test
	void softReferencesAndTracing() {
		EntityStore es = TestStores.memoryStore();
		ESPK x = add(es, es.getRootPK(), "Item", "x");
		Entity y = new Entity(es.getTypeForName("Item"));
		y.setStringField("name", "y");
		y.setReferenceField("soft", PortableESPK.toPortableKey(es, x));
		y.setEncryptedValue("secret", "hidden".getBytes());
		es.addEntity(es.getRootPK(), y);

		SoftRefTypeFinder finder = new SoftRefTypeFinder(es);
		// Only Item declares a soft reference field here, and the only soft reference found is y's
		// pointer to x.
		assertEquals(Set.of(es.getTypeForName("Item")), finder.getSoftRefTypes());
		assertEquals(Set.of(PortableESPK.toPortableKey(es, x)), finder.getSoftReferences());
		EntityStore bare = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory");
		bare.connect("test:inmemory", new Properties());
		// Resolving es's soft references against a bare store that lacks these types yields an
		// empty result.
		assertTrue(SoftRefTypeFinder.getSoftReferences(es, bare).isEmpty());

		String trace = TraceEntity.describeEntity(y);
		// The encrypted field is shown as {XXXXXX}, and its stored value must not appear anywhere
		// in the trace.
		assertTrue(trace.contains("secret: {XXXXXX}"), trace);
		assertFalse(trace.contains(y.getStringValue("secret")), trace);
	}
}
