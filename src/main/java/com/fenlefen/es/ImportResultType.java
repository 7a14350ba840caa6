/*
 * Labels import outcomes: added, updated or deleted entities, and added types.
 */
package com.fenlefen.es;

public enum ImportResultType {
    ADDED,
    UPDATED,
    DELETED,
    ADDED_TYPES
}
