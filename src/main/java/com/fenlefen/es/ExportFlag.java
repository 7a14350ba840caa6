/*
 * Maps each export/import option to its own power-of-two bit, so a set of options can travel as
 * one int. decompose and compose convert between that int and a list of constants, and the String
 * variants do the same using constant names. set and unset change individual bits on an existing
 * int.
 */
package com.fenlefen.es;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum ExportFlag {
    EXPORT_TYPES(1),
    EXPORT_ENTITIES(2),
    EXPORT_CLOSURE(4),
    EXPORT_PORTABLE_ESPKS(8),
    EXPORT_REALIZED_TYPES(16),
    IMPORT_DIRECTIVE_OVERRIDE_ALL(32),
    EXPORT_SOFT_REF_CLOSURE(64),
    EXPORT_TRUNKS(128);

    private final int flag;
    private static final Map<Integer, ExportFlag> lookupViaFlag = new HashMap<>();

    static {
        for (ExportFlag f : ExportFlag.values()) {
            lookupViaFlag.put(f.flag, f);
        }
    }

    ExportFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Matches only a single flag value, so a combined mask such as 3 finds no entry and yields
     * null.
     */
    public static ExportFlag valueOfFlag(int flag) {
        return lookupViaFlag.get(flag);
    }

    public static List<ExportFlag> decompose(int flags) {
        List<ExportFlag> exportFlags = new ArrayList<>();
        for (ExportFlag f : ExportFlag.values()) {
            // Constants are tested in declaration order, so the result is ordered by bit value.
            // For example, 5 gives EXPORT_TYPES then EXPORT_CLOSURE, and bits with no constant are
            // dropped.
            if ((flags & f.flag) > 0) {
                exportFlags.add(f);
            }
        }

        return exportFlags;
    }

    public static List<String> decomposeAsStrings(int flags) {
        return decompose(flags).stream().map(ExportFlag::toString).collect(Collectors.toList());
    }

    public static int compose(List<ExportFlag> exportFlags) {
        int flags = 0;
        for (ExportFlag f : exportFlags) {
            flags |= f.flag;
        }

        return flags;
    }

    public static int composeFromStrings(List<String> exportFlags) {
        // Enum valueOf throws IllegalArgumentException for any name that is not a constant.
        return compose(exportFlags.stream().map(ExportFlag::valueOf).collect(Collectors.toList()));
    }

    public static int set(int flags, ExportFlag... exportFlags) {
        for (ExportFlag exportFlag : exportFlags) {
            flags |= exportFlag.flag;
        }

        return flags;
    }

    public static int unset(int flags, ExportFlag... exportFlags) {
        for (ExportFlag exportFlag : exportFlags) {
            // Clearing with the complement leaves the other bits intact, so unset(7,
            // EXPORT_ENTITIES) gives 5.
            flags &= ~exportFlag.flag;
        }

        return flags;
    }
}
