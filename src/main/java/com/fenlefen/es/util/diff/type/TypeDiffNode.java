/*
 * Builds one node of a type-diff tree by comparing the same-named entity type from a base store
 * and a delta store. The constructor classifies the pair into an inherited difference type:
 * present only in delta, only in base, equal, or conflicting. The comparison covers name,
 * abstractness, supertype name, component types with their cardinalities, field names, key fields,
 * field types and default values. A version field that one side lacks counts as equal when the
 * other side lacks it too or gives it default "0". The tree model sets the move status, and
 * children are kept sorted by name.
 */
package com.fenlefen.es.util.diff.type;

import com.fenlefen.es.EntityType;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.diff.BaseDiffNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TypeDiffNode extends BaseDiffNode implements Comparable<TypeDiffNode> {

    /**
     * Name of the version field, which gets lenient matching in equals and checkEquality.
     */
    private static final String VSTAMP = "_version";
    enum Status {
        NOT_MOVED, // no changes to parent
        MOVED_TO,
        MOVED_FROM;
    }

    public Status status = Status.NOT_MOVED;
    public final EntityType base;
    public final EntityType delta;
    public final String name;
    /**
     * Ordered by compareTo, so the children are sorted by name, and adding a second node with the
     * same name keeps the first one.
     */
    private Set<TypeDiffNode> children = new TreeSet<TypeDiffNode>();
    
    public Set<TypeDiffNode> getChildren() {
        return children;
    }
    
    /**
     * Returns a new unsorted HashSet copy, so changing it does not change the children.
     */
    public Set<BaseDiffNode> getChildNodes() {
        Set<BaseDiffNode> s = new HashSet<BaseDiffNode>();
        s.addAll(children);
        return s;
    }
    /**
     * The parent link is set even when the set already holds a node with this name and ignores the
     * new one.
     */
    public void addChild(final TypeDiffNode node) {
        children.add(node);
        node.parent = this;
    }
    
    /**
     * calcType runs before status is set because it reads only base and delta; at least one of
     * them must be non-null.
     */
    public TypeDiffNode(String name, EntityType baseType, EntityType deltaType, Status status) {
        if ((baseType == null) && (deltaType == null)) throw new IllegalArgumentException("Both types cannot be null");
        this.name = name;
        this.base = baseType;
        this.delta = deltaType;
        calcType();
        this.status = status;
    }
    
    private void calcType() {
        // If base is null the type exists only in delta (ADDITIONAL); if delta is null it exists
        // only in base (ABSENT); otherwise the deep comparison below decides.
        if (base == null) type = Difference.ADDITIONAL;
        else if (delta == null) type = Difference.ABSENT;
        else type = equals(base, delta) ? Difference.NONE : Difference.CONFLICTING;
    }
    
    /**
     * Supertypes are matched by name only; having no supertype matches only having no supertype.
     */
    private boolean matchingSuperTypes(EntityType b, EntityType d) {
        if ((b.getSuperType() == null) && (d.getSuperType() == null)) return true;
        if ((b.getSuperType() == null) && (d.getSuperType() != null)) return false;
        if ((b.getSuperType() != null) && (d.getSuperType() == null)) return false;
        return b.getSuperType().getName().equals(d.getSuperType().getName());
    }
    
    boolean equals(EntityType base, EntityType delta) {

        if (!base.getName().equals(delta.getName())) return false;
        if (base.isAbstract() != delta.isAbstract()) return false;

        // check supertypes
        if (!matchingSuperTypes(base, delta)) return false;
        
        // component types
        Map<String, Object> bcts = base.getDeclaredComponentTypes();
        Map<String, Object> dcts = delta.getDeclaredComponentTypes();
        if (!checkEquality(bcts.keySet(), dcts.keySet())) return false;
        
        for (String ct : bcts.keySet()) {
            Object baseCardinality = bcts.get(ct);
            // Compares the cardinality objects with equals, using the keys from base;
            // checkEquality above has already limited which extra keys delta may have.
            if (!baseCardinality.equals(dcts.get(ct))) return false;
        }
        
        // field names
        Set<String> bfs = base.getAllDeclaredFieldNames();
        Set<String> dfs = delta.getAllDeclaredFieldNames();
        if (!checkEquality(bfs, dfs)) return false;
        
        // keys
        Collection<String> bkfs = base.getAllDeclaredKeyFields();
        Collection<String> dkfs = delta.getAllDeclaredKeyFields();
        // checkEquality only looks for names that d adds, so keys are checked both ways
        if (!checkEquality(bkfs, dkfs) || !checkEquality(dkfs, bkfs)) return false;
        
        // fields
        bfs.add(VSTAMP);
        // Adding the version name makes sure it is examined even when base does not declare it.
        for (String fname : bfs) {
            
            // check version field separately
            if (fname.equals(VSTAMP) && noVersion(base, delta)) {
                // Passes if either side lacks the version field and the other lacks it or defaults
                // to "0"; when both sides have it, it is compared below like any other field.
                if (!checkVersion(base, delta) && !checkVersion(delta, base)) return false;
                else continue;
            }
            
            FieldType bft = base.getFieldType(fname);
            FieldType dft = delta.getFieldType(fname);
            if (!bft.equals(dft)) return false;

            // check default values
            List<Value> bdfs = bft.getDefaultValues();
            List<Value> ddfs = dft.getDefaultValues();
            // Null lists must match null lists; after that the lists are compared position by
            // position, so the same values in a different order count as a conflict.
            if (bdfs == null && ddfs != null || bdfs != null && ddfs == null) return false;
            if (bdfs == null) continue;
            if (bdfs.size() != ddfs.size()) return false;
            for (int i = 0; i < bdfs.size(); i++) {
                Value bv = bdfs.get(i);
                Value dv = ddfs.get(i);
                if (bv == null && dv != null || bv != null && dv == null) return false;
                if (bv != null && !bv.equals(dv)) return false;
            }
        }
        
        return true;
    }

    private boolean checkVersion(final EntityType a, final EntityType b) {
        
        // Only a side that lacks the field can pass; if a has the field this returns false, so
        // equals tries both argument orders.
        if (a.getFieldType(VSTAMP) == null) {
            final FieldType ft = b.getFieldType(VSTAMP);
            if (ft == null) return true;
            return ft.getDefault().equals("0");
        }
        return false;
    }

    private boolean noVersion(final EntityType a, final EntityType b) {
        return !((a.getFieldType(VSTAMP) != null) && (b.getFieldType(VSTAMP) != null));
    }

    /**
     * Sizes may differ by at most one. For example, b={x,y} and d={x,y,_version} leaves
     * cts={_version}, which is accepted, while d={x,y,z} leaves {z}, which fails.
     */
    private boolean checkEquality(Collection<String> b, Collection<String> d) {

        if (Math.abs(b.size() - d.size()) > 1) return false;
        
        // names only in d; a lone extra version field is tolerated
        final Set<String> cts = new HashSet<String>();
        cts.addAll(b);
        cts.addAll(d);
        cts.removeAll(b);
        if ((cts.size() == 1) && cts.remove(VSTAMP)) return true;
        return cts.size() == 0;
    }
    
    /**
     * Renders e.g. "[<symbol>>] Name" for MOVED_TO, '<' for MOVED_FROM and a space when not moved.
     */
    public String toString() {
        String str = "[";
        str += getDiffSymbol();
        if (status.equals(Status.MOVED_TO)) str += ">";
        else if (status.equals(Status.MOVED_FROM)) str += "<";
        else str += " ";
        str += "] " + name; 
        return str;
    }
    
    public int compareTo(TypeDiffNode other) {
        return name.compareTo(other.name);
    }
    
}
