// Stand-in for the maker's codec library: Base64 text <-> bytes. Hands on to java.util.Base64.
package com.fenmedor.util.codec;

import java.util.Base64;

public class Base64Utils {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks and other white space are skipped; bad Base64 throws IllegalArgumentException. */
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
