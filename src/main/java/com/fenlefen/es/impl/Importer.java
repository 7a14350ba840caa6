/*
 * Imports entity types and entities from an XML DOM into an ImportDestination, following the
 * addIfAbsent, addOrReplace and cutBranchIfPresent directives. importData first collects the
 * directive elements, then parse walks the tree: it imports entity types at once and gathers
 * decoded entities and cut keys into instance maps. addOrUpdateEntities then orders entities
 * parents first, matches them against existing store entries, adds or updates them, and rewrites
 * their references through the shared recorder and a key map. cutBranches prunes last. These
 * collections are per-instance state that is cleared after each import.
 */
package com.fenlefen.es.impl;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.ImportResult;
import com.fenlefen.es.ReferenceRecorder;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.xes.KeyTranslator;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class that processes the various directives related to importing
 * Entities.
 */
public class Importer {

  static final Logger logger = LoggerFactory.getLogger(Importer.class);
  
  /**
   * Store the import reads from and writes to; it can be swapped through setImportDestination
   * between imports.
   */
  protected ImportDestination es;
  private EntityCodec codec;
  
  /**
   * Every decoded entity to add or replace, keyed by the key it carries in the document; a later
   * element with the same key replaces an earlier one.
   */
  private Map<ESPK, Entity> newEntities;
  /**
   * Entities found directly under addOrReplace; they are also in newEntities, and they update
   * existing store entries instead of being skipped.
   */
  private Map<ESPK, Entity> overrideEntities; // note: should be all-in-memory.
  private Set<PortableESPK> cutEntities;
  
  /**
   * Directive elements found anywhere under the import root, or null when there are none of that
   * kind; parse checks an entity's parent against these, and a null additionsNodes makes every
   * entity an addition.
   */
  private Set<Node> additionsNodes;
  private Set<Node> overridesNodes;
  private Set<Node> cutsNodes;
  
  private PortableESPKFactory factory;
  
  /**
   * Maps a portable cut key to a key of the current store in cutBranches.
   */
  private KeyTranslator keyTranslator;
  
  // lists of ESPKs for entities that were brand new or updates:
  private List<ESPK> brandNewPKs;
  /**
   * Cleared at the start of each importData and handed to the result as is, so the next import
   * also clears the lists an earlier result holds.
   */
  private List<ESPK> updatedPKs;
  
  /**
   * Collects reference fields per document key while entities are added, for resolveReferences to
   * rewrite afterwards.
   */
  private ReferenceRecorder recorder;
  
  /**
   * Element names parse descends into; any other element except entityType, entity and key is
   * skipped along with its subtree.
   */
  private static Set<String> consumables = new HashSet<String>();
  
  static {
    consumables.add("addIfAbsent");
    consumables.add("addOrReplace");
    consumables.add("cutBranchIfPresent");
    consumables.add("entityStoreData");
  }

  public Importer(ImportDestination es, EntityCodec codec) {
    this.es = es;
    this.codec = codec;
    factory = PortableESPKFactory.newInstance();
    keyTranslator = KeyTranslator.newInstance();
    recorder = new ReferenceRecorder();
    newEntities = new HashMap<ESPK, Entity>();
    overrideEntities = new HashMap<ESPK, Entity>();
    cutEntities = new HashSet<PortableESPK>();
    brandNewPKs = new Vector<ESPK>();
    updatedPKs = new Vector<ESPK>();
  }
  
  public void setImportDestination(ImportDestination id) {
    this.es = id;
  }

  /**
   * Clears per-import state but leaves brandNewPKs and updatedPKs, which the returned result still
   * refers to.
   */
  private void reset() {
    recorder.reset();
    newEntities.clear();
    overrideEntities.clear();
    cutEntities.clear();
  }

