/*
 * Subtype of ESPK that adds no methods of its own.
 */
package com.fenlefen.es;

public interface IStoreReferencePK extends ESPK {
}
