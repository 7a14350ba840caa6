package com.fenlefen.es;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.fenlefen.common.Dictionary;
import com.fenlefen.es.impl.AbstractEntity;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates an entity in the system.
 */
public class Entity extends AbstractEntity implements KeyHolder, Dictionary {
		
	static final Logger logger = LoggerFactory.getLogger(Entity.class);
	protected EntityType type;
	/**
	 * Holds only non-constant fields set on this instance, keyed by field name. Constant values
	 * always come from the type and are never stored here.
	 */
	private HashMap<String, Field> fields = new HashMap<String, Field>();
	/**
	 * Marks an unresolved environment placeholder such as "${name}"; getIntegerValue returns
	 * Integer.MIN_VALUE for such values instead of parsing them.
	 */
	public final static String ENV_EXPAND_INDICATOR = "${";
	
	/**
	 * Constructor for an Entity of the given type.
	 * 
	 * @param type  type of the entity that the constructor is creating.
	 */
	public Entity(EntityType type) { 
		this.type = type;
	}

	/**
	 * Clone this entity with the same PKs (and child ESPK - if applicable)
	 * 
	 * @return A clone
	 */
	public Entity cloneEntity() { return clone(true); }
	
	/**
	 * Clone the values of this entity, but not the PK or child ESPK.
	 * 
	 * @return A clone
	 */
	public Entity cloneEntityFields() { return clone(false); }
	
	/**
	 * Each Field is cloned, so edits to the clone's fields do not reach this entity. When keys is
	 * true, the PK and parent PK objects themselves are shared rather than copied.
	 */
	private Entity clone(boolean keys) {
		Entity clone = new Entity(type);
		if(keys) { clone.pk = pk; clone.parentPK = parentPK; }
		for (String fn : fields.keySet()) {
			Field f = fields.get(fn);
			clone.fields.put(fn, f.clone());
		}
		return clone;
	}

	/**
	 * Gets the unique primary key for this entity.
	 * 
	 * @return The unique primary key assigned to this entity.
	 */
	public ESPK getPK() { return pk; }

	/**
	 * Does this entity have a key?
	 * @return true if pk is != null; false if pk == null or EntityStore.ES_NULL_PK.
	 */
	public boolean hasKey() { return pk != null && !pk.equals(EntityStore.ES_NULL_PK); }
	
	/**
	 * Gets the parent ESPK for this entity. 
	 * 
	 * @return The primary key of the parent entity if this entity has one, 
	 * or null if it does not have a parent.
	 */
	public ESPK getParentPK() { return parentPK; }

	/**
	 * Gets the entity type for this entity.
	 * 
	 * @return The entity type.
	 */
	public EntityType getType() { return type; }
	
	/**
	 * Get the field with the specified name. Constant fields are taken from the
	 * entity type. If the field has not been set, null is returned.
	 * @param name
	 * @return a Field object, or null if the field is unset.
	 * @throws IllegalArgumentException if the field is not part of this entity's type.
	 */
	public Field getField(String name) { 
		if(type.getFieldType(name) == null) throw new IllegalArgumentException("Field is not part of type '"+type+"': "+name);
		// The unknown-name check comes first, so an invalid name throws even for a type with
		// constants. Constants are read from the type and never from the instance map.
		if(type.isConstantField(name)) return type.getConstantField(name);
		return fields.get(name); 
	}
	
	/**
	 * Get the first value of the field with this name.
	 * <p>
	 * For reference fields the first referenced ESPK is returned, for other
	 * fields the first value's string data.
	 * @param name
	 * @return The first value, or null if the field is unset or has no values.
	 */
	public Object get(String name) {
		if(type.getFieldType(name) == null) throw new IllegalArgumentException("Invalid field name, '"+name+"' for type: "+type.getName()+" with key: "+getPK());
		Field f = getField(name); 
		if(f == null) return null;
		Value[] values = f.getValues();
		// Only the first value is returned: an ESPK for reference fields, otherwise the raw string
		// data.
		if(values.length > 0) return f.isRefType() ? values[0].getRef(): values[0].getData();
		return null;
	}
	
