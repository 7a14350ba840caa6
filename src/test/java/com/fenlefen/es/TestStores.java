/*
 * Test helpers that build a connected in-memory store through EntityStoreFactory and load a small
 * type set into it. They also add, link, find and export entities, and run a main class in a
 * separate JVM so that its exit code and combined output can be checked. Each memoryStore call
 * returns a new store, so tests do not share data.
 */
package com.fenlefen.es;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Stores for the tests, made through EntityStoreFactory as a program would, with a small type set.
 */
public final class TestStores {

	/**
	 * Type definitions with no wrapper; load puts them inside entityStoreData. Item gives count a
	 * default of 7 and has optional link and soft fields that point at Item.
	 */
	public static final String TYPES =
		"<entityType name='ESConfiguration' extends='Entity'>"
		+ "<constant name='_version' type='integer' value='1'/>"
		+ "<field name='name' type='string' isKey='true'/>"
		+ "<field name='version' type='string'/>"
		+ "<field name='productKey' type='string' cardinality='?'/>"
		+ "<field name='typerepoVersion' type='string' cardinality='?'/>"
		+ "<field name='passphraseTest' type='binary' cardinality='?'/>"
		+ "</entityType>"
		+ "<entityType name='Folder' extends='Entity'>"
		+ "<componentType name='Entity' cardinality='*'/>"
		+ "<field name='name' type='string' isKey='true'/>"
		+ "<field name='description' type='string' cardinality='?'/>"
		+ "</entityType>"
		+ "<entityType name='Item' extends='Entity'>"
		+ "<field name='name' type='string' isKey='true'/>"
		+ "<field name='count' type='integer' default='7'/>"
		+ "<field name='secret' type='encrypted' cardinality='?'/>"
		+ "<field name='link' type='@Item' cardinality='?'/>"
		+ "<field name='soft' type='^Item' cardinality='?'/>"
		+ "</entityType>";

	private TestStores() {
	}

	public static String doc(String body) {
		// Wraps a body in the entityStoreData element with the store namespace so that importData
		// can read it.
		return "<entityStoreData xmlns='http://www.fenlefen.com/2005/06/24/entityStore'>" + body + "</entityStoreData>";
	}

	public static void load(EntityStore es, String body) {
		es.importData(new ByteArrayInputStream(doc(body).getBytes(StandardCharsets.UTF_8)));
	}

	/** A connected test:inmemory store holding the test types. */
	public static EntityStore memoryStore() {
		// Throws EntityStoreException when no registered provider accepts test:inmemory.
		EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory");
		es.connect("test:inmemory", new Properties());
		// Types are imported after connect, on top of the default types the store starts with.
		load(es, TYPES);
		return es;
	}

	public static ESPK add(EntityStore es, ESPK parent, String type, String name) {
		Entity e = new Entity(es.getTypeForName(type));
		e.setStringField("name", name);
		// Only the name key is set, and the store's key for the new entity is returned.
		return es.addEntity(parent, e);
	}

	public static void link(EntityStore es, ESPK from, String field, ESPK to) {
		Entity e = es.getEntity(from);
		e.setReferenceField(field, to);
		// A changed entity has to be written back with updateEntity.
		es.updateEntity(e);
	}

	public static ESPK child(EntityStore es, ESPK parent, String type, String name) {
		List<ESPK> found = List.copyOf(EntityStoreDelegate.findNamedChildren(es, parent, es.getTypeForName(type), "name", name));
		// Gives the first match, or null when no child of that type has the name.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The exit code and output of a program run as its own process. */
	public record Run(int exit, String out) {
	}

	public static Run run(File dir, String input, Class<?> main, String... args) throws IOException, InterruptedException {
		// Starts the same java binary with the test class path, so the child JVM sees the same
		// classes.
		List<String> cmd = new java.util.ArrayList<String>(List.of(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Standard input is closed after writing, so a program that reads until end of input will
		// finish.
		p.getOutputStream().close();
		// Output, merged with stderr, is read to the end before waitFor, so the child never blocks
		// on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(p.waitFor(), out);
	}

	public static byte[] export(EntityStore es, int flags, ESPK... roots) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the contents under the given roots, using the given flags, into memory.
		es.exportContents(out, List.of(roots), flags);
		return out.toByteArray();
	}
}
