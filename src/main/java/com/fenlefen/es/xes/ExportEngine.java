package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.impl.EntityCodec;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes store entities and types as entityStoreData XML. It can also write import directives that
 * control how each entity is applied.
 */
public class ExportEngine {

    static final Logger logger = LoggerFactory.getLogger(ExportEngine.class);
    private EntityStore es;
    private EntityCodec codec;

    // directives
    public static final String DIRECTIVE_ADD_IF_ABSENT = "addIfAbsent";
    public static final String DIRECTIVE_ADD_OR_REPLACE = "addOrReplace";
    public static final String DIRECTIVE_CUT_BRANCH = "cutBranchIfPresent";

    /**
     * Emitted as addIfAbsent, addOrReplace and cutBranchIfPresent sections respectively.
     */
    public static class Directives<A extends ESPK, R extends ESPK> {

        public Set<A> additions = new HashSet<A>();
        public Set<A> overrides = new HashSet<A>();
        public Set<R> removalBranches = new HashSet<R>(); // these are always portable
    }

    public ExportEngine(EntityStore store) {
        this.es = store;
        codec = EntityCodec.getInstance();
    }

    /**
     * <p>
     * Returns an XML serialisation of the directed entities
     * starting from the supplied start trees.
     * <p>
     * 
     * @param out
     *            the stream to write the XML serialisation out to
     * @param startNodes
     *            a set of ESPKs to start exporting from
     * @param d
     *            the set of ADDITIONS, OVERRIDES and removal branches that
     *            should be reflected in the XML
     * @throws EntityStoreException
     */
    public void exportEntitiesWithImportDirectives(OutputStream out, Set<ESPK> startNodes, Directives<ESPK, PortableESPK> d) throws EntityStoreException {
        if ((d.additions.contains(es.getRootPK())) || (d.overrides.contains(es.getRootPK())) || (d.removalBranches.contains(new PortableESPK(PortableESPK.ROOT_KEY_NODE)))) {
            throw new IllegalArgumentException("Cannot specify the root node as part of the directives");
        }
        // Additions and overrides must be disjoint; the error lists every shared PK. The export
        // then runs portable, with closure and entities, and no types.
        final Set<ESPK> intersection = new HashSet<ESPK>();
        intersection.addAll(d.overrides);
        intersection.retainAll(d.additions);
        if (intersection.size() > 0) {
            String conflicts = "Override and addition directive sets cannot overlap: ";
            for (ESPK pk : intersection) {
                conflicts += pk + ",";
            }
            throw new IllegalArgumentException(conflicts);
        }

        // portable, closure and entities
        exportContents(out, startNodes, EntityStore.EXPORT_PORTABLE_ESPKS | EntityStore.EXPORT_CLOSURE | EntityStore.EXPORT_ENTITIES, d.additions, d.overrides, d.removalBranches);
    }

    /**
     * <p>
     * Returns an XML serialisation of the entities reachable
     * following the 'contains' relationship from the supplied start trees.
     * <p>
     * Options are enabled via bitwise flags. Multiple options are enabled by
     * bitwise OR'ing.
     * 
     * @param out
     *            the stream to write the XML serialisation out to
     * @param rootPKs
     *            a set of ESPKs to start exporting from
     * @throws EntityStoreException
     */
    public void exportContents(OutputStream out, Collection<ESPK> rootPKs, int flags) throws EntityStoreException {
        exportContents(out, rootPKs, flags, null, null, null);
    }

