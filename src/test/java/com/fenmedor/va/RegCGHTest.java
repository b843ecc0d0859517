package com.fenmedor.va;

import static org.junit.Assert.assertEquals;

import com.fenmedor.va.stub.FSCGHFacade;
import com.fenmedor.va.stub.VAFacade;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The FSCGHFacade registry flows, and CRL import, against a CA with a CRL set. */
public class RegCGHTest {
	static final String MOICA = "2.16.886.1.100.3.1.1";
	static final String MOEACA = "2.16.886.1.100.3.2.2.1.1";
	static VATestServer server;
	static String hashed;
	static KeyPair caKey;
	static X509Certificate ca;

	@BeforeClass
	public static void start() throws Exception {
		caKey = TestPki.keyPair();
		ca = TestPki.caCert("CN=CGH CA,O=Test,C=TW", caKey);
		server = new VATestServer("regcgh", "http://127.0.0.1:1/RA");
		server.sql("insert into CERT(CERTNAME, CERT, CERTTYPE) values('CGHCA', ?, 0)", TestPki.pem(ca));
		server.sql("insert into keypair(KPNAME, KPMODE, CRLNAME) values('CGHCA', 41, 'CGHCRL')");
		server.sql("insert into CRL(CRLNAME, URL) values('CGHCRL', 'file:/nonexistent/cgh.crl')");
		server.start();
		hashed = new VAFacade().passwordHash(VATestServer.ADMIN_PASS);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static X509Certificate card(KeyPair kp, long serial, String type, String id) throws Exception {
		return TestPki.cert("CN=Card " + serial + ",O=Test,C=TW", kp.getPublic(), ca, caKey.getPrivate(), BigInteger.valueOf(serial),
				TestPki.days(-1), TestPki.days(30), TestPki.keyUsage(0x80),
				TestPki.cardAttributes("2.16.886.1.100.2.1", type, "2.16.886.1.100.2.51", id));
	}

	@Test
	public void registryFlows() throws Exception {
		String a = TestPki.pem(card(TestPki.keyPair(), 10, MOICA, "A123456789"));
		String b = TestPki.pem(card(TestPki.keyPair(), 11, MOICA, "B987654321"));
		String c = TestPki.pem(card(TestPki.keyPair(), 12, MOEACA, "A123456789"));
		FSCGHFacade cgh = new FSCGHFacade("admin", hashed, server.url, "test");
		assertEquals(10021, cgh.FSVA_RegisterUserCert2("c1", a));
		assertEquals(0, cgh.FSVA_RegisterUserCert1("c1", a));
		assertEquals(10015, cgh.FSVA_RegisterUserCert1("c1", a));
		assertEquals(10020, cgh.FSVA_RegisterUserCert1("c1", b));
		assertEquals(0, cgh.FSVA_RegisterUserCert("c1", c, "MOEACA"));

		assertEquals(0, cgh.FSVA_QueryUserCert("c1"));
		assertEquals(2, cgh.FSVA_GetUserCert_Count());
		assertEquals("VACGH", cgh.FSVA_GetUserCert_Info(1, FSCGHFacade.FS_USERTCERT_FIELD_APIID));
		assertEquals("c1", cgh.FSVA_GetUserCert_Info(1, FSCGHFacade.FS_USERTCERT_FIELD_USERID));
		assertEquals(10014, cgh.FSVA_QueryUserCert("nobody"));

		assertEquals(0, cgh.FSVA_ValidateUserCert("c1", a));
		assertEquals(0, cgh.FSVA_GetUserCert_Status());
		assertEquals(0, cgh.FSVA_UpdateUserCert(a, "c1", "c2"));
		assertEquals(10014, cgh.FSVA_UpdateUserCert(a, "c1", "c3"));
		assertEquals(0, cgh.FSVA_QueryUserCert("c2"));
		assertEquals(1, cgh.FSVA_GetUserCert_Count());
		assertEquals(0, cgh.FSVA_UnregisterUserCert("c2", a));
		assertEquals(10014, cgh.FSVA_UnregisterUserCert("c2", a));
	}

	@Test
	public void importedCrlRevokes() throws Exception {
		X509Certificate first = card(TestPki.keyPair(), 0x80, MOICA, "C1");
		X509Certificate second = card(TestPki.keyPair(), 31, MOICA, "C2");
		VAFacade ra = new VAFacade(server.url);
		ra.FSRA2_Login("admin", hashed, "test");
		String key1 = ra.FSRA2_GetKey1();
		assertEquals(0, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));

		assertEquals(5032, ra.FSSS_ImportCrl(key1, "NOCRL", crl(BigInteger.valueOf(0x80)), 0));
		assertEquals(66552, ra.FSSS_ImportCrl(key1, "CGHCRL", Base64.getEncoder().encodeToString("junk".getBytes()), 0));
		assertEquals(0, ra.FSSS_ImportCrl(key1, "CGHCRL", crl(BigInteger.valueOf(0x80)), 0));
		assertEquals(66503, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));
		assertEquals(0, ra.FSSS_VerifyCert(key1, TestPki.pem(second), 3, 0, 0, new Date(), false, "test"));
		assertEquals(0, ra.FSSS_ImportCrl(key1, "CGHCRL", crl(BigInteger.valueOf(31)), 1));
		assertEquals(66503, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));
		assertEquals(66503, ra.FSSS_VerifyCert(key1, TestPki.pem(second), 3, 0, 0, new Date(), false, "test"));
		assertEquals(0, ra.FSSS_ImportCrl(key1, "CGHCRL", crl(BigInteger.valueOf(99)), 0));
		assertEquals(0, ra.FSSS_VerifyCert(key1, TestPki.pem(first), 3, 0, 0, new Date(), false, "test"));
	}

	/** The CA's CRL revoking the serials, as Base64 DER. */
	static String crl(BigInteger... serials) throws Exception {
		String pem = TestPki.crl("CN=CGH CA,O=Test,C=TW", caKey.getPrivate(), serials);
		return pem.replaceAll("-----[A-Z0-9 ]+-----|\\s", "");
	}
}
