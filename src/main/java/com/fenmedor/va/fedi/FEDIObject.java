/*
 * Verifies RSA signatures on FEDI documents. parseFEDI splits a document into
 * apostrophe-terminated segments: the USR segment gives the hex signature, the USA segment can
 * switch the algorithm, and the text from USH up to UST is the signed data. verify(PublicKey) must
 * run after parseFEDI; verify(String, String) does both steps. Keys come from a PEM certificate
 * read as X.509, or else as a FEDI certificate store.
 */
package com.fenmedor.va.fedi;

import com.fenmedor.jpki.InvalidFormatException;
import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.fedi.FEDICertStore;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.jpki.x509.X509Certificate;
import com.fenmedor.util.codec.DecoderException;
import com.fenmedor.util.codec.HexUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.StringTokenizer;

public class FEDIObject {
	final String MD5RSA="MD5withRSA";
	final String SHA1RSA="SHA1withRSA";
	/**
	 * MD5withRSA unless the constructor argument or a USA segment with '8' at index 8 changes it.
	 */
	String alg=MD5RSA;
	String signedData;
	String sSignature;
	byte usaAlg=6;
	public FEDIObject(){
		;
	}
	public FEDIObject(String algm){
		this.alg=algm;
	}
	/**
	 * Signature and algorithm failures print a stack trace and return false; ASN.1, decoding and
	 * IO failures become InvalidFormatException. The two DecoderException types are different
	 * classes.
	 */
	public boolean verify(String fedidoc, String cert) throws InvalidKeyException, InvalidFormatException{
		parseFEDI(fedidoc);
		try {
			PublicKey pubkey=getPublickey(cert);
			try {
				return verify(pubkey);
			} catch (DecoderException e) {
				e.printStackTrace();
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (SignatureException e) {
			e.printStackTrace();
			return false;
		} catch (ASN1ParseException e) {
			throw new InvalidFormatException(e);
		} catch (fenmedor.util.codec.DecoderException e) {
			throw new InvalidFormatException(e);
		} catch (IOException e) {
			throw new InvalidFormatException(e);
		}
	}
	public boolean verify(PublicKey pubkey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, DecoderException{
		Signature sig = Signature.getInstance(this.alg);
		sig.initVerify(pubkey);
		// The signed text is turned into bytes with the platform default charset.
		sig.update(this.signedData.getBytes());
		byte[] p1signature = HexUtils.decodeHexString(this.sSignature);
		return sig.verify(p1signature);
	}
	protected void parseFEDI(String data) {
		StringTokenizer st= new StringTokenizer(data,"'");
		this.signedData="";
		/*
		 USH000303'
		 USR81A4CA2D0A4A1B4CFE6769CB1842AB6508F4142A720226EF9EB7E9B92B85A5272FA7DB0279C664B6FEA364B17EDC80DDB776979CAB14381BF22ABF32AB7002C70E7'
		 */
		while(st.hasMoreTokens()){
			String rdn=st.nextToken();
			if(rdn.startsWith("USR")){
				// Drops "USR" and the one character after it; the rest is the hex signature.
				this.sSignature=rdn.substring("USR".length()+1);
			}else if(rdn.startsWith("USA")){
				if(rdn.charAt("USA00000".length())=='8'){
					this.usaAlg=8;
					this.alg=SHA1RSA;
				}
			}
		}
		// Both "USH" and "UST" must occur, otherwise indexOf returns -1 and substring throws.
		this.signedData=data.substring(data.indexOf("USH"), data.indexOf("UST"));
	}
	public static PublicKey getPublickey(String cert) throws InvalidFormatException, fenmedor.util.codec.DecoderException, ASN1ParseException, IOException{
		PublicKey pubkey = null;
		PEMReader reader = new PEMReader(cert);
		byte[] bCert = reader.getEncoded();

		try {
			X509Certificate x509 = new X509Certificate(bCert);			
			pubkey = x509.getPublicKey();
		} catch (ASN1ParseException e) {
			// When the bytes don't parse as X.509, the first public key in the FEDI certificate
			// store is used.
			FEDICertStore fedicerts = new FEDICertStore(bCert);
			pubkey = fedicerts.getPublicKeyFirst();
		}
		return pubkey;
	}
	/**
	 * Uses whatever alg is already set; nothing is parsed here, so a USA segment has no effect.
	 */
	public boolean verify(byte[] fediplain, String sign, String cert) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidFormatException, ASN1ParseException, fenmedor.util.codec.DecoderException, IOException, DecoderException{
		Signature sig = Signature.getInstance(alg);
		sig.initVerify(getPublickey(cert));
		sig.update(fediplain);
		byte[] p1signature = HexUtils.decodeHexString(sign);
		return sig.verify(p1signature);
	}
}