    /**
     * Flag bits: 1 types, 2 entities, 4 closure (follow references), 8 portable, 0x10 only
     * realized types and their supertypes, 0x20 override all, 0x40 also follow soft references,
     * 0x80 trunks (ancestors without closure).
     */
    public void exportContents(OutputStream out, Collection<ESPK> rootPKs, int flags, Set<ESPK> additions, Set<ESPK> overrides, Set<PortableESPK> removalBranches) throws EntityStoreException {
        if (out == null) throw new EntityStoreException("Invalid output stream");
        if (rootPKs != null) {
            for (ESPK pk : rootPKs) {
                if (pk == null || EntityStore.ES_NULL_PK.equals(pk)) throw new EntityStoreException("Root PK Collection contains an invalid PK (" + pk + ")");
            }
        }
        // Copied because recordEntity and the error paths below modify these sets; the caller's
        // sets stay untouched.
        additions = (additions == null) ? null : new HashSet<ESPK>(additions);
        overrides = (overrides == null) ? null : new HashSet<ESPK>(overrides);
        try {
            final boolean f_portable = ((flags & EntityStore.EXPORT_PORTABLE_ESPKS) > 0);
            final boolean f_entities = ((flags & EntityStore.EXPORT_ENTITIES) > 0);
            final boolean f_closure = ((flags & EntityStore.EXPORT_CLOSURE) > 0);
            final boolean f_types = ((flags & EntityStore.EXPORT_TYPES) > 0);
            final boolean f_overrideAll = ((flags & EntityStore.IMPORT_DIRECTIVE_OVERRIDE_ALL) > 0);
            final boolean f_softClosure = ((flags & EntityStore.EXPORT_SOFT_REF_CLOSURE) > 0);
            final boolean f_trunks = ((flags & EntityStore.EXPORT_TRUNKS) > 0);

            // Insertion order is visit order, which becomes the output order for entities without
            // a directive.
            Map<ESPK, Entity> entities = new LinkedHashMap<ESPK, Entity>(); // visited entities, PK->entity

            logger.debug("Exporting contents. Flags: " + ((f_closure) ? " CLOSURE" : "") + ((f_entities) ? " ENTITIES" : "") + ((f_portable) ? " PORTABLE" : "")
                    + ((f_types) ? " TYPES" : "") + ((f_overrideAll) ? " OVERRIDE_ALL" : "") + ((f_softClosure) ? " SOFT_CLOSURE" : "") + ((f_trunks) ? " TRUNKS" : ""));

            // get all entities from this root PK
            long timer = System.currentTimeMillis();
            // Sorted so the output order is repeatable when PKs are Comparable.
            if (rootPKs != null) rootPKs = sortCollection(rootPKs);
            if ((f_entities) && (rootPKs != null)) {
                // With override-all every recorded entity is an override, so none is recorded as
                // an addition, and the given additions stay as the caller passed them.
                final Set<ESPK> recordedAdditions = f_overrideAll ? null : additions;
                for (ESPK entityPK : rootPKs) {
                    recordTree(entityPK, entities, f_closure, f_softClosure, recordedAdditions, overrides);
                    // Records each root's parent chain, up to but excluding the store root.
                    if ((f_closure) || (f_trunks)) recordAncestors(entities.get(entityPK), entities, recordedAdditions, overrides);
                }
                logger.debug("Time to record entities: " + (System.currentTimeMillis() - timer));

                // now that we've seen all possible entities we can start to
                // populate override set
                if (f_overrideAll) {
                    // Override-all replaces every directive, so any explicit directive is
                    // rejected. After this, every visited PK, including those reached through
                    // references, is an override.
                    if (((additions != null) && (additions.size() > 0)) || ((overrides != null) && (overrides.size() > 0)) || ((removalBranches != null) && (removalBranches.size() > 0))) {
                        throw new EntityStoreException("Flag is set to record all PKS with override directive, but conflicting directives are also specified");
                    }
                    overrides = new HashSet<ESPK>(entities.keySet());
                } else {
                    // Every directive PK must be among the visited entities. The removeAll calls
                    // below leave only the missing PKs, for the error message.
                    if ((overrides != null) && (!entities.keySet().containsAll(overrides))) {
                        // removeAll to find offending directives
                        overrides.removeAll(entities.keySet());
                        final StringBuilder overStr = new StringBuilder(":\n");
                        for (final ESPK e : overrides)
                            overStr.append("  ").append(es.getEntity(e)).append("\n");
                        throw new EntityStoreException("Override directive specifies entities not identified in the export set" + overStr.toString());
                    }
                    if ((additions != null) && (!entities.keySet().containsAll(additions))) {
                        // removeAll to find offending directives
                        additions.removeAll(entities.keySet());
                        final StringBuilder addStr = new StringBuilder(":\n");
                        for (final ESPK e : additions)
                            addStr.append("  ").append(e).append("\n");
                        throw new EntityStoreException("Additions directive specifies entities not identified in the export set" + addStr.toString());
                    }
                }
            }

            // begin writing out
            Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

            w.write("<entityStoreData xmlns=\"http://www.fenlefen.com/2005/06/24/entityStore\">\n");

            // metainfo
            if (f_portable && f_entities && rootPKs != null) {
                recordMeta(w, out, flags, rootPKs, entities.values());
            }
            // record types
            if (f_types) {
                timer = System.currentTimeMillis();
                // Types are written straight to the raw stream, bypassing the buffered writer.
                // Flushing first keeps the XML in order.
                w.flush();
                Set<EntityType> types = new HashSet<EntityType>();
                // only realized types and their supertypes
                if ((flags & EntityStore.EXPORT_REALIZED_TYPES) > 0) {
                    for (Entity e : entities.values()) {
                        EntityType t = e.getType();
                        types.add(t);
                        t = t.getSuperType(); // don't forget the super type of
                                              // this
                        while (t != null) {
                            types.add(t);
                            t = t.getSuperType();
                        }
                    }
                }
                // The base type itself is never written, only its subtypes.
                recordSubTypes(out, es.getBaseType(), types);
                logger.debug("Time to export types: " + (System.currentTimeMillis() - timer));
                timer = System.currentTimeMillis();
            }

            // record entities
            if (entities.size() > 0) {
                timer = System.currentTimeMillis();
                final int size = entities.size();
                writeEntities(w, f_portable, entities, additions, overrides);
                logger.debug("Time to export " + size + " entities: " + (System.currentTimeMillis() - timer));
            }

            // An empty set still writes an empty cutBranchIfPresent element; only null omits it.
            if (removalBranches != null) {
                w.write("<" + DIRECTIVE_CUT_BRANCH + ">\n");
                for (PortableESPK ptk : removalBranches) {
                    ptk.serialize(w);
                }
                w.write("</" + DIRECTIVE_CUT_BRANCH + ">\n");

            }
            w.write("</entityStoreData>");
            w.flush();
        } catch (IOException ioe) {
            throw new EntityStoreException("Failed to write bytes", ioe);
        }
    }

