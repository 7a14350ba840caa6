/*
 * Caches portable keys per store instance, so the factory creates each local key's PortableESPK
 * once, and later calls return the same object. Separate maps per store keep equal local keys from
 * different stores apart.
 */
package com.fenlefen.es.util.diff;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ESPKConvertor;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts ESPK to portable ESPK
 *
 */
public class ESPKNormalizer extends ESPKConvertor {

	private Map<EntityStore, Map<ESPK, PortableESPK>> storeMaps = new HashMap<EntityStore, Map<ESPK, PortableESPK>>();
	private PortableESPKFactory factory = PortableESPKFactory.newInstance();
	
	public ESPKNormalizer(){
		
	}	
	
	public ESPK convert(EntityStore s, ESPK pk){
		
		Map<ESPK, PortableESPK> keyMap = storeMaps.get(s);
		if (keyMap == null){
			keyMap = new HashMap<ESPK, PortableESPK>();
			storeMaps.put(s, keyMap);
		}
		
		PortableESPK npk = keyMap.get(pk);
		
		if (npk == null){
			npk = factory.createPortableESPK(s, pk);
			keyMap.put(pk, npk);
		}
		
		return npk;
	}
}
