/*
 * Reads an X.509 certificate from DER bytes, PEM text, a PKCS#7 signer or the signer of a verified
 * XML signature, and spreads its details into public fields. Every path builds an X509Certificate
 * and passes it to parseCert. parseCert fills the names, serial, validity, digest, key usage and a
 * Base64 copy, then calls getCertExtra for the card attributes and getCertPolicy for the policy ID
 * and CA flag. Callers read the fields after a parse; the signature paths print and swallow errors
 * instead of throwing them.
 */
package com.fenmedor.va.util;

import com.fenmedor.crypto.FSXMLP11CryptJ;
import com.fenmedor.crypto.SignatureMgr;
import com.fenmedor.jpki.InvalidFormatException;
import com.fenmedor.jpki.asn1.ASN1AnyType;
import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.extensions.BasicConstraints;
import com.fenmedor.jpki.extensions.PolicyInfo;
import com.fenmedor.jpki.extensions.SubjectDirectoryAttributes;
import com.fenmedor.jpki.oid.OIDFactory;
import com.fenmedor.jpki.pkcs7.PKCS7;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.jpki.x501.Attribute;
import com.fenmedor.jpki.x509.X509Certificate;
import com.fenmedor.jpki.x509.X509Extension;
import com.fenmedor.jpki.x509.X509Extensions;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.util.codec.HexUtils;

import fenmedor.util.codec.DecoderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

public class FSParseCert
{
  private String gsException = null;
  private String gsBody = null;

  /**
   * errorCode is -1 only after null or empty input to the String constructor; doStart sets it back
   * to 0. getCertExtra rewrites errorMsg on every parse.
   */
  public int errorCode = 0;
  public String errorMsg = "";
  /**
   * Set by getCertExtra, and null when the extension is absent or unreadable; getExtraValue reads
   * from it.
   */
  private SubjectDirectoryAttributes subjDirAttrs;

  public String certpolicyid = null;
  public String bascons = null;

  public String issuer = null;
  public String subject = null;
  public String serial = null;
  public String notbefore = null;
  public String notafter = null;
  public String certhash = null;
  public String cert = null;

  public int keyusage = 0;
  public String cardType = null;
  public String extraID = null;
  public String cardRank = null;
  /**
   * Raw DER given to parse; the XML and PKCS#7 paths leave it unset.
   */
  public byte[] bytes = null;

  /**
   * cert, bytes and subjDirAttrs are not reset here; parseCert rewrites cert and getCertExtra
   * rewrites subjDirAttrs.
   */
  private void doStart()
  {
    errorCode = 0;
    errorMsg = "";
    gsBody = "";
    gsException = "";

    issuer = null;
    subject = null;
    serial = null;
    certhash = null;
    notbefore = null;
    notafter = null;
    keyusage = 0;
    cardType = null;
    extraID = null;
    cardRank = null;
    certpolicyid = null;
    bascons = null;
  }

  public String getException()
  {
    return gsException;
  }

  public String getBody()
  {
    return gsBody;
  }

  /**
   * Names come from getName(0) with each ", " turned into CRLF, so "CN=A, O=B" becomes two lines.
   * Exceptions from name, serial or extension access propagate to the caller.
   */
  private synchronized void parseCert(X509Certificate x509) throws Exception
  {
    issuer = x509.getIssuer().getName(0).replaceAll(", ", "\r\n");
    byte bSerial[] = x509.getSerialNumber().toByteArray();
    serial = HexUtils.encodeHexString(bSerial).toUpperCase();
    subject = x509.getSubject().getName(0).replaceAll(", ", "\r\n");

    // Formatted in the JVM's default time zone as 14 digits followed by an offset such as +0800.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
    notbefore = sdf.format(x509.getNotBefore());
    notafter = sdf.format(x509.getNotAfter());
    // Both the digest and the Base64 copy cover the full DER encoding, so certhash equals
    // getCertHash for the same certificate.
    certhash = DigestUtils.shaHex(x509.getEncoded()).toUpperCase();

    keyusage = x509.getKeyUsageInt();
    cert = Base64Utils.encode(x509.getEncoded());

    this.getCertExtra(x509);
    this.getCertPolicy(x509);
  }

  /**
   * Keeps a reference to the caller's array, not a copy, and throws on any decoding error.
   */
  protected void parse(byte[] der) throws Exception
  {
    bytes = der;
    X509Certificate x509 = new X509Certificate(der);
    parseCert(x509);
  }

