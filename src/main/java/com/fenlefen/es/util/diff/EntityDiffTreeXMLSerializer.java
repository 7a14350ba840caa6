/*
 * Writes a DiffTreeModel as UTF-8 XML inside a diffs/entities envelope. The output has one removed
 * list and one added list of entity paths, then a conflict element per changed entity listing its
 * removed, added and changed fields. collectNodes walks only marked diff branches and sorts nodes
 * into groups. serializeDiffs compares the union of field names from both entities, and
 * EntityEncoder writes the field values. An unsupported encoding is only logged, while an
 * IOException is logged and rethrown as EntityStoreException.
 */
package com.fenlefen.es.util.diff;

import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.impl.EntityEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDiffTreeXMLSerializer {

	final static Logger logger = LoggerFactory.getLogger(EntityDiffTreeXMLSerializer.class);

	private static final String encoding = "utf-8";
	private static final String deftab = "  ";

	private static final String DIFF = "conflict";

	private EntityEncoder encoder = new EntityEncoder();

	/**
	 * The TreeSets order nodes by DiffNode.compareTo, which compares portable key strings, so
	 * paths are written in that order.
	 */
	private class NodeGroup {
		Set<DiffNode> absent = new TreeSet<>();
		Set<DiffNode> additional = new TreeSet<>();
		Set<DiffNode> conflicting = new TreeSet<>();
	}

	private class FieldGroup {
		Set<Field> absent = new TreeSet<>();
		Set<Field> additional = new TreeSet<>();
		Set<Field> conflicting = new TreeSet<>();
	}

    public void serializeToXML(DiffTreeModel model, OutputStream os){

        try {
            OutputStreamWriter w = new OutputStreamWriter(os, encoding);
            PrintWriter p = new PrintWriter(w);

            DiffNode n = model.getRoot();

            printStart(p);
            // Two deftabs nest the output inside entities; pruning is on, so branches with no
            // differences are not visited.
            printNodes(p, true, n, deftab+deftab);
            printEnd(p);

            p.flush();
            if (p.checkError())
                logger.error("There was an unspecified problem writing the differences");

        } catch (UnsupportedEncodingException e) {
            logger.error("Bad encoding: "+ encoding);
        } catch (IOException ioe){
            logger.error("Couldn't encode diffs", ioe);
            throw new EntityStoreException("Couldn't encode diffs", ioe);
        }
    }

    private void printStart(PrintWriter p){

            p.println("<?xml version=\"1.0\" encoding=\""+ encoding +"\"?>");

			p.println("<diffs>");
			p.println(deftab + "<entities>");
    }

    private void printEnd(PrintWriter p){

			p.println(deftab + "</entities>");
			p.println("</diffs>");
    }

	private void printNodes(PrintWriter p, boolean pruneEquals, DiffNode n, String tab) throws IOException {
		NodeGroup g = new NodeGroup();
		collectNodes(pruneEquals, g, n);
		if (g.absent.size() > 0) serialize(p, "removed", g.absent, tab);
		if (g.additional.size() > 0) serialize(p, "added", g.additional, tab);
		for (DiffNode node : g.conflicting)	serializeDiffs(p, node, tab);
	}

	private void collectNodes(boolean pruneEquals, NodeGroup g, DiffNode n) {
		// Skipping an unmarked node also skips its subtree. This loses nothing, because marking a
		// node marks all its ancestors.
		if (!n.isDiffBranch() && pruneEquals) return;
		// NONE nodes match no case, but their children are still visited below.
		switch(n.type){
		case ABSENT:
			g.absent.add(n);
			break;
		case ADDITIONAL:
			g.additional.add(n);
			break;
		case CONFLICTING:
			g.conflicting.add(n);
			break;
		}
		Set<DiffNode> c = n.getChildren();
        for (DiffNode kid : c) {
            collectNodes(pruneEquals, g, kid);
        }
	}

	private void serialize(PrintWriter p, String type, Set<DiffNode> nodes, String tab) {
		p.println(tab + "<" + type + ">");
		for (DiffNode n: nodes) {
			p.println(tab + deftab + "<path>" + n.getPK() + "</path>");
		}
		p.println(tab + "</" + type + ">");
	}

	private void serializeDiffs(PrintWriter p, DiffNode n, String tab) throws IOException {

		String indent = tab+deftab;

		p.println(tab+"<"+DIFF+">");
		p.println(indent+"<path>" + n.getPK() + "</path>");

		// Interrogate fields

		// get lists of f's from each entity
		Set<String> fnames = new TreeSet<String>();
		// Only CONFLICTING nodes reach here, and those always have both base and delta set.
		for (Field f : n.base.getInstanceFields())
			fnames.add(f.getName());
		for (Field f : n.delta.getInstanceFields())
			fnames.add(f.getName());

		Field fb, fd;
		FieldGroup g = new FieldGroup();
		for (String fname : fnames){

			// An IllegalArgumentException from getField is taken to mean the entity lacks that
			// field.
			try {
				fb = n.base.getField(fname);
			} catch (IllegalArgumentException e){
				fb = null;
			}
			try {
				fd = n.delta.getField(fname);
			} catch (IllegalArgumentException e){
				fd = null;
			}

			if (fb == null) {
				g.additional.add(fd);
			} else if (fd == null) {
				g.absent.add(fb);
			} else if (fb.equals(fd)) {
			} else {
				// Only the base field is kept; serializeFieldDiffs fetches the delta field again
				// by name.
				g.conflicting.add(fb);
			}
		}

		if (g.absent.size() > 0) {
			serializeField(p, "removedFields", g.absent, indent);
		}

		if (g.additional.size() > 0) {
			serializeField(p, "addedFields", g.additional, indent);
		}

		if (g.conflicting.size() > 0) {
			serializeFieldDiffs(p, "changedFields", n, g.conflicting, indent);
		}

		p.println(tab + "</" + DIFF + ">");
	}

	private void serializeField(PrintWriter p, String type, Set<Field> fields, String tab) throws IOException {
		p.println(tab + "<" + type + ">");
		for (Field f: fields) {
			encoder.encodeField(p, f, tab + deftab);
		}
		p.println(tab + "</" + type + ">");
	}

	private void serializeFieldDiffs(PrintWriter p, String type, DiffNode n, Set<Field> fields, String tab) throws IOException {
		p.println(tab + "<" + type + ">");
		String indent = tab + deftab;
		// Both blocks iterate the same set, so the base and delta entries appear in the same
		// order.
		p.println(indent + "<base>");
		for (Field f: fields) {
			encoder.encodeField(p, f, indent + deftab);
		}
		p.println(indent + "</base>");
		p.println(indent + "<delta>");
		for (Field f: fields) {
			Field df = n.delta.getField(f.getName());
			encoder.encodeField(p, df, indent + deftab);
		}
		p.println(indent + "</delta>");
		p.println(tab + "</" + type + ">");
	}
}