    /**
     * Depth first, each type before its subtypes. Filtered-out types are still descended into, so
     * their subtypes can match.
     */
    private void recordSubTypes(OutputStream os, EntityType type, Set<EntityType> types) throws EntityStoreException {
        for (String name : es.getSubtypes(type.getName())) {
            EntityType etype = es.getTypeForName(name);
            if ((types.size() == 0) || (types.contains(etype))) {
                try {
                    etype.write(os);
                    os.write('\n');
                } catch (IOException ioe) {
                    throw new EntityStoreException("Couldn't serialize " + etype.getName(), ioe);
                }
            }
            recordSubTypes(os, etype, types);
        }
    }

    /**
     * An already recorded entity is not fetched again, but its references and children are still
     * walked.
     */
    private void recordTree(ESPK pk, Map<ESPK, Entity> entities, boolean closure, boolean softClosure, Set<ESPK> additions, Set<ESPK> overrides) throws EntityStoreException {
        Entity e = entities.get(pk);
        if (e == null) { // first visit?
            e = recordEntity(pk, entities, additions, overrides);
        }
        if ((closure) && (e.getType().allowsReferences())) recordRefs(e, entities, softClosure, additions, overrides);
        Collection<ESPK> children = sortCollection(es.listChildren(pk, null));
        for (ESPK kid : children) {
            recordTree(kid, entities, closure, softClosure, additions, overrides);
        }
    }

