/*
 * Each instance sets up a named H2 in-memory database (schema, admin account, hashed startup
 * password) and a webroot under target when it is built; start then deploys the web application
 * from src/main/webapp over that webroot in an embedded Jetty. Context parameters written to an
 * override descriptor point the application at this database, the given RA URL and the CRL and
 * backup folders in the webroot. Tests add rows with sql between the constructor and start, since
 * startLoadsTheContext shows the server reporting counts of rows inserted before start; url is
 * only set once start returns. stop shuts Jetty down and empties the database.
 */
package com.fenmedor.va;

import com.fenmedor.pyramid.PyramidServlet;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The VA web application in an embedded Jetty on loopback, with classes of its own (so two can run
 * at once), over an in-memory database that holds an administrator account (admin / ADMIN_PASS as
 * FSVAFacade hashes it) and the startup password.
 */
public class VATestServer {
	public static final String ADMIN_PASS = "adminpass";
	public static final String START_PASS = "startpass";

	public final String dbUrl;
	public final File webroot;
	private final String raUrl;
	private Server server;
	public String url;

	public VATestServer(String name, String raUrl) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, which
		// sql needs because it closes its connection after each statement; the name keeps each
		// server's database separate.
		this.dbUrl = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		this.raUrl = raUrl;
		this.webroot = new File("target/webroot-" + name);
		new File(webroot, "WEB-INF/classes").mkdirs();
		new File(webroot, "WEB-INF/testcrl").mkdirs();
		new File(webroot, "WEB-INF/testbackup").mkdirs();
		// Needs fediconfig.ini in the build output first; REPLACE_EXISTING lets a rerun overwrite
		// the copy from an earlier run.
		Files.copy(Paths.get("target/classes/fediconfig.ini"), new File(webroot, "WEB-INF/classes/fediconfig.ini").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The schema must exist before the MERGE statements below can write to it.
		sql("RUNSCRIPT FROM 'classpath:/schema.sql'");
		// MERGE keyed on KEY1 keeps a second server of the same name from adding a duplicate admin
		// row.
		sql("MERGE INTO ACCOUNT(KEY1, ACCOUNT, PASS, ISADMIN) KEY(KEY1) VALUES(?, 'admin', ?, 1)", "K-ADMIN",
				new com.fenmedor.va.stub.VAFacade().passwordHash(ADMIN_PASS));
		// The startup password is stored as PyramidServlet.hash gives it, never in plain text.
		sql("MERGE INTO PYRAMIDPARAM KEY(PNAME) VALUES('startpass', ?)", PyramidServlet.hash(START_PASS));
	}

	/** Runs one statement on the server's database. */
	public int sql(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(dbUrl, "sa", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameter indexes start at 1.
				ps.setObject(i + 1, args[i]);
			}
			// Also used for RUNSCRIPT; the count returned is not read by any of the callers shown.
			return ps.executeUpdate();
		}
	}

	public VATestServer start() throws Exception {
		File override = new File(webroot, "override-web.xml");
		String params = "";
		// These values are spliced into the XML without escaping, so they must not contain
		// characters such as < or &.
		String[][] settings = { { "DatabaseURL", dbUrl }, { "RAServlet", raUrl }, { "CRLFolder", "/WEB-INF/testcrl" },
				{ "BackupFolder", "/WEB-INF/testbackup" } };
		for (String[] s : settings) {
			params += "<context-param><param-name>" + s[0] + "</param-name><param-value>" + s[1]
					+ "</param-value></context-param>";
		}
		Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">" + params
				+ "</web-app>").getBytes("UTF-8"));
		// Port 0 lets the operating system choose a free port on loopback.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/VAServlet");
		// Combines the application's own files with the webroot, so the copied fediconfig.ini and
		// the CRL and backup folders are found under WEB-INF.
		ctx.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(webroot)));
		ctx.addOverrideDescriptor(override.getPath());
		ctx.setExtraClasspath("target/classes");
		// Makes a failure during deployment throw from server.start instead of leaving the context
		// unavailable.
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		// The URL is built from the port actually bound, since 0 was requested.
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/VAServlet/VA";
		return this;
	}

	public void stop() throws Exception {
		server.stop();
		try (Connection c = DriverManager.getConnection(dbUrl, "sa", ""); Statement st = c.createStatement()) {
			// Clears the named database so that a later server with the same name starts again
			// from the schema script.
			st.execute("DROP ALL OBJECTS");
		}
	}
}
