/*
 * Parses a ContentInfo that bundles a primary X.509 certificate with an attribute certificate, and
 * checks a secondary certificate against them. The constructor takes the fourth element of the
 * content sequence, a tagged sequence whose first item is the primary certificate and whose second
 * is the attribute certificate. The getters read issuer, holder, serial number, validity and
 * algorithm fields from the attribute certificate info. verify uses them to match the issuer
 * against the primary certificate and the holder against the secondary certificate, and to match
 * the two certificates' names against each other. It then checks validity dates and the attribute
 * certificate signature under the primary's public key. Failures are reported through ErrMsg, and
 * the AP list is cached in lstAP.
 */
package com.fenmedor.va.stub;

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
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

public class CGAttrCert {
	
	private AttributeCertificate attCert;
	private X509Certificate primary = null;
	/**
	 * Holds the reason for the last failed check; it is cleared only in the constructor, so a
	 * later successful verify leaves an earlier message in place.
	 */
	private String ErrMsg;
	
	/**
	 * Filled on demand by checkAPList, and cleared and refilled by each GetAPListOfAttributeCert
	 * call.
	 */
	private ArrayList lstAP = new ArrayList();
	
	public CGAttrCert(InputStream is) throws IOException, CertificateException  {
	    ErrMsg = null;
		ASN1InputStream asis = new ASN1InputStream(is);
		ContentInfo ci=ContentInfo.getInstance(asis.readObject());
        ASN1Sequence seq = (ASN1Sequence)ci.getContent();
        // Element 3 must be a tagged object wrapping a sequence; any other structure makes the
        // cast throw ClassCastException out of the constructor.
        DERTaggedObject to = (DERTaggedObject)seq.getObjectAt(3);
        seq = (ASN1Sequence)to.getObject();
        this.attCert =AttributeCertificate.getInstance(seq.getObjectAt(1));
        X509CertificateStructure priCert = X509CertificateStructure.getInstance (seq.getObjectAt(0));
        if(priCert != null){
		    // The primary certificate is re-encoded and parsed by CertificateFactory so that it
		    // becomes a JCA X509Certificate, which Signature.initVerify can take later.
		    CertificateFactory cf = CertificateFactory.getInstance("X509");
		    this.primary = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(priCert.getEncoded()));
	    }			
    }
	
	public CGAttrCert(String AttriCert) throws IOException, CertificateException {
		// Base64-decodes the text and hands the bytes to the stream constructor.
		this( new ByteArrayInputStream(Base64Utils.decode(AttriCert)));
	}
	
    // 取得 Holder Issuer(secondary issuer)
	public String getHolderIssuer()  {
        // Only the first GeneralName is used. It is printed in reversed order with RFC 2253
        // symbols so it can be compared with X500Principal.getName() output in verify.
        GeneralName[] name = this.attCert.getAcinfo().getHolder().getBaseCertificateID().getIssuer().getNames();
        X509Name dn = X509Name.getInstance(name[0].getName());
        return dn.toString(true, X509Name.RFC2253Symbols);
	}
	
	public BigInteger getHolderSerialNumber()  {
	    // getPositiveValue reads the serial as unsigned, so it compares correctly with
	    // X509Certificate.getSerialNumber().
	    return this.attCert.getAcinfo().getHolder().getBaseCertificateID().getSerial().getPositiveValue();
	}
	
	// 取得 Issuer(主要發卡機構或單位)名稱
	public String getIssuerDn() {
		// The issuer is read as a V2Form, where issuerName and baseCertificateID are optional
		// fields. verify uses issuerName when present and otherwise falls back to the base
		// certificate ID.
		V2Form v2f = V2Form.getInstance(this.attCert.getAcinfo().getIssuer().getIssuer());
		if(v2f.getIssuerName() == null){ //若不為就是BaseCertificateID
			return null;
		}
	    GeneralName[] name = v2f.getIssuerName().getNames();
	    X509Name dn = X509Name.getInstance(name[0].getName());
	    return dn.toString(true, X509Name.RFC2253Symbols);
	}
	
	 public String getIssuerIssuer() {
		V2Form v2f = V2Form.getInstance(this.attCert.getAcinfo().getIssuer().getIssuer());
		// A null result here tells verify that the issuer-serial form is absent.
		IssuerSerial iasn = v2f.getBaseCertificateID();
		if(iasn==null){
			return null;
		}
		GeneralName gn = iasn.getIssuer().getNames()[0];
		X509Name dn = X509Name.getInstance(gn.getName());
	    return dn.toString(true, X509Name.RFC2253Symbols);
	}
	 
	 public BigInteger getIssuerSerial(){
		V2Form v2f = V2Form.getInstance(this.attCert.getAcinfo().getIssuer().getIssuer());
		IssuerSerial iasn = v2f.getBaseCertificateID();
		if(iasn==null){
			return null;
		}
	    return iasn.getSerial().getPositiveValue();
	 }
	 
	 public String getSignatureID(){
	     return this.attCert.getAcinfo().getSignature().getObjectId().getId();
	 }
	
	 // 取得授權證號
	 public BigInteger getSerialNumber() {
		 return this.attCert.getAcinfo().getSerialNumber().getValue();
	 }
	
	 public Date getNotBefore() throws ParseException {
        return this.attCert.getAcinfo().getAttrCertValidityPeriod().getNotBeforeTime().getDate();
	 }
	
	 public Date getNotAfter() throws ParseException {
		 return this.attCert.getAcinfo().getAttrCertValidityPeriod().getNotAfterTime().getDate();
	 }
	
	 // 檢查欲查 AP 是否存在於授權碼之 AP list 中
	 public boolean checkAPList(String APUrl) {
		// The list is rebuilt whenever it is empty, so a certificate with no AP entries is parsed
		// again on every call.
		if(this.lstAP == null || this.lstAP.isEmpty()){
			this.GetAPListOfAttributeCert();
		}
		// The lookup is an exact, case-sensitive equals against each stored string.
		return this.lstAP.contains(APUrl);
	 }
	 
	 // 將授權證中 AP list 取出
     public String[] GetAPListOfAttributeCert() {
        String[] aplist = null;
        this.lstAP.clear();
        Enumeration emu = this.attCert.getAcinfo().getAttributes().getObjects();
        while(emu.hasMoreElements()){
        	Attribute att = Attribute.getInstance(emu.nextElement());
        	// Only attributes whose type OID equals this constant are read. The first value of
        	// each is taken as a sequence of UTF8 strings, and entries from several matching
        	// attributes are appended in order.
        	if(att.getAttrType().getId().compareTo("2.16.886.1.100.2.501")==0){
        	   ASN1Set dst = att.getAttrValues();
        	   ASN1Sequence aseq2 = DERSequence.getInstance(dst.getObjectAt(0));
        	   for(int i = 0 ; i  < aseq2.size() ; i++){
        		   DERUTF8String dutf = DERUTF8String.getInstance(aseq2.getObjectAt(i));
        		   this.lstAP.add(dutf.getString());
        	   }
        	}
        }
 		
 		// When nothing matched, the method returns null rather than an empty array.
 		if (this.lstAP != null && this.lstAP.size() > 0) {
 			aplist = new String[this.lstAP.size()];
 			for(int i = 0 ; i < this.lstAP.size() ; i++){
 				aplist[i]=(String)this.lstAP.get(i);
 			}
 		}
 		return aplist;
	 }
     
     private String getSignatureAlgorithmID(){
    	 return this.attCert.getSignatureAlgorithm().getObjectId().getId();
     }
	 
    public String getErrorMsg() {
    	return ErrMsg;
    }
    
	 /**
	  * 驗證附卡憑證
	  * @param SecCert 附卡憑證
	  * @param PriCert 正卡憑證
	  * @return 是否驗證成功
	  */
	public boolean verify(String SecCert,String PriCert) {
		PEMReader secpem;
		PEMReader pripem;
		// The secondary PEM is checked and parsed before the primary, so a blank or malformed
		// secondary is reported first.
		if(StringUtils.isBlank(SecCert)){
		     ErrMsg = "副卡憑證不得為空值";
	         return false;
		}else{
			try{
	             secpem = new PEMReader(SecCert);
		    }catch(Exception e){
			     ErrMsg = e.getMessage();
			     return false;
		    }
		}
		// When no primary PEM is given, the check falls back to the primary certificate embedded
		// in the attribute certificate bundle.
		if(StringUtils.isBlank(PriCert)){
	        try{
			     if(this.verify(secpem.getEncoded())){
			    	 return true;
			     }
			     return false;
		   }catch(Exception e){
			    ErrMsg = e.getMessage();
			    return false;
		   }
		}else{
			try{
			     pripem = new PEMReader(PriCert);
		    }catch(Exception e){
			     ErrMsg = e.getMessage();
			     return false;
			} 
			try{
		           if(this.verify(pripem.getEncoded(),secpem.getEncoded())){
				        return true;
			       }
			       return false;
			}catch(Exception e){
			         ErrMsg = e.getMessage();
				     return false;
			}
		}
	}
	
	private boolean verify(byte[] SecCert) throws CertificateException, IOException, SignatureException, ParseException, NoSuchAlgorithmException, InvalidKeyException {
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate secondary = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(SecCert));
        // The secondary certificate is parsed first, so a malformed secondary gives its parse
        // error even when no embedded primary exists.
        if (this.primary == null) { //如果原先建構無帶入一張憑證來驗證
            throw new CertificateException("Can't find primary certificate");
        }
        return verify(this.primary,secondary);
	}
	
	/**
	 * 驗證附卡憑證
	 * @param primaryCert 正卡憑證
	 * @param secondaryCert 附卡憑證
	 * @return 是否驗證成功
	 */
	private boolean verify(byte[] primaryCert,byte[] secondaryCert) throws CertificateException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, ParseException, IOException{
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate pri = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(primaryCert));
		X509Certificate sec = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(secondaryCert));
		return verify(pri,sec);
	}
	
	private boolean verify(X509Certificate primaryCert,X509Certificate secondaryCert) throws SignatureException, ParseException, IOException, NoSuchAlgorithmException, InvalidKeyException{
		String issuerDn = this.getIssuerDn();
	    if (issuerDn != null) { //如果有帶入主要發卡機構:格式0: subject of primaryCert
	        // The primary subject is normalised before a case-insensitive compare. The regex
	        // removes a space after each comma or plus, along with an optional space before it, so
	        // "CN=A, O=B" becomes "CN=A,O=B". SERIALNUMBER is written as its OID to match the RFC
	        // 2253 issuer string.
	        if ((issuerDn.compareToIgnoreCase( primaryCert.getSubjectX500Principal().toString().
	                       replaceAll(" ?([,+]) ", "$1").
	                       replaceAll("SERIALNUMBER", "2.5.4.5")) != 0)) {
	        	ErrMsg="授權證IssuerDN與正卡憑證SubjectDN不一致";
	            return false;
	        }
	    }else if (this.getIssuerIssuer() != null){
	    	// In the issuer-serial form, the primary certificate must have the same issuer name
	    	// and the same serial number as the attribute certificate's base certificate ID.
	    	if((this.getIssuerIssuer().compareToIgnoreCase( primaryCert.getIssuerX500Principal().getName())) != 0){
	    		ErrMsg = "授權證Issuer與正卡憑證SubjectDN不一致";
	    		return false;
	    	}
	    	if(this.getIssuerSerial().compareTo(primaryCert.getSerialNumber()) != 0){
	    		ErrMsg = "授權證Serial與正卡憑證Serial不一致";
	    		return false;
	    	}
	    }else if (this.getIssuerDn() == null && this.getIssuerIssuer() == null){
	    	ErrMsg = "授權證IssuerDN為空白";
    		return false;
	    }
	    
        String holderissuer = this.getHolderIssuer();
        if(holderissuer!=null){
		    // The holder must name the secondary certificate by its issuer and serial. The two
		    // certificates must also share both subject and issuer names, all compared
		    // case-insensitively in RFC 2253 form.
		    if((holderissuer.compareToIgnoreCase(secondaryCert.getIssuerX500Principal().getName()))!=0){
		        ErrMsg = "授權證HolderIssuer與附卡憑證IssuerDN不一致";
		        return false;
		    }
		    if(this.getHolderSerialNumber().compareTo(secondaryCert.getSerialNumber())!=0){
		        ErrMsg = "授權證HolderSN與附卡憑證序號不一致";
		        return false;
		    }
		    // 比較正附卡憑證的IssuerDN與SubjectDN
        	if ((primaryCert.getSubjectX500Principal().getName().compareToIgnoreCase(secondaryCert.getSubjectX500Principal().getName()) != 0)) {
        		ErrMsg = "正附卡憑證的SubjectDN不一致";
            	return false;
        	}
        	if ((primaryCert.getIssuerX500Principal().getName().compareToIgnoreCase(secondaryCert.getIssuerX500Principal().getName()) != 0)) {	
        		ErrMsg = "正附卡憑證的IssuerDN不一致";
            	return false;
        	}
        }else{
        	ErrMsg = "授權證HolderIssuer為空白";
        	return false;
        }
		 
        //有效期間
        Date now = new Date();
        // Both date checks use the same instant, and the bounds are inclusive because only
        // after(now) or before(now) fails. The secondary certificate's own dates are not checked
        // here.
        if(this.getNotBefore().after(now) || this.getNotAfter().before(now)){
        	ErrMsg = "授權證已過期";
    		return false;
        }
        if(primaryCert.getNotBefore().after(now) || primaryCert.getNotAfter().before(now)){
        	ErrMsg = "正卡憑證已過期";
    		return false;
        }
        
        Signature sig = null;
        // The algorithm is named by the OID string of the outer signatureAlgorithm. The signed
        // data is the DER encoding of the attribute certificate info.
        sig = Signature.getInstance(this.getSignatureAlgorithmID());
        sig.initVerify(primaryCert);
        sig.update(this.attCert.getAcinfo().getEncoded());
        
        // When the signature does not verify, false is returned without setting ErrMsg.
        return sig.verify(this.attCert.getSignatureValue().getBytes());
	}
	
	/**
	 * Reads the attribute certificate and secondary certificate files and verifies with the
	 * embedded primary. It then prints the AP list and the result of one lookup.
	 */
	public static void main(String[] args) throws IOException, CertificateException {
		String path = "";
		String path2 = "";
		path2 = "E:\\temp\\AC_cert\\attCert.cer";
		path = "E:\\temp\\AC_cert\\secCert.cer";
		String atcert = FileUtils.readFileToString(path2);
		String seccert = FileUtils.readFileToString(path);
		CGAttrCert a = new CGAttrCert(atcert);
		
		if(!a.verify(seccert,null)){
			System.out.println(a.getErrorMsg());
		}
		String[] aplst = a.GetAPListOfAttributeCert();
		for(int i=0;i<aplst.length;i++){
			System.out.println("aplst-->"+aplst[i]);
		}
		System.out.println("check http://epaper.hinet.net "+a.checkAPList("http://epaper.hinet.net"));

	}
	
}
