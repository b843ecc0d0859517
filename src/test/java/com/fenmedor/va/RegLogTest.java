/*
 * Starts one VA test server for the class and logs in through VAFacade, to get key1, which every
 * FSSS call takes. It also builds one PKCS#7 signature whose certificate the logs record. The
 * tests write transaction and login log entries and query them by a time window, transaction ID,
 * error code, certificate hash, or issuer plus serial. They read rows field by field from the
 * facade's last query, check that 9055 comes back when nothing matches, and back logs up to CSV
 * files. Windows come from minutes(), one minute either side of now.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.stub.FSCGHFacade;
import com.fenmedor.va.stub.VAFacade;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transaction and login logs, and their backup, through VAFacade and FSCGHFacade. */
public class RegLogTest {
	static VATestServer server;
	static VAFacade ra;
	static String key1;
	static X509Certificate cert;
	static String signature;

	@BeforeClass
	public static void start() throws Exception {
		server = new VATestServer("reglog", "http://127.0.0.1:1/RA").start();
		ra = new VAFacade(server.url);
		// The password goes over as VAFacade.passwordHash of the admin password, not as plain
		// text.
		ra.FSRA2_Login("admin", new VAFacade().passwordHash(VATestServer.ADMIN_PASS), "test");
		key1 = ra.FSRA2_GetKey1();
		KeyPair ca = TestPki.keyPair();
		KeyPair user = TestPki.keyPair();
		X509Certificate caCert = TestPki.caCert("CN=Log CA,O=Test,C=TW", ca);
		// Serial 0x4A5 is written later as the two-byte hex "04A5".
		cert = TestPki.cert("CN=Log User,O=Test,C=TW", user.getPublic(), caCert, ca.getPrivate(), BigInteger.valueOf(0x4A5),
				TestPki.days(-1), TestPki.days(30));
		// The certificate is embedded in the signature, which lets the log and the hash query in
		// loginLog find it.
		signature = TestPki.p7("signed text".getBytes(), true, cert, user.getPrivate());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static Date minutes(int n) {
		// The long literal keeps n * 60000 in long arithmetic.
		return new Date(System.currentTimeMillis() + n * 60000L);
	}

	@Test
	public void transactionLog() throws Exception {
		assertEquals(0, ra.FSSS_GetTransID(key1, "test"));
		// GetTransID only returns a status code; the new ID is read afterwards from the facade's
		// state.
		String first = ra.FSSS_GetTransIDValue();
		assertEquals(0, ra.FSSS_GetTransID(key1, "VACGH", "test"));
		String transId = ra.FSSS_GetTransIDValue();
		// Two calls must give two different transaction IDs.
		assertNotEquals(first, transId);

		// The text contains the | and ^ characters; each is stored as a space, as the field 13
		// check further on shows.
		assertEquals(0, ra.FSSS_SaveTransLog(key1, "VACGH", "tu1", "ev1", transId, "text with | and ^", signature, 0, "OK", "test"));
		// The Ex variant adds a signature type, a CA name and a trailing number; its text comes
		// back Base64-encoded in field 13.
		assertEquals(0, ra.FSSS_SaveTransLogEx(key1, "VACGH", "tu1", null, "T2", "other text", null, 5036, "bad", "test",
				"PKCS7", "GCA", 0));

		// Both entries fall inside the one-minute window, so the count is 2.
		assertEquals(0, ra.FSSS_QueryTransLog(key1, "VACGH", "tu1", null, null, null, minutes(-1), minutes(1), null, null, 0, "test"));
		assertEquals(2, ra.FSSS_GetLogCount());
		// Filtering by transaction ID and result "0" leaves only the first entry.
		assertEquals(0, ra.FSSS_QueryTransLog(key1, "VACGH", "tu1", null, transId, "0", null, null, null, null, 0, "test"));
		assertEquals(1, ra.FSSS_GetLogCount());
		assertEquals("tu1", ra.FSSS_GetLogInfo(0, 2));
		assertEquals("ev1", ra.FSSS_GetLogInfo(0, 3));
		assertEquals("text with   and  ", ra.FSSS_GetLogInfo(0, 13));
		// A window that starts a minute from now matches nothing, which gives 9055 rather than an
		// empty success.
		assertEquals(9055, ra.FSSS_QueryTransLog(key1, "VACGH", "tu1", null, null, null, minutes(1), null, null, null, 0, "test"));

		assertEquals(0, ra.FSSS_QueryTransLogEx(key1, "VACGH", null, null, null, "5036", null, null, null, null, 0, "test", "PKCS7", "GCA"));
		assertEquals(1, ra.FSSS_GetLogCount());
		assertEquals("T2", ra.FSSS_GetLogInfo(0, 4));
		assertEquals(java.util.Base64.getEncoder().encodeToString("other text".getBytes()), ra.FSSS_GetLogInfo(0, 13));
		// The CA name is the last field, so it is read at index GetLogFieldCount() - 1.
		assertEquals("GCA", ra.FSSS_GetLogInfo(0, ra.FSSS_GetLogFieldCount() - 1));

		// FSCGHFacade logs in for itself, with the same password hash.
		FSCGHFacade cgh = new FSCGHFacade("admin", new VAFacade().passwordHash(VATestServer.ADMIN_PASS), server.url, "test");
		// The issuer is given one RDN per line, in reverse order of the CA's DN string, matching
		// FSParseCert's form.
		String issuer = "C=TW\r\nO=Test\r\nCN=Log CA";
		// Issuer plus serial "04A5" picks out the entry that carries the embedded certificate.
		assertEquals(0, cgh.FSVA_QueryTransLog("tu1", null, minutes(-1), minutes(1), issuer, "04A5"));
		assertEquals(1, cgh.FSVA_GetLog_Count());
		assertEquals(transId, cgh.FSVA_GetLog_Info(0, 4));
		// Serial 0999 matches no entry, giving 9055.
		assertEquals(9055, cgh.FSVA_QueryTransLog("tu1", null, null, null, issuer, "0999"));
	}

	@Test
	public void loginLog() throws Exception {
		assertEquals(0, ra.FSSS_SaveLoginLog(key1, "MOICA", "AP1", "登入者", signature, 0, "好", "test"));
		assertEquals(0, ra.FSSS_SaveLoginLog(key1, "MOICA", "AP1", "other", "", 66503, "revoked", "test"));
		String hash = DigestUtils.shaHex(cert.getEncoded());
		// Filtering by the SHA-1 hex of the certificate matches only the first entry; the second
		// was saved with an empty signature.
		assertEquals(0, ra.FSSS_QueryLoginLog(key1, "AP1", null, null, minutes(-1), minutes(1), null, null, hash, "test"));
		assertEquals(1, ra.FSSS_GetLogCount());
		assertEquals("MOICA", ra.FSSS_GetLogInfo(0, 1));
		assertEquals("登入者", ra.FSSS_GetLogInfo(0, 3));
		assertEquals("好", ra.FSSS_GetLogInfo(0, 5));
		// Filtering by error code "66503" finds the entry saved with that code.
		assertEquals(0, ra.FSSS_QueryLoginLog(key1, "AP1", null, "66503", null, null, null, null, null, "test"));
		assertEquals("other", ra.FSSS_GetLogInfo(0, 3));
		// A window that ends a minute ago matches nothing.
		assertEquals(9055, ra.FSSS_QueryLoginLog(key1, "AP1", null, null, null, minutes(-1), null, null, null, "test"));
	}

	@Test
	public void backup() throws Exception {
		File folder = new File(server.webroot, "WEB-INF/testbackup");
		// Old files are cleared so the file count further on reflects only this test.
		for (File old : folder.listFiles()) {
			old.delete();
		}
		assertEquals(0, ra.FSSS_SaveLoginLog(key1, "GCA", "BAK", "b1", "", 0, "", "test"));
		assertEquals(0, ra.FSSS_SaveTransLog(key1, "BAK", "b1", null, "T9", "backed up", "", 0, "OK", "test"));
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String from = f.format(minutes(-1));
		String to = f.format(minutes(1));
		// A table list that names ACCOUNT is rejected with 66003, and no file is written.
		assertEquals(66003, ra.FSSS_Backup(key1, "backup", "TRANSLOG,ACCOUNT", from, to, true));
		// With false the rows stay in place, as the login query that follows shows.
		assertEquals(0, ra.FSSS_Backup(key1, "backup", "LOGINLOG", from, to, false));
		assertEquals(0, ra.FSSS_QueryLoginLog(key1, "BAK", null, null, null, null, null, null, null, "test"));

		// Table names are matched case-insensitively with spaces allowed, and an empty end time
		// still takes the rows just written. With true those rows are removed, so both queries
		// that follow return 9055.
		assertEquals(0, ra.FSSS_Backup(key1, "backup", "loginlog, TRANSLOG", from, "", true));
		assertEquals(9055, ra.FSSS_QueryLoginLog(key1, "BAK", null, null, null, null, null, null, null, "test"));
		assertEquals(9055, ra.FSSS_QueryTransLog(key1, "BAK", null, null, null, null, null, null, null, null, 0, "test"));
		File[] files = folder.listFiles();
		String all = "";
		for (File file : files) {
			all += file.getName() + ":" + new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		// Three files are written: one LOGINLOG from the first good backup, and one LOGINLOG and
		// one TRANSLOG from the second.
		assertEquals(3, files.length);
		assertTrue(all, all.matches("(?s).*TRANSLOG_\\d+\\.csv:.*backed up.*"));
		assertTrue(all, all.matches("(?s).*LOGINLOG_\\d+\\.csv:.*\"BAK\".*"));
	}
}
