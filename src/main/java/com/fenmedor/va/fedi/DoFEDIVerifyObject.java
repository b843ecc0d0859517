/*
 * Verifies a signed FEDI message sent in a servlet request and builds an acknowledgment for it.
 * engineDoIt reads the request arguments, and parseFEDI fills instance fields from the message
 * segments. The message type is checked against section names loaded once from a config file. The
 * signer's certificate comes from the request, from a user certificate query or from the RA
 * servlet. VerifyCert checks that certificate against its issuer's CA, and Verify checks the hex
 * signature over the signed span. Parsing must run first, because verification and prepareAck read
 * the fields it sets.
 */
package com.fenmedor.va.fedi;

import com.fenmedor.jpki.fedi.FEDICertStore;
import com.fenmedor.jpki.fedi.FEDICertificate;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.jpki.x509.X509Certificate;
import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.servlet.util.AbstractKeySet;
import com.fenmedor.servlet.util.CrlSet;
import com.fenmedor.util.codec.DecoderException;
import com.fenmedor.util.codec.HexUtils;
import com.fenmedor.va.hi.VAServerFacade;
import com.fenmedor.va.stub.ErrorCode;
import com.fenmedor.va.stub.VAFacade;
import com.fenmedor.va.util.APSet;
import com.fenmedor.va.util.FSParseCert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

public class DoFEDIVerifyObject extends VAServerFacade {

	final int CERT_FEDIOTHER = 0x42;

	/**
	 * parseFEDI switches this to SHA1withRSA when the USA segment selects algorithm 8.
	 */
	String alg = "MD5withRSA";

	final String USH = "USH";
	final String USC = "USC";
	final String UST = "UST";
	final String UNT = "UNT";
	final String UNZ = "UNZ";

	// MessageHeader
	protected String sDate;
	protected String sTime;

	// Security certificate (USC)
	protected String sSid1;
	protected String sSid1_1;
	protected String sSid2;
	protected String sSerial;
	/**
	 * Starts empty, and stays empty when the message has no USR segment; engineDoIt rejects the
	 * message in that case.
	 */
	protected String sSignature = "";

	protected byte[] userpubkey;
	String[] rtnInfos;
	/**
	 * Static, so all instances share it; the first request fills it from the config's section
	 * names.
	 */
	static Object[] fediConfig;

	protected String unbvalue;
	protected String unhvalue;
	protected String sender;
	protected String receiver;
	protected String unhConfig;
	/**
	 * The value 6 selects FEDI certificate parsing and the first acknowledgment template; 8, set
	 * by parseFEDI, selects X.509 parsing.
	 */
	byte usaAlg = 6;

