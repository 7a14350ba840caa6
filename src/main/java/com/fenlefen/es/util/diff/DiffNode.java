package com.fenlefen.es.util.diff;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.xes.PortableESPK;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pairs the entity in the base store with the entity under the same portable key in the delta
 * store. Either may be null, but never both.
 */
public class DiffNode extends BaseDiffNode implements Comparable<DiffNode>  {

	public Entity base, delta;

	public PortableESPK pk;

	private boolean markedForApply;

	/**
	 * Ordered by the key's string form, so two children whose keys print the same collapse into
	 * one.
	 */
	private Set<DiffNode> children = new TreeSet<DiffNode>();

	public Set<DiffNode> getChildren(){
		return children;
	}

	public Set<BaseDiffNode> getChildNodes(){
		// Returns a fresh unordered copy, so changing it leaves the children untouched.
		Set<BaseDiffNode> s = new HashSet<BaseDiffNode>();
		s.addAll(children);
		return s;
	}

	public void addChild(DiffNode node){
		children.add(node);
		node.parent = this;
	}

	public DiffNode getParent(){
		return (DiffNode) parent;
	}

	public DiffNode(PortableESPK pk, Entity base, Entity delta){
		if (base == null && delta == null)
			throw new IllegalArgumentException("Both entities cannot be null");
		if (pk == null || EntityStore.ES_NULL_PK.equals(pk))
			throw new IllegalArgumentException("ESPK cannot be null");
		this.pk = pk;
		this.base = base;
		this.delta = delta;
		calcType();
	}

	private void calcType(){
		if (base == null){
			// Additions start marked for application. Absent and conflicting nodes start unmarked.
			type = Difference.ADDITIONAL;
			markedForApply = true;
 		}else{
			if (delta == null){
				type = Difference.ABSENT;
			}else{
				type = base.equalsContents(delta) ? Difference.NONE : Difference.CONFLICTING;
			}
		}
	}

	public String toString(){
		String str = "[";
		str += getDiffSymbol();
		str += "] "+pk.getEntityKeyString();
		return str;
	}

	public int compareTo(DiffNode other){
		// Sorting is by the key's string form, which gives a stable order for TreeSets and output.
		return pk.toString().compareTo(other.pk.toString());
	}

	public PortableESPK getPK(){
		return pk;
	}

	/**
	 * Mark or unmark this entity for application
	 * @param markForApply whether the differences of this entity are to be applied
	 */
	public void setApplyDiffs(boolean markForApply){
		setApplyDiffs(markForApply, false);
	}

	/**
	 * Mark or unmark this entity, and optionally all descendant entities, for application
	 * @param markForApply whether the differences are to be applied
	 * @param descend whether descendant entities are marked as well
	 */
	public void setApplyDiffs(boolean markForApply, boolean descend){

		markedForApply = markForApply;
		if (descend)
			for (DiffNode child : children)
				child.setApplyDiffs(markForApply, descend);
	}

	public boolean isApplyDiffs(){
		return markedForApply;
	}

	/**
	 * Collects base keys of marked conflicting nodes, and of absent nodes that are to be deleted.
	 */
	public void getChanges(Set<ESPK> conflicting, Set<ESPK> deleted) {
		if (type == Difference.CONFLICTING) {
			if (isApplyDiffs()) {
				conflicting.add(base.getPK());
			}
		} else if (type == Difference.ABSENT) {
			// An absent node is deleted if it, or any ancestor in its unbroken chain of absent
			// ancestors, is marked. A non-absent ancestor ends the search without a deletion.
			DiffNode n = this;
			do {
				if (n.type == Difference.ABSENT) {
					if (n.isApplyDiffs()) {
						deleted.add(base.getPK());
						break;
					}
				} else {
					break;
				}
				n = n.getParent();
			} while (n != null);
			// every ancestor is absent and none is marked for application
			if (n == null) {
				return;
			}
		}
		for (DiffNode c : getChildren()) {
			c.getChanges(conflicting, deleted);
		}
	}

}
