/*
 * Serves the log operations: the operation name picks a branch that either saves a row with the
 * signer's certificate fields or answers the rows matching optional filters. Saves read their
 * certificate fields after setSignerCert has run on the signature. Queries build one where clause
 * from the common filters plus the columns each operation adds, ordered by LOGTIME. An
 * SQLException becomes a database-failure reply.
 */
package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidException;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.va.stub.ErrorCode;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * The transaction log (table TRANSLOG) and the login log (table LOGINLOG): gettransid,
 * savetranslog, savetranslogex, querytranslog, querytranslogex, saveloginlog and queryloginlog.
 * Query dates come in milliseconds, 0 for no bound.
 */
public class DoLogObject extends VAServerFacade {
	/**
	 * Columns that querytranslog answers; querytranslogex answers SIGTYPE and CATYPE after them.
	 */
	static final String TRANSLOG_FIELDS = "TRANSLOGID, APID, USERID, EVENTID, TRANSID, RTNCODE, RTNMSG, LOGMSG, "
			+ "ISSUER, SERIAL, SUBJECT, CERTHASH, LOGTIME, DATA, SIGNATURE";
	static final String LOGINLOG_FIELDS = "LOGINLOGID, CARDTYPE, APID, USERID, RTNCODE, CLIENTMSG, LOGMSG, "
			+ "ISSUER, SERIAL, SUBJECT, CERTHASH, LOGTIME";

	protected void engineDoIt(User user, HttpServletRequest request) {
		String sOperation = prepare(user, request);
		try {
			if ("gettransid".equals(sOperation)) {
				// A transaction id is a random UUID, upper-cased and with its hyphens removed: 32
				// hex characters.
				error(0, "OK", new String[] { UUID.randomUUID().toString().replace("-", "").toUpperCase() }, null,
						Level.DEBUG);
			} else if ("savetranslog".equals(sOperation) || "savetranslogex".equals(sOperation)) {
				boolean isEx = "savetranslogex".equals(sOperation);
				// savetranslogex reads the user from username and savetranslog from userid;
				// everything else is shared.
				gs_UserID = arg(isEx ? "username" : "userid");
				gs_EventID = arg("eventid");
				gs_TransID = arg("transid");
				gs_Signature = arg("signature");
				gs_CAType = arg("catype");
				setSignerCert(gs_Signature);
				saveTransLogEx(arg("apid"), arg("data"), arg("sigtype"),
						PyramidUtils.getIntegerArgument(request, "rtncode", false), arg("rtnmsg"), gsLogMsg);
				// saveTransLogEx reports through giCode and gsMessage, and this reply passes them
				// on.
				error(giCode, giCode == 0 ? "Transaction log saved." : gsMessage, null, null, Level.INFO);
			} else if ("saveloginlog".equals(sOperation)) {
				// The issuer, serial, subject and certificate hash in the insert below are read
				// after setSignerCert has run; LOGTIME comes from the server clock, not from the
				// request.
				setSignerCert(arg("signature"));
				update("insert into LOGINLOG(CARDTYPE, APID, USERID, SIGNATURE, RTNCODE, CLIENTMSG, LOGMSG, ISSUER, "
						+ "SERIAL, SUBJECT, CERTHASH, LOGTIME) values(?,?,?,?,?,?,?,?,?,?,?,?)", arg("card_type"),
						arg("apid"), arg("userid"), arg("signature"),
						PyramidUtils.getIntegerArgument(request, "rtncode", false), arg("clientmsg"), gsLogMsg,
						gs_Issuer, gs_Serial, gs_Subject, gs_CertHash, new Timestamp(System.currentTimeMillis()));
				error(0, "Login log saved.", null, null, Level.INFO);
			} else if ("queryloginlog".equals(sOperation)) {
				query("select " + LOGINLOG_FIELDS + " from LOGINLOG where 1=1", "CERTHASH");
			} else if ("querytranslog".equals(sOperation)) {
				query("select " + TRANSLOG_FIELDS + " from TRANSLOG where 1=1", "EVENTID", "TRANSID");
			} else {
				query("select " + TRANSLOG_FIELDS + ", SIGTYPE, CATYPE from TRANSLOG where 1=1", "EVENTID", "TRANSID",
						"SIGTYPE", "CATYPE");
			}
		} catch (SQLException e) {
			error(ErrorCode.SERVER_RTN_DATABASE_FAIL, "Database error. " + e.getMessage(), null, e, Level.ERROR);
		}
	}

	/**
	 * Answers the log rows matching the filters the clients send (apid, userid, verifyresult as the
	 * return code, the dates, issuer, serial) and the named columns, each from its lower-case argument.
	 */
	private void query(String select, String... columns) throws SQLException {
		StringBuilder sql = new StringBuilder(select);
		ArrayList<Object> args = new ArrayList<Object>();
		addWhere(sql, args, "APID=?", arg("apid"));
		addWhere(sql, args, "USERID=?", arg("userid"));
		addWhere(sql, args, "RTNCODE=?", arg("verifyresult"));
		addWhere(sql, args, "LOGTIME>=?", time("verifybegindate"));
		addWhere(sql, args, "LOGTIME<=?", time("verifyenddate"));
		addWhere(sql, args, "ISSUER=?", arg("issuer"));
		// The serial argument, like the CERTHASH one below, is upper-cased before comparison.
		addWhere(sql, args, "SERIAL=?", arg("serial").toUpperCase());
		for (String column : columns) {
			// Each extra column reads the argument with its lower-case name, e.g. EVENTID from
			// eventid.
			String value = arg(column.toLowerCase());
			addWhere(sql, args, column + "=?", "CERTHASH".equals(column) ? value.toUpperCase() : value);
		}
		answerRows(select(sql.append(" order by LOGTIME").toString(), args.toArray()));
	}

	private Timestamp time(String name) {
		try {
			// Prefixing 0 makes an empty argument parse as 0, which means no bound. "1500" becomes
			// 01500, that is 1500 ms, while a negative value such as -5 becomes 0-5 and is
			// rejected as not a number.
			long ms = Long.parseLong("0" + arg(name).trim());
			return ms > 0 ? new Timestamp(ms) : null;
		} catch (NumberFormatException e) {
			throw new PyramidException(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Argument is not a number: " + name);
		}
	}
}