	/**
	 * Convenience method to set a field.
	 * @param f The field to set.
	 * @throws IllegalArgumentException if fields does not belong to this entity's type.
	 */
	public void setField(Field f) throws IllegalArgumentException {
		// Constants are rejected before the schema check. The new Field replaces any existing
		// field of the same name, including all its values.
		if(type.isConstantField(f.getName())) throw new IllegalArgumentException("Cannot set value for constant - Type: "+type.getName()+" Field: "+f.getName());
		if(type.getFieldType(f.getName()) == null) throw new IllegalArgumentException("Field is not part of type '"+type+"': "+f.getName());
		fields.put(f.getName(), f);
	}
	
	/**
	 * Convenience method to set a field to the given values.
	 * 
	 * @param fName the name of the field to set.
	 * @param vals the values to use for the field.
	 * @throws EntityStoreException if the field is not part of the schema
	 */
	public void setField(String fName, Value[] vals) throws EntityStoreException {
		setField(fName, vals, null);
	}

	/**
	 * Convenience method to remove a field (cardinality constraints apply)
	 * 
	 * @param fName  the name of the field to be removed.
	 * @throws EntityStoreException in case of an error.
	 */
	public void removeField(String fName) throws EntityStoreException {
		FieldType fieldType = type.getFieldType(fName);
		if(fieldType == null || type.isConstantField(fName))
			throw new EntityStoreException("Invalid field name, '"+fName+"' for type: "+type.getName()+" with key: "+getPK());
		// Only optional fields can be removed. A field with a minimum value count of 1 or more
		// must stay present.
		if(fieldType.getMinValueCount() > 0)	throw new EntityStoreException("Deleting this field will contravene cardinality constraints - field must exist");
		fields.remove(fName);
	}
	
	/************************************************** Get Values **************************************************/
	/**
	 * Gets all {@link Field fields} of this entity, including the constant fields of its type. 
	 * 
	 * @return The set fields of this entity followed by the constant fields of its type.
	 */
	public Field[] getAllFields() {
		// Set instance fields come first, then the type's constants. The array is a fresh copy,
		// but the Field objects in it are shared.
		Vector<Field> c = new Vector<Field>(fields.values());
		c.addAll(type.getAllConstantFields());
		return c.toArray(new Field[c.size()]);
	}
	
	/**
	 * Is this a constant field?
	 * 
	 * @param fName the name of the field.
	 * @return true if the specified field is a constant, false if it is not
	 */
	public boolean isConstantField(String fName) {
		return type.isConstantField(fName);
	}
	
	public Field[] getInstanceFields() {
		Vector<Field> c = new Vector<Field>(fields.values());
		return c.toArray(new Field[c.size()]);
	}
	
	
	public List<Field> getSoftReferenceFields() {
		return getRefFields(true);
	}
	
	/**
	 * Only set instance fields are scanned, so constant fields and unset reference fields never
	 * appear in the result.
	 */
	public List<Field> getRefFields(boolean onlySoftRefs) {	
		Vector<Field> c = new Vector<Field>();
		for (Field f : fields.values()) {
			if(!f.isRefType()) continue;
			if(onlySoftRefs) { if(!f.getType().isSoftRefType()) continue; }
			c.add(f);
		}
		return c;
	}
	public List<Field> getReferenceFields() {
		return getRefFields(false);
	}

