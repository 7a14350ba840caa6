/*
 * Implements every ESChangeListener callback as a no-op, so a subclass overrides only the
 * notifications it needs.
 */
package com.fenlefen.es;

public class ESChangeListenerAdapter implements ESChangeListener {

	public void entityUpdated(Entity entity) {
	}

	public void entityDeleted(ESPK entityPK) {
	}

	public void childAdded(Entity childEntity) {
	}

	public void childUpdated(Entity childEntity) {
	}

	public void childDeleted(ESPK parentPK, ESPK childPK) {
	}

}
