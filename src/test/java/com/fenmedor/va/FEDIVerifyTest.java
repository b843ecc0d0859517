/*
 * Drives FEDI signature verification end to end through FSVAFacade against a live RA server and VA
 * test server. start builds every key pair and certificate once and shares them, as static fields,
 * with every test. It also writes a CRL file and an RA store, and inserts the CA, CRL, account and
 * APSET rows before server.start(). Each test logs in, verifies FEDI messages signed with userKp,
 * and compares the codes and answer fields returned. stop shuts both servers down.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmedor.ra.RAServer;
import com.fenmedor.va.fedi.FSParseFEDICert;
import com.fenmedor.va.stub.FSVAFacade;
import com.fenmedor.va.stub.VAFacade;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FEDI verification through FSVAFacade: key sets, the FEDI CRL thread, the RA and the AP settings. */
public class FEDIVerifyTest {
	/**
	 * Issuer text the answers must echo exactly, spaces included.
	 */
	static final String CA = "CN=FEDI CA, O=Bank, C=TW";
	/**
	 * Answer fields every login asks for; fediack carries the FEDI acknowledgement.
	 */
	static final String RTN = "subject,serial,issuer,certhash,userid,translogid,fediack";
	static VATestServer server;
	static RAServer ra;
	static String raUrl;
	static KeyPair caKp, userKp, otherKp;
	static String userCert, revokedCert, expiredCert, x509Cert;

	@BeforeClass
	public static void start() throws Exception {
		caKp = TestPki.keyPair();
		userKp = TestPki.keyPair();
		otherKp = TestPki.keyPair();
		// Self-issued CA with serial "1", valid from yesterday for a year, signed with its own
		// key.
		String caCert = TestPki.fediCert("1", CA, CA, TestPki.days(-1), TestPki.days(365), caKp.getPublic(), caKp.getPrivate());
		// These three user certificates share the subject and userKp and differ only by CSN and
		// notAfter; expiredCert ended yesterday.
		userCert = user("2FB84A6", TestPki.days(30));
		revokedCert = user("2FB84A7", TestPki.days(30));
		expiredCert = user("2FB84A8", TestPki.days(-1));
		KeyPair x509CaKp = TestPki.keyPair();
		X509Certificate x509Ca = TestPki.caCert("CN=X509CA,O=Bank,C=TW", x509CaKp);
		// Also carries userKp, so messages signed with userKp verify under this X.509 certificate
		// too.
		x509Cert = TestPki.pem(TestPki.cert("CN=user2,O=Bank,C=TW", userKp.getPublic(), x509Ca, x509CaKp.getPrivate(),
				BigInteger.valueOf(77), TestPki.days(-1), TestPki.days(30)));

		File dir = new File("target/fedi");
		dir.mkdirs();
		File crl = new File(dir, "fedica.crl");
		// The CRL lists only CSN 2FB84A7, the one revokedCert carries.
		Files.write(crl.toPath(), TestPki.crl("CN=FEDI CA,O=Bank,C=TW", caKp.getPrivate(), new BigInteger("2FB84A7", 16)).getBytes());
		Files.write(new File(dir, "user.pem").toPath(), userCert.getBytes());
		File store = new File(dir, "ra.properties");
		// The RA knows 2FB84A6 and 2FB84A8, both answered by user.pem, and has no entry for
		// 2FB84A9.
		Files.write(store.toPath(), "2FB84A6=12 user.pem\n2FB84A8=40 user.pem\n".getBytes());
		ra = new RAServer(store);

		raUrl = ra.start(0);
		// The VA server is built with the RA's URL, so the RA has to be started first.
		server = new VATestServer("fedi", raUrl);
		server.sql("INSERT INTO CERT(CERTNAME, CERTTYPE, CERT) VALUES('FEDICA', 66, ?)", caCert);
		server.sql("INSERT INTO keypair(KPNAME, KPMODE, CRLNAME) VALUES('FEDICA', 45, 'FEDICA_CRL')");
		server.sql("INSERT INTO CRL(CRLNAME, URL) VALUES('FEDICA_CRL', ?)", crl.toURI().toString());
		server.sql("INSERT INTO CERT(CERTNAME, CERT) VALUES('X509CA', ?)", TestPki.pem(x509Ca));
		server.sql("INSERT INTO keypair(KPNAME, KPMODE) VALUES('X509CA', 42)"); // a FileKeySet
		for (String ap : new String[] { "apra", "apfull" }) {
			server.sql("INSERT INTO ACCOUNT(KEY1, ACCOUNT, PASS) VALUES(?, ?, ?)", "K-" + ap, ap, VAServerTest.hash("pw"));
		}
		server.sql("INSERT INTO APSET(ACCOUNT, ISCHECKRA) VALUES('apra', 1)");
		server.sql("INSERT INTO APSET(ACCOUNT, ISVALIDUSER, ISSAVETRANSLOG) VALUES('apfull', 1, 1)");
		// userCert is registered for admin and apfull but not apra, so apra can only get a
		// certificate from the RA.
		for (String ap : new String[] { "admin", "apfull" }) {
			registerUserCert(ap, userCert);
		}
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		ra.stop();
	}

