/*
 * Builds an entity type schema from an XML definition given as a stream, a string or a DOM node,
 * parsed with a schema-validating builder that the static initializer caches. A recursive parse
 * walks the element tree and fills per-instance maps of declared fields, constants, component
 * types, keys, defaulted and optional fields; validate then runs over the result. Every other
 * query walks the superType chain, so inherited declarations are visible and the nearest declaring
 * type wins. The supertype is resolved through the TypeStore while parsing, so it must be known
 * there first. Equality, hashing and ordering use the type name only, and write serializes the
 * retained DOM element, caching the bytes.
 */
package com.fenlefen.es;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.es.impl.BuilderFactory;
import com.fenlefen.es.impl.ConstantField;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The EntityType is essentially the schema for a Field hierarchy.
 * All fields in an EntityType are required to be explicitly defined and typed in the schema.
 * EntityTypes are specified in XML and follow the entityType.xsd schema.
 */
public class EntityTypeImpl implements EntityType {

    static final Logger logger = LoggerFactory.getLogger(EntityTypeImpl.class);
    private static final String TRUE = "true";

    private String name;
    private EntityTypeImpl superType;
    /**
     * Keys declared by this type alone, in document order; inherited keys are merged in only by
     * getKeyFieldNames.
     */
    private List<String> keyFieldNames = new ArrayList<String>();
    /**
     * Full key list including inherited keys, built on the first getKeyFieldNames call and then
     * reused, so later changes to the chain are not reflected.
     */
    private String[] keyNames;
    /**
     * Maps each declared component type name to its cardinality as returned by getCardinality: an
     * Integer or a one-character String.
     */
    private Map<String, Object> componentTypes = new HashMap<String, Object>();
    /**
     * Holds both ordinary fields and constants, because parseConstantDefinition also registers
     * constants here so that getFieldType and createField can find them.
     */
    private Map<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
    /**
     * Stays null until the first constant is parsed; readers check for null.
     */
    private Map<String, ConstantField> constants;
    /**
     * Stays null until a field with a default is parsed.
     */
    private Set<String> defaultedFields;
    /**
     * Stays null until a field without a default and with cardinality "?" or "*" is parsed.
     */
    private Set<String> optionalFields;

    private boolean isAbstract;
    /**
     * After parsing, this is the entityType element; getRootElement and write depend on it.
     */
    private Node typeNode;
    /**
     * UTF-8 bytes of the serialized definition, filled on the first write call.
     */
    private byte[] cachedDoc;

    /**
     * Created on first use by getKeyFactory and shared by every instance.
     */
    private static PortableESPKFactory keyFactory;

    /**
     * Set only from this type's own field definitions; the public query methods add the
     * supertypes' flags.
     */
    private boolean allowsReferences;
    private boolean allowsSoftReferences;

    static {
        try {
            // The XSD is loaded relative to EntityType; if the builder cannot be made, the
            // RuntimeException makes class initialization fail.
            DocumentBuilder b = BuilderFactory.getBuilder(EntityType.class.getResourceAsStream("xml/entityType.xsd"));

            // cache the schema-validating builder for both EntityType and EntityTypeImpl
            BuilderFactory.cacheBuilder(EntityType.class, b);
            // Registered under both classes so a lookup keyed by either one returns the same
            // validating builder.
            BuilderFactory.cacheBuilder(EntityTypeImpl.class, b);
        } catch (EntityStoreException ese){
            throw new RuntimeException(ese);
        }
    }

    /**
     * Create a new type from the XML type definition in the given InputStream.
     */
    public EntityTypeImpl(TypeStore ts, InputStream stream) throws EntityStoreException {
        // parse(stream) stores the Document in typeNode, and the recursive parse later swaps in
        // the entityType element. Exceptions from parseAndValidate propagate without being
        // wrapped.
        Node rootNode = parse(stream);
        parseAndValidate( rootNode, ts);
    }

