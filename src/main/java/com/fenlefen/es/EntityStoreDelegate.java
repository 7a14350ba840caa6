/*
 * Static helpers layered on EntityStore: they walk the entity tree through listChildren and
 * getEntity, resolve portable keys to local ones, fill in type defaults, search for entities by
 * field type or value, build entities from shorthand keys, export the store to bytes and collect
 * references into a branch. The tree walks are recursive descents that start at a given key or at
 * the root key and recurse into the children listChildren returns for a null type. Key resolution
 * in setDefaults, getEntityForKey and getEntity goes through one static KeyTranslator, and
 * pkToPath uses one static PortableESPKFactory.
 */
package com.fenlefen.es;

import com.fenlefen.common.xml.XmlSaxParserCache;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.util.EntityFieldReferences;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.KeyTranslator;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EntityStoreDelegate
{
  final static Logger logger = LoggerFactory.getLogger(EntityStoreDelegate.class);

  /**
   * Static, so every call and thread shares this instance; getEntityForKey and getEntity hand
   * every portable key to it.
   */
  private static KeyTranslator keyTranslator = KeyTranslator.newInstance();
  private static PortableESPKFactory keyFactory = PortableESPKFactory.newInstance();

  /**
   * Builds a one-field filter whose single value is the given string, typed from the type's
   * definition of fieldName, and lets findChildren under parent do the matching.
   */
  public static Collection<ESPK> findNamedChildren(EntityStore es, ESPK parent, EntityType type, String fieldName, String value) throws EntityStoreException {
      Field[] fields = new Field[1];
      fields[0] = new Field(type.getFieldType(fieldName), fieldName);
      fields[0].addValue(new Value(value));
      return es.findChildren(parent, fields, type);
  }
  
  /**
   * Sorts by the type's key fields in increasing order.
   */
  public static SortedSet<Entity> getSortedChildEntities(EntityStore es, ESPK parentPK, EntityType type) throws EntityStoreException {
    return getSortedChildEntities(es, parentPK, type, type.getKeyFieldNames());
  }

  public static SortedSet<Entity> getSortedChildEntities(EntityStore es, ESPK parentPK, EntityType type, String[] sortByFields) throws EntityStoreException {
    return getSortedChildEntities(es, parentPK, type, sortByFields, EntityComparator.ORDER_INCREASING);
  }
  
  /**
   * Every sort field is checked against the type's full field list before the store is touched, so
   * an unknown name throws IllegalArgumentException and no entity is loaded. Because a TreeSet
   * keeps one element for each group its comparator ranks equal, a child ranked equal to one
   * already added is left out of the result.
   */
  public static SortedSet<Entity> getSortedChildEntities(EntityStore es, ESPK parentPK, EntityType type, String[] sortByFields, int order) throws EntityStoreException {
    Collection<String> c = type.getAllFieldNames();
    for (String field : sortByFields) 
      if (!c.contains(field)) throw new IllegalArgumentException("Field is not part of the type definition: " + field);

    SortedSet<Entity> ts = new TreeSet<Entity>(new EntityComparator(sortByFields, order));
    Collection<ESPK> ids = es.listChildren(parentPK, type);
    for (ESPK id : ids) 
      ts.add(es.getEntity(id));
    return ts;
  }

  // Given the type, this retrieves all the keys of the descendants having
  // the given type for the entity represented by the PK (identifier)
  public static final Set<ESPK> getDescendantPKs(EntityStore es, ESPK pk, String typeName) throws EntityStoreException {
    // A null name leaves the type null, and that null is passed unchanged to listChildren; the
    // start key itself is never added, only keys below it, and the set drops duplicates.
    EntityType type = typeName == null ? null : es.getTypeForName(typeName);
    Set<ESPK> keys = new HashSet<ESPK>();
    addChildKeys(es, keys, pk, type);
    return keys;
  }

  /**
   * First adds the children listChildren returns for type, then lists children again with a null
   * type and recurses into each of those, so matches are gathered at every depth and not only
   * under parents of the matching type.
   */
  private static final void addChildKeys(EntityStore es, Set<ESPK> keys, ESPK parent, EntityType type) throws EntityStoreException {
    Collection<ESPK> pks = es.listChildren(parent, type);

    for (ESPK key : pks) 
      keys.add(key);

    pks = es.listChildren(parent, null);
    for (ESPK key : pks) 
      addChildKeys(es, keys, key, type);
  }

  // Converts a key into its portable XML path form.
  public static final String pkToPath(EntityStore es, ESPK pk) {
      return keyFactory.convertESPKToXML(es, pk);
  } 

  /**
   * The entity is built in memory only; nothing here adds it to the store.
   */
  public static Entity createDefaultedEntity(EntityStore es, EntityType type) throws EntityStoreException {
    Entity entity = new Entity(type);
    setDefaults(es, entity);
    return entity;
  }

  public static Entity createDefaultedEntity(EntityStore es, String type) throws EntityStoreException {
      return createDefaultedEntity(es, es.getTypeForName(type));
  }

  /**
   * Fields the entity already holds are left untouched; only defaulted fields that getField
   * reports as missing are created, each from its field type's list of default values. Example: a
   * type with defaulted fields a and b, on an entity that already has a, gets only b added.
   */
  public static void setDefaults(EntityStore es, Entity entity) throws EntityStoreException {
    EntityType type = entity.getType();

    for (Iterator<String> it = type.getAllDefaultedFieldNames().iterator(); it.hasNext();) {
      String fname = it.next();
      Field df = entity.getField(fname);	
      if (df == null) {
          FieldType ft = type.getFieldType(fname);
	      logger.debug("Setting default(s) for field: " + fname);
          // create the field b/c it didn't exist
          List<Value> vals = ft.getDefaultValues();
          Value[] defvals = new Value[vals.size()];
	        for (int i = 0; i < vals.size(); i++) {
             Value val = vals.get(i);
             
             // A hard-reference default held as a portable key is resolved to this store's key
             // through getEntityForKey, which gives null when the key does not resolve; other
             // values are copied as they are, in the order getDefaultValues lists them.
             if (val.getRef() instanceof PortableESPK && !ft.isSoftRefType()) { 
               // Soft reference defaults are left as they are.
               
               ESPK pk = getEntityForKey(es, val.getRef());
               logger.debug("Reference " + val.getRef() + " resolves to : " + pk);
               val = new Value(pk);
             }
             defvals[i] = val;
          }
	        df = new Field(ft,fname,defvals);
          entity.setField(df);
       }
    }    
  }

  /**
   * Returns the key as it stands when it is the root key, translates portable keys through the
   * shared KeyTranslator, and otherwise loads the entity to confirm it exists and returns its own
   * PK. Any EntityStoreException along the way yields null; epk must not be null, because equals
   * is called on it first.
   */
  public static ESPK getEntityForKey(EntityStore es, ESPK epk) {
    if (epk.equals(es.getRootPK())) return epk;

    try {
      if (epk instanceof PortableESPK)
        return keyTranslator.translate(es, (PortableESPK)epk);

      // Confirm the entity exists in this store
      return es.getEntity(epk).getPK();
    } catch (EntityStoreException ese) {
    }

    return null;
  }

  /**
   * Null comes back for ES_NULL_PK, for a portable key that translates to null and whenever the
   * store throws EntityStoreException, so callers check the result instead of catching.
   */
  public static Entity getEntity(EntityStore es, ESPK pk) {
    if (EntityStore.ES_NULL_PK.equals(pk)) return null;
    
    try {
      if (pk instanceof PortableESPK) {
          pk = keyTranslator.translate(es, (PortableESPK) pk);
      }
      if (pk == null) {
          return null;
      }
      return es.getEntity(pk);
    }
    catch (EntityStoreException ese) {}

    return null;
  }

  /* Returns a grouping of an entity and the names of its primitive 
   * typed fields that match that type. 
   */
  public static class TypedFieldEntity
  {
    private Entity entity;
    private List<String> fields;
    private String type;

    /**
     * Private, so instances are created only by code in EntityStoreDelegate, after the type name
     * passes the primitive-type check.
     */
    private TypedFieldEntity(Entity e, String t) {
      if (!FieldType.isValidPrimitiveType(t))
           throw new IllegalArgumentException("Invalid primitive type");
      entity = e;
      type = t;
    }

    public Entity getEntity() {
      return entity;
    }

    /**
     * Names come from the type definition, so a declared field of the matching type is listed
     * whether or not the entity holds a value for it.
     */
    public List<String> getFieldNames() {
      List<String> l = new ArrayList<String>();
      Collection<String> fnames = entity.getType().getAllFieldNames();
      for (String name : fnames) {
        FieldType ft = entity.getType().getFieldType(name);
        if (ft.getType().equals(type))
          l.add(name);
      }
      return l;
    }
    
    /**
     * Filters the fields the entity currently holds by their field type's name, unlike
     * getFieldNames, which reads the type definition.
     */
    public List<Field> getFields() {
      Field[] f = entity.getAllFields();
      List<Field> l = new ArrayList<Field>();
      for (int i = 0; i < f.length; i++) {
          if (f[i].getType().getType().equals(type))
            l.add(f[i]);
      }
      return l;
    }

    public String getFieldTypeName() {
      return type;
    }
    
    /**
     * Accepted only for the encrypted and binary types; every field name of that type, binary ones
     * included, is written through setEncryptedValue, and a null array is stored as an empty one.
     */
    public void setByteFieldsValue(byte[] bytes) throws EntityStoreException {
        if (!type.equals("encrypted") && !type.equals("binary")) {
            throw new IllegalArgumentException("Type '" +type+ "' is not suitable for this operation");
        }
      
        if (bytes == null) bytes = new byte[0];
        for (String fieldName: getFieldNames()) {
            entity.setEncryptedValue(fieldName, bytes);
        }
    }
    
  }

  /**
   * Runs in two passes: first the base type and all its subtypes are scanned for types with at
   * least one field of fieldType, then the tree from the root key is walked and each entity whose
   * type is in that set is wrapped. A null selectedKeys makes every entity a candidate, and
   * results come out parent before children.
   */
  public static final TypedFieldEntity[] findEntitiesWithTypedFields(EntityStore es, String fieldType, Set<ESPK> selectedKeys) throws EntityStoreException {
     if (!FieldType.isValidPrimitiveType(fieldType)) {
         throw new IllegalArgumentException("Not a valid type: " + fieldType);
     }
     Set<EntityType> etypes = new HashSet<EntityType>(20);
     Vector<TypedFieldEntity> v = new Vector<TypedFieldEntity>();
     EntityType t = es.getBaseType();
     populateCandidateTypes(es, etypes, t, fieldType);
     populateTypedEntities(es, v, es.getRootPK(), etypes, fieldType, selectedKeys);
     return v.toArray(new TypedFieldEntity[v.size()]);
  }


  /**
   * A type is added once, on its first matching field; the recursion into subtypes runs whether or
   * not the type matched, so matching subtypes of non-matching types are still found.
   */
  private static void populateCandidateTypes(EntityStore es, Set<EntityType> types, EntityType t, String targetType) throws EntityStoreException {
    for (Iterator<String> it = t.getAllFieldNames().iterator(); it.hasNext();) {
      FieldType ft = t.getFieldType(it.next());
      if (ft.getType().equals(targetType)) {
          types.add(t);
          break;
      }
    }

    for (String typename : es.getSubtypes(t.getName())) {
        EntityType st = es.getTypeForName(typename);
        populateCandidateTypes(es, types, st, targetType);
    }
  }

  
  /**
   * selectedKeys only decides whether this entity is added; children are always visited, so a
   * selected entity below an unselected parent is still found. Membership is tested on the
   * entity's exact type through the set's equality.
   */
  private static void populateTypedEntities(EntityStore es, Vector<TypedFieldEntity> tents, ESPK espk, Set<EntityType> types, String ftype, Set<ESPK> selectedKeys) throws EntityStoreException {
      if (selectedKeys==null || selectedKeys.contains(espk)) {
          Entity e = es.getEntity(espk);
          if (types.contains(e.getType())) {
              TypedFieldEntity tfe = new TypedFieldEntity(e, ftype);
              tents.add(tfe);
          }
      }
      Collection<ESPK> children = es.listChildren(espk, null);
      for (ESPK childPK : children) {
          populateTypedEntities(es, tents, childPK, types, ftype, selectedKeys);
      }
  }
      
  /** 
   * Find entities that have a particular field and value. It is up to the
   * caller to iterate through the entity's fields to determine where the
   * value was found.
   */
  public static Entity[] findEntity(EntityStore es, ESPK start, String fieldName, String value, EntityType type) {
      // One list is shared by the whole recursion and filled in pre-order: start first, then each
      // child subtree in the order listChildren gives.
      Vector<Entity> found = new Vector<Entity>();
      findEntity(es, start, fieldName, value, type, found);
      return found.toArray(new Entity[found.size()]);
  }
  
  /**
   * An entity is added when type is null or an ancestor of its type and containsFieldWithValue
   * accepts it; the search keeps descending through entities that do not match.
   */
  private static void findEntity(EntityStore es, ESPK start, String fieldName, String value, EntityType type, Vector<Entity> found) throws EntityStoreException {
      Entity entity = es.getEntity(start);
      if ((type == null || type.isAncestorOfType(entity.getType()))
          && containsFieldWithValue(fieldName, value, entity)) {
          found.add(entity);
      }
      
      Collection<ESPK> children = es.listChildren(start, null);
      for (ESPK childPK : children) {
          findEntity(es, childPK, fieldName, value, type, found);
      }
  }
  
  private static boolean containsFieldWithValue(String fieldName, String value, Entity entity) {
      if (fieldName == null) return true; // Everything matches type
      FieldType fieldType = entity.getType().getFieldType(fieldName);
      if (fieldType == null) {
          // The entity doesn't have such a field
          return false;
      }
      if (value == null || value.length() == 0) {
          // We just check for the field. Empty or not.
          return true;
      }
      // The comparison ignores case, so value "Yes" matches a stored "yes" but not "yes ".
      String actualValue = entity.getStringValue(fieldName);
      return value.equalsIgnoreCase(actualValue);
  }
  
  /*
   * Returns true if the store knows the named type.
   */
  public static boolean hasType(EntityStore store, String typeName) {
      return store.hasType(typeName);
  }
  
  /**
   * Gets an entity by its shorthand key.
   */
  public static Entity getEntity(EntityStore es, String shorthandKey) throws EntityStoreException
  {
      return new ShorthandKeyFinder(es).getEntity(shorthandKey);
  }
  
  /** 
   *  This one has the "current" pk passed in. 
   */
  public static Entity getEntity(EntityStore es, ESPK currPK, String shorthandKey) throws EntityStoreException {
      return new ShorthandKeyFinder(es).getEntity(currPK, shorthandKey);
  }

  /**
   * Steps run in order: defaults are filled, vals are applied, the entity is added under parentPK,
   * and the entity is read back from the store by the key addEntity returns rather than returning
   * the in-memory object.
   */
  public static Entity create(EntityStore es, ESPK parentPK, String type, Object[][] vals) throws EntityStoreException {
      Entity e = createDefaultedEntity(es, type);
      e.setFields(vals);
      ESPK pk = es.addEntity(parentPK, e);
      return es.getEntity(pk);
  }
  
  /** 
   * Creates a defaulted entity of the type named by the shorthand key and
   * sets the fields the key gives. The entity is not added to the store.
   */
  public static Entity create(EntityStore es, String shk) throws EntityStoreException
  {
      // The shorthand key is read twice, once for the type and once for that type's field data;
      // those fields are set only after the defaults are filled, and the result is never added to
      // the store.
      ShorthandKeyFinder skf = new ShorthandKeyFinder(es);
      EntityType t = skf.getType(shk);
      Entity e = createDefaultedEntity(es, t);
      List<Field> fields = skf.getFieldData(t, shk);
      for (Field f : fields)
          e.setField(f);
      return e;
  }
  
  public static byte[] exportStore(EntityStore es, boolean closure, boolean normalized, boolean types) throws EntityStoreException {
    // The export is written to an in-memory buffer, so the returned array holds the whole export
    // at once.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
          
    // Entities are always exported; types, normalized (portable keys) and closure add their flags.
    // Export starts at the root key.
    int flags = EntityStore.EXPORT_ENTITIES;
    // Example: types true, normalized false and closure true give EXPORT_ENTITIES | EXPORT_TYPES |
    // EXPORT_CLOSURE.
    if (types)
      flags |= EntityStore.EXPORT_TYPES;
    if (normalized)
      flags |= EntityStore.EXPORT_PORTABLE_ESPKS;
    if (closure)
      flags |= EntityStore.EXPORT_CLOSURE;
          
    es.exportContents(out, new ESPKCollection(new ESPK[]{es.getRootPK()}), flags);
           
    return out.toByteArray();
  }
  
  /**
   * Reports whether the stream's first element is named configuration. Parse failures are logged,
   * not thrown, so the answer reflects the elements seen before the failure and input with no
   * readable element gives false. The stream is closed here in either case, so the caller cannot
   * read it again.
   */
  public static boolean isFederated(InputStream is) {
    FederationManifestHandler handler = new FederationManifestHandler();
    
    try {
      XmlSaxParserCache.parseStream(is, handler);
    } 
    catch (IOException e) {
      logger.error("IOException parsing a fedstore manifest stream", e);
    }
    catch (SAXException e) {
     logger.debug("SAXException parsing a fedstore manifest stream", e);
    }
    
    try {
      is.close();
    } 
    catch (IOException e) {
      logger.error("IOException closing a fedstore manifest stream", e);
    }
    
    return handler.isFederated;
  }
  
  /**
   * Only the first start element, the document root, is tested, and its qualified name must be
   * exactly configuration: a root configuration element gives true, while a root element that
   * merely contains one, or a prefixed ns:configuration, gives false.
   */
  static class FederationManifestHandler extends DefaultHandler 
  {
    int elementCount = 0;
    boolean isFederated = false;
      
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (elementCount == 0 && qName.equals("configuration"))
        isFederated = true;
      
      elementCount++;
    }
  }
  
   /**
    * Reads through the entity graph and finds all entities whose fields hold
    * portable references to the branch represented by rootPK.
    */
   public static Collection<EntityFieldReferences> findSoftReferencesToBranch(EntityStore es, ESPK rootPK) throws EntityStoreException
   {
     // Keyed by the referring entity's key, so an entity that refers to several nodes of the
     // branch appears once, carrying the field references for all of them.
     Map<ESPK, EntityFieldReferences> refs = new HashMap<ESPK, EntityFieldReferences>();
     findKids(es, rootPK, refs);
     return refs.values();
   }
   
   /**
    * Visits pk and then every entity below it; for each entity findReferringEntities reports, it
    * asks which fields hold the portable form of pk and keeps the referrer only if at least one
    * does. An entity already in the map is reused instead of loaded again, so its field references
    * build up on one object.
    */
   private static void findKids(EntityStore es, ESPK pk, Map<ESPK, EntityFieldReferences> map) throws EntityStoreException
   {
     final Collection<ESPK> c = es.findReferringEntities(pk);
     for (ESPK referrer : c)
     {
       EntityFieldReferences efr = map.get(referrer);
       Entity e = (efr != null ? efr.entity : es.getEntity(referrer));
       PortableESPK ppk = PortableESPK.toPortableKey(es, pk);
       Collection<Field> fields = e.getReferringFields(ppk);
       if (fields.size() > 0)
       {
         if (efr == null)
         {
           efr = new EntityFieldReferences(e);
           map.put(referrer, efr);
         }
         for (Field f : fields)
         {
           EntityFieldReferences.FieldReferences fr = new EntityFieldReferences.FieldReferences(f);
           // Records the index of every value equal to the portable key; values [A, P, B, P] with
           // P the key give IndexRefs at 1 and 3.
           for (int i = 0; i < f.getValues().length; i++)
             if (ppk.equals(f.vals.get(i).getRef()))
               fr.refs.add(new EntityFieldReferences.IndexRef(i, ppk));
           efr.fRefs.add(fr);
         }
       }
     }
     
     for (ESPK cpk : es.listChildren(pk, null))
       findKids(es, cpk, map);
   }

}
