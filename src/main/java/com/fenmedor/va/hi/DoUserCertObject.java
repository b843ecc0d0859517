package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.fedi.FSParseFEDICert;
import com.fenmedor.va.util.FSParseCert;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * The registered user certificates (table USERCERT): registerusercert, unregisterusercert,
 * updateusercert, deleteusercert, queryusercert and validateusercert.
 */
public class DoUserCertObject extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		_user = user;
		_request = request;

		String op = PyramidUtils.getStringArgument(request, "operation", true);
		String sAPID = PyramidUtils.getStringArgument(request, "apid", false);
		String sUserId = PyramidUtils.getStringArgument(request, "userid", false);
		String sEventId = PyramidUtils.getStringArgument(request, "eventid", false);
		String sCertHash = PyramidUtils.getStringArgument(request, "certhash", false).toUpperCase();
		try {
			if ("registerusercert".equals(op)) {
				register(sAPID, sUserId, sEventId, PyramidUtils.getStringArgument(request, "cert", true),
						PyramidUtils.getStringArgument(request, "otherinfo", false));
			} else if ("queryusercert".equals(op)) {
				giCode = QueryUserCert(sAPID, sUserId, sEventId, sCertHash, null);
				if (giCode != 0) {
					error(giCode, gsMessage, null, null, Level.INFO);
					return;
				}
				answerRows(gsFSVA_UserCertInfo);
			} else if ("validateusercert".equals(op)) {
				giCode = ValidateUserCert(sAPID, sUserId, sEventId, PyramidUtils.getStringArgument(request, "cert", true));
				error(giCode, giCode == 0 ? "OK" : gsMessage,
						giCode == 0 ? new String[] { gs_UserCertStatus, gs_UserID } : null, null, Level.INFO);
			} else if ("updateusercert".equals(op)) {
				StringBuilder sql = new StringBuilder("update USERCERT set APID=coalesce(nullif(?, ''), APID), "
						+ "USERID=coalesce(nullif(?, ''), USERID), EVENTID=coalesce(nullif(?, ''), EVENTID) where CERTHASH=?");
				ArrayList<Object> args = new ArrayList<Object>();
				args.add(PyramidUtils.getStringArgument(request, "new_apid", false));
				args.add(PyramidUtils.getStringArgument(request, "new_userid", false));
				args.add(PyramidUtils.getStringArgument(request, "new_eventid", false));
				args.add(sCertHash);
				answerUpdate(sql, args, PyramidUtils.getStringArgument(request, "old_apid", false),
						PyramidUtils.getStringArgument(request, "old_userid", false),
						PyramidUtils.getStringArgument(request, "old_eventid", false));
			} else if ("unregisterusercert".equals(op)) {
				ArrayList<Object> args = new ArrayList<Object>();
				args.add(sCertHash);
				answerUpdate(new StringBuilder("delete from USERCERT where CERTHASH=?"), args, sAPID, sUserId, sEventId);
			} else {
				ArrayList<Object> args = new ArrayList<Object>();
				args.add(sUserId);
				answerUpdate(new StringBuilder("delete from USERCERT where USERID=?"), args, sAPID, null, sEventId);
			}
		} catch (SQLException e) {
			error(66401, "Database error. " + e.getMessage(), null, e, Level.ERROR);
		}
	}

	/**
	 * Stores the certificate: an X.509 one as FSParseCert reads it, else a FEDI one, its decimal
	 * serial kept in hex as QueryUserCert compares serials. The same certificate twice gives 9064.
	 */
	private void register(String apid, String userid, String eventid, String cert, String otherinfo) throws SQLException {
		FSParseCert fspc;
		String serial;
		try {
			fspc = new FSParseCert(cert);
			serial = fspc.serial;
		} catch (Exception e) {
			try {
				fspc = new FSParseFEDICert(cert);
				serial = new BigInteger(fspc.serial).toString(16).toUpperCase();
			} catch (Exception e2) {
				error(5008, "Certificate decode error. " + e.getMessage(), null, null, Level.WARN);
				return;
			}
		}
		if (fspc.bytes == null) {
			error(5008, "Certificate decode error. " + fspc.errorMsg, null, null, Level.WARN);
			return;
		}
		String hash = DigestUtils.shaHex(fspc.bytes).toUpperCase();
		giCode = QueryUserCert(apid, null, null, hash, null);
		if (giCode == 0) {
			error(9064, "The certificate is already registered.", null, null, Level.WARN);
			return;
		} else if (giCode != 9055) {
			error(giCode, gsMessage, null, null, Level.ERROR);
			return;
		}
		update("insert into USERCERT(APID, USERID, EVENTID, CERT, CERTHASH, SERIAL, ISSUER, SUBJECT, STATUS, OTHERINFO) "
				+ "values(?,?,?,?,?,?,?,?,0,?)", apid, userid, eventid, Base64Utils.encode(fspc.bytes), hash, serial,
				fspc.issuer, fspc.subject, otherinfo);
		error(0, "User certificate registered.", null, null, Level.INFO);
	}

	/** Runs an update or delete limited to the given APID, USERID and EVENTID; no row gives 9055. */
	private void answerUpdate(StringBuilder sql, ArrayList<Object> args, String apid, String userid, String eventid)
			throws SQLException {
		addWhere(sql, args, "APID=?", apid);
		addWhere(sql, args, "USERID=?", userid);
		addWhere(sql, args, "EVENTID=?", eventid);
		int rows = update(sql.toString(), args.toArray());
		error(rows == 0 ? 9055 : 0, rows == 0 ? "No user certificate found." : rows + " user certificate(s) changed.", null,
				null, Level.INFO);
	}
}
