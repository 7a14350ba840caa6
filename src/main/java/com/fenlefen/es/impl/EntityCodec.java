/*
 * Decodes entity XML back into Entity objects, the reverse of the writing done by the
 * EntityEncoder base class whose element and attribute names it reuses. Every decode entry point
 * ends in the recursive parse, which walks the DOM depth first. An entity element creates the
 * Entity, each fval element below it adds a Field, and key elements supply the parent key. In
 * portable mode the entityPK and parentPK attributes are ignored and both keys are rebuilt
 * afterwards. All decode methods synchronize on the single shared instance, so its key factory is
 * never used by two threads at once.
 */
package com.fenlefen.es.impl;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EntityCodec extends EntityEncoder {

  static final Logger logger = LoggerFactory.getLogger(EntityCodec.class);

  private static EntityCodec onlyInstance = null;
  /**
   * Shared by all decode calls; it builds portable keys from a parsed entity, from a key element
   * or from a string.
   */
  private PortableESPKFactory factory = PortableESPKFactory.newInstance();

  /**
   * Created lazily on first use; the lock ensures concurrent first callers all get the same
   * instance.
   */
  public static synchronized EntityCodec getInstance() {
    if (onlyInstance == null) onlyInstance = new EntityCodec();
    return onlyInstance;
  }

  /**
   * Parses with normalized set to portable. In that mode the entity's own key is derived from its
   * parsed fields, and a parent missing from the XML becomes the store root.
   */
  public synchronized Entity decode(EntityStore es, Node node, boolean portable, boolean unescapeRef) throws EntityStoreException{
    Entity e = parse(node, es, null, portable, unescapeRef);
    if (portable) {
      e.pk = factory.createPortableESPK(e);
      if (e.parentPK == null) e.parentPK = es.getRootPK();
        if (logger.isDebugEnabled()) logger.debug("Entity:    " + e.pk + " parent: " + e.parentPK);
    }   
    return e;
  }

  public synchronized Entity decode(EntityStore es, Document doc, boolean unescapeRefs) throws EntityStoreException {
    Element rootElement = doc.getDocumentElement();
    return parse(rootElement, es, null, false, unescapeRefs);
  }

  /**
   * Any failure, whether a parse error, a store error or a runtime Error, is logged and rethrown
   * as EntityStoreException.
   */
  public synchronized Entity decode(EntityStore es, InputStream is, boolean unescapeRefs) throws EntityStoreException {
    try {
      DocumentBuilder builder = BuilderFactory.getBuilder();
      Document doc = builder.parse(getUTF8InputSource(is));
      return decode(es, doc, unescapeRefs);
    } catch (Throwable e) {
      logger.error("Problem decoding Entity", e);
      throw new EntityStoreException("Unable to create entity", e);
    }
  }

  /**
   * Tells the parser to read the byte stream as UTF-8.
   */
  private InputSource getUTF8InputSource(InputStream is) {
    InputSource ips = new InputSource();
    ips.setByteStream(is);
    ips.setEncoding("utf-8");
    return ips;
  }

  /**
   * Handles this node and then descends into its element children, passing along the entity being
   * built. Results of the recursive calls are discarded, so the return value is the entity created
   * at this node or the one passed in.
   */
  private Entity parse(Node node, EntityStore es, Entity entity, boolean normalized, boolean unescapeRef) throws EntityStoreException {
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      String nName = node.getLocalName();
      NamedNodeMap atts = node.getAttributes();
      if (ENTITY.equals(nName)) {
        String et = atts.getNamedItem(TYPE).getNodeValue();
        entity = new Entity(es.getTypeForName(et));
        if (!normalized) {
          Node entityPK = atts.getNamedItem(ENTITY_PK);
          if (entityPK != null) {
            entity.pk = es.decodePK(XMLUtil.unescape(entityPK.getNodeValue()));
          }
          Node parentPK = atts.getNamedItem(PARENT_PK);
          if (parentPK != null) {
            entity.parentPK = es.decodePK(XMLUtil.unescape(parentPK.getNodeValue()));
          }
        }
      } else if (FIELD_VAL.equals(nName)) {
        // Assumes an enclosing entity element has already created the entity. An undeclared field
        // name aborts the whole decode.
        String fName = atts.getNamedItem("name").getNodeValue();
        EntityType etype = entity.getType();
        FieldType ft = etype.getFieldType(fName);
        if (ft == null) throw new EntityStoreException("Field ["+fName+"] is not part of type ["+etype+"]");
        Field f = new Field(ft, fName);
        NodeList children = node.getChildNodes();
        int length = children.getLength();
        Vector<Value> vals = new Vector<Value>();
        for (int i = 0; i < length; i++) {
          Node val = children.item(i);
          if (val.getNodeType() == Node.ELEMENT_NODE && VALUE.equals(val.getLocalName())) {
            Node n = val.getFirstChild();
            NamedNodeMap valAtts = val.getAttributes();
            Node ct = valAtts.getNamedItem(CONTENT);
            // A value counts as a reference only when its contentType attribute is exactly
            // "reference"; otherwise its text is kept as plain data.
            boolean isRef = ((ct != null) && (REFERENCE.equals(ct.getNodeValue())));
            if (isRef) {
              ESPK refPK = EntityStore.ES_NULL_PK;
              // An empty reference value, such as <value contentType="reference"></value>, stays
              // the null key.
              if (n != null) {
                NodeList l = val.getChildNodes();
                int len = l.getLength();
                // Because n is the first child, len is at least 1, so this branch means exactly
                // one child. In non-portable mode with a hard reference, that text is decoded
                // directly by the store without unescaping.
                if (len <= 1
                      && normalized == false
                      && ft.isSoftRefType() == false) {
                  String ref = n.getNodeValue();
                  refPK = es.decodePK(ref);
                } else if (len != 1) {
                  for (int j = 0; j < l.getLength(); j++) {
                    n = l.item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                      refPK = factory.createPortableESPK((Element) n);
                      break;
                    }
                  }
                } else { // Encoded PK
                  // Reached with a single child in portable mode or for a soft reference.
                  String pk = n.getNodeValue();
                  if (unescapeRef) pk = XMLUtil.unescape(pk);
                  refPK = getPKForString(es, ft, pk);
                  if (refPK == null) throw new EntityStoreException("Failed to encode key for type '"+entity.getType()+"' field: " + fName + " : " + pk);
                }
              }
              vals.addElement(new Value(refPK));
            } else {
              String data = getData(val);
              vals.addElement(new Value(data));
            }
          }
        }
        
        try {
          // A false result is only logged. The field is still set on the entity with the rejected
          // values.
          boolean goodVals = f.setValues(vals);
          if (!goodVals) {
            String err = "Bad values for field '" + f.getName() + "' in entity of type '" + entity.getType() + "'";
            logger.error(err);
            logger.error("Values:");
            for (Value v : vals) {
              logger.error("\tdata:[" + v.getData() + "] ref:[" + v.getRef() + "]");
            }
          }
          entity.setField(f);
        } catch (IllegalArgumentException iae) {
          logger.error("Problem validating entity:" + entity.getType() + " key:" + entity.pk + " field:" + f.getName() + " vals:" + vals);
          throw iae;
        }
        
      } else if (KEY.equals(nName)) {
        // A key element whose xsi:nil is "true" carries no parent.
        String nil = ((Element) node).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        if (!"true".equalsIgnoreCase(nil)) {
          // Only the outermost key of a path sets the parent. The nested keys inside it are
          // visited later by the recursion and are ignored here because parentPK is already set.
          if (entity.parentPK == null) {
            entity.parentPK = factory.createPortableESPK((Element) node);
          }
        }
      }
    }
    // Children are handled after this node, so an entity exists before its fval children are read.
    NodeList children = node.getChildNodes();
    if (children != null) {
      int length = children.getLength();
      for (int i = 0; i < length; i++) {
        Node kid = children.item(i);
        // Key elements inside a "value" element are read with the value itself, so don't descend into them
        if (kid.getNodeType() == Node.ELEMENT_NODE && (!(KEY.equals(kid.getLocalName()) || ROOT_KEY.equals(kid.getLocalName())) || !VALUE.equals(node.getLocalName())))
          parse(children.item(i), es, entity, normalized, unescapeRef);
      }
    }
    return entity;
  }

  /**
   * Whitespace is trimmed first. For example, "  " becomes empty and yields the null key, as does
   * the null key's own string form. Soft references become portable keys; all other keys are
   * decoded by the store.
   */
  private ESPK getPKForString(EntityStore es, FieldType ft, String pk) throws EntityStoreException {
    pk = pk.trim();
    ESPK refPK;
    if (pk.length() == 0 || EntityStore.ES_NULL_PK.toString().equals(pk)) {
      refPK = EntityStore.ES_NULL_PK;
    } else if(ft.isSoftRefType()) {
      refPK = factory.createPortableESPK(pk);
    } else {
      refPK = es.decodePK(pk);
    }
    return refPK;
  }

  /**
   * Reads only the first child's value. An empty element gives null if it carries xsi:nil="true"
   * and "" otherwise, which mirrors how the encoder writes null data.
   */
  public String getData(Node val) {
    Node n = val.getFirstChild();
    String data;
    if (n == null) {
      String nil = ((Element) val).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
      if ("true".equalsIgnoreCase(nil)) {
        data = null;
      } else {
        data = "";
      }
    } else {
      data = n.getNodeValue();
    }
    return data;
  }
}