	/**
	 * Make a string version of the Entity (its fields and key info).
	 * This is mostly used for debugging
	 */
	public String toString() {
		StringBuffer toString = new StringBuffer("{ ");
		toString.append(type); 
		toString.append(" ESPK = ");
		if( pk == null ) {
			toString.append("null");
		} else {
			toString.append(pk.toString());
		}
		toString.append(" with parent pk as ");
		if( parentPK == null ) {
			toString.append("null");
		} else {
			toString.append(parentPK.toString());			
		}
		toString.append(" and fields as   ");
		toString.append(fields.toString());
		toString.append(" }");
		return toString.toString();
	}

	
	/**
	 * Return the value of a string field with a specific index (0
	 * based).
	 * 
	 * @param fieldName
	 * @param valueIndex
	 * @return the string value, or null if the field is unset.
	 */
	public String getStringValue(String fieldName, int valueIndex) {
		if(type.getFieldType(fieldName) == null) throw new IllegalArgumentException("Invalid field name, '"+fieldName+"' for type: "+type.getName()+" with key: "+getPK());
		Field f = getField(fieldName); 
		if(f == null) return null;
		Value[] values = f.getValues();
		// An index past the last value returns null rather than throwing. A negative index still
		// throws ArrayIndexOutOfBoundsException.
		if(valueIndex < values.length) return values[valueIndex].getData(); return null;
	}

	/**
	 * Gets the first element of the specified string {@link Field field}. If this
	 * field is unset or empty, this method returns null.
	 * 
	 * @param fieldName the field name for which the values are retrieved.
	 * 
	 * @return One of the following values:
	 * 
	 * <li> If this field is empty, returns null.
	 * <li> If this field is single value (SV), returns the ONLY {@link Value value} of this field.
	 * <li> If this field is multiple value (MV), returns the FIRST {@link Value value} of this field. 
	 */
	public String getStringValue(String fieldName) {
		return getStringValue(fieldName, 0);
	}
	
	public <T extends Enum<?>> String getStringValue(T fieldName) {
		return getStringValue(fieldName.name() );
	}
	
	/**
	 * Gets the field with the specified name <code>fieldName</code>
	 * and converts its <i>base64</i> encoded value at the given index to bytes.
	 * 
	 * @param fieldName  The name of the field whose value is to be retrieved.
	 * @param valueIndex  The index of the value.
	 * @return The decoded bytes, or null if the field or value is unset.
	 * 
	 * @throws EntityStoreException in case of an error.
	 */
	public byte[] getBinaryValue(String fieldName, int valueIndex) throws EntityStoreException {
		Field f = getField(fieldName);
		if (f == null) return null;
		Value[] values = f.getValues();
		// Unlike getStringValue, the index is not range-checked, so an index beyond the stored
		// values throws.
		String data = values[valueIndex].getData();
		if(data == null) return null;
		// An empty string decodes to an empty array rather than null, so an empty value and an
		// unset field stay distinguishable.
		if(data.length() == 0) return new byte[0];
		// The MIME decoder skips the line breaks that the MIME encoder inserts in setBinaryValue
		// and setEncryptedValue.
		return Base64.getMimeDecoder().decode(data);
	}

	/**
	 * Return the first value as a byte[].
	 * @param fieldName
	 * @return the decoded bytes
	 * @throws EntityStoreException
	 */
	public byte[] getBinaryValue(String fieldName) throws EntityStoreException {
		return getBinaryValue(fieldName, 0);
	}

	/**
	 * Gets the value of an encrypted field. It has to be already
	 * decrypted.
	 * 
	 * @param fieldName  The name of the field.
	 * @return  The value of the field.
	 * 
	 * @throws EntityStoreException in case of an error.
	 */
	public byte[] getEncryptedValue(String fieldName) throws EntityStoreException {
		return getBinaryValue(fieldName);
	}
	
	/**
	 * Gets the value of an encrypted field. It has to be already
	 * decrypted.
	 * 
	 * @param fieldName  The name of the field.
	 * @param valueIndex  The index of the value.
	 * @return  The value of the field.
	 * 
	 * @throws EntityStoreException in case of an error.
	 */
	public byte[] getEncryptedValue(String fieldName, int valueIndex) throws EntityStoreException {
		return getBinaryValue(fieldName, valueIndex);
	}

