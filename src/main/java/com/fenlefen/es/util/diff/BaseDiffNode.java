package com.fenlefen.es.util.diff;

import java.util.Set;

abstract public class BaseDiffNode  {

	public static enum Difference {NONE, CONFLICTING, ADDITIONAL, ABSENT};
	public Difference type;
	private boolean diffBranch;

	protected BaseDiffNode root;
	protected BaseDiffNode parent;

	/**
	 * Mark the branch in which this node exists as a diff branch and therefore
	 * all the nodes on that branch will be printed
	 */
	public void markDiffBranch(){
		diffBranch = true;
		BaseDiffNode p = parent;
		while (p != null){
			p.markDiffBranch();
			p = p.parent;
		}
	}

	public boolean isDiffBranch(){
		return diffBranch;
	}

	abstract public Set<BaseDiffNode> getChildNodes();

	protected String getDiffSymbol() {
		if (type == Difference.NONE) return " ";
		if (type == Difference.ADDITIONAL) return "+";
		if (type == Difference.ABSENT) return "-";
		// CONFLICTING and an unset type both show as "C".
		return "C";
	}
}
