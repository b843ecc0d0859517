package com.fenmedor.va.stub;

import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.util.FSParseCert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * <b>0: No signature in the return data;&nbsp;&nbsp;1: Signature is CRL;&nbsp;&nbsp;2: Signature is OSCP;&nbsp;&nbsp;4: Signature is return data</b>
 */
public class FSVAFacade extends VAFacade{
  private static final String VERSION = "3.5.7.1108";
  /**
   * These values are bit flags and may be added: CRL plus OCSP gives 3, which FSVA_FEDIVerifySign
   * uses by default.
   */
  final int FS_FLAG_VERIFY_SIG_ONLY = 0;
  final int FS_FLAG_VERIFY_SIG_CRL = 1;
  final int FS_FLAG_VERIFY_SIG_OCSP = 2;
  final int FS_FLAG_VALIDATE_USER = 4;
  

  private static final String FS_CERT_EXTRA_TYPE_OID = "2.16.886.1.100.2.1"; 
  //OID of cert card type -- in CER
  
  private static final String FS_CERT_EXTRA_PID_OID  = "2.16.886.1.100.2.51";
  //OID of cert user ID (person) -- in TW Smart Card
  
  private static final String FS_CERT_EXTRA_BID_OID  = "2.16.886.1.100.2.101";  
  //OID of cert user ID (business) -- in TW Smart Card
  
  public static final int FS_CHINESE_ERROR_MSG = 0x0001;
  //Return Chinese error messages
  /**
   * <b>0x0002</b>
   */
  public static final int FS_ENGLISH_ERROR_MSG = 0x0002;
  //Return English error messages
  /**
   * <b>0x0004</b>
   */
  public static final int FS_SERVLET_ERROR_MSG = 0x0004;
  //Return error messages which are from the error messages of Servlet.
  /**
   * Number of additional VA server URLs, used as retry count
   */
  int urlnum=0;
  
  private HashMap mapTypeOID = new HashMap();
  //Cert Card Type OID map
  private HashMap mapRtnResult = new HashMap();
  

  //Return value from VA for backward compatibility
  private String gsKey1 = null;// Application ID Key_1
  public int giErrorCode = 0;	//Error code when call functions
  
  private String gsErrorMsg = "No message recieved from VA"; // Error message when call functions

  private String gsLogMsg = "";
  //Messages in the web log (TSAM)
  private String gsRtnFields = "subject,serial,cert,signeddata,userid,issuer,notbefore,notafter,certhash,extraid,cardtype,cardrank,transid,translogid";
  //Return field list for generic return, separated by commas (,).

  protected String gsXMLRef = null;
  //Referenced XML information for XMLVerifySign()

  //Returned values from VA Servlet or SS directly	
  public String gsSignedData = null;  //the signed content returned from FSVA_GetCRToken()
  private String gsAPID = null;		//Appcalition id
  private String gsPass = null;		//Appcalition id's password
  public String gsTransLogID = null; 	//FSVA Log ID
  //From user certificate
  public String gsTransID = null;   //Application's Transaction ID
  public String gsCert = null;		//User's certificate
  public String gsCert_Issuer = null;	 //User cert's Issuer
  public String gsCert_IssuerID = null; //User cert's Issuer ID
  public String gsCert_Subject = null;	//User cert's subject
  public String gsCert_Serial = null;   //User cert's serial number
  public String gsCert_Finger = null;   //User cert's fingerprint
  public String gsCert_Notbefore = null;//User cert's not before date
  public String gsCert_Notafter = null; //User cert's not after date
  public String gsCert_ExtraID = null;  //User cert's extra id: PID, BID
  //Taiwan Card extra info in the certificate
  public String gsCert_CardType = null; //Smart Card Type
  public String gsCert_CardRank = null; //Rank of Smart Card
  
  //Return Attributes
  public int giUserCert_Status = 0;	//User cert's status works for giFlag = 4

  //Smart Card trasaction logs

  private int giTransLog_Count = 0;
  private int giTransLog_Fields = 0;
  private String [][] gsLstTransLog = null;
  
  private ArrayList listURL = new ArrayList();

  private String gsPostMsg;

  private static final long serialVersionUID = 1L;

  /**
   * Construct FSVAFacade with default values.
   */
  public FSVAFacade()
  {
  }
  
  /**
   * Construct FSVAFacade with parameters
   * @param sLoginID ID of this APID app
   * @param sLoginPass password
   * @param sServletURL URL of the Servlet
   * @param sLogMsg Record messages in the TSAM server
   */
  public FSVAFacade(String sLoginID, String sLoginPass, 
                    String sServletURL, String sLogMsg)
  {
    // Logs in while constructing; a failed login is not thrown but left in giErrorCode.
    super(sServletURL);
    listURL.clear();
    FSVA_Init(sLoginID, sLoginPass, sLogMsg);
  }
  /**
   * Append VA URL into the list that can be retrieved in case the first URL is down
   * @param sServletURL URL of the Servlet
   */
  public void FSVA_AddURL(String sType, String sServletURL){
	  // urlnum is the number of extra attempts FSVA_GeneralReturn makes on code 66205.
	  super.addURL(sType, sServletURL);
	  urlnum++;
  }
  /**
   * Logs in with the hashed password; if that fails and the password is over 20 characters, it is
   * sent once more as given. Key1 is stored only on success, so after a failed login later
   * requests carry the earlier key, null at first.
   */
  private void FSVA_Init()
  {
    try {
        giErrorCode = super.FSRA2_Login(gsAPID, super.passwordHash(gsPass), gsLogMsg);
        if(giErrorCode!=0 && gsPass.length()>20) giErrorCode = super.FSRA2_Login(gsAPID, gsPass, gsLogMsg);//Meas old password
    } catch (NoSuchAlgorithmException e) {
        // Turned into an unchecked exception, so the constructor and FSVA_Init can throw it
        // without declaring it.
        throw new SecurityException("J2SDK has no SHA algorithm. Password can't be generated.");
    }
    
    if (giErrorCode == 0)
    {
      gsKey1 = super.FSRA2_GetKey1();
    }
  }

