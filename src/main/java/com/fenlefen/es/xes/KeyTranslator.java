package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;

/**
 * Finds the store's key for a portable key, level by level from the root.
 */
public class KeyTranslator {

    private static final PortableESPKFactory factory = PortableESPKFactory.newInstance();

    public static KeyTranslator newInstance() {
        return new KeyTranslator();
    }

    /**
     * @return the store's key, or null when the store has no such entity
     * @throws UnknownTypeException when the store lacks a type of the path
     */
    public ESPK translate(EntityStore es, PortableESPK ppk) throws EntityStoreException {
        if (ppk.getParentPK() == null) return es.getRootPK();
        ESPK parentPK = translate(es, ppk.getParentPK());
        if (parentPK == null) return null;
        EntityType type = es.getTypeForName(ppk.getTypeNameOfReferencedEntity());
        String[] names = type.getKeyFieldNames();
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            FieldType ft = type.getFieldType(names[i]);
            String value = ppk.getFieldValueOfReferencedEntity(names[i]);
            Value v = new Value(value);
            if (ft.isRefType()) {
                ESPK ref = translateReference(es, ft, value);
                if (ref == null) return null;
                v = new Value(ref);
            }
            fields[i] = new Field(ft, names[i], new Value[] { v });
        }
        // An entity of exactly the named type wins over one of a subtype.
        ESPK match = null;
        for (ESPK pk : es.findChildren(parentPK, fields, type)) {
            if (es.getEntity(pk).getType().equals(type)) return pk;
            if (match == null) match = pk;
        }
        // An export that includes the root writes it without a parent path, so its key reads as
        // a child of the root.
        if (match == null && ppk.getParentPK().getParentPK() == null) {
            Entity root = es.getEntity(es.getRootPK());
            if (ppk.equals(factory.createPortableESPK(es, root, PortableESPK.ROOT_KEY))) return es.getRootPK();
        }
        return match;
    }

    private ESPK translateReference(EntityStore es, FieldType ft, String value) throws EntityStoreException {
        if (value == null) return null;
        if (EntityStore.ES_NULL_PK.toString().equals(value)) return EntityStore.ES_NULL_PK;
        PortableESPK ref = factory.createPortableESPK(value);
        return ft.isSoftRefType() ? ref : translate(es, ref);
    }
}
