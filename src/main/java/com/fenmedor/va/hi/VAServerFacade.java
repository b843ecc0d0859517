package com.fenmedor.va.hi;

import com.fenmedor.jpki.asn1.ASN1ParseException;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.jpki.x509.X509Certificate;
import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.PyramidException;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.ServerFacade;
import com.fenmedor.pyramid.User;
import com.fenmedor.servlet.util.AbstractKeySet;
import com.fenmedor.servlet.util.CrlSet;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.va.VAServletObjectContext;
import com.fenmedor.va.fedi.FSParseFEDICert;
import com.fenmedor.va.stub.ErrorCode;
import com.fenmedor.va.stub.VAFacade;
import com.fenmedor.va.util.APSet;
import com.fenmedor.va.util.FSParseCert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Base of the VA's operation handlers: the answer (error), and the work the handlers share, the
 * registered user certificates (table USERCERT) and the transaction log (table TRANSLOG).
 */
public abstract class VAServerFacade extends ServerFacade {
	protected static Logger logger = Logger.getLogger(VAServerFacade.class);

	protected APSet apset;
	protected int giCode;
	protected String gsMessage;
	protected String gsLogMsg;

	protected String gs_UserID;
	protected String gs_EventID;
	protected String gs_Cert;
	protected String gs_Issuer;
	protected String gs_Serial;
	protected String gs_Subject;
	protected String gs_Notbefore;
	protected String gs_Notafter;
	protected String gs_CertHash;
	protected String gs_SignedData;
	protected String gs_TransID;
	protected String gs_TransLogID;
	protected String gs_UserCertStatus;
	protected String gs_Signature;
	protected String gs_CAType;
	/** Card fields of the certificate ParseCert read. */
	protected String gs_ExtraID;
	protected String gs_CardType;
	protected String gs_CardRank;
	/** The certificate ParseCert read, parsed and as X.509. */
	protected FSParseCert gCertInfo;
	protected X509Certificate gCertX509;
	/** The content VerifyPKCS7 found signed. */
	protected byte[] gb_SignedContent;
	/** The FEDI acknowledgement a fediverifysign answers as fediack. */
	protected String ackMsg = null;

	/** Rows of QueryUserCert: APID, USERID, EVENTID, CERT, CERTHASH, SERIAL, ISSUER, SUBJECT, STATUS. */
	protected String[][] gsFSVA_UserCertInfo;

	protected VAServletObjectContext getVAContext() {
		return (VAServletObjectContext) Global.getContext();
	}

	/** Leaves the answer; an exception is never a success. */
	protected void error(int code, String message, String[] rtnFields, Throwable e, Level level) {
		if (e != null && code == 0) {
			code = ErrorCode.SERVER_RTN_GENERAL_ERROR;
			message = "General error. " + e;
		}
		logger.log(level, "[" + code + "] " + message, e);
		setReturn(code, message, rtnFields);
	}

