/*
 * Sends form-encoded "operation=..." requests by HTTP POST to a servlet and turns its
 * tab-separated replies into result fields that callers then read through getter methods. Each
 * public operation builds gsPostMsg with the checkURLValue overloads, then calls postServlet,
 * which first wipes the previous results, sends the body, and splits the reply into giCode,
 * gsMessage and gsSuccessMsg. On code 0 the operation parses gsSuccessMsg further into fields such
 * as the certificate, subject, serial or query tables. Connections come from the baf object when
 * it is set and otherwise from the gsRA_ADDR URL. Every call overwrites the shared fields, so
 * results must be read before the next operation on the same instance.
 */
package com.fenmedor.va.stub;

import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.codec.URLCodec;
import com.fenmedor.util.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class VAFacade implements Serializable {
	
	public static final String strVersion = "3.6.8.1009";
	private static final long serialVersionUID = 1890787609233153934L;
	static {
		// Runs once when the class loads and sets a JVM-wide system property, so it changes URL
		// protocol handler lookup for the whole process, not just for this class.
		System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
	}
	
	/**
	 * Server reply codes: postServlet puts the number before the first tab of the reply into
	 * giCode, and the operations compare it with RA_RTN_SUCCESS before parsing any payload.
	 */
	public static final int RA_RTN_SUCCESS 	= 0;
	public static final int RA_RTN_INVALID_USER_OR_PASS = 9022;
	public static final int RA_RTN_WAIT_FOR_APPLY=9025;
	public static final int RA_RTN_INVALID_PRODUCTID   = 9028 ;
	public static final int  RA_RTN_INVALID_CERT_OR_KEYFILE= 9031;
	public static final int 		RA_RTN_INVALID_STATE=9034; 
	public static final int RA_RTN_CERT_ALREADY_APPLIED =  9035;
		
	public static final int RA_RTN_NO_CERT  = 9036;

		
	public static final int RA_RTN_ERROR  = 9020 ;
	public static final int RA_RTN_ILLEGALE_ARGUMENT = 9021;
		
	public static final int RA_RTN_DATABASE_ERROR    = 9023 ;

	public static final int RA_RTN_CONNECT_CA_ERROR  = 9024 ;
	public static final   int   RA_RTN_PERM_DENIED  = 9026;
	public static final   int   RA_RTN_RA_ALREADY_RUNNING  = 9027;
	public static final  int  RA_RTN_INVALID_PIN=9029;
	public static final  int  RA_RTN_RA_NOT_START=9030;
	public static final int RA_RTN_CRYPTO_FAIL =  9032;
	public static final int RA_RTN_P11_OPEN_SESSION_FAIL =  9033;

	/**
	 * Has the same value as RA_RTN_NO_CERT, so a reply of 9036 matches both names and a switch on
	 * giCode cannot list both as case labels.
	 */
	public static final  int  RA_RTN_INVALID_LOCALHOST=9036;
	public static final int RA_RTN_OVER_TIME = 9037;
		
	public static final int RA_RTN_INVALID_KPID= 9039; 		
	public static final int RA_RTN_INVALID_SETTING = 9040;
		
		
	public static final int RA_RTN_INVALID_CERT_STATE  = 9041;
		
		
	public static final  int RA_RTN_CERT_NOTEXIST =9042;
		
	public static final int RA_RTN_QUERYDESKOP_CERTACCOUNT_NOTEXIST =9043;
		
	public static final int RA_RTN_QUERYDESKOP_NO_DATA=9044;
		
	public static final int RA_RTN_CERT_STATE_REVOKED  = 9045;
		
	public static final int RA_RTN_CERT_STATE_SUSPENDED  = 9046;
		
	public static final int RA_RTN_CERT_STATE_IS_REVOKEING  = 9047;
		
	public static final int RA_RTN_CERT_STATE_IS_SUSPENDING  = 9048;
	
	public static final int RA_RTN_ACCOUNT_DELETED = 9049;
		
	public static final int RA_RTN_ACCOUNT_LOCKED    = 9050; 

	public static final int RTN_ACCOUNT_NOTEXIST=9051;
	
	public static final int RA_RTN_BACKUP_INVALID_SETTING =9052;
	
	public static final int RA_RTN_CA_ERROR =9053;

	public static final int RA_RTN_CERTACCOUNT_DUPLICATE_KEY1 =9054;
	
	public static final int RA_RTN_DB_NODATA =9055;
	public static final int RA_RTN_INVALID_CERT=9057;
	public static final int RA_RTN_INVALID_CERTTYPE=9058;
	public static final int RTN_PASS_INCORRECT = 9059;
	public static final int RA_RTN_SN_ERROR=9060;
	public static final int RA_RTN_SN_UNALLOWED_IP=9061;
	public static final int RA_RTN_USER_NOTLOGIN=9062;
	public static final int RA_RTN_VERIFY_PARTERNER_FAIL=9063;

	public static final int RA_RTN_CRTOKEN_EXPIRED=9067;
	
	
	public static final int RA_RTN_FILE_OPEN_FAIL=9090;
	public static final int RA_RTN_FILE_FORMAT_FAIL=9091;
	public static final int RA_RTN_FILE_PERMISSION_FAIL=9092;

	public static final String RA_MSG_RA_ALREADY_RUNNING   = "RA already running. ";
	public static final String RA_MSG_INVALID_PRODUCTID   = "Invalid productid. ";
	public static final String RA_MSG_INVALID_PIN   = "Invalid pin. ";
	
	public static final String RA_MSG_RA_NOT_START   = "RA not start. ";
	
	/**
	 * Status codes and messages for a servlet reply; these share the value 0 for success with
	 * RA_RTN_SUCCESS.
	 */
	public static final int RAF_SUCCESS         =  0 ;
	public static final int RAF_RTN_ERROR         =  6110 ;
	public static final int RAF_RTN_NO_DATA         =  6111 ;
	public static final int RAF_RTN_INVALID_FORMAT         =  6112 ;
	public static final int RAF_RTN_CONNECT_ERROR         =  6113 ;

	public static final String RAF_MSG_ERROR = "Servlet returns error.";
	public static final String RAF_MSG_NO_DATA = "Servlet returns no data.";
	public static final String RAF_MSG_INVALID_FORMAT = "Servlet returns invalid data/type/format.";
	public static final String RAF_MSG_CONNECT_ERROR = "Unable to connect to Servlet.";
		
	
	
	/**
	 * Bit flags meant to be OR-ed together; FS_FLAG_VERIFY_FULL works out to 0x0001|0x0002 =
	 * 0x0003.
	 */
	public static final int FS_FLAG_VERIFY_CONTENT_ONLY = 0x0000;
	public static final int FS_FLAG_VERIFY_CERTCHAIN    = 0x0001;
	public static final int FS_FLAG_VERIFY_CRL          = 0x0002;
	public static final int FS_FLAG_VERIFY_FULL         = (FS_FLAG_VERIFY_CERTCHAIN|FS_FLAG_VERIFY_CRL);

	
	public static final int FS_FLAG_BASE64_ENCODE = 0x1000;
	public static final int FS_FLAG_BASE64_DECODE = 0x2000;
	
	public static final int FS_FLAG_DETACHMSG=0x4000;

	/**
	 * These values overlap with FS_FLAG_BASE64_DECODE (0x2000) and FS_FLAG_DETACHMSG (0x4000), so
	 * OR-ing members of both groups into one int would make them impossible to tell apart.
	 */
	public static final int FSSS_FLAG_CHECKDB         = 0x2000;
	public static final int FSSS_FLAG_CHECKOCSP_ALWAYS= 0x4000;
	public static final int FSSS_FLAG_CHECKOCSP       = 0x8000;
	
	public static final int FSSS_FLAG_ASCII2EBCDIC    = 0x0200;

	public static final int FSSS_FLAG_EBCDIC2ASCII    = 0x0400;
	public static final int FSSS_FLAG_CHEC_PARTNERCERT= 0x1000;
	
	
	public static final int FS_FLAG_DOHASH			= 0x10000;
	public static final int FS_FLAG_NOHASHOI        = 0x20000;
	
	/**
	 * The values 1 and 2 repeat across the PBKDF, symmetric-algorithm, hash-algorithm and verify
	 * groups, so each group only makes sense for the argument it belongs to.
	 */
	public static final int FS_FLAG_PBKDF1		= 0x0001;
	public static final int FS_FLAG_PBKDF2		= 0x0002;
	
	public static final int FS_ALGOR_DES         = 0x0001;
	public static final int FS_ALGOR_3DES        = 0x0002;
	public static final int FS_ALGOR_IDEA        = 0x0003;
	public static final int FS_ALGOR_RC4         = 0x0004;

	
	/**
	 * passwordHash compares its type against FS_ALGOR_MD5 only, so FS_ALGOR_DES, which is also 1,
	 * would select MD5 there too.
	 */
	public static final int FS_ALGOR_MD5	=0x01;  
	public static final int FS_ALGOR_SHA1	=0x02;  

	public static final int FS_PAD_NOPAD         = 0x0004;
	public static final int FS_PAD_ZERO          = 0x0008;

	public static final int FS_FLAG_MODE_ECB     = 0x0010;
	public static final int FS_FLAG_MODE_CBC     = 0x0020;
	public static final int FS_FLAG_MODE_CBC_PAD = 0x0040;
	
	/**
	 * Key-usage bits; FS_KU_OFFLINE_CRL_SIGN (0xF8) equals the OR of the five flags from 0x80 down
	 * to 0x08, and FS_KU_DECIPHER_ONLY sits outside the low byte at 0x8000.
	 */
	public static final int FS_KU_DIGITAL_SIGNATURE  = 0x80;
	public static final int FS_KU_NON_REPUDIATION    = 0x40;
	public static final int FS_KU_KEY_ENCIPHERMENT   = 0x20;
	public static final int FS_KU_DATA_ENCIPHERMENT  = 0x10;
	public static final int FS_KU_KEY_AGREEMENT      = 0x08;
	public static final int FS_KU_KEY_CERT_SIGN      = 0x04;
	public static final int FS_KU_CRL_SIGN           = 0x02;
	public static final int FS_KU_ENCIPHER_ONLY      = 0x01;
	public static final int FS_KU_DECIPHER_ONLY      = 0x8000;
	public static final int FS_KU_OFFLINE_CRL_SIGN   = 0xF8;
	
	public static final int FS_XKU_SSL_SERVER_AUTH  = 0x0001 ;
	public static final int FS_XKU_SSL_CLIENT_AUTH  = 0x0002 ;
	public static final int FS_XKU_EMAIL_PROTECTION = 0x0004 ;
	public static final int FS_XKU_CODE_SIGN		= 0x0008 ;
	public static final int FS_XKU_MS_SGC			= 0x0010 ;
	public static final int FS_XKU_NS_SGC			= 0x0020 ;
	
	
	public static final int FSP11_MD5    = 0x100 ;
	public static final int FSP11_SHA1   = 0x101 ;
	
	public static final int FSP11_DES_ECB      = 0x210 ;
	public static final int FSP11_DES_CBC      = 0x211 ;
	public static final int FSP11_DES_CBC_PAD = 0x212 ;
	public static final int FSP11_DES3_ECB = 0x220 ;
	public static final int FSP11_DES3_CBC = 0x221 ;
	public static final int FSP11_DES3_CBC_PAD = 0x222 ;

	/**
	 * Separator between the code, message and payload fields of every servlet reply, and between
	 * payload fields.
	 */
	public static final String STR_TAB   = "\t";
	
	/**
	 * Line separator that checkRtnFormat strips from the front of a reply.
	 */
	public static final String STR_LEOF  = "\n";

	
	
	public static final int MEDIA_TYPE_FILEBASED=0;
	public static final int MEDIA_TYPE_IKEY=1;
	public static final int MEDIA_TYPE_JAVACARD=2;


	/**
	 * Shares its value with FSSS_FLAG_ASCII2EBCDIC, and the next constant shares its value with
	 * FSSS_FLAG_EBCDIC2ASCII.
	 */
	public static final int FSSS_FLAG_CIPHERMODE_PKCS7=0x0200;
	public static final int FSSS_FLAG_CIPHERMODE_BINHEX=0x0400;
	public static final int FSSS_CRL_TYPE_COMPLETE=0;
	public static final int FSSS_CRL_TYPE_DELTA=1;
	
	
	/**
	 * Fallback address that the String constructor uses when it is given null.
	 */
	private String RA_ADDR="";


	/**
	 * Servlet URL used when baf is null; when baf is set, getURLConnection overwrites it with
	 * baf.getLastURL(), and setErrorMsg appends it to error messages.
	 */
	protected String gsRA_ADDR = "";
	
	/**
	 * Error or status text taken from the reply field between the code and the payload; it is also
	 * rebuilt by setErrorMsg.
	 */
	protected String gsMessage;
	/**
	 * Everything after the second tab of a successful reply; the operations tokenize it into their
	 * result fields.
	 */
	protected String gsSuccessMsg;
	protected String gsExceptionMsg;

	/**
	 * Status number parsed from a checkcert reply; FSRA2_GetCertStatus returns it, and it is 0
	 * after a failed or non-success call.
	 */
	private int giCertStatus;
	
	private String gsFSSS_Cert;
	private String gsFSSS_Subject;
	private String gsFSSS_Serial;

	private String gsFSSS_SignedData;
	private String gsUserKey1;
	protected String gsUserId;
	private String gsData;





	private String gsHashValue;
	
	/**
	 * When non-null, it supplies every connection in place of gsRA_ADDR; addURL creates one on
	 * demand.
	 */
	protected BAFServer baf = null;

	


	/**
	 * Raw reply text of the last call; setErrorMsg appends it to gsMessage so the server's own
	 * words appear in errors.
	 */
	private String gsBody;
	/**
	 * Last request body built by an operation, kept so FSRA2_GetPostMsg can return it.
	 */
	private String gsPostMsg;

	/**
	 * Result code of the last call: either the server's code or one of the ErrorCode values set by
	 * setErrorMsg.
	 */
	protected int giCode;
	

	/**
	 * Leaves gsRA_ADDR empty and baf null, so unless addURL is called first, new URL("") in
	 * getURLConnection throws MalformedURLException, which postServlet catches as an IOException
	 * and reports as a connect error.
	 */
	public VAFacade() {
	}


	
	/**
	 * A null url falls back to RA_ADDR, so gsRA_ADDR is never null after this constructor.
	 */
	public VAFacade(String url) {
		gsRA_ADDR = url;
		if (gsRA_ADDR == null) {
			gsRA_ADDR = RA_ADDR;
		}
	}


	public VAFacade(BAFServer baf) {
		this.baf = baf;
	}
	

	/**
	 * Opens the POST connection for postServlet. With baf, it also records the URL that baf used
	 * so error messages name it, and on a null connection it stores baf's error before returning
	 * null, which makes postServlet abort through its IOException path.
	 */
	public URLConnection getURLConnection()throws MalformedURLException, IOException {
		
		URLConnection connection;

		if (baf!=null){
			connection = baf.getURLConnection2("POST");
			gsRA_ADDR = baf.getLastURL();
			if (connection==null) setErrorMsg(ErrorCode.API_RTN_CONNECT_ERROR, baf.getLastError());
		}
		else{
			URL url = new URL(gsRA_ADDR);
			connection = getHttpsConnection(url, "POST");
		}
		
		return connection;
	}

	/**
	 * The URL must use an HTTP or HTTPS scheme: any other connection type fails the
	 * HttpURLConnection cast with a ClassCastException, which postServlet's IOException handler
	 * does not catch. setDoOutput must come before connect and before the caller asks for the
	 * output stream.
	 */
	public URLConnection getHttpsConnection(URL url, String method)
			throws IOException {

		URLConnection con;
		
		con = url.openConnection();

		con.setDoOutput(true);
		((HttpURLConnection) con).setRequestMethod(method);
		con.connect();
		return con;
	}


	/**
	 * Converts to whole seconds since the epoch, dropping the milliseconds, for the verify
	 * requests; for example new Date(1500) gives "1". A null time is sent as "0".
	 */
	protected String timeToString(Date vTime) {
		String sTime = "0";
		
		if (vTime != null) {
			sTime = Long.toString(vTime.getTime()/1000);
		}
		
		return sTime;
	}
	

	protected String checkURLValue(String sURL, int iVar) {
		String sVar = Integer.toString(iVar);
		return checkURLValue(sURL, sVar);
	}
	

	protected String checkURLValue(String sURL, boolean bVar) {
		String sVar = "false";
		
		if (bVar) {
			sVar = "true";
		}
		
		return checkURLValue(sURL, sVar);
	}
	
	
	/**
	 * Binary values go out as Base64 text that is then URL-encoded by the String overload; null
	 * gives an empty value, "&name=".
	 */
	protected String checkURLValue(String sURL, byte[] bVar) {
		String sVar = "";
		if (bVar != null) {
			sVar = Base64Utils.encode(bVar);
		}
		return checkURLValue(sURL, sVar);
	}
	

	/**
	 * Without a charset, the value is only URL-encoded as text.
	 */
	protected String checkURLValue(String sName, String sValue) {
		return checkURLValue(sName, sValue,null);
	}


	/**
	 * With a charset list in sToEnc and a non-null value, the value is converted to bytes in the
	 * first charset that is not "zip", deflated into a one-entry zip when "zip" appears anywhere
	 * in the list, and sent as Base64 through the byte overload. Callers name such fields in the
	 * reqencfield and reqenctype parameters so the servlet can reverse this. For example,
	 * ("logmsg", "hi", "UTF-8") sends "&logmsg=" followed by the URL-encoded Base64 of the two
	 * UTF-8 bytes.
	 */
	protected String checkURLValue(String sName, String sValue, String sToEnc) {
		
		if (sToEnc!=null && sToEnc.length()>0 && sValue!=null) {		
			byte[] beData=null;
			String enc = getEncoding(sToEnc);
			try {
				beData = sValue.getBytes(enc);
				
				if (!hasEncoding(sToEnc,"zip")) return checkURLValue(sName, beData);
				ByteArrayOutputStream os=new ByteArrayOutputStream();
				ZipOutputStream zout=new ZipOutputStream(os);
				zout.setMethod(ZipOutputStream.DEFLATED);
				zout.putNextEntry(new ZipEntry("test enrty"));
				DataOutputStream out = new DataOutputStream(zout);
				out.write(beData,0,beData.length);
				// Closing the stream finishes the zip archive, which must happen before
				// os.toByteArray() or the bytes would be an incomplete archive.
				out.close();
				return checkURLValue(sName, os.toByteArray());
			} catch (UnsupportedEncodingException e) {
				setErrorMsg(ErrorCode.API_RTN_INVALID_ENCODING, "Encoding fail. ENCODING: "+sToEnc,e.toString());
			} catch (IOException e) {
				setErrorMsg(ErrorCode.API_RTN_INVALID_ENCODING, "Zip fail. ENCODING: "+sToEnc,e.toString());
			}
		}

		// A null value becomes an empty parameter, "&name=", not an omitted one.
		if (sValue == null) {
			sValue = "";
		}
		else {
			sValue = URLCodec.encode(sValue);
		}
		
		sValue = "&" + sName + "=" + sValue;
		
		return sValue;
	}

	/**
	 * postServlet calls this first, so every operation starts from empty results and a failed call
	 * never returns the previous call's data. giFSSS_CertKU, gsData, gsTransID, gsPostMsg and the
	 * iQueryArray fields are not reset here, so they keep values from earlier calls.
	 */
	protected void clearParamaterValue() {


		giCode = 0;
		giCertStatus = 0;
		gsMessage = "";
		gsSuccessMsg = "";
		gsExceptionMsg = "";
		gsBody = "";
		gsUserKey1 = "";
		gsUserId = null;
		gsFSSS_Serial = null;
		gsFSSS_Cert = null;
		gsFSSS_Subject = null;
		gsFSSS_SignedData = null;
		gsFSSS_Issuer = null;
		gsFSSS_Notbefore = null;
		gsFSSS_Notafter = null;
		gsFSSS_CertHash = null;
		
		gsFSSS_CertKU = null;
	    // -1 marks "no status parsed", so it is distinguishable from a real status of 0.
	    giFSSS_USERCERTSTATUS = -1;
		gsFSSS_USERCERTSTATUS_CODE="";
	    gmapFSSS_ExtraCert.clear();
	    giFSVA_TransLogRows=0;
	    giFSVA_TransLogCols=0;
			gsFSVA_TransLogInfo = (String [][])  null;
		giFSVA_UserCertRows=0;
		giFSVA_UserCertCols=0;
			gsFSVA_UserCertInfo = (String [][])  null;
		gsHashValue=null;
	}
	
	
	/**
	 * Scratch output of getQueryArray; callers copy these three references into the TransLog or
	 * UserCert fields only when parsing succeeds.
	 */
	private int iQueryArrayRows=0;
	private int iQueryArrayCols=0;
	private String [][] lstQueryArray = (String [][]) null;
	
	// Parses "rows$cols$list", where rows in list are separated by '^' and columns by '|'.
	private boolean getQueryArray(String sRtnMsg) {
		boolean rtn=false;
		String sRowChar="^";
		String sColChar="|";
		String sFirstChar="$";
		
		String sList;
		iQueryArrayRows=0;
		iQueryArrayCols=0;
		lstQueryArray = (String [][]) null;
		
		try {
			StringTokenizer tokens = new StringTokenizer(sRtnMsg, sFirstChar);
			iQueryArrayRows = Integer.parseInt(tokens.nextToken());
			iQueryArrayCols = Integer.parseInt(tokens.nextToken());
			if (iQueryArrayRows>0) {
				sList = tokens.nextToken();
				lstQueryArray = new String[iQueryArrayRows][iQueryArrayCols];
				StringTokenizer lstRow=new StringTokenizer(sList, sRowChar);
				for(int i=0; i<iQueryArrayRows; i++) {
					StringTokenizer lstCol=new StringTokenizer(lstRow.nextToken(), sColChar);
					for(int j=0; j<iQueryArrayCols; j++) {
						try {
							lstQueryArray[i][j] = lstCol.nextToken();
						} catch(Exception e) {
							lstQueryArray[i][j] = "";
						}
					}
				}
			}
			rtn = true;
		} catch (Exception e) {
			gsExceptionMsg = e.toString();
			setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, sRtnMsg);
		}
		
		return rtn;
	}
	

	/**
	 * Keeps the exception text for FSRA2_GetExceptionMsg, then builds the message.
	 */
	private void setErrorMsg(int iCode, String sLine, String sException) {
		gsExceptionMsg = sException;
		setErrorMsg(iCode, sLine);
	}
	
	/**
	 * Produces text such as "[<class name>]Error: 9020. [Servlet]<line>. <body>. ADDR:[<url>].";
	 * getClass() reports the runtime subclass name. The address is added only if it is not already
	 * in the text, and the try guards indexOf, which throws NullPointerException when gsRA_ADDR is
	 * null.
	 */
	private void setErrorMsg(int iCode, String sLine) {
		
		giCode = iCode;
		
		gsMessage = "[" + this.getClass().getName() + "]" + 
		"Error: " + iCode + ". ";
		
		gsMessage+= "[Servlet]" + (sLine==null? "" : (sLine + ". ")) + (gsBody==null? "" : (gsBody+". "));
		
		try{
			if (gsMessage.indexOf(gsRA_ADDR) < 0) {
				gsMessage += " ADDR:["+gsRA_ADDR+"].";
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * Lenient reply parser that postServlet uses when the strict three-field split fails. Leading
	 * "\n" characters are stripped first and then leading tabs, so "\t\n9022\t..." keeps its "\n"
	 * and fails. For example "\n9022\tbad pass" gives giCode 9022 and gsMessage "bad pass", and
	 * "0\tOK" gives code 0, message "OK" and an empty payload.
	 */
	private int checkRtnFormat(String sLine) {

		for (; sLine.indexOf(STR_LEOF) == 0; sLine = sLine.substring(sLine
				.indexOf(STR_LEOF) + 1, sLine.length())) {
		}

		for (; sLine.indexOf(STR_TAB) == 0; sLine = sLine.substring(sLine
				.indexOf(STR_TAB) + 1, sLine.length())) {
		}

		// A tab at position 0 or no tab at all means there is no code field, which is reported as
		// a format error.
		if ((sLine.length() > 0) && (sLine.indexOf(STR_TAB) > 0)) {
			String sCode = sLine.substring(0, sLine.indexOf(STR_TAB));

			try {
				giCode = Integer.parseInt(sCode);
				gsMessage = sLine.substring(sLine.indexOf(STR_TAB) + 1, sLine
						.length());
				
				gsSuccessMsg = "";
				// Only a success reply has its text split again into message and payload at the
				// next tab.
				if ("0".equals(sCode) && gsMessage.indexOf(STR_TAB) >= 0) {
					gsSuccessMsg = gsMessage.substring(gsMessage
							.indexOf(STR_TAB) + 1, gsMessage.length());
					gsMessage = gsMessage.substring(0, gsMessage
							.indexOf(STR_TAB));
				}
			} catch (NumberFormatException e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, sLine,e.toString());
			}
		}
		else {
			setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, sLine);
		}

		return giCode;
	}

	
	/**
	 * A plain substring test, so "zip" anywhere in a list such as "UTF-8,zip" turns on
	 * compression.
	 */
	private boolean hasEncoding(String strenc, String enc) {
		if (strenc==null) return false;
		
		if (strenc.indexOf(enc)<0) return false;
		
		return true;
	}

	
	/**
	 * Returns the first comma-separated token that is not exactly "zip", for example "zip,UTF-8"
	 * gives "UTF-8". Null or a list holding only "zip" falls back to "Big5", which is also the
	 * charset every request without an encoding uses.
	 */
	private String getEncoding(String strenc) {
		if (strenc==null) return "Big5";
		
		StringTokenizer st=new StringTokenizer(strenc,",");
		while(st.hasMoreTokens()) {
			String tok=st.nextToken();
			if (tok.equals("zip")) continue;
			else return tok;
		}
		
		return "Big5";
	}
	

	/**
	 * Without an encoding, the body is written and the reply read as Big5, and no rtnencoding
	 * parameter is added.
	 */
	private void postServlet(String msg) {
		postServlet(msg, null);
	}
	
	/**
	 * Sends one request and fills giCode, gsMessage, gsSuccessMsg and gsBody. The same strenc
	 * string picks the charset for both directions, tells the servlet through rtnencoding which
	 * charset to reply in, and when it contains "zip", makes the reply be read as a zip whose
	 * first entry holds the text.
	 */
	protected void postServlet(String msg, String strenc) {
		clearParamaterValue();

		if (strenc!=null) {
			// Added to the local copy only, so gsPostMsg, as returned by FSRA2_GetPostMsg, does
			// not show this parameter.
			msg += checkURLValue("rtnencoding",getEncoding(strenc));
		}
		
		InputStream in = null;
		ByteArrayOutputStream os;

		String sLine = "";
		try {
			URLConnection connection = getURLConnection();
			if (connection == null)
				throw new java.io.IOException();
			OutputStream out = connection.getOutputStream();
			
			PrintWriter post = new PrintWriter(new OutputStreamWriter(out,getEncoding(strenc)));
			post.write(msg);
			// Closing the writer flushes the whole body; it has to happen before getInputStream,
			// which completes the request and waits for the reply.
			post.close();
			if (!hasEncoding(strenc, "zip"))  
				in = connection.getInputStream();
			else {
				ZipInputStream zin=new ZipInputStream(connection.getInputStream());
				// Positions the stream at the first entry; any later entries in the reply are
				// never read.
				zin.getNextEntry();

				in = new DataInputStream(zin);
			}
			
			os=new ByteArrayOutputStream();
			byte [] buf=new byte[40960];
			
			// Reads until end of stream so the full reply is buffered before it is decoded;
			// decoding per chunk could split a multibyte character.
			for(  ; ;  ) {
				int len=in.read(buf,0,buf.length);
				if (len==-1) break;
				else if(len==0) continue;
				os.write(buf,0,len);
			}

			sLine = new String(os.toByteArray(),getEncoding(strenc));
			
		} catch (IOException e) {
			// A connection or read failure returns with gsBody still empty from the reset, so no
			// reply text is parsed.
			setErrorMsg(ErrorCode.API_RTN_CONNECT_ERROR, e.getMessage(), e.toString());
			return;
		}
		
		gsBody = sLine;

		try {
			// An empty reply is reported as API_RTN_NO_DATA instead of being parsed.
			if (sLine.length() < 1) {
				setErrorMsg(ErrorCode.API_RTN_NO_DATA, "");
				return;
			}

			// Strict format "code\tmessage\tpayload": payload keeps any further tabs, for example
			// "0\tOK\ta\tb" gives payload "a\tb". A reply with fewer than two tabs or a
			// non-numeric code throws here and is parsed again by checkRtnFormat.
			String rest = sLine;
			String sCode = rest.substring(0, rest.indexOf(STR_TAB));
			rest = rest.substring(rest.indexOf(STR_TAB) + 1, rest.length());
			gsMessage = rest.substring(0, rest.indexOf(STR_TAB));
			gsSuccessMsg = rest.substring(rest.indexOf(STR_TAB) + 1,
					rest.length());
			giCode = Integer.parseInt(sCode);

		} catch (Exception e) {
			// getMessage() can return null, which FSRA2_GetExceptionMsg later turns into "".
			gsExceptionMsg = e.getMessage();
			checkRtnFormat(sLine);
		}
	}

	
	/**
	 * Returns the first tab-separated token of the payload, or "" when the call failed; an empty
	 * payload throws inside the try and becomes a format error.
	 */
	public String FSRA2_GetLicense() {

		gsPostMsg = "operation=license";
		postServlet(gsPostMsg);
		
		String sLicense = "";
		
		if (giCode == RA_RTN_SUCCESS) {
			try {
				StringTokenizer tokens = new StringTokenizer(gsSuccessMsg, STR_TAB);
				sLicense = tokens.nextToken();
			} catch (Exception e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.getMessage());
			}
		}
		
		return sLicense;

	}	
	
	/**
	 * On success the trimmed payload must be a bare integer, for example " 2\n" gives 2; anything
	 * else sets a format error and leaves giCertStatus at 0.
	 */
	private int FSRA2_CheckCertStatusReturn(String msg) {
		postServlet(msg);
		
		if (giCode == RA_RTN_SUCCESS) {
			try {
				giCertStatus = Integer.parseInt(gsSuccessMsg.trim());
			} catch (NumberFormatException e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.toString());
			}
		}
		
		return giCode;
	}
	
	public int FSRA2_CheckCertStatusBySerial(String sSerial, String sLogMsg) {

		gsPostMsg = "operation=checkcert" + checkURLValue("serial", sSerial) + checkURLValue("logmsg",sLogMsg);
		
		return FSRA2_CheckCertStatusReturn(gsPostMsg);
		
	}

	public int FSRA2_GetCertStatus() {
		return giCertStatus;
	}

	
	/**
	 * Stores the whole payload as the certificate; both FSRA2_GetCert and FSSS_GetCert return it.
	 */
	public int FSRA2_QueryCertBySerial(String sSerial, String sLogMsg) {

		gsPostMsg = "operation=querycertbyserial" + checkURLValue("serial", sSerial) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		if (giCode == RA_RTN_SUCCESS) {
			gsFSSS_Cert = gsSuccessMsg;
		}
		
		return giCode;

	}
	
	/**
	 * The payload of a fetchfedicert reply is not stored in a field; callers read it through
	 * FSRA2_GetSuccessMsg.
	 */
	private int FSRA2_FetchFEDICertReturn(String msg) {
		postServlet(msg);
		
		if (giCode == RA_RTN_SUCCESS) {
		}
		
		return giCode;
	}	

	public String FSRA2_GetCert() {
		return gsFSSS_Cert;
	}
	
	/**
	 * Sends the bank id and certificate CN, not a serial, under the same operation as
	 * FSRA2_FetchFEDICert.
	 */
	public int FSRA2_FetchFEDICertBySerial(String sBankId, String sCertCN, String sLogMsg) {

		gsPostMsg = "operation=fetchfedicert" + checkURLValue("bankid", sBankId) + checkURLValue("certcn", sCertCN) + checkURLValue("logmsg",sLogMsg);
		
		return FSRA2_FetchFEDICertReturn(gsPostMsg);

	}	

	public int FSRA2_FetchFEDICert(String sSerial, String sLogMsg) {

		gsPostMsg = "operation=fetchfedicert" + checkURLValue("serial", sSerial) + checkURLValue("logmsg",sLogMsg);
		
		return FSRA2_FetchFEDICertReturn(gsPostMsg);

	}	


	public int FSRA2_AdmQueryService(String sLogMsg) {

		gsPostMsg = "operation=status" + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}	

	
	/**
	 * key1 and pass go out URL-encoded as plain text, while logmsg goes out as UTF-8 Base64 and is
	 * named in reqencfield so the servlet decodes only that field; the UTF-8 argument to
	 * postServlet also makes the body and reply UTF-8.
	 */
	public int FSRA2_AdmSuspendService(String sUserKey1, String sPass, String sLogMsg) {

		gsPostMsg = "operation=suspend" + checkURLValue("key1", sUserKey1) + checkURLValue("pass", sPass) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8") + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
		
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}	
	public int FSRA2_AdmMoniter(String sLogMsg) {

		gsPostMsg = "operation=moniter" + checkURLValue("logmsg",sLogMsg,"UTF-8") + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
		
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}		
	
	public int FSRA2_AdmStartService(String sUserKey1, String sStartPass, String sLogMsg) {

		gsPostMsg = "operation=start" + checkURLValue("key1", sUserKey1) 
			+ checkURLValue("pass", sStartPass) + checkURLValue("logmsg",sLogMsg,"UTF-8")
			 + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
		
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}
	
	

	/**
	 * With no encoding given, the body is sent and the reply read as Big5, and logmsg is not
	 * Base64-encoded.
	 */
	public int FSRA2_AdmChangeStartupPass(String sUserKey1, String sOldPass, String sNewPass, String sLogMsg) {	

		gsPostMsg = "operation=chpass" + checkURLValue("key1", sUserKey1) + checkURLValue("oldpass", sOldPass) + checkURLValue("newpass", sNewPass) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}
	

	/**
	 * On success the payload up to the first newline becomes the key1 value that FSRA2_GetKey1
	 * returns; the other operations take it as their key1 argument.
	 */
	public int FSRA2_Login(String sAccount, String sPass, String sLogMsg) {

		gsPostMsg = "operation=login" + checkURLValue("account", sAccount) + checkURLValue("pass", sPass) 
		+ checkURLValue("logmsg",sLogMsg,"UTF-8") + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
		
		postServlet(gsPostMsg,"UTF-8");
		
		if (giCode == RA_RTN_SUCCESS) {
			gsUserKey1 = gsSuccessMsg.toString();
			if (gsUserKey1.indexOf("\n") >= 0) {
				gsUserKey1 = gsUserKey1.substring(0, gsUserKey1.indexOf("\n"));
			}
		}
		
		return giCode;

	}	
	

	public int FSRA2_Logout(String sUserKey1, String sLogMsg) {	

		gsPostMsg = "operation=logout" + checkURLValue("key1", sUserKey1) + checkURLValue("logmsg",sLogMsg,"UTF-8")
		 + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
		
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}
	
	public int FSRA2_CreateUser(String sUserKey1, String sNewUserKey1, String sUserAccount, String sUserPass,
			String sOtherInfo, String sLogMsg) {

		gsPostMsg = "operation=createuser" + checkURLValue("key1", sUserKey1) + checkURLValue("targetkey1", sNewUserKey1) + checkURLValue("account", sUserAccount) + checkURLValue("pass", sUserPass) + checkURLValue("otherinfo", sOtherInfo) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}
	
	/**
	 * sEncoding drives both the otherinfo field and postServlet, so a list containing "zip"
	 * deflates otherinfo and also makes the reply be read as a zip. With a null sEncoding,
	 * otherinfo is sent plainly, reqenctype is empty and the exchange uses Big5.
	 */
	public int FSRA2_CreateUserByEncode(String sUserKey1, String sNewUserKey1, String sUserAccount, String sUserPass,
			String sOtherInfo, String sEncoding, String sLogMsg) {

		gsPostMsg = "operation=createuser" + checkURLValue("key1", sUserKey1) + checkURLValue("targetkey1", sNewUserKey1) + checkURLValue("account", sUserAccount) + checkURLValue("pass", sUserPass) + checkURLValue("otherinfo", sOtherInfo,sEncoding) + checkURLValue("logmsg",sLogMsg)+checkURLValue("reqencfield","otherinfo")+checkURLValue("reqenctype",sEncoding);
		
		postServlet(gsPostMsg,sEncoding);
		
		return giCode;

	}
	
	

	
	public int FSRA2_DeleteUser(String sAdmKey1, String sUserKey1, String sLogMsg) {

		gsPostMsg = "operation=deleteuser" + checkURLValue("key1", sAdmKey1) + checkURLValue("targetkey1", sUserKey1) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}	

	
	public int FSRA2_ChangeUserPass(String sKey1, String sOldPass, String sNewPass, String sLogMsg) {

		gsPostMsg = "operation=chuserpass" + checkURLValue("key1", sKey1) + checkURLValue("oldpass", sOldPass) + checkURLValue("newpass", sNewPass) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}	
	
	
	public int FSRA2_AdmChangeUserPass(String sAdmKey1, String sKey1, String sNewPass, String sLogMsg) {

		gsPostMsg = "operation=admchuserpass" + checkURLValue("key1", sAdmKey1) + checkURLValue("targetkey1", sKey1) + checkURLValue("newpass", sNewPass) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}	
	

	
	public int FSRA2_UnlockUser(String sAdmKey1, String sUserKey1, String sLogMsg) {

		gsPostMsg = "operation=unlockuser" + checkURLValue("key1", sAdmKey1) + checkURLValue("targetkey1", sUserKey1) + checkURLValue("logmsg",sLogMsg);
		
		postServlet(gsPostMsg);
		
		return giCode;

	}	

	public String FSRA2_GetKey1() {
		return gsUserKey1;
	}
	

	
	/**
	 * Includes every parameter exactly as sent except the rtnencoding one that postServlet
	 * appends.
	 */
	public String FSRA2_GetPostMsg() {
		return gsPostMsg;
	}
	

	/**
	 * Only null before the first call, since the reset sets it to ""; the "NULL" placeholder is
	 * then stored in the field.
	 */
	public String FSRA2_GetSuccessMsg() {
		if (gsSuccessMsg==null) gsSuccessMsg="NULL";

		return gsSuccessMsg;
	}
	public String FSRA2_GetErrorMsg() {
		if (gsMessage==null) gsMessage="NULL";

		return gsMessage;
	}

	public int FSRA2_GetErrorCode() {
		return giCode;
	}

	/**
	 * Never returns null; exceptions whose message is null leave "" here.
	 */
	public String FSRA2_GetExceptionMsg() {
		if (gsExceptionMsg==null) gsExceptionMsg="";
		return gsExceptionMsg;
	}

	public String FSRA2_GetVersion() {
		return strVersion;
	}
	
	
	/**
	 * When rtn is true, the payload must hold subject, serial and certificate as tab-separated
	 * tokens in that order. StringTokenizer skips empty tokens, so an empty field shifts the later
	 * ones left, and fields read before a missing token stay set even though giCode becomes a
	 * format error.
	 */
	private int FSSS_VerifyReturn(String msg, boolean rtn) {
		postServlet(msg,"UTF-8");
		
		if (giCode == RA_RTN_SUCCESS && rtn)
		{
			try {
				StringTokenizer st = new StringTokenizer(gsSuccessMsg, STR_TAB);
				gsFSSS_Subject = st.nextToken();
				gsFSSS_Serial = st.nextToken();
				gsFSSS_Cert = st.nextToken();
			} catch (Exception e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.getMessage());
			}
		}
		
		return giCode;
	}	
	
	
	/**
	 * Same as FSSS_VerifyReturn with a fourth token, the signed data, which both FSSS_GetSData and
	 * FSSS_GetAuthData return.
	 */
	private int FSSS_VerifyExReturn(String msg, boolean rtn) {
		postServlet(msg,"UTF-8");
		
		if (giCode == RA_RTN_SUCCESS && rtn)
		{
			try {
				StringTokenizer st = new StringTokenizer(gsSuccessMsg, STR_TAB);
				gsFSSS_Subject = st.nextToken();
				gsFSSS_Serial = st.nextToken();
				gsFSSS_Cert = st.nextToken();
				gsFSSS_SignedData = st.nextToken();
			} catch (Exception e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.getMessage());
			}
		}
		
		return giCode;
	}	
	
	
	/**
	 * base64=1 tells the servlet the data parameter is Base64 of raw bytes; time is sent in
	 * seconds through timeToString.
	 */
	public int FSSS_Verify2(String sUserKey1, String sKeySet, String sSignature,
		byte[] bData, String sSubject, int iFlags, int issFlags, int iKeyUsage, Date vTime, boolean rtnAdditional, String sLogMsg) {

		gsPostMsg = "operation=verify&base64=1"+ checkURLValue("key1", sUserKey1) + checkURLValue("keyset", sKeySet) 
		+ checkURLValue("data", bData) + checkURLValue("subject", sSubject) + checkURLValue("flag", iFlags) + checkURLValue("ssflag", issFlags)
		+ checkURLValue("ku", iKeyUsage)+checkURLValue("time",timeToString(vTime))+checkURLValue("rtn", rtnAdditional)
		+checkURLValue("signature", sSignature)+checkURLValue("logmsg",sLogMsg,"UTF-8")+checkURLValue("reqencfield","logmsg")+checkURLValue("reqenctype","UTF-8");
		
		return FSSS_VerifyExReturn(gsPostMsg,rtnAdditional);
	 
	}

	/**
	 * The text is also sent as Base64, of its UTF-8 bytes, and base64=0 together with "data" in
	 * reqencfield lets the servlet tell this apart from the byte-array overload.
	 */
	public int FSSS_Verify2(String sUserKey1, String sKeySet, String sSignature,
		String sData, String sSubject, int iFlags, int issFlags, int iKeyUsage, Date vTime, boolean rtnAdditional, String sLogMsg) {
		
		gsPostMsg = "operation=verify&base64=0"+ checkURLValue("key1", sUserKey1) + checkURLValue("keyset", sKeySet) 
		+ checkURLValue("data", sData,"UTF-8") + checkURLValue("subject", sSubject) + checkURLValue("flag", iFlags) + checkURLValue("ssflag", issFlags)
		+ checkURLValue("ku", iKeyUsage)+checkURLValue("time",timeToString(vTime))+checkURLValue("rtn", rtnAdditional)
		+checkURLValue("signature", sSignature)+checkURLValue("logmsg",sLogMsg,"UTF-8")+checkURLValue("reqencfield","data,logmsg")+checkURLValue("reqenctype","UTF-8");
		
		return FSSS_VerifyExReturn(gsPostMsg,rtnAdditional);
		
	}	

	/**
	 * Uses the three-token parser, so no signed data is read for a certificate check.
	 */
	public int FSSS_VerifyCert(String sUserKey1, String sCertificate, int iFlags, 
		int issFlags, int iKeyUsage, Date vTime, boolean rtnAdditional, String sLogMsg) {

		gsPostMsg = "operation=verifycert" + checkURLValue("key1", sUserKey1) + checkURLValue("certificate", sCertificate) 
			 + checkURLValue("flag", iFlags) + checkURLValue("ssflag", issFlags)+ checkURLValue("ku", iKeyUsage)
			 + checkURLValue("time", timeToString(vTime)) + checkURLValue("rtn", rtnAdditional)+checkURLValue("logmsg", sLogMsg,"UTF-8")
			 + checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");

		return FSSS_VerifyReturn(gsPostMsg,rtnAdditional);
		
	}

	/**
	 * Sends no data parameter, unlike FSSS_Verify2, but parses the four-token reply.
	 */
	public int FSSS_VerifyEx(String sUserKey1, String sKeySet, String sSignature, 
		String sSubject, int iFlags, int issFlags, int iKeyUsage, Date vTime, boolean rtnAdditional, String sLogMsg) {
		
		gsPostMsg = "operation=verifyex"+ checkURLValue("key1", sUserKey1) + checkURLValue("keyset", sKeySet) 
		+ checkURLValue("subject", sSubject) + checkURLValue("flag", iFlags) + checkURLValue("ssflag", issFlags)
		+ checkURLValue("ku", iKeyUsage)+checkURLValue("time", timeToString(vTime))+checkURLValue("rtn", rtnAdditional)
		+ checkURLValue("signature", sSignature)+checkURLValue("logmsg", sLogMsg,"UTF-8")+checkURLValue("reqencfield","logmsg")+checkURLValue("reqenctype","UTF-8");
		
		return FSSS_VerifyExReturn(gsPostMsg, rtnAdditional);
		
	}	
	
	/**
	 * rtnAdditional is a comma-separated list of field names; it is sent as rtn and then tells
	 * FSVA_GeneralReturn how to map the reply tokens.
	 */
	public int FSVA_Auth(String sUserKey1, String sAPID, String sUserId, 
			String sSignature, int iFlags, int iKeyUsage, String rtnAdditional, String sLogMsg) {
		
		gsPostMsg = "operation=authentication"+ checkURLValue("key1", sUserKey1) + checkURLValue("apid", sAPID) 
		+ checkURLValue("userid", sUserId) + checkURLValue("icheck", iFlags)
		+ checkURLValue("ku", iKeyUsage)+checkURLValue("rtn", rtnAdditional)
		+checkURLValue("signature", sSignature)+checkURLValue("logmsg",sLogMsg,"UTF-8")+checkURLValue("reqencfield","logmsg")+checkURLValue("reqenctype","UTF-8");
		return FSVA_GeneralReturn(gsPostMsg,rtnAdditional);
	}
	

	public int FSVA_VerifySign(String sUserKey1, String sAPID, String sData, String sSignature,
					int iFlags, int iKeyUsage, String rtnAdditional, String sLogMsg) {
			
				gsPostMsg = "operation=verifysign&iBinary=0" + checkURLValue("key1", sUserKey1)+ checkURLValue("apid", sAPID)
														+ checkURLValue("data", sData,"UTF-8")
														+ checkURLValue("icheck", iFlags)+ checkURLValue("ku", iKeyUsage)+checkURLValue("rtn", rtnAdditional)
														+checkURLValue("signature", sSignature)+checkURLValue("logmsg",sLogMsg,"UTF-8")
														+checkURLValue("reqencfield","data,logmsg")+checkURLValue("reqenctype","UTF-8");												
							return FSVA_GeneralReturn(gsPostMsg,rtnAdditional);
			}

	
	public int FSVA_VerifySign(String sUserKey1, String sAPID, byte[] bData, String sSignature,
				int iFlags, int iKeyUsage, String rtnAdditional, String sLogMsg) {
		
			gsPostMsg = "operation=verifysign&iBinary=1" + checkURLValue("key1", sUserKey1)+ checkURLValue("apid", sAPID)
										+ checkURLValue("data", bData)
					+ checkURLValue("icheck", iFlags)+ checkURLValue("ku", iKeyUsage)+checkURLValue("rtn", rtnAdditional)
					+checkURLValue("signature", sSignature)+checkURLValue("logmsg",sLogMsg,"UTF-8")
					+checkURLValue("reqencfield","logmsg")+checkURLValue("reqenctype","UTF-8");
	
			return FSVA_GeneralReturn(gsPostMsg,rtnAdditional);
	}
	
	
	/**
	 * Pairs the k-th name in rtn with the k-th tab token of the payload and stops when either runs
	 * out. For example, rtn "subject,serial" with payload "S\t01" sets gsFSSS_Subject "S" and
	 * gsFSSS_Serial "01", and rtn "serial,cert" with payload "01" leaves the certificate null.
	 * Unknown names still consume a token, and a blank rtn skips parsing.
	 */
	protected int FSVA_GeneralReturn(String msg, String rtn) {
		postServlet(msg,"UTF-8");
		if (giCode == RA_RTN_SUCCESS && StringUtils.isNotBlank(rtn))
		{
			try {
				StringTokenizer strrtn = new StringTokenizer(rtn, ",");
				StringTokenizer strmsg = new StringTokenizer(gsSuccessMsg, STR_TAB);
				while (strrtn.hasMoreTokens()) {
					String info = strrtn.nextToken();
					if (!strmsg.hasMoreTokens()) break;
					String tmpmsg = strmsg.nextToken();
					if ("subject".equalsIgnoreCase(info))
						gsFSSS_Subject = tmpmsg;
					else if ("serial".equalsIgnoreCase(info))
						gsFSSS_Serial = tmpmsg;
					else if ("cert".equalsIgnoreCase(info))
						gsFSSS_Cert = tmpmsg;
					else if ("signeddata".equalsIgnoreCase(info))
						gsFSSS_SignedData = tmpmsg;
					else if ("userid".equalsIgnoreCase(info))
						gsUserId = tmpmsg;
					else if ("issuer".equalsIgnoreCase(info))
						gsFSSS_Issuer = tmpmsg;
					else if ("notbefore".equalsIgnoreCase(info))
						gsFSSS_Notbefore = tmpmsg;
					else if ("notafter".equalsIgnoreCase(info))
						gsFSSS_Notafter = tmpmsg;
					else if ("certhash".equalsIgnoreCase(info))
						gsFSSS_CertHash = tmpmsg;
					else if ("extraid".equalsIgnoreCase(info)) {
						// Each "extraid" token replaces the map with one key=value pair; a token
						// without "=" throws and is reported as a format error.
						gmapFSSS_ExtraCert.clear();
						StringTokenizer sExtra = new StringTokenizer(tmpmsg, "=");
						gmapFSSS_ExtraCert.put(sExtra.nextToken(), sExtra.nextToken());
					}
				}
			} catch (Exception e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.getMessage());
			}
		}
		return giCode;
	}

		public String FSSS_GetSerial(){
			return gsFSSS_Serial;
		}

		public String FSSS_GetSubject(){
			return gsFSSS_Subject;
		}
		/**
		 * The subject is taken as "\n"-separated "ID=value" lines. The line that starts with the
		 * upper-cased id and "=" is used, and the text after its first "=" is returned trimmed. For
		 * example, id "o" on "CN=Test\nOU=Unit\nO=Org" gives "Org". Returns null when nothing matches.
		 */
		public String FSSS_GetSubjectColumn(String id){
			String rtn=null;
			if( id == null || gsFSSS_Subject == null) return rtn;
			String tmp[] = gsFSSS_Subject.split("\n");
			if(tmp == null)	return rtn;
			for(int i=0;i<tmp.length;i++){
				if(tmp[i].indexOf(id.toUpperCase() + "=")==0 ){
					rtn = tmp[i].substring(tmp[i].indexOf("=")+1,tmp[i].length()).trim();	
					break;
				}
			}
			return rtn;
		}
		
		public String FSSS_GetSData(){
			return gsFSSS_SignedData;
		}

		public String FSSS_GetAuthData(){
			return gsFSSS_SignedData;
		}
		
		public String FSSS_GetCert() {
			return gsFSSS_Cert;
		}
		
		/**
		 * Returns the same field as FSSS_GetCertKu: -1 until FSSS_ParseCertByCert parses one, and
		 * it is not cleared by later calls.
		 */
		public int FSSS_GetKeyusage(){
			return giFSSS_CertKU;
		}

		
		public String passwordHash(String value) throws java.security.NoSuchAlgorithmException {
			return passwordHash(value, FS_ALGOR_SHA1);
		}

		/**
		 * Hashes locally, without the servlet. Any type other than FS_ALGOR_MD5 selects "SHA"
		 * (SHA-1), giving 40 upper-case hex characters against 32 for MD5, and value.getBytes()
		 * uses the platform default charset, so non-ASCII input can hash differently across
		 * platforms. Null is hashed as "".
		 */
		public String passwordHash(String value, int type)
			throws java.security.NoSuchAlgorithmException
		{
			if (value == null) {
				value = "";
			}
			
			String sType = null;
		   	if (type == FS_ALGOR_MD5) {
				sType = "MD5";
			}
		   	else {
				sType = "SHA";
			}
			java.security.MessageDigest md = java.security.MessageDigest.getInstance(sType);
			String rtn = new String();
			byte[] digest = md.digest(value.getBytes());

			for (int i = 0; i < digest.length; i++) {
				// A negative byte sign-extends, so toHexString gives eight characters, for example
				// -1 gives "ffffffff", and only the last two are kept; a small byte such as 5
				// gives "5" and is padded to "05".
				int b = digest[i];
				String hex = Integer.toHexString(b);
				int len = hex.length();
				String hexPair;

				if (len == 1) {
					hexPair = "0";
					hexPair += hex;
				}
				else if (len == 2) {
					hexPair = hex;
				}
				else {
					hexPair = hex.substring(len - 2, len);
				}

				rtn += hexPair;
			}

			return rtn.toUpperCase();
		}	

		/**
		 * Hashing is done by the servlet; on success the whole payload is kept for FSSS_GetHash.
		 */
		public int FSSS_Hash(String sData, int iHashType) throws NoSuchAlgorithmException {
			gsPostMsg = "operation=hash&base64=0" + checkURLValue("data",sData,"UTF-8") + checkURLValue("type",iHashType)
										+ checkURLValue("reqencfield","data") + checkURLValue("reqenctype","UTF-8");
			
			postServlet(gsPostMsg,"UTF-8");
			
			if (giCode == RA_RTN_SUCCESS) {
				gsHashValue = gsSuccessMsg;
			}
			
			return giCode;
		}

		public String FSSS_GetHash() {
			return gsHashValue;
		}
	
		/**
		 * Parsed key-usage bits from FSSS_ParseCertByCert; -1 means none were parsed.
		 */
		private int giFSSS_CertKU = -1;
		private int giFSSS_USERCERTSTATUS = -1;
		private String gsFSSS_USERCERTSTATUS_CODE;

		private String gsFSSS_Issuer ;

		private String gsFSSS_Notbefore ;

		private String gsFSSS_Notafter ;

		private String gsFSSS_CertHash ;

		private String gsFSSS_CertKU ;

		/**
		 * Extra certificate fields keyed by name, filled by FSSS_ParseCertByCert and by the
		 * "extraid" entry in FSVA_GeneralReturn, and emptied on every call.
		 */
		private HashMap gmapFSSS_ExtraCert = new HashMap();

		/**
		 * The TransLog table is filled by FSSS_QueryTransLog, FSSS_QueryTransLogEx and
		 * FSSS_QueryLoginLog alike, so whichever ran last owns it; the UserCert table is filled
		 * only by FSSS_QueryUserCert.
		 */
		private int giFSVA_TransLogRows = 0;
		private int giFSVA_TransLogCols = 0;
		private String[][] gsFSVA_TransLogInfo = (String [][])  null;
		private int giFSVA_UserCertRows = 0;
		private int giFSVA_UserCertCols = 0;
		private String[][] gsFSVA_UserCertInfo = (String [][])  null;
		
		/**
		 * Kept after later calls because the reset does not touch it, so FSSS_GetTransIDValue can
		 * return an ID from an earlier successful call.
		 */
		private String gsTransID;


	

		public int FSSS_GetTransID(String sUSERKEY1, String sLogMsg) {
			gsPostMsg = "operation=gettransid" + checkURLValue("key1",sUSERKEY1) + checkURLValue("logmsg",sLogMsg,"UTF-8")
										+ checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
			
			postServlet(gsPostMsg,"UTF-8");
			
			if (giCode == RA_RTN_SUCCESS) {
				gsTransID=	gsSuccessMsg.toString();
			}
			
			return giCode;
		}


		public int FSSS_GetTransID(String sUSERKEY1, String sAPID, String sLogMsg) {
			gsPostMsg = "operation=gettransid" + checkURLValue("key1",sUSERKEY1) + checkURLValue("apid",sAPID) + checkURLValue("logmsg",sLogMsg,"UTF-8")
										+ checkURLValue("reqencfield","logmsg") + checkURLValue("reqenctype","UTF-8");
			
			postServlet(gsPostMsg,"UTF-8");
			
			if (giCode == RA_RTN_SUCCESS) {
				gsTransID=	gsSuccessMsg.toString();
			}
			
			return giCode;
		}

		 public String FSSS_GetTransIDValue(){
		    return gsTransID;
		}
	
	/**
	 * The certificate is sent URL-encoded as plain text, not Base64-wrapped, and only logmsg is
	 * listed in reqencfield.
	 */
	public int FSSS_ParseCertByCert(String sUSERKEY1, String sCert, String sLogMsg) {
		gsPostMsg = 
			"operation=getcertinfo" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("cert",sCert) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");

		return FSSS_ParseCertReturn(gsPostMsg);
	}

	/**
	 * On success the payload must start with seven tokens in this order: serial, issuer,
	 * not-before, not-after, subject, hash and an integer key usage. For example
	 * "01\tI\tB\tA\tS\tH\t192\tOU=x" gives a key usage of 192 (0xC0, digital signature plus
	 * non-repudiation) and extras {OU: x}. Fewer tokens, or a non-integer key usage, set a format
	 * error.
	 */
	private int FSSS_ParseCertReturn(String msg) {
		postServlet(msg, "UTF-8");
		
		if (giCode == RA_RTN_SUCCESS) {
			try {
				StringTokenizer tokens = new StringTokenizer(gsSuccessMsg, STR_TAB);
				gsFSSS_Serial = tokens.nextToken();
				gsFSSS_Issuer = tokens.nextToken();
				gsFSSS_Notbefore = tokens.nextToken();
				gsFSSS_Notafter = tokens.nextToken();
				gsFSSS_Subject = tokens.nextToken();
				gsFSSS_CertHash = tokens.nextToken();
				gsFSSS_CertKU = tokens.nextToken();
				giFSSS_CertKU = Integer.parseInt(gsFSSS_CertKU);

			    gmapFSSS_ExtraCert.clear();
			    try{
				    // Reads "key=value" extras until the tokens run out; NoSuchElementException is
				    // the normal exit. An extra without "=" also ends the loop silently, keeping
				    // the pairs read before it, and "k=a=b" stores k as "a".
				    while (true) {
				  		StringTokenizer sExtra = new StringTokenizer(tokens.nextToken(), "=");
				  		gmapFSSS_ExtraCert.put(sExtra.nextToken(), sExtra.nextToken());
				    }
			    } catch (NoSuchElementException e) {
			    } catch (NullPointerException e) {
			    }
			} catch (NoSuchElementException e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.toString());
			} catch (NumberFormatException e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsFSSS_CertKU, e.toString());
			}
		}

		return giCode;
	}

	public String FSSS_GetIssuer() {
		return gsFSSS_Issuer;
	}

	/**
	 * Substitutes and stores "NULL" when no date was parsed, unlike FSSS_GetIssuer, which returns
	 * null.
	 */
	public String FSSS_GetNotbefore() {
		if (gsFSSS_Notbefore==null) gsFSSS_Notbefore="NULL";
		return gsFSSS_Notbefore;
	}

	public String FSSS_GetNotafter() {
		if (gsFSSS_Notafter==null) gsFSSS_Notafter="NULL";
		return gsFSSS_Notafter;
	}

	public String FSSS_GetCertHash() {
		return gsFSSS_CertHash;
	}

	public int FSSS_GetCertKu() {
		return giFSSS_CertKU;
	}
	
	/**
	 * The map is created at construction and only cleared, so this returns null just for names not
	 * in the last parsed reply.
	 */
	public String FSSS_GetCertExtra(String sCertExtraField) {
		String rtn = null;
		if (gmapFSSS_ExtraCert != null) {
			rtn = (String) gmapFSSS_ExtraCert.get(sCertExtraField);
		}
		return rtn;
	}


       
	/**
	 * On success the payload is "status\tuserid"; the status must be an integer for
	 * FSSS_GetUserCertStatus, otherwise a format error quotes the status text, and a missing user
	 * id is reported with the whole payload.
	 */
	public int FSSS_ValidateUserCert(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sCert, String sLogMsg) {
		gsPostMsg = 
			"operation=validateusercert" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("cert",sCert) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8") 
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");

		postServlet(gsPostMsg,"UTF-8");
		
		if (giCode == RA_RTN_SUCCESS) {
			try {
				StringTokenizer st = new StringTokenizer(gsSuccessMsg, STR_TAB);
				gsFSSS_USERCERTSTATUS_CODE = st.nextToken();
				gsUserId = st.nextToken();
				giFSSS_USERCERTSTATUS = Integer.parseInt(gsFSSS_USERCERTSTATUS_CODE);
			} 
			catch (NumberFormatException e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsFSSS_USERCERTSTATUS_CODE, e.toString());
			} catch (Exception e) {
				setErrorMsg(ErrorCode.API_RTN_FORMAT_ERROR, gsSuccessMsg, e.getMessage());
			}
		}
		
		return giCode;
	}

	public int FSSS_GetUserCertStatus() {
		return giFSSS_USERCERTSTATUS;
	}

	

	/**
	 * The certificate and otherinfo are sent URL-encoded as plain text; only logmsg is
	 * Base64-wrapped.
	 */
	public int FSSS_RegisterUserCert(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sCert, String sOtherInfo, String sLogMsg) {

			gsPostMsg = 
				"operation=registerusercert" 
				+ checkURLValue("key1",sUSERKEY1) 
				+ checkURLValue("apid",sAPID) 
				+ checkURLValue("userid",sUserID) 
				+ checkURLValue("eventid",sEventID) 
				+ checkURLValue("cert",sCert) 
				+ checkURLValue("otherinfo",sOtherInfo)
				+ checkURLValue("logmsg",sLogMsg,"UTF-8") 
				+ checkURLValue("reqencfield","logmsg")
				+ checkURLValue("reqenctype","UTF-8");
		
			postServlet(gsPostMsg,"UTF-8");
		
		return giCode;
		
	}

	public int FSSS_UnregisterUserCert(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sCertHash, String sLogMsg) {

		gsPostMsg = 
			"operation=unregisterusercert" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("certhash",sCertHash)
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");

		postServlet(gsPostMsg,"UTF-8");

		return giCode;
		
	}

	public int FSSS_DeleteUserCert(String sKey1, String sAPID, String sUserID, String sEventID, String sLogMsg) {

		gsPostMsg =
			"operation=deleteusercert"
			+ checkURLValue("key1",sKey1)
			+ checkURLValue("apid",sAPID)
			+ checkURLValue("userid",sUserID)
			+ checkURLValue("eventid",sEventID)
			+ checkURLValue("logmsg",sLogMsg,"UTF-8") 
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");

		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}

	/**
	 * certhash is the second argument here but the last parameter in the request; the servlet
	 * matches by name.
	 */
	public int FSSS_UpdateUserCert(String sUSERKEY1, String sCertHash, String sOldAPID, String sOldUserID, String sOldEventID, String sNewAPID, String sNewUserID, String sNewEventID, String sLogMsg) 
	{
		gsPostMsg =
			"operation=updateusercert"
			+ checkURLValue("key1",sUSERKEY1)
			+ checkURLValue("old_apid",sOldAPID)
			+ checkURLValue("old_userid",sOldUserID)
			+ checkURLValue("old_eventid",sOldEventID)
			+ checkURLValue("new_apid",sNewAPID)
			+ checkURLValue("new_userid",sNewUserID)
			+ checkURLValue("new_eventid",sNewEventID)
			+ checkURLValue("certhash",sCertHash)
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");

				return giCode;
		
	}

	public int FSSS_QueryUserCert(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sCertHash, int iLogSource, String sLogMsg) {

		gsPostMsg = 
			"operation=queryusercert" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("certhash",sCertHash) 
			+ checkURLValue("logsource",iLogSource) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		// The table is replaced only when the call succeeds and the payload parses; otherwise the
		// count stays 0 and the table null from the reset.
		postServlet(gsPostMsg,"UTF-8");
		if (giCode == RA_RTN_SUCCESS && getQueryArray(gsSuccessMsg)) {
			giFSVA_UserCertRows = iQueryArrayRows;
			giFSVA_UserCertCols = iQueryArrayCols;
			gsFSVA_UserCertInfo = lstQueryArray;
		}
		
		return giCode;

	}

	public int FSSS_GetUserCertCount() {
		return giFSVA_UserCertRows;
	}

	public int FSSS_GetUserCertFieldCount() {
		return giFSVA_UserCertCols;
	}

	/**
	 * Does no bounds check: indexes outside the counts throw ArrayIndexOutOfBoundsException, and
	 * calling this after a failed query throws NullPointerException because the table is null.
	 */
	public String FSSS_GetUserCertInfo(int nIdx, int nField) {
		return gsFSVA_UserCertInfo[nIdx][nField];
	}

	public int FSSS_SaveTransLog(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sTransID, String sData, String sSignature, int iRtnCode, String sRtnMsg, String sLogMsg) {
		gsPostMsg = 
			"operation=savetranslog" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("transid",sTransID) 
			+ checkURLValue("data",sData,"UTF-8") 
			+ checkURLValue("signature",sSignature) 
			+ checkURLValue("rtncode",iRtnCode) 
			+ checkURLValue("rtnmsg",sRtnMsg) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","data,logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}

	/**
	 * With iBinary 0, sData must not be null. It is first turned into Base64 of its
	 * default-charset bytes, and the checkURLValue call below wraps that text in Base64 again. The
	 * user id goes out as "username", not "userid" as in FSSS_SaveTransLog.
	 */
	public int FSSS_SaveTransLogEx(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sTransID, String sData, String sSignature, int iRtnCode, String sRtnMsg, String sLogMsg, String sSigType, String sCAType, int iBinary) {
		if(iBinary==0){
			byte[] bData=sData.getBytes();
			sData=Base64Utils.encode(bData);
		}
		
		gsPostMsg = 
			"operation=savetranslogex" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("username",sUserID)
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("transid",sTransID) 
			+ checkURLValue("data",sData,"UTF-8") 
			+ checkURLValue("signature",sSignature) 
			+ checkURLValue("rtncode",iRtnCode) 
			+ checkURLValue("rtnmsg",sRtnMsg) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8") 
			+ checkURLValue("sigtype",sSigType)
			+ checkURLValue("catype",sCAType) 
			+ checkURLValue("reqencfield","data,logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;
	}

	public int FSSS_QueryTransLog(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sTransID, String sVerifyResult, Date dVerifyBeginDate, Date dVerifyEndDate, String sIssuer, String sSerial, int iLogSource, String sLogMsg) {
		// Query dates go out as milliseconds since the epoch, unlike the seconds that timeToString
		// sends for verify calls; a null date is sent as "0", so new Date(1500) gives "1500".
		long iVerifyBeginDate = (dVerifyBeginDate == null? 0 : dVerifyBeginDate.getTime());
		long iVerifyEndDate = (dVerifyEndDate == null? 0 : dVerifyEndDate.getTime());

		gsPostMsg = 
			"operation=querytranslog" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("transid",sTransID) 
			+ checkURLValue("verifyresult",sVerifyResult) 
			+ checkURLValue("verifybegindate",Long.toString(iVerifyBeginDate)) 
			+ checkURLValue("verifyenddate",Long.toString(iVerifyEndDate)) 
			+ checkURLValue("issuer",sIssuer) 
			+ checkURLValue("serial",sSerial) 
			+ checkURLValue("logsource",iLogSource) 
			+ checkURLValue("rtndata","true") 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		// Fills the shared TransLog table read by FSSS_GetLogCount, FSSS_GetLogFieldCount and
		// FSSS_GetLogInfo.
		if (giCode == RA_RTN_SUCCESS && getQueryArray(gsSuccessMsg)) {
			giFSVA_TransLogRows = iQueryArrayRows;
			giFSVA_TransLogCols = iQueryArrayCols;
			gsFSVA_TransLogInfo = lstQueryArray;
		}
		
		return giCode;

	}

	public int FSSS_QueryTransLogEx(String sUSERKEY1, String sAPID, String sUserID, String sEventID, String sTransID, String sVerifyResult, Date dVerifyBeginDate, Date dVerifyEndDate, String sIssuer, String sSerial, int iLogSource, String sLogMsg, String sSigType, String sCAType) {
		long iVerifyBeginDate = (dVerifyBeginDate == null? 0 : dVerifyBeginDate.getTime());
		long iVerifyEndDate = (dVerifyEndDate == null? 0 : dVerifyEndDate.getTime());
		gsPostMsg = 
			"operation=querytranslogex" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("eventid",sEventID) 
			+ checkURLValue("transid",sTransID) 
			+ checkURLValue("verifyresult",sVerifyResult) 
			+ checkURLValue("verifybegindate",Long.toString(iVerifyBeginDate)) 
			+ checkURLValue("verifyenddate",Long.toString(iVerifyEndDate)) 
			+ checkURLValue("issuer",sIssuer) 
			+ checkURLValue("serial",sSerial) 
			+ checkURLValue("logsource",iLogSource) 
			+ checkURLValue("rtndata","true") 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("sigtype",sSigType)
			+ checkURLValue("catype",sCAType)
			+ checkURLValue("reqencfield","logmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		if (giCode == RA_RTN_SUCCESS && getQueryArray(gsSuccessMsg)) {
			giFSVA_TransLogRows = iQueryArrayRows;
			giFSVA_TransLogCols = iQueryArrayCols;
			gsFSVA_TransLogInfo = lstQueryArray;
		}
		
		return giCode;

	}


	public int FSSS_SaveLoginLog(String sUSERKEY1, String sType, String sAPID, String sUserID, String sSignature, int iErrCode, String sErrMsg, String sLogMsg) {

		// sType is sent as card_type and sErrMsg as clientmsg; userid, clientmsg and logmsg are
		// Base64-wrapped UTF-8 and listed in reqencfield.
		gsPostMsg = 
			"operation=saveloginlog" 
			+ checkURLValue("key1",sUSERKEY1)
			+ checkURLValue("card_type",sType) 
			+ checkURLValue("apid",sAPID) 
			+ checkURLValue("userid",sUserID,"UTF-8") 
			+ checkURLValue("signature",sSignature) 
			+ checkURLValue("rtncode",iErrCode) 
			+ checkURLValue("clientmsg",sErrMsg,"UTF-8")
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","userid,logmsg,clientmsg")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		return giCode;

	}

	public int FSSS_QueryLoginLog(String sUSERKEY1, String sAPID, String sUserID, String sVerifyResult, Date dVerifyBeginDate, Date dVerifyEndDate, String sIssuer, String sSerial, String sCertHash, String sLogMsg) {
		long iVerifyBeginDate = (dVerifyBeginDate == null? 0 : dVerifyBeginDate.getTime());
		long iVerifyEndDate = (dVerifyEndDate == null? 0 : dVerifyEndDate.getTime());

		gsPostMsg = 
			"operation=queryloginlog" 
			+ checkURLValue("key1",sUSERKEY1) 
			+ checkURLValue("apid",sAPID,"UTF-8") 
			+ checkURLValue("userid",sUserID) 
			+ checkURLValue("verifyresult",sVerifyResult) 
			+ checkURLValue("verifybegindate",Long.toString(iVerifyBeginDate)) 
			+ checkURLValue("verifyenddate",Long.toString(iVerifyEndDate)) 
			+ checkURLValue("issuer",sIssuer,"UTF-8") 
			+ checkURLValue("serial",sSerial) 
			+ checkURLValue("certhash",sCertHash) 
			+ checkURLValue("logmsg",sLogMsg,"UTF-8")
			+ checkURLValue("reqencfield","logmsg,apid,issuer")
			+ checkURLValue("reqenctype","UTF-8");
			
		postServlet(gsPostMsg,"UTF-8");
		
		// Writes the same table as FSSS_QueryTransLog, replacing any transaction-log results that
		// were still held.
		if (giCode == RA_RTN_SUCCESS && getQueryArray(gsSuccessMsg)) {
			giFSVA_TransLogRows = iQueryArrayRows;
			giFSVA_TransLogCols = iQueryArrayCols;
			gsFSVA_TransLogInfo = lstQueryArray;
		}
		
		return giCode;

	}

	public int FSSS_GetLogCount() {
		return giFSVA_TransLogRows;
	}

	public int FSSS_GetLogFieldCount() {
		return giFSVA_TransLogCols;
	}

	/**
	 * Same indexing rules as FSSS_GetUserCertInfo: no bounds check, and a NullPointerException
	 * after a failed query.
	 */
	public String FSSS_GetLogInfo(int nIdx, int nField) {
		return gsFSVA_TransLogInfo[nIdx][nField];
	}

	/**
	 * Uses the default Big5 exchange; the payload is kept in gsData, which later calls do not
	 * clear.
	 */
	public int FSSS_GetData() {
		gsPostMsg = "operation=getdata";
		postServlet(gsPostMsg);

		if (giCode == RA_RTN_SUCCESS) {
			gsData = gsSuccessMsg.toString();
		}

		return giCode;

	}

	 public String FSSS_GetDataValue() {
		return gsData;

	}
	

	public String FSVA_GetUserId() {
		return gsUserId;
	}
	

	/**
	 * isDel is sent as the text "true" or "false" through the boolean overload.
	 */
	public int FSSS_Backup(String sUserKey1, String sAction, String sTables, String sNotbefore, String sNotafter, boolean isDel) {
		gsPostMsg = "operation=backup"
		
			+ checkURLValue("key1", sUserKey1)
			+ checkURLValue("action", sAction)
			+ checkURLValue("tables", sTables)
			+ checkURLValue("notbefore", sNotbefore)			
			+ checkURLValue("notafter", sNotafter)
			+ checkURLValue("isdel", isDel);
		postServlet(gsPostMsg);
		return giCode;

	}
	
	
	/**
	 * iIsDelta is sent as its decimal text; FSSS_CRL_TYPE_COMPLETE and FSSS_CRL_TYPE_DELTA are 0
	 * and 1.
	 */
	public int FSSS_ImportCrl(String sUserKey1, String sName, String sCRL, int iIsDelta) {
		gsPostMsg = "operation=importcrl"
		
			+ checkURLValue("key1", sUserKey1)
			+ checkURLValue("crlName", sName)
			+ checkURLValue("base64CRL", sCRL)
			+ checkURLValue("isDelta", iIsDelta);
		postServlet(gsPostMsg);
		return giCode;

	}

	/**
	 * Creating baf here switches every later connection from gsRA_ADDR to baf. A
	 * MalformedURLException is swallowed, so a bad URL is dropped without any error code or
	 * message.
	 */
	public void addURL(String sType, String sServletURL) {

		if(baf==null) baf=new BAFServer();
		try {
			baf.addURL(sType, sServletURL);
		} catch (MalformedURLException e) {
		}
	}
	
	/**
	 * Reports baf's last used URL when baf is set, otherwise the fixed address.
	 */
	public String getServletURL(){
		if (baf==null) return gsRA_ADDR;
		
		return baf.getLastURL();
	}
	
}
