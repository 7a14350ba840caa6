package com.fenlefen.es.util.diff;

import java.io.PrintStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseDiffTreeModel{

	final static Logger logger = LoggerFactory.getLogger(BaseDiffTreeModel.class);

	protected BaseDiffNode root;

	private int diffs;

	/**
	 * Calculate differences between the two entity stores. This will clear any
	 * existing differences.
	 */
	public final void calcDiffs(){

		// The count is reset before recalculating, so counts never add up across repeated calls.
		diffs = 0;
		logger.debug("Calculating differences...");
		long time = System.currentTimeMillis();
		calcDiffsInternal();
        time = System.currentTimeMillis() - time;
		logger.debug("Time to calc diffs: "+ (time/1000f) +" seconds" );
		System.gc();
	}

	abstract protected void calcDiffsInternal();

	public int getDiffCount(){
		return diffs;
	}

	protected void recordDiff(){
		diffs++;
	}

	/**
	 * Print the tree of differences. This may take a lot of memory if the
	 * number of differences is high
	 */
	public void printTree(PrintStream o){
		o.println("Comparison tree");
		o.println("---------------");
		printTree(o, true, root, "", true, 0);
	}

	private void printTree(PrintStream o, boolean pruneEquals, BaseDiffNode n, String indent, boolean lastChild, int tab){
		// Marking a node also marks its ancestors, so no node under an unmarked node is marked.
		// Skipping the subtree loses nothing.
		if (!n.isDiffBranch() && pruneEquals) return;
		if (tab > 0){
			o.print(indent);
		}
		o.println(" +-" + n);
		Set<? extends BaseDiffNode> c = n.getChildNodes();
        // Child order here is whatever getChildNodes returns. For DiffNode that is an unordered
        // HashSet copy.
        BaseDiffNode[] kids = new BaseDiffNode[c.size()];
        kids = c.toArray(kids);
		boolean last = false;
		for (int i=0; i<kids.length; i++){
			last = false;
			if (i == kids.length-1){
				last = true;
			}
			// A child of a last child gets blank padding. Otherwise " | " carries the vertical
			// line down past later siblings. The indent grows by three characters per level.
			printTree(o, pruneEquals, kids[i], indent+ (lastChild ? "   " : " | "), last, tab+1);
		}
	}
}