	/**
	 * Gets the value for the specified field name as an integer.
	 * Values containing an environment expansion marker yield Integer.MIN_VALUE.
	 * 
	 * @param fieldName  The field name.
	 * @param valueIndex  The index of the value.
	 * @return The integer value of the field, or 0 if unset or empty.
	 */
	public int getIntegerValue(String fieldName, int valueIndex) { 
		String str = getStringValue(fieldName, valueIndex);
		if(str == null || str.equals("")) return 0;
		// A placeholder cannot be parsed, so Integer.MIN_VALUE acts as the "unresolved" result.
		// Any other non-numeric text throws NumberFormatException.
		if(str.contains(ENV_EXPAND_INDICATOR)) return Integer.MIN_VALUE;
		return Integer.parseInt(str);
	}

	/**
	 * Gets the first value for the specified field name as an integer.
	 * @param fieldName  The field name.
	 * @return The integer value of the field.
	 */
	public int getIntegerValue(String fieldName) {
		return getIntegerValue( fieldName, 0 );
	}
	
	public <T extends Enum<?>> int getIntegerValue(T field) {
		return getIntegerValue( field.name(), 0);
	}
	
	/**
	 * Gets the value at the given index for the specified field name as a long.
	 * 
	 * @param fieldName  The field name.
	 * @param valueIndex  The index of the value.
	 * 
	 * @return The long value of the field, or 0 if unset or empty.
	 */
	public long getLongValue(String fieldName, int valueIndex) { 
		String str = getStringValue(fieldName, valueIndex);
		if(str == null || str.equals("")) return 0;
		// There is no placeholder check here: a value like "${port}" throws NumberFormatException.
		return Long.parseLong(str);
	}

	/**
	 * Get the first value as a long 
	 * @param fieldName
	 */
	public long getLongValue(String fieldName) {
		return getLongValue(fieldName, 0);
	}
	
	public <T extends Enum<?>> long getLongValue(T fieldName) {
		return getLongValue(fieldName.name());
	}
	/**
	 * Gets the value for the specified field name as a boolean.
	 * 
	 * @param fieldName  The field name.
	 * @param valueIndex  The index of the value.
	 * 
	 * @return the boolean interpretation of the field's string value.
	 */
	public boolean getBooleanValue(String fieldName, int valueIndex) {
		return FieldType.getBooleanValue(getStringValue(fieldName, valueIndex) );
	}
	
	public boolean getBooleanValue(String fieldName) {
		return getBooleanValue(fieldName, 0);
	}

	public <T extends Enum<?>> boolean getBooleanValue(T fieldName) {
		return getBooleanValue(fieldName.name(), 0);
	}

	public ESPK getReferenceValue(String fieldName) {
		Field f = getField(fieldName);
		// An unset field yields ES_NULL_PK, never null, so callers can compare against it
		// directly.
		if (f == null) return EntityStore.ES_NULL_PK;
		return f.getReference();
	}
	
	/**
	 * Gets the reference from the specified field.
	 * 
	 * @param fieldName
	 * @return the reference from the specified field, or
	 *         EntityStore.ES_NULL_PK if the field is unset.
	 */
	public <T extends Enum<?>> ESPK getReferenceValue(T fieldName) { 
		return getReferenceValue(fieldName.name() );
	}
	
	/**
	 * Gets all {@link ESPK ESPKs} of the specified field. 
	 * This method can only be applied to reference type fields. If it is called on
	 * a regular type field, an exception is thrown.
	 * 
	 * @param fieldName
	 * 
	 * @return All system primary keys of this field.
	 */
	public Collection<ESPK> getReferences(String fieldName) {
		if(type.getFieldType(fieldName) == null) throw new IllegalArgumentException("Invalid field name, '"+fieldName+"' for type: "+type.getName()+" with key: "+getPK());
		Field f = getField(fieldName);
		// The reference-type check only runs when the field is set. An unset non-reference field
		// returns the empty collection without throwing.
		if(f != null && !f.isRefType()) throw new IllegalArgumentException("Not a reference type: "+fieldName);
		if(f != null) {
			Value[] values = f.getValues();
			// Both the unset and the no-values cases return the shared NULL_ESPK_COLLECTION
			// instance.
			if(values.length == 0) return ESPKCollection.NULL_ESPK_COLLECTION;
			ESPKCollection keys = new ESPKCollection(values.length);
			for(int i=0; i<values.length; i++) keys.addESPK(values[i].getRef());
			return keys;
		}
		return ESPKCollection.NULL_ESPK_COLLECTION;
	}
	
