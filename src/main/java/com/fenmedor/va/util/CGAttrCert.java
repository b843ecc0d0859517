/*
 * Checks that an attribute certificate, carried in a PKCS#7 ContentInfo next to a primary X.509
 * certificate, authorizes a given secondary certificate, and reads the access list it carries. The
 * constructor parses the structure once into attCert and primary. The getters read fields of
 * attCert's info block. verify matches those fields against the primary and secondary
 * certificates, then checks the signature with the primary's public key. Failures return false and
 * leave a message in ErrMsg, and the access list is cached in lstAP on first use.
 */
package com.fenmedor.va.util;

import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.io.FileUtils;
import com.fenmedor.util.tools.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * 附卡憑證授權驗證模組
 */
public class CGAttrCert {
	/**
	 * Set by the constructor; every getter and every verify step reads from it.
	 */
	private AttributeCertificate attCert;

	/**
	 * Primary certificate embedded beside the attribute certificate; verify uses it when no
	 * primary PEM is passed, and it stays null if none was decoded.
	 */
	private X509Certificate primary;

	/**
	 * Reason for the last false result of verify; only the constructor resets it to null, so read
	 * it right after a false result.
	 */
	private String ErrMsg;
	
	/**
	 * Cache of trimmed access entries, null until GetAPList first runs and never rebuilt after
	 * that.
	 */
	private ArrayList lstAP = null;

