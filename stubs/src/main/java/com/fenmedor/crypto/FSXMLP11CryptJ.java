// Stand-in for the maker's crypto library (its IFX XML signature API): verification only (see XmlSignatureCheck).
package com.fenmedor.crypto;

public class FSXMLP11CryptJ {
	private final XmlSignatureCheck check = new XmlSignatureCheck();

	/** Verifies the document's first signature; 0 when it is valid. Only the XML argument is used. */
	public int FSXMLP11CryptJ_IFXVerify(int flag, String xml, String certificate, int option, int size, String reserved) {
		return check.verify(xml, null);
	}

	/** Verifies the signature whose Id is sigId; 0 when it is valid. Only the XML and id arguments are used. */
	public int FSXMLP11CryptJ_IFXVerifyById(int flag, String xml, String sigId, String certificate, int option, int size, String reserved) {
		return check.verify(xml, sigId);
	}

	public String GetVerifyRtnCert() {
		return check.signerPem();
	}
}
