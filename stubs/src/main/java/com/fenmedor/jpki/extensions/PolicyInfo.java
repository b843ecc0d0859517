// Stand-in for the maker's jpki library: the CertificatePolicies extension. Hands on to BouncyCastle.
package com.fenmedor.jpki.extensions;

import com.fenmedor.jpki.x509.X509Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;

public class PolicyInfo {
	private final CertificatePolicies policies;

	public static ASN1ObjectIdentifier getOID() {
		return Extension.certificatePolicies;
	}

	public PolicyInfo(X509Extension ext) {
		policies = CertificatePolicies.getInstance(ext.getParsedValue());
	}

	/** The first policy's identifier. */
	public ASN1ObjectIdentifier getPolicyID() {
		return policies.getPolicyInformation()[0].getPolicyIdentifier();
	}
}
