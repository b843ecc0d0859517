/*
 * Copies the rows of the allowed log tables within a time range into CSV files and can delete them
 * afterwards. Every argument and the backup folder are checked before any file is written. Each
 * table is then selected, written and, if asked, deleted in turn with one shared where clause, and
 * the reply gives the total number of rows written.
 */
package com.fenmedor.va.hi;

import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.va.stub.ErrorCode;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.h2.tools.Csv;

/**
 * backup: the rows of the named log tables (a comma list) whose time lies between notbefore and
 * notafter (yyyyMMddHHmmss, empty for no bound) are written to TABLE_time.csv in the folder of the
 * BackupFolder setting, and deleted when isdel is true.
 */
public class DoBackupObject extends VAServerFacade {
	/** The tables that can be backed up, with their time columns. */
	static final Map<String, String> TABLES = new LinkedHashMap<String, String>();
	static {
		// Only these keys can be named, so the table name put into the SQL always comes from this
		// map.
		TABLES.put("USERCERT", "REGTIME");
		TABLES.put("TRANSLOG", "LOGTIME");
		TABLES.put("LOGINLOG", "LOGTIME");
	}

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		// Names are upper-cased and split at commas, along with any spaces around them, so
		// "usercert , translog" gives USERCERT and TRANSLOG; only the exact text true turns
		// deletion on.
		String[] sTables = PyramidUtils.getStringArgument(request, "tables", true).toUpperCase().split("\\s*,\\s*");
		boolean isDel = "true".equals(arg("isdel"));
		Timestamp tFrom;
		Timestamp tTo;
		try {
			tFrom = time(arg("notbefore"));
			tTo = time(arg("notafter"));
		} catch (ParseException e) {
			error(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Date is not yyyyMMddHHmmss. " + e.getMessage(), null, null, Level.WARN);
			return;
		}
		if (tTo == null) {
			// rows logged while the backup runs are neither written nor deleted
			tTo = new Timestamp(System.currentTimeMillis());
		}
		for (String sTable : sTables) {
			// An unknown name ends the call before anything is written, even when the other names
			// are valid.
			if (!TABLES.containsKey(sTable)) {
				error(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Unknown table: " + sTable, null, null, Level.WARN);
				return;
			}
		}
		String sFolder = getVAContext().getRealPath((String) Global.get("BackupFolder"));
		// The folder is created when it is missing; a setting that cannot be mapped to a real path
		// (null) or cannot be created ends the call.
		if (sFolder == null || !(new File(sFolder).isDirectory() || new File(sFolder).mkdirs())) {
			error(ErrorCode.SERVER_RTN_BACKUP_INVALID_SETTING, "Backup folder not usable: " + Global.get("BackupFolder"), null, null, Level.ERROR);
			return;
		}
		// One stamp, to the millisecond, names every file of this call, e.g. TRANSLOG_<stamp>.csv.
		String sStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		int iCount = 0;
		try {
			for (String sTable : sTables) {
				StringBuilder sbWhere = new StringBuilder(" where 1=1");
				ArrayList<Object> args = new ArrayList<Object>();
				addWhere(sbWhere, args, TABLES.get(sTable) + ">=?", tFrom);
				addWhere(sbWhere, args, TABLES.get(sTable) + "<=?", tTo);
				PreparedStatement ps = statement("select * from " + sTable + sbWhere, args.toArray());
				try {
					iCount += new Csv().write(sFolder + File.separator + sTable + "_" + sStamp + ".csv", ps.executeQuery(),
							"UTF-8");
				} finally {
					ps.close();
				}
				// The delete reuses the select's where clause and arguments, so it removes the
				// rows that were just written; tables finished before an SQLException keep their
				// files and their deletions.
				if (isDel) {
					update("delete from " + sTable + sbWhere, args.toArray());
				}
			}
		} catch (SQLException e) {
			error(ErrorCode.SERVER_RTN_DATABASE_FAIL, "Backup failed. " + e.getMessage(), null, e, Level.ERROR);
			return;
		}
		error(0, iCount + " rows backed up in " + sFolder + (isDel ? " and deleted" : ""), null, null, Level.INFO);
	}

	private static Timestamp time(String text) throws ParseException {
		if (text.trim().length() == 0) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Non-lenient parsing rejects fields out of range, such as a month of 13, instead of
		// rolling them over.
		sdf.setLenient(false);
		return new Timestamp(sdf.parse(text.trim()).getTime());
	}
}
