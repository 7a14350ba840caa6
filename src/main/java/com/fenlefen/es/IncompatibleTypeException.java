/*
 * Entity store exception with the fixed message "Incompatible types" that keeps both entity types
 * given to its constructor for getTypeA and getTypeB.
 */
package com.fenlefen.es;

public class IncompatibleTypeException extends EntityStoreException {
	

	EntityType typeA, typeB;
	
	public IncompatibleTypeException(EntityType a, EntityType b) {
		super("Incompatible types");
		
		this.typeA = a;
		this.typeB = b;
	}

	/**
	 * @return the typeA
	 */
	public EntityType getTypeA() {
		return typeA;
	}

	/**
	 * @return the typeB
	 */
	public EntityType getTypeB() {
		return typeB;
	}
	
	
}
