// Stand-in for the third-party FEDI CRL library: a FEDI CRL is an X.509 CRL (PEM when fetched) signed with the
// FEDI CA's key, whose certificate is a FEDI certificate store. Hands on to the JDK's X509CRL and BouncyCastle.
package eoi.common;

import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.fedi.FEDICertStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Base64;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class RevokeCert {
	private X509CRL crl;
	private Iterator<? extends X509CRLEntry> rows;
	private X509CRLEntry row;
	private String errorMsg = "";

	public RevokeCert() {
	}

	public RevokeCert(byte[] crlData) throws GeneralSecurityException {
		crl = parse(crlData);
	}

	private static X509CRL parse(byte[] crlData) throws GeneralSecurityException {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData));
	}

	/** Reads the CRL at url (file: or http:); returns it as PEM text when its issuer's O and CN are the ones given. */
	public String getCRL(String url, String issuerO, String issuerCN) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new URL(url).openStream();
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					bytes.write(buf, 0, n);
			} finally {
				in.close();
			}
			X509CRL got = parse(bytes.toByteArray());
			X500Name issuer = X500Name.getInstance(got.getIssuerX500Principal().getEncoded());
			String o = first(issuer, BCStyle.O), cn = first(issuer, BCStyle.CN);
			if (!String.valueOf(issuerO).equals(o) || !String.valueOf(issuerCN).equals(cn)) {
				errorMsg = "CRL issuer O=" + o + ", CN=" + cn + " is not O=" + issuerO + ", CN=" + issuerCN;
				return null;
			}
			return "-----BEGIN X509 CRL-----\n" + Base64.getMimeEncoder().encodeToString(got.getEncoded()) + "\n-----END X509 CRL-----\n";
		} catch (Exception e) {
			errorMsg = "Cannot read the CRL at " + url + ": " + e;
			return null;
		}
	}

	private static String first(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/** True when one of the keys in the FEDI CA certificate store verifies the CRL's signature. */
	public boolean verify(byte[] caCertStore) throws ASN1ParseException {
		FEDICertStore store = new FEDICertStore(caCertStore);
		for (int i = 0; i < store.getCertCount(); i++) {
			try {
				crl.verify(store.getCert(i).certInfo.pubkey.getPublicKey());
				return true;
			} catch (GeneralSecurityException e) {
				errorMsg = "CRL signature: " + e.getMessage();
			}
		}
		return false;
	}

	/** Moves to the next revoked entry; false when there is none. */
	public boolean nextRowHex() {
		if (rows == null)
			rows = crl.getRevokedCertificates() == null ? null : crl.getRevokedCertificates().iterator();
		row = rows != null && rows.hasNext() ? rows.next() : null;
		return row != null;
	}

	/** The current entry's serial number in decimal. */
	public String getCSN() {
		return row.getSerialNumber().toString();
	}
}
