/*
 * Builds the in-memory map of key sets from the keypair table. Rows are read in KPID order. For
 * modes 41, 42, 43 and 45, the certificate and root PEMs are fetched from the context's certmngr
 * by the row's name, and a key set is built and stored under a key. Rows of other modes, or with
 * no matching certificate, add nothing. PRILABEL, CERTLABEL and PRIPEM are read but not used, and
 * the statement is closed even when the query fails.
 */
package com.fenmedor.va.util;

import com.fenmedor.pyramid.Global;
import com.fenmedor.servlet.util.AbstractKeySet;
import com.fenmedor.servlet.util.FileKeySet;
import com.fenmedor.servlet.util.KeySetLoader;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.va.VAServletObjectContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class VAKeySetLoader implements KeySetLoader {

    private static Logger logger = Logger.getLogger(VAKeySetLoader.class);
    /**
     * One shared loader, created when the class loads; getInstance always returns it.
     */
    private static VAKeySetLoader instance = new VAKeySetLoader();

    public static VAKeySetLoader getInstance() {
        return instance;
    }

    public HashMap loadKeySet() throws SQLException {
        // Raw map from a key string to an AbstractKeySet. Keys are certificate subjects, except
        // for mode 43, which uses the row name.
        HashMap mapKeySetByName = new HashMap();
        Statement stmt = DatabaseManager.getStatement();
        try {
            ResultSet rs = stmt.executeQuery("select KPID, KPNAME, KPMODE, PRILABEL, CERTLABEL, PRIPEM, CERTPEM, " + "ROOTCERTPEM, CRLNAME, OCSPNAME, STATE from keypair order by KPID");
            while (rs.next()) {
                int id = rs.getInt("KPID");
                String name = rs.getString("KPNAME");
                int mode = rs.getInt("KPMODE");
                rs.getString("PRILABEL");
                rs.getString("CERTLABEL");
                rs.getString("PRIPEM");
                String certpem = rs.getString("CERTPEM");
                String rootcertpem = rs.getString("ROOTCERTPEM");
                String crlName = rs.getString("CRLNAME");
                String ocspName = rs.getString("OCSPNAME");
                int state = rs.getInt("STATE");
                AbstractKeySet ks = null;
                // The PEMs come from certmngr and replace the database columns. Rows
                // whose certificate is not found are skipped.
                if (mode == 41) {
                    CertSet cert = ((VAServletObjectContext) Global.getContext()).certmngr.getCertByName(name);
                    if (cert == null) {
                        continue;
                    }
                    certpem = cert.getCertPEM();
                    rootcertpem = cert.getRootCertPEM();
                    ks = new VAKeySet(id, name, mode, null, certpem, rootcertpem, crlName, ocspName, state);
                    // 以憑證 subject 作 key, 以方便尋找合適KeySet object
                    String key = cert.getSubject();
                    // A second mode 41 row with the same subject is stored under the subject plus
                    // "1", so subjects "CN=A" then "CN=A" give the keys "CN=A" and "CN=A1".
                    if (mapKeySetByName.containsKey(key)) {
                        key += "1";
                    }
                    mapKeySetByName.put(key, ks);
                    logger.debug(key + " is added into KeySetManarger.");
                }
                else if (mode == 42) {
                    CertSet cert = ((VAServletObjectContext) Global.getContext()).certmngr.getCertByName(name);
                    if (cert == null) {
                        continue;
                    }
                    certpem = cert.getCertPEM();
                    rootcertpem = cert.getRootCertPEM();
                    // Modes 42 and 43 build plain FileKeySets with no CRL or OCSP name. A later
                    // row with the same key replaces the earlier one, so the higher KPID wins.
                    ks = new FileKeySet(id, name, mode, null, certpem, rootcertpem, null, null, state);
                    mapKeySetByName.put(cert.getSubject(), ks);
                } else if (mode == 43) {
                    CertSet cert = ((VAServletObjectContext) Global.getContext()).certmngr.getCertByName(name);
                    if (cert == null) {
                        continue;
                    }
                    certpem = cert.getCertPEM();
                    rootcertpem = cert.getRootCertPEM();
                    ks = new FileKeySet(id, name, mode, null, certpem, rootcertpem, null, null, state);
                    mapKeySetByName.put(name, ks);
                }
                else if (mode == VAKeySet.KEYPAIR_MODE_FEDI_VERIFY) {
                    CertSet cert = ((VAServletObjectContext) Global.getContext()).certmngr.getCertByName(name);
                    if (cert == null) {
                        continue;
                    }
                    // Like mode 41, mode 45 keeps the CRL and OCSP names and builds a VAKeySet,
                    // but a repeated subject replaces the earlier entry instead of getting a
                    // suffix.
                    ks = new VAKeySet(id, name, mode, null, cert.getCertPEM(), cert.getRootCertPEM(), crlName, ocspName, state);
                    mapKeySetByName.put(cert.getSubject(), ks);
                }
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return mapKeySetByName;
    }
}
