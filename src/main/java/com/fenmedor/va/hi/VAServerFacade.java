package com.fenmedor.va.hi;

import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.ServerFacade;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.va.VAServletObjectContext;
import com.fenmedor.va.util.APSet;
import com.fenmedor.va.util.FSParseCert;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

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

	/** Rows of QueryUserCert: APID, USERID, EVENTID, CERT, CERTHASH, SERIAL, ISSUER, SUBJECT, STATUS. */
	protected String[][] gsFSVA_UserCertInfo;

	protected VAServletObjectContext getVAContext() {
		return (VAServletObjectContext) Global.getContext();
	}

	/** Leaves the answer; an exception is never a success. */
	protected void error(int code, String message, String[] rtnFields, Throwable e, Level level) {
		if (e != null && code == 0) {
			code = 66001;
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
		ArrayList<String> args = new ArrayList<String>();
		addFilter(sql, args, "APID", apid);
		addFilter(sql, args, "USERID", userid);
		addFilter(sql, args, "EVENTID", eventid);
		addFilter(sql, args, "CERTHASH", certhash == null ? null : certhash.toUpperCase());
		sql.append(" order by REGTIME");
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql.toString())) {
			for (int i = 0; i < args.size(); i++) {
				ps.setString(i + 1, args.get(i));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] row = new String[9];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				if (serial == null || serial.length() == 0 || sameSerial(serial, row[5])) {
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			gsMessage = "Database error. " + e.getMessage();
			return 66401;
		}
		gsFSVA_UserCertInfo = rows.toArray(new String[rows.size()][]);
		if (rows.isEmpty()) {
			gsMessage = "No user certificate found.";
			return 9055;
		}
		return 0;
	}

	private static void addFilter(StringBuilder sql, ArrayList<String> args, String column, String value) {
		if (value != null && value.length() > 0) {
			sql.append(" and ").append(column).append("=?");
			args.add(value);
		}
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
			hash = FSParseCert.getCertHash(cert);
		} catch (Exception e) {
			gsMessage = "Certificate decode error. " + e.getMessage();
			return 66520;
		}
		int code = QueryUserCert(apid, null, eventid, hash, null);
		if (code == 9055) {
			gsMessage = "This Certificate is not registered with this UserID.";
			return 66801;
		} else if (code != 0) {
			return code;
		}
		String[] row = gsFSVA_UserCertInfo[0];
		if (userid != null && userid.length() > 0 && !userid.equals(row[1])) {
			gsMessage = "The Certificate was registered with other UserID.";
			return 66802;
		}
		gs_UserID = row[1];
		gs_UserCertStatus = row[8];
		return 0;
	}

	/** Writes a TRANSLOG row and sets gs_TransLogID; a failure is left in giCode and gsMessage. */
	protected void saveTransLogEx(String apid, String data, String sigtype, int rtncode, String rtnmsg, String logmsg) {
		String sql = "insert into TRANSLOG(APID, USERID, EVENTID, TRANSID, DATA, RTNCODE, RTNMSG, LOGMSG, SIGTYPE, "
				+ "ISSUER, SERIAL, SUBJECT, CERTHASH, LOGTIME, SIGNATURE, CATYPE) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try (PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			Object[] args = { apid, gs_UserID, gs_EventID, gs_TransID, data, rtncode, rtnmsg, logmsg, sigtype,
					gs_Issuer, gs_Serial, gs_Subject, gs_CertHash, new Timestamp(System.currentTimeMillis()), gs_Signature, gs_CAType };
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			gs_TransLogID = rs.getString(1);
		} catch (SQLException e) {
			giCode = 66401;
			gsMessage = "Failed to save the transaction log. " + e.getMessage();
		}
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
	protected static PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** Runs an insert, update or delete; gives the number of rows. */
	protected static int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** The rows of a query, each value as text. */
	protected static String[][] select(String sql, Object... args) throws SQLException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement ps = prepare(sql, args)) {
			ResultSet rs = ps.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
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
			error(9055, "No data found.", null, null, Level.INFO);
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
