package com.fenmedor.va.fedi;

import com.fenmedor.jpki.InvalidFormatException;
import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.fedi.FEDICertStore;
import com.fenmedor.jpki.fedi.FEDICertificate;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.util.FSParseCert;

import fenmedor.util.codec.DecoderException;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;

public class FSParseFEDICert extends FSParseCert {
	

	private void doStart(){
		this.errorCode	= 0;
		this.errorMsg		= "";
		
		this.issuer	= null;
		this.subject	= null;
		this.serial	= null;
		this.certhash	= null;
		this.notbefore	= null;
		this.notafter	= null;
		this.keyusage	= 0x0000;
				
	}
	/**
	 * Core routing of FEDI certificate data.
	 * @param sCert This is String of certificate in PEM format.
	 *
	 * @exception Throws an exception, if there are any problem in the process.
	 */	
	private void parseCert( String sCert ) throws InvalidFormatException, DecoderException, ASN1ParseException, IOException{
		PEMReader reader = new PEMReader(sCert);
		bytes = reader.getEncoded();
		FEDICertStore fedicerts = new FEDICertStore(bytes);
		FEDICertificate fedicert = fedicerts.getCert(0);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
		notbefore = sdf.format(fedicert.notBefore());
		notafter = sdf.format(fedicert.notAfter());
		certhash = DigestUtils.shaHex( fedicert.getEncoded()).toUpperCase();
		issuer = fedicert.getIssuer();
		subject = fedicert.getSubject();

		serial = new BigInteger(fedicert.getCSN(), 16).toString();
	}
	
	public FSParseFEDICert( String sCert ) throws Exception{
		
		this.errorCode = -1;
		this.errorMsg = "";
		
		if ((sCert == null) || (sCert.length() == 0)) {
			this.errorMsg = "Cert is null";
			return;
		}
		
		// Remove white-space at front and end if there are any
		sCert = sCert.trim();
				
		this.doStart();
		this.parseCert(sCert);
	}
}
