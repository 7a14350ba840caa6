package com.fenlefen.common.util;

import org.w3c.dom.Element;

/**
 * Stand-in for the maker's shared library, which is not available: escaping of text for XML
 * content and for attributes quoted with ' or ".
 */
public final class XMLUtil {

	private static final String[][] ENTITIES = {
		{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}, {"'", "&apos;"}
	};

	private XMLUtil() {
	}

	/**
	 * Escapes &amp; &lt; &gt; " and '; null stays null.
	 */
	public static String escape(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String entity = null;
			for (String[] e : ENTITIES) {
				if (e[0].charAt(0) == c) entity = e[1];
			}
			if (entity == null) b.append(c);
			else b.append(entity);
		}
		return b.toString();
	}

	/**
	 * The exact inverse of escape: each of its five entities becomes its character again, in one
	 * pass, so "&amp;lt;" gives "&lt;".
	 */
	public static String unescape(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			String match = null;
			if (s.charAt(i) == '&') {
				for (String[] e : ENTITIES) {
					if (s.startsWith(e[1], i)) match = e[0];
				}
			}
			if (match == null) {
				b.append(s.charAt(i));
				i++;
			} else {
				b.append(match);
				i = s.indexOf(';', i) + 1;
			}
		}
		return b.toString();
	}

	/**
	 * The text held by the element and its descendants.
	 */
	public static String getElementContent(Element e) {
		return e.getTextContent();
	}
}