    /**
     * Soft references are followed only with softClosure. Each newly reached entity brings its own
     * references, its ancestors and its whole subtree. References that cannot be resolved are
     * logged and skipped, not thrown.
     */
    private void recordRefs(Entity e, Map<ESPK, Entity> refs, boolean softClosure, Set<ESPK> additions, Set<ESPK> overrides) throws EntityStoreException {
        Field f[] = e.getInstanceFields();
        for (int i = 0; i < f.length; i++) {
            if ((f[i].isRefType()) && ((!f[i].getType().isSoftRefType()) || (softClosure))) {
                Value v[] = f[i].getValues();
                for (int j = 0; j < v.length; j++) {
                    if (v[j].getRef() == null) {
                        logger.error(f[i].getName() + ":" + e.toString());
                        continue;
                    }

                    ESPK pk = v[j].getRef();
                    if ((!pk.equals(EntityStore.ES_NULL_PK)) && (!refs.keySet().contains(pk))) {
                        // visit each referred object in turn.
                        try {
                            // A portable key is first resolved, so that an entity already visited
                            // is not walked again, which would never end on a cycle.
                            if ((pk instanceof PortableESPK) && (refs.containsKey(retrieveEntity(pk).getPK()))) continue;
                            Entity referred = recordEntity(pk, refs, additions, overrides);
                            // Continues with the PK the store returns, since the map is keyed by
                            // that PK.
                            pk = referred.getPK();
                            recordRefs(referred, refs, softClosure, additions, overrides);
                            recordAncestors(referred, refs, additions, overrides);
                            recordTree(pk, refs, true, softClosure, additions, overrides);
                        } catch (EntityStoreException ese) {
                            // reference could not be resolved
                            if (pk instanceof PortableESPK) {
                                logger.debug("Ignoring unresolvable soft reference: " + pk);
                            } else {
                                logger.warn("Unknown entity on export: " + pk);
                            }
                        }
                    }
                }
            }
        }
    }

    private void recordAncestors(Entity entity, Map<ESPK, Entity> visited, Set<ESPK> additions, Set<ESPK> overrides) throws EntityStoreException {
        ESPK parentPK = entity.getParentPK();
        // Stops at a null parent, the store root or an already visited entity, so the root is
        // never recorded.
        while ((parentPK != null) && (!parentPK.equals(es.getRootPK())) && (!visited.containsKey(parentPK))) {
            Entity parent = recordEntity(parentPK, visited, additions, overrides);
            parentPK = parent.getParentPK();
        }
    }

    /**
     * Stored under the entity's own PK, also when reached through a portable key. When additions
     * are given, every non-root entity that is not an override joins additions. In directive mode,
     * everything not overridden is therefore exported as addIfAbsent.
     */
    private Entity recordEntity(ESPK pk, Map<ESPK, Entity> visited, Set<ESPK> additions, Set<ESPK> overrides) throws EntityStoreException {
        Entity e = retrieveEntity(pk);
        visited.put(e.getPK(), e);
        if ((overrides == null) || (!overrides.contains(e.getPK())))
        {
            if (additions != null)
            {
                // has a parent, i.e. not the root node
                if (e.getParentPK() != null) {
                    additions.add(e.getPK());
                }
            }
        }
        return e;
    }

    /**
     * Overridable hook for fetching an entity by its PK.
     */
    protected Entity retrieveEntity(ESPK pk) throws EntityStoreException {
        return es.getEntity(pk);
    }

    /**
     * Determine if a collection appears to contain {@link Comparable} nodes..
     * Sort them or use default order.
     *
     * @param set
     * @return the same collection object or a sorted tree set of ESPK's
     */
    private Collection<ESPK> sortCollection(Collection<ESPK> set) {
        final Collection<ESPK> sortedSet;
        // Only the first element is checked. A TreeSet also drops elements that compare equal.
        // Empty or non-Comparable collections are returned unchanged.
        if (!set.isEmpty() && set.iterator().next() instanceof Comparable)
            sortedSet = new TreeSet<ESPK>(set);
        else {
            logger.debug("Cannot sort collection '" + set + "', either empty or not Comparable");
            sortedSet = set;
        }
        return sortedSet;
    }

