// Stand-in for the maker's jpki library: a certificate's extensions, looked up by OID after map().
package com.fenmedor.jpki.x509;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;

public class X509Extensions {
	private final Extensions extensions;
	private final Map<ASN1ObjectIdentifier, X509Extension> byOid = new HashMap<ASN1ObjectIdentifier, X509Extension>();

	X509Extensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public void map() {
		byOid.clear();
		if (extensions != null)
			for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs())
				byOid.put(oid, new X509Extension(extensions.getExtension(oid)));
	}

	/** Null when the certificate has no such extension (or map() was not called). */
	public X509Extension getExtension(ASN1ObjectIdentifier oid) {
		return byOid.get(oid);
	}
}
