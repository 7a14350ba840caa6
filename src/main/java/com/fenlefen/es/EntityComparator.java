package com.fenlefen.es;

import java.util.Comparator;

/**
 * Compares two Entities by the specified field or fields.
 */
public class EntityComparator implements Comparator<Entity> {
	private String[] fnames;
	
	public final static int ORDER_INCREASING = 1;
	public final static int ORDER_DECREASING = -1;

	private int dir; 
	/**
	 * Compares Entities by the value of the specified field.
	 */
	public EntityComparator(String fieldName) {
		this(new String[]{fieldName});
	}

	/**
	 * Compares by using the specified list of fields in the given order.
	 */
	public EntityComparator(String[] fieldNames) {
		this(fieldNames, ORDER_INCREASING);
	}
	
	/** 
	 * Compares by using the specified list of fields in the given order. 
	 */
	public EntityComparator(String[] fieldNames, int order) {
		fnames = fieldNames;
		dir = order;
	}
	
	/**
	 * Compares Entities by the value of the specified field. 
	 */
	public EntityComparator(String fieldName, int order) {
		this(fieldName);
		dir = order;
	}

	/**
	 * Compare only works on non-reference FieldTypes with cardinality of 0 or 1
	 *
	 */
	public int compare(Entity e1, Entity e2) {
		// The sign of dir sets the order, so ORDER_DECREASING reverses every result, including the
		// PK tie-break.
		return cmp(e1, e2) * dir;
	}
	
	private int cmp(Entity e1, Entity e2) {
		int eq=0;
		// With no field names, every pair compares as 1 before dir is applied.
		if (fnames.length == 0) return 1;
		for (int z = 0; z < fnames.length; z++) {
			Field f1 = e1.getField(fnames[z]);
			Field f2 = e2.getField(fnames[z]);
			// An entity missing the field sorts before one that has it.
			if ((f1 == null) && (f2 != null)) {
				return -1;
			}
			if ((f1 != null) && (f2 == null)) {
				return 1;
			}
			// When both entities lack a field, the next field decides; on the last field the PK
			// breaks the tie.
			if ((f1 == null) && (f2 == null)) {
				eq = 0;
				if (z < fnames.length - 1) continue;
				return e1.getPK().toString().compareTo(e2.getPK().toString());
			}
			FieldType ft1 = e1.getType().getFieldType(fnames[z]);
			FieldType ft2 = e2.getType().getFieldType(fnames[z]);
			if (ft1.isRefType()) throw new ClassCastException("Comparator not for ref fields");
			if (!ft1.equals(ft2)) throw new ClassCastException("Fields must be of the same type");
			if (!ft1.getCardinality().equals(FieldType.ONE) && !ft1.getCardinality().equals("?")) {
				throw new ClassCastException("Fields must have cardinality of 0 or 1");
			}
			Value[] val1 = f1.getValues();
			Value[] val2 = f2.getValues();
			// Only the first value is compared. Null data counts as a tie.
			String A = val1[0].getData();
			String B = val2[0].getData();
			if (A == null || B == null) {
				eq = 0;
			}
			else if (ft1.getType().equals("integer") || ft1.getType().equals("long")) {
				try {
					// Numeric comparison puts "9" before "10". If either value does not parse,
					// both are compared as strings.
					Long la = new Long(A);
					Long lb = new Long(B);
					eq = la.compareTo(lb);
				} catch (NumberFormatException nfe) {
					eq = A.compareTo(B); 
				}
			} else {
				eq =  A.compareTo(B);
			}
			// ties on the last field are broken by PK
			if (eq == 0 && z == (fnames.length - 1)) {
				return e1.getPK().toString().compareTo(e2.getPK().toString());
			}
			if (eq != 0) return eq;
		}
		return eq;
	}
}
