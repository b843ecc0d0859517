// Stand-in for the maker's jpki library: a FEDI certificate store, DER "SEQUENCE OF FEDICertificate" in the format
// DESIGN.md defines. Hands on to BouncyCastle's ASN.1 classes.
package com.fenmedor.jpki.fedi;

import com.fenmedor.jpki.asn1.ASN1ParseException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public class FEDICertStore {
	private final List<FEDICertificate> certs = new ArrayList<FEDICertificate>();

	public FEDICertStore(byte[] der) throws ASN1ParseException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			for (int i = 0; i < seq.size(); i++)
				certs.add(new FEDICertificate(ASN1Sequence.getInstance(seq.getObjectAt(i))));
		} catch (Exception e) {
			throw new ASN1ParseException("Not a FEDI certificate store: " + e, -1);
		}
		if (certs.isEmpty())
			throw new ASN1ParseException("Empty FEDI certificate store", -1);
	}

	public FEDICertificate getCert(int i) {
		return certs.get(i);
	}

	public int getCertCount() {
		return certs.size();
	}

	public PublicKey getPublicKeyFirst() {
		return certs.get(0).certInfo.pubkey.getPublicKey();
	}
}
