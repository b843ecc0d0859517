// Stand-in for the maker's jpki library: the BasicConstraints extension. Hands on to BouncyCastle.
package com.fenmedor.jpki.extensions;

import com.fenmedor.jpki.x509.X509Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraints {
	private final org.bouncycastle.asn1.x509.BasicConstraints constraints;

	public static ASN1ObjectIdentifier getOID() {
		return Extension.basicConstraints;
	}

	public BasicConstraints(X509Extension ext) {
		constraints = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(ext.getParsedValue());
	}

	public boolean isCA() {
		return constraints.isCA();
	}
}