	static String user(String csn, java.util.Date notAfter) throws Exception {
		return TestPki.fediCert(csn, CA, "CN=user1, O=Bank, C=TW", TestPki.days(-2), notAfter, userKp.getPublic(),
				caKp.getPrivate());
	}

	static void registerUserCert(String apid, String pem) throws Exception {
		// The MIME decoder tolerates the PEM line breaks; the hash comes from FSParseFEDICert, the
		// same one ValidateUserCert falls back to.
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		server.sql("INSERT INTO USERCERT(APID, USERID, CERT, CERTHASH, SERIAL) VALUES(?, 'sid2_sid1', ?, ?, '2FB84A6')", apid,
				Base64.getEncoder().encodeToString(der), new FSParseFEDICert(pem).certhash);
	}

	static FSVAFacade login(String account, String pass) {
		FSVAFacade va = new FSVAFacade(account, pass, server.url, "test");
		assertEquals(0, va.FSVA_GetErrorCode());
		va.setRtnFields(RTN);
		return va;
	}

	static String message(int alg, String csn) throws Exception {
		return TestPki.fediMessage("FINPAY", alg, csn, userKp.getPrivate());
	}

	@Test
	public void verifyWithTheSignersCertificate() throws Exception {
		FSVAFacade va = login("admin", VATestServer.ADMIN_PASS);
		String msg = message(6, "2FB84A6");
		assertEquals(0, va.FSVA_FEDIVerifySign(msg, "", userCert));
		assertEquals("CN=user1, O=Bank, C=TW", va.FSVA_GetCert_Subject());
		// The hex CSN is answered in decimal: 0x2FB84A6 gives "50037926".
		assertEquals(String.valueOf(0x2FB84A6), va.FSVA_GetCert_Serial());
		assertEquals(CA, va.FSVA_GetCert_Issuer());
		assertEquals("sid2_sid1", va.FSVA_GetUserID());
		String ack = va.FSVA_GetRtnValue("fediack");
		// The acknowledgement must quote the signature text between "USR+" and "'UNT", followed by
		// "+0'".
		assertTrue(ack, ack.contains("AUTACK") && ack.contains(msg.substring(msg.indexOf("USR+") + 4, msg.indexOf("'UNT")) + "+0'"));

		// The user id passed in is the one answered.
		assertEquals(0, va.FSVA_FEDIVerifySign(message(8, "4D"), "u2", x509Cert));
		assertTrue(va.FSVA_GetCert_Subject().contains("CN=user2"));
		assertEquals("u2", va.FSVA_GetUserID());
	}

	@Test
	public void verifyWithTheRegisteredOrTheRAsCertificate() throws Exception {
		assertEquals(0, login("admin", VATestServer.ADMIN_PASS).FSVA_FEDIVerifySign(message(6, "2FB84A6"), "", null));
		// 2FB84A9 is registered nowhere, so the lookup answers 9055.
		assertEquals(9055, login("admin", VATestServer.ADMIN_PASS).FSVA_FEDIVerifySign(message(6, "2FB84A9"), "", null));

		FSVAFacade va = login("apra", "pw");
		assertEquals(0, va.FSVA_FEDIVerifySign(message(6, "2FB84A6"), "", null));
		assertEquals(String.valueOf(0x2FB84A6), va.FSVA_GetCert_Serial());
		// apra has no registration and the RA has no entry for 2FB84A9.
		assertEquals(9042, va.FSVA_FEDIVerifySign(message(6, "2FB84A9"), "", null));
		assertEquals(0, new VAFacade(raUrl).FSRA2_FetchFEDICertBySerial("Bank", "user1", "test"));
		assertEquals(0, va.FSVA_FEDIVerifySign(message(6, "2FB84A8"), "", null)); // waiting: the RA's fetched certificate
		// user.pem, which the RA gives for 2FB84A8, has CSN 2FB84A6, so that serial is the one
		// answered.
		assertEquals(String.valueOf(0x2FB84A6), va.FSVA_GetCert_Serial());
	}

