/*
 * Collects the entities to export, starting from root keys, and packages them with import
 * directives into an ExportContext. prepareExport copies the caller's addition and override sets
 * and calls validateDirectives, which walks each root's subtree through recordTree and, depending
 * on flags, follows references through recordRefs and parents through recordAncestors. Every newly
 * found entity goes through recordEntity, which puts it in one shared map and, unless it is an
 * override, into the additions copy. After recording, the directives are checked against that map,
 * and with override-all every recorded key becomes an override.
 */
package com.fenlefen.es.xes;

import com.google.errorprone.annotations.ForOverride;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.ExportFlag;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExportEngineBase<R extends ESPK> {

	static final Logger logger = LoggerFactory.getLogger(ExportEngineBase.class);

	protected EntityStore es;

	protected ExportEngineBase (EntityStore store) {
		this.es = store;
	}

	/**
	 * assertNoOverlap Override and Addition directives does not intersect
	 */
	protected void assertNoOverlap (ExportEngine.Directives<ESPK, R> directives) {
		// Override and Addition directives does not intersect
		var intersection = new HashSet<ESPK>(directives.overrides);
		// retainAll keeps only keys in both sets; overrides {A,B} and additions {B,C} leave {B},
		// reported as "...overlap: B,".
		intersection.retainAll(directives.additions);
		if (!intersection.isEmpty()) {
			var conflicts = new StringBuilder("Override and addition directive sets cannot overlap: ");
			for (ESPK pk : intersection) {
				conflicts.append(pk).append(",");
			}
			throw new IllegalArgumentException(conflicts.toString());
		}
	};

	/**
	 * assertNoRoot Directives is not the root
	 */
	protected void assertNoRoot (ExportEngine.Directives<ESPK, R> directives, R rootPk) {
		// Additions and overrides are checked against the store's root key, while removal branches
		// are checked against the passed rootPk.
		if (directives.additions.contains(es.getRootPK()) || directives.overrides.contains(es.getRootPK()) || directives.removalBranches.contains(rootPk)) {
			throw new IllegalArgumentException("Cannot specify the root node as part of the directives");
		}
	};

	protected void assertNoNullPk (Collection<ESPK> baseNodes, ESPK esNullPk) {
		if (baseNodes != null) {
			for (ESPK pk : baseNodes) {
				// A null element or the store's null key rejects the whole collection; a null
				// collection passes unchecked.
				if ((pk == null) || esNullPk.equals(pk)) throw new EntityStoreException("Root PK Collection contains an invalid PK (" + pk + ")");
			}
		}
	}

	protected ExportContext<R> prepareExport(Collection<ESPK> rootPKs, int flags, Set<ESPK> additions, Set<ESPK> overrides, Set<R> removalBranches) {
		return prepareExport(rootPKs, flags, additions, overrides, removalBranches, false);
	}

	protected ExportContext<R> prepareExport(Collection<ESPK> rootPKs, int flags, Set<ESPK> additions, Set<ESPK> overrides, Set<R> removalBranches, boolean forceRecordEntities) {
		// Copies are taken because recording adds keys to additions and a failed check removes
		// keys from a directive set; the caller's sets stay untouched.
		additions = (additions == null) ? null : new LinkedHashSet<>(additions);
		overrides = (overrides == null) ? null : new LinkedHashSet<>(overrides);

		final var entities = new LinkedHashMap<ESPK, Entity>();
		// The result of sortCollection, possibly the same collection, is what the context later
		// reports as base nodes.
		rootPKs = sortCollection(rootPKs);

		validateDirectives(entities, rootPKs, flags, additions, overrides, removalBranches, forceRecordEntities);
		// override-all flag: every recorded entity becomes an override
		if (isFlagOn(flags, EntityStore.IMPORT_DIRECTIVE_OVERRIDE_ALL)) {
			// The override set is rebuilt from every recorded key in recording order; if nothing
			// was recorded it ends up empty, and additions stay as copied.
			overrides = new LinkedHashSet<>(entities.keySet());
		}
		// The context holds the same map the recording filled, not a copy.
		return new ExportContext<>(rootPKs, additions, overrides, removalBranches, entities);
	}

	/**
	 * Find all the entries pointed to by the root pks and add them, plus any
	 * associated entries to the entities map. Depending on the flags this
	 * follows references and records ancestors as well. Afterwards the
	 * directives are checked against the recorded entities.
	 */
	protected void validateDirectives(Map<ESPK,Entity> entities, Collection<ESPK> rootPKs, int flags,
			Set<ESPK> additions, Set<ESPK> overrides, Set<R> removalBranches, boolean forceRecordEntities) {
		// Entities are only recorded, and directives only checked, when EXPORT_ENTITIES is set or
		// recording is forced; otherwise the map stays empty.
		final var exportEntities = isFlagOn(flags, EntityStore.EXPORT_ENTITIES) || forceRecordEntities;
		// Soft closure only matters when closure is on, since recordRefs is reached only from a
		// closure walk; trunks adds parents without following references.
		final var exportClosure = isFlagOn(flags, EntityStore.EXPORT_CLOSURE);
		final var importOverrideAll = isFlagOn(flags, EntityStore.IMPORT_DIRECTIVE_OVERRIDE_ALL);
		final var exportSoftClosure = isFlagOn(flags, EntityStore.EXPORT_SOFT_REF_CLOSURE);
		final var exportTrunks = isFlagOn(flags, EntityStore.EXPORT_TRUNKS);

		if (logger.isDebugEnabled())
			logger.debug(String.format("Exporting contents. Flags: %s",ExportFlag.decomposeAsStrings(flags)));

		// The timer feeds only the debug log below.
		long timer = System.currentTimeMillis();
		if (exportEntities && (rootPKs != null)) {
			// With override-all every recorded entity is an override, so none is recorded as an
			// addition, and the given additions stay as the caller passed them.
			final var recordedAdditions = importOverrideAll ? null : additions;
			// An entity already recorded through an earlier root is not fetched again, but its
			// subtree is still walked.
			for (final var entityPK : rootPKs) {
				recordTree(entityPK, entities, exportClosure, exportSoftClosure, recordedAdditions, overrides);
				if (exportClosure || exportTrunks) {
					// Records the root's parents up to, but not including, the store root.
					recordAncestors(entities.get(entityPK), entities, recordedAdditions, overrides);
				}
			}
			if (logger.isDebugEnabled())
				logger.debug("Time to record entities: {}", System.currentTimeMillis() - timer);

			if (importOverrideAll) {
				// Under override-all, any caller-given directive is rejected instead of being
				// matched against the recorded entities.
				checkDirectivesForOverideAll(additions, overrides, removalBranches);
			}
			else {
				// Additions are checked before overrides, so if both have unknown keys only the
				// additions are reported.
				checkForDirectiveEntitiesThatCannotBeFound("Additions",additions, entities);
				checkForDirectiveEntitiesThatCannotBeFound("Override",overrides, entities);
			}
		}
	}

	protected void checkForDirectiveEntitiesThatCannotBeFound (String type, Set<ESPK> directivePks,
			Map<ESPK, Entity> entities) {
		// removeAll strips the found keys, so the message lists only the missing ones; overrides
		// {A,X} with recorded {A,B} reports X. This changes the passed set, which from
		// prepareExport is the copy.
		if ((directivePks != null) && !entities.keySet().containsAll(directivePks)) {
			directivePks.removeAll(entities.keySet());
			final var str = new StringBuilder(":\n");
			for (final var e : directivePks) {
				str.append("  ").append(e).append("\n");
			}
			throw new EntityStoreException(
					String.format("%s directive specifies entities not identified in the export set %s", type,
							str.toString()));
		}
	}


	protected void recordTree(ESPK pk, Map<ESPK,Entity> entities, boolean closure, boolean softClosure, Set<ESPK> additions, Set<ESPK> overrides) {
		// A recorded entity is neither fetched nor recorded again, but its references and children
		// are still walked.
		var e = entities.get(pk);

		if (e == null) {
			e = recordEntity(pk, entities, additions, overrides);
		}
		if (closure && e.getType().allowsReferences()) {
			recordRefs(e, entities, softClosure, additions, overrides);
		}
		// Children are visited depth-first in sortCollection order, so the map fills in pre-order.
		final var children = sortCollection(es.listChildren(pk, null));
		for (ESPK kid : children) {
			recordTree(kid, entities, closure, softClosure, additions, overrides);
		}
	}


	protected void recordRefs(Entity e, Map<ESPK,Entity> refs, boolean softClosure, Set<ESPK> additions, Set<ESPK> overrides) {
		var f = e.getInstanceFields();
		for (Field field : f) {
			if (field.isRefType()) {
				// Hard references are always followed here; soft-reference types only when
				// softClosure is set.
				if (!field.getType().isSoftRefType() || softClosure) {
					final var values = field.getValues();
					for (Value value : values) {
						// A value without a ref is logged with the field name and entity and
						// skipped.
						if (value.getRef() == null) {
							logger.error("{}:{}", field.getName(), e);
							continue;
						}
						var pk = value.getRef();
						// Skipping keys already in the map is what ends the walk on reference
						// cycles.
						if (!pk.equals(EntityStore.ES_NULL_PK) && !refs.containsKey(pk)) {
							try {
								// A portable key is first resolved, so that an entity already
								// visited is not walked again, which would never end on a cycle.
								if (pk instanceof PortableESPK && refs.containsKey(retrieveEntity(pk).getPK())) continue;
								var referred = recordEntity(pk, refs, additions, overrides);
								// The entity's own key can differ from a portable reference key,
								// so the later walks use the stored key.
								pk = referred.getPK();
								recordRefs(referred, refs, softClosure, additions, overrides);
								recordAncestors(referred, refs, additions, overrides);
								// The referred entity's subtree is walked with closure on, so
								// references inside it are followed too.
								recordTree(pk, refs, true, softClosure, additions, overrides);
							} catch (EntityStoreException ese) {
								// Unresolvable references are logged instead of failing the export;
								// portable references at debug level, others as a warning.
								if (pk instanceof PortableESPK) {
									logger.debug("Ignoring unresolvable soft reference: {}", pk);
								} else {
									logger.warn("Unknown entity on export: {}", pk);
								}
							}
						}
					}
				}
			}
		}
	}

	protected void recordAncestors (Entity entity, Map<ESPK, Entity> visited, Set<ESPK> additions, Set<ESPK> overrides) {
		// The empty loop records each parent and steps to its parent, stopping at null, the store
		// root or a recorded key; an entity under P1 under P2 under the root records P1, then P2.
		for (var parentPK = entity.getParentPK(); parentPK!= null && !parentPK.equals(es.getRootPK()) && !visited.containsKey(parentPK); parentPK = recordEntity(parentPK, visited, additions, overrides).getParentPK()) { }
	}

	protected Entity recordEntity(ESPK pk, Map<ESPK,Entity> visited, Set<ESPK> additions, Set<ESPK> overrides) {
		// The map is keyed by the entity's own key, not by pk.
		var e = retrieveEntity(pk);
		visited.put(e.getPK(), e);
		// An entity becomes an addition only when it is not an override, a set was given, and it
		// has a parent; under override-all validateDirectives passes null, so nothing is added.
		if ((overrides == null || !overrides.contains(e.getPK())) && additions != null) {
			if (e.getParentPK() != null) {
				additions.add(e.getPK());
			}
		}
		return e;
	}

	protected Entity retrieveEntity(ESPK pk) {
		// recordRefs catches an EntityStoreException raised while resolving a reference and logs
		// it instead of failing.
		return es.getEntity(pk);
	}

	/**
	 * Hook for subclasses to order collections; the default keeps the given order.
	 */
	protected Collection<ESPK> sortCollection (Collection<ESPK> set) {
		return set;
	}

	@ForOverride
	protected void checkDirectivesForOverideAll(Set<ESPK> additions, Set<ESPK> overrides, Set<? extends R> removalBranches) {
		// Any non-empty set throws; null and empty sets both pass.
		if ((additions != null && !additions.isEmpty()) || (overrides != null && !overrides.isEmpty()) || (removalBranches != null && !removalBranches.isEmpty())) {
			throw new EntityStoreException("Flag is set to record all PKS with override directive, but conflicting directives are also specified");
		}
	}

	// ---------------------------------------------- Export Context
	public final static class ExportContext<R extends ESPK> {
		/**
		 * Holds the sorted root keys; additions and overrides are null when the caller passed null
		 * and override-all was not set.
		 */
		private final Collection<ESPK> baseNodes;
		private final Set<ESPK> additions;
		private final Set<ESPK> overrides;
		private final Set<R> removalBranches;
		private final Map<ESPK,Entity> entities;

		protected ExportContext(Collection<ESPK> baseNodes, Set<ESPK> additions, Set<ESPK> overrides, Set<R> removalBranches, Map<ESPK,Entity> entities) {
			this.baseNodes = baseNodes;
			this.additions = additions;
			this.overrides = overrides;
			this.removalBranches = removalBranches;
			this.entities = entities;
		}

		public Collection<ESPK> getBaseNodes() {
			return baseNodes;
		}

		public Map<ESPK,Entity> getEntities() {
			return entities;
		}

		public Set<ESPK> getAdditions() {
			return additions;
		}

		public Set<ESPK> getOverrides() {
			return overrides;
		}

		public Set<R> getRemovalBranches() {
			return removalBranches;
		}
	}

	//---------------------------------  Helpers

	private boolean isFlagOn(int flags, int bit) {
		// On when any bit of the mask is set in flags; flags 0b0110 with bit 0b0100 gives 4, so
		// on.
		return (flags & bit) > 0;
	}

}
