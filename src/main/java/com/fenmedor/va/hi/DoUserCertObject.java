/*
 * Manages the USERCERT table through one handler, where the operation name from prepare picks
 * registration, lookup, validation, update or deletion. Updates and deletes share answerUpdate,
 * which narrows the statement by the optional APID, USERID and EVENTID and replies with
 * RA_RTN_DB_NODATA when no row changed. Registration looks for an existing row with the same
 * certificate hash before it inserts. Every SQLException becomes a database-failure reply.
 */
package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.va.fedi.FSParseFEDICert;
import com.fenmedor.va.stub.ErrorCode;
import com.fenmedor.va.stub.VAFacade;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * The registered user certificates (table USERCERT): registerusercert, unregisterusercert,
 * updateusercert, deleteusercert, queryusercert and validateusercert.
 */
public class DoUserCertObject extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		String sOperation = prepare(user, request);
		String sAPID = arg("apid");
		String sUserId = arg("userid");
		String sEventId = arg("eventid");
		// The certificate-hash argument is upper-cased before it is used in any lookup or where
		// clause.
		String sCertHash = arg("certhash").toUpperCase();
		try {
			if ("registerusercert".equals(sOperation)) {
				register(sAPID, sUserId, sEventId, PyramidUtils.getStringArgument(request, "cert", true), arg("otherinfo"));
			} else if ("queryusercert".equals(sOperation)) {
				giCode = QueryUserCert(sAPID, sUserId, sEventId, sCertHash, null);
				if (giCode != 0) {
					error(giCode, gsMessage, null, null, Level.INFO);
					return;
				}
				answerRows(gsFSVA_UserCertInfo);
			} else if ("validateusercert".equals(sOperation)) {
				giCode = ValidateUserCert(sAPID, sUserId, sEventId, PyramidUtils.getStringArgument(request, "cert", true));
				// A valid certificate is answered as its status followed by the user id.
				error(giCode, giCode == 0 ? "OK" : gsMessage,
						giCode == 0 ? new String[] { gs_UserCertStatus, "".equals(gs_UserID) ? null : gs_UserID } : null, null,
						Level.INFO); // an empty user id goes as null, as the clients' tab reading needs
			} else if ("updateusercert".equals(sOperation)) {
				// For updateusercert, the old_ values fill answerUpdate's APID, USERID and EVENTID
				// limits, while the new_ values and the hash are the statement's own arguments; an
				// empty new value keeps the column through coalesce(nullif(?, ''), column).
				answerUpdate("update USERCERT set APID=coalesce(nullif(?, ''), APID), USERID=coalesce(nullif(?, ''), USERID), "
						+ "EVENTID=coalesce(nullif(?, ''), EVENTID) where CERTHASH=?", arg("old_apid"), arg("old_userid"),
						arg("old_eventid"), arg("new_apid"), arg("new_userid"), arg("new_eventid"), sCertHash);
			} else if ("unregisterusercert".equals(sOperation)) {
				answerUpdate("delete from USERCERT where CERTHASH=?", sAPID, sUserId, sEventId, sCertHash);
			} else {
				// The remaining operation, deleteusercert, deletes by USERID: the user id goes in
				// as the statement's own argument, and null takes the place of the USERID limit.
				answerUpdate("delete from USERCERT where USERID=?", sAPID, null, sEventId, sUserId);
			}
		} catch (SQLException e) {
			error(ErrorCode.SERVER_RTN_DATABASE_FAIL, "Database error. " + e.getMessage(), null, e, Level.ERROR);
		}
	}

	/**
	 * Stores the certificate: an X.509 one as ParseCert reads it, else a FEDI one, its decimal
	 * serial kept in hex as QueryUserCert compares serials. The same certificate twice gives 9064.
	 */
	private void register(String apid, String userid, String eventid, String cert, String otherinfo) throws SQLException {
		// A certificate that ParseCert rejects is retried as FEDI; if that fails as well, the
		// reply is 5008 with ParseCert's message. A FEDI serial of 255, for example, is stored as
		// FF.
		if (ParseCert(cert) != 0) {
			try {
				FSParseFEDICert fedi = new FSParseFEDICert(cert);
				gs_Cert = Base64Utils.encode(fedi.bytes);
				gs_CertHash = fedi.certhash;
				gs_Serial = new BigInteger(fedi.serial).toString(16).toUpperCase();
				gs_Issuer = fedi.issuer;
				gs_Subject = fedi.subject;
			} catch (Exception e) {
				error(5008, gsMessage, null, null, Level.WARN);
				return;
			}
		}
		// The duplicate check passes the APID and the hash with no user or event id: 0 means a row
		// exists, RA_RTN_DB_NODATA means none does, and any other code is passed on as an error.
		giCode = QueryUserCert(apid, null, null, gs_CertHash, null);
		if (giCode == 0) {
			error(9064, "The certificate is already registered.", null, null, Level.WARN);
			return;
		} else if (giCode != VAFacade.RA_RTN_DB_NODATA) {
			error(giCode, gsMessage, null, null, Level.ERROR);
			return;
		}
		// New rows always start with STATUS 0.
		update("insert into USERCERT(APID, USERID, EVENTID, CERT, CERTHASH, SERIAL, ISSUER, SUBJECT, STATUS, OTHERINFO) "
				+ "values(?,?,?,?,?,?,?,?,0,?)", apid, userid, eventid, gs_Cert, gs_CertHash, gs_Serial, gs_Issuer,
				gs_Subject, otherinfo);
		error(0, "User certificate registered.", null, null, Level.INFO);
	}

	/**
	 * Runs an update or delete, its own arguments first, limited to the given APID, USERID and
	 * EVENTID; no row gives VAFacade.RA_RTN_DB_NODATA.
	 */
	private void answerUpdate(String sql, String apid, String userid, String eventid, Object... first) throws SQLException {
		StringBuilder sb = new StringBuilder(sql);
		// The statement's own arguments come first, so they line up with its placeholders ahead of
		// those the limits append.
		ArrayList<Object> args = new ArrayList<Object>(Arrays.asList(first));
		addWhere(sb, args, "APID=?", apid);
		addWhere(sb, args, "USERID=?", userid);
		addWhere(sb, args, "EVENTID=?", eventid);
		int rows = update(sb.toString(), args.toArray());
		error(rows == 0 ? VAFacade.RA_RTN_DB_NODATA : 0, rows == 0 ? "No user certificate found." : rows + " user certificate(s) changed.", null,
				null, Level.INFO);
	}
}
