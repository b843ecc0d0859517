/*
 * Builds a small PKI with TestPki: a CA, a primary card with serial 100, a secondary card with
 * serial 200, and a card with serial 201 that shares the secondary's key. It then wraps an
 * attribute certificate naming serial 200, signed with the primary's key, in a PKCS#7 container.
 * Both com.fenmedor.va.util.CGAttrCert and the stub CGAttrCert must verify the secondary card and
 * read the AP list from the certificate. They must also reject a serial mismatch with the same
 * message and reject the certificate once the primary card has expired.
 */
package com.fenmedor.va;

import static com.fenmedor.va.TestPki.*;
import static org.junit.Assert.*;

import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.va.util.CGAttrCert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.junit.Test;

/** A secondary-card authorisation: an attribute certificate for the secondary card, signed with the primary card's key. */
public class LocalCGAttrCertTest {
	static final String AP1 = "http://ap1.example/login", AP2 = "http://ap2.example/pay";
	/**
	 * The exact error text both classes give when the secondary certificate's serial differs from
	 * the holder serial, 200, in the attribute certificate.
	 */
	static final String BAD_SN = "授權證HolderSN與附卡憑證序號不一致";

	@Test
	public void verifiesSecondaryCardAndReadsApList() throws Exception {
		KeyPair ca = keyPair(), pri = keyPair(), sec = keyPair();
		X509Certificate caCert = caCert("C=TW,O=Gov,CN=CardCA", ca);
		// other has the secondary's key pair but serial 201, so the serial is the only thing that
		// differs from the holder's 200.
		X509Certificate primary = card(caCert, ca, pri, 100, days(30)), secondary = card(caCert, ca, sec, 200, days(30)), other = card(caCert, ca, sec, 201, days(30));
		String ac = attrCert(caCert, primary, pri);

		CGAttrCert u = new CGAttrCert(ac);
		// With null as the second argument verification still succeeds, since the container
		// carries the primary card's certificate; the error message becomes the assertion text if
		// it fails.
		assertTrue(u.getErrorMsg(), u.verify(pem(secondary), null));
		assertTrue(u.verify(pem(secondary), pem(primary)));
		// The list comes back in the order of the UTF8 strings in the attribute, AP1 then AP2.
		assertEquals(Arrays.asList(AP1, AP2), Arrays.asList(u.GetAPList()));
		assertTrue(u.checkAPList(AP2));
		assertFalse(u.checkAPList("http://ap3.example/"));
		// Serial 201 against holder 200 fails, and getErrorMsg then holds BAD_SN.
		assertFalse(u.verify(pem(other), null));
		assertEquals(BAD_SN, u.getErrorMsg());
		assertFalse(u.verify(pem(secondary), pem(secondary))); // the attribute certificate is not signed by this key

		// The stub class takes the same Base64 container but names its list getter
		// GetAPListOfAttributeCert.
		com.fenmedor.va.stub.CGAttrCert s = new com.fenmedor.va.stub.CGAttrCert(ac);
		assertTrue(s.getErrorMsg(), s.verify(pem(secondary), null));
		assertEquals(Arrays.asList(AP1, AP2), Arrays.asList(s.GetAPListOfAttributeCert()));
		assertTrue(s.checkAPList(AP1));
		assertFalse(s.verify(pem(other), null));
		assertEquals(BAD_SN, s.getErrorMsg());

		// The attribute certificate itself is still inside its validity window; only the primary
		// card's notAfter, one day ago, has passed.
		String expired = attrCert(caCert, card(caCert, ca, pri, 100, days(-1)), pri); // the primary card has expired
		assertFalse(new CGAttrCert(expired).verify(pem(secondary), null));
		assertFalse(new com.fenmedor.va.stub.CGAttrCert(expired).verify(pem(secondary), null));
	}

	/** The container: the primary card's certificate and an attribute certificate for card 200, signed with the primary's key. */
	static String attrCert(X509Certificate caCert, X509Certificate primary, KeyPair pri) throws Exception {
		// The holder is the CA's name plus serial 200, which is how the secondary card is
		// identified. The issuer is the primary card's subject, and the certificate has serial 1
		// and is valid from one day ago to thirty days ahead.
		X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(200)),
				new AttributeCertificateIssuer(X500Name.getInstance(primary.getSubjectX500Principal().getEncoded())), BigInteger.ONE, days(-1), days(30));
		// The AP URLs go under this OID as a sequence of UTF8 strings, which is the shape both
		// getters read.
		b.addAttribute(new ASN1ObjectIdentifier("2.16.886.1.100.2.501"), new DERSequence(new ASN1Encodable[] { new DERUTF8String(AP1), new DERUTF8String(AP2) }));
		// The SignedData holds version 1, an empty algorithm set, an empty data content info, and,
		// under implicit tag [0], the primary card certificate followed by the signed attribute
		// certificate.
		DERSequence signedData = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new DERSet(), new DERSequence(PKCSObjectIdentifiers.data),
				new DERTaggedObject(false, 0, new DERSequence(new ASN1Encodable[] { Certificate.getInstance(primary.getEncoded()),
						b.build(signer(pri.getPrivate())).toASN1Structure() })) });
		// Base64 of the DER ContentInfo is the form both CGAttrCert constructors take.
		return Base64Utils.encode(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded());
	}

	/**
	 * Every card gets the same subject and a notBefore two days back, so a notAfter of days(-1)
	 * still gives a valid but expired window.
	 */
	static X509Certificate card(X509Certificate ca, KeyPair caKeys, KeyPair keys, int serial, java.util.Date notAfter) throws Exception {
		return cert("C=TW,O=Gov,CN=Chen Xiao Mei", keys.getPublic(), ca, caKeys.getPrivate(), BigInteger.valueOf(serial), days(-2), notAfter);
	}
}
