/*
 * Builds a non-binary field type, passing FieldType.ONE upward, whose default-value list holds
 * exactly the one given value.
 */
package com.fenlefen.es;

import java.util.ArrayList;

public class ConstantFieldType extends FieldType {
	protected ConstantFieldType(String type, Value defaultValue) { 
		super(type, FieldType.ONE, null);
		if ("binary".equals(type)) throw new IllegalArgumentException("Constant cannot be binary");
		defaultValues = new ArrayList<Value>(); defaultValues.add(defaultValue);
	}
}