	/**
	 * Expects the ContentInfo content to be a sequence whose fourth item is a tagged object
	 * wrapping a sequence: the primary certificate at index 0 and the attribute certificate at
	 * index 1. Any other shape fails with a cast or index exception.
	 */
	public CGAttrCert(InputStream is) throws IOException, CertificateException {
		ErrMsg = null;
		ASN1InputStream asis = new ASN1InputStream(is);
		ContentInfo ci = ContentInfo.getInstance(asis.readObject());
		ASN1Sequence seq = (ASN1Sequence) ci.getContent();
		DERTaggedObject to = (DERTaggedObject) seq.getObjectAt(3);
		seq = (ASN1Sequence) to.getObject();
		attCert = AttributeCertificate.getInstance(seq.getObjectAt(1));
		X509CertificateStructure priCert = X509CertificateStructure
				.getInstance(seq.getObjectAt(0));
		if (priCert != null) {
			// The structure is re-encoded and parsed by the JCA factory so the verify steps can
			// use X509Certificate methods such as getSerialNumber and the public key.
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			primary = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(priCert
							.getEncoded()));
		}
	}
	/**
	 * Takes the Base64 text of the same ContentInfo and decodes it before parsing.
	 */
	public CGAttrCert(String AttriCert) throws IOException, CertificateException {
		this(new ByteArrayInputStream(Base64Utils.decode(AttriCert)));
	}

	/**
	 * Uses only the first general name of the holder's base certificate ID and renders it reversed
	 * with RFC 2253 symbols, the form verify compares with getName() output.
	 */
	public String getHolderIssuer() {
		GeneralName[] name = attCert.getAcinfo().getHolder()
				.getBaseCertificateID().getIssuer().getNames();
		X509Name dn = X509Name.getInstance(name[0].getName());
		return dn.toString(true, X509Name.RFC2253Symbols);
	}

	/**
	 * getPositiveValue reads the encoded bytes as unsigned, so a serial whose top bit is set still
	 * comes out positive.
	 */
	public BigInteger getHolderSerialNumber() {
		return attCert.getAcinfo().getHolder().getBaseCertificateID()
				.getSerial().getPositiveValue();
	}

	/**
	 * Returns null when the V2Form carries no issuer name, which makes verify fall back to the
	 * issuer's base certificate ID.
	 */
	public String getIssuerDn() {
		V2Form v2f = V2Form.getInstance(attCert.getAcinfo().getIssuer()
				.getIssuer());
		if (v2f.getIssuerName() == null)
			return null;
		GeneralName[] name = v2f.getIssuerName().getNames();
		X509Name dn = X509Name.getInstance(name[0].getName());
		return dn.toString(true, X509Name.RFC2253Symbols);
	}

	/**
	 * Reads the V2Form's base certificate ID, which names the issuer by its issuing CA and serial
	 * rather than by its own DN; returns null when that ID is absent.
	 */
	public String getIssuerIssuer() {
		V2Form v2f = V2Form.getInstance(attCert.getAcinfo().getIssuer()
				.getIssuer());
		IssuerSerial iasn = v2f.getBaseCertificateID();
		if (iasn == null)
			return null;

		GeneralName gn = iasn.getIssuer().getNames()[0];
		X509Name dn = X509Name.getInstance(gn.getName());
		return dn.toString(true, X509Name.RFC2253Symbols);
	}

	public BigInteger getIssuerSerial() {
		V2Form v2f = V2Form.getInstance(attCert.getAcinfo().getIssuer()
				.getIssuer());
		IssuerSerial iasn = v2f.getBaseCertificateID();
		if (iasn == null)
			return null;
		return iasn.getSerial().getPositiveValue();
	}

	public String getSignatureID() {
		return attCert.getAcinfo().getSignature().getObjectId().getId();
	}

	public BigInteger getSerialNumber() {
		return attCert.getAcinfo().getSerialNumber().getValue();
	}

	public Date getNotBefore() throws ParseException {

		return attCert.getAcinfo().getAttrCertValidityPeriod()
				.getNotBeforeTime().getDate();
	}

	public Date getNotAfter() throws ParseException {
		return attCert.getAcinfo().getAttrCertValidityPeriod()
				.getNotAfterTime().getDate();
	}
	
	/**
	 * Exact, case-sensitive match after trimming the argument; a null url throws
	 * NullPointerException.
	 */
	public boolean checkAPList(String url){
		if(lstAP == null)
			GetAPList();
		return lstAP.contains(url.trim());
	}
	
	/**
	 * Collects the UTF8 strings from each attribute whose type equals the given OID, in order and
	 * keeping duplicates. It returns a new array, or null rather than an empty array when none
	 * were found.
	 */
	public String[] GetAPList(){
		String[] aplist = null;
		if(lstAP == null){
			lstAP = new ArrayList();
			Enumeration emu = attCert.getAcinfo().getAttributes().getObjects();
			while(emu.hasMoreElements()){
				Attribute att = Attribute.getInstance(emu.nextElement());
				if(att.getAttrType().getId().compareTo("2.16.886.1.100.2.501")==0){
					ASN1Set dst = att.getAttrValues();
	    			// Only the first value of each matching attribute is read; it must be a
	    			// sequence of UTF8 strings, each trimmed before storing.
	    			ASN1Sequence aseq2 = DERSequence.getInstance(dst.getObjectAt(0)); 
	    			for(int i=0;i<aseq2.size();i++){
	    				DERUTF8String dutf = DERUTF8String.getInstance(aseq2.getObjectAt(i));
	    				lstAP.add(dutf.getString().trim());
	    			}
				}
			}
		}
		
		if(lstAP != null && lstAP.size()>0){
			aplist = new String[lstAP.size()];
			for(int i=0;i<lstAP.size();i++){
				aplist[i] = (String)lstAP.get(i);
			}
		}
		
		return aplist;
	}


	/**
	 * OID of the outer signature algorithm, passed to Signature.getInstance as the algorithm name.
	 */
	private String getSignatureAlgorithmID() {
		return attCert.getSignatureAlgorithm().getObjectId().getId();
	}

	public String getErrorMsg() {
		return ErrMsg;
	}

	/**
	 * With a blank PriCert the primary embedded in the structure is used, otherwise the given PEM
	 * primary. Every exception becomes a false result with its message in ErrMsg.
	 */
	public boolean verify(String SecCert, String PriCert) {
		if (StringUtils.isBlank(SecCert)) {
			ErrMsg = "副卡憑證不得為空值";
			return false;
		}

		PEMReader secpem = null;
		try {
			secpem = new PEMReader(SecCert);
		} catch (Exception e) {
			ErrMsg = e.getMessage();
			return false;
		}

		if (StringUtils.isBlank(PriCert)) {
			try {
				if (verify(secpem.getEncoded()))
					return true;
				else
					return false;
			} catch (Exception e) {
				ErrMsg = e.getMessage();
				return false;
			}
		}
		PEMReader priPem = null;
		try {
			priPem = new PEMReader(PriCert);
		} catch (Exception e) {
			ErrMsg = e.getMessage();
			return false;
		}

		try {
			if (verify(priPem.getEncoded(), secpem.getEncoded()))
				return true;
			else
				return false;
		} catch (Exception e) {
			ErrMsg = e.getMessage();
			return false;
		}
	}

	private boolean verify(byte[] SecCert) throws CertificateException,
			IOException, SignatureException, ParseException,
			NoSuchAlgorithmException, InvalidKeyException {
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate secondary = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(SecCert));
		if (primary == null)
			throw new CertificateException("Can't find primary certificate");
		return verify(primary, secondary);
	}

	private boolean verify(byte[] primaryCert, byte[] secondaryCert)
			throws CertificateException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException, ParseException,
			IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate pri = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(primaryCert));
		X509Certificate sec = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(secondaryCert));
		return verify(pri, sec);
	}

	private boolean verify(X509Certificate primaryCert,
			X509Certificate secondaryCert) throws SignatureException,
			ParseException, IOException, NoSuchAlgorithmException,
			InvalidKeyException {
		// The issuer check takes one of two forms: by DN when the V2Form names the issuer,
		// otherwise by the issuer and serial from the V2Form's base certificate ID.
		String issuerDn = getIssuerDn();
		if (issuerDn != null) {
			if (issuerDn.compareToIgnoreCase(primaryCert
					.getSubjectX500Principal().toString().replaceAll(" ?([,+]) ", "$1")
					.replaceAll("SERIALNUMBER", "2.5.4.5")) != 0) {
				ErrMsg = "授權證IssuerDN與正卡憑證SubjectDN不一致";
				return false;
			}
		} else {
			if (getIssuerIssuer() == null) {
				ErrMsg = "授權證IssuerDN為空白";
				return false;
			}
			if (getIssuerIssuer().compareToIgnoreCase(
					primaryCert.getIssuerX500Principal().getName()) != 0) {
				ErrMsg = "授權證Issuer與正卡憑證SubjectDN不一致";
				return false;
			}
			if (getIssuerSerial().compareTo(primaryCert.getSerialNumber()) != 0) {
				ErrMsg = "授權證Serial與正卡憑證Serial不一致";
				return false;
			}
		}

		// Binds the attribute certificate to the secondary by issuer and serial, then requires
		// primary and secondary to share subject and issuer DNs.
		String holderissuer = getHolderIssuer();
		if (holderissuer != null) {
			if (holderissuer.compareToIgnoreCase(secondaryCert
					.getIssuerX500Principal().getName()) != 0) {
				ErrMsg = "授權證HolderIssuer與附卡憑證IssuerDN不一致";
				return false;
			}
			if (getHolderSerialNumber().compareTo(secondaryCert.getSerialNumber()) != 0) {
				ErrMsg = "授權證HolderSN與附卡憑證序號不一致";
				return false;
			}

			if (primaryCert
					.getSubjectX500Principal()
					.getName()
					.compareToIgnoreCase(
							secondaryCert.getSubjectX500Principal().getName()) != 0) {
				ErrMsg = "正附卡憑證的SubjectDN不一致";
				return false;
			}
			if (primaryCert
					.getIssuerX500Principal()
					.getName()
					.compareToIgnoreCase(
							secondaryCert.getIssuerX500Principal().getName()) != 0) {
				ErrMsg = "正附卡憑證的IssuerDN不一致";
				return false;
			}

			// Both validity windows are checked against the same instant; a bound equal to now
			// passes, since only after and before fail.
			Date now = new Date();
			if (getNotBefore().after(now) || getNotAfter().before(now)) {
				ErrMsg = "授權證已過期";
				return false;
			}
			if (primaryCert.getNotBefore().after(now) || primaryCert.getNotAfter().before(now)) {
				ErrMsg = "正卡憑證已過期";
				return false;
			}
			// The signature covers the DER encoding of the info block and is checked with the
			// primary's public key, so it verifies only if made with the primary's private key.
			Signature sig = null;
			sig = Signature.getInstance(getSignatureAlgorithmID());
			sig.initVerify(primaryCert);
			sig.update(attCert.getAcinfo().getEncoded());
			return sig.verify(attCert.getSignatureValue().getBytes());
		} else {
			ErrMsg = "授權證HolderIssuer為空白";
			return false;
		}
	}

	/**
	 * Sample run: verifies a secondary against the embedded primary, prints the access list twice
	 * so the second call reads the cache, and checks one URL.
	 */
	public static void main(String[] args) throws IOException, CertificateException {
        String path2 = "E:\\temp\\AC_cert\\attCert.cer";
        String path = "E:\\temp\\AC_cert\\secCert.cer";
        
        String atcert = FileUtils.readFileToString(path2);
        String seccert = FileUtils.readFileToString(path);
        CGAttrCert a = new CGAttrCert(atcert);
        if(!a.verify(seccert, null)){
        	System.out.println(a.getErrorMsg());
        }
        
        String[] aplst = a.GetAPList();
        for(int i=0;i<aplst.length;i++){
        	System.out.println("aplst-->"+aplst[i]);
        }
        System.out.println("----------");
        
        aplst = a.GetAPList();
        for(int i=0;i<aplst.length;i++){
        	System.out.println("aplst-->"+aplst[i]);
        }
        System.out.println("check http://epaper.hinet.net " + a.checkAPList("http://epaper.hinet.net"));
    }
}
