// Stand-in for the maker's tools library: blank-string tests.
package com.fenmedor.util.tools;

public class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}
