package com.fenlefen.es.provider.file;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.util.FileURLNormalizer;
import com.fenlefen.es.util.MD5BuddyWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent store.
 * 
 * This store loads from a single file in the imex format and keeps
 * the store in memory. When the store changes outside a transaction, or a
 * transaction is committed, it writes the new store to a temporary file named
 * after the original with a timestamp appended, and then swaps that file in
 * for the original. This stops us from destroying our data by accidentally
 * writing over the input file with corrupted data.
 */
public class FileStore extends InMemoryStore {
	/**
	 * Shared by every FileStore instance.
	 */
	static final Logger logger = LoggerFactory.getLogger(FileStore.class);

	private File storeFile;
	private File tempFile;
	private String stem;
	private MD5BuddyWriter md5Buddy = new MD5BuddyWriter(); 
	
    /**
     * Creates a FileStore. Cannot be used until after connect called.
     * @throws com.fenlefen.es.EntityStoreException
     */
    public FileStore() throws EntityStoreException {
        super();
        handler = null;
    }

    /**
     * Connects to a FileStore instance by reading the filename from the 
     * URL string. Thus we work out the file name from the provided String. Note
     * the file must end in '.xml' otherwise we cannot work out it's home directory
     * and the name stem. The file needs to already exist or an exception is thrown.
     * @param url The file: url pointing to the es definition file.
     * @param credentials Connection properties, e.g. whether imports must match the schema.
     * @throws com.fenlefen.es.EntityStoreException
     */

    public void connect( String url, Properties credentials ) throws EntityStoreException {
    	// The URL is normalised before the checks below, so each error message shows the
    	// normalised URI rather than the raw string.
    	URI uri = FileURLNormalizer.normalize(url);
    	storeFile = new File(uri);
    	
    	// Checked before existence, so a wrong name is rejected even if the file is present.
    	if (!storeFile.getName().endsWith(".xml")) {
    		throw new EntityStoreException("Filename must end in '.xml'");
    	}
    	
    	if (!storeFile.exists()) {
    		throw new EntityStoreException("Cannot find file: " + uri);
    	} 
    	
    	if (storeFile.isDirectory()) {
    		throw new EntityStoreException("File is a directory - need a file: " + uri);
    	}
    	
    	if (!storeFile.canRead() ||  !storeFile.canWrite()) {
    		throw new EntityStoreException("Check access rights to file: " + uri);
    	}
    	
    	// An empty file is allowed. It only logs here, and readFromFile then skips the import and
    	// leaves the store empty.
    	if (storeFile.length() == 0) {
    		logger.info("The file " + uri + " is empty. Please load the typedocs.");
    	}
    	
    	// Now strip off the last .xml
    	stem = md5Buddy.getStem(storeFile);
    	
    	// This must run before readFromFile, because the import's builder choice depends on
    	// strictSchema.
    	setSchema(credentials);
    	
    	// The file is read before super.connect sets CONNECTED. Only CONNECTED lets forceSync write,
    	// so the puts made by the import do not rewrite the file unless the store was already
    	// CONNECTED.
    	readFromFile(getIS());
    	super.connect(url, credentials);
    }

    /**
     * Each call opens a new stream. readFromFile closes it.
     */
    private InputStream getIS() throws EntityStoreException {
		try {
			return new FileInputStream(storeFile);
		} catch (FileNotFoundException fnf) {
			throw new EntityStoreException("Unable to stream from the file",fnf);
		}
    }

    /**
     * Reads from the given input stream and populates the entities and types databases.
     * @param is
     */
    private void readFromFile(InputStream is) throws EntityStoreException {
		try {
	    	// The store is cleared first, so a reload during rollback replaces the contents
	    	// instead of merging with them.
	    	resetEntitiesAndTypes();
	    	
	    	if (storeFile.length() > 0) {
	    		importData(is,false);
	    	} 
		} finally {
			// The stream is closed even if the import throws.
			try {
				is.close();
			} catch (IOException ioe) {
				throw new EntityStoreException("Unable to close file IS", ioe);
			}
		}
	}
	
    /**
     * Marks the store as disconnected.
     */
    public void disconnect() {
    	// This does not call super.disconnect, so flushOnDisconnect has no effect on a FileStore
    	// and the loaded contents stay in memory.
    	setState(DISCONNECTED);
    }
    
    /**
     * Creates a new temporary file for the OS
     * @return
     * @throws EntityStoreException
     */
    private OutputStream getOS() throws EntityStoreException {
    	try {
			// The temp file goes in the same directory as the store, so the renames in forceSync
			// stay within one directory. With stem "conf" it is named like
			// "conf-1234567890123.xml".
			String fname = stem + "-"  + System.currentTimeMillis() + ".xml"; 
			tempFile = new File(storeFile.getParentFile(),fname);
			return new FileOutputStream(tempFile);
		} catch (IOException ioe) {
			throw new EntityStoreException("Unable to create temp file",ioe);
		}	
	}

