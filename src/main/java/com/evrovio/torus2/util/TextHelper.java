package com.evrovio.torus2.util;

public class TextHelper {

	/**
	 * Replaces slashes and backslashes in an id
	 * with underscores.
	 */
	public static String sanitizeId(String id) {
		if (id == null)
			throw new IllegalArgumentException("Name or ID cannot be null");
		// Only slashes and backslashes are replaced, so "a/b\c" becomes "a_b_c".
		return id.replace("/", "_").replace("\\", "_");
	}
}
