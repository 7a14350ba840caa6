/*
 * Drives LoaderTool both as a command through TestStores.run, where the exit code is checked, and
 * directly through its constructor. One test loads a nested typeSet into a file store and then
 * uses -V to set the version, product key and root tag. Another maps each failure case to its exit
 * code, and a third checks that initializeAndConnect returns a store with an empty root.
 */
package com.fenlefen.es.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.TestStores.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderToolTest {

	@TempDir
	Path dir;

	/**
	 * Runs the tool with the temp directory and empty standard input, so relative names such as
	 * typeSet.xml refer to files the test writes into dir.
	 */
	private Run loader(String... args) throws Exception {
		return TestStores.run(dir.toFile(), "", LoaderTool.class, args);
	}

	@Test
	void loadsANestedTypeSetThenSetsTheVersion() throws Exception {
		Files.createDirectories(dir.resolve("sub"));
		// The included set lives in sub and names items.xml, which is found as sub/items.xml.
		// Typedoc paths therefore resolve against the including set's own directory.
		Files.writeString(dir.resolve("typeSet.xml"), "<typeSet><typedoc file='types.xml'/><typeSet include='sub/more.xml'/></typeSet>");
		Files.writeString(dir.resolve("types.xml"), TestStores.TYPES
			+ "<entity type='ESConfiguration'><fval name='name'><value>Entity Store Configuration</value></fval>"
			+ "<fval name='version'><value>1.0</value></fval></entity>");
		Files.writeString(dir.resolve("sub/more.xml"), "<typeSet><typedoc file='items.xml'/></typeSet>");
		Files.writeString(dir.resolve("sub/items.xml"), "<entity type='Folder'><fval name='name'><value>A</value></fval></entity>"
			+ "<entity type='Item'><key type='Folder'><id field='name' value='A'/></key><fval name='name'><value>x</value></fval></entity>");
		String url = Files.createFile(dir.resolve("store.xml")).toUri().toString();

		assertEquals(0, loader("-v", "typeSet.xml", url).exit());
		// The -V value splits on colons into version, product key and root tag, so
		// "2.0:PK-1:abc123" becomes version 2.0, productKey PK-1 and tagValue abc123, as asserted
		// below.
		assertEquals(0, loader("-V", "2.0:PK-1:abc123", url).exit());

		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		es.connect(url, new Properties());
		Entity config = EntityStoreDelegate.getEntity(es, "/[ESConfiguration]");
		assertEquals("2.0", config.getStringValue("version"));
		assertEquals("PK-1", config.getStringValue("productKey"));
		assertEquals("abc123", es.getEntity(es.getRootPK()).getStringValue("tagValue"));
		assertEquals("x", EntityStoreDelegate.getEntity(es, "/[Folder]name=A/[Item]").getStringValue("name"));
	}

	@Test
	void exitCodes() throws Exception {
		String url = Files.createFile(dir.resolve("store.xml")).toUri().toString();
		// The exit codes follow these cases in order. No arguments gives 1, an unknown URL scheme
		// gives 2 and a missing store file gives 3. A typeSet.xml not yet written gives 6, and -V
		// against the in-memory URL gives 5.
		assertEquals(1, loader().exit());
		assertEquals(2, loader("typeSet.xml", "nosuch:store").exit());
		assertEquals(3, loader("typeSet.xml", dir.resolve("missing.xml").toUri().toString()).exit());
		assertEquals(6, loader("typeSet.xml", url).exit());
		assertEquals(5, loader("-V", "2.0", "test:inmemory").exit());
		Files.writeString(dir.resolve("typeSet.xml"), "<typeSet><typedoc file='types.xml'/></typeSet>");
		Files.writeString(dir.resolve("types.xml"), TestStores.TYPES);
		// With the typeSet now present the load succeeds. -V then fails with 7 because TYPES alone
		// contains no ESConfiguration entity.
		assertEquals(0, loader("typeSet.xml", url).exit());
		assertEquals(7, loader("-V", "2.0", url).exit());
	}

	@Test
	void initializeAndConnectGivesAnInitializedStore() throws Exception {
		String url = Files.createFile(dir.resolve("store.xml")).toUri().toString();
		// connect() returns the store, which is filled directly with folder A.
		// initializeAndConnect then gives back a store whose root has no children.
		LoaderTool lt = new LoaderTool(url, "typeSet.xml");
		TestStores.load(lt.connect(), TestStores.TYPES + "<entity type='Folder'><fval name='name'><value>A</value></fval></entity>");
		EntityStore es = lt.initializeAndConnect();
		assertEquals(List.of(), List.copyOf(es.listChildren(es.getRootPK(), null)));
	}
}
