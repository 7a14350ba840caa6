/*
 * Builds a tree of type differences between two type stores, starting from the base store's base
 * type and walking down through the subtypes. A type is looked up in both stores and treated as
 * missing from a store when that lookup fails. Each node that is added, absent, conflicting or
 * under a new supertype marks its branch and is recorded as a difference.
 */
package com.fenlefen.es.util.diff.type;

import com.fenlefen.es.EntityType;
import com.fenlefen.es.TypeStore;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.diff.BaseDiffNode;
import com.fenlefen.es.util.diff.BaseDiffTreeModel;

import java.util.HashSet;
import java.util.Set;

public class TypeDiffTreeModel extends BaseDiffTreeModel {

    protected TypeStore base;
    protected TypeStore delta;
    public TypeDiffTreeModel(TypeStore baseStore, TypeStore deltaStore) {
        this.base = baseStore;
        this.delta = deltaStore;
    }

    /**
     * Turns UnknownTypeException into null, which TypeDiffNode reads as the type being absent from
     * that store.
     */
    private EntityType getType(TypeStore store, String name) {
        EntityType t = null;
        try {
            t = store.getTypeForName(name);
        } catch (UnknownTypeException e) {
            // do nothing
        }
        return t;
    }

    protected final void calcDiffsInternal() {
        EntityType t = base.getBaseType();
        String tn = t.getName();
        EntityType dt = getType(delta, tn);
        root = new TypeDiffNode(tn, t, dt, TypeDiffNode.Status.NOT_MOVED);
        // The return value is not used here; the differences are recorded through checkDiff as the
        // tree is built.
        analyseChildren((TypeDiffNode) root);
    }
    
    /**
     * Base subtypes come first, then delta subtypes not already handled under this parent. A type
     * whose supertype changed appears twice: as MOVED_FROM under its base parent and as MOVED_TO
     * under its delta parent. Returns true if any node below p differs.
     */
    private boolean analyseChildren(TypeDiffNode p) {
        Set<String> found = new HashSet<String>();
        boolean differs = false;
        if (getType(base, p.name) != null) {
            for (String st : base.getSubtypes(p.name)) {
                TypeDiffNode.Status moved = TypeDiffNode.Status.NOT_MOVED;
                EntityType bt = base.getTypeForName(st);
                EntityType dt = getType(delta, st);
                if ((dt != null) && !bt.getSuperType().getName().equals(dt.getSuperType().getName())) {
                    moved = TypeDiffNode.Status.MOVED_FROM;
                }
                TypeDiffNode tdn = new TypeDiffNode(st, bt, dt, moved);
                p.addChild(tdn);
                if (checkDiff(tdn)) differs = true; 
                if (analyseChildren(tdn)) differs = true;
                found.add(st);
            }
        }
        
        if (getType(delta, p.name) != null) {
            for (String st : delta.getSubtypes(p.name)) {
                // found only holds names that were seen under this same parent, so this skip does
                // not stop a moved type from getting a second node under its new parent.
                if (found.contains(st)) continue;
                TypeDiffNode.Status moved = TypeDiffNode.Status.NOT_MOVED;
                EntityType bt = getType(base, st);
                EntityType dt = delta.getTypeForName(st);
                if ((bt != null) && !bt.getSuperType().getName().equals(dt.getSuperType().getName())) {
                    moved = TypeDiffNode.Status.MOVED_TO;
                }
                TypeDiffNode tdn = new TypeDiffNode(st, bt, dt, moved);
                p.addChild(tdn);
                if (checkDiff(tdn)) differs = true; 
                if (analyseChildren(tdn)) differs = true;
            }
        }
        return differs;
    }
    
    private boolean checkDiff(final TypeDiffNode tdn) {
        // Counts as unchanged only when the content is equal and the node did not move.
        if (tdn.type.equals(BaseDiffNode.Difference.NONE) && tdn.status.equals(TypeDiffNode.Status.NOT_MOVED)) return false;
        tdn.markDiffBranch();
        recordDiff();
        return true;
    }
    
    public TypeDiffNode getRoot() {
        return (TypeDiffNode) root;
    }
}