  /**
   * Setup parameters for the APID, initialize and login to VA
   * @param sLoginID ID of this APID app
   * @param sLoginPass password
   * @param sLogMsg Record messages in the TSAM server
   * @return ResultCode 0: success;  Error code?
   *
   */
  public int FSVA_Init(String sLoginID, String sLoginPass, String sLogMsg)
  {
    // Can be called again to log in as another APID; gsKey1 is replaced only if that login
    // succeeds.
    gsAPID = sLoginID;
    gsLogMsg = sLogMsg;
    gsPass = sLoginPass;
    putOIDs();
    FSVA_Init();
    return giErrorCode;
  }

  /**
   * Null or empty fails with 26004, and the error message names sHitMsg.
   */
  private boolean checkParmenter(String sKey, String sHitMsg)
  {
    boolean rtn = true;
    if (sKey == null || sKey.length() == 0)
    {
       giErrorCode = ErrorCode.API_RTN_PARAMETER_EMPTY;
       gsErrorMsg = sHitMsg + " is missing.";
       rtn = false;
    }
    return rtn;
  }

  /**
   * Signature Function 1: Get a token <br>
   * @return int
   * Signature Function 1: Get a token <br>
   */
  public int FSVA_GetCRToken()
  {
	// The default token validity is 5 minutes.
	return FSVA_GetCRToken(5);
  }
  /**
   * Signature Function 1-2: Get a token <br>
   * @param time validity minutes of the token
   * @return int
   * Signature Function 1: Get a token <br>
   */
  public int FSVA_GetCRToken(int time)
  {
    // No doClear here, so earlier results stay in place; gsSignedData changes only on success.
    gsPostMsg = "operation=getdata"
        + checkURLValue("validtime",time);
    postServlet(gsPostMsg, null);
    if (giCode == 0) gsSignedData = gsSuccessMsg;
    giErrorCode = giCode;
    if (giErrorCode != 0) gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }
  /**
   * Verify Signature in the XML Document Function 5 <br>
   * @param sXMLSigFile Signature in the XML Document
   * @param sSigId Signature ID in the XML Document
   * @return ResultCode 0: Success, Error Code: Fail
   * Verify Signature in the XML Document Function 5 <br>
   */
  public int FSVA_XMLVerifySign(String sXMLSigFile, String sSigId)
  {
	return FSVA_XMLVerifySign(sXMLSigFile, sSigId, null, null, null, "");
  }
  /**
   * Verify Signature in the XML Document Function 5 <br>
   * @param sXMLSigFile Signature in the XML Document
   * @param sSigId Signature ID in the XML Document
   * @param transId transaction ID
   * @return ResultCode 0: Success, Error Code: Fail
   * Verify Signature in the XML Document Function 5 <br>
   */
  public int FSVA_XMLVerifySign(String sXMLSigFile, String sSigId, String transId)
  {
	return FSVA_XMLVerifySign(sXMLSigFile, sSigId, null, null, null, transId);
  }
  /**
   * Verify Signature in the XML Document Function 5 <br>
   * @param sXMLSigFile Signature in the XML Document
   * @param sSigId Signature ID in the XML Document
   * @param date the moment when the signature was created
   * @param sUserId cert subject to find the cert in the document in case of duplicate serial/AKI inside the XML
   * @return ResultCode 0: Success, Error Code: Fail
   * Verify Signature in the XML Document Function 5 <br>
   */
  public int FSVA_XMLVerifySign(String sXMLSigFile, String sSigId, Date date, String sUserId)
  {
	return FSVA_XMLVerifySign(sXMLSigFile, sSigId, null, date, sUserId, "");
  }
  /**
   * Verify Signature in the XML Document Function 5 <br>
   * @param sXMLSigFile Signature in the XML Document
   * @param sSigId Signature ID in the XML Document
   * @param sType optional flag, can be one of the following values:<br>
   * <br> 0: No signature in the return data;  1: Signature is CRL;  2: Signature is OSCP;  4: Additional flag to check User, ex: 5 = CRL + User
   * @param date the moment when the signature was created
   * @param sUserId cert subject to find the cert in the document in case of duplicate serial/AKI inside the XML
   * @param transID transaction ID
   * @return ResultCode 0: Success, Error Code: Fail
   * Verify Signature in the XML Document Function 5 <br>
   */
  public int FSVA_XMLVerifySign(String sXMLSigFile, String sSigId, String sType,
                                Date date, String sUserId, String transID)
  {
    // doClear must run first because it nulls gsTransID; setting the ID afterwards lets the
    // request carry it. gsXMLRef survives doClear, so references set with FSVA_XMLExtReference
    // beforehand are sent with this call.
    doClear();
    gsTransID = transID;
    if (!checkParmenter(sXMLSigFile, "sXMLSigFile")) return giErrorCode;
    String sAPID = gsAPID;

    gsPostMsg="operation=xmlverifysign"
              + checkURLValue("key1", gsKey1)
              + checkURLValue("apid",sAPID)
              + checkURLValue("xmlsig",sXMLSigFile, "UTF-8")
              + checkURLValue("sigid",sSigId)
              + checkURLValue("vtime",timeToString(date))
              + checkURLValue("username", sUserId)
              + checkURLValue("type",sType)
              + checkURLValue("rtn",gsRtnFields)
              + checkURLValue("logmsg",gsLogMsg, "UTF-8")
              + checkURLValue("reqencfield","xmlsig, logmsg")
              + checkURLValue("reqenctype", "UTF-8")
              + checkURLValue("transid", gsTransID);
    // A stored reference list goes out with one verification only and is then dropped.
    if(gsXMLRef!=null){
      gsPostMsg += checkURLValue("xmlref",gsXMLRef);
      gsXMLRef = null;//reset
    }

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }
  /**
   * Verify Signature in the XML Document Function 5 <br>
   * @param sXMLSigFile Signature in the XML Document
   * @param sSigId Signature ID in the XML Document
   * @param sType optional flag, can be one of the following values:<br>
   * <br> 0: No signature in the return data;  1: Signature is CRL;  2: Signature is OSCP;  4: Additional flag to check User, ex: 5 = CRL + User
   * @param date the moment when the signature was created
   * @param sUserId cert subject to find the cert in the document in case of duplicate serial/AKI inside the XML
   * @return ResultCode 0: Success, Error Code: Fail
   * Verify Signature in the XML Document Function 5 <br>
   */
  public int FSVA_XMLVerifySign(String sXMLSigFile, String sSigId, String sType,
          Date date, String sUserId)
  {
	return FSVA_XMLVerifySign(sXMLSigFile, sSigId, sType, date, sUserId, "");
  }
  
