/*
 * Covers the file-backed store and its relatives. Every change is written so that a fresh instance
 * reads it back, with an MD5 buddy file beside the store. Writes are held back during a
 * transaction until commit, and rollback restores the earlier state. The in-memory store's data
 * and flush properties, the error rules for adds, deletes and imports, and the SHA-1 and SHA-256
 * buddy writers are also checked.
 */
package com.fenlefen.es.provider.file;

import static com.fenlefen.es.TestStores.add;
import static com.fenlefen.es.TestStores.child;
import static com.fenlefen.es.TestStores.link;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.TestStores;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.SHA1BuddyWriter;
import com.fenlefen.es.util.SHA2BuddyWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {

	@TempDir
	Path dir;

	/**
	 * Set by newFileStore and read by open(), so open() is only valid after newFileStore has run
	 * in the same test.
	 */
	private String url;

	private EntityStore open() {
		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		es.connect(url, new Properties());
		return es;
	}

	/**
	 * Creates an empty store.xml, connects to it and loads the common types, so each test starts
	 * from a file store holding only its root.
	 */
	private EntityStore newFileStore() throws Exception {
		url = Files.createFile(dir.resolve("store.xml")).toUri().toString();
		EntityStore es = open();
		TestStores.load(es, TestStores.TYPES);
		return es;
	}

	/**
	 * HexFormat.of() yields lowercase hex with no separators, which is compared to the buddy
	 * file's whole content.
	 */
	private static String hex(String algorithm, byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	@Test
	void changesAreWrittenAndReadBackByANewInstance() throws Exception {
		EntityStore es = newFileStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		ESPK x = add(es, a, "Item", "x");
		ESPK y = add(es, a, "Item", "y");
		link(es, y, "link", x);
		add(es, es.getRootPK(), "Folder", "gone");
		es.deleteEntity(child(es, es.getRootPK(), "Folder", "gone"));

		// A separate instance reads store.xml again, so these checks prove the earlier changes
		// were written to disk rather than only held in memory.
		EntityStore again = open();
		ESPK a2 = child(again, again.getRootPK(), "Folder", "A");
		assertEquals(2, again.listChildren(a2, null).size());
		assertNull(child(again, again.getRootPK(), "Folder", "gone"));
		ESPK x2 = child(again, a2, "Item", "x");
		assertEquals(List.of(child(again, a2, "Item", "y")), List.copyOf(again.findReferringEntities(x2)));
		// The test never sets count, yet "7" is read back from the reloaded file.
		assertEquals("7", again.getEntity(x2).getStringValue("count"));

		byte[] file = Files.readAllBytes(dir.resolve("store.xml"));
		// store.md5 must hold the MD5 hex of the exact bytes now in store.xml.
		assertEquals(hex("MD5", file), Files.readString(dir.resolve("store.md5")));
	}

	@Test
	void rollbackLeavesTheFileAsItWas() throws Exception {
		EntityStore es = newFileStore();
		add(es, es.getRootPK(), "Folder", "A");
		byte[] before = Files.readAllBytes(dir.resolve("store.xml"));
		// While the transaction is open, adding B leaves store.xml byte-for-byte unchanged.
		es.startTransaction();
		add(es, es.getRootPK(), "Folder", "B");
		assertArrayEquals(before, Files.readAllBytes(dir.resolve("store.xml")));
		// Rollback drops B both from this instance and from a fresh read, while A, added before
		// the transaction, remains.
		es.rollback();
		assertNull(child(es, es.getRootPK(), "Folder", "B"));
		EntityStore reread = open();
		assertNull(child(reread, reread.getRootPK(), "Folder", "B"));
		assertTrue(child(reread, reread.getRootPK(), "Folder", "A") != null);
		es.startTransaction();
		add(es, es.getRootPK(), "Folder", "C");
		// Commit writes C, which each newly opened instance then sees.
		es.commit();
		assertTrue(child(open(), open().getRootPK(), "Folder", "C") != null);
	}

	@Test
	void inMemoryStoreLoadsItsDataProperty() {
		EntityStore source = TestStores.memoryStore();
		add(source, source.getRootPK(), "Folder", "A");
		Properties props = new Properties();
		// PROP_DATA seeds the in-memory store with an export of source, so folder A appears after
		// connect.
		props.put(InMemoryStore.PROP_DATA, TestStores.export(source, 3, source.getRootPK()));
		props.put(InMemoryStore.PROP_FLUSH_ON_DISCONNECT, "true");
		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory");
		es.connect("test:inmemory", props);
		assertTrue(child(es, es.getRootPK(), "Folder", "A") != null);
		es.disconnect();
		// Reconnecting with no data property gives an empty root, so the seeded content does not
		// survive disconnect.
		es.connect("test:inmemory", new Properties());
		assertTrue(es.listChildren(es.getRootPK(), null).isEmpty());
	}

	@Test
	void storeRules() {
		EntityStore es = TestStores.memoryStore();
		ESPK a = add(es, es.getRootPK(), "Folder", "A");
		ESPK x = add(es, a, "Item", "x");
		ESPK y = add(es, es.getRootPK(), "Item", "y");
		link(es, y, "link", x);

		assertThrows(UnknownTypeException.class, () -> es.getTypeForName("Nope"));
		// A second Folder named A under the root clashes on its key.
		assertThrows(DuplicateKeysException.class, () -> add(es, es.getRootPK(), "Folder", "A"));
		// Adding a child under the Item x fails.
		assertThrows(EntityStoreException.class, () -> add(es, x, "Item", "z"));
		// Deleting the root fails, and so does deleting A, whose child x is referred to by y.
		assertThrows(EntityStoreException.class, () -> es.deleteEntity(es.getRootPK()));
		assertThrows(EntityStoreException.class, () -> es.deleteEntity(a));
		// Deleting x directly fails, and the exception lists y as the entity that refers to it.
		EntityStoreException referred = assertThrows(EntityStoreException.class, () -> es.deleteEntity(x));
		assertEquals(List.of(y), List.copyOf(referred.getOffenders()));

		// A strict store rejects an unknown element on import, while setting
		// PROP_STRICT_IMPORT_SCHEMA to "false" lets the same input load.
		assertThrows(EntityStoreException.class, () -> TestStores.load(es, "<unknown/>"));
		Properties lax = new Properties();
		lax.put(InMemoryStore.PROP_STRICT_IMPORT_SCHEMA, "false");
		EntityStore laxStore = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory");
		laxStore.connect("test:inmemory", lax);
		TestStores.load(laxStore, "<unknown/>");

		es.disconnect();
		// Once disconnected, the store refuses further adds.
		assertThrows(EntityStoreException.class, () -> add(es, es.getRootPK(), "Folder", "B"));
	}

	@Test
	void digestBuddyFilesHoldTheHexDigest() throws Exception {
		byte[] data = "some content".getBytes();
		File file = dir.resolve("data.xml").toFile();
		SHA1BuddyWriter sha1 = new SHA1BuddyWriter();
		SHA2BuddyWriter sha2 = new SHA2BuddyWriter();
		// The digest is taken from the bytes written through the wrapped stream. That is why sha2
		// can wrap a null stream and still record the digest of data.
		try (OutputStream os = sha1.wrap(Files.newOutputStream(file.toPath()))) {
			os.write(data);
		}
		// The default digest file sits beside data.xml with its extension replaced, giving
		// data.sha1 and data.sha256, which are read back below.
		sha1.write(sha1.getDefaultMessageDigestFile(file));
		try (OutputStream os = sha2.wrap(OutputStream.nullOutputStream())) {
			os.write(data);
		}
		sha2.write(sha2.getDefaultMessageDigestFile(file));
		assertEquals(hex("SHA-1", data), Files.readString(dir.resolve("data.sha1")));
		assertEquals(hex("SHA-256", data), Files.readString(dir.resolve("data.sha256")));
	}
}
