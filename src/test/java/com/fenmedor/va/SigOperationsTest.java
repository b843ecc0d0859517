/*
 * Starts one VA test server seeded with a signing CA "SIGCA", a second stored CA "OTHERCA", a CRL
 * that revokes serial 99, and an account "ap" whose APSET row sets ISCHECKCRL and ISSAVETRANSLOG
 * to 1. The tests then run certificate parsing and validation, PKCS#7, PKCS#1 and XML signature
 * checks, challenge-response login and hashing through the three client facades, and compare
 * return codes and getter values. Every end-entity certificate carries the same user public key,
 * so the cases differ only in issuer, serial, key usage and validity dates. The class setup,
 * including the wait for the CRL download, must finish before any test runs.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmedor.va.stub.FSCGHFacade;
import com.fenmedor.va.stub.FSVAFacade;
import com.fenmedor.va.stub.VAFacade;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The signature and certificate operations, through the client classes. */
public class SigOperationsTest {
	/**
	 * FSCGHFacade takes the admin password already hashed, as VAFacade.passwordHash produces it,
	 * where FSVAFacade takes the plain ADMIN_PASS.
	 */
	static final String HASHED = VAServerTest.hash(VATestServer.ADMIN_PASS);
	static VATestServer server;
	/**
	 * userKeys holds the public key in every end-entity certificate and the private key for every
	 * signature the tests make; rogueKeys belongs to both "Other CA" and "Rogue CA".
	 */
	static KeyPair caKeys, userKeys, rogueKeys;
	static X509Certificate ca, user, revoked, encOnly, rogue, byOther;

