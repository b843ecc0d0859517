/*
 * Builds the RSA keys, X.509 certificates, CRLs, PKCS#7 data, XML signatures and FEDI objects that
 * the VA tests send to the server, most of them returned as PEM text. cert is the central builder:
 * caCert and the tests' own helpers call it with fixed extensions, and ext turns any ASN.1 value
 * into a non-critical extension so keyUsage, policy and cardAttributes can be passed as its
 * varargs. Certificates, CRLs and CMS signatures all use the SHA256withRSA signer, while XML
 * signatures use RSA-SHA1 and FEDI objects go through sign with SHA1withRSA or MD5withRSA.
 * Validity and revocation dates come from days, relative to the clock at the moment of each call.
 */
package com.fenmedor.va;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Test keys, certificates and signed objects, made with BouncyCastle 1.50 and the JDK. */
public class TestPki {
	public static KeyPair keyPair() throws Exception {
		// Each call makes a new 1024-bit RSA key pair.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** Now plus the given days, to the second. */
	public static Date days(int n) {
		// Drops the milliseconds before adding days, e.g. 1,700,000,000,123 ms with n = 1 gives
		// (1,700,000,000 + 86,400) × 1000 ms; the long literal keeps n * 86400 from overflowing
		// int.
		return new Date((System.currentTimeMillis() / 1000 + n * 86400L) * 1000);
	}

	public static ContentSigner signer(PrivateKey key) throws Exception {
		// Used for every certificate, CRL and CMS signature the class makes.
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	/** Names are BouncyCastle style, e.g. "CN=A,O=B,C=TW"; the issuer name is taken from issuerCert (null: self-signed). */
	public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuerCert, PrivateKey issuerKey,
			BigInteger serial, Date from, Date to, Extension... exts) throws Exception {
		// For a non-self-signed certificate, the issuer name is taken from the encoded subject of
		// issuerCert, so it matches that certificate byte for byte rather than being parsed again
		// from a string.
		X500Name issuer = issuerCert == null ? new X500Name(subject) : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, serial, from, to, new X500Name(subject),
				SubjectPublicKeyInfo.getInstance(key.getEncoded()));
		// Extensions are added in argument order, each keeping its own criticality.
		for (Extension e : exts)
			b.addExtension(e.getExtnId(), e.isCritical(), e.getParsedValue());
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
	}