	public <T extends Enum<?>> Collection<ESPK> getReferences(T fieldName)
	{
		return getReferences( fieldName.name() );
	}

	/**
	 * Get the number of (string) values for a field
	 * @param field The name of the field
	 * @return the number of values (0 if the field is missing)
	 */
	public int getValueCount(String field) {
		Field f = getField(field);
		if(f == null) return 0;
		return f.getValues().length;
	}

	
	public HashMap<String,Object> getKeyValues() {
		String keys[] = getType().getKeyFieldNames();
		// Unset key fields are still present in the map, with a null value.
		HashMap<String,Object> keyValues = new HashMap<String, Object>(keys.length);
		for(int i=0; i<keys.length; i++) {
			Object value = get(keys[i]);
			keyValues.put(keys[i], value);
		}
		return keyValues;
	}
	
	/************************************************** Set Values **************************************************/
	/**
	 * Set a multi-valued field to the specified values
	 * @param fieldName the name of the field
	 * @param vals the values to set
	 * @return the field that was set
	 * @throws EntityStoreException in case of an error creating the field
	 */
	public Field setMVStringField(String fieldName, String[] vals) throws EntityStoreException {
		Value v[] = new Value[vals.length];
		for(int i=0; i<v.length; i++) {
			v[i] = new Value(vals[i]);
		}
		Field f = getType().createField(fieldName, v);
		// This goes through setField(Field), so constants and unknown names are rejected there.
		setField(f);
		return f;
	}
	
	/**
	 * Sets the value for the specified long field.
	 * 
	 * @param fieldName  the field whose value is to be set.
	 * @param val  the value to set.
	 * 
	 * @throws EntityStoreException if the field is not part of the type
	 *         or is not a long field.
	 */
	public void setLongField(String fieldName, long val) throws EntityStoreException { 
		// The value is stored as decimal text. Example: 42L becomes "42". The schema type must be
		// exactly "long".
		setField(fieldName, new Value[]{new Value(""+val)}, "long");
	}

	/**
	 * Set an integer field
	 * @param fieldName  The name of the field
	 * @param val
	 * @throws EntityStoreException thrown if the field is not part of the type or is not a integer field
	 */
	public void setIntegerField(String fieldName, int val) throws EntityStoreException { 
		setField(fieldName, new Value[]{new Value(""+val)}, "integer");
	}

	/**
	 * Sets the value for the specified boolean field, stored as "1" or "0".
	 *
	 * @param fieldName  the field whose value is to be set.
	 * @param val  the value to set.
	 * 
	 * @throws EntityStoreException if the field is not part of the type
	 *         or is not a boolean field.
	 */
	public void setBooleanField(String fieldName, boolean val) throws EntityStoreException { 
		// Stored as "1" or "0".
		setField(fieldName, new Value[]{new Value(val ? "1" : "0")}, "boolean");
	}

	/**
	 * Sets the single value for the specified field.
	 * 
	 * @param fieldName  the field whose value is to be set.
	 * @param val  the value to set.
	 * @return the field that was set
	 * 
	 * @throws EntityStoreException in case of an error creating the field.
	 */
	public Field setStringField(String fieldName, String val) throws EntityStoreException {
		return setMVStringField(fieldName, new String[]{val});
	}

	/**
	 * Sets the values for the specified fields, one value per field.
	 * 
	 * @param fieldNames  the fields whose values are to be set.
	 * @param values  the values to set.
	 * 
	 * @throws EntityStoreException in case of an error creating a field.
	 */
	public void setStringFields(String[] fieldNames, String[] values) throws EntityStoreException {
		for(int i=0; i<fieldNames.length; i++) {
			setStringField(fieldNames[i], values[i]);
		}
	}