	/**
	 * The registered certificates matching the non-empty arguments, the serial compared as a hex
	 * number. No row gives 9055.
	 */
	protected int QueryUserCert(String apid, String userid, String eventid, String certhash, String serial) {
		StringBuilder sql = new StringBuilder(
				"select APID, USERID, EVENTID, CERT, CERTHASH, SERIAL, ISSUER, SUBJECT, STATUS from USERCERT where 1=1");
		ArrayList<Object> args = new ArrayList<Object>();
		addWhere(sql, args, "APID=?", apid);
		addWhere(sql, args, "USERID=?", userid);
		addWhere(sql, args, "EVENTID=?", eventid);
		addWhere(sql, args, "CERTHASH=?", certhash == null ? null : certhash.toUpperCase());
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			for (String[] row : select(sql.append(" order by REGTIME").toString(), args.toArray())) {
				if (serial == null || serial.length() == 0 || sameSerial(serial, row[5])) {
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			gsMessage = "Database error. " + e.getMessage();
			return ErrorCode.SERVER_RTN_DATABASE_FAIL;
		}
		gsFSVA_UserCertInfo = rows.toArray(new String[rows.size()][]);
		if (rows.isEmpty()) {
			gsMessage = "No user certificate found.";
			return VAFacade.RA_RTN_DB_NODATA;
		}
		return 0;
	}

	private static boolean sameSerial(String a, String b) {
		try {
			return new BigInteger(a, 16).equals(new BigInteger(b, 16));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Checks that the certificate is registered to the user: 66801 when it is not registered,
	 * 66802 when it is registered to another user id. Sets gs_UserID and gs_UserCertStatus.
	 */
	protected int ValidateUserCert(String apid, String userid, String eventid, String cert) {
		String hash;
		try {
			try {
				hash = new FSParseCert(cert).certhash;
			} catch (ASN1ParseException e) {
				hash = new FSParseFEDICert(cert).certhash; // the hash fediverifysign answers
			}
		} catch (Exception e) {
			gsMessage = "Certificate decode error. " + e.getMessage();
			return ErrorCode.SERVER_RTN_CERT_FORMAT_ERROR;
		}
		int code = QueryUserCert(apid, null, eventid, hash, null);
		if (code == VAFacade.RA_RTN_DB_NODATA) {
			gsMessage = "This Certificate is not registered with this UserID.";
			return ErrorCode.SERVER_RTN_USER_UNMATCH_ID_CERT;
		} else if (code != 0) {
			return code;
		}
		String[] row = gsFSVA_UserCertInfo[0];
		if (userid != null && userid.length() > 0 && !userid.equals(row[1])) {
			gsMessage = "The Certificate was registered with other UserID.";
			return ErrorCode.SERVER_RTN_USER_CERTREGISTEDOTHER;
		}
		gs_UserID = row[1];
		gs_UserCertStatus = row[8];
		return 0;
	}

	/** Writes a TRANSLOG row and sets gs_TransLogID; a failure is left in giCode and gsMessage. */
	protected void saveTransLogEx(String apid, String data, String sigtype, int rtncode, String rtnmsg, String logmsg) {
		String sql = "insert into TRANSLOG(APID, USERID, EVENTID, TRANSID, DATA, RTNCODE, RTNMSG, LOGMSG, SIGTYPE, "
				+ "ISSUER, SERIAL, SUBJECT, CERTHASH, LOGTIME, SIGNATURE, CATYPE) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			try {
				Object[] args = { apid, gs_UserID, gs_EventID, gs_TransID, data, rtncode, rtnmsg, logmsg, sigtype,
						gs_Issuer, gs_Serial, gs_Subject, gs_CertHash, new Timestamp(System.currentTimeMillis()), gs_Signature, gs_CAType };
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				gs_TransLogID = rs.getString(1);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			giCode = ErrorCode.SERVER_RTN_DATABASE_FAIL;
			gsMessage = "Failed to save the transaction log. " + e.getMessage();
		}
	}

	/** Takes the request, the account's AP settings (defaults without login) and logmsg; gives the operation. */
	protected String prepare(User user, HttpServletRequest request) {
		_user = user;
		_request = request;
		apset = user == null ? null : getVAContext().apmngr.get(user.strAccount);
		if (apset == null) {
			apset = new APSet();
		}
		gsLogMsg = PyramidUtils.getStringArgument(request, "logmsg", false);
		return request.getParameter("operation");
	}

	/** Data as bytes: Base64 of the bytes when base64, else UTF-8 text. Bad Base64 ends the call with 66003. */
	protected static byte[] toBytes(String data, boolean base64) {
		try {
			return base64 ? Base64Utils.decode(data) : data.getBytes(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new PyramidException(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Data is not Base64.");
		}
	}

	/** A time argument in seconds since the epoch; 0 or absent is now. */
	protected static Date getTimeArgument(HttpServletRequest request, String name) {
		String value = PyramidUtils.getStringArgument(request, name, false).trim();
		try {
			long seconds = value.length() == 0 ? 0 : Long.parseLong(value);
			return seconds == 0 ? new Date() : new Date(seconds * 1000);
		} catch (NumberFormatException e) {
			throw new PyramidException(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Argument is not a time: " + name);
		}
	}

	/** Parses a certificate (PEM or Base64) into the answer fields; 5008 when it is none. */
	protected int ParseCert(String cert) {
		FSParseCert fsp;
		try {
			fsp = new FSParseCert(cert);
			gCertX509 = new X509Certificate(fsp.bytes);
		} catch (Exception e) {
			gsMessage = "Certificate decode error. " + e;
			return 5008;
		}
		gCertInfo = fsp;
		gs_Cert = fsp.cert;
		gs_Subject = fsp.subject;
		gs_Serial = fsp.serial;
		gs_Issuer = fsp.issuer;
		gs_Notbefore = fsp.notbefore;
		gs_Notafter = fsp.notafter;
		gs_CertHash = fsp.certhash;
		gs_ExtraID = fsp.extraID;
		gs_CardType = fsp.cardType;
		gs_CardRank = fsp.cardRank;
		return 0;
	}

	/**
	 * Checks the certificate ParseCert read. With chain: signed by one of the named key sets (a comma list), or by
	 * the issuer's key set when none is named, and valid at time. Then the key usage bits ku (0: not checked), and
	 * with crl or the AP's isCheckCRL the issuer's CRL.
	 */
	protected int CheckCert(String keysets, Date time, int ku, boolean chain, boolean crl) {
		if (chain) {
			boolean named = keysets != null && keysets.length() > 0;
			String[] names = named ? keysets.split(",") : new String[] { gs_Issuer, gs_Issuer + "1" };
			int code = ErrorCode.SERVER_RTN_CERT_NOT_FOUND;
			for (int i = 0; i < names.length && code != 0; i++) {
				AbstractKeySet ks = getVAContext().keysetmngr.getKeySetByName(names[i].trim());
				if (ks != null) {
					try {
						code = gCertX509.verify(new X509Certificate(new PEMReader(ks.certpem).getEncoded()).getPublicKey()) ? 0 : ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
					} catch (Exception e) {
						code = ErrorCode.SERVER_RTN_CERT_BAD_SIGNATURE;
					}
				}
			}
			if (code != 0) {
				gsMessage = (code == ErrorCode.SERVER_RTN_CERT_NOT_FOUND ? "CA Cert not found. name=" : "UserCert Verify Error. Not issued by ")
						+ (named ? keysets : gs_Issuer);
				return code;
			}
			if (time.after(gCertX509.getNotAfter())) {
				gsMessage = "Certificate expired. notafter " + gs_Notafter;
				return ErrorCode.SERVER_RTN_CERT_STATE_EXPIRED;
			} else if (time.before(gCertX509.getNotBefore())) {
				gsMessage = "Certificate not yet valid. notbefore " + gs_Notbefore;
				return ErrorCode.SERVER_RTN_CERT_STATE_NOT_YET_VALID;
			}
		}
		if ((gCertInfo.keyusage & ku) != ku) {
			gsMessage = "Invalid certificate keyusage " + gCertInfo.keyusage + ", asked " + ku;
			return 5017;
		}
		if (crl || apset.isCheckCRL()) {
			CrlSet cs = getVAContext().crlmngr.getCrlByName(gs_Issuer);
			if (cs == null) {
				gsMessage = "CRL not found. issuer=" + gs_Issuer;
				return 5032;
			} else if (cs.isExist(gs_Serial.getBytes())) {
				gsMessage = "Certificate is revoked. serial=" + gs_Serial;
				return ErrorCode.SERVER_RTN_CERT_STATE_REVOKED;
			}
		}
		return 0;
	}

	/**
	 * An application's check of a signer: CheckCert by the issuer's key set at time, with ku, the CRL with flags
	 * bit 1; then, with flags bit 4 or the AP's isValidUser, the certificate registered to gs_UserID.
	 */
	protected int CheckSigner(String apid, Date time, int ku, int flags) {
		int code = CheckCert(null, time, ku, true, (flags & 1) != 0);
		if (code == 0 && ((flags & 4) != 0 || apset.isValidUser())) {
			code = ValidateUserCert(apid, gs_UserID, "", gs_Cert);
		}
		return code;
	}

	/**
	 * The checks VAFacade asks by flags (verify, verifyex, verifycert): the key sets named, flag bit 1 chain and
	 * validity at time, bit 2 CRL, ku, and ssflag 0x2000 (FSSS_FLAG_CHECKDB) a registered certificate.
	 */
	protected int CheckCertByFlags(HttpServletRequest request, String keysets) {
		int flag = PyramidUtils.getIntegerArgument(request, "flag", false);
		int code = CheckCert(keysets, getTimeArgument(request, "time"), PyramidUtils.getIntegerArgument(request, "ku", false),
				(flag & 1) != 0, (flag & 2) != 0);
		if (code == 0 && (PyramidUtils.getIntegerArgument(request, "ssflag", false) & 0x2000) != 0) {
			code = ValidateUserCert(null, null, null, gs_Cert);
		}
		return code;
	}

	/**
	 * Verifies PKCS#7 signed data (PEM or Base64) over its own content, or over data when given, and reads the
	 * signer's certificate (ParseCert); gb_SignedContent is the content. 66710 bad format, 66711 no content, 5036
	 * invalid signature.
	 */
	protected int VerifyPKCS7(String signature, byte[] data) {
		CMSSignedData p7;
		SignerInformation signer;
		byte[] cert;
		try {
			byte[] der = new PEMReader(signature).getEncoded();
			p7 = data == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(data), der);
			signer = (SignerInformation) p7.getSignerInfos().getSigners().iterator().next();
			cert = ((X509CertificateHolder) p7.getCertificates().getMatches(signer.getSID()).iterator().next()).getEncoded();
		} catch (Exception e) {
			gsMessage = "PKCS7 format error, or no signer certificate. " + e;
			return ErrorCode.SERVER_RTN_PKCS7_FORMAT_ERROR;
		}
		int code = ParseCert(Base64Utils.encode(cert));
		if (code != 0) {
			return code;
		} else if (p7.getSignedContent() == null) {
			gsMessage = "No signed content.";
			return ErrorCode.SERVER_RTN_PKCS7_NO_CONTENT;
		}
		gb_SignedContent = (byte[]) p7.getSignedContent().getContent();
		try {
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(gCertX509.getPublicKey()))) {
				return 0;
			}
		} catch (Exception e) {
			logger.debug("PKCS7 signature check failed", e);
		}
		gsMessage = "Invalid signature.";
		return 5036;
	}

	protected String[] prepareReturnMsg(String items) {
		StringTokenizer st = new StringTokenizer(items, ",");
		String[] otherInfos = new String[st.countTokens()];
		int i = 0;

		while (st.hasMoreTokens()) {
			String info = st.nextToken();

			if ("subject".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Subject;
			} else if ("serial".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Serial;
			} else if ("cert".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Cert;
			} else if ("signeddata".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_SignedData;
			} else if ("userid".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_UserID;
			} else if ("issuer".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Issuer;
			} else if ("notbefore".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Notbefore;
			} else if ("notafter".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_Notafter;
			} else if ("certhash".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_CertHash;
			} else if ("fediack".equalsIgnoreCase(info)) {
				otherInfos[i++] = ackMsg;
			} else if ("transid".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_TransID;
			} else if ("translogid".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_TransLogID;
			} else if ("extraid".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_ExtraID;
			} else if ("cardtype".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_CardType;
			} else if ("cardrank".equalsIgnoreCase(info)) {
				otherInfos[i++] = gs_CardRank;
			} else {
				otherInfos[i++] = "unknow value";
			}
			// an empty field would shift the clients' tab-separated reading
			if ("".equals(otherInfos[i - 1])) {
				otherInfos[i - 1] = null;
			}
		}
		return otherInfos;

	}

	/** Ends a signature verification: a TRANSLOG row when the AP keeps them, then the answer with the rtn fields. */
	protected void answer(String apid, String data, String sigtype, String rtn) {
		if (apset.isSaveTransLog()) {
			saveTransLogEx(apid, data, sigtype, giCode, gsMessage, gsLogMsg);
		}
		error(giCode, giCode == 0 ? null : gsMessage, prepareReturnMsg(rtn), null, giCode == 0 ? Level.DEBUG : Level.WARN);
	}

	/** An optional text argument of the request; "" when absent. */
	protected String arg(String name) {
		return PyramidUtils.getStringArgument(_request, name, false);
	}

	/** Fills gs_Issuer, gs_Serial, gs_Subject and gs_CertHash from the signer of a PKCS#7 signature, if any. */
	protected void setSignerCert(String signature) {
		if (signature != null && signature.length() > 0) {
			FSParseCert fspc = new FSParseCert();
			fspc.parseCertFromP7(signature);
			gs_Issuer = fspc.issuer;
			gs_Serial = fspc.serial;
			gs_Subject = fspc.subject;
			gs_CertHash = fspc.certhash;
		}
	}

	/** A statement on the shared connection with its arguments set in order. */
	protected static PreparedStatement statement(String sql, Object... args) throws SQLException {
		PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** Runs an insert, update or delete; gives the number of rows. */
	protected static int update(String sql, Object... args) throws SQLException {
		PreparedStatement ps = statement(sql, args);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** The rows of a query, each value as text. */
	protected static String[][] select(String sql, Object... args) throws SQLException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		PreparedStatement ps = statement(sql, args);
		try {
			ResultSet rs = ps.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
		} finally {
			ps.close();
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/** Appends " and " + condition with its argument when the value is given (not null, not empty text). */
	protected static void addWhere(StringBuilder sql, List<Object> args, String condition, Object value) {
		if (value != null && !"".equals(value)) {
			sql.append(" and ").append(condition);
			args.add(value);
		}
	}

	/**
	 * Answers query rows as "rows$cols$r0c0|r0c1^r1c0|r1c1" (VAFacade.getQueryArray); no row gives
	 * 9055. The client splits with StringTokenizer, so an empty or null value is written "null" and
	 * the separators inside a value become spaces.
	 */
	protected void answerRows(String[][] rows) {
		if (rows.length == 0) {
			error(VAFacade.RA_RTN_DB_NODATA, "No data found.", null, null, Level.INFO);
			return;
		}
		StringBuilder sb = new StringBuilder().append(rows.length).append('$').append(rows[0].length).append('$');
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				String v = rows[i][j];
				sb.append(j > 0 ? "|" : i > 0 ? "^" : "").append(v == null || v.length() == 0 ? "null" : v.replaceAll("[$|^]", " "));
			}
		}
		error(0, "OK", new String[] { sb.toString() }, null, Level.DEBUG);
	}
}
