package com.fenlefen.es.fed.assembly;

import java.util.Comparator;

/**
 * Holds the id, name and description of an assembly component. Order, equality and hashing go by
 * id, the one value that is unique within a StoreManager.
 */
public abstract class AssemblyComponentImpl implements AssemblyComponent {

    public static final Comparator<AssemblyComponent> COMPARATOR = Comparator.comparing(AssemblyComponent::getID);

    public final String id;
    public final String name;
    public final String description;

    public AssemblyComponentImpl(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getID() {
        return id;
    }

    public String getFriendlyName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int compareTo(AssemblyComponent other) {
        return COMPARATOR.compare(this, other);
    }

    public int compare(AssemblyComponent a, AssemblyComponent b) {
        return COMPARATOR.compare(a, b);
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id.equals(((AssemblyComponent) other).getID());
    }

    public int hashCode() {
        return id.hashCode();
    }
}