  /**
   * Set assistant info for XML verification
   * @param sURL URL of the referenced content
   * @param bRefContent referenced content, digested with SHA1
   * @throws  NoSuchAlgorithmException  SHA algorithm is not supported in the system.
   */
  public void FSVA_XMLExtReference(String sURL, byte[] bRefContent) throws NoSuchAlgorithmException {
  	FSVA_XMLExtReference(sURL, bRefContent, "SHA1");
  }
  
  /**
   * Set assistant info for XML verification
   * @param sURL URL of the referenced content
   * @param bRefContent referenced content
   * @param digestmethod digest algorithm name
   * @throws  NoSuchAlgorithmException  digest algorithm is not supported in the system.
   */
  public void FSVA_XMLExtReference(String sURL, byte[] bRefContent, String digestmethod) throws NoSuchAlgorithmException {
	// Throws NoSuchAlgorithmException for an algorithm name the runtime does not know; what gets
	// sent is the Base64 of the raw digest.
	MessageDigest md = MessageDigest.getInstance(digestmethod);
	byte[] digest = md.digest(bRefContent);
    FSVA_XMLExtReference(sURL, Base64Utils.encode(digest));
  }

  /**
   * Set assistant info for XML verification
   * @param sURL URL of the referenced content
   * @param sRefDigest Base64 digest of the referenced content
   * @throws NoSuchAlgorithmException SHA algorithm is not supported in the system.
   */
  public void FSVA_XMLExtReference(String sURL, String sRefDigest) throws NoSuchAlgorithmException {
    // References accumulate as url,digest pairs joined by '|', e.g. "a.xml,AAA=|b.xml,BBB=".
    if(gsXMLRef==null) gsXMLRef = sURL + "," + sRefDigest;
    else gsXMLRef += "|"+sURL + "," + sRefDigest;
  }
  
  /**
   * Signature Function 2: Verify a PKCS#1 signature data and check user <br>
   * @param sSignature Signed data of the PKCS#1 signature, separated by commas (,)
   * @param sData sData to be checked(plain text, not encoded) and must be equal to the one in cert's SAN
   * @param sCert Cert for signing the data separated by the cert signature field (signed cert or token)
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by BASE64 after signing.
   * @param date the moment when the signature was created
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @param transID transaction ID 
   * @return ResultCode 0: Success, Error Code: Fail
   * Signature Function 2: Verify a PKCS#1 signature data <br>
   */
  public int FSVA_P1VerifySign(String sSignature, String sData, String sCert,
                               int iBinary, Date date, String sUserId, String transID)
  {
    doClear();
    // Set after doClear so the request carries it; the reply's "transid" field may then overwrite
    // it.
    gsTransID = transID;

    if (!checkParmenter(sSignature, "sSignature")) return giErrorCode;
    if (!checkParmenter(sData, "sData")) return giErrorCode;
    if (!checkParmenter(sCert, "sCert")) return giErrorCode;
    String sAPID = gsAPID;

    gsPostMsg="operation=p1verifysign"
              + checkURLValue("key1", gsKey1)
              + checkURLValue("apid",sAPID)
              + checkURLValue("signature",sSignature)
              + checkURLValue("cert",sCert)
              + checkURLValue("vtime",timeToString(date))
              + checkURLValue("userid",sUserId)
              + checkURLValue("iBinary",iBinary)
              + checkURLValue("transid", gsTransID)
              + checkURLValue("rtn",gsRtnFields)
              + checkURLValue("logmsg",gsLogMsg, "UTF-8");
    // Data marked binary (iBinary > 0, already Base64) is added without the UTF-8 argument; plain
    // text is added with it.
    if(iBinary>0) gsPostMsg += checkURLValue("data",sData);
      else gsPostMsg += checkURLValue("data",sData, "UTF-8");

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }
  
