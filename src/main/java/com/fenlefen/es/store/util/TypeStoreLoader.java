package com.fenlefen.es.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.ImportResult;
import com.fenlefen.es.loader.Loader;
import com.fenlefen.es.provider.file.InMemoryStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class loads/imports the new type repository from file located at the
 * specified path and gets an entity store that contains only the types defined 
 * in the file and their parent types that are defined in a reference entity
 * store.</p>
 *  
 * <p>In: 
 * (1) File path to the new typeset<br/>
 * (2) Reference entity store<br/>
 * Out: An in-memory entity store with new types and their corresponding parent 
 * types only. </p>
 */
public class TypeStoreLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(TypeStoreLoader.class);


	/**
	 * Imports the types defined in the typeset file into the reference entity store,
	 * exports the new types with their parent types and loads them into a new 
	 * in-memory entity store.
	 * 
	 * @param typesetFile
	 * @param typeReferenceStore the original entity store
	 * @return Entity store that contains new types and their corresponding parent types.
	 * @throws IOException
	 */
	public EntityStore getTypesetAsStore(File typesetFile, EntityStore typeReferenceStore) throws IOException {

		// Load/Import types file to ES.
		ImportResult<? extends ESPK> importResult = new Loader().load(typeReferenceStore, typesetFile);

		// Export the new types to a byte array, which is loaded into the in-memory store.
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		// Counts and names come from the import result, so only types new to the reference store
		// are listed.
		LOGGER.info("Successfully imported typeset into reference types store, found {} new types: {}.", 
				importResult.newTypes.size(), importResult.newTypes.stream().collect(Collectors.joining(", ")));
		// Exports from the reference store, which now also holds the imported typeset.
		typeReferenceStore.exportTypes(byteOutputStream, importResult.newTypes, EntityStore.EXPORT_TYPES | EntityStore.EXPORT_TRUNKS);

		byte[] storeBytes = byteOutputStream.toByteArray();
		// Closing a ByteArrayOutputStream has no effect; the bytes were already copied by
		// toByteArray.
		byteOutputStream.close();
		InMemoryStore inMemoryStore = new InMemoryStore();
		// The in-memory store holds only these exported bytes and has no link back to the
		// reference store.
		inMemoryStore.initialize(storeBytes); // load new types into in-memory store only.

		LOGGER.info("New types with corresponding parent types are successfully exported into a separate Entity Store.");

		return inMemoryStore;
	}

}
