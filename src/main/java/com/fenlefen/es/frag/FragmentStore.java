/*
 * Holds, in final fields set once by the constructor, a fragment's meta info and the EntityStore
 * it was loaded into. The getters return those same references.
 */
package com.fenlefen.es.frag;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.xes.MetaDataExtractor;

public class FragmentStore {

    private final MetaDataExtractor.ESMetaInfo fragmentMetaInfo;
    private final EntityStore entityStore;

    public FragmentStore(MetaDataExtractor.ESMetaInfo fragmentMetaInfo, EntityStore entityStore) {
        this.fragmentMetaInfo = fragmentMetaInfo;
        this.entityStore = entityStore;
    }

    public MetaDataExtractor.ESMetaInfo getFragmentMetaInfo() {
        return fragmentMetaInfo;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }
}