	public static X509Certificate caCert(String subject, KeyPair kp) throws Exception {
		// Self-signed, serial 1, valid from one day ago to 365 days ahead, with CA basic
		// constraints and keyCertSign plus cRLSign usage.
		return cert(subject, kp.getPublic(), null, kp.getPrivate(), BigInteger.ONE, days(-1), days(365),
				ext(Extension.basicConstraints, new BasicConstraints(true)), keyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
	}

	public static Extension ext(ASN1ObjectIdentifier oid, ASN1Encodable value) throws Exception {
		// Every extension built here is non-critical.
		return new Extension(oid, false, value.toASN1Primitive().getEncoded());
	}

	public static Extension keyUsage(int bits) throws Exception {
		return ext(Extension.keyUsage, new KeyUsage(bits));
	}

	public static Extension policy(String oid) throws Exception {
		return ext(Extension.certificatePolicies, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid))));
	}

	/** SubjectDirectoryAttributes from pairs: OID, string value (e.g. card type 2.16.886.1.100.2.1). */
	public static Extension cardAttributes(String... oidValue) throws Exception {
		Vector<Attribute> v = new Vector<Attribute>();
		// Reads the arguments two at a time, so an odd count throws ArrayIndexOutOfBoundsException
		// at the last OID; each value becomes a UTF8String in a one-element set.
		for (int i = 0; i < oidValue.length; i += 2)
			v.add(new Attribute(new ASN1ObjectIdentifier(oidValue[i]), new DERSet(new DERUTF8String(oidValue[i + 1]))));
		return ext(Extension.subjectDirectoryAttributes, new SubjectDirectoryAttributes(v));
	}

	public static String pem(String type, byte[] der) {
		// The MIME encoder splits the Base64 text into lines of 76 characters separated by CRLF.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	public static String pem(X509Certificate c) throws Exception {
		return pem("CERTIFICATE", c.getEncoded());
	}

	/** A FEDI certificate store holding one certificate, PEM-wrapped. */
	public static String fediCert(String csnHex, String issuer, String subject, Date from, Date to, PublicKey key,
			PrivateKey signKey) throws Exception {
		// Field order: serial hex string, issuer, subject, start and end times, then the public
		// key.
		DERSequence info = new DERSequence(new ASN1Encodable[] { new DERPrintableString(csnHex), new DERUTF8String(issuer),
				new DERUTF8String(subject), new DERGeneralizedTime(from), new DERGeneralizedTime(to),
				SubjectPublicKeyInfo.getInstance(key.getEncoded()) });
		// The signature covers only the DER encoding of the info sequence.
		byte[] sig = sign("SHA1withRSA", signKey, info.getEncoded());
		// The signed pair of info and signature bits is wrapped once more in an outer sequence
		// that holds only it.
		return pem("FEDI CERTIFICATE", new DERSequence(new DERSequence(new ASN1Encodable[] { info, new DERBitString(sig) })).getEncoded());
	}

	public static byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	/** A PKCS#7 SignedData carrying the signer's certificate, as PEM text. */
	public static String p7(byte[] data, boolean attached, X509Certificate cert, PrivateKey key) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// The signer is identified by cert, and its digest is computed through the default JCA
		// digest provider.
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer(key), cert));
		// The signer certificate is embedded, so the verifier does not need it from anywhere else.
		g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// With attached false the content is left out of the SignedData, so the data must be given
		// to the verifier separately.
		return pem("PKCS7", g.generate(new CMSProcessableByteArray(data), attached).getEncoded());
	}

	/** <Doc Id=docId><Data>text</Data><ds:Signature Id=sigId/></Doc>: enveloped, referencing #docId, SHA-1 as the product's. */
	public static String xmlSig(String docId, String sigId, String text, X509Certificate cert, PrivateKey key) throws Exception {
		return xmlSig(docId, sigId, text, cert, key, null, null);
	}

	/** As above, with a further reference to the external extUri, whose content extContent is. */
	public static String xmlSig(String docId, String sigId, String text, X509Certificate cert, PrivateKey key, String extUri,
			byte[] extContent) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The javax.xml.crypto DOM API needs a namespace-aware document.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element root = doc.createElement("Doc");
		root.setAttribute("Id", docId);
		// Registers Id as an ID attribute so that the reference "#docId" can be resolved.
		root.setIdAttribute("Id", true);
		root.appendChild(doc.createElement("Data")).setTextContent(text);
		doc.appendChild(root);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = f.getKeyInfoFactory();
		List<Reference> refs = new ArrayList<Reference>();
		// The enveloped transform leaves the Signature element, which is placed inside root, out
		// of its own digest.
		refs.add(f.newReference("#" + docId, f.newDigestMethod(DigestMethod.SHA1, null),
				Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null));
		// With root as the parent, the signature element is appended as the last child of Doc.
		DOMSignContext ctx = new DOMSignContext(key, root);
		if (extUri != null) {
			refs.add(f.newReference(extUri, f.newDigestMethod(DigestMethod.SHA1, null)));
			// Answers the external URI from extContent in memory and hands every other URI to the
			// factory's default dereferencer.
			ctx.setURIDereferencer((ref, c) -> extUri.equals(ref.getURI()) ? new OctetStreamData(new ByteArrayInputStream(extContent))
					: f.getURIDereferencer().dereference(ref, c));
		}
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA1, null), refs),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))), null, sigId, null)
				.sign(ctx);
		StringWriter w = new StringWriter();
		// An identity transform serialises the signed DOM to text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	/** An X.509 CRL in PEM listing the serials. */
	public static String crl(String issuer, PrivateKey key, BigInteger... serials) throws Exception {
		// thisUpdate is one day ago and nextUpdate seven days ahead.
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), days(-1));
		b.setNextUpdate(days(7));
		for (BigInteger s : serials)
			b.addCRLEntry(s, days(-1), 0);
		return pem("X509 CRL", b.build(signer(key)).getEncoded());
	}

	/**
	 * A signed FEDI message of the given UNH type; usaAlg 6 signs MD5withRSA, 8 SHA1withRSA, over "USH" up to
	 * (not including) "UST".
	 */
	public static String fediMessage(String type, int usaAlg, String serial, PrivateKey key) throws Exception {
		// This text from USH up to UST is what gets signed; usaAlg is placed in the first USA
		// segment and serial in USC.
		String signed = "USH+94W+5+01+1+1+2+2+1++++1:20070209:093652'USA+1:::" + usaAlg + ":1'USC+" + serial
				+ "+3:::::sid1:sid2'USA+6:::10:1'USB+2'";
		// Any usaAlg other than 8, not only 6, signs with MD5withRSA.
		byte[] sig = sign(usaAlg == 8 ? "SHA1withRSA" : "MD5withRSA", key, signed.getBytes());
		// The signature goes as upper-case hex into the USR segment after UST, and the text is
		// wrapped in UNA/UNB/UNH headers and UNT/UNZ trailers.
		return "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+070209:0936+REF1++++1'UNH+REF2+" + type + "'" + signed + "UST+01'USR+"
				+ Hex.toHexString(sig).toUpperCase() + "'UNT+11+REF2'UNZ+1+REF1'";
	}
}