  /**
   * The decoded Base64 bytes are read as UTF-8 XML. "FXML" in any letter case goes to IFXVerify,
   * and anything else goes to XMLVerify with an empty reference; the fields change only if
   * verification returns 0.
   */
  public void parseCertFromXML(String signature, String sigID, String XMLtype)
  {
    byte[] bSignaure = Base64Utils.decode(signature);
    try
    {
      signature = new String(bSignaure, "UTF-8");
    } catch (UnsupportedEncodingException e1)
    {
      e1.printStackTrace();
    }
    if (XMLtype.equalsIgnoreCase("FXML"))
    {
      IFXVerify(signature, sigID);
    }
    else
    {
      XMLVerify(signature, sigID, "");
    }
	
  }

  /**
   * * 該方法用於驗證XML簽章後檔內容。 *
   */
  public void XMLVerify(String sXMLSigFile, String sSigId, String sXmlRef)
  {
    // A non-zero code skips parsing. Otherwise signer certificate 0 is read as PEM and parsed, and
    // any exception is printed and swallowed.
    SignatureMgr sigmgr = new SignatureMgr();
    int giCode = sigmgr.xmlVerifySignature(sXMLSigFile, sSigId, 0, 0);
    if (giCode == 0)
    {
      try
      {
        PEMReader pem = new PEMReader(sigmgr.getSignerCertificate(0));
        byte der[] = pem.getEncoded();
        X509Certificate x509 = new X509Certificate(der);
        parseCert(x509);
      } catch (InvalidFormatException e)
      {
        e.printStackTrace();
      } catch (DecoderException e)
      {
        e.printStackTrace();
      } catch (ASN1ParseException e)
      {
        e.printStackTrace();
      } catch (IOException e)
      {
        e.printStackTrace();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  protected void IFXVerify(String sXMLSigFile, String sSigId)
  {
    FSXMLP11CryptJ p11cryptj = new FSXMLP11CryptJ();
    int giCode;
    // A null or empty ID selects the plain IFXVerify call; otherwise the ID goes to IFXVerifyById.
    if ((sSigId == null) || (sSigId.length() == 0))
    {
      giCode = p11cryptj.FSXMLP11CryptJ_IFXVerify(0, sXMLSigFile, null, 0, 128, null);
    }
    else
    {
      giCode = p11cryptj.FSXMLP11CryptJ_IFXVerifyById(0, sXMLSigFile, sSigId, null, 0, 0, null);
    }
    if (giCode != 0)
    {
      return;
    }
    try
    {
      // Read from the same p11cryptj instance that ran the verify call.
      PEMReader pem = new PEMReader(p11cryptj.GetVerifyRtnCert());
      byte der[] = pem.getEncoded();
      X509Certificate x509 = new X509Certificate(der);
      parseCert(x509);
    } catch (InvalidFormatException e)
    {
      e.printStackTrace();
    } catch (DecoderException e)
    {
      e.printStackTrace();
    } catch (ASN1ParseException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * PEM text is decoded to DER, parsed as PKCS#7, and signer certificate 0 is parsed. Every
   * exception is printed and swallowed, so a failure shows only as fields left as they were.
   */
  public void parseCertFromP7(String signature)
  {
    PKCS7 p7 = null;
    X509Certificate x509 = null;
    try
    {
      PEMReader pem = new PEMReader(signature);
      byte der[] = pem.getEncoded();
      p7 = new PKCS7(der);
      x509 = p7.getSignerCertificate(0);
      parseCert(x509);
    } catch (InvalidFormatException e)
    {
      e.printStackTrace();
    } catch (DecoderException e)
    {
      e.printStackTrace();
    } catch (ASN1ParseException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public FSParseCert()
  {
  }

  /**
   * Skips doStart, so errorCode stays 0; errors are thrown.
   */
  public FSParseCert(byte[] der) throws Exception
  {
    parse(der);
  }

  /**
   * Null or empty input ends with errorCode -1 and "Cert is null". Otherwise doStart resets
   * errorCode to 0, and bad PEM or certificate data throws.
   */
  public FSParseCert(String sCert) throws Exception
  {
    errorCode = -1;
    errorMsg = "";
    if ((sCert == null) || (sCert.length() == 0))
    {
      errorMsg = "Cert is null";
      return;
    }
    sCert = sCert.trim();
    doStart();
    PEMReader pem = new PEMReader(sCert);
    byte der[] = pem.getEncoded();
    certhash = DigestUtils.shaHex(der).toUpperCase();
    parse(der);
  }

  /**
   * Returns the first value of the attribute for the OID as a string. Returns null when no
   * directory attributes are loaded, when the value is null, or when anything throws, such as a
   * cast failure when the value is not an ASN1AnyType.
   */
  public String getExtraValue(String sOID)
  {
    String rtn = null;
    if (subjDirAttrs == null)
    {
      return null;
    }
    try
    {
      Attribute idAttr = subjDirAttrs.getAttribute(OIDFactory.getObjectIdentifier(sOID));
      ASN1AnyType value = (ASN1AnyType) idAttr.getValue();

      if (value != null)
      {
        rtn = value.getObject(0).toString();
      }
    } catch (Exception e)
    {
      return null;
    }
    return (rtn);
  }

  /**
   * Clears the card fields of an earlier certificate. Sets errorMsg when the extension is missing,
   * or the parse position on an ASN1ParseException; the card lookups below run in the latter case.
   */
  private void getCertExtra(X509Certificate x509)
  {
    errorMsg = "";
    subjDirAttrs = null;
    cardType = null;
    extraID = null;
    cardRank = null;
    try
    {
      X509Extensions exts = x509.getExtensions();
      exts.map();
      X509Extension ext = exts.getExtension(SubjectDirectoryAttributes.getOID());
      if (ext == null)
      {
        errorMsg = "Fail in [SubjectDirectoryAttributes.getOID()]";
        return;
      }
      subjDirAttrs = new SubjectDirectoryAttributes(ext);
    } catch (Throwable e)
    {
      if (e instanceof ASN1ParseException)
      {
        ASN1ParseException pe = (ASN1ParseException) e;
        errorMsg = "Parsed: " + pe.getParsedPosition() + " ";
      }
      System.out.println(errorMsg);
    }

    // With subjDirAttrs null every lookup returns null, so extraID and cardRank stay null too.
    cardType = getExtraValue("2.16.886.1.100.2.1"); // 晶片卡種類; 無交換資料時返回null

    if (cardType != null)
    {

      // The type picks the ID attribute: type ...3.1.1 reads ...2.51, the three ...3.2 types below
      // read ...2.101, and any other type reads ...2.102.
      if ("2.16.886.1.100.3.1.1".equals(cardType))
      {
        extraID = getExtraValue("2.16.886.1.100.2.51"); // 負責人證號
      }
      else if ("2.16.886.1.100.3.2.2.1.1".equals(cardType) || "2.16.886.1.100.3.2.3.1".equals(cardType)
          || "2.16.886.1.100.3.2.3.3.1".equals(cardType))
      {
        extraID = getExtraValue("2.16.886.1.100.2.101"); // 個人證號
      }
      else
      {
        extraID = getExtraValue("2.16.886.1.100.2.102"); // 身分證字號
      }
      cardRank = getExtraValue("2.16.886.1.100.2.2"); // 卡片等級
    }

  }

  /**
   * The extension lookups sit outside the try blocks, so their errors propagate through parseCert.
   * A policy extension that fails to parse is ignored silently, and a failing BasicConstraints is
   * printed; either way the field keeps its earlier value. bascons becomes "CA" only when isCA is
   * true, and null otherwise.
   */
  private void getCertPolicy(X509Certificate x509)
  {
    X509Extensions exts = x509.getExtensions();
    exts.map();
    X509Extension ext = exts.getExtension(PolicyInfo.getOID());
    try
    {
      if (ext != null)
      {
        PolicyInfo certpoli = new PolicyInfo(ext);
        certpolicyid = certpoli.getPolicyID().toString();
      }
    } catch (Exception e)
    {
    }
    ext = exts.getExtension(BasicConstraints.getOID());
    try
    {
      if (ext != null)
      {
        BasicConstraints basCon = new BasicConstraints(ext);
        bascons = (basCon.isCA()) ? "CA" : null;
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Same uppercase hex digest as certhash, computed from PEM text without building a certificate.
   */
  public static String getCertHash(String sCert) throws InvalidFormatException, DecoderException
  {
    PEMReader pem = new PEMReader(sCert);
    byte[] der = pem.getEncoded();
    return (DigestUtils.shaHex(der).toUpperCase());
  }
}