	@BeforeClass
	public static void start() throws Exception {
		caKeys = TestPki.keyPair();
		userKeys = TestPki.keyPair();
		rogueKeys = TestPki.keyPair();
		ca = TestPki.caCert("CN=Sig CA,O=Test,C=TW", caKeys);
		// other and rogueCa share one key pair, but only other is stored in CERT below, so the
		// chain of rogue leads to a CA the server does not hold.
		X509Certificate other = TestPki.caCert("CN=Other CA,O=Test,C=TW", rogueKeys);
		X509Certificate rogueCa = TestPki.caCert("CN=Rogue CA,O=Test,C=TW", rogueKeys);
		// Serial 10 is expected back as the hex string "0A"; the card attributes supply the
		// ExtraID, CardType and CardRank values read in parseCertificateOnTheServer.
		user = issue("CN=Card User,O=Test,C=TW", 10, KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
				TestPki.cardAttributes("2.16.886.1.100.2.1", "2.16.886.1.100.3.1.1", "2.16.886.1.100.2.51", "A123456789",
						"2.16.886.1.100.2.2", "2"));
		// Serial 99 is the one entry in the CRL written below, and is expected back as hex "63".
		revoked = issue("CN=Revoked,O=Test,C=TW", 99, KeyUsage.digitalSignature);
		encOnly = issue("CN=Encipher,O=Test,C=TW", 11, KeyUsage.keyEncipherment);
		// Issued under the Rogue CA name with the user key, valid from one day ago to 30 days
		// ahead, like the certificates from issue.
		rogue = TestPki.cert("CN=Rogue,O=Test,C=TW", userKeys.getPublic(), rogueCa, rogueKeys.getPrivate(), BigInteger.TEN,
				TestPki.days(-1), TestPki.days(30), TestPki.keyUsage(KeyUsage.digitalSignature));
		// Issued under the stored OTHERCA name, and unlike the other end-entity certificates it
		// has no key usage extension.
		byOther = TestPki.cert("CN=Other User,O=Test,C=TW", userKeys.getPublic(), other, rogueKeys.getPrivate(), BigInteger.TEN,
				TestPki.days(-1), TestPki.days(30));
		File crl = new File("target/sig-ca.crl").getAbsoluteFile();
		// The CRL carries the Sig CA name, is signed with caKeys and lists only serial 99; the
		// server reaches the file through the file: URI stored in the CRL row.
		Files.write(crl.toPath(), TestPki.crl("CN=Sig CA,O=Test,C=TW", caKeys.getPrivate(), BigInteger.valueOf(99)).getBytes());

		server = new VATestServer("sig", "http://127.0.0.1:1/RA");
		server.sql("INSERT INTO CERT(CERTNAME, CERT) VALUES('SIGCA', ?)", TestPki.pem(ca));
		server.sql("INSERT INTO CERT(CERTNAME, CERT) VALUES('OTHERCA', ?)", TestPki.pem(other));
		// Only the mode 41 row of SIGCA names a CRL set, and the SIGCRL row links that set to the
		// file written above.
		server.sql("INSERT INTO keypair(KPNAME, KPMODE, CRLNAME) VALUES('SIGCA', 41, 'SIGCRL')");
		server.sql("INSERT INTO keypair(KPNAME, KPMODE) VALUES('SIGCA', 43)");
		server.sql("INSERT INTO keypair(KPNAME, KPMODE) VALUES('OTHERCA', 43)");
		server.sql("INSERT INTO CRL(CRLNAME, URL) VALUES('SIGCRL', ?)", crl.toURI().toString());
		// The password is stored as passwordHash gives it, while the va helper logs in with the
		// plain "appass".
		server.sql("INSERT INTO ACCOUNT(KEY1, ACCOUNT, PASS) VALUES('K-AP', 'ap', ?)", VAServerTest.hash("appass"));
		server.sql("INSERT INTO APSET(ACCOUNT, ISCHECKCRL, ISSAVETRANSLOG) VALUES('ap', 1, 1)");
		server.start();
		FSVAFacade ap = va("ap", "appass");
		// Polls at most 50 times, 100 ms apart (about 5 seconds), until ap's check of the revoked
		// certificate returns 66503; if it never does, setup still goes on and the later 66503
		// assertions fail.
		for (int i = 0; i < 50 && ap.FSVA_ValidateCert(TestPki.pem(revoked), 0, null) != 66503; i++) {
			Thread.sleep(100); // the CRL thread's first download
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Also drops every object in the in-memory database.
		server.stop();
	}

	/**
	 * Key usage is always the first extension, with any others copied after it; the subject key is
	 * always the user key, signed by Sig CA and valid from one day ago to 30 days ahead.
	 */
	static X509Certificate issue(String subject, int serial, int ku, org.bouncycastle.asn1.x509.Extension... more) throws Exception {
		org.bouncycastle.asn1.x509.Extension[] exts = new org.bouncycastle.asn1.x509.Extension[more.length + 1];
		exts[0] = TestPki.keyUsage(ku);
		System.arraycopy(more, 0, exts, 1, more.length);
		return TestPki.cert(subject, userKeys.getPublic(), ca, caKeys.getPrivate(), BigInteger.valueOf(serial), TestPki.days(-1),
				TestPki.days(30), exts);
	}

	/**
	 * The FSVAFacade constructor logs in, so an error code other than 0 fails the calling test
	 * right away.
	 */
	static FSVAFacade va(String account, String pass) {
		FSVAFacade va = new FSVAFacade(account, pass, server.url, "test");
		assertEquals(0, va.FSVA_GetErrorCode());
		return va;
	}

	@Test
	public void parseCertificateOnTheServer() throws Exception {
		FSVAFacade va = va("admin", VATestServer.ADMIN_PASS);
		assertEquals(0, va.FSVA_ParseCert(TestPki.pem(user)));
		assertEquals("0A", va.FSVA_GetCert_Serial());
		// The subject "CN=Card User,O=Test,C=TW" comes back with its fields in reverse order,
		// joined by CRLF.
		assertEquals("C=TW\r\nO=Test\r\nCN=Card User", va.FSVA_GetCert_Subject());
		assertEquals("C=TW\r\nO=Test\r\nCN=Sig CA", va.FSVA_GetCert_Issuer());
		assertEquals("A123456789", va.FSVA_GetCert_ExtraID());
		assertEquals("2.16.886.1.100.3.1.1", va.FSVA_GetCert_CardType());
		assertEquals("2", va.FSVA_GetCert_CardRank());

		VAFacade ra = new VAFacade(server.url);
		// VAFacade calls pass "K-ADMIN", the KEY1 that VATestServer gives the admin row, with no
		// login in this test.
		assertEquals(0, ra.FSSS_ParseCertByCert("K-ADMIN", TestPki.pem(revoked), "test"));
		assertEquals("63", ra.FSSS_GetSerial());
		assertEquals(VAFacade.FS_KU_DIGITAL_SIGNATURE, ra.FSSS_GetCertKu());
		// The revoked certificate has no subject directory attributes, so the lookup by OID yields
		// null.
		assertEquals(null, ra.FSSS_GetCertExtra("2.16.886.1.100.2.1"));
		assertEquals(0, ra.FSSS_ParseCertByCert("K-ADMIN", TestPki.pem(issue("C=TW,O=Test,OU=IT,CN=Staff", 12, KeyUsage.digitalSignature)), "test"));
		// The subject has an OU field between O and CN, and the lookup must return only the O
		// value.
		assertEquals("Test", ra.FSSS_GetSubjectColumn("O")); // not the OU line before it

		FSCGHFacade cgh = new FSCGHFacade("admin", HASHED, server.url, "test");
		assertEquals(0, cgh.FSVA_ParseCert(TestPki.pem(user)));
		assertEquals("A123456789", cgh.FSVA_GetCert_ExtraID());
		assertEquals("MOICA", cgh.FSVA_GetCert_IssuerID());
		assertEquals("Card User", cgh.FSVA_GetCert_Subject("CN"));
		// The string "bad" is not PEM at all, and the CGH facade returns its own format error
		// constant.
		assertEquals(FSCGHFacade.FS_SGH_INVALID_CERTFORMAT, cgh.FSVA_ParseCert("bad"));
	}

	/**
	 * Signs the UTF-8 bytes of text with the user key; attached decides whether the content is
	 * stored inside the PKCS#7 or must be supplied when verifying.
	 */
	static String p7(String text, boolean attached, X509Certificate cert) throws Exception {
		return TestPki.p7(text.getBytes("UTF-8"), attached, cert, userKeys.getPrivate());
	}

	@Test
	public void verifyPkcs7ForVAFacade() throws Exception {
		VAFacade ra = new VAFacade(server.url);
		String text = "簽章 data";
		// Detached signature with the content passed separately, checked against the single key
		// set "SIGCA".
		assertEquals(0, ra.FSSS_Verify2("K-ADMIN", "SIGCA", p7(text, false, user), text, null, 3, 0, 128, null, true, "test"));
		assertEquals("0A", ra.FSSS_GetSerial());
		assertEquals("C=TW\r\nO=Test\r\nCN=Card User", ra.FSSS_GetSubject());
		assertEquals(text, ra.FSSS_GetSData());
		byte[] bin = { 0, 1, 2, (byte) 0xff };
		// The key set list is comma separated; the chain still verifies when "OTHERCA" comes
		// first.
		assertEquals(0, ra.FSSS_Verify2("K-ADMIN", "OTHERCA,SIGCA", TestPki.p7(bin, false, user, userKeys.getPrivate()), bin, null, 1, 0, 0,
				null, true, "test"));
		// Binary content is returned Base64 encoded: bytes 00 01 02 FF give "AAEC/w==".
		assertEquals("AAEC/w==", ra.FSSS_GetSData());
		assertEquals(0, ra.FSSS_VerifyEx("K-ADMIN", "SIGCA", p7(text, true, user), null, 1, 0, 128, null, true, "test"));
		assertEquals(text, ra.FSSS_GetSData());

		// Three failure set-ups: the user certificate checked only against OTHERCA gives 66522,
		// the byOther certificate against OTHERCA gives 5032, and a detached signature with no
		// content gives 66711.
		assertEquals(66522, ra.FSSS_VerifyEx("K-ADMIN", "OTHERCA", p7(text, true, user), null, 1, 0, 0, null, true, "test"));
		assertEquals(5032, ra.FSSS_VerifyEx("K-ADMIN", "OTHERCA", p7(text, true, byOther), null, 3, 0, 0, null, true, "test"));
		assertEquals(66711, ra.FSSS_VerifyEx("K-ADMIN", "SIGCA", p7(text, false, user), null, 1, 0, 0, null, true, "test"));

		// Names the fields FSVA_VerifySign is asked to return.
		String rtn = "serial,signeddata,userid";
		assertEquals(0, ra.FSVA_VerifySign("K-ADMIN", "AP1", text, p7(text, false, user), 0, 128, rtn, "test"));
		assertEquals(text, ra.FSSS_GetSData());
		assertEquals(0, ra.FSVA_VerifySign("K-ADMIN", "AP1", bin, TestPki.p7(bin, false, user, userKeys.getPrivate()), 0, 0, rtn, "test"));
		assertEquals("AAEC/w==", ra.FSSS_GetSData());
	}

	@Test
	public void verifyPkcs7ForFSVAFacade() throws Exception {
		FSVAFacade va = va("admin", VATestServer.ADMIN_PASS);
		String text = "簽章 data";
		assertEquals(0, va.FSVA_VerifySign(p7(text, true, user), ""));
		assertEquals(text, va.FSVA_GetSData());
		assertEquals("A123456789", va.FSVA_GetCert_ExtraID());
		// The admin account has no transaction logging, so the ID getter yields the string "null".
		assertEquals("null", va.FSVA_GetTransLog_ID());
		assertEquals(0, va.FSVA_VerifySign(p7(text, false, user), text));
		byte[] bin = { 0, 1, 2, (byte) 0xff };
		assertEquals(0, va.FSVA_VerifySign(TestPki.p7(bin, false, user, userKeys.getPrivate()), bin));
		assertEquals("AAEC/w==", va.FSVA_GetSData());
		// A detached signature checked against content other than what was signed gives 5036, the
		// same code as for PKCS#1 and in verifyUserCertOverKeySets.
		assertEquals(5036, va.FSVA_VerifySign(p7(text, false, user), "other"));
		assertEquals(66521, va.FSVA_VerifySign(p7(text, true, rogue), ""));
		// Checking at 60 days ahead, past the certificate's 30-day end, gives 66501.
		assertEquals(66501, va.FSVA_VerifySign(p7(text, true, user), "", 0, TestPki.days(60), null));

		FSVAFacade ap = va("ap", "appass");
		assertEquals(0, ap.FSVA_VerifySign(p7(text, true, user), ""));
		// Only the "ap" account writes a TRANSLOG row, so its ID is a positive number, and the
		// "test" string passed to the constructor shows up as the log message.
		assertTrue(Long.parseLong(ap.FSVA_GetTransLog_ID()) > 0);
		assertEquals("test", lastLogMsg());
	}

	/** LOGMSG of the newest TRANSLOG row, as querytranslog gives it. */
	static String lastLogMsg() {
		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSSS_QueryTransLog("K-AP", null, null, null, null, null, null, null, null, null, 0, "test"));
		return ra.FSSS_GetLogInfo(ra.FSSS_GetLogCount() - 1, 7);
	}

