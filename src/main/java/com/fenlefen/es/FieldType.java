package com.fenlefen.es;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class implements a field with a type information, best compared to 
 * meta model description.
 * 
 * It implements Field Type plus cardinality, as well as default values.
 *
 */
public class FieldType {
	/** 
	 * Primitive field types 
	 */
	public static final String BOOLEAN = "boolean";
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String LONG = "long";
	public static final String UTCTIME = "utctime";
	public static final String BINARY = "binary";
	public static final String ENCRYPTED = "encrypted";

	private static Set<String> primitiveTypes = new HashSet<>(10);
	private static Set<String> numericTypes;
	public static Set<String> booleanTrueValues;

	static {
		primitiveTypes.add(BOOLEAN);
		primitiveTypes.add(STRING);
		primitiveTypes.add(INTEGER);
		primitiveTypes.add(LONG);
		primitiveTypes.add(UTCTIME);
		primitiveTypes.add(BINARY);
		primitiveTypes.add(ENCRYPTED);
		
		numericTypes = new HashSet<>(10);
		numericTypes.add(INTEGER);
		numericTypes.add(LONG);
		numericTypes.add(UTCTIME);
		
		// Matching ignores case, so "TRUE", "Yes" and "ON" are true. Any other text, and null, is
		// false.
		booleanTrueValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		booleanTrueValues.add("y");
		booleanTrueValues.add("1");
		booleanTrueValues.add("yes");
		booleanTrueValues.add("t");
		booleanTrueValues.add("true");
		booleanTrueValues.add("on");
	}

	public static final Integer ONE = Integer.valueOf(1);
	public static final char REF_DELIMITER = '@';
	public static final char SOFT_REF_DELIMITER = '^';

	/** type name */
	protected String type;

	/**
	 * values
	 */
	protected List<Value> defaultValues;
	/**
	 * cardinality for the collection of values of the field
	 */
	private Object cardinality;
	/** describes this type as a reference; contains type name of referenced entities */
	protected String reftype;
	
	private boolean isSoftRef;
	
	/**
	 * Constructor.
	 * @param type the type name, or a reference delimiter followed by the referenced type name
	 * @param cardinality the number of values supposed to be associated to this field.
	 * @param defaultValues the default values of this field.
	 * @throws IllegalArgumentException if the type is neither a reference nor a valid primitive type.
	 */
	protected FieldType(String type, Object cardinality, List<Value> defaultValues) throws IllegalArgumentException {

		// "@Foo" gives a hard reference to Foo and "^Foo" a soft one, and the type keeps the
		// delimiter. An empty type string throws StringIndexOutOfBoundsException.
		if (type.charAt(0) == REF_DELIMITER)
			reftype = type.substring(1);
		else if(type.charAt(0) == SOFT_REF_DELIMITER) {
			reftype = type.substring(1);
			isSoftRef = true;
		}
		else if (!isValidPrimitiveType(type))
			throw new IllegalArgumentException("Invalid type for field: " + type);
		this.defaultValues = defaultValues;
		this.type = type;
		this.cardinality = cardinality;
	}

	public static boolean isValidPrimitiveType(String type) {
		return primitiveTypes.contains(type);
	}

	/**
	 * UTC times count as numeric along with integer and long.
	 */
	public boolean isNumeric() {
		return numericTypes.contains(type);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof FieldType))
			return false;
		FieldType ft = (FieldType) other;
		// Compares the type name and cardinality only, not default values. A null cardinality
		// compares as 1, so null and 1 are equal.
		return ft.type.equals(this.type) && ft.getCardinality().equals(
			this.getCardinality());
	}

	public String getType() {
		if (type == null)
			return (isSoftRef ? '^' : '@') + reftype;
		else
			return type;
	}

	public String getRefType() {
		return reftype;
	}

	/**
	 * A missing cardinality means exactly one value.
	 */
	public Object getCardinality() {
		if (cardinality == null)
			return ONE;
		else
			return cardinality;
	}

	/**
	 * Returns the first default value
	 */
	public String getDefault() {
		// Returns null both when there are no defaults and when the first default is a null
		// reference.
		List<String> l = getDefaults();
		if (l.size() == 0) {
			return null;
		}
		return l.get(0);
	}

	/**
	 * Returns the default value, as strings
	 */
	public List<String> getDefaults() {
		ArrayList<String> l = new ArrayList<>();
		for (Value v : defaultValues) {
			if (!isRefType())
				l.add(v.getData());
			else {
				ESPK defRef = v.getRef();
				// An ES_NULL_PK default becomes a null entry, so list positions still match
				// defaultValues.
				if (!defRef.equals(EntityStore.ES_NULL_PK))
					l.add(defRef.toString());
				else
					l.add(null);
			}
		}
		return l;
	}

	/**
	 * Returns the default value, as values if the field type is a reference one
	 * In cases where the default value is not a reference, you can use the method
	 * returning a list of strings.
	 */
	public List<Value> getDefaultValues() {
		return defaultValues;
	}

	public boolean isRefType() {
		return reftype != null;
	}
	public boolean isSoftRefType() {
		return isSoftRef;
	}

	/**
	 * Returns the number of values allowed.
	 */
	public int getMaxValueCount() {
		// An Integer gives itself (a null cardinality counts as 1), "?" gives 1, and anything
		// else gives -1 for unbounded.
		if (getCardinality() instanceof Integer)
			return ((Integer) getCardinality()).intValue();
		return "?".equals(cardinality) ? 1 : -1;
	}

	/**
	 * Returns the number of values required.
	 */
	public int getMinValueCount() {
		if (getCardinality() instanceof Integer)
			return ((Integer) getCardinality()).intValue();
		// "+" requires one value, and any other non-Integer cardinality requires none.
		return "+".equals(cardinality) ? 1 : 0;
	}

	public static boolean getBooleanValue(String value) {
		return value != null && booleanTrueValues.contains(value);
	}
}
