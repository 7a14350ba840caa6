/*
 * Loads a config fragment file into an EntityStore through FragmentStoreLoader and pairs the store
 * with the fragment's meta info. Meta types are not required, and when no meta info is found an
 * empty ESMetaInfo is used so loading still goes ahead. Loader failures surface as
 * EntityStoreException, with clearer messages for missing entity type information and for entities
 * whose children the store rejects.
 */
package com.fenlefen.es.frag.xml;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.frag.FragToEntityStoreConverter;
import com.fenlefen.es.frag.FragmentStore;
import com.fenlefen.es.store.util.FragmentStoreLoader;
import com.fenlefen.es.xes.MetaDataExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class XmlFragToEntityStoreConverter implements FragToEntityStoreConverter {

    @Override
    public FragmentStore convert(Path configFragPath) throws IOException {
        MetaDataExtractor.ESMetaInfo meta;
        File configFragFile = configFragPath.toFile();

        //load the file into an EntityStore together with its meta info
        FragmentStoreLoader fragmentLoader = new FragmentStoreLoader();
        fragmentLoader.setRequireMetaTypes(false);
        meta = fragmentLoader.getMetaInfo(configFragFile);
        if (meta == null) {
            // A fallback like this keeps FragmentStore from ever receiving null meta info.
            meta = new MetaDataExtractor.ESMetaInfo();
        }
        try {
            EntityStore configFragAsStore = fragmentLoader.loadExportAsStore(configFragFile, meta);
            return new FragmentStore(meta, configFragAsStore);
        } catch (UnknownTypeException e) {
            throw new EntityStoreException(
                    "Cannot convert config fragment to entity store as the config fragment is missing entityType information", e);
        } catch (EntityStoreException e) {
            // The case is recognised only by message text; any other EntityStoreException is
            // rethrown unchanged.
            if (e.getMessage()
                    .contains("does not allow children of type")) {
                throw new EntityStoreException(
                        "The config fragment has no metaInfo but contains entities, check it is a valid config fragment created with EXPORT_PORTABLE_ESPKS", e);
            } else {
                throw e;
            }
        }
    }
}
