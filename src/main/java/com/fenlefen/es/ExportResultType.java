/*
 * Names the two kinds of result an export can report: entities or types.
 */
package com.fenlefen.es;

public enum ExportResultType {
    ENTITIES,
    TYPES
}
