/*
 * Starts the VA web application: init copies the context parameters into Global, opens the
 * database with them, builds the shared VAServletObjectContext, runs the schema script, loads the
 * context and then maps each operation name to its handler class. prepareService later opens the
 * key handles of every loaded key set with the startup password. monitorInfo reports the sizes of
 * the loaded maps, and destroy stops the CRL sets' threads. All three read the context that init
 * creates, so init must finish first.
 */
package com.fenmedor.va;

import com.fenmedor.pyramid.Global;
import com.fenmedor.pyramid.PyramidServlet;
import com.fenmedor.servlet.util.AbstractKeySet;
import com.fenmedor.util.db.DatabaseManager;
import com.fenmedor.va.fedi.DoFEDIVerifyObject;
import com.fenmedor.va.hi.DoBackupObject;
import com.fenmedor.va.hi.DoCertificate;
import com.fenmedor.va.hi.DoChallenge;
import com.fenmedor.va.hi.DoHash;
import com.fenmedor.va.hi.DoImportCrlObject;
import com.fenmedor.va.hi.DoLogObject;
import com.fenmedor.va.hi.DoP1VerifySign;
import com.fenmedor.va.hi.DoUserCertObject;
import com.fenmedor.va.hi.DoVerifySign;
import com.fenmedor.va.hi.DoXMLVerifySign;

import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * The VA servlet: reads the settings (context parameters), opens the database, creates the
 * schema, loads the context and registers the VA's operation handlers.
 */
public class VAServlet extends PyramidServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(VAServlet.class);
	/**
	 * The context init parameters that init reads; each one absent from the deployment is stored
	 * in Global as an empty string, so later casts of Global.get never meet null for these names.
	 */
	private static final String[] SETTINGS = { "DatabaseURL", "DatabaseUser", "DatabasePassword", "FEDIConfig",
			"RAServlet", "CRLFolder", "BackupFolder" };

	private VAServletObjectContext context;

	@Override
	public void init() throws ServletException {
		for (String name : SETTINGS) {
			String value = getServletContext().getInitParameter(name);
			Global.put(name, value == null ? "" : value);
		}
		// The database is set up from the copied settings, and this must happen before the schema
		// script or the context can get a statement.
		DatabaseManager.init((String) Global.get("DatabaseURL"), (String) Global.get("DatabaseUser"),
				(String) Global.get("DatabasePassword"));
		context = new VAServletObjectContext(getServletContext());
		context.strRAServlet = (String) Global.get("RAServlet");
		Global.setContext(context);
		try {
			Statement stmt = DatabaseManager.getStatement();
			// RUNSCRIPT is the H2 command that runs schema.sql from the classpath; any failure
			// here or in load stops the servlet from starting, with a ServletException.
			stmt.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			stmt.close();
			context.load();
		} catch (Exception e) {
			throw new ServletException("VA context could not be loaded", e);
		}
		// Several operation names share one handler class, which picks its branch from the
		// operation name that prepare returns; getdata and hash are the only ones registered with
		// false.
		register("registerusercert", DoUserCertObject.class, true);
		register("unregisterusercert", DoUserCertObject.class, true);
		register("updateusercert", DoUserCertObject.class, true);
		register("deleteusercert", DoUserCertObject.class, true);
		register("queryusercert", DoUserCertObject.class, true);
		register("validateusercert", DoUserCertObject.class, true);
		register("gettransid", DoLogObject.class, true);
		register("savetranslog", DoLogObject.class, true);
		register("savetranslogex", DoLogObject.class, true);
		register("querytranslog", DoLogObject.class, true);
		register("querytranslogex", DoLogObject.class, true);
		register("saveloginlog", DoLogObject.class, true);
		register("queryloginlog", DoLogObject.class, true);
		register("backup", DoBackupObject.class, true);
		register("importcrl", DoImportCrlObject.class, true);
		register("fediverifysign", DoFEDIVerifyObject.class, true);
		register("getcertinfo", DoCertificate.class, true);
		register("validatecert", DoCertificate.class, true);
		register("verifycert", DoCertificate.class, true);
		register("verify", DoVerifySign.class, true);
		register("verifyex", DoVerifySign.class, true);
		register("verifysign", DoVerifySign.class, true);
		register("getdata", DoChallenge.class, false);
		register("authentication", DoChallenge.class, true);
		register("p1verifysign", DoP1VerifySign.class, true);
		register("xmlverifysign", DoXMLVerifySign.class, true);
		register("hash", DoHash.class, false);
		logger.info("VA started: " + Arrays.asList(monitorInfo()));
	}

	@Override
	protected void prepareService(String startupPass) {
		// A key set whose handle cannot be prepared is logged by name and skipped, so the
		// remaining key sets still get their handles.
		for (AbstractKeySet ks : context.keysetmngr.values()) {
			try {
				ks.prepareKeyHandle(startupPass);
			} catch (Exception e) {
				logger.error("Key handle not prepared. KPNAME: " + ks.name, e);
			}
		}
	}

	@Override
	protected String[] monitorInfo() {
		return new String[] { "certificates=" + context.certmngr.size(), "keysets=" + context.keysetmngr.size(),
				"crlsets=" + context.crlmngr.size(), "apsets=" + context.apmngr.size() };
	}

	@Override
	public void destroy() {
		context.release();
	}
}