	protected void engineDoIt(User user, HttpServletRequest request) {

		_user = user;
		_request = request;

		// get the ap settings of this user
		apset = getVAContext().apmngr.get(user.strAccount);

		// A default APSet keeps the later flag checks from failing on accounts with no settings.
		if (apset == null) {
			apset = new APSet();
		}

		String sAPID = PyramidUtils.getStringArgument(request, "apid", true);

		String sFEDIData = PyramidUtils.getStringArgument(request, "sFEDIData",
				true);

		String sUserId = PyramidUtils.getStringArgument(request, "userid",
				false);

		// A non-empty userid argument overrides gs_UserID; otherwise it may be derived from the
		// sid values below.
		if (sUserId.length() > 0) {
			gs_UserID = sUserId;
		}

		String sCert = PyramidUtils.getStringArgument(request, "cert", false);
		int iFlag = PyramidUtils.getIntegerArgument(request, "flag", false);
		String returnInfo = PyramidUtils.getStringArgument(request, "rtn",
				false);
		gsLogMsg = PyramidUtils.getStringArgument(request, "logmsg", true);

		logger.debug("fedidata=" + sFEDIData + "\nuserid=" + gs_UserID
				+ "\nsCert=" + sCert);

		// The config is loaded lazily, with its path resolved under /WEB-INF/classes.
		if (fediConfig == null) {
			String fileFediConf = Global.getContext().getRealPath(
					"/WEB-INF/classes/" + Global.get("FEDIConfig"));
			fediConfig = getFEDIConfig(fileFediConf);
		}
		boolean ifnocheck;
		try {
			parseFEDI(sFEDIData);
			ifnocheck = true;

			// Null means no UNH segment was parsed, so no message type can be matched.
			if (unhConfig == null) {
				error(5008, "FEDI Parsing Error..", null,
						null, Level.ERROR);
				return;
			}

			// Starts at index 1, so the first section name in the config never marks a type for
			// checking.
			for (int i = 1; i < fediConfig.length; i++) {
				if (unhConfig.equals(fediConfig[i])) {
					// configured message type, needs checking
					ifnocheck = false;
					break;
				}
			}

			// Unconfigured message types end with code 0 and no acknowledgment.
			if (ifnocheck) {
				error(0, "[" + unhConfig
						+ "] is not in configs, do not need to check!", null,
						null, Level.WARN);
				return;
			}
			// message carries no signature
			if ("".equals(sSignature)) {
				ackMsg = prepareAck(1); // syntax error
				error(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE,
						"FEDI Message format error", prepareReturnMsg(returnInfo), null, Level.WARN);

				return;
			}

			// For example, sid2 "B" and sid1 "A" give the user id "B_A".
			if (gs_UserID == null || gs_UserID.length() == 0) {
				gs_UserID = sSid2 + "_" + sSid1;
			}

			// The certificate source is the cert argument, else the user certificate query, else
			// the RA servlet when the settings ask for the RA check.
			if (sCert != null && sCert.length() != 0) {
				gs_Cert = sCert;

				giCode = VerifyCert(sCert, iFlag);
				if (giCode != 0) {
					ackMsg = prepareAck(2); // rejected
					error(giCode, gsMessage, prepareReturnMsg(returnInfo),
							null, Level.WARN);
					return;
				}

				// error is reported here even on success; a successful run goes on, and its
				// acknowledgment is replaced by the success one below.
				giCode = Verify();
				ackMsg = prepareAck(1); // syntax error
				error(giCode, gsMessage, prepareReturnMsg(returnInfo), null,
						Level.WARN);

			} else if (!apset.isCheckRA) {
				// look up the user's certificates
				giCode = QueryUserCert(sAPID, gs_UserID, null, null, sSerial);
				if (giCode != 0) {
					ackMsg = prepareAck(2); // rejected
					error(giCode, gsMessage, prepareReturnMsg(returnInfo),
							null, Level.WARN);
					return;
				}
				// Column 3 of each row holds a certificate, and the rows are tried in order. The
				// loop stops at the first one that passes both the chain check and the signature
				// check, and each earlier failure is reported before the next row is tried.
				for (int i = 0; i < gsFSVA_UserCertInfo.length; i++) {
					gs_Cert = gsFSVA_UserCertInfo[i][3];

					giCode = VerifyCert(gs_Cert, iFlag);
					if (giCode == 0) {
						giCode = Verify();
						if (giCode != 0) {
							ackMsg = prepareAck(1); // syntax error
							error(giCode, gsMessage,
									prepareReturnMsg(returnInfo), null,
									Level.WARN);
						}
					} else {
						ackMsg = prepareAck(2); // rejected
						error(giCode, gsMessage, prepareReturnMsg(returnInfo),
								null, Level.WARN);
					}
					if (giCode == 0)
						break;
				}

			} else {

				// QueryRACert sets gs_Cert from the RA servlet before it is checked here.
				giCode = QueryRACert(sSerial, null);
				if (giCode != 0) {
					ackMsg = prepareAck(2); // rejected
					error(giCode, gsMessage, prepareReturnMsg(returnInfo), null,
							Level.WARN);
					return;
				}

				giCode = VerifyCert(gs_Cert, iFlag);
				if (giCode != 0) {
					ackMsg = prepareAck(2); // rejected
					error(giCode, gsMessage, prepareReturnMsg(returnInfo),
							null, Level.WARN);
					return;
				}

				giCode = Verify();
				ackMsg = prepareAck(1); // syntax error
				error(giCode, gsMessage, prepareReturnMsg(returnInfo), null,
						Level.WARN);

			}

			// Every failing branch has already reported through error, so only the return is left.
			if (giCode != 0)
				return;
		} catch (Exception e) {
			// Missing fields in the message make parseFEDI's tokenizers throw, and such exceptions
			// land here with the syntax-error acknowledgment.
			ackMsg = prepareAck(1); // syntax error
			error(giCode, gsMessage, prepareReturnMsg(returnInfo), e,
					Level.ERROR);
			return;
		}
		if (apset.isValidUser()) {
			// check user
			ackMsg = prepareAck(2); // certificate validation failed
			giCode = ValidateUserCert(sAPID, gs_UserID, "", gs_Cert);
			if (giCode != 0) {
				error(giCode, gsMessage, prepareReturnMsg(returnInfo), null,
						Level.ERROR);
				return;
			}
		}

		ackMsg = prepareAck(0); // success

		if (apset.isSaveTransLog()) {
			saveTransLogEx(sAPID, sFEDIData, "FEDI", giCode, gsMessage,
					gsLogMsg);

			if (giCode != 0) {
				error(giCode, gsMessage, rtnInfos, null, Level.ERROR);
				return;
			}

		}
		rtnInfos = prepareReturnMsg(returnInfo);
		error(0, null, rtnInfos, null, Level.DEBUG);
	}

