/*
 * Callback contract for changes to stored entities and to their child entities.
 */
package com.fenlefen.es;

public interface ESChangeListener {
	void entityUpdated(Entity entity);
	void entityDeleted(ESPK entityPK);
	void childAdded(Entity childEntity);
	void childUpdated(Entity childEntity);
	void childDeleted(ESPK parentPK, ESPK childPK);
}
