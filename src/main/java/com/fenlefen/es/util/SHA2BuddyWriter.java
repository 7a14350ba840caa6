/*
 * Supplies SHA-256 as the digest algorithm and ".sha256" as the buddy file suffix, and renders the
 * hash in lowercase hex.
 */
package com.fenlefen.es.util;

public class SHA2BuddyWriter extends DigestBuddyWriter {

	@Override
	public String getHash () {
		if (md != null) {
			// digest() also resets md, so a second call without new data returns the hash of no
			// bytes.
			return bytesToHex(md.digest());
		}
		return null;
	}

	@Override
	protected String getSuffix () {
		return ".sha256";
	}

	@Override
	protected String getAlgorithm () {
		return "SHA-256";
	}
}
