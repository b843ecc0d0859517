/*
 * Checks that FSParseCert reads its fields from a PEM or DER certificate, and from the signer of a
 * PKCS#7 or a signed XML document. It shares one CA and one user certificate among the tests
 * through init(). The user certificate has card attributes, a policy and key usage, so every field
 * has a known expected value.
 */
package com.fenmedor.va;

import static com.fenmedor.va.TestPki.*;
import static org.junit.Assert.*;

import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.va.util.FSParseCert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class LocalParseCertTest {
	/**
	 * Names come out in reverse order of the certificate's DN string, one RDN per line, joined
	 * with CRLF.
	 */
	static final String SUBJECT = "CN=Wang Da Ming\r\nOU=IT\r\nO=Bank\r\nC=TW";
	static KeyPair caKeys, keys;
	static X509Certificate ca, user;

	/**
	 * Lazy, synchronized set-up so the key pairs and certificates are made once, whichever test
	 * runs first; the user field is written last and serves as the done flag.
	 */
	static synchronized void init() throws Exception {
		if (user != null)
			return;
		caKeys = keyPair();
		keys = keyPair();
		ca = caCert("C=TW,O=Bank,CN=Test CA", caKeys);
		// Serial 0xA1B2 has its top bit set, so DER encodes it with a leading 00 byte, and that
		// byte shows up as "00A1B2" in p.serial. The card attributes are OID and value pairs.
		user = cert("C=TW,O=Bank,OU=IT,CN=Wang Da Ming", keys.getPublic(), ca, caKeys.getPrivate(), new BigInteger("00A1B2", 16),
				days(-1), days(30), keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.decipherOnly),
				policy("2.16.886.101.0.3.1"), cardAttributes("2.16.886.1.100.2.1", "2.16.886.1.100.3.1.1",
						"2.16.886.1.100.2.51", "A123456789", "2.16.886.1.100.2.102", "B987654321", "2.16.886.1.100.2.2", "2"));
	}

	@Test
	public void parsesPemAndDer() throws Exception {
		init();
		String hash = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(user.getEncoded())).toUpperCase();
		FSParseCert p = new FSParseCert(pem(user));
		assertEquals("CN=Test CA\r\nO=Bank\r\nC=TW", p.issuer);
		assertEquals(SUBJECT, p.subject);
		assertEquals("00A1B2", p.serial);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
		assertEquals(f.format(user.getNotBefore()), p.notbefore);
		assertEquals(f.format(user.getNotAfter()), p.notafter);
		assertEquals(hash, p.certhash);
		// digitalSignature (0x80) plus nonRepudiation (0x40) gives 0xC0, and decipherOnly adds
		// 0x8000.
		assertEquals(0xC0 | 0x8000, p.keyusage);
		assertEquals("2.16.886.1.100.3.1.1", p.cardType);
		assertEquals("A123456789", p.extraID); // card type 3.1.1 takes .51, not .102
		assertEquals("2", p.cardRank);
		assertEquals("2.16.886.101.0.3.1", p.certpolicyid);
		// The end-entity certificate has no basic constraints, so bascons stays null; the CA
		// certificate gives "CA".
		assertNull(p.bascons);
		assertEquals(hash, FSParseCert.getCertHash(pem(user)));
		// The byte-array constructor takes DER directly.
		FSParseCert d = new FSParseCert(ca.getEncoded());
		assertEquals("CA", d.bascons);
		assertNull(d.cardType);
		assertEquals("CN=Test CA\r\nO=Bank\r\nC=TW", d.subject);
	}

	@Test
	public void parsesPkcs7() throws Exception {
		init();
		FSParseCert p = new FSParseCert();
		p.parseCertFromP7(p7("hello".getBytes(), true, user, keys.getPrivate()));
		assertEquals(SUBJECT, p.subject);
		X509Certificate badExtra = cert("C=TW,O=Bank,CN=Other", keys.getPublic(), ca, caKeys.getPrivate(), BigInteger.TEN, days(-1), days(30),
				ext(Extension.subjectDirectoryAttributes, new DERUTF8String("not attributes")));
		p.parseCertFromP7(p7("hello".getBytes(), true, badExtra, keys.getPrivate())); // the same object, the card fields of no earlier certificate
		// A subjectDirectoryAttributes value that is not a sequence of attributes leaves all three
		// card fields null.
		assertNull(p.cardType);
		assertNull(p.extraID);
		assertNull(p.cardRank);
	}

	@Test
	public void parsesVerifiedXmlSignatureOnly() throws Exception {
		init();
		String xml = xmlSig("doc1", "sig1", "pay 100", user, keys.getPrivate());
		for (String type : new String[] { "XML", "FXML" }) {
			FSParseCert p = new FSParseCert();
			// The XML goes in as Base64 of its UTF-8 bytes, with an empty second argument; both
			// type names must give the same result.
			p.parseCertFromXML(Base64Utils.encode(xml.getBytes("UTF-8")), "", type);
			// The type is the assertion message, so a failure shows which loop pass broke.
			assertEquals(type, SUBJECT, p.subject);
			p = new FSParseCert();
			// Changing the signed text leaves subject null and throws no exception, so fields come
			// only from a signature that verifies.
			p.parseCertFromXML(Base64Utils.encode(xml.replace("pay 100", "pay 900").getBytes("UTF-8")), "", type);
			assertNull(type, p.subject);
		}
	}
}
