// Stand-in for the maker's jpki library: object identifiers are BouncyCastle's ASN1ObjectIdentifier.
package com.fenmedor.jpki.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class OIDFactory {
	public static ASN1ObjectIdentifier getObjectIdentifier(String dotted) {
		return new ASN1ObjectIdentifier(dotted);
	}
}
