package com.fenlefen.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the maker's shared library, which is not available: one namespace-aware SAX parser
 * per thread, refusing DOCTYPE declarations, reused from parse to parse.
 */
public final class XmlSaxParserCache {

	private static final ThreadLocal<SAXParser> parsers = new ThreadLocal<SAXParser>();

	private XmlSaxParserCache() {
	}

	public static void parseStream(InputStream is, DefaultHandler handler) throws IOException, SAXException {
		SAXParser parser = parsers.get();
		if (parser == null) {
			try {
				SAXParserFactory f = SAXParserFactory.newInstance();
				f.setNamespaceAware(true);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				parser = f.newSAXParser();
			} catch (ParserConfigurationException e) {
				throw new SAXException(e);
			}
			parsers.set(parser);
		}
		try {
			parser.parse(is, handler);
		} finally {
			parser.reset();
		}
	}
}
