/*
 * Switches the inherited digest writer to SHA-1 and a .sha1 suffix.
 */
package com.fenlefen.es.util;

public class SHA1BuddyWriter extends MD5BuddyWriter {

	protected String getAlgorithm() {
		return "SHA-1";
	}
	
	
	protected String getSuffix() {
		return ".sha1";
		
	}
}
