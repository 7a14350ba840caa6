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
 * 
 * DigestBuddyWriters write checksum files
 * alongside files for later validation
 */
public abstract class DigestBuddyWriter {

	static final Logger logger = LoggerFactory.getLogger(DigestBuddyWriter.class);
	private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

	/**
	 * Best effort on digest computation. If the algorithm is not available
	 * this stays null.
	 */
	protected MessageDigest md;

	/**
	 * getAlgorithm() runs inside this constructor, before any subclass fields are set, so
	 * overrides must return a constant and not depend on instance state.
	 */
	public DigestBuddyWriter () {
		try {
			md = MessageDigest.getInstance(getAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			logger.error("Couldn't initialize Message Digest", e);
		}
	}

	/**
	 * take this stream and wrap it with a DigestBuddy. Ensure to turn on the
	 * digesting in the wrapping stream. Further, make sure to call "write" to
	 * write the buddy file.
	 * 
	 * @param os
	 *            the stream to wrap
	 * @return a stream which the writer will use to compute the digest.
	 */
	public OutputStream wrap (OutputStream os) {
		if (md != null) {
			// The digest is shared by every wrap call, so resetting here means it covers only the
			// newest wrapped stream; one writer tracks one stream at a time.
			md.reset();
			DigestOutputStream dos = new DigestOutputStream(os, md);

			// ensure the stream is on - you'll forget and bad things will
			// happen
			dos.on(true);
			return dos;
		}
		// With no digest available the stream passes through unwrapped, and write() later writes
		// nothing.
		return os;
	}

	/**
	 * write the digest data to a file.
	 * 
	 * @param hashFile
	 *            the File to write
	 */
	public void write (File hashFile) {
		// The file is opened, and so created or truncated, before write(os) checks the digest, so
		// with a null digest an empty file is left behind.
		try (OutputStream os = new FileOutputStream(hashFile)) {
			write(os);
		} catch (IOException ioe) {
			logger.error("Couldn't write digest", ioe);
		}
	}

	/**
	 * write the digest data to a stream, closing it when done
	 * 
	 * @param os
	 *            the stream to write to.
	 */
	public void write (OutputStream os) {
		if (md != null) {
			BufferedWriter w = null;
			try {
				// wrap the outputstream so we can write a line
				w = new BufferedWriter(new OutputStreamWriter(os));
				w.write(getHash());
				w.flush();
				w.close();
			} catch (IOException ioe) {
				logger.error("Couldn't write digest", ioe);
				try {
					if (w != null)
						w.close();
				} catch (IOException ie) {
					logger.error("Problem closing hash writer", ie);
				}
			}
		}
	}

	/**
	 * return the hash bytes rendered in hex
	 * 
	 * @return the hash
	 */
	public abstract String getHash ();

	/**
	 * get the filename without the extension.
	 * 
	 * @param orig
	 *            the original file
	 * @return the filename without the extension
	 */
	public String getStem (File orig) {
		String stem = orig.getName();
		// Only a dot after the first character counts, so ".config" keeps its whole name and
		// "a.b.txt" becomes "a.b".
		int loc = stem.lastIndexOf('.');
		if (loc > 0) {
			stem = stem.substring(0, loc);
		}
		return stem;
	}

	/**
	 * Get the default message digest that goes with this original file. This
	 * simply takes the filename and changes the extension to the default.
	 * 
	 * @param orig
	 *            the original filename
	 * @return the message digest file for a given original.
	 */
	public File getDefaultMessageDigestFile (File orig) {
		String stem = getStem(orig);
		// For "/x/config.xml" this gives "/x/config.sha256"; a name with no parent directory
		// yields a relative file.
		return new File(orig.getParent(), stem + getSuffix());
	}

	/**
	 * Retrieve the default suffix appended to the original file name. For
	 * example, .sha256
	 * 
	 * @return the suffix
	 */
	protected abstract String getSuffix ();

	/**
	 * get the algorithm used to compute the digest
	 * 
	 * @return the algorithm
	 */
	protected abstract String getAlgorithm ();

	/**
	 * convenience method for converting bytes into hex.
	 * 
	 * @param bytes
	 *            the bytes to convert
	 * @return the string
	 */
	public static String bytesToHex (byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking stops sign extension, so byte -1 becomes 255 and renders as "ff"; {0x0a,
			// 0xf3} gives "0af3".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
}
