// Stand-in for the maker's jpki library: one certificate extension. Hands on to BouncyCastle's Extension.
package com.fenmedor.jpki.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.Extension;

public class X509Extension {
	private final Extension extension;

	X509Extension(Extension extension) {
		this.extension = extension;
	}

	/** The decoded extension value, read by the classes in jpki.extensions. */
	public ASN1Encodable getParsedValue() {
		return extension.getParsedValue();
	}
}
