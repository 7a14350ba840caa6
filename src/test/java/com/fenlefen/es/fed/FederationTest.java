/*
 * Exercises a federated entity store: each test writes two file stores to disk, fills them with
 * LoaderTool, joins them with a configuration XML and opens the result through a "federated:" URL.
 * The tests check that loads and adds land in the store whose branch matches, and that listing and
 * export see both stores. They also cover reset, the rules that refuse writes or deletes, and the
 * version check on open. Reconnection, soft references, adding a type at runtime, a Feditor round
 * trip and LinkAnalyser output are covered too. No state is shared between tests except through
 * the per-test temp directory.
 */
package com.fenlefen.es.fed;

import static com.fenlefen.es.TestStores.child;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.TestStores.Run;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.fed.assembly.editor.Feditor;
import com.fenlefen.es.fed.util.LinkAnalyser;
import com.fenlefen.es.loader.LoaderTool;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.PortableESPK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FederationTest {

	/**
	 * PrimaryStore covers the whole tree from "/", while ItemStore covers only the branch under
	 * the Folder named Shared and allows Item as its component type. The relative urls name the
	 * files that federation() writes beside configs.xml, and the active assembly 'main' lists both
	 * stores.
	 */
	static final String CONFIGS = "<configuration activeAssembly='main'>"
		+ "<storeType name='PrimaryStore'><branch><node>/</node></branch></storeType>"
		+ "<storeType name='ItemStore'><branch><node>/[Folder]name=Shared</node><componentType name='Item'/></branch></storeType>"
		+ "<store id='primary' type='PrimaryStore'><name>Primary</name><description>root</description>"
		+ "<connectionCredentials><credential name='url'>primary.xml</credential></connectionCredentials></store>"
		+ "<store id='items' type='ItemStore'><name>Items</name><description>items</description>"
		+ "<connectionCredentials><credential name='url'>items.xml</credential></connectionCredentials></store>"
		+ "<assembly id='main'><name>Main</name><description>both</description>"
		+ "<component id='primary'/><component id='items'/></assembly>"
		+ "</configuration>";

	/**
	 * JUnit supplies a fresh directory for each test, so every test that needs the federation
	 * builds it again with federation().
	 */
	@TempDir
	Path dir;

	/**
	 * Turns a file name in the temp directory into a file URI string, the form that
	 * getEntityStoreForURL is given for file stores here.
	 */
	private String url(String file) {
		return dir.resolve(file).toUri().toString();
	}

	/** Two file stores, each loaded with LoaderTool from a typeSet, and the configs.xml that joins them. */
	private String federation() throws Exception {
		// The ESConfiguration entity is appended to the shared type definitions, so both stores
		// start with version 1.0 and product key PK. federationRules depends on the two versions
		// agreeing, because a mismatch makes opening the federation fail.
		Files.writeString(dir.resolve("types.xml"), TestStores.TYPES + "<entity type='ESConfiguration'>"
			+ "<fval name='name'><value>Entity Store Configuration</value></fval><fval name='version'><value>1.0</value></fval>"
			+ "<fval name='productKey'><value>PK</value></fval></entity>");
		Files.writeString(dir.resolve("shared.xml"), "<entity type='Folder'><fval name='name'><value>Shared</value></fval></entity>");
		Files.writeString(dir.resolve("primary-set.xml"), "<typeSet><typedoc file='types.xml'/></typeSet>");
		// Only the items store gets the Shared folder, which is the node ItemStore's branch is
		// mounted at.
		Files.writeString(dir.resolve("items-set.xml"), "<typeSet><typedoc file='types.xml'/><typedoc file='shared.xml'/></typeSet>");
		Files.writeString(dir.resolve("configs.xml"), CONFIGS);
		for (String store : new String[] {"primary", "items"}) {
			// The store file must exist before LoaderTool connects; LoaderToolTest shows exit code
			// 3 when it is missing.
			Files.createFile(dir.resolve(store + ".xml"));
			// connect() must run before load(). The typeSet path is absolute here, so it resolves
			// the same way regardless of the working directory.
			LoaderTool lt = new LoaderTool(url(store + ".xml"), dir.resolve(store + "-set.xml").toString());
			lt.connect();
			lt.load();
		}
		// The federated URL wraps the configuration file's URI; opening it reads configs.xml and
		// connects both component stores.
		return "federated:" + url("configs.xml");
	}

	/**
	 * Picks the store implementation from the URL and connects it with empty properties; each call
	 * yields a separate instance.
	 */
	private static EntityStore open(String url) {
		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		es.connect(url, new Properties());
		return es;
	}

	/**
	 * Passes a null type to listChildren, so all children are listed. The result is collected into
	 * a set, so the assertions do not depend on child order.
	 */
	private static Set<String> names(EntityStore es, ESPK parent) {
		Set<String> names = new HashSet<>();
		for (ESPK pk : es.listChildren(parent, null)) names.add(es.getEntity(pk).getStringValue("name"));
		return names;
	}

	@Test
	void loadsRoutesListsExportsAndResets() throws Exception {
		String fedURL = federation();
		Files.writeString(dir.resolve("more.xml"), "<entity type='Folder'><fval name='name'><value>Local</value></fval></entity>"
			+ "<entity type='Item'><key type='Folder'><id field='name' value='Shared'/></key><fval name='name'><value>first</value></fval></entity>");
		Files.writeString(dir.resolve("more-set.xml"), "<typeSet><typedoc file='more.xml'/></typeSet>");
		// Loading through the federated URL splits the data. The Local folder goes to primary.xml,
		// and the Item keyed under Shared goes to items.xml, as the next lines check on each store
		// directly.
		assertEquals(0, TestStores.run(dir.toFile(), "", LoaderTool.class, "more-set.xml", fedURL).exit());
		// "-V 2.0:PK" sets the version on the federation, and the following asserts show both
		// component stores now hold 2.0.
		assertEquals(0, TestStores.run(dir.toFile(), "", LoaderTool.class, "-V", "2.0:PK", fedURL).exit());

		EntityStore items = open(url("items.xml")), primary = open(url("primary.xml"));
		assertTrue(child(items, child(items, items.getRootPK(), "Folder", "Shared"), "Item", "first") != null);
		assertTrue(child(primary, primary.getRootPK(), "Folder", "Local") != null);
		assertEquals("2.0", EntityStoreDelegate.getEntity(items, "/[ESConfiguration]").getStringValue("version"));
		assertEquals("2.0", EntityStoreDelegate.getEntity(primary, "/[ESConfiguration]").getStringValue("version"));

		EntityStore fed = open(fedURL);
		// The federated root merges both stores' children: the configuration entity, Shared from
		// items.xml and Local from primary.xml.
		assertEquals(Set.of("Entity Store Configuration", "Shared", "Local"), names(fed, fed.getRootPK()));
		Entity first = new ShorthandKeyFinder(fed).getEntities("/[Folder]name=Shared/[Item]").get(0);
		assertEquals("first", first.getStringValue("name"));

		EntityStore copy = TestStores.memoryStore();
		// Exporting the federated root and importing it into a memory store copies content from
		// both stores, including the Item under Shared.
		copy.importData(new ByteArrayInputStream(TestStores.export(fed, 11, fed.getRootPK())));
		assertEquals(Set.of("Entity Store Configuration", "Shared", "Local"), names(copy, copy.getRootPK()));
		assertEquals(Set.of("first"), names(copy, child(copy, copy.getRootPK(), "Folder", "Shared")));

		// After reset the federated root is expected to list only the configuration and Shared,
		// with Local no longer among its children.
		fed.reset();
		assertEquals(Set.of("Entity Store Configuration", "Shared"), names(fed, fed.getRootPK()));
	}

	@Test
	void federationRules() throws Exception {
		String fedURL = federation();
		EntityStore fed = open(fedURL);
		ESPK shared = child(fed, fed.getRootPK(), "Folder", "Shared");
		// Adding a Folder under Shared fails because ItemStore's branch declares only Item as a
		// component type, whereas an Item is accepted and written to items.xml.
		assertThrows(EntityStoreException.class, () -> TestStores.add(fed, shared, "Folder", "F"));
		TestStores.add(fed, shared, "Item", "i");
		EntityStore items = open(url("items.xml"));
		assertTrue(child(items, child(items, items.getRootPK(), "Folder", "Shared"), "Item", "i") != null);
		// Shared is the mount node of the items store, and deleting it through the federation
		// throws.
		assertThrows(EntityStoreException.class, () -> fed.deleteEntity(shared));

		// Raising items.xml's version to 9.9 while primary stays at 1.0 makes the next open of the
		// federation throw.
		Entity config = EntityStoreDelegate.getEntity(items, "/[ESConfiguration]");
		config.setStringField("version", "9.9");
		items.updateEntity(config);
		assertThrows(EntityStoreException.class, () -> open(fedURL));
	}

	@Test
	void reconnectsAddsTypesAndFollowsSoftReferences() throws Exception {
		String fedURL = federation();
		EntityStore fed = open(fedURL);
		// Disconnecting and then connecting the same instance again must leave it usable for the
		// adds that follow.
		fed.disconnect();
		fed.connect(fedURL, new Properties());
		ESPK shared = child(fed, fed.getRootPK(), "Folder", "Shared");
		ESPK x = TestStores.add(fed, shared, "Item", "x"), y = TestStores.add(fed, shared, "Item", "y");
		// x and y refer to each other through portable keys, so following soft references forms a
		// cycle.
		TestStores.link(fed, y, "soft", PortableESPK.toPortableKey(fed, x));
		TestStores.link(fed, x, "soft", PortableESPK.toPortableKey(fed, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Exporting only y with these flags must pull in x through the soft reference, which the
		// check for x's name in the output confirms.
		new ExportEngine(fed).exportContents(out, List.of(y), 2 | 4 | 8 | 64, new HashSet<>(), null, null);
		assertTrue(out.toString().contains("<value>x</value>"), out.toString());

		byte[] type = "<entityType xmlns='http://www.fenlefen.com/2005/06/24/entityStore' name='Extra' extends='Folder'/>".getBytes();
		// The wrapped stream reports 0 available bytes, so addType must read until end of stream
		// rather than relying on available().
		fed.addType(new FilterInputStream(new ByteArrayInputStream(type)) {
			@Override
			public int available() {
				return 0;
			}
		});
		assertEquals("Folder", fed.getTypeForName("Extra").getSuperType().getName());
	}

	@Test
	void feditorWritesAConfigurationItLoadsAgain() throws Exception {
		// Each line of the script answers one Feditor prompt in order. The run must leave a
		// configuration whose active assembly a1 uses primary.xml as its primary store.
		String script = "y\na\nPrimaryStore\np1\nPrimary\nThe primary\nprimary.xml\n\n\ny\n"
			+ "c\na1\np1\n\nFirst\nAn assembly\ny\ns\na1\ny\nq\n";
		assertEquals(0, TestStores.run(dir.toFile(), script, Feditor.class, "configs.xml").exit());
		StoreManager m = new StoreManager();
		m.load(new FileInputStream(dir.resolve("configs.xml").toFile()));
		assertEquals("a1", m.getActiveAssembly().id);
		assertEquals("primary.xml", m.getActiveAssembly().primaryStore.getURL());
		// A second run against the saved file lists the assemblies, and the active one is marked
		// "[*]".
		Run again = TestStores.run(dir.toFile(), "d\nq\n", Feditor.class, "configs.xml");
		assertEquals(0, again.exit());
		assertTrue(again.out().contains("[*] a1 'First'"), again.out());
	}

	@Test
	void linkAnalyserReportsSoftReferenceFields() throws Exception {
		federation();
		// LinkAnalyser takes the configuration path and a store type name. Its report must show
		// outbound links from PrimaryStore, including Item's soft field, and no "To PrimaryStore"
		// section.
		Run run = TestStores.run(dir.toFile(), "", LinkAnalyser.class, dir.resolve("configs.xml").toString(), "ItemStore");
		assertTrue(run.out().contains("Outbound Links from 'PrimaryStore'"), run.out());
		assertTrue(run.out().contains(" Item:soft[?] -> Item:name"), run.out());
		assertFalse(run.out().contains("To PrimaryStore"), run.out());
	}
}
