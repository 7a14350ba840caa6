/*
 * Holds one field value as either a string datum or an ESPK reference; with neither set the value
 * counts as null, and cloneValue copies both parts into a new Value.
 */
package com.fenlefen.es;

public class Value {
	private String data;
	private ESPK ref;
	
	// If data and ref are both null, the value is just actually null
	public Value() { }
	
	public Value(String d) {
		data = d;
	}

	public Value(ESPK r) {
		// A null reference is stored as ES_NULL_PK, so such a value is not isNull, yet hasValue
		// returns false.
		if (r == null) r = EntityStore.ES_NULL_PK;
		this.ref = r;
	}
	
	public Value cloneValue(){
		Value v = new Value();
		v.ref = ref;
		v.data = data;
		return v;
	}
	
	final public ESPK getRef() {
		return ref;
	}
	
	final public String getData() {
		return data;
	}

	final public boolean equals(Object val) {
		if (val == null || !(val instanceof Value)) return false;
		Value v = (Value) val;
		if (this.ref == null && v.ref == null) {
			return this.data == null ? v.data == null : this.data.equals(v.data);
		}
		// Once either side holds a reference, only the references are compared and the data is
		// ignored.
		return this.ref == null ? false : this.ref.equals(v.ref);
	}
	
	public boolean isNull() {
		return this.data == null && this.ref == null;
	}
	
	public boolean hasValue() {
		if(this.isNull()) return false;
		if(this.data != null && this.data.length()>0)
			return true;
		if(this.ref != null && !this.ref.equals(EntityStore.ES_NULL_PK))
			return true;
		return false;
	}
	
	final public String toString() {
		return (data != null ? data : "") + (ref != null ? ref.toString() : "");
	}
	
	final public int hashCode() {
		return data != null ? data.hashCode() : (ref != null ? ref.hashCode() : 0);
	}
}
