package com.fenlefen.es;

import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.xes.PortableESPK;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.el.ValueExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class representing a field to populate an entity. A field object has
 * values, of a particular type.
 */
public class Field implements Comparable<Field> {
	static final Logger logger = LoggerFactory.getLogger(Field.class);
	/** the type of this field */
	private FieldType type;
	private String name;

	/**
	 * values
	 */
	protected List<Value> vals = new Vector<>();

	/**
	 * Constructor.
	 * @param type the field type
	 * @param name the field name
	 */
	public Field(FieldType type, String name) {
		// Name is checked first so that the type error message can include it.
		if (name == null) throw new IllegalArgumentException("Name cannot be null for new Field");
		if (type == null) throw new IllegalArgumentException("Type cannot be null for new Field [" + name + "]");
		this.type = type;
		this.name = name;
	}

	/**
	 * Constructor.
	 * @param type the field type
	 * @param name the field name
	 * @param values the list of values to be associated to this field.
	 */
	public Field(FieldType type, String name, Value[] values) throws EntityStoreException {
		this(type, name);
		setValues(values);
	}

	/**
	 * Constructor. Creates a new Field object from an existing one.
	 * @param f the field to copy
	 */
	public Field(Field f) throws EntityStoreException {
		// Values go through copyValues, so the copy gets its own vector holding the same Value
		// objects, and cardinality is not checked again.
		this(f.type, f.name);
		copyValues(f.getValues());
	}

	/**
	 * A <CODE>Field.clone</CODE> creates and returns a copy of this <CODE>Field</CODE> object.
	 * @return a <CODE>Field</CODE> copy.
	 */
	@Override
	public Field clone() {
		// Each Value is copied with cloneValue, but the FieldType object is shared with the
		// original.
		Field nf = new Field(type, name);
		for (Value val : vals)
			nf.vals.add(val.cloneValue());
		return nf;
	}

	public void addValue(Value v) throws EntityStoreException {
		// Checking size+1 before adding leaves the field unchanged when the check throws.
		checkCardinality(vals.size() + 1);
		vals.add(v);
	}

	/**
	 * Throws for a reference on a non-reference field and for a non-portable soft reference.
	 * Returns false only for integer fields whose data neither parses nor is an EL expression. For
	 * example "12" and "${x}" pass, while "", "abc" and null fail.
	 */
	private boolean validate(Value val) {
		if (val.getRef() != null && !isRefType()) throw new IllegalArgumentException("Cannot set ESPK for non-reference type field");
		ESPK ref = val.getRef();
		if (type.isSoftRefType() && ref != null && !ref.equals(EntityStore.ES_NULL_PK) && !(ref instanceof PortableESPK))
			throw new IllegalArgumentException("Field [" + name + "], ESPK cannot be " + ref.getClass().getSimpleName() + " - use PortableESPK instead...");
		if ((FieldType.INTEGER).equals(type.type))
			try {
				Integer.parseInt(val.getData());
			} catch (NumberFormatException nfe) {
				String v = val.getData();
				if (v != null) {
					if (v.length() == 0) {
						logger.error("Field [" + name + "] - Bad encoding for integer value: \"<zero-length string>\"");
						return false;
					}
					// This cheap check skips building an expression factory for the usual
					// expression form.
					if (v.contains("${")) return true;
					// Anything that is syntactically an EL expression passes
					ExpressionFactory fac = ExpressionFactory.newInstance();
					try {
						ValueExpression expr = fac.createValueExpression(new StandardELContext(fac), v, Object.class);
						if (!expr.isLiteralText()) return true;
					} catch (ELException ele) {
						// malformed expression: refused below
					}
				}
				logger.error("Field [" + name + "] - Bad encoding for integer value: " + v);
				return false;
			}

		return true;
	}

	/**
	 * Sets the Values of the field.
	 */
	public void setValues(Value[] values) throws EntityStoreException {
		checkCardinality(values.length);
		copyValues(values);
	}

	private final void copyValues(Value[] values) {
		for (Value val : values)
			validate(val);
		// A list handed in by setValues(List) may be of another kind: the values then get a vector.
		if (!(vals instanceof Vector)) vals = new Vector<>();
		((Vector<Value>) vals).setSize(values.length);
		for (int i = 0; i < values.length; i++)
			vals.set(i, values[i]);
	}

	public boolean setValues(List<Value> values) throws EntityStoreException {
		checkCardinality(values.size());
		boolean ok = true;
		for (Value v: values) if (!validate(v)) ok = false;
		// The caller's list object is kept, not copied, so later changes to it show in this field.
		// Values are kept even when validation returns false.
		vals = values; // Always set/override values - rely on caller's good judgement
		return ok;
	}

	public Value[] getValues() {
		return vals.toArray(new Value[vals.size()]);
	}