	/**
     * Reset the store back to empty and, if connected, write that to the file.
     */
    public void reset() throws EntityStoreException {
    	int oldState = getState();
    	// no syncing happens while in this state
    	setState(RESETTING);
    	super.reset();
    	// Only CONNECTED is restored and written out. Any other prior state, including TRANSACTION,
    	// is left as RESETTING.
    	if (oldState == CONNECTED) {
    		setState(CONNECTED);
    		forceSync();
    	}
    } 

    public void startTransaction() throws EntityStoreException {
		// It can be entered from any state. Until commit or rollback, sync() skips writing.
		setState(TRANSACTION);
    }

    public void commitTransaction() throws EntityStoreException {
    	if (getState() != TRANSACTION)
    		throw new IllegalStateException("Not currently in transaction");
    	setState(CONNECTED);
		forceSync();
    }

    public void rollback() throws EntityStoreException {
    	if (getState() == TRANSACTION) {
        	// The file on disk still holds the last synced contents, because nothing is written in
        	// a transaction. Reloading it discards the changes made in the transaction.
        	readFromFile(getIS());
        	setState(CONNECTED);
        	forceSync();
    	} else throw new IllegalStateException("Not currently in transaction");
    }

    protected void persistEntity( Entity oldEntity, Entity newEntity ) throws EntityStoreException {
    	super.persistEntity(oldEntity, newEntity);
		sync();
    }

    protected ESPK persistNewEntity( ESPK parentId, Entity entity ) throws EntityStoreException {
    	ESPK pk = super.persistNewEntity(parentId, entity);
        sync();
        return pk;
    }

	protected void removeEntity( ESPK espk ) throws EntityStoreException {
    	super.removeEntity(espk);
        sync();
	}

	protected void deleteType(String typeName) throws EntityStoreException {
		super.deleteType(typeName);
		sync();
	}

	protected void persistType(EntityType type) throws EntityStoreException {
		super.persistType(type);
		sync();
	} 
	
	/**
	 * If we are not in a transaction then we need to flush the 
	 * state to the file. The contents of the memory databases
	 * are written to a temporary file, then the MD5 file is written,
	 * and finally the original file is given a new name and the 
	 * temp file given the name of the original.
	 * @throws EntityStoreException
	 */
	private void sync() throws EntityStoreException {
		// Inside a transaction, changes stay in memory until commit or rollback.
		if (getState() == TRANSACTION) return;
		forceSync();
	}
	
	private void forceSync() throws EntityStoreException {
		
		// forceSync writes only when CONNECTED. In every other state, including during reset and
		// imports, it returns without touching disk.
		if (getState() != CONNECTED) return;
		logger.debug("Syncing " + entities.size() + " Entities and " + typeMap.getTypeCount() + " Types...");
		// OK we need to rewrite the store to the output file.
		OutputStream os = md5Buddy.wrap(getOS());
		// The export starts at the root PK, so the whole tree is written.
		ESPKCollection rootPKs = new ESPKCollection(new ESPK[] { getRootPK() });
		try {
			exportContents(os, rootPKs, EXPORT_TYPES | EXPORT_ENTITIES);
		} catch (RuntimeException re) {
			// A failed export closes and removes the temp file, and the original stays in place.
			IOUtils.closeQuietly(os);
			tempFile.delete();
			throw re;
		}
		try {
			// The temp file is fully written and closed before the original is moved. A failure
			// while exporting leaves the original file in place.
			os.flush();
			os.close();
		} catch (IOException ioe) {
			throw new EntityStoreException("Cannot close o/p file",ioe);
		}
		
		// We have the replacement file in tempFile
		// The old file is storeFile.
		// Write the MD5 
		md5Buddy.write(md5Buddy.getDefaultMessageDigestFile(storeFile));
		// The backup name is stem + "-" + millis + ".old". It exists only between the two renames.
		File oldFile = new File(storeFile.getParentFile(),stem + "-" + System.currentTimeMillis() + ".old");
		boolean rn = storeFile.renameTo(oldFile);
		if (!rn) {
			throw new EntityStoreException("Cannot rename storeFile [" + storeFile.toString() + "] to temporary filename - [" +  oldFile.getName() + "]");
		}
		// Now change the name of the tempFile to the stem of the original.
		storeFile = new File(storeFile.getParentFile(), stem + ".xml");
		rn = tempFile.renameTo(storeFile);
		if (!rn) {
			throw new EntityStoreException("Cannot rename tempFile");
		}
		// delete old file
		oldFile.delete();
		
	}
	
    public String toString() {
        return "FileStore@" + storeFile.toString();
    }
}