  /**
   * Processes each directive and actually commits the data to the store.
   * 
   * @param e the element holding the data to import
   * @param portable indicates which type of key mechanism to use
   * @throws EntityStoreException
   */
  public ImportResult<PortableESPK> importData(Element e, boolean portable) throws EntityStoreException {

    brandNewPKs.clear();
    updatedPKs.clear();
    
    try {
      // Directives must be gathered before parse, which checks each entity's parent against these
      // sets.
      additionsNodes = getDirectives(e, "addIfAbsent");
      overridesNodes = getDirectives(e, "addOrReplace");
      cutsNodes = getDirectives(e, "cutBranchIfPresent");
  
      parse(e, portable);
  
      logger.debug("Import directives ");
      logger.debug(" - all additions : " + newEntities.size());
      logger.debug(" - hard additions: " + overrideEntities.size());
      logger.debug(" - marked deletes: " + cutEntities.size());
      // Additions run before cuts, so a branch named in cutBranchIfPresent is pruned even if this
      // import just added or updated it.
      addOrUpdateEntities(portable);
      cutBranches();
      logger.debug(" - New entity count: " + brandNewPKs.size());
      logger.debug(" - Updated entity count: " + updatedPKs.size());
      ImportResult<PortableESPK> ir = new ImportResult<PortableESPK>();
      // A directive kind absent from the document yields null in the result, which tells it apart
      // from a present directive that produced an empty set.
      ir.directives.additions = (additionsNodes == null) ? null : new HashSet<ESPK>(newEntities.keySet());
      ir.directives.overrides = (overridesNodes == null) ? null : new HashSet<ESPK>(overrideEntities.keySet());
      // Overrides also sit in newEntities, so they are removed here to leave additions with only
      // the entities from outside addOrReplace.
      if (ir.directives.additions != null && ir.directives.overrides != null)
        ir.directives.additions.removeAll(ir.directives.overrides);
      ir.directives.removalBranches = (cutsNodes == null) ? null : new HashSet<PortableESPK>(cutEntities);
      ir.newPKs = brandNewPKs;
      ir.updatedPKs = updatedPKs;
      return ir;
    } finally {
      // Runs even when the import fails, so no entities or keys carry over into the next import.
      reset();
    }
  }

  /**
   * getElementsByTagName matches all descendants, not just direct children, so nested directive
   * elements count too; returns null rather than an empty set when none match.
   */
  private Set<Node> getDirectives(Element e, String directive) throws EntityStoreException {
    NodeList children = e.getElementsByTagName(directive);
    
    if (children.getLength() > 0) {
      Set<Node> nodes = new HashSet<Node>();
      for (int i = 0; i < children.getLength(); i++) {
        nodes.add(children.item(i));
      }
      return nodes;
    }
    return null;
  }

  /**
   * Recursively walks the DOM, collecting entity types, entities and the
   * keys of branches to cut.
   * 
   * @param node
   * @throws EntityStoreException 
   */
  private void parse(Node node, boolean portable) throws EntityStoreException {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;

    NodeList children = node.getChildNodes();
    String nName = node.getLocalName();
 
    // Types are imported into the store as soon as they are met in the walk, before any entity is
    // stored.
    if ("entityType".equals(nName)) {
      EntityType t = EntityStoreFactory.getInstance().getEntityTypeFactory().create(es, node);
      es.importType(t);

    } else if ("entity".equals(nName)) {
      // An entity directly under addOrReplace goes into both maps; one under addIfAbsent, or under
      // any parent when the document has no addIfAbsent, goes only into newEntities; any other
      // entity is dropped.
      if (overridesNodes != null && overridesNodes.contains(node.getParentNode())) {
        Entity e = codec.decode(es, node, portable, false);
        newEntities.put(e.getPK(), e);
        overrideEntities.put(e.getPK(), e);
        
      } else if (additionsNodes == null || additionsNodes.contains(node.getParentNode())) {
        Entity e = codec.decode(es, node, portable, false);
        newEntities.put(e.getPK(), e);
        
      }
  
    } else if ("key".equals(nName) && cutsNodes.contains(node.getParentNode())) {
      PortableESPK ptk = factory.createPortableESPK((Element) node);
      cutEntities.add(ptk);
    } else if (consumables.contains(nName) && children != null) {
      int length = children.getLength();
      for (int i = 0; i < length; i++) {
        parse(children.item(i), portable);
      }
    }
  }

  /**
   * Add all entities that build into the DOM, replacing in the process any
   * entity that's named <addOrReplace/>
   *
   */
  private void addOrUpdateEntities(boolean portable) throws EntityStoreException {
    // Order matters: conflicts must be known before adding, and references can be rewritten only
    // once every new entity has its store key in conflicts.
    List<ESPK> additionList = orderEntities();
    Map<ESPK, ESPK> conflicts = identifyConflicts(additionList);
    addOrUpdateNewEntities(additionList, conflicts, portable);
    resolveReferences(conflicts);
  }
  
  /**
   * Protected hook so a subclass can change how stored entities are fetched during updates and
   * reference resolution.
   */
  protected Entity retrieveEntity(ESPK espk) throws EntityStoreException {
    return es.getEntity(espk);
  }

