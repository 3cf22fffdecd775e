package com.solraro.gadgetsandgizmos.lib.graph.edit;

/**
 * Optional human label for one graph node; empty means "no alias".
 */
public final class GraphNodeAlias {
	/** Node-data key the alias is stored under. */
	public static final String DATA_KEY = "Alias";
	/**
	 * Counts UTF-16 chars of the stripped alias, not code points.
	 */
	public static final int MAX_LENGTH = 64;

	private GraphNodeAlias() {
	}

	/** Normalized form: surrounding whitespace is not significant; null becomes empty. */
	public static String normalize(String alias) {
		// strip() removes Unicode whitespace, not only ASCII spaces.
		return alias == null ? "" : alias.strip();
	}

	/** Whether the normalized alias fits the length limit and has no control characters. */
	public static boolean isValid(String alias) {
		String normalized = normalize(alias);
		if (normalized.length() > MAX_LENGTH) {
			return false;
		}
		// Steps by code point, so a surrogate pair is checked as one character.
		for (int index = 0; index < normalized.length(); ) {
			int codePoint = normalized.codePointAt(index);
			if (Character.isISOControl(codePoint)) {
				return false;
			}
			index += Character.charCount(codePoint);
		}
		return true;
	}
}
