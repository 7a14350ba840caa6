/*
 * Describes an entity type: its name, its single supertype and inheritance checks, its fields with
 * their key, constant, default and optional roles, the components and references it allows, and
 * its XML form as a DOM element or written to a stream. EntityStoreDelegate reads field names,
 * field types, defaulted fields and key fields through this interface. Types are Comparable, so
 * they can be kept in sorted collections.
 */
package com.fenlefen.es;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;

public interface EntityType extends Comparable<EntityType> {
    public static final String VSTAMP             = "_version";

    public static final String TYPE                  = "type";
    public static final String ENTITY_TYPE           = "entityType";
    public static final String FIELD                 = "field";
    public static final String CONSTANT              = "constant";
    public static final String COMPONENT_TYPE        = "componentType";
    public static final String NAME                  = "name";
    public static final String EXTENDS               = "extends";
    public static final String ABSTRACT              = "abstract";
    public static final String CARDINALITY           = "cardinality";
    public static final String IS_KEY                = "isKey";
    public static final String DEFAULT               = "default";
    public static final String DEFAULT_REF           = "defaultRef";
    public static final String DEFAULT_VALUE         = "defaultValue";

    public static final String ZERO_OR_ONE           = "?";
    public static final String ZERO_OR_MANY          = "*";
    public static final String ONE_OR_MANY           = "+";

    public EntityType getSuperType();
    
    public boolean isDescendantOfType(String candidate);
    
    public boolean isAbstract();

    public boolean isCompatible(EntityType type);
    
    public String getName();

    /**
     * EntityStoreDelegate checks sort fields against this list and scans it for fields of a given
     * primitive type.
     */
    public Collection<String> getAllFieldNames();

    /**
     * containsFieldWithValue treats a null result as meaning the type has no such field.
     */
    public FieldType getFieldType(String s);

    /**
     * setDefaults creates a field for each name here that the entity does not already hold.
     */
    public Collection<String> getAllDefaultedFieldNames();
    public Collection<String> getAllOptionalFieldNames();

    /**
     * The shorter getSortedChildEntities overload uses these names as its sort fields.
     */
    public String[] getKeyFieldNames();

    /**
     * findEntity calls this on the search type, passing each visited entity's type as the
     * candidate.
     */
    public boolean isAncestorOfType(EntityType candidate);
    public boolean extendsType(String type);

    public boolean isConstantField(String name);
    public Collection<Field> getAllConstantFields();

    public Set<String> getAllDeclaredFieldNames();
    public Collection<String> getAllDeclaredKeyFields();
    
    public Set<String> getAllDeclaredConstantFieldNames(); 
    public Collection<String> getAllConstantFieldNames();
    public Field getConstantField(String key);

    public boolean allowsChildEntities();

    public boolean allowsComponent(EntityType et);
    public boolean allowsReferences();

    /**
     * Creates a new field for the type from the name and value. This
     * field can be used for updates and creates.
     * @throws EntityStoreException
     */
    public Field createField(String name, String value) throws EntityStoreException;
    public Field createField(String name, Value[] value) throws EntityStoreException;
    public Field createField(String name, ESPK ref) throws EntityStoreException;

    /**
     * true if the field is a key field.
     */
    public boolean isKeyField(Field f);
    
    /**
     * If this entity can contain components, this method returns a map
     * indicating the name of the field for the component and the component type.
     */
    public Map<String, Object> getDeclaredComponentTypes();

    /**
     * Returns the root element of the type's XML.
     */
    public Element getRootElement();
    
    public void write(OutputStream out) throws IOException;

    public boolean allowsSoftReferences();

    public DocumentBuilder getBuilder() throws EntityStoreException;
    
}