	@Test
	public void validateCertificate() throws Exception {
		FSVAFacade va = va("admin", VATestServer.ADMIN_PASS);
		assertEquals(0, va.FSVA_ValidateCert(TestPki.pem(user), VAFacade.FS_KU_DIGITAL_SIGNATURE, null));
		assertEquals("0A", va.FSVA_GetCert_Serial());
		assertEquals(66501, va.FSVA_ValidateCert(TestPki.pem(user), 0, TestPki.days(60)));
		// Two days back is before the certificate's start of one day back, which gives 66511.
		assertEquals(66511, va.FSVA_ValidateCert(TestPki.pem(user), 0, TestPki.days(-2)));
		// encOnly has only keyEncipherment, so requiring digital signature gives 5017.
		assertEquals(5017, va.FSVA_ValidateCert(TestPki.pem(encOnly), VAFacade.FS_KU_DIGITAL_SIGNATURE, null));
		// Admin has no APSET row in this server and gets 0 for the revoked certificate, where ap
		// gets 66503.
		assertEquals(0, va.FSVA_ValidateCert(TestPki.pem(revoked), 0, null));
		FSVAFacade ap = va("ap", "appass");
		assertEquals(66503, ap.FSVA_ValidateCert(TestPki.pem(revoked), 0, null));
		assertEquals(0, ap.FSVA_ValidateCert(TestPki.pem(user), 0, null));
	}

