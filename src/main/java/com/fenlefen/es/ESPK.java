package com.fenlefen.es;

/**
 * Interface for the system primary key.
 * <p>
 * The entity store primary key must be unique. There are two ways of
 * retrieving an entity based on the types of primary keys:
 * <ul>
 * 	<li> The retriever knows the class of the entity. Therefore, can retrieve it
 * 	 using the unique {@link com.fenlefen.es.ESPK ESPK} assigned to it.
 *	<li> The retriever knows only the class and the business key (may not know the class)
 * </ul>
 */
public interface ESPK {
	/**
	 * Provide a String version of the ESPK.
	 * 
	 * @return A string describing ESPK value.
	 */
	String toString();
	
	/**
	 * Get the hash-code of the system primary key.
	 */
	int hashCode();
	
	/**
	 * Declared alongside hashCode because keys are compared with equals, including against
	 * EntityStore.ES_NULL_PK.
	 */
	boolean equals(Object pk);
}