    /**
     * Create a new type from the XML type definition in the given String
     */
    public EntityTypeImpl(TypeStore ts, String schema) throws EntityStoreException {
        // The string is encoded as UTF-8 before the XML parser reads it.
        ByteArrayInputStream instream = new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8));
        BufferedInputStream buffstream = new BufferedInputStream(instream);
        Node rootNode = parse(buffstream);
        parseAndValidate( rootNode, ts);
    }

    /**
     * Create a new type from the XML DOM specified.
     */
    public EntityTypeImpl(TypeStore ts, Node doc) throws EntityStoreException {
        try {
            Document d = getBuilder().newDocument();
            // importNode makes a deep copy inside a fresh document, so the type keeps its own tree
            // apart from the caller's. Every failure here, including validation, is wrapped by
            // getTypeParseException.
            typeNode = d.importNode(doc, true);
            parseAndValidate(typeNode, ts);
        } catch (Exception e) {
            throw getTypeParseException(e);
        }
    }

    /**
     * Relies on parse having replaced typeNode with the entityType element.
     */
    public Element getRootElement() {
        return (Element) typeNode;
    }

    /**
     * Retrieves the cached builder for entity type definitions.
     */
    public DocumentBuilder getBuilder() throws EntityStoreException {
        return BuilderFactory.getBuilder(EntityType.class);
    }

    /**
     * Not synchronized; the factory is built on first call and then reused.
     */
    private static PortableESPKFactory getKeyFactory(){
        if (keyFactory == null){
            keyFactory = PortableESPKFactory.newInstance();
        }
        return keyFactory;
    }

    private Node parse(InputStream stream) throws EntityStoreException {
        try {
            typeNode = getBuilder().parse(stream);
            return typeNode;
        } catch (Throwable e) {
            throw getTypeParseException(e);
        }
    }

    /**
     * The message includes the type name only if parsing got far enough to read it. For example,
     * an UnknownTypeException naming "Base" while building "X" gives: Unable to create type "X"
     * (Possible erasure of super type 'Base').
     */
    private EntityStoreException getTypeParseException(Throwable e){
        String unknownType = null;
        if (e instanceof UnknownTypeException) {
            unknownType = ((UnknownTypeException) e).getTypeName();
        }
        return new EntityStoreException("Unable to create type \"" + (name != null ? name : "unknown") + "\"" +
                (unknownType == null ? "" : " (Possible erasure of super type '" + unknownType + "')"), e);
    }

    private void parseAndValidate(Node node, TypeStore ts) throws EntityStoreException {
        parse(node, ts);
        validate();
    }

    /**
     * Keys include inherited ones, so a concrete subtype passes when an ancestor declares keys.
     * Calling getKeyFieldNames here also fills the keyNames cache once parsing is done.
     */
    protected void validate() throws EntityStoreException {
        if( !isAbstract() && this.getKeyFieldNames().length == 0 )
            throw new EntityStoreException( "Non-abstract EntityType '" + this.getName() + "' must have one or more key fields" );
    }

    /**
     * Depth-first walk. A document node is unwrapped to its root element, non-element nodes are
     * ignored, and entityType, constant and componentType elements are processed before their
     * children.
     */
    private void parse(Node node, TypeStore ts) throws EntityStoreException {

        if( node.getNodeType() == Node.DOCUMENT_NODE )
            node = ((Document) node).getDocumentElement();

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String nName = node.getLocalName();
            Node nAtt = null;
            NamedNodeMap atts = node.getAttributes();

            if ("entityType".equals(nName)) {
                typeNode = node;
                // Recorded before the supertype lookup, so error messages after this point can
                // name the type.
                name = atts.getNamedItem("name").getNodeValue();

                nAtt = atts.getNamedItem("extends");
                String superTypeName = nAtt == null ? null : nAtt.getNodeValue();
                // Only the root type "Entity" may lack a supertype, so every ancestor chain ends
                // at Entity.
                if ("Entity".equals(name)) {
                    if (superTypeName != null)
                         throw new EntityStoreException("'Entity' cannot extend any type");
                } else {
                    if (superTypeName == null)
                        throw new EntityStoreException( "Only 'Entity' can have no supertype");
                    // The lookup happens during parsing, so the supertype must already be
                    // registered in the TypeStore. The cast assumes the store returns
                    // EntityTypeImpl instances.
                    superType = (EntityTypeImpl) ts.getTypeForName(superTypeName);
                }

                nAtt = atts.getNamedItem("abstract");
                if( nAtt != null )
                   isAbstract = TRUE.equals( nAtt.getNodeValue() );

            } else if ("field".equals(nName)) {
                //We don't currently handle field definitions below field definitions.
                parseFieldDefinition( atts, node);
                // Child nodes of a field are not walked; parseFieldDefinition reads its
                // defaultValue and defaultRef descendants itself.
                return;
            } else if ("constant".equals(nName)) {
                parseConstantDefinition(atts);
            } else if ("componentType".equals(nName)) {
                nAtt = atts.getNamedItem("cardinality");
                // When the attribute is missing, getCardinality(null) returns "?".
                Object count = getCardinality(nAtt == null ? null : nAtt.getNodeValue());
                componentTypes.put(atts.getNamedItem("name").getNodeValue(), count);
            }

            NodeList children = node.getChildNodes();
            if (children != null) {
                int length = children.getLength();
                for (int i = 0; i < length; i++) {
                    parse(children.item(i), ts);
                }
            }
        }
    }

    /**
     * A missing name, type or value attribute causes a NullPointerException, which is logged with
     * the type name and rethrown unchanged.
     */
    private void parseConstantDefinition(NamedNodeMap atts) {
        try {
        String fName = atts.getNamedItem("name").getNodeValue();
        String fType = atts.getNamedItem("type").getNodeValue();
        String fValue = atts.getNamedItem("value").getNodeValue();
        ConstantFieldType cft = new ConstantFieldType(fType, new Value(fValue));
        fieldTypes.put(fName, cft);
        if(constants == null){
            constants = new HashMap<String, ConstantField>();
        }
        constants.put(fName, new ConstantField(cft,fName));
        } catch (NullPointerException npe){
            logger.debug("NPE in " + this.getName());
            throw npe;
        }
    }

    @Override
    public Map<String, Object> getDeclaredComponentTypes() {
        // Returns a copy, so callers cannot change this type's declarations.
        return new HashMap<String, Object>(componentTypes);
    }

    @Override
    public Set<String> getAllDeclaredFieldNames() {
        // Sorted copy of this type's own fields and constants; inherited names are left out.
        return new TreeSet<String>(fieldTypes.keySet());
    }

    private static final Set<String> EMPTY_SET = Collections.emptySet();

    @Override
    public Set<String> getAllDeclaredConstantFieldNames() {
        if (constants != null) {
            // Returns the live key set of the constants map, while the no-constant case returns
            // the immutable empty set.
            return constants.keySet();
        }
        return EMPTY_SET;
    }

    @Override
    public Collection<String> getAllDeclaredKeyFields() {
        // Returns the internal list itself, not a copy.
        return keyFieldNames;
    }

    /**
     * The nearest type in the chain that declares the name supplies the FieldType, so a subtype's
     * declaration shadows an ancestor's.
     */
    public FieldType getFieldType( String name) {
        EntityTypeImpl ancestor = getTypeForField( name, false);
        if( ancestor != null )
            return ancestor.fieldTypes.get( name);
        return null;
    }

    private EntityType getTypeForComponentType(String cTypeName) {
        EntityTypeImpl ancestor = this;

        while( ancestor != null && !ancestor.componentTypes.containsKey( cTypeName ))
            ancestor = ancestor.superType;
        return ancestor;
    }

    /**
     * checkConstants picks which map to search. The constants map may be null on any ancestor,
     * while fieldTypes never is.
     */
    private EntityTypeImpl getTypeForField( String fName, boolean checkConstants ) {
        EntityTypeImpl ancestor = this;
        if (checkConstants) {
            while (ancestor != null && (ancestor.constants == null || !ancestor.constants.containsKey(fName))) 
                ancestor = ancestor.superType;
        } else {
            while (ancestor != null && !ancestor.fieldTypes.containsKey(fName))
                ancestor = ancestor.superType;
        }
        return ancestor;
    }

    /**
     * @return true if this field is a constant type .
     */
    public boolean isConstantField( String fieldName) {
        return getTypeForField(fieldName, true) != null;
    }

    /**
     * @return true if this type has at least one field that is a reference.
     */
    public boolean allowsReferences() {
        EntityTypeImpl ancestor = this;
        boolean allows = false;
        // Stops at the first type in the chain whose own fields include a hard or soft reference.
        while (ancestor != null && !allows) {
            allows = ancestor.allowsReferences;
            ancestor = ancestor.superType;
        }
        return allows;
    }

    @Override
    public Field getConstantField(String fieldName) {
        EntityTypeImpl t = getTypeForField(fieldName, true);
        if (t != null) {
            return t.constants.get(fieldName);
        }
        return null;
    }

    @Override
    public Collection<Field> getAllConstantFields() {
        List<Field> allFields = new ArrayList<Field>();
        List<String> names = new ArrayList<String>();
        EntityTypeImpl ancestor = this;
        // Walks from this type upward. The names list keeps only the first constant of each name,
        // so a subtype constant hides a same-named ancestor constant. Order within one type
        // follows HashMap iteration.
        while(ancestor != null){
                Map<String,ConstantField> cons = ancestor.constants;
                if(cons != null){
                    for(Field f : cons.values()){
                        if(!names.contains(f.getName())){
                            names.add(f.getName());
                            allFields.add(f);
                        }
                    }
                }
            ancestor = ancestor.superType;
        }
        return allFields;
    }

    @Override
    public Collection<String> getAllDefaultedFieldNames() {
        // Union of the defaulted field names of every type in the chain; duplicates collapse in
        // the set.
        Set<String> defFields = new HashSet<String>();
        EntityTypeImpl ancestor = this;
        while (ancestor != null) {
            if (ancestor.defaultedFields != null) {
                defFields.addAll(ancestor.defaultedFields);
            }
            ancestor = ancestor.superType;
        }
        return defFields;
    }

    @Override
    public Collection<String> getAllOptionalFieldNames() {
        Set<String> optFields = new HashSet<String>();
        EntityTypeImpl ancestor = this;
        while (ancestor != null) {
            if (ancestor.optionalFields != null) {
                optFields.addAll(ancestor.optionalFields);
            }
            ancestor = ancestor.superType;
        }
        return optFields;
    }

    @Override
    public Collection<String> getAllFieldNames() {
        // Includes constants, because they are also stored in fieldTypes.
        Set<String> allFields = new HashSet<String>();
        EntityTypeImpl ancestor = this;
        while (ancestor != null) {
            allFields.addAll(ancestor.fieldTypes.keySet());
            ancestor = ancestor.superType;
        }
        return allFields;
    }

    @Override
    public Collection<String> getAllConstantFieldNames() {
        Set<String> allFields = new HashSet<String>();
        EntityTypeImpl ancestor = this;
        while (ancestor != null) {
            if (ancestor.constants != null) {
                allFields.addAll(ancestor.constants.keySet());
            }
            ancestor = ancestor.superType;
        }
        return allFields;
    }

    private void parseFieldDefinition( NamedNodeMap atts, Node node) {

        String fName = atts.getNamedItem("name").getNodeValue();
        String fType = atts.getNamedItem("type").getNodeValue();

        // A leading '^' in the type string marks a soft reference and a leading '@' a hard
        // reference; a soft reference also counts as a reference. Once set by one field, the flags
        // stay set for later fields.
        if (!allowsSoftReferences)
            allowsSoftReferences = fType.charAt(0) == '^';

        if (!allowsReferences)
            allowsReferences = allowsSoftReferences || fType.charAt(0) == '@';

        Object cardinality = null;

        Node nAtt = atts.getNamedItem("cardinality");
        if( nAtt != null ) {
           cardinality = getCardinality(nAtt.getNodeValue());
        } else {
            // Without a cardinality attribute a field defaults to FieldType.ONE.
            cardinality = FieldType.ONE;
        }

        nAtt = atts.getNamedItem( "isKey");
        boolean isKey = nAtt != null && TRUE.equals( nAtt.getNodeValue());
        if( isKey ) {
            // Binary and encrypted fields are rejected as keys before the name is recorded.
            if ("binary".equals(fType) || "encrypted".equals(fType))
                throw new IllegalArgumentException("[" + this.name + "] Key '" + fName + "' cannot be of type: " + fType);

            keyFieldNames.add(fName);
            // A key may declare no cardinality or exactly FieldType.ONE; anything else throws.
            if (!(cardinality == null || cardinality.equals(FieldType.ONE)))
                throw new IllegalArgumentException("[" + this.name + "] Key '" + fName + "' must have cardinality 1");

            //keys are automatically of cardinality 1, by definition.
            cardinality = FieldType.ONE;
        }

        //Support default values
        List<Value> defaultValues = new ArrayList<Value>();

        boolean isDefaulted = false;
        // Reference fields take defaults only from defaultRef descendants. Each defaultRef uses
        // just its first key element, and a defaultRef without a key adds nothing.
        if( fType.charAt( 0 ) == '@' || fType.charAt( 0 ) == '^') {
            ESPK defRef = EntityStore.ES_NULL_PK;
            NodeList l = ((Element) node).getElementsByTagName("defaultRef");
            int len = l.getLength();
            if (len> 0) {
                // More than one defaultRef conflicts with single cardinality, for example two
                // defaultRef elements on a field with no cardinality attribute.
                if (len> 1 & cardinality.equals(FieldType.ONE))
                    throw new IllegalArgumentException("Too many default values set - conflict with cardinality: "+cardinality);
                for (int i = 0; i < len; i++) {
                    Element ref = (Element) l.item(i);
                    NodeList keydef = ref.getElementsByTagName("key");
                    if (keydef.getLength() > 0) {
                        isDefaulted = true;
                        defRef = getKeyFactory().createPortableESPK((Element) keydef.item(0));
                        logger.debug(this + " Default ref for " + fName + " is: " + defRef);
                        defaultValues.add(new Value(defRef));
                    }
                }
            }
        } else {
            String defVal = null;
            nAtt = atts.getNamedItem("default");
            NodeList l = ((Element) node).getElementsByTagName("defaultValue");
            int len = l.getLength();
            // The default attribute wins over defaultValue elements; elements are read only when
            // the attribute is absent.
            if( nAtt != null ) {
                isDefaulted = true;
                defVal = nAtt.getNodeValue();
                defaultValues.add(new Value(defVal));
            } else if (len> 0) {
                isDefaulted = true;
                if (len> 1 & cardinality.equals(FieldType.ONE))
                    throw new IllegalArgumentException("Too many default values set - conflict with cardinality: "+cardinality);
                for (int i = 0; i < len; i++) {
                    Element v = (Element) l.item(i);
                    String defaultValue = XMLUtil.getElementContent(v);
                    defaultValues.add(new Value(defaultValue));
                }
            } else {
                // A field with no default still gets one Value built from null, so defaultValues
                // is never empty here, but the field is not marked as defaulted.
                defaultValues.add(new Value(defVal));
            }

        }

        // Defaulted takes precedence: a field with a default and cardinality "?" is listed only as
        // defaulted, not as optional. "+" and numeric cardinalities are never optional.
        if (isDefaulted) {
            if (defaultedFields == null)
                defaultedFields = new HashSet<String>();
            defaultedFields.add(fName);

        } else if (cardinality.equals("?")|| cardinality.equals("*")) {
            if (optionalFields == null)
                optionalFields = new HashSet<String>();
            optionalFields.add(fName);
        }
        FieldType ft = new FieldType(fType, cardinality, defaultValues);
        fieldTypes.put( fName, ft);
    }

    /**
     * Numeric text becomes an Integer, for example "3" gives 3. Other non-empty text keeps only
     * its first character, for example "*" gives "*" and "+x" gives "+". Null or empty text gives
     * "?".
     */
    private Object getCardinality(String pattern) {

        Object count = null;
        if( pattern != null && pattern.length() > 0 ) {
            try {
                count = new Integer( Integer.parseInt( pattern ));
            } catch( NumberFormatException nfe ) {
                String val = new String(pattern.substring(0, 1) );
                if( !("+".equals(count) || "*".equals(count) || "?".equals(count)) )
                    count = val;
            }
        }

        if( count == null )
            count = "?";

        return count;
    }

    public EntityType getSuperType() {
        return superType;
    }

    /**
     * @return true if the type is abstract and cannot be instantiated explicitly.
     */
    public boolean isAbstract() {
        return isAbstract;
    }

    public String getName() {
        return name;
    }

    /**
     * Recurses to the root first, so the list runs from Entity's keys down to this type's own
     * keys.
     */
    private void getKeyFieldNamesRecurse(List<String> names ) {
        if( superType != null )
            superType.getKeyFieldNamesRecurse( names );
        names.addAll( keyFieldNames );
    }

    /**
     * Computed once and cached, so the same array instance is returned on every call.
     */
    public String[] getKeyFieldNames() {
        if( keyNames == null ) {
            List<String> keyNameList = new ArrayList<String>();
            getKeyFieldNamesRecurse( keyNameList );
            keyNames = keyNameList.toArray( new String[ keyNameList.size()]);
        }
        return keyNames;
    }

    public boolean allowsChildEntities() {
        boolean allowsChildren = false;
        EntityTypeImpl ancestor = this;

        // True as soon as any type in the chain declares at least one component type.
        while (ancestor != null && !allowsChildren){
            if( ancestor.componentTypes != null )
                allowsChildren = ancestor.componentTypes.size() > 0;
            ancestor = ancestor.superType;
        }

        return allowsChildren;
    }

    /**
     * Tries the candidate and then each of its supertypes against this type's chain. For example,
     * if this type declares componentType "Base" and t is "Derived" extending "Base", the second
     * step matches and the result is true.
     */
    public boolean allowsComponent( EntityType t ) {
        EntityType ancestor = t;

        EntityType allower = null;
        while( ancestor != null && allower == null ) {
            allower = getTypeForComponentType( ancestor.getName());
            ancestor = ancestor.getSuperType();
        }

        return allower != null;
    }

    public void write(OutputStream os) throws IOException {
        // The serialized text has the platform line separator replaced by "\n", so the cached
        // bytes are the same on every platform.
        if( cachedDoc == null ) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            write( bos, null, typeNode );
            cachedDoc = bos.toString(StandardCharsets.UTF_8).replace( System.getProperty("line.separator"),"\n").getBytes(StandardCharsets.UTF_8);
        }
        os.write(cachedDoc);
    }

    /**
     * The transformer is borrowed from a shared cache and returned in the finally block even when
     * transform fails. The encoding property is set only when one is given, and a
     * TransformerException is rethrown as an IOException carrying it as the cause.
     */
    public static void write(OutputStream os, String encoding, Node node) throws IOException {
        XmlTransformerCache.CachedTransformer cachedXformer = XmlTransformerCache.get();
        Transformer transformer = cachedXformer.transformer;
        if( encoding != null )
            transformer.setOutputProperty("encoding", encoding);
        try {
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.transform(new DOMSource(node), new StreamResult(os));
        } catch (TransformerException e) {
            IOException ioe = new IOException("transformer failed during write");
            ioe.initCause(e);
            throw ioe;
        } finally {
            XmlTransformerCache.release(cachedXformer);
        }
    }

    public String toString(){
        return name;
    }

    /**
     * Matches by name through equals along the candidate's chain, so a type counts as an ancestor
     * of itself.
     */
    public boolean isAncestorOfType(EntityType candidate){
        EntityType type = candidate;
        while(type != null){
            if(this.equals(type)){
                return true;
            }
            type = type.getSuperType();
        }
        return false;
    }

    /**
     * Compares names along this type's chain, itself included; it is the same walk as extendsType.
     */
    public boolean isDescendantOfType(String candidate){
        EntityType type = this;
        while(type != null){
            if(type.getName().equals(candidate)){
                return true;
            }
            type = type.getSuperType();
        }

        return false;
    }

    /**
     * Field lookup covers inherited fields and constants through getFieldType; an undeclared name
     * throws.
     */
    public Field createField(String fieldName, Value[] vals) throws EntityStoreException{
        FieldType type = getFieldType(fieldName);
        if (type == null){
            throw new EntityStoreException("Unknown field: " + fieldName);
        }
        return new Field(type, fieldName, vals);
    }

    public Field createField(String fieldName, String value) throws EntityStoreException{
        return createField(fieldName, new Value[]{new Value(value)});
    }

    public Field createField(String fieldName, ESPK reference) throws EntityStoreException{
        return createField(fieldName, new Value[]{new Value(reference)});
    }

    /**
     * Any EntityType implementation with the same name is equal, which keeps equals consistent
     * with hashCode and compareTo.
     */
    public boolean equals(Object other){
        if(other != null && other instanceof EntityType){
            return name.equals(((EntityType) other).getName());
        }
        return false;
    }

    /**
     * Only this type's field names, inherited ones included, are checked against the other type.
     * Fields that exist only in the other type do not make the result false.
     */
    public boolean isCompatible(EntityType other){
        if(this.name.equals(other.getName())){
            Collection<String> fieldNames = getAllFieldNames();
            for(String fn : fieldNames){
                FieldType myType = getFieldType(fn);
                FieldType otherType = other.getFieldType(fn);
                if(otherType != null && myType.equals(otherType)){
                    continue;
                } else{
                    return false;
                }
            }
        } else{
            return false;
        }
        return true;
    }

    public int hashCode(){
        return name.hashCode();
    }

    public int compareTo(EntityType other){
        return name.compareTo(other.getName());
    }

    /**
     * Fills the keyNames cache if needed, then matches by field name only against both inherited
     * and declared keys.
     */
    public boolean isKeyField(Field f){
        if(keyNames == null){
            getKeyFieldNames();
        }
        for(String s : keyNames){
            if(f.getName().equals(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this type has at least one field that is a soft-reference.
     */
    public boolean allowsSoftReferences() {
         // Recurses up the chain and stops at the first type whose own fields include a soft
         // reference.
         return allowsSoftReferences || (superType != null && superType.allowsSoftReferences());
    }

    /**
     * A type counts as extending itself, because the walk starts with this type's own name.
     */
    public boolean extendsType(String parentType) {
        EntityType t = this;
        while (t != null) {
            if (t.getName().equals(parentType)) {
                return true;
            }
            t = t.getSuperType();
        }
        return false;
    }
}
