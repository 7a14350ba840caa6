package com.fenlefen.es.util;

import com.fenlefen.es.EntityStoreException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileURLNormalizer {

	/** slf4j static logger */
	static final Logger logger = LoggerFactory.getLogger(FileURLNormalizer.class);

	/**
	 * Given a string representing a file url or uri, this method will return a URI that is correct. 
	 * If the provided path is malformed (bad syntax etc), it will _try_ to transform it into a valid
	 * URI object.  If it still cannot create the URI, it throws an EntityStoreException
	 * describing the problem.
	 * 
	 * @param url
	 * @return
	 * @throws EntityStoreException
	 */
	static public URI normalize(String url) throws EntityStoreException {
		URI uri = null;
		// Backslashes become slashes so Windows paths can parse, e.g. "file:C:\a" becomes
		// "file:C:/a".
		url = url.replace("\\","/");
		try {
			uri = new URI(url);			
		} catch (URISyntaxException exp) {			
			try {
				URL rurl = new URL(url);
				// The multi-argument URI constructor quotes illegal characters, so "file:/a b"
				// yields the path "/a%20b".
				uri = new URI(rurl.getProtocol(), rurl.getAuthority(), rurl.getPath(), rurl.getQuery(), null);
			} catch (Exception me) {
				logger.error("Incorrect syntax of URI: " + url);
				// The message carries the first parse failure, not the fallback's.
				throw new EntityStoreException("Incorrect syntax of URI: " + url + ". " + exp.getMessage()); 
			}
		}
		return uri;
	}
	
	static public final File getResource(Class<?> c, String name) throws EntityStoreException {
		// Class.getResource returns null when the name is not found.
		URL url = c.getResource(name);
		if (url == null) throw new EntityStoreException("Resource not found: " + name);
		URI uri = normalize(url.toExternalForm());
		// File(URI) accepts only absolute "file" URIs.
		return new File(uri);
	}
}