	@Test
	public void failures() throws Exception {
		FSVAFacade va = login("admin", VATestServer.ADMIN_PASS);
		// Altering the USH segment breaks the signature, which gives 66720.
		assertEquals(66720, va.FSVA_FEDIVerifySign(message(6, "2FB84A6").replace("FINPAY'USH+94W", "FINPAY'USH+94X"), "", userCert));
		String otherCa = TestPki.fediCert("2FB84A6", "CN=OtherCA, O=Bank, C=TW", "CN=user1, O=Bank, C=TW",
				TestPki.days(-1), TestPki.days(30), userKp.getPublic(), otherKp.getPrivate());
		// An unknown issuer gives 66521, while the right issuer name with the wrong key (887)
		// gives 66522.
		assertEquals(66521, va.FSVA_FEDIVerifySign(message(6, "2FB84A6"), "", otherCa));
		String forged = TestPki.fediCert("2FB84A6", CA, "CN=user1, O=Bank, C=TW", TestPki.days(-1), TestPki.days(30),
				userKp.getPublic(), otherKp.getPrivate());
		assertEquals(66522, va.FSVA_FEDIVerifySign(message(6, "2FB84A6"), "", forged));
		// Expiry is enforced only when the last argument is 1.
		assertEquals(66501, va.FSVA_FEDIVerifySign(message(6, "2FB84A8"), "", expiredCert, 1));
		assertEquals(0, va.FSVA_FEDIVerifySign(message(6, "2FB84A8"), "", expiredCert, 0));
		String unsigned = message(6, "2FB84A6").replaceAll("USR\\+[0-9A-F]+'", "");
		// Without the USR segment the message has no signature, which gives 66003.
		assertEquals(66003, va.FSVA_FEDIVerifySign(unsigned, "", userCert));
		// A message from a sender other than FINPAY still answers 0, but the message text says so.
		assertEquals(0, va.FSVA_FEDIVerifySign(TestPki.fediMessage("OTHER", 6, "1", otherKp.getPrivate()), "", userCert));
		assertTrue(va.FSVA_GetErrorMsg().contains("not in configs"));

		int code = 0;
		// Retries at most 100 times, 100 ms apart, until the CRL thread has loaded the file and
		// revokes 2FB84A7.
		for (int i = 0; i < 100 && code != 66503; i++, Thread.sleep(100)) {
			code = va.FSVA_FEDIVerifySign(message(6, "2FB84A7"), "", revokedCert);
		}
		assertEquals(66503, code);

		// importcrl: the CA's name signed by another key is refused; the CA's own CRL, full or delta, revokes by CSN
		VAFacade ra = new VAFacade(server.url);
		String b1 = user("2FB84B1", TestPki.days(30)), b2 = user("2FB84B2", TestPki.days(30));
		// A CRL in the CA's name signed by another key is refused; the last argument picks a full
		// (0) or a delta (1) CRL.
		assertEquals(66552, ra.FSSS_ImportCrl("K-ADMIN", "FEDICA_CRL", RegUserCertTest.crl(CA, otherKp, 0x2FB84B1), 0));
		assertEquals(0, ra.FSSS_ImportCrl("K-ADMIN", "FEDICA_CRL", RegUserCertTest.crl(CA, caKp, 0x2FB84B1), 0));
		assertEquals(0, ra.FSSS_ImportCrl("K-ADMIN", "FEDICA_CRL", RegUserCertTest.crl(CA, caKp, 0x2FB84B2), 1));
		assertEquals(66503, va.FSVA_FEDIVerifySign(message(6, "2FB84B1"), "", b1));
		assertEquals(66503, va.FSVA_FEDIVerifySign(message(6, "2FB84B2"), "", b2));
		// 2FB84A7 stays revoked even though neither imported CRL lists it.
		assertEquals(66503, va.FSVA_FEDIVerifySign(message(6, "2FB84A7"), "", revokedCert));
	}

	@Test
	public void validUserAndTransactionLog() throws Exception {
		FSVAFacade va = login("apfull", "pw");
		assertEquals(0, va.FSVA_FEDIVerifySign(message(6, "2FB84A6"), "", userCert));
		// Only apfull keeps a log, so this verification writes the first TRANSLOG row.
		assertEquals("1", va.FSVA_GetTransLog_ID());
		// revokedCert's hash is not in USERCERT, so apfull's valid-user check answers 66801.
		assertEquals(66801, va.FSVA_FEDIVerifySign(message(6, "2FB84A7"), "", revokedCert, 0));
	}
}