  /**
   * Signature Function 2: Verify a PKCS#1 signature data and check user <br>
   * @param sSignature Signed data of the PKCS#1 signature, separated by commas (,)
   * @param sData sData to be checked(plain text, not encoded) and must be equal to the one in cert's SAN
   * @param sCert Cert for signing the data separated by the cert signature field (signed cert or token)
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by BASE64 after signing.
   * @param date the moment when the signature was created
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @return ResultCode 0: Success, Error Code: Fail
   * Signature Function 2: Verify a PKCS#1 signature data <br>
   */
  public int FSVA_P1VerifySign(String sSignature, String sData, String sCert,
                               int iBinary, Date date, String sUserId)
  {
    return FSVA_P1VerifySign(sSignature, sData, sCert, iBinary, date, sUserId, "");
  }

  /**
   * Signature Function 8: Verify a FEDI signature data and check user <br>
   * @param sFEDIData Signed data, separated by commas (,)
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @param sCert Cert for signing the data separated by the cert signature field (signed cert or token)
   * @return ResultCode: Success: 0, Error Code: Fail
   * Signature Function 8: Verify a FEDI signature data and check user <br>
   */
  public int FSVA_FEDIVerifySign(String sFEDIData, String sUserId, String sCert)
  {
	// Default flag 3 = CRL (1) + OCSP (2).
	return FSVA_FEDIVerifySign(sFEDIData, sUserId, sCert, FS_FLAG_VERIFY_SIG_CRL+FS_FLAG_VERIFY_SIG_OCSP);

  }
  /**
   * Signature Function 8: Verify a FEDI signature data and check user <br>
   * @param sFEDIData Signed data, separated by commas (,)
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @param sCert Cert for signing the data separated by the cert signature field (signed cert or token)
   * @param iFlag 0: No signature in the return data;  1: Signature is CRL;  2: Signature is OSCP;  4: Additional flag to check User, ex: 5 = CRL + User
   * @return ResultCode: Success: 0, Error Code: Fail
   * Signature Function 8: Verify a FEDI signature data and check user <br>
   */
  public int FSVA_FEDIVerifySign(String sFEDIData, String sUserId, String sCert, int iFlag)
  {
    doClear();
    
    // Only null is rejected; an empty string is still sent.
    if(sFEDIData==null)
    {
      giErrorCode = ErrorCode.API_RTN_PARAMETER_EMPTY;
      gsErrorMsg = "bFEDIData is missing.";
      return giErrorCode;
    }
    String sAPID = gsAPID;

    gsPostMsg="operation=fediverifysign"
              + checkURLValue("key1", gsKey1)
              + checkURLValue("apid",sAPID)
              + checkURLValue("sFEDIData",sFEDIData, "UTF-8")
              + checkURLValue("cert",sCert)
              + checkURLValue("userid",sUserId)
              + checkURLValue("flag",iFlag)
              + checkURLValue("rtn",gsRtnFields)
              + checkURLValue("logmsg",gsLogMsg, "UTF-8")
              + checkURLValue("reqencfield","sFEDIData,logmsg")
              + checkURLValue("reqenctype", "UTF-8");

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data and check user <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @param sData sUniqData to be checked(non-SAN) and must be equal to the one in cert's SAN
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by Base64 after signing.
   * @param date the moment when the signature was created
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @param transID transaction ID
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, String sData,
                             int iBinary, Date date, String sUserId, String transID)
  {
    // Unlike FSVA_P1VerifySign this leaves gsTransID unset and sends transID directly, so
    // FSVA_GetTransID shows only what the reply returns. Only sSignature is checked, so sData may
    // be empty, and it is always sent with UTF-8 whatever iBinary is.
    doClear();

    if (!checkParmenter(sSignature, "sSignature")) return giErrorCode;
    String sAPID = gsAPID;

    gsPostMsg="operation=verifysign"
              + checkURLValue("key1", gsKey1)
              + checkURLValue("apid",sAPID)
              + checkURLValue("signature",sSignature)              
              + checkURLValue("data",sData, "UTF-8")
              + checkURLValue("vtime",timeToString(date))
              + checkURLValue("userid",sUserId)
              + checkURLValue("iBinary",iBinary)
              + checkURLValue("transid", transID)
              + checkURLValue("rtn",gsRtnFields)
              + checkURLValue("logmsg",gsLogMsg, "UTF-8");

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data and check user <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @param sData sData to be checked(non-SAN) and must be equal to the one in cert's SAN
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by Base64 after signing.
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, String sData, int iBinary, String sUserId)
  {
    return FSVA_VerifySign(sSignature, sData, iBinary, null, sUserId, "");
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by Base64 after signing.
   * @param transID transaction ID
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, int iBinary, String transID)
  {
    // Sends an empty data value together with the caller's iBinary.
    return FSVA_VerifySign(sSignature, "", iBinary, null, null, transID);
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, String sData)
  {
    return FSVA_VerifySign(sSignature, sData, 0, null, null, "");
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   * @param sSignature Signed data of the PKCS#7 signature, separated by commas (,)
   * @param bData bData to be checked(plain text) and must be equal to the one in cert's SAN
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, byte[] bData)
  {
    // The raw bytes are Base64 encoded here, which is why iBinary is 1.
    String sData = Base64Utils.encode(bData);
    return FSVA_VerifySign(sSignature, sData, 1, null, null, "");
  }
  /**
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @param sData sData to be checked(<b>non</b>-SAN) and must be equal to the one in cert's SAN
   * @param iBinary Indicating the format of sData, iBinary = 1 means the data in sData is encoded by Base64 after signing.
   * @param date the moment when the signature was created
   * @param sUserId optional cert subject, for user to choose to validate any specific a cert or not in case of duplicate serial/AKI
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 3: Verify a PKCS#7 signature data <br>
   */
  public int FSVA_VerifySign(String sSignature, String sData, int iBinary, Date date, String sUserId)
  {
    return FSVA_VerifySign(sSignature, sData, iBinary, date, sUserId, "");
  }