	/**
	 * Fills gs_Issuer, gs_Serial and the other certificate fields, then looks up the CA by the
	 * issuer name and checks the certificate's signature. Bit 0 of iFlag adds a validity-period
	 * check, and bit 1 or the CRL setting adds a revocation check. Returns 0 or an ErrorCode and
	 * sets gsMessage on failure.
	 */
	protected int VerifyCert(String sCert, int iFlag) {
		byte[] bCACert = null;
		byte[] bCert = null;

		if (usaAlg == 6) {
			try {
				FSParseFEDICert fspc = new FSParseFEDICert(sCert);
				gs_Issuer = fspc.issuer;
				gs_Serial = fspc.serial;
				gs_Subject = fspc.subject;
				gs_Notbefore = fspc.notbefore;
				gs_Notafter = fspc.notafter;
				gs_CertHash = fspc.certhash;
				bCert = fspc.bytes;
			} catch (Exception e) {
				gsMessage = "512 FEDI Cert Parse Error." + e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR;
			}
		} else {
			try {
				FSParseCert fsp = new FSParseCert(sCert);
				gs_Issuer = fsp.issuer;
				gs_Serial = fsp.serial;
				gs_Subject = fsp.subject;
				gs_Notbefore = fsp.notbefore;
				gs_Notafter = fsp.notafter;
				gs_CertHash = fsp.certhash;
				bCert = fsp.bytes;
			} catch (Exception e) {
				gsMessage = "X509 Cert Parse Error." + e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR;
			}

		}
		try {
			// get CA cert from the key set manager
			AbstractKeySet ks = getVAContext().keysetmngr
					.getKeySetByName(gs_Issuer);
			if (ks == null) {
				gsMessage = "CA Cert not found. name=" + gs_Issuer;
				return ErrorCode.SERVER_RTN_CERT_NOT_FOUND;
			} else {

				// The CA's PEM text is decoded into its encoded bytes for the certificate parsers.
				PEMReader pr = new PEMReader(ks.certpem);
				bCACert = pr.getEncoded();
			}
		} catch (Exception e) {
			gsMessage = "CA Cert Parse Error." + e.getMessage();
			return ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR;
		}

		// verify user certificate
		boolean resCertVerify = false;

		if (usaAlg == 6) {
			try {
				FEDICertStore fedicertstore = new FEDICertStore(bCert);
				FEDICertificate fedicert = fedicertstore.getCert(0);

				// A FEDI CA store may hold several certificates; the user certificate passes if
				// any one CA key verifies it.
				FEDICertStore fediCAcerts = new FEDICertStore(bCACert);
				for (int i = 0; i < fediCAcerts.getCertCount(); ++i) {
					if (fedicert.verify(fediCAcerts.getCert(i).certInfo.pubkey
							.getPublicKey())) {
						resCertVerify = true;
						break;
					}
				}
			} catch (Exception e) {
				gsMessage = "UserCert Verify Error." + e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
			}
		} else {
			try {
				X509Certificate x509 = new X509Certificate(bCert);
				X509Certificate x509CAcert = new X509Certificate(bCACert);

				resCertVerify = x509.verify(x509CAcert.getPublicKey());
			} catch (SignatureException e) {
				gsMessage = "UserCert Verify Error." + e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
			} catch (Exception e) {
				e.printStackTrace();
				gsMessage = "Unexpect Error. Check Enviroment setting. "
						+ e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
			}
		}
		if (!resCertVerify) {
			gsMessage = "UserCert Verify Error.";
			return ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
		}

		// For example, iFlag 3 runs both the validity and CRL checks, and iFlag 2 runs only the
		// CRL check. The dates must be 14 digits followed by a numeric zone offset.
		if ((iFlag & 1) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
			try {
				Date notbefore = sdf.parse(gs_Notbefore);
				Date notafter = sdf.parse(gs_Notafter);
				Date now = new Date();
				if (now.after(notafter) || now.before(notbefore)) {
					gsMessage = "Cert valid notbefore " + notbefore
							+ " and notafter " + notafter;
					return ErrorCode.SERVER_RTN_CERT_STATE_EXPIRED;
				}

			} catch (ParseException e) {
				gsMessage = "Cert validity parse error." + e.getMessage();
				return ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR;
			}
		}
		if (((iFlag & 2) > 0) || apset.isCheckCRL()) // bit 1=CRL
		{
			// check crl
			CrlSet cs = getVAContext().crlmngr.getCrlByName(gs_Issuer);
			// When the issuer has no CRL, revocation is not checked and the certificate passes.
			if (cs != null) {
				// the cert is in crl
				if (cs.isExist(gs_Serial.getBytes())) {
					return ErrorCode.SERVER_RTN_CERT_STATE_REVOKED;
				}

			}
		}

		return 0;

	}