	private void setField(String fName, Value[] vals, String checkType) throws EntityStoreException {
		FieldType fieldType = type.getFieldType(fName);
		if(fieldType == null || type.isConstantField(fName))
			throw new EntityStoreException("Invalid field name, '"+fName+"' for type: "+type.getName()+" with key: "+getPK());
		String ftname = fieldType.getType();
		// Binary and encrypted values must be valid base64

		if(ftname.equals("binary") || ftname.equals("encrypted")) {
			for(int i=0; i<vals.length; i++) {
				String data = vals[i].getData();
				if(data == null || data.length() <= 0) continue;
				byte[] bytes = Base64.getMimeDecoder().decode(data);
				if(bytes == null) throw new IllegalArgumentException("Not valid Base64: "+data);
			}
		}
		// A null checkType, as passed by the public setField(String, Value[]), skips the type
		// match so any schema type is accepted.
		if(checkType != null && !checkType.equals(ftname))  {
			throw new EntityStoreException("Invalid type \""+checkType+"\" for field \""+fName+"\". Should be: \""+ftname+"\".");
		}
			
		// A new Field is always built, so any previous values of this field are discarded rather
		// than merged.
		Field f = new Field(fieldType, fName);
		f.setValues(vals);
		setField(f);
	}
	
	/**
	 * Set a binary field
	 * @param fieldName
	 * @param binary
	 * @throws EntityStoreException
	 */
	public void setBinaryValue(String fieldName, byte[] binary) throws EntityStoreException {
		// The MIME encoder wraps the output in lines of 76 characters; getBinaryValue decodes it
		// with the matching MIME decoder.
		String encodedBinary = Base64.getMimeEncoder().encodeToString(binary);
		Value[] values = new Value[]{ new Value(encodedBinary) };
		setField(fieldName, values, "binary");
	}

	/**
	 * Sets the value of an encrypted field.
	 * 
	 * @param fieldName  the field whose value is to be set.
	 * @param enc  the value.
	 * 
	 * @throws EntityStoreException in case of an error.
	 */
	public void setEncryptedValue(String fieldName, byte[] enc) throws EntityStoreException { 
		String encodedBytes = Base64.getMimeEncoder().encodeToString(enc);
		setField(fieldName, new Value[]{ new Value(encodedBytes) }, "encrypted");
	}

