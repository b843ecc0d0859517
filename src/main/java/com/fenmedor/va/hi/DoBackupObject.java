package com.fenmedor.va.hi;

import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;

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
		TABLES.put("USERCERT", "REGTIME");
		TABLES.put("TRANSLOG", "LOGTIME");
		TABLES.put("LOGINLOG", "LOGTIME");
	}

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		String[] tables = PyramidUtils.getStringArgument(request, "tables", true).toUpperCase().split("\\s*,\\s*");
		boolean isDel = "true".equals(arg("isdel"));
		Timestamp from;
		Timestamp to;
		try {
			from = time(arg("notbefore"));
			to = time(arg("notafter"));
		} catch (ParseException e) {
			error(66003, "Date is not yyyyMMddHHmmss. " + e.getMessage(), null, null, Level.WARN);
			return;
		}
		if (to == null) {
			// rows logged while the backup runs are neither written nor deleted
			to = new Timestamp(System.currentTimeMillis());
		}
		for (String table : tables) {
			if (!TABLES.containsKey(table)) {
				error(66003, "Unknown table: " + table, null, null, Level.WARN);
				return;
			}
		}
		String folder = getVAContext().getRealPath((String) Global.get("BackupFolder"));
		if (folder == null || !(new File(folder).isDirectory() || new File(folder).mkdirs())) {
			error(66315, "Backup folder not usable: " + Global.get("BackupFolder"), null, null, Level.ERROR);
			return;
		}
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		int count = 0;
		try {
			for (String table : tables) {
				StringBuilder where = new StringBuilder(" where 1=1");
				ArrayList<Object> args = new ArrayList<Object>();
				addWhere(where, args, TABLES.get(table) + ">=?", from);
				addWhere(where, args, TABLES.get(table) + "<=?", to);
				try (PreparedStatement ps = statement("select * from " + table + where, args.toArray())) {
					count += new Csv().write(folder + File.separator + table + "_" + stamp + ".csv", ps.executeQuery(),
							"UTF-8");
				}
				if (isDel) {
					update("delete from " + table + where, args.toArray());
				}
			}
		} catch (SQLException e) {
			error(66401, "Backup failed. " + e.getMessage(), null, e, Level.ERROR);
			return;
		}
		error(0, count + " rows backed up in " + folder + (isDel ? " and deleted" : ""), null, null, Level.INFO);
	}

	private static Timestamp time(String text) throws ParseException {
		if (text.trim().length() == 0) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setLenient(false);
		return new Timestamp(sdf.parse(text.trim()).getTime());
	}
}
