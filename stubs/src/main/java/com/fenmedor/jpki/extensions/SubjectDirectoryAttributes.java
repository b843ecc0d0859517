// Stand-in for the maker's jpki library: the SubjectDirectoryAttributes extension. Hands on to BouncyCastle.
package com.fenmedor.jpki.extensions;

import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.x501.Attribute;
import com.fenmedor.jpki.x509.X509Extension;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class SubjectDirectoryAttributes {
	private final org.bouncycastle.asn1.x509.SubjectDirectoryAttributes attributes;

	public static ASN1ObjectIdentifier getOID() {
		return Extension.subjectDirectoryAttributes;
	}

	public SubjectDirectoryAttributes(X509Extension ext) throws ASN1ParseException {
		try {
			attributes = org.bouncycastle.asn1.x509.SubjectDirectoryAttributes.getInstance(ext.getParsedValue());
		} catch (RuntimeException e) {
			throw new ASN1ParseException("Bad SubjectDirectoryAttributes: " + e.getMessage(), -1);
		}
	}

	/** Null when there is no attribute of that type. */
	public Attribute getAttribute(ASN1ObjectIdentifier oid) {
		for (Object o : attributes.getAttributes()) {
			org.bouncycastle.asn1.x509.Attribute a = (org.bouncycastle.asn1.x509.Attribute) o;
			if (a.getAttrType().equals(oid))
				return new Attribute(a.getAttrValues());
		}
		return null;
	}
}
