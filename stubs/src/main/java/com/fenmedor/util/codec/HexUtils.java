// Stand-in for the maker's codec library: hex text <-> bytes. Hands on to BouncyCastle's Hex.
package com.fenmedor.util.codec;

import org.bouncycastle.util.encoders.Hex;

public class HexUtils {
	public static String encodeHexString(byte[] data) {
		return Hex.toHexString(data);
	}

	public static byte[] decodeHexString(String hex) throws DecoderException {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
			throw new DecoderException("Not a hex string: " + hex);
		return Hex.decode(hex);
	}
}
