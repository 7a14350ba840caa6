package com.fenlefen.es;

/**
 * Exception that gets thrown when an entity store rejects an entity creation based on existing key field values.
 */
public class DuplicateKeysException extends EntityStoreException {
	Entity newEntity;
	ESPK existingPK;
	
	/**
	 * Constructor.
	 * @param msg The error message.
	 * @param newEntity The conflicting Entity (i.e. the one being rejected because of key field clashes)
	 * @param existingPK The ESPK for the already existing entity.
	 */
	public DuplicateKeysException(String msg, Entity newEntity, ESPK existingPK) {
		// Both references are stored as given and only returned by the getters, so either may be
		// null.
		super(msg);
		this.newEntity = newEntity;
		this.existingPK = existingPK;
	}
	
	/**
	 * Get the entity that triggered a key field clash (and was rejected).
	 * 
	 * @return The conflicting Entity.
	 */
	public Entity getConflictingEntity() {
		return newEntity;
	}
	
	/**
	 * Get the primary key of the already existing entity that the newly created entity clashed with.
	 * 
	 * @return ESPK of the first entity that caused the key to match.
	 */
	public ESPK getExistingEntityESPK() {
		return existingPK;
	}

	
}
