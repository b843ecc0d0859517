// Stand-in for the maker's database helper: one JDBC connection, its URL from the web app's settings.
package com.fenmedor.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {
	private static String url;
	private static String user;
	private static String pass;
	private static Connection connection;

	public static synchronized void init(String dbUrl, String dbUser, String dbPass) {
		url = dbUrl;
		user = dbUser;
		pass = dbPass;
		connection = null;
	}

	/** The shared connection, opened again when it was closed. */
	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(url, user, pass);
		}
		return connection;
	}

	public static Statement getStatement() throws SQLException {
		return getConnection().createStatement();
	}
}
