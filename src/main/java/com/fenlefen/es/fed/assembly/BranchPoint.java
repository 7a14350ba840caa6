/*
 * Pairs a shorthand key that locates a node in a store with the names of the child types allowed
 * beneath that node.
 */
package com.fenlefen.es.fed.assembly;

import java.util.Set;

public class BranchPoint implements Comparable<BranchPoint> {
    public final String shorthandKey;
    public final Set<String> forChildTypes;

    public BranchPoint(String shorthandKey,Set<String> forChildTypes){
        this.shorthandKey=shorthandKey;
        this.forChildTypes=forChildTypes;
    }

    public String toString(){
        String types = "";
        // With no types, only the key is printed; with types x and y, key "a" prints as "a {x y
        // }", in set iteration order.
        if(forChildTypes.size()>0){
            types += " {";
            for(String tn:forChildTypes) types += (tn+" ");
            types += "}";
        }
        return shorthandKey+types;
    }

    public int compareTo(BranchPoint o){
        return shorthandKey.compareTo(o.shorthandKey);
    }
}
