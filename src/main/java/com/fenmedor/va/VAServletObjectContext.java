/*
 * Holds the VA's shared lookup maps and fills them from the database in one load call:
 * certificates first, then key sets, then one CRL set per issuer, then the AP flags. CRL sets find
 * their issuer through the certificate map, so this order is required. Each CRL set is started
 * during load and stopped again by release.
 */
package com.fenmedor.va;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.ServletObjectContext;
import com.fenmedor.servlet.util.AbstractKeySet;
import com.fenmedor.servlet.util.CrlSet;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.va.fedi.FEDICertSet;
import com.fenmedor.va.fedi.FEDICrlSet;
import com.fenmedor.va.util.APSet;
import com.fenmedor.va.util.CertSet;
import com.fenmedor.va.util.VAKeySet;
import com.fenmedor.va.util.VAKeySetLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * What the VA's handlers read: the CA certificates by CERTNAME, the key sets and the CRL sets by
 * the issuer subject, the AP settings by account, and the RA servlet's URL.
 */
public class VAServletObjectContext extends ServletObjectContext {
	private static Logger logger = Logger.getLogger(VAServletObjectContext.class);

	/**
	 * CA certificates by CERTNAME; a later row with the same name replaces the earlier one.
	 */
	public CertManager certmngr = new CertManager();
	public KeySetManager keysetmngr = new KeySetManager();
	/**
	 * CRL sets keyed by the subject of the issuing CA certificate, not by CRLNAME.
	 */
	public CrlManager crlmngr = new CrlManager();
	public HashMap<String, APSet> apmngr = new HashMap<String, APSet>();
	public String strRAServlet;

	public VAServletObjectContext(ServletContext servletContext) {
		super(servletContext);
	}

	public static class CertManager extends HashMap<String, CertSet> {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns null when no certificate has that name; getKeySetByName and getCrlByName behave
		 * the same way.
		 */
		public CertSet getCertByName(String name) {
			return get(name);
		}
	}

	public static class KeySetManager extends HashMap<String, AbstractKeySet> {
		private static final long serialVersionUID = 1L;

		public AbstractKeySet getKeySetByName(String name) {
			return get(name);
		}
	}

	public static class CrlManager extends HashMap<String, CrlSet> {
		private static final long serialVersionUID = 1L;

		public CrlSet getCrlByName(String name) {
			return get(name);
		}
	}

	/** Loads certificates, key sets, CRL sets (their threads started) and AP settings. */
	public void load() throws SQLException {
		Statement stmt = DatabaseManager.getStatement();
		ResultSet rs = stmt.executeQuery("select CERTID, CERTNAME, CERTTYPE, STATUS, CN, NOTBEFORE, NOTAFTER, CERT, CERTHASH, ROOTCERT from CERT");
		while (rs.next()) {
			String name = rs.getString("CERTNAME");
			int type = rs.getInt("CERTTYPE");
			try {
				// CERTTYPE 0x42 builds a FEDICertSet, which takes no ROOTCERT; every other type
				// builds a CertSet with it. A row whose certificate cannot be read
				// (FSCryptException) is logged and skipped, and load goes on with the next row.
				CertSet cs = (type == 0x42) // a FEDI certificate, DoFEDIVerifyObject's CERT_FEDIOTHER
						? new FEDICertSet(rs.getInt("CERTID"), name, type, rs.getInt("STATUS"), rs.getString("CN"),
								rs.getTimestamp("NOTBEFORE"), rs.getTimestamp("NOTAFTER"), rs.getString("CERT"), rs.getString("CERTHASH"))
						: new CertSet(rs.getInt("CERTID"), name, type, rs.getInt("STATUS"), rs.getString("CN"),
								rs.getTimestamp("NOTBEFORE"), rs.getTimestamp("NOTAFTER"), rs.getString("CERT"), rs.getString("CERTHASH"),
								rs.getString("ROOTCERT"));
				certmngr.put(name, cs);
			} catch (FSCryptException e) {
				logger.error("CERT row skipped: " + name, e);
			}
		}
		rs.close();
		keysetmngr.putAll(VAKeySetLoader.getInstance().loadKeySet());

		rs = stmt.executeQuery("select k.KPNAME, k.KPMODE, c.CRLID, c.CRLNAME, c.URL, c.UPDATETIME, c.UPDATEFREQ "
				+ "from keypair k join CRL c on k.CRLNAME = c.CRLNAME");
		while (rs.next()) {
			// A key pair's KPNAME is looked up as a CERTNAME. A key pair without such a
			// certificate gets no CRL set, and when an issuer subject is already mapped, only the
			// CRL of its first row is kept.
			CertSet issuer = certmngr.getCertByName(rs.getString("KPNAME"));
			if (issuer == null || crlmngr.containsKey(issuer.getSubject())) {
				continue;
			}
			// Key pairs in FEDI verify mode get a FEDICrlSet and all others a plain CrlSet; each
			// set is started before it is stored.
			CrlSet cs = rs.getInt("KPMODE") == VAKeySet.KEYPAIR_MODE_FEDI_VERIFY ? new FEDICrlSet() : new CrlSet();
			cs.init(rs.getInt("CRLID"), rs.getString("CRLNAME"), rs.getString("URL"), (String) Global.get("CRLFolder"),
					rs.getTimestamp("UPDATETIME"), rs.getInt("UPDATEFREQ"));
			cs.start();
			crlmngr.put(issuer.getSubject(), cs);
		}
		rs.close();

		rs = stmt.executeQuery("select ACCOUNT, ISCHECKRA, ISVALIDUSER, ISSAVETRANSLOG, ISCHECKCRL from APSET");
		while (rs.next()) {
			// A flag is true only when its column holds 1, so any other value, 0 included, makes
			// it false; when an ACCOUNT repeats, the last row is kept.
			apmngr.put(rs.getString("ACCOUNT"), new APSet(rs.getInt("ISCHECKRA") == 1, rs.getInt("ISVALIDUSER") == 1,
					rs.getInt("ISSAVETRANSLOG") == 1, rs.getInt("ISCHECKCRL") == 1));
		}
		rs.close();
		stmt.close();
	}

	/** Stops the CRL threads. */
	public void release() {
		// Only the CRL sets are released; the certificate, key set and AP maps are left as they
		// are.
		for (CrlSet cs : crlmngr.values()) {
			cs.release();
		}
	}
}
