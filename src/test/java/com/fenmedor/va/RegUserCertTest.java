package com.fenmedor.va;

import static org.junit.Assert.assertEquals;

import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.stub.FSVAFacade;
import com.fenmedor.va.stub.VAFacade;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The user-certificate registry through FSVAFacade and VAFacade. */
public class RegUserCertTest {
	static final String FEDI_CA = "CN=FEDI CA, O=Bank, C=TW";
	static VATestServer server;
	static KeyPair caKey;
	static X509Certificate ca;

	@BeforeClass
	public static void start() throws Exception {
		caKey = TestPki.keyPair();
		ca = TestPki.caCert("CN=Reg CA,O=Test,C=TW", caKey);
		server = new VATestServer("regusercert", "http://127.0.0.1:1/RA");
		server.sql("insert into CERT(CERTNAME, CERT, CERTTYPE) values('FEDICA', ?, 66)",
				TestPki.fediCert("1", FEDI_CA, FEDI_CA, TestPki.days(-1), TestPki.days(365), caKey.getPublic(), caKey.getPrivate()));
		server.sql("insert into keypair(KPNAME, KPMODE) values('FEDICA', 45)");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static X509Certificate userCert(long serial) throws Exception {
		return TestPki.cert("CN=User " + serial + ",O=Test,C=TW", TestPki.keyPair().getPublic(), ca, caKey.getPrivate(),
				BigInteger.valueOf(serial), TestPki.days(-1), TestPki.days(30));
	}

	@Test
	public void registryThroughFSVAFacade() throws Exception {
		X509Certificate cert = userCert(200);
		String pem = TestPki.pem(cert);
		FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
		assertEquals(0, va.FSVA_RegisterUserCert("u1", pem));
		assertEquals(9064, va.FSVA_RegisterUserCert("u2", pem));

		assertEquals(0, va.FSVA_QueryUserCert("u1", "admin"));
		assertEquals(1, va.FSVA_GetUserCert_Count());
		assertEquals("admin", va.FSVA_GetUserCert_Info(0, 0));
		assertEquals("u1", va.FSVA_GetUserCert_Info(0, 1));
		assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), va.FSVA_GetUserCert_Info(0, 3));
		assertEquals(0, va.FSVA_QueryUserCert("admin", "u1", pem));
		assertEquals(1, va.FSVA_GetUserCert_Count());
		assertEquals(9055, va.FSVA_QueryUserCert("admin", "u1", TestPki.pem(userCert(201))));

		assertEquals(0, va.FSVA_ValidateUserCert("u1", pem));
		assertEquals(0, va.FSVA_GetUserCert_Status());
		assertEquals("u1", va.FSVA_GetUserID());
		assertEquals(66802, va.FSVA_ValidateUserCert("u2", pem));

		assertEquals(9055, va.FSVA_UnregisterUserCert("u2", pem.trim()));
		assertEquals(0, va.FSVA_UnregisterUserCert("u1", pem.trim()));
		assertEquals(9055, va.FSVA_QueryUserCert("u1", "admin"));
		assertEquals(66801, va.FSVA_ValidateUserCert("u1", pem));
		assertEquals(5008, va.FSVA_RegisterUserCert("u1", "not a certificate"));
	}

	@Test
	public void updateAndDeleteThroughVAFacade() throws Exception {
		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSRA2_Login("admin", new VAFacade().passwordHash(VATestServer.ADMIN_PASS), "test"));
		String key1 = ra.FSRA2_GetKey1();
		X509Certificate cert = userCert(300);
		String pem = TestPki.pem(cert);
		String hash = DigestUtils.shaHex(cert.getEncoded()).toUpperCase();
		assertEquals(0, ra.FSSS_RegisterUserCert(key1, "AP", "u3", "e1", pem, "info", "test"));
		assertEquals(0, ra.FSSS_RegisterUserCert(key1, "AP", "u3", "e2", TestPki.pem(userCert(301)), "", "test"));

		assertEquals(9055, ra.FSSS_UpdateUserCert(key1, hash, "AP", "other", "e1", "AP", "u4", "e9", "test"));
		assertEquals(0, ra.FSSS_UpdateUserCert(key1, hash.toLowerCase(), "AP", "u3", "e1", "", "u4", "e9", "test"));
		assertEquals(0, ra.FSSS_QueryUserCert(key1, "AP", "u4", null, null, 0, "test"));
		assertEquals(1, ra.FSSS_GetUserCertCount());
		assertEquals("AP", ra.FSSS_GetUserCertInfo(0, 0));
		assertEquals("e9", ra.FSSS_GetUserCertInfo(0, 2));
		assertEquals(0, ra.FSSS_QueryUserCert(key1, "AP", "u3", null, null, 0, "test"));
		assertEquals(1, ra.FSSS_GetUserCertCount());

		assertEquals(0, ra.FSSS_DeleteUserCert(key1, "AP", "u4", null, "test"));
		assertEquals(9055, ra.FSSS_QueryUserCert(key1, "AP", "u4", null, null, 0, "test"));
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
		String msg = TestPki.fediMessage("PAYORD", 6, "2FB84A6", user.getPrivate());
		assertEquals(9055, va.FSVA_FEDIVerifySign(msg, "fediuser", null));
		assertEquals(0, va.FSVA_RegisterUserCert("fediuser", fedi));
		assertEquals(0, va.FSVA_FEDIVerifySign(msg, "fediuser", null));
		assertEquals(0, va.FSVA_QueryUserCert("fediuser", "admin"));
		assertEquals("2FB84A6", va.FSVA_GetUserCert_Info(0, 5));
	}
}
