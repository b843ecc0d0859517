package com.fenmedor.va.util;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.va.stub.ErrorCode;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * One row of the CERT table, with the subject and issuer of its certificate parsed once. The
 * subject is written as FSParseCert writes it, so it is the name key sets are looked up by.
 */
public class CertSet {
	private static Logger logger = Logger.getLogger(CertSet.class);

	protected int id;
	protected String name;
	protected int type;
	protected int status;
	protected String cn;
	protected Date notBefore;
	protected Date notAfter;
	protected String certpem;
	protected String certhash;
	protected String rootcertpem;
	protected String subject;
	protected String issuer;

	protected CertSet() {
	}

	public CertSet(int id, String name, int type, int status, String cn,
			Date notBefore, Date notAfter, String certpem, String certhash,
			String rootcertpem) throws FSCryptException {
		this.id = id;
		this.name = name;
		this.type = type;
		this.status = status;
		this.cn = cn;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.certpem = certpem;
		this.certhash = certhash;
		this.rootcertpem = rootcertpem;
		try {
			FSParseCert fspc = new FSParseCert(certpem);
			this.subject = fspc.subject;
			this.issuer = fspc.issuer;
		} catch (Exception e) {
			logger.error("Certificate decode error. CERTNAME: " + name, e);
			throw new FSCryptException(ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR,
					"Certificate decode error. CERT is not correct. CERTNAME: " + name);
		}
	}

	public String getCertPEM() {
		return certpem;
	}

	public String getRootCertPEM() {
		return rootcertpem;
	}

	public String getSubject() {
		return subject;
	}
}