	@Test
	public void verifyCertificateForVAFacade() throws Exception {
		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSSS_VerifyCert("K-ADMIN", TestPki.pem(user), 3, 0, 128, null, true, "test"));
		assertEquals("0A", ra.FSSS_GetSerial());
		assertEquals(66503, ra.FSSS_VerifyCert("K-ADMIN", TestPki.pem(revoked), 3, 0, 0, null, true, "test"));
		// The rogue certificate passes here only with the second-to-last argument set to false.
		assertEquals(0, ra.FSSS_VerifyCert("K-ADMIN", TestPki.pem(rogue), 0, 0, 0, null, false, "test"));
		// With FSSS_FLAG_CHECKDB the check returns 66801, the same code FSVA_Auth gives for userid
		// "u1".
		assertEquals(66801, ra.FSSS_VerifyCert("K-ADMIN", TestPki.pem(user), 1, VAFacade.FSSS_FLAG_CHECKDB, 0, null, true, "test"));
	}

	@Test
	public void verifyUserCertOverKeySets() throws Exception {
		FSCGHFacade cgh = new FSCGHFacade("admin", HASHED, server.url, "test");
		String text = "CGH data";
		assertEquals(0, cgh.FSVA_VerifyUserCert("OTHERCA,SIGCA", p7(text, false, user), text));
		assertEquals("A123456789", cgh.FSVA_GetCert_ExtraID());
		assertEquals(FSCGHFacade.FS_SGH_VERIFY_FAIL, cgh.FSVA_VerifyUserCert("OTHERCA,SIGCA", p7(text, false, user), "tampered"));
		// The CGH facade reports failure with its own constant, and the underlying VA code stays
		// readable through FSVA_GetVAErrorCode.
		assertEquals(5036, cgh.FSVA_GetVAErrorCode());
	}

	@Test
	public void challengeAndAuthentication() throws Exception {
		FSVAFacade va = va("admin", VATestServer.ADMIN_PASS);
		// FSVA_GetCRToken requests a challenge token whose value the user then signs, attached,
		// for FSVA_Auth.
		assertEquals(0, va.FSVA_GetCRToken());
		String token = va.FSVA_GetCRToken_Value();
		assertEquals(0, va.FSVA_Auth(p7(token, true, user), null));
		assertEquals("0A", va.FSVA_GetCert_Serial());
		assertEquals(token, va.FSVA_GetSData());
		// Reusing an already accepted token gives 66008.
		assertEquals(66008, va.FSVA_Auth(p7(token, true, user), null));
		assertEquals(0, va.FSVA_GetCRToken(0));
		// A token requested with argument 0 is refused with the same 66008.
		assertEquals(66008, va.FSVA_Auth(p7(va.FSVA_GetCRToken_Value(), true, user), null));
		assertEquals(0, va.FSVA_GetCRToken());
		assertEquals(66801, va.FSVA_Auth(p7(va.FSVA_GetCRToken_Value(), true, user), "u1"));
		FSVAFacade ap = va("ap", "appass");
		assertEquals(0, ap.FSVA_GetCRToken());
		assertEquals(0, ap.FSVA_Auth(p7(ap.FSVA_GetCRToken_Value(), true, user), null));
		assertEquals("test", lastLogMsg());

		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSSS_GetData());
		// The challenge from FSSS_GetData is signed attached and sent with an empty content
		// argument.
		assertEquals(0, ra.FSVA_Auth("K-ADMIN", "AP1", "", p7(ra.FSSS_GetDataValue(), true, user), 0, 128, "serial", "test"));
		assertEquals("0A", ra.FSSS_GetSerial());
	}

	@Test
	public void verifyPkcs1() throws Exception {
		FSVAFacade va = va("ap", "appass");
		String text = "P1 資料";
		// A bare PKCS#1 MD5withRSA signature over the UTF-8 text, Base64 encoded, checked with the
		// PEM certificate passed beside it.
		String sig = b64(TestPki.sign("MD5withRSA", userKeys.getPrivate(), text.getBytes("UTF-8")));
		assertEquals(0, va.FSVA_P1VerifySign(sig, text, TestPki.pem(user), 0, null, null));
		assertEquals("test", lastLogMsg());
		assertEquals(text, va.FSVA_GetSData());
		byte[] bin = { 0, 1, 2, (byte) 0xff };
		// With mode 1 the content is passed as Base64 of the bytes, here signed with SHA1withRSA.
		assertEquals(0, va.FSVA_P1VerifySign(b64(TestPki.sign("SHA1withRSA", userKeys.getPrivate(), bin)), b64(bin), TestPki.pem(user),
				1, null, null));
		assertEquals(5036, va.FSVA_P1VerifySign(sig, "other", TestPki.pem(user), 0, null, null));
	}

	static String b64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	@Test
	public void verifyXmlSignature() throws Exception {
		FSVAFacade va = va("admin", VATestServer.ADMIN_PASS);
		String xml = TestPki.xmlSig("doc1", "sig1", "XML 資料", user, userKeys.getPrivate());
		assertEquals(0, va.FSVA_XMLVerifySign(xml, "sig1"));
		assertEquals("0A", va.FSVA_GetCert_Serial());

		// The second reference in the signature digests ext under this URL; the facade is given
		// the same bytes under the same URL before verification.
		String url = "http://127.0.0.1:1/ext.txt";
		byte[] ext = "external content".getBytes();
		String detached = TestPki.xmlSig("doc2", "sig2", "x", user, userKeys.getPrivate(), url, ext);
		va.FSVA_XMLExtReference(url, ext);
		assertEquals(0, va.FSVA_XMLVerifySign(detached, "sig2"));
	}

	@Test
	public void hash() throws Exception {
		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSSS_Hash("abc", VAFacade.FS_ALGOR_MD5));
		// The standard MD5 digest of "abc", expected in upper-case hex, as is the SHA-1 below.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", ra.FSSS_GetHash());
		assertEquals(0, ra.FSSS_Hash("abc", VAFacade.FS_ALGOR_SHA1));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ra.FSSS_GetHash());
	}
}