  /**
   * Step through all branches that were added to the cutBranchIfPresent
   * list and cut this branch from the store.
   * 
   * @throws EntityStoreException
   */
  private void cutBranches() throws EntityStoreException {
    // A key whose type the store does not know is logged and skipped; a key that translates to
    // null is skipped without a message.
    for (PortableESPK ptk : cutEntities) {
      ESPK espk = null;
      try {
        espk = keyTranslator.translate(es, ptk);
      } catch (UnknownTypeException e) {
        logger.warn("Unknown type in portable pk [" + e.getTypeName() + "] key: [" + ptk + "] - continuing...");
        continue;
      }
      if (espk != null) {
        logger.debug("Removing branch starting at [" + ptk + "]...");
        BranchPruner p = new BranchPruner(es);
        p.prune(espk);
      }
    }
  }

  /**
   * reorder entities so that we add parents first
   */
  private List<ESPK> orderEntities() {
    // Starting from the store root as an anchor, an entity whose parent is already listed is
    // inserted right after it, and one whose parent is not among the new entities is appended.
    // Example: B (parent A) is met before A (parent root); B waits, A goes in after the root, the
    // next pass puts B after A, and removing the root leaves [A, B].
    Vector<ESPK> l = new Vector<ESPK>();
    Collection<Entity> candidates = new Vector<Entity>(newEntities.values());
    logger.debug("Sorting entities for addition...");

    l.add(es.getRootPK());
    int i = 0;
    while (candidates.size() > 0) {
      Iterator<Entity> it = candidates.iterator();
      while (it.hasNext()) {
        Entity e = it.next();
        ESPK parentPK = e.parentPK;
        i = l.indexOf(parentPK);
        if (logger.isTraceEnabled()) {
          logger.trace("Entity: " + e.getPK());
          logger.trace("Parent: " + parentPK);
          logger.trace("Index of parent -> " + i);
        }
        if (i == -1) {
          /*
           * Parent may be an additional entity that isn't part of list {newEntities};
           * if so, we can safely add this one to the list [l]. Otherwise, consider
           * it a candidate for next round.
           */
          if (newEntities.get(parentPK) == null) {
            it.remove();
            l.add(e.pk);
          }
        } else {
          it.remove();
          // Inserting right after the parent puts later siblings before earlier ones, which is
          // fine because only parent-before-child order matters.
          l.insertElementAt(e.pk, i + 1);
        }
      }
    }
    // The root served only as the anchor for its children and is removed so it is not imported.
    l.remove(0);
    return l;
  }
  
  /**
   * Create a structure to track conflicts with existing entities
   * @return map from each conflicting new key to the key of the existing entity
   */
  private Map<ESPK, ESPK> identifyConflicts(List<ESPK> additionList) throws EntityStoreException {
    logger.debug("Resolving conflicts...");
    Map<ESPK, ESPK> conflicts = new HashMap<ESPK, ESPK>();
    for (ESPK newEntityPK : additionList) {
      // A key conflicts when the store already resolves it; for a portable key, the stored entity
      // must also have the type the key names, otherwise the entity counts as new.
      ESPK existing = EntityStoreDelegate.getEntityForKey(es, newEntityPK);
      if (existing != null) {
        if (newEntityPK instanceof PortableESPK) {
          String specificType = ((PortableESPK) newEntityPK).getTypeNameOfReferencedEntity();
          String foundType = es.getEntity(existing).getType().getName();
          
          if (!foundType.equals(specificType)) {
            continue;
          }
        }
        // Document key to store key; this map later doubles as the translation table for
        // references.
        conflicts.put(newEntityPK, existing);
      }
    }
    
    logger.debug("... " + conflicts.size() + " conflicting Entities identified.");
    return conflicts;
  }

