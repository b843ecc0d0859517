// Stand-in for the maker's servlet utilities: a CRL kept by its own thread. It fetches the CRL
// from its URL (file: or http:), stores it as <CRL folder>/<name>_<id>.crl and keeps the revoked
// serials, as upper-case hex of their bytes (as FSParseCert writes a serial; a subclass may key them
// otherwise in revoked), for isExist. A CRL, fetched or imported, is taken only when the CA whose
// key-pair row names it (CERT.CERT of KPNAME) issued and signed it; the stored CRL is read at start,
// and a fetched one older than it is dropped.
package com.fenmedor.servlet.util;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.pyramid.Global;
import com.fenmedor.util.db.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CrlSet implements Runnable {
	private static Logger logger = Logger.getLogger(CrlSet.class);

	protected volatile Thread blinker;
	protected boolean isUpdated;
	protected Map crlSet;
	protected int id;
	protected String name;
	protected String url;
	protected String path;
	protected String filenameCRL = "";
	protected Date dateNextUpdate;
	protected Date updateTime;
	protected int updateFreq;
	protected Date nextUpdateTime;
	protected int waitTime = 30000;

	public void init(int id, String name, String url, String path, Date updateTime, int updateFreq) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.path = path;
		this.updateTime = updateTime;
		this.updateFreq = updateFreq;
	}

	public void start() {
		Thread t = new Thread(this, "CRL " + name);
		t.setDaemon(true);
		blinker = t;
		t.start();
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		blinker = thisThread;
		crlSet = Collections.synchronizedMap(new HashMap());
		filenameCRL = Global.getContext().getRealPath(path) + File.separator + name + "_" + id + ".crl";
		if (new File(filenameCRL).exists()) {
			isUpdated = rebuildCRLSet();
		}
		while (blinker == thisThread) {
			try {
				long sleep;
				try {
					fetchCRL(url);
					isUpdated = rebuildCRLSet();
					waitTime = 30000;
					sleep = nextUpdateTime == null ? 20 * 60000L : Math.max(1000L, nextUpdateTime.getTime() - System.currentTimeMillis());
				} catch (FSCryptException e) {
					logger.error("Failed to download CRL. CRLNAME: " + name, e);
					waitTime = Math.min(waitTime * 2, 86400000);
					sleep = waitTime;
				}
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void fetchCRL(String crlURL) throws FSCryptException {
		try (InputStream in = new URL(crlURL).openStream()) {
			byte[] der = transCRLFromPEMToDer(readAll(in));
			if (!verifyCRL(der)) {
				throw new FSCryptException(66552, "CRL format error, or not signed by its CA. " + crlURL);
			}
			if (!storedIsNewer(der)) {
				storeCRL(crlURL, der);
			}
		} catch (java.io.IOException e) {
			throw new FSCryptException(66551, "Fail to fetch CRL. " + crlURL + " " + e);
		}
	}

	protected boolean verifyCRL(byte[] crldata) {
		try {
			X509CRL crl = parse(crldata);
			PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(
					"select c.CERT from keypair k join CERT c on c.CERTNAME = k.KPNAME where k.CRLNAME = ?");
			try {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(new PEMReader(rs.getString(1)).getEncoded()));
					if (ca.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
						crl.verify(ca.getPublicKey());
						return true;
					}
				}
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			logger.warn(name + " CRL refused. " + e);
		}
		return false;
	}

	/** Whether the stored CRL (an imported one, say) was issued after this one. */
	private boolean storedIsNewer(byte[] der) {
		try {
			return parse(Files.readAllBytes(new File(filenameCRL).toPath())).getThisUpdate().after(parse(der).getThisUpdate());
		} catch (Exception e) {
			return false;
		}
	}

	protected void storeCRL(String crlURL, byte[] dercrl) throws FSCryptException {
		try {
			File f = new File(filenameCRL);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), dercrl);
		} catch (Exception e) {
			throw new FSCryptException(66551, "Fail to store CRL from " + crlURL + " in " + filenameCRL);
		}
	}

	/** PEM text becomes DER; DER is given back as it is. */
	protected byte[] transCRLFromPEMToDer(byte[] crl) throws FSCryptException {
		String text = new String(crl, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (!text.contains("-----BEGIN")) {
			return crl;
		}
		try {
			return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").trim());
		} catch (IllegalArgumentException e) {
			throw new FSCryptException(66552, "CRL PEM format error. CRLNAME: " + name);
		}
	}

	public boolean rebuildCRLSet() {
		try {
			byte[] der = Files.readAllBytes(new File(filenameCRL).toPath());
			X509CRL crl = parse(der);
			if (!verifyCRL(der)) {
				return false;
			}
			crlSet = revoked(der, new HashMap());
			nextUpdateTime = crl.getNextUpdate();
			return true;
		} catch (Exception e) {
			logger.error(name + " CRL file parsing error.", e);
			return false;
		}
	}

	/**
	 * Stores a DER CRL of this set's CA as the set's CRL file and rebuilds the list from it, as the
	 * set's own rebuildCRLSet does; a delta CRL's serials are added to the list instead.
	 */
	public void importCRL(byte[] der, boolean delta) throws FSCryptException {
		if (!verifyCRL(der)) {
			throw new FSCryptException(66552, "CRL format error, or not issued or not signed by the CA of " + name);
		} else if (!delta) {
			storeCRL("importcrl", der);
			rebuildCRLSet();
			return;
		}
		Map set = crlSet;
		try {
			crlSet = revoked(der, set != null ? new HashMap(set) : new HashMap());
		} catch (Exception e) {
			throw new FSCryptException(66552, "CRL format error. CRLNAME: " + name + " " + e);
		}
	}

	public String getName() {
		return name;
	}

	/** Adds the serials a DER CRL revokes to set, keyed as isExist is asked. */
	protected Map revoked(byte[] der, Map set) throws Exception {
		X509CRL crl = parse(der);
		if (crl.getRevokedCertificates() != null) {
			for (X509CRLEntry e : crl.getRevokedCertificates()) {
				set.put(new CRLEntry(hex(e.getSerialNumber().toByteArray()).getBytes()), "");
			}
		}
		return Collections.synchronizedMap(set);
	}

	public void release() {
		Thread t = blinker;
		blinker = null;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isExist(byte[] serial) {
		Map set = crlSet;
		return set != null && set.containsKey(new CRLEntry(serial));
	}

	private static X509CRL parse(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
