package com.fenlefen.es.impl;

import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;

import java.util.List;

/**
 *  A Field implementation that enforces a set single Value instance by 
 *  overriding vital methods in the setting the Field values and setting 
 *  a single default value corresponding to the supplied Field type. 
 *
 */
public class ConstantField extends Field {

	public static final String CONST_ERR = "Cannot set value for constant";
	
	/**
	 * Constructor
	 */
	public ConstantField(FieldType type, String name) {
		super(type,name);
		// The type must have at least one default value, or List.get(0) throws
		// IndexOutOfBoundsException.
		vals.add( type.getDefaultValues().get( 0 ));
	}

	/**
	 * Overridden to forbid all changes from outside this class 
	 * @throws EntityStoreException always
	 */
	@Override 
	public void setValues( Value[] values ) throws EntityStoreException {
		// All setters throw, so the value set in the constructor is the only one this field ever
		// holds.
		throw new EntityStoreException( CONST_ERR );
	}

	/**
	 * Overridden to forbid all changes from outside this class 
	 * @throws EntityStoreException always
	 */
	@Override
	public boolean setValues( List< Value> vals ) throws EntityStoreException {
		throw new EntityStoreException( CONST_ERR );
	}

	/**
	 * Overridden to forbid all changes from outside this class 
	 * @throws EntityStoreException always
	 */
	@Override 
	public void addValue(Value v) throws EntityStoreException {
		throw new EntityStoreException(CONST_ERR);
	}

	/**
	 * Returns the first and only Value instance of this ConstantField instance  
	 * @return Value instance
	 */
	public Value getValue() {
		// Reads the type's first default again rather than the stored value, so the result always
		// follows the type.
		return getType().getDefaultValues().get( 0 );
	}
}