  /**
   * For each entity that did not exist in the Entity Store, create entities
   * that we can reference; existing ones are updated if they are overrides
   * or the root.
   */
  private void addOrUpdateNewEntities(List<ESPK> additionList, Map<ESPK, ESPK> conflicts, boolean portable) throws EntityStoreException {
    logger.debug("Adding new Entities...");
    for (ESPK newEntityPK : additionList) {
      // No match means import under the parent; a match that is an override or the store root
      // means update in place; any other match is left untouched, though it still maps to the
      // existing key for references.
      ESPK existingPK = conflicts.get(newEntityPK);
      if (existingPK == null) {
        logger.trace("Adding fresh new: {" + newEntityPK + "}");
        Entity eNew = newEntities.get(newEntityPK);
        // The parent must resolve in the store by its document key, which the parents-first order
        // allows for parents imported earlier in this loop; otherwise the import fails.
        ESPK parentPK = EntityStoreDelegate.getEntityForKey(es, eNew.parentPK);

        if (parentPK == null)
          throw new EntityStoreException("Parent Entity does not exist: " + eNew.parentPK);

        // In portable mode the key is cleared so the store assigns its own; otherwise the document
        // key is passed to importEntity.
        if (portable)
          eNew.pk = null;
        eNew.parentPK = null;
        // References are recorded under the document key, which resolveReferences maps to newPK
        // through the entry added below.
        prepEntity(newEntityPK, eNew);
        ESPK newPK = es.importEntity(parentPK, eNew, portable);
        brandNewPKs.add(newPK);
        conflicts.put(newEntityPK, newPK);
      } else if (overrideEntities.containsKey(newEntityPK) || existingPK.equals(es.getRootPK())) {
        logger.debug("Updating: {" + newEntityPK + "}");
        Entity eOld = retrieveEntity(existingPK);
        Entity eUpdate = newEntities.get(newEntityPK);
        // The update keeps the stored entity's key and parent, so an override cannot move or
        // rename an entity.
        eUpdate.parentPK = eOld.parentPK;
        eUpdate.pk = eOld.pk;
        prepEntity(newEntityPK, eUpdate);
        es.updateEntity(eUpdate);
        updatedPKs.add(eUpdate.pk);
      }
    }
  }

  private void prepEntity(ESPK newEntityPK,  Entity eNew) throws EntityStoreException {
    // 1. record all reference fields
    for (Field f : eNew.getReferenceFields()) {
      recorder.recordField(newEntityPK, eNew, f);
    }

    // 2. write default reference values
    EntityType et = eNew.getType();
    for (String fname : et.getAllDefaultedFieldNames()) {
      FieldType ft = et.getFieldType(fname);

      if (ft.isRefType()) {
        Field defref = eNew.getField(fname);
        // A default is recorded only for a reference field the entity lacks, so resolveReferences
        // writes it into the entity with translated keys.
        if (defref == null) {
          List<Value> defvals = ft.getDefaultValues();
          Value[] valArray = defvals.toArray(new Value[defvals.size()]);
          logger.debug("Default reference(s) to be resolved..." + valArray);
          defref = new Field(ft, fname, valArray);
          recorder.recordField(newEntityPK, eNew, defref);
        }
      }
    }

  }

  /**
   * For each recorded entity, fetches its stored copy, rewrites every hard reference from document
   * key to store key, and saves it. Keys not yet in conflicts go through resolve; one that still
   * cannot be found becomes ES_NULL_PK with a warning, and each result is cached in conflicts.
   */
  private void resolveReferences(Map<ESPK, ESPK> conflicts) throws EntityStoreException {

    logger.debug("Resolving references...");

    for (ESPK newEntityPK : recorder.getKeys()) {
      // Every recorded key is in conflicts, because prepEntity is only called for keys that
      // already had a match or are given one right after import.
      Entity e = retrieveEntity(conflicts.get(newEntityPK));
      List<Field> v = recorder.getFields(newEntityPK);

      for (Field f : v) {
        Value[] vals = f.getValues();
        // soft references are an exception: they simply don't get updated
        if (!f.getType().isSoftRefType()) {
          for (int i = 0; i < vals.length; i++) {
            ESPK oldPK = vals[i].getRef();
            // Null references are kept as they are.
            if (!EntityStore.ES_NULL_PK.equals(oldPK)) {
              ESPK newPK = conflicts.get(oldPK);
              logger.trace(oldPK + " -> " + newPK);
              if (newPK == null && oldPK != null) {
                newPK = resolve(oldPK);
                if (newPK == null) {
                  logger.warn("No entity found for reference:" + oldPK);
                  newPK = EntityStore.ES_NULL_PK;
                }
                conflicts.put(oldPK, newPK);
              }
              vals[i] = new Value(newPK);
            }
          }
        }
        f.setValues(vals);
        e.setField(f);
      }

      try {
        // A DuplicateKeysException is accepted only when the clashing entity has equal contents;
        // any other failure is rethrown.
        es.updateEntity(e);
      } catch (EntityStoreException dke) {
        // only acceptable in one circumstance
        if (!(dke instanceof DuplicateKeysException)) {
          throw dke;
        }
        Entity other = es.getEntity(((DuplicateKeysException) dke).getExistingEntityESPK());
        if (!other.equalsContents(e)) {
          throw dke;
        }
      }
    }
  }
  
  /**
   * Protected hook for subclasses; by default looks the key up in the store.
   */
  protected ESPK resolve(ESPK oldPK) throws EntityStoreException {
    return EntityStoreDelegate.getEntityForKey(es, oldPK);
  }
}