	public List<Value> getValueList() {
		return new Vector<>(vals);
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	/**
	 * "?" allows 0 or 1 values and "+" requires at least 1. An Integer requires exactly that many
	 * values. A null cardinality or any other string passes any size.
	 */
	private void checkCardinality(int size) throws EntityStoreException {
		Object cardinality = type.getCardinality();
		if (cardinality instanceof String) {
			if ("?".equals(cardinality) && size > 1) throw new EntityStoreException("Cardinality violation - field " + name + " > 1 values (" + size + ")");
			if ("+".equals(cardinality) && size == 0) throw new EntityStoreException("Cardinality violation - field " + name + " == 0 values");
		} else if (cardinality != null && size != ((Integer) cardinality).intValue())
			throw new EntityStoreException("Cardinality violation - field [" + name + "] should have " + cardinality + " values");
	}

	public boolean isRefType() {
		return type.isRefType();
	}

	/**
	 * A <CODE>Field.describe</CODE> returns a string representation of a <CODE>Field[]</CODE> object.
	 * @param fvals the fields to be described
	 */
	public static final String describe(Field[] fvals) {
		// A field "a" with values "x" and "y" gives "[a{xy}]". A field with no values gives "[a]",
		// and a null array gives "<not specified>".
		String desc = "";
		if (fvals != null) {
			for (int j = 0; j < fvals.length; j++) {
				Value[] v = fvals[j].getValues();
				desc += ("[" + fvals[j].getName());
				for (int i = 0; i < v.length; i++) {
					if (i == 0) desc += ("{");
					if (v[i] == null)
						desc += ("null");
					else
						desc = desc + v[i].toString();
					if (i == v.length - 1) desc += ("}");
				}
				desc += ("]");
			}
		} else
			desc = "<not specified>";
		return desc;
	}

	/**
	 * Returns a collection of the ESPKs (must be reference type)
	 */
	public Collection<ESPK> getRefs() {
		ESPKCollection c = new ESPKCollection(vals.size());
		for (Value v : vals)
			c.addESPK(v.getRef());
		return c;
	}

	/**
	 * Returns true if this multivalued field contains the specified reference
	 */
	public boolean containsReference(ESPK refPK) {
		if (!isRefType()) throw new IllegalArgumentException("Not a reference field");
		if (refPK == null) throw new IllegalArgumentException("Reference cannot be null");
		for (Value v : vals)
			if (refPK.equals(v.getRef())) return true;
		return false;
	}

	/**
	 * Returns the field's single value as a reference (must be a reference type)
	 */
	public ESPK getReference() {
		// Only fixed counts above 1 are rejected, because unbounded cardinalities report -1. Any
		// value count other than exactly one returns ES_NULL_PK.
		if (!isRefType()) throw new IllegalArgumentException("Not a reference field");
		if (getType().getMaxValueCount() > 1) throw new IllegalArgumentException("Reference field is multivalued");
		if (vals.size() == 1) return vals.get(0).getRef();
		return EntityStore.ES_NULL_PK;
	}

	@Override
	public String toString() {
		return describe(new Field[] { this });
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof Field)) return false;
		Field field = (Field) other;
		if (!this.name.equals(field.getName())) return false;
		if (!this.type.equals(field.type)) return false;
		// Boolean fields compare only their first values logically, so "yes" equals "TRUE". Both
		// fields must hold at least one value.
		if (this.type.type.equals(FieldType.BOOLEAN)) return this.equalsBoolean(field.vals.get(0)); 
		return this.vals.equals(field.vals);
	}

	/*
	 * Return a "logical" value comparison if the field is of boolean type.
	 */
	private boolean equalsBoolean(Value value) {
		return FieldType.getBooleanValue(this.vals.get(0).getData()) == FieldType.getBooleanValue(value.getData());  
	}

	/*
	 * Does is have any data.
	 */
	public boolean hasValue() {
		// True if any value has non-empty data or a reference other than ES_NULL_PK.
		if(vals==null || vals.size()==0)
			return false;
		for(Value value:vals){
			if(value!=null && value.hasValue())
				return true;
		}
		return false;
	}
	/*
	 * Consistent ordering follows field name.
	 */
	public int compareTo(Field other) {
		// Ordering uses the name only, so fields with the same name and different values compare
		// as 0 even though equals is false.
		return this.getName().compareTo(other.getName());
	}

	/*
	 * Adds the non-null portable references held by this field to the given set.
	 */
	public void populateNonNullSoftRefs(Set<PortableESPK> set) {
		// Null references and ES_NULL_PK are skipped. The cast relies on soft-reference fields
		// holding PortableESPK, which validate enforces for values set through it.
		if (!type.isSoftRefType()) throw new IllegalArgumentException("Field is not a reference type");
		for(Value v : vals){
			ESPK pk = v.getRef();
			if(pk != null && !EntityStore.ES_NULL_PK.equals(pk))
				set.add((PortableESPK)pk);
		}
	}
	
	/**
	 * Sets the specified reference value. Field must be of reference type.
	 */
	public void setReferenceValue(int index, ESPK targetPK) {
		// The index must be an existing position. A null target becomes ES_NULL_PK in the Value
		// constructor, and neither cardinality nor validation is checked.
		if (!type.isRefType()) throw new IllegalArgumentException("Field is not a reference type");
		vals.get(index);
		vals.set(index, new Value(targetPK));
	}
}