	/**
	 * Checks the decoded hex signature against the bytes of gs_SignedData using alg and the public
	 * key of gs_Cert. Returns 0 on a match.
	 */
	protected int Verify() {

		byte[] bplaintext = gs_SignedData.getBytes();
		byte[] p1signature = null;
		try {
			p1signature = HexUtils.decodeHexString(sSignature);
		} catch (DecoderException e1) {
			gsMessage = "Signature Decode Error." + e1.getMessage();
			return ErrorCode.SERVER_RTN_VERIFY_BAD_CONTENT;
		}
		try {

			Signature sign = Signature.getInstance(alg);
			sign.initVerify(FEDIObject.getPublickey(gs_Cert));
			sign.update(bplaintext);

			if (sign.verify(p1signature)) {
				return 0;
			} else {
				gsMessage = "Signature Verify Error.";
				return ErrorCode.SERVER_RTN_VERIFY_BAD_CONTENT;

			}
		} catch (Exception e) {
			e.printStackTrace();
			gsMessage = "Signature Verify format Error.";
			return ErrorCode.SERVER_RTN_VERIFY_BAD_CONTENT;

		}
	}

	/**
	 * Segments are split on apostrophes and dispatched by their three-letter tag, with fields
	 * split on '+' and components split on ':'. StringTokenizer skips empty tokens, so
	 * "USC+123+3:::::A:B" gives serial "123", sSid1 "A" and sSid2 "B".
	 */
	protected void parseFEDI(String data) {

		StringTokenizer st = new StringTokenizer(data, "'");

		while (st.hasMoreTokens()) {
			String rdn = st.nextToken();
			rdn = rdn.trim();
			if (rdn.startsWith("USH")) {
				StringTokenizer stRDN = new StringTokenizer(rdn, ":");
				stRDN.nextToken();

				sDate = stRDN.nextToken();
				sTime = stRDN.nextToken();
			} else if (rdn.startsWith("USC")) {
				StringTokenizer stRDN = new StringTokenizer(rdn, "+");
				stRDN.nextToken();

				sSerial = stRDN.nextToken();
				stRDN = new StringTokenizer(stRDN.nextToken(), ":");
				stRDN.nextToken();
				sSid1 = stRDN.nextToken();
				// A sid1 longer than 35 characters gets a colon inserted after character 35, so 40
				// characters become 35 + ":" + 5.
				if (sSid1.length() > 35) {
					String temp = sSid1.substring(0, 35);
					sSid1_1 = sSid1.substring(35, sSid1.length());
					sSid1 = temp + ":" + sSid1_1;
				}
				sSid2 = stRDN.nextToken();

			} else if (rdn.startsWith("USR")) {
				// Drops the tag and the separator after it, keeping the hex signature.
				sSignature = rdn.substring(4);
			} else if (rdn.startsWith("UNB")) {

				// Field 2 is the sender, field 3 the receiver and field 5 the reference; fields 1
				// and 4 are skipped.
				StringTokenizer stRDN = new StringTokenizer(rdn, "+");
				stRDN.nextToken();

				stRDN.nextToken();
				sender = stRDN.nextToken();
				receiver = stRDN.nextToken();
				stRDN.nextToken();
				unbvalue = stRDN.nextToken();
			} else if (rdn.startsWith("UNH")) {
				StringTokenizer stk = new StringTokenizer(rdn, "+");
				stk.nextToken();

				unhvalue = stk.nextToken();
				unhConfig = stk.nextToken();

			} else if (rdn.startsWith("USA")) {
				// In "USA+1:::8:1", index 8 is the algorithm digit '8'.
				if (rdn.charAt(8) == '8') { // sha1
					usaAlg = 8;
					alg = "SHA1withRSA";
				}
			}

		}
		// The signed span runs from the first "USH" up to, but not including, the first "UST".
		if (data.indexOf("USH") > 0)
			gs_SignedData = data.substring(data.indexOf("USH"), data
					.indexOf("UST"));

	}

