package com.fenlefen.es.xes;

import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.es.impl.EntityEncoder;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes portable keys from key paths, from their string form, from decoded entities and from the
 * keys of a store. It holds no state.
 */
public class PortableESPKFactory {

    private static final ThreadLocal<DocumentBuilder> builders = new ThreadLocal<DocumentBuilder>();

    public static PortableESPKFactory newInstance() {
        return new PortableESPKFactory();
    }

    public PortableESPK createPortableESPK(Element e) {
        return new PortableESPK(e);
    }

    /**
     * Reads the string form that PortableESPK.toString writes.
     * @throws EntityStoreException if the text is no key
     */
    public PortableESPK createPortableESPK(String key) throws EntityStoreException {
        try {
            DocumentBuilder b = builders.get();
            if (b == null) {
                DocumentBuilderFactory f = SecureXML.createDocumentBuilderFactory();
                f.setNamespaceAware(true);
                b = f.newDocumentBuilder();
                b.setErrorHandler(new DefaultHandler());
                builders.set(b);
            }
            Element e = b.parse(new InputSource(new StringReader(key))).getDocumentElement();
            String name = e.getLocalName();
            if (EntityEncoder.KEY.equals(name) || EntityEncoder.ROOT_KEY.equals(name)) return new PortableESPK(e);
        } catch (Exception e) {
            throw new EntityStoreException("Not a portable key: " + key, e);
        }
        throw new EntityStoreException("Not a portable key: " + key);
    }

    /**
     * The key of a decoded entity, under its portable parent key, or under the root when it has
     * none.
     */
    public PortableESPK createPortableESPK(Entity e) {
        ESPK parent = e.getParentPK();
        return createPortableESPK(null, e, parent == null ? PortableESPK.ROOT_KEY : (PortableESPK) parent);
    }

    /**
     * Builds the key of a store's entity from it and its parents, through the EntityStore
     * interface alone. A portable key is returned as it is.
     */
    public PortableESPK createPortableESPK(EntityStore es, ESPK pk) throws EntityStoreException {
        if (pk instanceof PortableESPK) return (PortableESPK) pk;
        if (pk.equals(es.getRootPK())) return PortableESPK.ROOT_KEY;
        Entity e = es.getEntity(pk);
        ESPK parentPK = e.getParentPK();
        return createPortableESPK(es, e, parentPK == null ? PortableESPK.ROOT_KEY : createPortableESPK(es, parentPK));
    }

    /**
     * The key of the entity under the given parent key. A hard reference in a key field becomes
     * its key string; without a store only portable and null references can be.
     */
    PortableESPK createPortableESPK(EntityStore es, Entity e, PortableESPK parent) throws EntityStoreException {
        Map<String, String> keyValues = new LinkedHashMap<String, String>();
        for (String name : e.getType().getKeyFieldNames()) {
            Field f = e.getField(name);
            Value v = (f == null || f.getValues().length == 0) ? null : f.getValues()[0];
            String value = null;
            if (v != null) {
                ESPK ref = v.getRef();
                if (!f.isRefType()) value = v.getData();
                else if (es == null || ref instanceof PortableESPK || EntityStore.ES_NULL_PK.equals(ref)) value = ref.toString();
                else value = createPortableESPK(es, ref).toString();
            }
            keyValues.put(name, value);
        }
        return new PortableESPK(parent, e.getType().getName(), keyValues);
    }

    /**
     * The key path of a store's key, as EntityEncoder.pkToPath writes it on one line.
     */
    public String convertESPKToXML(EntityStore es, ESPK pk) throws EntityStoreException {
        if (EntityStore.ES_NULL_PK.equals(pk)) return "";
        return createPortableESPK(es, pk).toString();
    }
}