  /**
   * Signature Function 6: Verify signtuare using the signer's ID. <br>
   * @param sSignature Signed data of the PKCS#7 signature
   * @param sUserID User ID.
   * @return ResultCode 0: Success, Error Code: Fail 
   * Signature Function 6: Verify signtuare using the signer's ID. <br>
   */
  public int FSVA_Auth(String sSignature, String sUserID)
  {
    doClear();

    if (!checkParmenter(sSignature, "sSignature")) return giErrorCode;

    gsPostMsg = "operation=authentication"
                + checkURLValue("key1", gsKey1)
                + checkURLValue("apid",gsAPID)
                + checkURLValue("userid",sUserID)
                + checkURLValue("signature",sSignature)                
                + checkURLValue("rtn",gsRtnFields)
                + checkURLValue("logmsg",gsLogMsg, "UTF-8");

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }

  /**
   * Posts msg, retries on code 66205, then spreads the tab-separated reply over the
   * comma-separated names in rtn by position. For rtn "subject,serial" and reply "CN=A\t01",
   * gsCert_Subject becomes "CN=A" and gsCert_Serial "01". Returns giCode.
   */
  protected int FSVA_GeneralReturn(String msg, String rtn)
  {
    // Each URL added with FSVA_AddURL allows one more login and post while the reply code stays
    // 66205; with two added URLs at most three posts are made.
    postServlet(msg, "UTF-8");
    //Support multiple VA servers - begin
    for(int i=0;i<urlnum && giCode == ErrorCode.SERVER_RTN_ACCOUNT_NOT_LOGIN;i++){
    	FSVA_Init();
    	postServlet(msg, "UTF-8");
    }
    //Support multiple VA servers - end
    giErrorCode = giCode;
    
    // Fields are read not only on success but also for any code above 60000, so result getters can
    // hold values after such an error.
    if(giErrorCode==0 || giErrorCode>60000)
    {
      String info;
      StringTokenizer strrtn;
      StringTokenizer strmsg;
      ArrayList lstmsg = null;
      // A reply containing "<?xml" goes through FSVA_GeneralReturnXML so that tabs inside XML do
      // not split a value.
      int p=0;
      //multiple cert list in XML
      if(gsSuccessMsg.indexOf("<?xml") >= 0)
        lstmsg = FSVA_GeneralReturnXML(gsSuccessMsg);

      //split the returned string to result values
      try
      {
        // StringTokenizer returns no empty tokens, so adjacent tabs count as one separator. Names
        // in rtn are not trimmed, so "subject, serial" never matches "serial". Parsing stops when
        // either names or values run out, leaving later fields as they were before the call.
        strrtn = new StringTokenizer(rtn, ",");
        strmsg = new StringTokenizer(gsSuccessMsg, "\t");
        while(strrtn.hasMoreTokens())
        {
          info = strrtn.nextToken();
          String tmpmsg = "";
          if(lstmsg!=null){
            if(p>=lstmsg.size()) break;
            tmpmsg = (String) lstmsg.get(p++);
          }else{
            if(!strmsg.hasMoreTokens()) break;
            tmpmsg = strmsg.nextToken();
          }
          if("subject".equalsIgnoreCase(info))
          	gsCert_Subject = tmpmsg;
          else if("serial".equalsIgnoreCase(info))
   			  gsCert_Serial = tmpmsg;
          else if("cert".equalsIgnoreCase(info))
   			  gsCert = tmpmsg;
          else if("signeddata".equalsIgnoreCase(info))
   			  gsSignedData = tmpmsg;
          else if("userid".equalsIgnoreCase(info))
   			  gsUserId = tmpmsg;
          else if("issuer".equalsIgnoreCase(info))
   			  gsCert_Issuer = tmpmsg; 
          else if("notbefore".equalsIgnoreCase(info))
   			  gsCert_Notbefore = tmpmsg;
          else if("notafter".equalsIgnoreCase(info))
            gsCert_Notafter = tmpmsg;
          else if("certhash".equalsIgnoreCase(info))
            gsCert_Finger = tmpmsg;
          else if("extraid".equalsIgnoreCase(info))
            gsCert_ExtraID = tmpmsg;
          else if("cardtype".equalsIgnoreCase(info))
            gsCert_CardType = tmpmsg;
          else if("cardrank".equalsIgnoreCase(info))
   			  gsCert_CardRank = tmpmsg;
          else if("translogid".equalsIgnoreCase(info))
     			gsTransLogID = tmpmsg;
          else if("transid".equalsIgnoreCase(info))
              gsTransID = tmpmsg;
          // Every name is stored, including ones without a typed field, so FSVA_GetRtnValue can
          // read them by the name exactly as spelled in rtn. The map is never cleared, so a name
          // not reached in this reply keeps its value from an earlier call.
          mapRtnResult.put(info, tmpmsg);
        }
      }
      catch (Exception e)
      {
        giCode = ErrorCode.API_RTN_FORMAT_ERROR;
      }
    }
    return giCode;
  }
  
