// Stand-in for the maker's crypto library: XML signature verification (see XmlSignatureCheck).
package com.fenmedor.crypto;

public class SignatureMgr {
	private final XmlSignatureCheck check = new XmlSignatureCheck();

	/** 0 when the signature (the one with Id sigId, or the first) is valid; the two flags are not used. */
	public int xmlVerifySignature(String xml, String sigId, int flag1, int flag2) {
		return check.verify(xml, sigId);
	}

	/** The digest of an external reference's content (by its URI), taken in place of fetching it. */
	public void setExtReference(String uri, byte[] digest) {
		check.extDigests.put(uri, digest);
	}

	/** The only signer there is: index 0. */
	public String getSignerCertificate(int index) {
		return index == 0 ? check.signerPem() : null;
	}
}
