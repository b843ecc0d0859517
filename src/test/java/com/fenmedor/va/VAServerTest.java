/*
 * Starts one server holding two CA certificates, four keypair rows (one naming a certificate that
 * is not stored), a CRL set pointing at a missing file and an APSET row for admin, then checks the
 * counts the service monitor reports, login and logout through each facade, suspend and start,
 * account administration, the refused licence and fail-over to a second server. All tests share
 * that server; serviceControl suspends it and starts it again within the same test. Account rows
 * made here stay in the database until stop drops it.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenmedor.va.stub.FSCGHFacade;
import com.fenmedor.va.stub.FSVAFacade;
import com.fenmedor.va.stub.VAFacade;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The VA's start, the framework's own operations and fail-over, through the client classes. */
public class VAServerTest {
	static VATestServer server;
	/**
	 * Built by the static hash helper below, which runs as the class initialises.
	 */
	static final String HASHED = hash(VATestServer.ADMIN_PASS);
	/** A FEDI message of a type FEDIConfig does not name: answered 0 without a check. */
	static final String UNCHECKED = "UNB+UNOA:2+S+R+260101:0000+1'UNH+1+OTHER:1:1:UN'USH+1:20260101:000000'UST+1'UNT+3+1'UNZ+1+1'";

	@BeforeClass
	public static void start() throws Exception {
		server = new VATestServer("server", "http://127.0.0.1:1/RA");
		// Each CA is self-signed with its own new key pair, and only its certificate is stored.
		for (String ca : new String[] { "CA1", "CA2" }) {
			java.security.KeyPair kp = TestPki.keyPair();
			server.sql("INSERT INTO CERT(CERTNAME, CERT) VALUES(?, ?)", ca, TestPki.pem(TestPki.caCert("CN=" + ca + ",C=TW", kp)));
		}
		server.sql("INSERT INTO keypair(KPNAME, KPMODE) VALUES('CA1', 41), ('CA1', 43), ('NOCERT', 42)"); // NOCERT: no CERT row, skipped
		// CA2's key set names a CRL set whose URL points at a file that does not exist;
		// startLoadsTheContext still counts it as one CRL set.
		server.sql("INSERT INTO keypair(KPNAME, KPMODE, CRLNAME) VALUES('CA2', 42, 'CA2_CRL')");
		server.sql("INSERT INTO CRL(CRLNAME, URL) VALUES('CA2_CRL', 'file:/nonexistent.crl')");
		server.sql("INSERT INTO APSET(ACCOUNT, ISCHECKRA) VALUES('admin', 0)");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String hash(String pass) {
		try {
			// Any checked exception is rethrown unchecked so that the helper can initialise static
			// final fields.
			return new VAFacade().passwordHash(pass);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void startLoadsTheContext() {
		String status = new FSCGHFacade("admin", HASHED, server.url, "test").FSVA_ServiceMoniter();
		// Four keypair rows were inserted (CA1 twice, NOCERT, CA2), and without NOCERT that gives
		// keysets=3; the two CERT rows give certificates=2 and the admin APSET row gives apsets=1.
		assertTrue(status, status.contains("certificates=2\tkeysets=3\tcrlsets=1\tapsets=1"));
	}

	@Test
	public void loginAndLogout() {
		FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
		assertEquals(0, va.FSVA_GetErrorCode());
		// A wrong password makes the constructor's login fail with 66105.
		assertEquals(66105, new FSVAFacade("admin", "wrong", server.url, "test").FSVA_GetErrorCode());

		FSCGHFacade cgh = new FSCGHFacade("admin", HASHED, server.url, "test");
		assertEquals(0, cgh.FSVA_GetErrorCode());

		VAFacade ra = new VAFacade(server.url);
		assertEquals(0, ra.FSRA2_Login("admin", HASHED, "test"));
		String key1 = ra.FSRA2_GetKey1();
		// Login returns the KEY1 that VATestServer stores for the admin row.
		assertEquals("K-ADMIN", key1);
		assertEquals(0, ra.FSRA2_Logout(key1, "test"));
		// Logging out the same key a second time gives 66205.
		assertEquals(66205, ra.FSRA2_Logout(key1, "test"));
	}

	@Test
	public void serviceControl() {
		FSCGHFacade cgh = new FSCGHFacade("admin", HASHED, server.url, "test");
		VAFacade ra = new VAFacade(server.url);
		// A wrong startup password gives 66105, the same code as a wrong login password.
		assertEquals(66105, cgh.FSVA_ServiceSuspend("wrong"));
		assertEquals(0, cgh.FSVA_ServiceSuspend(VATestServer.START_PASS));
		// While the service is suspended, both the RA query and a FEDI check answer 66102.
		assertEquals(66102, ra.FSRA2_AdmQueryService("test"));
		FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
		assertEquals(66102, va.FSVA_FEDIVerifySign(UNCHECKED, "u1", null));
		assertEquals(0, cgh.FSVA_ServiceStart(VATestServer.START_PASS));
		assertEquals(0, ra.FSRA2_AdmQueryService("test"));
		assertEquals(0, va.FSVA_FEDIVerifySign(UNCHECKED, "u1", null));

		ra.FSRA2_Login("admin", HASHED, "test");
		String key1 = ra.FSRA2_GetKey1();
		// The startup password is changed to its own value, so START_PASS stays valid for later
		// tests and runs.
		assertEquals(0, ra.FSRA2_AdmChangeStartupPass(key1, VATestServer.START_PASS, VATestServer.START_PASS, "test"));
	}

	@Test
	public void accountAdministration() {
		VAFacade adm = new VAFacade(server.url);
		adm.FSRA2_Login("admin", HASHED, "test");
		String admKey1 = adm.FSRA2_GetKey1();
		assertEquals(0, adm.FSRA2_CreateUser(admKey1, "K-AP1", "ap1", hash("p1"), "first AP", "test"));
		// Takes an encoding argument "zip,UTF-8" and a non-ASCII description.
		assertEquals(0, adm.FSRA2_CreateUserByEncode(admKey1, "K-AP2", "ap2", hash("p2"), "第二", "zip,UTF-8", "test"));

		VAFacade user = new VAFacade(server.url);
		assertEquals(0, user.FSRA2_Login("ap1", hash("p1"), "test"));
		// The KEY1 passed here is the one set for ap1 at CreateUser.
		assertEquals(0, user.FSRA2_ChangeUserPass("K-AP1", hash("p1"), hash("p1b"), "test"));
		// The administrator overwrites the password ap1 just changed, and the login with p1d that
		// follows shows the new hash is in place.
		assertEquals(0, adm.FSRA2_AdmChangeUserPass(admKey1, "K-AP1", hash("p1d"), "test"));
		assertEquals(0, user.FSRA2_Login("ap1", hash("p1d"), "test"));

		assertEquals(0, user.FSRA2_Login("ap2", hash("p2"), "test"));
		assertEquals(0, adm.FSRA2_UnlockUser(admKey1, "K-AP2", "test"));
		assertEquals(0, adm.FSRA2_DeleteUser(admKey1, "K-AP2", "test"));
	}

	@Test
	public void licenceIsRefused() {
		VAFacade ra = new VAFacade(server.url);
		// The licence call returns an empty string and sets a non-zero error code.
		assertEquals("", ra.FSRA2_GetLicense());
		assertNotEquals(0, ra.FSRA2_GetErrorCode());
	}

	@Test
	public void failOverToASecondServer() throws Exception {
		VATestServer second = new VATestServer("second", "http://127.0.0.1:1/RA").start();
		try {
			FSVAFacade va = new FSVAFacade("admin", VATestServer.ADMIN_PASS, server.url, "test");
			va.FSVA_AddURL("FailOver", second.url); // not logged in there: FSVAFacade logs in again
			assertEquals(0, va.FSVA_FEDIVerifySign(UNCHECKED, "u1", null));
			// After the call, the facade's servlet URL is the second server's.
			assertEquals(second.url, va.getServletURL());
		} finally {
			// Stops the second server and drops its database even when an assertion fails.
			second.stop();
		}
	}
}