  /**
   * Splits a VA reply into values the way FSVA_GeneralReturn expects, but keeps each embedded XML
   * document whole even when it contains tabs. A value runs to the next tab, except that text
   * starting at "<?xml " runs to the closing tag of its root element. For example a\t<?xml
   * version="1.0"?><doc x="1">t\tu</doc>\tb gives three values: "a", the whole document with its
   * inner tab, and "b".
   */
  protected ArrayList FSVA_GeneralReturnXML(String xml)
  {
    ArrayList list = new ArrayList();
    String xmltag = "<?xml ";
    String tmpmsg, tmp = "";
    boolean tag = false;
    int p1 = xml.indexOf("\t");
    int p2, pp1, pp2, pp3, jump = 0;
    // Input that holds "<?xml" but never "<?xml " with the space gives an empty list, so the
    // caller then assigns no result fields at all.
    p2 = xml.indexOf(xmltag);
    if(p2>=0) do{
      //guard against an endless loop on malformed input
      if(jump++ > 1000) return list;
      tmpmsg = "";
      p1 = xml.indexOf("\t");
      p2 = xml.indexOf(xmltag);
      // A leading tab is only a separator and is dropped without adding a value, except inside a
      // document whose closing tag is still ahead.
      if(p1==0 && (p2<0 || (!tag && p1<p2))) xml = xml.substring(1,xml.length());
      else {
        // Outside a document, the text before a tab that comes ahead of the next marker is one
        // value.
        if(p1>0 && (p2<0 || (!tag && p1<p2))) {
          tmpmsg = xml.substring(0, p1);
          xml = xml.substring(p1+1, xml.length());//字串去除該段
        } else if(p2<0) {
          p1 = -1;
          tmpmsg += xml;
          tag = false;
          xml = "";
        } else {
          // Collects everything up to and including the marker, which is either the opening "<?xml
          // " or the closing tag built earlier.
          tmp += xml.substring(0,p2+xmltag.length());
          xml = xml.substring(p2+xmltag.length(), xml.length());
          // Inside a document this match is its closing tag, so the collected text is emitted
          // whole and the search goes back to looking for the next declaration.
          if(tag) {
            tmpmsg = tmp;
            xmltag = "<?xml";
            tag = false;
            tmp = "";
          } else {
            // Skips past the declaration's '>' and builds the closing tag from the root element's
            // name, e.g. <doc x="1"> gives "</doc>". The name is read from position 1, so the root
            // tag must follow the declaration directly.
            if(xml.indexOf(">")>=0){
              pp3 = xml.indexOf(">");
              tmp += xml.substring(0, pp3+1);
              xml = xml.substring(pp3+1, xml.length());
              pp1 = xml.indexOf("<");
              pp2 = xml.indexOf(" ");
              pp3 = xml.indexOf(">");
              if(pp1>=0) {
                if(pp2>0 && pp2<pp3) {
                  xmltag = "</"+xml.substring(1, pp2)+">";
                } else if(pp3>0 && pp3<pp2) {
                  xmltag = "</"+xml.substring(1, pp3)+">";
                } else xmltag=">";
              }
            }
            tag = true;
          }
        }
        // Values are added only outside a document; while tag is true the text is still being
        // gathered in tmp.
        if(!tag) list.add(tmpmsg);
      }
    } while(p1>=0 || p2>=0);
    return list;
  }

  /**
   * Validate cert with servlet <br>
   * @param sCert Cert to be validated
   * @param iKU certificate validation field
   * @param date date when the cert is to be verified
   * @return ResultCode 0: Success, Error Code: Fail 
   * Validate cert with servlet <br>
   */
  public int FSVA_ValidateCert(String sCert, int iKU, Date date)
  {
    doClear();

    if (!checkParmenter(sCert, "sCert")) return giErrorCode;

    gsPostMsg = "operation=validatecert"
                + checkURLValue("key1", gsKey1)
                + checkURLValue("cert",sCert)
                + checkURLValue("ku",iKU)
                + checkURLValue("time",timeToString(date))
                + checkURLValue("rtn",gsRtnFields)
                + checkURLValue("logmsg",gsLogMsg, "UTF-8");

    return FSVA_GeneralReturn(gsPostMsg, gsRtnFields);
  }

