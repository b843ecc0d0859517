// Stand-in for the maker's jpki library: the values of an attribute. Hands on to BouncyCastle's ASN1Set.
package com.fenmedor.jpki.asn1;

import org.bouncycastle.asn1.ASN1Set;

public class ASN1AnyType {
	private final ASN1Set values;

	public ASN1AnyType(ASN1Set values) {
		this.values = values;
	}

	/** BouncyCastle's string types print as their text, object identifiers as dotted numbers. */
	public Object getObject(int i) {
		return values.getObjectAt(i);
	}
}
