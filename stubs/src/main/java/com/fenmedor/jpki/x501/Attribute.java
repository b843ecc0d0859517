// Stand-in for the maker's jpki library: an X.501 attribute's values.
package com.fenmedor.jpki.x501;

import com.fenmedor.jpki.asn1.ASN1AnyType;

import org.bouncycastle.asn1.ASN1Set;

public class Attribute {
	private final ASN1Set values;

	public Attribute(ASN1Set values) {
		this.values = values;
	}

	public ASN1AnyType getValue() {
		return new ASN1AnyType(values);
	}
}
