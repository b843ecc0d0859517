// Stand-in for the maker's jpki library: a PKCS#7 (CMS) SignedData read from DER. Hands on to BouncyCastle's CMS.
package com.fenmedor.jpki.pkcs7;

import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.x509.X509Certificate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class PKCS7 {
	private final CMSSignedData signedData;

	public PKCS7(byte[] der) throws ASN1ParseException {
		try {
			signedData = new CMSSignedData(der);
		} catch (CMSException e) {
			throw new ASN1ParseException("Not a PKCS#7 SignedData: " + e.getMessage(), -1);
		}
	}

	/** The certificate of signer i, found among the certificates the message carries. */
	public X509Certificate getSignerCertificate(int i) throws ASN1ParseException, IOException {
		SignerInformation signer = (SignerInformation) new ArrayList<Object>(signedData.getSignerInfos().getSigners()).get(i);
		Collection<?> certs = signedData.getCertificates().getMatches(signer.getSID());
		if (certs.isEmpty())
			throw new ASN1ParseException("The message does not carry the signer's certificate", -1);
		return new X509Certificate(((X509CertificateHolder) certs.iterator().next()).getEncoded());
	}
}
