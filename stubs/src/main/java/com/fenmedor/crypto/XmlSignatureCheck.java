// Helper of the crypto stand-ins (SignatureMgr, FSXMLP11CryptJ): checks an enveloped XML-DSig signature whose
// KeyInfo/X509Data carries the signer's certificate; a reference whose content's digest was given (SignatureMgr.setExtReference)
// is checked against that digest. Hands on to the JDK's javax.xml.crypto.dsig (DOM).
package com.fenmedor.crypto;

import java.io.StringReader;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XmlSignatureCheck {
	// Codes from the client's ErrorCode table.
	static final int BAD_SIGNATURE = 7706, BAD_DIGEST = 7707, NO_SIGNATURE = 7711, PARSE_ERROR = 7712;

	private X509Certificate signer;
	/** Digests of external references' content by URI: such a reference is checked by its digest value. */
	final Map<String, byte[]> extDigests = new HashMap<String, byte[]>();

	/** Checks the first Signature element, or the one whose Id is sigId; 0 when it is valid. */
	int verify(String xml, String sigId) {
		signer = null;
		Element sigElement = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.hasAttributeNS(null, "Id"))
					e.setIdAttributeNS(null, "Id", true);
				if (sigElement == null && XMLSignature.XMLNS.equals(e.getNamespaceURI()) && "Signature".equals(e.getLocalName())
						&& (sigId == null || sigId.length() == 0 || sigId.equals(e.getAttribute("Id"))))
					sigElement = e;
			}
		} catch (Exception e) {
			return PARSE_ERROR;
		}
		if (sigElement == null)
			return NO_SIGNATURE;
		final X509Certificate[] found = new X509Certificate[1];
		DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
			public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
				for (Object o : ki == null ? java.util.Collections.emptyList() : ki.getContent())
					if (o instanceof X509Data)
						for (Object x : ((X509Data) o).getContent())
							if (x instanceof X509Certificate) {
								found[0] = (X509Certificate) x;
								final Key key = found[0].getPublicKey();
								return new KeySelectorResult() {
									public Key getKey() {
										return key;
									}
								};
							}
				throw new KeySelectorException("No X509Certificate in KeyInfo");
			}
		}, sigElement);
		// the product's signatures use SHA-1, which the JDK's secure validation refuses
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		try {
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			if (!sig.getSignatureValue().validate(ctx))
				return BAD_SIGNATURE;
			for (Object o : sig.getSignedInfo().getReferences()) {
				Reference ref = (Reference) o;
				byte[] digest = extDigests.get(ref.getURI());
				if (digest == null ? !ref.validate(ctx) : !Arrays.equals(digest, ref.getDigestValue()))
					return BAD_DIGEST;
			}
		} catch (MarshalException e) {
			return PARSE_ERROR;
		} catch (Exception e) {
			return BAD_SIGNATURE;
		}
		signer = found[0];
		return 0;
	}

	/** The signer's certificate of the last valid signature, as PEM text; null otherwise. */
	String signerPem() {
		try {
			return signer == null ? null : "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder().encodeToString(signer.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		} catch (java.security.cert.CertificateEncodingException e) {
			return null;
		}
	}
}
