// Stand-in for the maker's jpki library: an X.509 certificate read from DER. Hands on to the JDK's
// CertificateFactory, and to BouncyCastle for the extensions.
package com.fenmedor.jpki.x509;

import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.x501.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x509.Certificate;

public class X509Certificate {
	private final java.security.cert.X509Certificate cert;
	private final byte[] der;

	/** Anything that is not an X.509 certificate (a FEDI certificate, say) throws ASN1ParseException. */
	public X509Certificate(byte[] der) throws ASN1ParseException {
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			this.der = cert.getEncoded();
		} catch (CertificateException e) {
			throw new ASN1ParseException("Not an X.509 certificate: " + e.getMessage(), -1);
		}
	}

	public Name getIssuer() {
		return new Name(cert.getIssuerX500Principal());
	}

	public Name getSubject() {
		return new Name(cert.getSubjectX500Principal());
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getEncoded() {
		return der;
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/** KeyUsage bits 0-7 as 0x80 down to 0x01 (the first byte of the BIT STRING), decipherOnly as 0x8000. */
	public int getKeyUsageInt() {
		boolean[] ku = cert.getKeyUsage();
		int bits = 0;
		for (int i = 0; ku != null && i < ku.length && i < 9; i++)
			if (ku[i])
				bits |= i < 8 ? 0x80 >> i : 0x8000;
		return bits;
	}

	/** False when the signature does not match the key. */
	public boolean verify(PublicKey key) throws GeneralSecurityException {
		try {
			cert.verify(key);
			return true;
		} catch (SignatureException e) {
			return false;
		}
	}

	public X509Extensions getExtensions() {
		return new X509Extensions(Certificate.getInstance(der).getTBSCertificate().getExtensions());
	}
}
