package com.fenlefen.system;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's shared library, which is not available: expansion of ${NAME}
 * placeholders from the environment.
 */
public final class EnvExpand {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private EnvExpand() {
	}

	/**
	 * A name the environment does not hold is left as written; null gives null.
	 */
	public static String envExpand(String s) {
		if (s == null) return null;
		Matcher m = PLACEHOLDER.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String value = System.getenv(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(b);
		return b.toString();
	}
}