	/**
	 * Fills a fixed template chosen by usaAlg. Receiver and sender are swapped so the
	 * acknowledgment is addressed back to the sender. USX echoes the UNB and UNH references, and
	 * USY carries the original signature and the given code.
	 */
	protected String prepareAck(int error) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd':'HHmm");
		String datenow = sdf.format(new Date());

		Random rand = new Random(System.currentTimeMillis());
		byte ransdoms[] = new byte[7];
		// 7 random bytes give a 14-character uppercase hex reference, used in both UNB and UNZ.
		rand.nextBytes(ransdoms);
		String randStr = HexUtils.encodeHexString(ransdoms).toUpperCase();
		String ackStr;

		if (usaAlg == 6) {
			ackStr = "UNA:+.? 'UNB 'UNH+300+AUTACK:1:1:UN:130100'USH+94W+5+01+1+1+2+2+1++++1:20070209:093652'USA+1:::6:1'USC+50011958+3:::::sid1:sid2'USA+6:::10:1'USB+2'USX 'USY 'UST+01'USR+ 'UNT+11+300'UNZ '";
		} else {
			ackStr = "UNA:+.? 'UNB 'UNH+300+AUTACK:1:1:UN:130100'USH+94W+5+01+1+1+2+2+1++++1:20070209:093652'USA+1:::8:1'USC+50011958+3:::::sid1:sid2'USA+6:::10:1'USB+2'USX 'USY 'UST+01'USR+ 'UNT+11+300'UNZ '";

		}
		ackStr = ackStr.replaceFirst(
				"UNB ",
				"UNB+UNOA:2+" + receiver + "+" + sender + "+" + datenow + "+"
						+ randStr + "++++1");
		ackStr = ackStr.replaceFirst("USX ", "USX+" + unbvalue + "+"
				+ unhvalue);
		ackStr = ackStr
				.replaceFirst("USY ", "USY+01+" + sSignature + "+" + error);
		ackStr = ackStr.replaceFirst("UNZ ", "UNZ+1+" + randStr);
		return ackStr;

	}

	/**
	 * Keeps the text between '[' and the first ']' on each line that starts with '['. On an
	 * IOException it returns null.
	 */
	protected Object[] getFEDIConfig(String fediconf) {
		Object[] result = null;
		String temp = "";
		ArrayList al = new ArrayList();

		File name = new File(fediconf); // read a file
		try (BufferedReader input = new BufferedReader(new FileReader(name))) {

			// collect the section names ("[name]") into the arraylist.
			while ((temp = input.readLine()) != null) {
				if (temp.startsWith("[")) {
					int lastIndex = temp.indexOf("]");
					temp = temp.substring(1, lastIndex);
					al.add(temp);
				}
			}
			result = al.toArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Asks the RA servlet for the status of the uppercased serial. Depending on that status, it
	 * takes the certificate either from a query by serial or from a FEDI certificate fetch.
	 */
	protected int QueryRACert(String serial, String Bank) {
		int state = 0;
		VAFacade ra = new VAFacade(getVAContext().strRAServlet);

		int rtnCode = ra.FSRA2_CheckCertStatusBySerial(serial.toUpperCase(),
				"Check cert status from VA");
		if (rtnCode != 0) {
			gsMessage = "Failed conntect to RA servlet. "
					+ ra.FSRA2_GetErrorMsg();
			return rtnCode;

		}
		// return the cert to VA
		state = ra.FSRA2_GetCertStatus();
		if (state == 12 || state == 0 || state == 31 || state == 60) // valid
		{
			rtnCode = ra.FSRA2_QueryCertBySerial(serial, "");
			gs_Cert = ra.FSRA2_GetCert();
		} else if (state == 40 || state == 66) // waiting or on hold
		{
			rtnCode = ra.FSRA2_FetchFEDICert(serial, "");
			gs_Cert = ra.FSRA2_GetSuccessMsg();
		} else {
			// Any unlisted status, for example 50, is returned as the result code itself, with
			// gsMessage left unset.
			return state;
		}
		if (rtnCode != 0) {
			gsMessage = "Failed to get the cert from RA servlet. "
					+ ra.FSRA2_GetErrorMsg();
		}

		return rtnCode;

	}

}