    /**
     * Writes additions, then overrides, then the rest. Each pass removes what it wrote from the
     * map, so no entity is written twice and the map ends empty.
     */
    private void writeEntities(Writer out, boolean portable, Map<ESPK, Entity> entities, Set<ESPK> additions, Set<ESPK> overrides) throws IOException {
        if (additions != null) writeDirective(out, portable, DIRECTIVE_ADD_IF_ABSENT, additions, entities);
        if (overrides != null) writeDirective(out, portable, DIRECTIVE_ADD_OR_REPLACE, overrides, entities);
        // finally write the rest
        writeDirective(out, portable, null, entities.keySet(), entities);
        assert (entities.size() == 0);
    }

    private void writeDirective(Writer out, boolean portable, String tag, Set<ESPK> keySet, Map<ESPK, Entity> entities) throws IOException {
        if (tag != null) out.write("<" + tag + ">\n");
        for (ESPK pk : keySet) {
            Entity e = entities.get(pk);
            codec.encode(out, es, e, portable);
        }
        // Removing through the keySet view removes the entries from the map itself.
        entities.keySet().removeAll(keySet);
        if (tag != null) out.write("</" + tag + ">\n");
    }

    private void recordMeta(Writer out, OutputStream os, int flags, Collection<ESPK> rootPKs, Collection<Entity> entities) throws IOException, EntityStoreException {
        out.write("<metaInfo flags=\"" + flags + "\">\n\t<exportRoots>\n");

        // emit the store's root PK first, then the remaining roots
        ESPK rootPK = es.getRootPK();
        // Writes the store root first, even though rootPKs may be sorted, then the remaining
        // roots.
        if (rootPKs.contains(rootPK)) {
            Collection<ESPK> newRootPKs = new HashSet<ESPK>();
            newRootPKs.addAll(rootPKs);
            newRootPKs.remove(rootPK);
            // save the PK as portable
            codec.pkToPath(out, rootPK, es, true, 2, true);
            rootPKs = newRootPKs;
        }

        for (ESPK entityPK : rootPKs) {
            // save the PK as portable
            codec.pkToPath(out, entityPK, es, true, 2, true);
        }
        out.write("\t</exportRoots>\n");
        // Type versions and realized types are written only when full types are not being exported.
        if ((flags & EntityStore.EXPORT_TYPES) <= 0) {
            Set<EntityType> rts = recordTypeVersions(out, entities);
            // record realized types
            recordRealizedTypes(out, os, rts);
        }

        out.write("</metaInfo>\n");
    }

    private void recordRealizedTypes(Writer os, OutputStream stream, Set<EntityType> types) throws IOException, EntityStoreException {
        if (types.size() == 0) return;
        os.write("\t<realizedTypes><![CDATA[\n");
        os.write("<entityStoreData>\n");
        // Types go to the raw stream inside the CDATA section. Flushing the writer first keeps the
        // surrounding text in order.
        os.flush();
        recordSubTypes(stream, es.getBaseType(), types);
        os.flush();
        os.write("</entityStoreData>\n");
        os.write("\t]]></realizedTypes>\n");
    }

    private Set<EntityType> recordTypeVersions(Writer os, Collection<Entity> entities) throws IOException, EntityStoreException {
        // indicate which schema version was used
        os.write("\t<typeVersions>\n");

        // get a list of all entity types
        Set<EntityType> types = new HashSet<EntityType>();
        for (Entity e : entities) {
            types.add(e.getType());
        }

        // sort the typenames
        TreeSet<EntityType> sortedTypes = new TreeSet<EntityType>(types);

        // append recursively all supertypes of all types just added
        for (EntityType t : types) {
            t = t.getSuperType();
            while (t != null) {
                sortedTypes.add(t);
                t = t.getSuperType();
            }
        }

        // emit the type names with versions
        for (EntityType t : sortedTypes) {
            os.write(getTypeVersion(t));
        }
        os.write("\t</typeVersions>\n");
        return sortedTypes;
    }

    private String getTypeVersion(EntityType type) throws EntityStoreException {
        String typename = type.getName();
        // A type without a constant _version field is reported as version "0". Otherwise its first
        // value is used.
        String ver = "0";
        Field f = type.getConstantField("_version");
        if (f != null) {
            ver = f.getValues()[0].getData();
        }
        return "\t\t<type name=\"" + typename + "\" version=\"" + ver + "\"/>\n";
    }

}
