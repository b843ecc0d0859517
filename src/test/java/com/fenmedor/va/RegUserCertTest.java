/*
 * Before the server starts, seeds its database with an X.509 CA tied to the CRL set REGCRL, and
 * with a FEDI CA. It then exercises the user-certificate registry through FSVAFacade, VAFacade and
 * FSCGHFacade. Each test makes its own certificates from the shared CA key and uses its own user
 * IDs and serials, so entries made by one test do not match another's queries. CRL import is
 * checked by verifying a certificate before and after importing a CRL that revokes its serial.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.stub.FSCGHFacade;
import com.fenmedor.va.stub.FSVAFacade;
import com.fenmedor.va.stub.VAFacade;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user-certificate registry through FSVAFacade, VAFacade and FSCGHFacade, and CRL import, against an X.509 CA
 * with a CRL set and a FEDI CA.
 */
public class RegUserCertTest {
	static final String FEDI_CA = "CN=FEDI CA, O=Bank, C=TW";
	static final String ISSUER = "CN=Reg CA,O=Test,C=TW";
	static final String MOICA = "2.16.886.1.100.3.1.1";
	static final String MOEACA = "2.16.886.1.100.3.2.2.1.1";
	static VATestServer server;
	/**
	 * VAFacade.passwordHash of the admin password, for the facades that take it hashed; FSVAFacade
	 * takes the plain password instead.
	 */
	static String hashed;
	static KeyPair caKey;
	static X509Certificate ca;

	@BeforeClass
	public static void start() throws Exception {
		caKey = TestPki.keyPair();
		ca = TestPki.caCert(ISSUER, caKey);
		server = new VATestServer("regusercert", "http://127.0.0.1:1/RA");
		// These inserts must run before start(), so the server loads the CA, its key-pair rows and
		// the CRL set when it comes up.
		server.sql("insert into CERT(CERTNAME, CERT, CERTTYPE) values('REGCA', ?, 0)", TestPki.pem(ca));
		server.sql("insert into keypair(KPNAME, KPMODE, CRLNAME) values('REGCA', 41, 'REGCRL')");
		server.sql("insert into keypair(KPNAME, KPMODE) values('REGCA', 43)");
		// The CRL URL points at no file, so nothing is revoked until importedCrlRevokes imports a
		// CRL.
		server.sql("insert into CRL(CRLNAME, URL) values('REGCRL', 'file:/nonexistent/reg.crl')");
		// The FEDI CA is self-issued, signed with the same CA key, and stored with CERTTYPE 66.
		server.sql("insert into CERT(CERTNAME, CERT, CERTTYPE) values('FEDICA', ?, 66)",
				TestPki.fediCert("1", FEDI_CA, FEDI_CA, TestPki.days(-1), TestPki.days(365), caKey.getPublic(), caKey.getPrivate()));
		server.sql("insert into keypair(KPNAME, KPMODE) values('FEDICA', 45)");
		server.start();
		hashed = new VAFacade().passwordHash(VATestServer.ADMIN_PASS);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A card certificate of the CA: card type and ID number as the card extras. */
	static X509Certificate card(KeyPair kp, long serial, String type, String id) throws Exception {
		// Key usage 0x80 is digitalSignature; the card attributes carry the card type and, under
		// .51, the ID number.
		return TestPki.cert("CN=Card " + serial + ",O=Test,C=TW", kp.getPublic(), ca, caKey.getPrivate(), BigInteger.valueOf(serial),
				TestPki.days(-1), TestPki.days(30), TestPki.keyUsage(0x80),
				TestPki.cardAttributes("2.16.886.1.100.2.1", type, "2.16.886.1.100.2.51", id));
	}

	static X509Certificate userCert(long serial) throws Exception {
		// Each call makes a new key pair, so every serial gets a distinct certificate.
		return card(TestPki.keyPair(), serial, MOICA, "A1");
	}

	@Test
	public void registryThroughFSVAFacade() throws Exception {
		X509Certificate cert = userCert(200);
		String pem = TestPki.pem(cert);
		FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
		assertEquals(0, va.FSVA_RegisterUserCert("u1", pem));
		// The same certificate cannot be registered for a second user, giving 9064.
		assertEquals(9064, va.FSVA_RegisterUserCert("u2", pem));

		assertEquals(0, va.FSVA_QueryUserCert("u1", "admin"));
		assertEquals(1, va.FSVA_GetUserCert_Count());
		assertEquals("admin", va.FSVA_GetUserCert_Info(0, 0));
		assertEquals("u1", va.FSVA_GetUserCert_Info(0, 1));
		// Field 3 holds the certificate as Base64 of its DER bytes.
		assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), va.FSVA_GetUserCert_Info(0, 3));
		assertEquals(0, va.FSVA_QueryUserCert("admin", "u1", pem));
		assertEquals(1, va.FSVA_GetUserCert_Count());
		// Another certificate for u1 is not registered, giving 9055.
		assertEquals(9055, va.FSVA_QueryUserCert("admin", "u1", TestPki.pem(userCert(201))));

