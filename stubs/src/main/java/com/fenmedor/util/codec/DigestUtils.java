// Stand-in for the maker's codec library: SHA-1 digest as lower-case hex. Hands on to java.security.
package com.fenmedor.util.codec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class DigestUtils {
	public static String shaHex(byte[] data) {
		try {
			return HexUtils.encodeHexString(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
