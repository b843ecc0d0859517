// Stand-in for the maker's codec library: SHA-1 and MD5 digests as lower-case hex. Hands on to java.security.
package com.fenmedor.util.codec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class DigestUtils {
	public static String shaHex(byte[] data) {
		return hex("SHA-1", data);
	}

	public static String md5Hex(byte[] data) {
		return hex("MD5", data);
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			return HexUtils.encodeHexString(MessageDigest.getInstance(algorithm).digest(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