		assertEquals(0, va.FSVA_ValidateUserCert("u1", pem));
		assertEquals(0, va.FSVA_GetUserCert_Status());
		assertEquals("u1", va.FSVA_GetUserID());
		// 66802 comes back when the certificate is registered but not for this user; after
		// unregistering, the same check gives 66801.
		assertEquals(66802, va.FSVA_ValidateUserCert("u2", pem));

		// Unregistering under the wrong user gives 9055 and leaves u1's entry in place.
		assertEquals(9055, va.FSVA_UnregisterUserCert("u2", pem.trim()));
		assertEquals(0, va.FSVA_UnregisterUserCert("u1", pem.trim()));
		assertEquals(9055, va.FSVA_QueryUserCert("u1", "admin"));
		assertEquals(66801, va.FSVA_ValidateUserCert("u1", pem));
		// Text that is not a certificate gives 5008, the code ErrorCode maps to the Base64 error.
		assertEquals(5008, va.FSVA_RegisterUserCert("u1", "not a certificate"));
	}

	@Test
	public void updateAndDeleteThroughVAFacade() throws Exception {
		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSRA2_Login("admin", hashed, "test"));
		String key1 = ra.FSRA2_GetKey1();
		X509Certificate cert = userCert(300);
		String pem = TestPki.pem(cert);
		String hash = DigestUtils.shaHex(cert.getEncoded()).toUpperCase();
		assertEquals(0, ra.FSSS_RegisterUserCert(key1, "AP", "u3", "e1", pem, "info", "test"));
		assertEquals(0, ra.FSSS_RegisterUserCert(key1, "AP", "u3", "e2", TestPki.pem(userCert(301)), "", "test"));
		String noUser = TestPki.pem(userCert(302));
		// A certificate can be registered, and later validated, with a null user ID.
		assertEquals(0, ra.FSSS_RegisterUserCert(key1, "AP", null, "e3", noUser, "", "test"));
		assertEquals(0, ra.FSSS_ValidateUserCert(key1, "AP", null, null, noUser, "test"));

		// A hash that matches but a wrong current user gives 9055.
		assertEquals(9055, ra.FSSS_UpdateUserCert(key1, hash, "AP", "other", "e1", "AP", "u4", "e9", "test"));
		// The hash is matched regardless of case, and an empty new AP keeps "AP", as the field 0
		// check shows.
		assertEquals(0, ra.FSSS_UpdateUserCert(key1, hash.toLowerCase(), "AP", "u3", "e1", "", "u4", "e9", "test"));
		assertEquals(0, ra.FSSS_QueryUserCert(key1, "AP", "u4", null, null, 0, "test"));
		assertEquals(1, ra.FSSS_GetUserCertCount());
		assertEquals("AP", ra.FSSS_GetUserCertInfo(0, 0));
		assertEquals("e9", ra.FSSS_GetUserCertInfo(0, 2));
		assertEquals(0, ra.FSSS_QueryUserCert(key1, "AP", "u3", null, null, 0, "test"));
		// u3 still has its e2 certificate after its e1 certificate was moved to u4.
		assertEquals(1, ra.FSSS_GetUserCertCount());

		assertEquals(0, ra.FSSS_DeleteUserCert(key1, "AP", "u4", null, "test"));
		assertEquals(9055, ra.FSSS_QueryUserCert(key1, "AP", "u4", null, null, 0, "test"));
		// A second delete finds nothing and gives 9055, while u3's entry is left untouched.
		assertEquals(9055, ra.FSSS_DeleteUserCert(key1, "AP", "u4", null, "test"));
		assertEquals(0, ra.FSSS_QueryUserCert(key1, "AP", "u3", null, null, 0, "test"));
	}

	/** A FEDI certificate is stored with its serial in hex, as the FEDI handler looks it up. */
	@Test
	public void fediCertificateFoundBySerial() throws Exception {
		KeyPair user = TestPki.keyPair();
		String fedi = TestPki.fediCert("2FB84A6", FEDI_CA, "CN=FEDI User, O=Bank, C=TW", TestPki.days(-1), TestPki.days(30),
				user.getPublic(), caKey.getPrivate());
		FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
		// The message names the FEDI serial 2FB84A6 and is signed with the key in the registered
		// FEDI certificate.
		String msg = TestPki.fediMessage("PAYORD", 6, "2FB84A6", user.getPrivate());
		assertEquals(0, va.FSVA_RegisterUserCert("fediuser", fedi));
		// Asks for certhash before the verify, so the verify records it for FSVA_GetRtnValue.
		va.setRtnFields("certhash");
		assertEquals(0, va.FSVA_FEDIVerifySign(msg, "fediuser", null));
		// The certhash returned by the FEDI verify finds the registered record.
		assertEquals(0, va.FSSS_QueryUserCert("K-ADMIN", "admin", null, null, va.FSVA_GetRtnValue("certhash"), 0, "test"));
		assertEquals(0, va.FSVA_QueryUserCert("fediuser", "admin"));
		// Field 5 holds the serial in hex, as given to fediCert.
		assertEquals("2FB84A6", va.FSVA_GetUserCert_Info(0, 5));
	}

	@Test
	public void registryThroughFSCGHFacade() throws Exception {
		String a = TestPki.pem(card(TestPki.keyPair(), 10, MOICA, "A123456789"));
		String b = TestPki.pem(card(TestPki.keyPair(), 11, MOICA, "B987654321"));
		String c = TestPki.pem(card(TestPki.keyPair(), 12, MOEACA, "A123456789"));
		FSCGHFacade cgh = new FSCGHFacade("admin", hashed, server.url, "test");
		// RegisterUserCert2 fails with 10021 while c1 has nothing registered.
		assertEquals(10021, cgh.FSVA_RegisterUserCert2("c1", a));
		assertEquals(0, cgh.FSVA_RegisterUserCert1("c1", a));
		// Registering the same certificate again gives 10015.
		assertEquals(10015, cgh.FSVA_RegisterUserCert1("c1", a));
		// Certificate b has the same card type as a but a different ID number, giving 10020.
		assertEquals(10020, cgh.FSVA_RegisterUserCert1("c1", b));
		// c has another card type and is registered under the name MOEACA, so c1 holds two
		// certificates.
		assertEquals(0, cgh.FSVA_RegisterUserCert("c1", c, "MOEACA"));

		assertEquals(0, cgh.FSVA_QueryUserCert("c1"));
		assertEquals(2, cgh.FSVA_GetUserCert_Count());
		// Row 1 shows the API ID VACGH that this facade writes.
		assertEquals("VACGH", cgh.FSVA_GetUserCert_Info(1, FSCGHFacade.FS_USERTCERT_FIELD_APIID));
		assertEquals("c1", cgh.FSVA_GetUserCert_Info(1, FSCGHFacade.FS_USERTCERT_FIELD_USERID));
		assertEquals(10014, cgh.FSVA_QueryUserCert("nobody"));

		assertEquals(0, cgh.FSVA_ValidateUserCert("c1", a));
		assertEquals(0, cgh.FSVA_GetUserCert_Status());
		assertEquals(0, cgh.FSVA_UpdateUserCert(a, "c1", "c2"));
		// After the move c1 no longer holds a, giving 10014.
		assertEquals(10014, cgh.FSVA_UpdateUserCert(a, "c1", "c3"));
		assertEquals(0, cgh.FSVA_QueryUserCert("c2"));
		// Only a moved to c2; c stays with c1.
		assertEquals(1, cgh.FSVA_GetUserCert_Count());
		assertEquals(0, cgh.FSVA_UnregisterUserCert("c2", a));
		assertEquals(10014, cgh.FSVA_UnregisterUserCert("c2", a));
	}

	@Test
	public void importedCrlRevokes() throws Exception {
		X509Certificate first = card(TestPki.keyPair(), 0x80, MOICA, "C1");
		VAFacade ra = new VAFacade(server.url);
		ra.FSRA2_Login("admin", hashed, "test");
		String key1 = ra.FSRA2_GetKey1();
		// A CRL set name that is not in the CRL table gives 5032.
		assertEquals(5032, ra.FSSS_ImportCrl(key1, "NOCRL", crl(ISSUER, caKey, 0x80), 0));
		// the CA's name signed by another key, and another CA's name signed by the CA's key, are refused
		assertEquals(66552, ra.FSSS_ImportCrl(key1, "REGCRL", crl(ISSUER, TestPki.keyPair(), 0x80), 0));
		assertEquals(66552, ra.FSSS_ImportCrl(key1, "REGCRL", crl("CN=Evil CA,O=Test,C=TW", caKey, 0x80), 0));
		// Before any import serial 0x80 is not revoked, so the check gives 0.
		assertEquals(0, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));
		String full = crl(ISSUER, caKey, 0x80);
		assertEquals(0, ra.FSSS_ImportCrl(key1, "REGCRL", full, 0));
		// After the import the same certificate gives 66503.
		assertEquals(66503, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));
		// kept as the set's CRL file, which the set reads when the server starts
		assertArrayEquals(Base64.getDecoder().decode(full),
				Files.readAllBytes(new File(server.webroot, "WEB-INF/testcrl/REGCRL_1.crl").toPath()));
	}

	/** A CRL of the issuer, signed with the key, revoking the serial, as Base64 DER. */
	static String crl(String issuer, KeyPair key, long serial) throws Exception {
		String pem = TestPki.crl(issuer, key.getPrivate(), BigInteger.valueOf(serial));
		// Strips the PEM header lines and all whitespace, leaving the Base64 DER that
		// FSSS_ImportCrl takes.
		return pem.replaceAll("-----[A-Z0-9 ]+-----|\\s", "");
	}

	@Test
	public void checkUserCertThroughFSCGHFacade() throws Exception {
		KeyPair kp = TestPki.keyPair();
		X509Certificate cert = card(kp, 40, MOICA, "D1");
		// The content is passed to FSVA_CheckUserCert separately from the signature.
		String sig = TestPki.p7("pay 100".getBytes("UTF-8"), false, cert, kp.getPrivate());
		FSCGHFacade cgh = new FSCGHFacade("admin", hashed, server.url, "test");
		// NOSUCHCA in the CA list does not stop the check; it fails with 10014 only because the
		// certificate is not yet registered.
		assertEquals(10014, cgh.FSVA_CheckUserCert("NOSUCHCA,REGCA", sig, "pay 100"));
		assertEquals(0, cgh.FSVA_RegisterUserCert1("d1", TestPki.pem(cert)));
		assertEquals(0, cgh.FSVA_CheckUserCert("NOSUCHCA,REGCA", sig, "pay 100"));
		// After a successful check, the facade holds the registered user ID and status.
		assertEquals("d1", cgh.FSVA_GetUserCert_UserID());
		assertEquals(0, cgh.FSVA_GetUserCert_Status());
		// The successful check also wrote a transaction log entry for d1 with result "0".
		assertEquals(0, cgh.FSVA_QueryTransLog("d1", "0", null, null, null, null));
		assertEquals(1, cgh.FSVA_GetLog_Count());
		// Content that differs from what was signed gives 10017.
		assertEquals(10017, cgh.FSVA_CheckUserCert("REGCA", sig, "pay 200"));
	}
}
