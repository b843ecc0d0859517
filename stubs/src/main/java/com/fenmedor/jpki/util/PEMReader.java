// Stand-in for the maker's jpki library: PEM text (or bare Base64) to DER bytes.
package com.fenmedor.jpki.util;

import com.fenmedor.jpki.InvalidFormatException;
import com.fenmedor.util.codec.Base64Utils;

import fenmedor.util.codec.DecoderException;

public class PEMReader {
	private final byte[] der;

	public PEMReader(String text) throws InvalidFormatException, DecoderException {
		if (text == null)
			throw new InvalidFormatException("No PEM text");
		String body = text;
		int begin = text.indexOf("-----BEGIN ");
		if (begin >= 0) {
			int start = text.indexOf("-----", begin + 11);
			int end = start < 0 ? -1 : text.indexOf("-----END ", start + 5);
			if (end < 0)
				throw new InvalidFormatException("PEM boundary missing");
			body = text.substring(start + 5, end);
		}
		try {
			der = Base64Utils.decode(body);
		} catch (IllegalArgumentException e) {
			throw new DecoderException("Bad Base64 in PEM text: " + e.getMessage());
		}
		if (der.length == 0)
			throw new InvalidFormatException("Empty PEM text");
	}

	public byte[] getEncoded() {
		return der;
	}
}
