/*
 * Applies the marked differences of a DiffTreeModel from its delta store into its base store.
 * mergeDeltas exports into an in-memory buffer and imports that buffer into the base. exportDeltas
 * walks the tree with analyseNodes. It collects delta keys of marked ADDITIONAL and CONFLICTING
 * nodes as additions and overrides, and portable keys of marked ABSENT nodes as removal branches.
 * It then passes these with the start nodes to an ExportEngine over the delta store. The model
 * must already be calculated, meaning getRoot is non-null.
 */
package com.fenlefen.es.util.diff;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.KeyTranslator;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Merger {

	final static Logger logger = LoggerFactory.getLogger(Merger.class);
	static final PortableESPKFactory factory = PortableESPKFactory.newInstance();
	static final KeyTranslator keyTranslator = KeyTranslator.newInstance();

	public Merger(){

	}

	public void mergeDeltas(DiffTreeModel dtm){
		mergeDeltas(dtm, null);
	}

	public void exportDeltas(DiffTreeModel dtm, OutputStream os, Set<ESPK> startNodes) {
		validateDiffTreeModel(dtm);
		ExportEngine ee = new ExportEngine(dtm.delta);
		ExportEngine.Directives<ESPK, PortableESPK> d = new ExportEngine.Directives<ESPK, PortableESPK>();
		// With no caller set, the topmost changed nodes are gathered. Example: if a marked
		// CONFLICTING A has a marked ADDITIONAL child B, only A's key is recorded, because B's
		// ancestor A is already present.
		if (startNodes == null) {
			startNodes = new HashSet<>();
			analyseNodes(dtm.getRoot(), d, startNodes);
		} else {
			analyseNodes(dtm.getRoot(), d, null);
		}
		logDirectives(dtm, d);
		ee.exportEntitiesWithImportDirectives(os, startNodes, d);
	}

	private void logDirectives(DiffTreeModel dtm, ExportEngine.Directives<ESPK, PortableESPK> d) {
		for (ESPK espk : d.additions) {
			if (logger.isDebugEnabled()) {
				logger.debug("Merge additions: " + espk + " " + factory.createPortableESPK(dtm.delta, espk).getEntityKeyString());
			}
		}
		for (PortableESPK pespk : d.removalBranches) {
			if (logger.isDebugEnabled()) {
				logger.debug("Merge removals: " + keyTranslator.translate(dtm.base, pespk) + " " + pespk);
			}
		}
		for (ESPK espk : d.overrides) {
			if (logger.isDebugEnabled()) {
				logger.debug("Merge conflicts: " + espk + " " + factory.createPortableESPK(dtm.delta, espk).getEntityKeyString());
			}
		}
	}

	private void validateDiffTreeModel(DiffTreeModel dtm) {
		if (dtm == null)
			throw new IllegalArgumentException("DiffTreeModel cannot be null");
		if (dtm.getRoot() == null)
			throw new IllegalStateException("The supplied model has not yet been populated with differences");

	}

	public void mergeDeltas(DiffTreeModel dtm, Set<ESPK> startNodes) {
		validateDiffTreeModel(dtm);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		exportDeltas(dtm, bos, startNodes);
		if (logger.isTraceEnabled()) {
			logger.trace(bos.toString());
		}
		// The base store receives exactly the bytes exportDeltas wrote for the delta.
		dtm.base.importData(new ByteArrayInputStream(bos.toByteArray()));
	}

	/**
	 * Collect the changes marked for application in a node and its descendants
	 * @param n The node to analyse
	 * @param d The export directives receiving additions, overrides and removal branches
	 * @param startNodes Receives the topmost changed nodes to export from.
	 * Supply null to bypass start node identification.
	 */
	private void analyseNodes(DiffNode n,
		ExportEngine.Directives<ESPK, PortableESPK> d,
		Set<ESPK> startNodes) {
		if (n.type == BaseDiffNode.Difference.ADDITIONAL){
			// Returning here skips the whole subtree, so marked additions below an unmarked
			// addition are not exported.
			if (!n.isApplyDiffs()) return;
			d.additions.add(n.delta.getPK());
			if (startNodes != null) {
				recordStartNode(n, startNodes);
			}
		}else if (n.type == BaseDiffNode.Difference.CONFLICTING){
			if (n.isApplyDiffs()){
				d.overrides.add(n.delta.getPK());
				if (startNodes != null) {
					recordStartNode(n, startNodes);
				}
			}
		}else if (n.type == BaseDiffNode.Difference.ABSENT){
			if (n.isApplyDiffs()){
				d.removalBranches.add(n.pk);
				// The branch key stands for its whole subtree, so descendants are not visited.
				return;
			}
		}

		for (DiffNode c : n.getChildren())
			analyseNodes(c, d, startNodes);
	}

	private void recordStartNode(DiffNode n, Set<ESPK> startNodes) {
		DiffNode parent = n;
		boolean found = false;

		// analyseNodes visits parents before children, so any recorded ancestor is already in the
		// set when a descendant is checked.
		while (parent != null && !found) {
			found = startNodes.contains(parent.delta.getPK());
			parent = parent.getParent();
		}

		if (!found) {
			startNodes.add(n.delta.getPK());
		}
	}
}
