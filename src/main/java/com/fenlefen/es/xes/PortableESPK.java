package com.fenlefen.es.xes;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.IPortablePK;
import com.fenlefen.es.impl.EntityEncoder;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A key that names an entity independently of any store: by its parent's key, its type name and
 * its key field values in key field order. A reference key field holds the key string of the
 * entity it refers to. Keys are immutable and compare by structure, so keys made from different
 * stores are equal.
 */
public class PortableESPK implements IPortablePK, Comparable<PortableESPK> {

    /**
     * The key of the root of every store; the only key without a parent.
     */
    public static final PortableESPK ROOT_KEY = new PortableESPK(null, null, new LinkedHashMap<String, String>());

    /**
     * A rootKey element, which reads as ROOT_KEY.
     */
    public static final Element ROOT_KEY_NODE = createRootKeyNode();

    private final PortableESPK parent;
    private final String type;
    private final Map<String, String> keyValues;
    private String path;
    private String shorthand;

    PortableESPK(PortableESPK parent, String type, Map<String, String> keyValues) {
        this.parent = parent;
        this.type = type;
        this.keyValues = keyValues;
    }

    /**
     * Reads a nested key path, outermost the top ancestor and innermost the entity itself. Any
     * element other than key, such as rootKey, gives the root.
     */
    public PortableESPK(Element e) {
        List<Element> levels = new ArrayList<Element>();
        for (Element k = e; k != null && EntityEncoder.KEY.equals(localName(k)); k = childKey(k)) {
            levels.add(k);
        }
        PortableESPK p = levels.isEmpty() ? null : ROOT_KEY;
        for (int i = 0; i < levels.size() - 1; i++) {
            p = new PortableESPK(p, levels.get(i).getAttribute(EntityEncoder.TYPE), readIds(levels.get(i)));
        }
        Element own = levels.isEmpty() ? null : levels.get(levels.size() - 1);
        parent = p;
        type = own == null ? null : own.getAttribute(EntityEncoder.TYPE);
        keyValues = own == null ? new LinkedHashMap<String, String>() : readIds(own);
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element childKey(Element k) {
        for (Node n = k.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && EntityEncoder.KEY.equals(localName(n))) return (Element) n;
        }
        return null;
    }

    private static Map<String, String> readIds(Element k) {
        Map<String, String> ids = new LinkedHashMap<String, String>();
        for (Node n = k.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && EntityEncoder.ID.equals(localName(n))) {
                Element id = (Element) n;
                ids.put(id.getAttribute(EntityEncoder.FIELD), id.getAttribute("value"));
            }
        }
        return ids;
    }

    private static Element createRootKeyNode() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                    .createElementNS(EntityEncoder.NS_ES, EntityEncoder.ROOT_KEY);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PortableESPK toPortableKey(EntityStore es, ESPK pk) {
        return PortableESPKFactory.newInstance().createPortableESPK(es, pk);
    }

    /**
     * @return the parent's key: ROOT_KEY for a child of the root, null for the root itself
     */
    public PortableESPK getParentPK() {
        return parent;
    }

    public String getTypeNameOfReferencedEntity() {
        return type;
    }

    public String getFieldValueOfReferencedEntity(String field) {
        return keyValues.get(field);
    }

    /**
     * This level's own key, such as name=a, in the form of a shorthand key.
     */
    public String getEntityKeyString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> kv : keyValues.entrySet()) {
            if (b.length() > 0) b.append(',');
            b.append(kv.getKey()).append('=').append(ShorthandKeyFinder.escapeFieldValue(String.valueOf(kv.getValue())));
        }
        return b.toString();
    }

    /**
     * The path as a shorthand key, such as /[A]name=a/[B]name=b, or "/" for the root.
     */
    public String toShorthandString() {
        if (shorthand == null) {
            if (parent == null) shorthand = "/";
            else shorthand = (parent.parent == null ? "" : parent.toShorthandString()) + "/[" + type + "]" + getEntityKeyString();
        }
        return shorthand;
    }

    /**
     * The one-line key path, as EntityEncoder writes it: nested key elements, or rootKey for the
     * root.
     */
    public String toString() {
        if (path == null) path = (parent == null) ? "<" + EntityEncoder.ROOT_KEY + "/>" : wrap("");
        return path;
    }

    private String wrap(String inner) {
        StringBuilder b = new StringBuilder("<key type='").append(type).append("'>");
        for (Map.Entry<String, String> kv : keyValues.entrySet()) {
            b.append("<id field='").append(kv.getKey()).append("' value='").append(XMLUtil.escape(kv.getValue())).append("'/>");
        }
        String own = b.append(inner).append("</key>").toString();
        return parent.parent == null ? own : parent.wrap(own);
    }

    public void serialize(Writer w) throws IOException {
        w.write(toString());
        w.write('\n');
    }

    private int depth() {
        return parent == null ? 0 : parent.depth() + 1;
    }

    /**
     * The same path with the ancestor at newRoot's depth replaced by newRoot.
     */
    public PortableESPK reroot(PortableESPK newRoot) {
        int depth = depth(), rootDepth = newRoot.depth();
        if (depth < rootDepth) return this;
        if (depth == rootDepth) return newRoot;
        return new PortableESPK(parent.reroot(newRoot), type, keyValues);
    }

    /**
     * Orders by shorthand string, so an ancestor sorts before its descendants.
     */
    public int compareTo(PortableESPK other) {
        return toShorthandString().compareTo(other.toShorthandString());
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PortableESPK)) return false;
        PortableESPK o = (PortableESPK) other;
        return Objects.equals(type, o.type) && keyValues.equals(o.keyValues) && Objects.equals(parent, o.parent);
    }

    public int hashCode() {
        return Objects.hash(parent, type, keyValues);
    }
}
