// Stand-in for the maker's jpki library: one FEDI certificate (DESIGN.md):
// SEQUENCE { certInfo SEQUENCE { csn PrintableString, issuer UTF8String, subject UTF8String,
// notBefore GeneralizedTime, notAfter GeneralizedTime, pubkey SubjectPublicKeyInfo }, signature BIT STRING },
// signed SHA1withRSA over the DER of certInfo. Hands on to BouncyCastle's ASN.1 classes and java.security.
package com.fenmedor.jpki.fedi;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;

public class FEDICertificate {
	public final CertInfo certInfo;
	private final byte[] signature;
	private final byte[] der;

	FEDICertificate(ASN1Sequence seq) throws Exception {
		der = seq.getEncoded(ASN1Encoding.DER);
		certInfo = new CertInfo(ASN1Sequence.getInstance(seq.getObjectAt(0)));
		signature = DERBitString.getInstance(seq.getObjectAt(1)).getBytes();
	}

	public static class CertInfo {
		public final PubKey pubkey;
		final String csn, issuer, subject;
		final Date notBefore, notAfter;
		final byte[] der;

		CertInfo(ASN1Sequence seq) throws Exception {
			der = seq.getEncoded(ASN1Encoding.DER);
			csn = DERPrintableString.getInstance(seq.getObjectAt(0)).getString();
			issuer = DERUTF8String.getInstance(seq.getObjectAt(1)).getString();
			subject = DERUTF8String.getInstance(seq.getObjectAt(2)).getString();
			notBefore = DERGeneralizedTime.getInstance(seq.getObjectAt(3)).getDate();
			notAfter = DERGeneralizedTime.getInstance(seq.getObjectAt(4)).getDate();
			pubkey = new PubKey(seq.getObjectAt(5).toASN1Primitive().getEncoded(ASN1Encoding.DER));
		}
	}

	/** The RSA key of a SubjectPublicKeyInfo, decoded when the certificate is read. */
	public static class PubKey {
		private final PublicKey key;

		PubKey(byte[] spki) throws GeneralSecurityException {
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
		}

		public PublicKey getPublicKey() {
			return key;
		}
	}

	public Date notBefore() {
		return certInfo.notBefore;
	}

	public Date notAfter() {
		return certInfo.notAfter;
	}

	/** The DER of this one certificate. */
	public byte[] getEncoded() {
		return der;
	}

	public String getIssuer() {
		return certInfo.issuer;
	}

	public String getSubject() {
		return certInfo.subject;
	}

	/** The serial as stored: hex text. */
	public String getCSN() {
		return certInfo.csn;
	}

	public boolean verify(PublicKey key) throws GeneralSecurityException {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(key);
		sig.update(certInfo.der);
		return sig.verify(signature);
	}
}
