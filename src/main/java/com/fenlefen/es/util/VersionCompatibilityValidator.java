/*
 * Checks that a component store can join a primary store by comparing the configuration entity
 * found at one fixed shorthand path in each store. validate reads the version, the passphraseTest
 * bytes and, if the entity's type declares it, the productKey from the primary. It then requires
 * the component to have that entity, with an equal version, identical passphraseTest bytes, and
 * the same productKey presence and value. The first mismatch throws EntityStoreException.
 * requiresNodes reports that path, so both stores are expected to contain it.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.fed.ConfigurationValidator;
import com.fenlefen.es.fed.FSInfo;

import java.util.Arrays;

public class VersionCompatibilityValidator implements ConfigurationValidator{

	private static final String node = "/[ESConfiguration]name=Entity Store Configuration";

	@Override
	public String[] requiresNodes() {
		return new String[]{node};
	}

	@Override
	public void validate(FSInfo pfsi, FSInfo fsi) throws EntityStoreException {

		String conf = node;
		ShorthandKeyFinder skfP = new ShorthandKeyFinder(pfsi.store);
		Entity e = skfP.getEntity(conf);
		if (e == null) throw new EntityStoreException("Unable to find the release version details for the primary store");
		String version = e.getStringValue("version");
		byte[] passphraseCheck = e.getBinaryValue("passphraseTest");
		// productKey stays null when the primary's type has no productKey field, and that null
		// later requires the component to lack the field as well.
		String productKey = null;
		if (e.getType().getFieldType("productKey") != null)
			productKey = e.getStringValue("productKey");

		// test versions in other fs's
		ShorthandKeyFinder skp2 = new ShorthandKeyFinder(fsi.store);
		e = skp2.getEntity(conf);
		if (e == null) throw new EntityStoreException("Unable to find the release version details in the component store: " + fsi);
		String v2 = e.getStringValue("version");
		if (!version.equals(v2))
			throw new EntityStoreException("Release versions incompatible - primary " + pfsi + ": " + version + ", component " + fsi + ": " + v2);

		// test encryption details
		byte[] b2 = e.getBinaryValue("passphraseTest");
		// Arrays.equals also counts two null arrays as equal, so stores that both lack
		// passphraseTest pass this check.
		if (!Arrays.equals(passphraseCheck, b2))
			throw new EntityStoreException("Incompatible encryption details between stores " + fsi);

		// test product keys
		if (e.getType().getFieldType("productKey") != null) {
			String pk2 = e.getStringValue("productKey");
			// A null productKey here means only the component declares the field, which is
			// rejected like a differing value.
			if (productKey == null || !productKey.equals(pk2)) {
				throw new EntityStoreException("Product Keys incompatible - primary " + pfsi + ": " + productKey + ", component " + fsi + ": " + pk2);
			}
		}else if (productKey != null) {
			throw new EntityStoreException("Primary store '"+ pfsi +"' has productKey '"+ productKey +"', component store '"+ fsi +"' has none");
		}
	}
}
