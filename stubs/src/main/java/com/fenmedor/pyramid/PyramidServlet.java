// Stand-in for the maker's servlet framework (pyramid): reads a posted operation, finds the
// account behind key1, runs the handler registered for the operation and writes its answer in
// the rtnencoding charset (Big5 when absent), zipped when reqenctype names zip. It answers its own
// operations: accounts and key1 sessions (table ACCOUNT), the service state and the startup
// password (table PYRAMIDPARAM).
package com.fenmedor.pyramid;

import com.fenmedor.util.db.DatabaseManager;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class PyramidServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(PyramidServlet.class);
	private static final int MAX_LOGIN_FAIL = 3;

	private final Map<String, Class<? extends ServerFacade>> handlers = new HashMap<String, Class<? extends ServerFacade>>();
	private final Map<String, Boolean> needLogin = new HashMap<String, Boolean>();
	private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	private volatile boolean running = true;
	private final Date startTime = new Date();

	/** Registers the handler class answering an operation; a new one answers each request. */
	protected void register(String operation, Class<? extends ServerFacade> handler, boolean login) {
		handlers.put(operation, handler);
		needLogin.put(operation, login);
	}

	/** Prepares the key handles with the startup password when the service is started. */
	protected abstract void prepareService(String startupPass);

	/** What the application adds to the moniter answer. */
	protected abstract String[] monitorInfo();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		String answer;
		try {
			answer = dispatch(req.getParameter("operation"), req);
		} catch (PyramidException e) {
			answer = ServerFacade.format(e.code, e.getMessage(), null);
		} catch (Exception e) {
			logger.error("Operation failed: " + req.getParameter("operation"), e);
			answer = ServerFacade.format(66001, "General error. " + e, null);
		}
		String enc = req.getParameter("rtnencoding");
		resp.setContentType("text/plain; charset=" + PyramidUtils.charset(enc));
		OutputStream out = resp.getOutputStream();
		String reqenc = req.getParameter("reqenctype");
		if (reqenc != null && reqenc.contains("zip")) { // the client then reads the answer as a zip's one entry
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("answer"));
			out = zip;
		}
		out.write(answer.getBytes(PyramidUtils.charset(enc)));
		out.close();
	}

	private String dispatch(String op, HttpServletRequest req) throws Exception {
		if (op == null) {
			throw new PyramidException(66002, "Argument missing: operation");
		}
		if ("login".equals(op)) {
			return login(PyramidUtils.getStringArgument(req, "account", true),
					PyramidUtils.getStringArgument(req, "pass", true));
		} else if ("status".equals(op)) {
			return running ? ok("Servlet is running") : ServerFacade.format(66102, "Servlet not start", null);
		} else if ("moniter".equals(op)) {
			List<String> status = new ArrayList<String>(Arrays.asList("state=" + (running ? "running" : "suspended"),
					"since=" + startTime, "sessions=" + sessions.size()));
			status.addAll(Arrays.asList(monitorInfo()));
			return ServerFacade.format(0, "OK", status.toArray(new String[0]));
		} else if ("license".equals(op)) {
			return ServerFacade.format(66306, "License check failed", null);
		}
		Class<? extends ServerFacade> handler = handlers.get(op);
		User user = null;
		String key1 = PyramidUtils.getStringArgument(req, "key1", false);
		if (handler == null || needLogin.get(op)) {
			user = sessions.get(key1);
			if (user == null) {
				throw new PyramidException(66205, "User not login");
			}
		}
		if ("logout".equals(op)) {
			sessions.remove(key1);
			return ok("Logout");
		} else if ("start".equals(op) || "suspend".equals(op)) {
			checkStartupPass(PyramidUtils.getStringArgument(req, "pass", true));
			running = "start".equals(op);
			if (running) {
				prepareService(PyramidUtils.getStringArgument(req, "pass", true));
			}
			logger.info("Service " + op + " by " + user.strAccount);
			return ok("Service " + op);
		} else if ("chpass".equals(op)) {
			checkStartupPass(PyramidUtils.getStringArgument(req, "oldpass", true));
			update("update PYRAMIDPARAM set PVALUE=? where PNAME='startpass'",
					hash(PyramidUtils.getStringArgument(req, "newpass", true)));
			return ok("Startup password changed");
		} else if ("chuserpass".equals(op)) {
			String old = PyramidUtils.getStringArgument(req, "oldpass", true);
			if (update("update ACCOUNT set PASS=? where KEY1=? and PASS=?",
					PyramidUtils.getStringArgument(req, "newpass", true), key1, old) == 0) {
				throw new PyramidException(66105, "User password not correct");
			}
			return ok("Password changed");
		} else if (handler == null) {
			return admin(op, user, req);
		}
		if (!running) {
			throw new PyramidException(66102, "Servlet not start");
		}
		return handler.newInstance().doIt(user, req);
	}

	private String admin(String op, User user, HttpServletRequest req) throws SQLException {
		if (!"createuser".equals(op) && !"deleteuser".equals(op) && !"admchuserpass".equals(op)
				&& !"unlockuser".equals(op)) {
			throw new PyramidException(66003, "Unknown operation: " + op);
		}
		if (!user.isAdmin) {
			throw new PyramidException(66007, "User has no permission of this function.");
		}
		String target = PyramidUtils.getStringArgument(req, "targetkey1", true);
		int rows;
		if ("createuser".equals(op)) {
			String account = PyramidUtils.getStringArgument(req, "account", true);
			if (query("select KEY1 from ACCOUNT where KEY1=? or ACCOUNT=?", target, account) != null) {
				throw new PyramidException(66204, "ACCOUNT_ALREADY_EXIST");
			}
			rows = update("insert into ACCOUNT(KEY1, ACCOUNT, PASS, OTHERINFO) values(?,?,?,?)", target, account,
					PyramidUtils.getStringArgument(req, "pass", true),
					PyramidUtils.getStringArgument(req, "otherinfo", false));
		} else if ("deleteuser".equals(op)) {
			rows = update("delete from ACCOUNT where KEY1=?", target);
			sessions.remove(target);
		} else if ("admchuserpass".equals(op)) {
			rows = update("update ACCOUNT set PASS=? where KEY1=?",
					PyramidUtils.getStringArgument(req, "newpass", true), target);
		} else {
			rows = update("update ACCOUNT set FAILCOUNT=0 where KEY1=?", target);
		}
		if (rows == 0) {
			throw new PyramidException(66203, "User acount not exit");
		}
		logger.info(op + " " + target + " by " + user.strAccount);
		return ok(op + " done");
	}

	private synchronized String login(String account, String pass) throws SQLException {
		Object[] row = query("select KEY1, PASS, ISADMIN, FAILCOUNT from ACCOUNT where ACCOUNT=?", account);
		if (row == null) {
			throw new PyramidException(66203, "User acount not exit");
		}
		if (((Number) row[3]).intValue() >= MAX_LOGIN_FAIL) {
			throw new PyramidException(66202, "User account is freezed");
		}
		if (!row[1].equals(pass)) {
			update("update ACCOUNT set FAILCOUNT=FAILCOUNT+1 where ACCOUNT=?", account);
			throw new PyramidException(66105, "User password not correct");
		}
		update("update ACCOUNT set FAILCOUNT=0 where ACCOUNT=?", account);
		String key1 = (String) row[0];
		sessions.put(key1, new User(account, ((Number) row[2]).intValue() == 1));
		return ServerFacade.format(0, "Login", new String[] { key1 });
	}

	private void checkStartupPass(String pass) throws Exception {
		Object[] row = query("select PVALUE from PYRAMIDPARAM where PNAME='startpass'");
		if (row == null || !hash(pass).equals(row[0])) {
			throw new PyramidException(66105, "Startup password not correct");
		}
	}

	/** The startup password is kept as the upper-case hex SHA-1 of its UTF-8 bytes. */
	public static String hash(String pass) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(pass.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String ok(String msg) {
		return ServerFacade.format(0, msg, null);
	}

	private static Object[] query(String sql, Object... args) throws SQLException {
		Connection con = DatabaseManager.getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}
	}

	private static int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}
}
