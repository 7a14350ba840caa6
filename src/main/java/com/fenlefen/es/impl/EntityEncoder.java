/*
 * Writes entities as XML, either into a DOM document or as text through a Writer, and defines the
 * element and attribute names that EntityCodec reads back. In normal form the entity's key and its
 * parent's key are written as string attributes. In normalized form, keys tied to one store are
 * instead written as nested key elements: pkToPath collects the chain of ancestors and describe
 * writes them outermost first, with the key-field values of each level. The text writers hold the
 * store's lock while they run, so the ancestor lookups see a consistent store.
 */
package com.fenlefen.es.impl;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class EntityEncoder {

  static final Logger logger = LoggerFactory.getLogger(EntityEncoder.class);
  
  public static final String NS_ES = "http://www.fenlefen.com/2005/06/24/entityStore";
  /**
   * Includes a trailing newline; the default namespace is the entity-store namespace.
   */
  public static final String ESD_ELEMENT_START = "<entityStoreData xmlns=\"" + NS_ES + "\">\n";
  public static final String ESD_ELEMENT_END = "</entityStoreData>";
  public static final String NS_ES_PREFIX = "es";
  public static final String ENTITY = "entity";
  public static final String ENTITY_PK = "entityPK";
  public static final String PARENT_PK = "parentPK";
  public static final String FIELD_VAL = "fval";
  public static final String VALUE = "value";
  public static final String CONTENT = "contentType";
  public static final String REFERENCE = "reference";
  public static final String KEY = "key";
  public static final String ROOT_KEY = "rootKey";
  public static final String ID = "id";
  public static final String FIELD = "field";
  public static final String TYPE = "type";

  /**
   * Appends the entity element to the document itself, so the document must not already have a
   * document element, or DOM rejects a second root.
   */
  public void encode(Document doc, EntityStore es, Entity e) throws IOException {
    Element node = doc.createElementNS(NS_ES, "entity");
    Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi");
    attr.setNodeValue("http://www.w3.org/2001/XMLSchema-instance");
    node.setAttributeNodeNS(attr);
    node.setAttribute(TYPE, e.getType().getName());
    // Keys are escaped with XMLUtil; the codec unescapes these attributes when not in portable
    // mode.
    node.setAttribute("entityPK", XMLUtil.escape(e.getPK().toString()));
    if (e.getParentPK() != null) {
      node.setAttribute("parentPK", XMLUtil.escape(e.getParentPK().toString()));
    }
    Field[] allFields = e.getAllFields();
    for(Field f : allFields) {
      // Constant fields come from the type, so they are never written.
      if (!e.getType().isConstantField(f.getName())) {
        Element fval = doc.createElementNS(NS_ES, "fval");
        fval.setAttribute("name", f.getName());
        FieldType ft = f.getType();
        for (Value val : f.getValues()) {
          Element value = doc.createElementNS(NS_ES, "value");
          if (ft.isRefType()) {
            value.setAttribute("contentType", "reference");
            ESPK refPK = val.getRef();
            String pk = refPK.toString();
            Text t = doc.createTextNode(XMLUtil.escape(pk));
            value.appendChild(t);
          } else {
            String data = val.getData();
            if (data != null) {
              Text t = doc.createTextNode(data);
              value.appendChild(t);
            } else {
              // The nil marker keeps null data distinct from an empty string when the value is
              // read back.
              Attr nil = doc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil");
              nil.setNodeValue("true");
              value.setAttributeNodeNS(nil);
            }
          }
          fval.appendChild(value);
        }
        node.appendChild(fval);
      }
    }
    doc.appendChild(node);
  }
  
  public void encode(Writer w, EntityStore es, Entity e) throws IOException {
    encode(w, es, e, false);
  }
 
  /**
   * Holds the store's monitor for the whole write, because the normalized path reads ancestor
   * entities from the store.
   */
  public void encode(Writer w, EntityStore es, Entity e, boolean normalize) throws IOException {
    synchronized(es) {
      w.write("<");
      w.write(ENTITY);
      w.write(" ");
      w.write("xmlns");
      w.write("=\"");
      w.write(EntityEncoder.NS_ES);
      w.write("\" ");
      w.write(" xmlns:xsi");
      w.write("=\"");
      w.write("http://www.w3.org/2001/XMLSchema-instance");
      w.write("\" ");
      w.write(TYPE);
      w.write("=\"");
      w.write(e.getType().getName());
            
      w.write("\"");
 
      if (!normalize) {
        serializePKAttributes(w, e);       
        w.write(">\n");
      } else {
        // For example, an entity whose parent is the root gets no key element, because the
        // ancestor list is empty. The codec then sets that parent to the root.
        w.write(">\n");
        // Only the path to the parent is written; the entity's own key comes from its fields
        pkToPath(w, e.getPK(), es, true, 1, false);
      }
      Field[] fields = e.getAllFields();
      // Sorts the array returned by getAllFields in place, so the output field order does not
      // depend on the store.
      Arrays.sort(fields);
      for (int i = 0; i < fields.length; i++) {
        if (!e.getType().isConstantField(fields[i].getName())) encodeField(w, fields[i], normalize, es, "\t");
      }
      w.write("</");
      w.write(ENTITY);
      w.write(">\n");
    }
  }

  /**
   * Writes the keys' string forms as they are, without the XMLUtil escaping the DOM encoder
   * applies.
   */
  protected void serializePKAttributes(Writer w, Entity e) throws IOException {
    w.write(" ");
    w.write("entityPK");
    w.write("=\"");
    w.write(e.getPK().toString());
    w.write("\"");
    if (e.getParentPK() != null) {
      w.write(" ");
      w.write("parentPK");
      w.write("=\"");
      w.write(e.getParentPK().toString());
      w.write("\"");
    }   
  }
  
  /**
   * Passing a null store is possible only because normalize is false, so pkToPath is never
   * reached.
   */
  public void encodeField(PrintWriter w, Field f, String indent) throws IOException {
    encodeField(w, f, false, null, indent);
  }

  /**
   * A single value is written inline. With several values, each goes on its own line, one tab
   * deeper than the fval element, followed by a newline.
   */
  private void encodeField(Writer w, Field field, boolean normalize, EntityStore es, String indent) throws IOException {
    w.write(indent);
    w.write("<");
    w.write(FIELD_VAL);
    w.write(" ");
    w.write("name");
    w.write("=\"");
    w.write(field.getName());
    w.write("\">");
    
    Value[] v = field.getValues();
    FieldType ft = field.getType();
    
    // For example, two values with indent "\t" give "\t<fval
    // name=\"x\">\n\t\t<value>a</value>\n\t\t<value>b</value>\n\t</fval>\n". No values give an
    // empty fval element.
    if (v.length > 1) w.write('\n');
    
    for (int j = 0; j < v.length; j++) {
      if (v.length > 1) { 
        w.write(indent);
        w.write("\t");
      }
      w.write("<");
      w.write(VALUE);
      if (ft.isRefType()) {
        w.write(" ");
        w.write(EntityEncoder.CONTENT);
        w.write("=\"");
        w.write(REFERENCE);
        w.write("\">");
        
        ESPK pk = v[j].getRef();
        // A null reference leaves the value element empty, which the codec reads back as the null
        // key.
        if (pk != null) {
          if (EntityStore.ES_NULL_PK.equals(pk)) {
            w.write(pk.toString());
          } else if (ft.isSoftRefType() == false && (pk instanceof PortableESPK) == false) {
            if (normalize) {
              w.write('\n');
              // Writes the full path including the referenced entity, two tabs deep. The
              // surrounding newline and tab make the value hold several children, so the codec
              // takes its element branch.
              pkToPath(w, pk, es, true, 2, true);
              tabit(w, 1);
            } else {
              w.write(XMLUtil.escape(pk.toString()));
            }
          } else {
            // Soft references and keys that are already portable write their own element form.
            PortableESPK ppk = (PortableESPK) pk;
            w.write('\n');
            ppk.serialize(w);
            tabit(w, 1);
          }
        }
      } else {
        String data = v[j].getData();
        if (data != null) {
          w.write(">");
          w.write(XMLUtil.escape(data));
        } else {
          w.write(" xsi:nil=\"true\">");
        }
      }
      w.write("</");
      w.write(VALUE);
      w.write(">");
      
      if (v.length > 1) w.write('\n');
    }
    if (v.length > 1) { 
      w.write(indent);
    }
    w.write("</");
    w.write(FIELD_VAL);
    w.write(">\n");
  }
  
  /**
   * Rejects portable keys because the path is built from entities looked up in this store. When
   * inclusive, the path includes the entity for pk itself; otherwise it starts at its parent.
   * Ancestors stop before the root, and the null key writes nothing.
   */
  public void pkToPath(Writer w, ESPK pk, EntityStore es, boolean pretty, int tabs, boolean inclusive) throws IOException {
    if (pk instanceof PortableESPK) throw new IllegalArgumentException("ESPK must be a key in the context of the specified store");
    synchronized(es) {
      ESPK rootPK = es.getRootPK();
      // The root can only be written inclusively, as an empty rootKey element.
      if (pk.equals(rootPK) && inclusive) {
        if (pretty) tabit(w, tabs);
        w.write("<rootKey/>");
        if (pretty) w.write('\n');
      } else if (!pk.equals(EntityStore.ES_NULL_PK)) {
        // Filled nearest first, for example [C, B, A] where A is a child of the root; describe
        // then writes A outermost.
        List<Entity> l = new ArrayList<Entity>();
        try {
          Entity e = es.getEntity(pk, new String[0]);
          ESPK parentPK = pk;
          if (!inclusive) parentPK = e.getParentPK();
          while(parentPK != null && !parentPK.equals(rootPK)) {
            e = es.getEntity(parentPK);
            l.add(e);
            parentPK = e.getParentPK();
          }
          describe(es, w, l, pretty, tabs);
        } catch(EntityStoreException ese) {
          logger.warn("Problem generating key for: {}", ese);
          // Store failures are surfaced as IOException so callers deal with a single exception
          // type.
          throw new IOException(ese);
        }
      }
    }

  }
  
        
  /**
   * Consumes the list from its end. Each call writes one key element, with an id for each key
   * field, and nests the next nearer entity one tab deeper before closing.
   */
  private static void describe(EntityStore es, Writer w, List<Entity> l, boolean pretty, int tab) throws IOException {
    if (l.size() == 0) return;
    if (pretty) tabit(w, tab);
    Entity e = l.remove(l.size()-1);
    EntityType t = e.getType();
    w.write("<key type='");
    w.write(t.getName());
    w.write("'>");
    if (pretty) w.write('\n');
    String[] keyFieldNames = t.getKeyFieldNames();
    for (String key: keyFieldNames) {
      if (pretty) {
        tabit(w, tab);
        w.write('\t');
      }
      w.write("<id field='");
      w.write(key);
      w.write("' value='");
      Field kf = e.getField(key);
      // Only the first value of each key field is written.
      Value val = kf.getValues()[0];
      String out;
      if (kf.isRefType()) out = stringVal(es, val.getRef());
      else out = val.getData();
      w.write(XMLUtil.escape(out));
      w.write("'/>");
      if (pretty) w.write('\n');
    }
    describe(es, w, l, pretty, tab+1);
    if (pretty) tabit(w, tab);
    w.write("</key>");
    if (pretty) w.write('\n');
  }
  
  /**
   * Portable and null keys use their own string form; other keys are converted through the store
   * delegate.
   */
  private static String stringVal(EntityStore es, ESPK pk) {
    if (pk instanceof PortableESPK || EntityStore.ES_NULL_PK.equals(pk)) {
      return pk.toString();
    } else return EntityStoreDelegate.pkToPath(es, pk);
  }
  
  /**
   * Writes nothing when tab is zero or less.
   */
  private static void tabit(Writer w, int tab) throws IOException {
    for (int i = 0; i < tab; i++) {
      w.write("\t");
    }
  }
}
