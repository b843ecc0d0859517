/*
 * Builds a certificate-set entry from stored CA fields and fills subject and issuer by parsing the
 * PEM as a FEDI certificate. A parse failure is logged and rethrown as an FSCryptException with
 * the certificate-format error code, so no entry is built from an unreadable certificate.
 */
package com.fenmedor.va.fedi;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.va.stub.ErrorCode;
import com.fenmedor.va.util.CertSet;

import java.util.Date;

import org.apache.log4j.Logger;

public class FEDICertSet extends CertSet {
	private static Logger logger = Logger.getLogger(FEDICertSet.class);

	public FEDICertSet(int id, String name, int type, int status, String cn,
			Date notBefore, Date notAfter, String certpem, String certhash)
			throws FSCryptException {
		this.id = id;
		this.name = name;
		this.type = type;
		this.status = status;
		this.cn = cn;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.certpem = certpem;
		this.certhash = certhash;

		// get subject and issuer.
		try {
			// Subject and issuer come from the parsed certificate, not from the cn argument.
			FSParseFEDICert fspc = new FSParseFEDICert(certpem);
			this.subject = fspc.subject;
			this.issuer = fspc.issuer;
		} catch (Exception e) {

			logger.error(new StringBuffer()
					.append("66520Certificate decode error. CERT is not correct. CERTNAME: ")
					.append(name).toString(), e);
			throw new FSCryptException(ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR,
					new StringBuffer().append(
							"Certificate decode error. CERT is not correct. CERTNAME: ")
							.append(name).toString());
		}
		logger.debug(new StringBuffer().append("the cert issuer=")
				.append(this.issuer).append(", subject=").append(this.subject)
				.toString());
	}
}