  /**
   * Parse cert with local CA system (Causion: need to load cert lists manually) <br>
   * @param sCert Cert to be parsed
   * @return ResultCode 0: Success, Error Code: Fail 
   * Parse cert with local CA system (Causion: need to load cert lists manually) <br>
   */
  public int FSVA_ParseCert(String sCert)
  {
    doClear();

    if (!checkParmenter(sCert, "sCert")) return giErrorCode;
    giErrorCode = FSSS_ParseCertByCert(gsKey1, sCert, gsLogMsg);
    // The certificate fields below are filled only when parsing succeeds.
    if (giErrorCode != 0)
    {
      gsErrorMsg = FSRA2_GetErrorMsg();
      return giErrorCode;
    }
    gsCert_Serial = FSSS_GetSerial();
    gsCert_Subject = FSSS_GetSubject();
    gsCert_Finger = FSSS_GetCertHash();
    gsCert_Notbefore = FSSS_GetNotbefore();
    gsCert_Notafter = FSSS_GetNotafter();
    gsCert_Issuer = FSSS_GetIssuer();
    // The personal ID wins over the business ID when both are present.
    gsCert_ExtraID = getExtraID(FSSS_GetCertExtra(FS_CERT_EXTRA_PID_OID),
    								FSSS_GetCertExtra(FS_CERT_EXTRA_BID_OID));
    gsCert_CardType = FSSS_GetCertExtra(FS_CERT_EXTRA_TYPE_OID);
    gsCert_CardRank = FSSS_GetCertExtra("2.16.886.1.100.2.2");//cert card rank
    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * Register user cert for validating with the cert when needed <br>
   * @param sUserID User's ID to save
   * @param sCert Cert to be registered
   * @return ResultCode 0: Success, Error Code: Fail 
   * Register user cert for validating with the cert when needed <br>
   */
  public int FSVA_RegisterUserCert(String sUserID, String sCert)
  {
    doClear();

    if (!checkParmenter(sUserID, "sUserID")) return giErrorCode;
    if (!checkParmenter(sCert, "sCert")) return giErrorCode;

    String sEventID = null;  //Can not repeat for each sending
    String sOtherInfo = null;
    giErrorCode = FSSS_RegisterUserCert(gsKey1, gsAPID, sUserID, sEventID,sCert, sOtherInfo, gsLogMsg);
    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * UnRegister user cert for validating with the cert when needed <br>
   * @param sUserID User's ID to save
   * @param sCert Cert to be registered
   * @return ResultCode 0: Success, Error Code: Fail 
   * UnRegister user cert <br>
   */
  public int FSVA_UnregisterUserCert(String sUserID, String sCert)
  {
    doClear();

    if (!checkParmenter(sUserID, "sUserID")) return giErrorCode;
    if (!checkParmenter(sCert, "sCert")) return giErrorCode;

    String sEventID = null;  //Can not repeat for each sending
    //strip PEM header and footer
    if(sCert.startsWith("-----BEGIN CERTIFICATE-----")){
        // 27 and 25 are the lengths of the PEM header and footer lines; the footer must end the
        // string exactly, and what lies between them is decoded as Base64.
        sCert = sCert.substring(27, sCert.length()-25);
    }
    
    // The server receives the hash of the decoded certificate rather than the certificate itself;
    // the same hash stays readable through FSVA_GetCert_Finger.
    gsCert_Finger = DigestUtils.shaHex(Base64Utils.decode(sCert));
    giErrorCode = FSSS_UnregisterUserCert(gsKey1, gsAPID, sUserID, sEventID,gsCert_Finger, gsLogMsg);
    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * Query user certificates' information <br>
   * @param sUserID User's ID to query
   * @param sAPID App ID for retriving
   * @return ResultCode 0: Success, Error Code: Fail 
   * Query user certificates' information <br>
   */
  public int FSVA_QueryUserCert(String sUserID, String sAPID)
  {
    doClear();

    if (!checkParmenter(sUserID, "sUserID")) return giErrorCode;

    String sEventID = null;  //Can not repeat for each sending(sCertHash);
    String sCertHash = null;
    int iLogSource = 0; //0 means caller, 1 means adminuser
    giErrorCode = FSSS_QueryUserCert(gsKey1, sAPID, sUserID, sEventID,sCertHash, iLogSource, gsLogMsg);
    if (giErrorCode != 0)
    {
      gsErrorMsg = FSRA2_GetErrorMsg();
      return giErrorCode;
    };

    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * Query user certificates' information <br>
   * @param sAPID App ID for retriving
   * @param sUserID User's ID to query
   * @param Cert certificate whose hash is queried
   * @return ResultCode 0: Success, Error Code: Fail 
   * Query user certificates' information <br>
   */
  public int FSVA_QueryUserCert(String sAPID, String sUserID, String Cert)
  {
    // The argument order differs from the two-argument overload: sAPID comes first here.
    doClear();

    if (!checkParmenter(sUserID, "sUserID")) return giErrorCode;

    String sEventID = null;  //Can not repeat for each sending(sCertHash);
    String  sCertHash = null;
    // If the hash cannot be computed, sCertHash stays null and the query runs as in the
    // two-argument form.
    try{
    	sCertHash = FSParseCert.getCertHash(Cert);
    }catch(Exception e){}
    int iLogSource = 0; //0 means caller, 1 means adminuser
    giErrorCode = FSSS_QueryUserCert(gsKey1, sAPID, sUserID, sEventID,sCertHash, iLogSource, gsLogMsg);
    if (giErrorCode != 0)
    {
      gsErrorMsg = FSRA2_GetErrorMsg();
      return giErrorCode;
    };

    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * Validate user cert <br>
   * @param sUserID User's ID to validate
   * @param sCert sCert to validate
   * @return ResultCode 0: Success, Error Code: Fail 
   * Validate user cert <br>
   */
  public int FSVA_ValidateUserCert(String sUserID, String sCert)
  {
    doClear();

    if (!checkParmenter(sCert, "sCert")) return giErrorCode;

    String sEventID = null;  //Can not repeat for each sending
    // sUserID is not checked, so null or empty is passed on as is.
    giErrorCode = FSSS_ValidateUserCert(gsKey1, gsAPID, sUserID, sEventID, sCert, gsLogMsg);
    if (giErrorCode != 0)
    {
      gsErrorMsg = FSRA2_GetErrorMsg();
      return giErrorCode;
    };

    // The status is read only on success; otherwise it stays 0 from doClear.
    giUserCert_Status = FSSS_GetUserCertStatus();
    gsErrorMsg = FSRA2_GetErrorMsg();
    return giErrorCode;
  }

  /**
   * Resets the per-call results before a request; giErrorCode stays 66001 until a parameter check
   * or a reply sets it. Card type, card rank, gsXMLRef and the returned-value map are not reset
   * here, so they can still hold values from an earlier call.
   */
  private void doClear()
  {
    super.clearParamaterValue();
    gsSignedData = null;
    gsCert = null;
    gsCert_Subject = null;
    gsCert_Serial = null;
    gsCert_Issuer = null;
    gsCert_IssuerID = null;
    gsCert_Finger = null;
    gsCert_Notbefore = null;
    gsCert_Notafter = null;
    gsCert_ExtraID = null;
    gsUserId = null;
    giUserCert_Status = 0;
    gsTransLogID = null;
    gsTransID = null;
    giTransLog_Count = 0;
    giTransLog_Fields = 0;
    gsLstTransLog = null;
    giErrorCode = ErrorCode.SERVER_RTN_GENERAL_ERROR;
    gsErrorMsg = "No message recieved from VA";
  }
  
  /**
   * Maps card type OIDs to the names returned by FSVA_GetCert_CardTypeAlias; runs on every
   * FSVA_Init, where repeated puts simply overwrite the same entries.
   */
  private void putOIDs(){
	  mapTypeOID.put("2.16.886.1.100.3.2.1.1", "GCA");
      mapTypeOID.put("2.16.886.1.100.3.2.1.2", "GCA");
      mapTypeOID.put("2.16.886.1.100.3.3.1", "GCA");
      mapTypeOID.put("2.16.886.1.100.3.1.1", "MOICA");
      mapTypeOID.put("2.16.886.1.100.3.2.2.1.1", "MOEACA");
      mapTypeOID.put("2.16.886.1.100.3.2.3.1", "MOEACA");
      mapTypeOID.put("2.16.886.1.100.3.2.3.3.1", "MOEACA");
      mapTypeOID.put("2.16.886.1.100.3.2.2.2.1", "XCA");
      mapTypeOID.put("2.16.886.1.100.3.2.2.2.2", "XCA");
      mapTypeOID.put("2.16.886.1.100.3.2.11", "XCA");
  }

  /**
   * Values in the reply are matched to these names by position. Only the names recognised in
   * FSVA_GeneralReturn fill the typed getters; any others are reachable only through
   * FSVA_GetRtnValue.
   */
  public void setRtnFields(String rtnFields)
  {
    gsRtnFields = rtnFields;
  }
  //Accessor Function 1

  public String FSVA_GetCRToken_Value()
  {
    return gsSignedData;
  }
  public String FSVA_GetSData()
  {
    return gsSignedData;
  }
  public String FSVA_GetUserID()
  {
    return gsUserId;
  }
  public String FSVA_GetAPID()
  {
    return gsAPID;
  }
  public String FSVA_GetCert()
  {
    return gsCert;
  }
  public String FSVA_GetCert_Serial()
  {
    return gsCert_Serial;
  }
  public String FSVA_GetCert_Subject()
  {
    return gsCert_Subject;
  }
  public String FSVA_GetCert_Finger()
  {
    return gsCert_Finger;
  }
  public String FSVA_GetCert_Issuer()
  {
    return gsCert_Issuer;
  }
  public String FSVA_GetCert_IssuerID()
  {
    return gsCert_IssuerID;
  }
  public String FSVA_GetCert_Notbefore()
  {
    return gsCert_Notbefore;
  }
  public String FSVA_GetCert_Notafter()
  {
    return gsCert_Notafter;
  }
  //Prefer the personal ID, fall back to the business ID
  private String getExtraID(String sPID, String sBID)
  {
	  String rtn = null;
	  // null, empty and the text "null" all count as absent; if both IDs are absent the result is
	  // null.
	  if(sPID!=null && sPID.length()>0 && !sPID.equals("null")) rtn = sPID;
	  else if(sBID!=null && sBID.length()>0 && !sBID.equals("null")) rtn = sBID;
	  return rtn;
  }
  public String FSVA_GetCert_ExtraID()
  {
    return gsCert_ExtraID;
  }
  public String FSVA_GetCert_CardType()
  {
    return gsCert_CardType;
  }
  public String FSVA_GetCert_CardTypeAlias(){
	// Null when the card type is not one of the OIDs added in putOIDs.
	return (String) mapTypeOID.get(gsCert_CardType); 
  }
  public String FSVA_GetCert_CardRank()
  {
    return gsCert_CardRank;
  }
  public String FSVA_GetTransLog_ID()
  {
    return gsTransLogID;
  }
  public String FSVA_GetTransID()
  {
    return gsTransID;
  }
  public int FSVA_GetLog_Count()
  {
    return giTransLog_Count;
  }
  public int FSVA_GetLog_Fields()
  {
    return giTransLog_Fields;
  }
  public String FSVA_GetLog_Info(int i, int j)
  {
    if (gsLstTransLog == null) return null;
    // No bounds check: an i or j out of range throws ArrayIndexOutOfBoundsException.
    return gsLstTransLog[i][j];
  }
  public int FSVA_GetUserCert_Status()
  {
    return giUserCert_Status;
  }
  public int FSVA_GetUserCert_Count()
  {
    return FSSS_GetUserCertCount();
  }
  public int FSVA_GetUserCert_Fields()
  {
    return FSSS_GetUserCertFieldCount();
  }
  public String FSVA_GetUserCert_Info(int i, int j)
  {
    return FSSS_GetUserCertInfo(i, j);
  }
  public String FSVA_GetRtnValue(String name){
	  return (String)mapRtnResult.get(name);
  }

  public int FSVA_GetErrorCode()
  {
    return giErrorCode;
  }
  public String FSVA_GetErrorMsg()
  {
    return giErrorCode == ErrorCode.API_RTN_PARAMETER_EMPTY ? gsErrorMsg : FSRA2_GetErrorMsg();
  }
  public String FSVA_GetErrorMsg(int langType)
  {
    return ErrorCode.getErrorMsg(giErrorCode, langType, FSVA_GetErrorMsg());
  }
  public String FSVA_GetVersion(){
	return VERSION;
  }

}
