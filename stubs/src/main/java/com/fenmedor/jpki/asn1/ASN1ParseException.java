// Stand-in for the maker's jpki library: bytes that do not decode as the expected ASN.1 structure.
package com.fenmedor.jpki.asn1;

public class ASN1ParseException extends Exception {
	private final int parsedPosition;

	/** parsedPosition is -1 when the decoder does not tell how far it got. */
	public ASN1ParseException(String message, int parsedPosition) {
		super(message);
		this.parsedPosition = parsedPosition;
	}

	public int getParsedPosition() {
		return parsedPosition;
	}
}
