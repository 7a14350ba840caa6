package com.fenlefen.es;

/**
 * An exception which indicates that the type specified is not
 * part of the entity store.
 * This exception is similar in nature to java.lang.ClassNotFoundException
 */
public class UnknownTypeException extends EntityStoreException {

	private static final String MSG = 
		"The type specified is not part of the EntityStore: ";
	/**
	 * Kept separately so callers need not parse the message.
	 */
	private String typeName;
	
	/**
	 * Creates an UnknownTypeException for the specified type.
	 * @param typeName the type that wasn't found.
	 */
	public UnknownTypeException(String typeName) {
		super(MSG+typeName);
		this.typeName = typeName;
	}
	
	/**
	 * @return the type that wasn't found.
	 */
	public String getTypeName(){
		return typeName;
	}

	@Override
	public String toString() {
		// Returns only the message text, without the class name that Throwable.toString would
		// prepend.
		return MSG + typeName;
	}
}
