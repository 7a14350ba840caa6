package com.fenlefen.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for the maker's shared library, which is not available: DOM parser factories that
 * refuse DOCTYPE declarations and external entities. Only features that Xerces also supports are
 * set, since with xercesImpl on the class path every factory is a Xerces one.
 */
public final class SecureXML {

	private SecureXML() {
	}

	public static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
		return secure(DocumentBuilderFactory.newInstance());
	}

	public static DocumentBuilderFactory createDocumentBuilderFactory(String factoryClassName) throws ParserConfigurationException {
		try {
			return secure(DocumentBuilderFactory.newInstance(factoryClassName, SecureXML.class.getClassLoader()));
		} catch (FactoryConfigurationError e) {
			ParserConfigurationException pce = new ParserConfigurationException("No parser factory: " + factoryClassName);
			pce.initCause(e);
			throw pce;
		}
	}

	private static DocumentBuilderFactory secure(DocumentBuilderFactory f) throws ParserConfigurationException {
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setXIncludeAware(false);
		return f;
	}
}
