package com.fenlefen.es.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the generation of a buddy MD5 file for an entity XES export.
 *
 */
public class MD5BuddyWriter {	
	
    /** slf4j static logger */
    static final Logger logger = LoggerFactory.getLogger(MD5BuddyWriter.class);

    private MessageDigest md;
	
	
	public MD5BuddyWriter() {

		try {
			// The constructor calls the overridable getAlgorithm, so a subclass picks the
			// algorithm but cannot use its own fields there.
			md = MessageDigest.getInstance(getAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			// With no digest, wrap passes streams through unchanged, write outputs nothing and
			// getHash returns null.
			logger.error("Couldn't initialize Message Digest", e);
		}
	}
	
	/**
	 * Called by the stream creator to wrap its outstream with a digest stream that offloads
	 * its outputs to an instance of a message digest.
	 * @param os
	 * @return
	 */
	public OutputStream wrap( OutputStream os ) {
		if ( md != null ) {
			// One digest is shared, so each wrap restarts it and only one wrapped stream can be
			// hashed at a time.
			md.reset();
			DigestOutputStream dos = new DigestOutputStream(os,md);
			dos.on(true);
			return dos;
		} else {
			return os;
		}

	}
	
	
	/**
	 * Write the generated message digest to the provided file
	 */
	public void write( File hashFile ) {
		try (OutputStream os = new FileOutputStream(hashFile);) {
			write(os);
		} catch (IOException ioe) {
			logger.error("Couldn't write digest", ioe);
		}
	}

	
	public void write( OutputStream os) {
		if(md != null) {
			// MessageDigest.digest also resets md, so only the first of write or getHash after a
			// wrap sees the streamed bytes.
			byte[] digest = md.digest();
			BufferedWriter w = null;
			
			try {
				w = new BufferedWriter( new OutputStreamWriter( os ) );
				
				w.write( DigestBuddyWriter.bytesToHex(digest) );
				w.flush();
				// The caller's stream is closed here along with the writer.
				w.close();
			} catch (IOException ioe) {
				logger.error("Couldn't write digest", ioe);
				try {
					if ( w != null ) { w.close(); }
				} catch (IOException ie) {
					logger.error("Problem closing hash writer", ie);
				}
			}
		}
	}

	
	/**
	 * Get the digest as a hex encoded String
	 * @return
	 */
	public String getHash() {
		if(md != null) {
			byte[] digest = md.digest();
			
			return DigestBuddyWriter.bytesToHex(digest);
		}
		
		return null;
	}

	
	
	
	/**
	 * Get the name of the provided file without its extension.
	 *
	 * @param orig
	 * @return
	 */
	public String getStem(File orig) {
		String stem = orig.getName();
		
		// strip the extension off the main
		int loc = stem.lastIndexOf('.');
		// A leading dot is kept: ".profile" stays ".profile", while "export.xes" becomes "export".
		if ( loc > 0 ) {
			stem = stem.substring(0, loc);
		}
				
		return stem;
	}
	
	
	/**
	 * Generate a default filename for the corresponding digest file, given the provided main file.
	 *
	 * @param orig
	 * @return
	 */
	public File getDefaultMessageDigestFile( File orig ) {
		String stem = getStem(orig);
		// E.g. "export.xes" gives "export.md5" in the same directory.
		return new File( orig.getParent(), stem + getSuffix() );
	}
	
	
	protected String getSuffix() {
		return ".md5";
	}
	
	protected String getAlgorithm() {
		return "MD5";
	}
	
}