	/**
	 * Creates a reference field, and sets the value to the specified value.
	 * 
	 * @param fieldName  The name of the field whose value is set.
	 * @param ref  the value.
	 * 
	 * @throws EntityStoreException in case of an error creating the field.
	 */
	public void setReferenceField(String fieldName, ESPK ref) throws EntityStoreException {
		// Absence of a reference is represented by EntityStore.ES_NULL_PK, never by null.
		if(ref == null) throw new IllegalArgumentException("ESPK cannot be null - use EntityStore.ES_NULL_PK instead...");
		Field f = getType().createField(fieldName, ref);
		setField(f);
	}
	
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof Entity)) return false;
		Entity other = (Entity)obj;
		if(type != other.type || (type != null && !type.equals(other.type))) return false;
		// A null PK only matches a null PK. The parent PK check below follows the same rule.
		if((pk == null && pk != other.pk) || (pk != null && !pk.equals(other.pk))) {
			return false; 
		}
		if((parentPK == null && parentPK != other.parentPK) || (parentPK != null && !parentPK.equals(other.parentPK))) { 
			return false;
		}
		return fields != null && fields.equals(other.fields);
	}
	
	/**
	 * test to see if two entities hold the same persistent data - note that the PKs may not match.
	 * @param other
	 * @return true if the other entity is of the same type and has the same field values; false if not
	 */
	public boolean equalsContents(Entity other) {
		if(other == null || !type.equals(other.type)) return false;
		return fields != null && equalsOptionals(other);
	}
	
	private boolean equalsOptionals(Entity other) {
		// Identical maps take the fast path. Otherwise a field that differs, or that is present on
		// only one side, is tolerated only if it is optional and holds no non-empty value on
		// either side. Example: an optional field set with no values here and absent in the other
		// entity still counts as equal.
		if(fields.equals(other.fields)) {
			return true;
		}
		Collection<String> optionalFields = type.getAllOptionalFieldNames();
		MapDifference<String, Field> differencesMap = Maps.difference(fields, other.fields);
		
		return !hasDifferingValues(differencesMap.entriesDiffering(), optionalFields)
				&& !hasValues(differencesMap.entriesOnlyOnLeft(), optionalFields)
				&& !hasValues(differencesMap.entriesOnlyOnRight(), optionalFields);
	}

	private boolean hasDifferingValues(Map<String,MapDifference.ValueDifference<Field>> differingFields, Collection<String> optionalFields) {
		// Any difference in a required field fails the comparison at once, whatever the values
		// are.
		if(!optionalFields.containsAll( differingFields.keySet() )) {
			//difference in required fields
			return true;
		}
		
		for(MapDifference.ValueDifference<Field> differingField : differingFields.values()) {
			if(differingField != null) {
				if(hasValues(differingField.leftValue()) || hasValues(differingField.rightValue())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasValues(Map<String, Field> fieldsMap, Collection<String> optionalFields) {
		if(!optionalFields.containsAll(fieldsMap.keySet())) {
			//difference in required fields
			return true;
		}
		
		for(Field field: fieldsMap.values()) {
			if(hasValues(field)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasValues(Field field) {
		if(field != null) {
			for(Value value: field.getValueList()) {
				// Null values and values without data do not count, so a field holding only empty
				// values behaves like an unset one.
				if(value != null && value.hasValue())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Test whether the other entity has the same type and the same key field values.
	 * @param other
	 * @return true if type and key fields match; false if not
	 */
	public boolean equalsKeys(Entity other) {
		if(other == null || !type.equals(other.type)) return false;
		String keyFields[] = type.getKeyFieldNames();
		for(String kf : keyFields) {
			// Each key field must be set on this entity, because equals is called on this entity's
			// field. A constant key field is taken from the type.
			if(!getField(kf).equals(other.getField(kf))) return false;
		}
		return true;
	}

	/**
	 * Create a in-memory copy of this entity which does NOT have
	 * the same PK
	 */
	public Entity createCopy() {
		// The copy has no PK and no parent PK, and it shares the same Field instances with this
		// entity. Changing a Field object shows up in both entities; use cloneEntityFields for
		// independent fields.
		Entity copy = new Entity( getType() );
		Field[] fields = getInstanceFields();
		for(int i=0; i < fields.length; i++) {
			copy.setField( fields[i] );
		}
		return copy;
	}

	/**
	 * Checks if the Entity has a field with the specified name that holds a value
	 * @param fieldName
	 * @return true if the field is part of the type, is set and has a value; false otherwise
	 */
	public boolean containsKey(String fieldName) {
		if(type.getFieldType(fieldName) == null) return false;
		Field field = getField(fieldName); 
		if(field == null) return false;
		return field.hasValue();
	}

	/**
	 * Fetch all values of a string field
	 * @param fieldName
	 * @return a collection that contains the values of the field, or null if the field is unset
	 */
	public Collection<String> getStringValues(String fieldName) {
		Field f = getField(fieldName); 
		if(f == null) {
			// An unset field gives null rather than an empty collection. Names that are not in the
			// schema have already thrown in getField.
			logger.debug("Field '"+fieldName+"' not set for type: "+this.type.getName()+" and key: "+getPK());
			return null;
		}
		FieldType type = f.getType();
		if(!type.getType().equals("string")) throw new IllegalArgumentException("Invalid Field type");
		Vector<String> v = new Vector<String>();
		for(Value value : f.getValueList()) {
			v.add(value.getData());
		}
		return v;
	}

	/**
	 * Set typed fields in the form Object[n][2], where each sub-array has
	 * element 0 = field name, element 1 = field value.
	 * @param fieldData
	 * @throws EntityStoreException
	 */
	public void setFields(Object[][] fieldData) throws EntityStoreException {
		for(Object[] object : fieldData) {
			String fieldName  = (String)object[0];
			Object val        = object[1];
			FieldType ft = getType().getFieldType(fieldName);
			if(ft == null) throw new EntityStoreException("No such field in EntityType '"+getType().getName()+"' : " + fieldName);
			// Each value must match the schema type: ESPK for references, String for string and
			// boolean fields, Integer for integer fields, Long for long fields. A mismatch throws
			// ClassCastException. A null Integer or Long fails when it is unboxed.
			if(ft.isRefType()) setReferenceField(fieldName, (ESPK)val);
			else {
				String type = ft.getType();
				if("string".equals(type)) setStringField(fieldName, (String)val);
				else if("boolean".equals(type)) setStringField(fieldName, (String)val);
				else if("integer".equals(type)) setIntegerField(fieldName, (Integer)val);
				else if("long".equals(type)) setLongField(fieldName, (Long)val);
				else throw new IllegalArgumentException("Unsupported field type: "+type+" field: "+fieldName);
			}
		}
	}

	/**
	 * Return a collection of all fields that refer to a specific entity
	 * 
	 * @param refPK The PK of the entity to search for
	 * @return the fields that reference the specified entity
	 */
	public Collection<Field> getReferringFields(ESPK refPK) { 
		Collection<Field> f = new ArrayList<Field>(); 
		for(Field field : getReferenceFields()) {
			// Matching relies on the ESPK implementation's equals.
			if(field.getRefs().contains(refPK)) f.add(field);
		}
		return f;
	}

	/**
	 * Return a description of the entity referenced by a field, using the
	 * shorthand form for portable keys
	 * @param fieldName
	 */
	public String describeReference(String fieldName) {
		ESPK pk = getReferenceValue(fieldName);
		if(EntityStore.ES_NULL_PK.equals(pk)) 
			return("<Null Reference>");
		// Portable keys are shown in their shorthand form; all other keys use toString.
		if(pk instanceof PortableESPK) return(((PortableESPK)pk).toShorthandString()); 
		return(pk.toString());
	}

	/**
	 * Provide as string description of which key field values are present.
	 * @return something like 12345,demo_app,23456
	 */
	public String getKeyDescription() {
		// The order follows HashMap iteration, not the declared order of the key fields. Unset key
		// fields appear as "null".
		String s="";
		Map<String, Object> keys = getKeyValues();
		for(String key : keys.keySet()) {
			if(s.length() > 0) s+=",";
			Object o= keys.get(key);
			if(o instanceof PortableESPK) o=((PortableESPK)o).toShorthandString();
			s+=o;
		}
		return s;
	}

	/**
	 * Compare all key fields found in this entity and another entity.
	 * @param other The entity to compare to
	 * @return true if they differ, false otherwise
	 */
	public boolean keyFieldsDiffer(Entity other) {
		// Both entities must have equal types. Every key field must be set on this entity.
		if(!other.getType().equals(type)) throw new IllegalArgumentException("Types must match for key field comparison: "+type+" != "+other.getType());
		for(String key : type.getKeyFieldNames()) {
			Field oldF = getField(key);
			Field newF = other.getField(key);			
			if(!oldF.equals(newF)) return true;
		}
		return false;
	}

	/**
	 * Checks whether each of the given fields shares at least one value with
	 * the same-named field of this entity.
	 */
	public boolean containsFieldsWithDisjunctValues(Field[] reqFields) {
		// Returns true only if every field given shares at least one value with this entity's
		// field of the same name. It stops at the first field that has no match or is unset here.
		// An empty array returns false. Example: given A=[x] and B=[y], with this entity holding
		// A=[x,z] and B=[w], the result is false.
		boolean match=false;
		for(int i=0; i<reqFields.length; i++) {
			if(i != 0 && !match) break;
			match = false;
			Field f = reqFields[i];
			Field ef = getField(f.getName());
			if(ef == null) break;
			Value[] vals=ef.getValues();
			Set<Value> valSet = new HashSet<Value>();
			for(Value val : vals) valSet.add(val);
			vals=f.getValues();
			for(Value val : vals) {
				if(valSet.contains(val)) { match=true; break; }
			}
		}
		return match;
	}

}
