package com.fenmedor.va.stub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

/**
 * Bussiness Appliction Failover<br><br>
 */
public class BAFServer {
	/** Error tolerance. The smaller the value, the more more sensitive the server is, and vice versa */
	private int RANKING = 3;
	/** The ranking penalty applied once a server exceeds the tolerance */
	private int RANKING_ESCAPE = 50;
	private final String TYPE_LOAD_BALANCE = "LoadBalance";
	private final String TYPE_FAIL_OVER = "FailOver";

	// HashSet save the URL
	// Vector save the Context
	private HashSet hSet = new HashSet();
	private Vector vContext = new Vector();
	private String errMsg = "";
	private int iCurrent = 0; // for load balance

	// HashSet save the Failover URL
	// Vector save the Failover Context
	private HashSet hSet_FailOver = new HashSet();
	private Vector vContext_FailOver = new Vector();
	private int iCurrent_FailOver = 0; // for Failover
	BAFContext currentCTX = null;

	public BAFServer() {
	}

	/**
	 * Add a server but it is only for backward compatible.
	 *
	 *@param URL  The new URL value
	 */
	public void addURL(String URL) throws MalformedURLException {
		if (hSet.contains(URL))
			return;
		hSet.add(URL);
		Random r = new Random(System.currentTimeMillis());
		iCurrent = (r.nextInt() & 0xff) % (vContext.size() + 1);
		vContext.add(new BAFContext(URL));
	}

	/**
	 * Add a cluster peer
	 *
	 *@param Type  The type of the peer;
	 *@param URL  The URL of the peer
	 */
	public void addURL(String Type, String URL) throws MalformedURLException {
		if (Type == null)
			Type = TYPE_LOAD_BALANCE;
		if (Type.indexOf(TYPE_FAIL_OVER) >= 0) {
			// FailOver
			if (hSet_FailOver.contains(URL))
				return;
			hSet_FailOver.add(URL);
			vContext_FailOver.add(new BAFContext(URL));
		}
		else {
			// Load Balance (default)
			addURL(URL);
		}
	}

	public URLConnection getHttpsConnection(URL url, String method) throws IOException {
		URLConnection con = url.openConnection();
		con.setDoOutput(true);
		((HttpURLConnection)con).setRequestMethod(method);
		con.connect();
		return con;
	}

	/**
	 * Try to connect to the FailOver cluster
	 *
	 *@param  METHOD POST or GET
	 *@return An URLConnection instance.<br>
	 */
	public URLConnection getURLConnection_FailOver(String METHOD) {
		URLConnection con;
		errMsg = "";
		BAFContext ctx = null;
		URL url;
		int icnt = iCurrent_FailOver;
		for (int i = iCurrent_FailOver; i < vContext_FailOver.size(); i++) {

			iCurrent_FailOver = i;
			ctx = (BAFContext)vContext_FailOver.get(i);
			url = ctx.getURL();
			try {
				con = getHttpsConnection(url, METHOD);
				currentCTX = ctx;
				return con;
			}
			catch (Exception e) {
				errMsg = "Unable to connect";
			}
		}
		// Let's wrap around
		for (int i = 0; i < icnt; i++) {
			iCurrent_FailOver = i;
			ctx = (BAFContext)vContext_FailOver.get(i);
			url = ctx.getURL();
			try {
				con = getHttpsConnection(url, METHOD);
				currentCTX = ctx;
				return con;
			}
			catch (Exception e) {
				errMsg = "Unable to connect";
			}
		}
		return null;
	}

	public URLConnection getURLConnection2(String METHOD) {
		URLConnection u = null;
		if (u == null)
			u = getURLConnection(METHOD);
		if (u == null) {
			if (vContext_FailOver.size() > 0)
				u = getURLConnection_FailOver(METHOD);
		}
		return u;
	}

	/**
	 * Get an URLConnection with a specified HTTP method
	 *
	 *@param  METHOD POST or GET
	 *@return An URLConnection instance.<br>
	 */
	public URLConnection getURLConnection(String METHOD) {
		URLConnection con;
		BAFContext ctx = null;
		URL url;
		int idx = iCurrent + 1;
		for (int i = 0; i < vContext.size(); i++) {
			if (idx >= vContext.size())
				idx = 0;
			ctx = (BAFContext)vContext.elementAt(idx);
			/**
			 * Ranking Normal
			 */
			if (ctx.getRanking() <= RANKING) {
				/**
				 * Good URL, Success Connection, Keep Current
				 */
				if (currentCTX != null) {
					try {
						con = getHttpsConnection(currentCTX.getURL(), METHOD);
						return con;
					}
					catch (IOException e) {
						errMsg = "Unable to connect" + currentCTX.getURL().toString();
					}
				}
				/**
				 * Wrong Current, Assign New or Replacement
				 */
				url = ctx.getURL();
				try {
					con = getHttpsConnection(url, METHOD);
					ctx.setRanking(0);
					currentCTX = ctx;
					iCurrent = idx;
					return con;
				}
				catch (Exception e) {
					errMsg = "Unable to connect";
					ctx.decreaseRanking();
					if (ctx.getRanking() >= RANKING)
						ctx.decreaseRanking(RANKING_ESCAPE);
				}
			}
			else {
				/**
				 * Keep finding the ranking normal
				 */
				ctx.increaseRanking();
				if (ctx.getRanking() <= RANKING)
					ctx.setRanking(0);
			}
			idx++;
		}
		return null;
	}

	/**
	 * @return An URLConnection instance with a POST method.<br>
	 *         The 'out-of-reach' URL will be passed.
	 */
	public URLConnection getURLConnection() {
		return getURLConnection("POST");
	}

	/**
	 * @return The last error.
	 */
	public String getLastError() {
		return errMsg;
	}

	/**
	 * @return The last connected URL.
	 */
	public String getLastURL() {
		if (currentCTX != null)
			return currentCTX.getStringURL();
		return null;
	}

	/**
	 * Set the tolerance. The smaller the value, the more sensitive the server is.
	 */
	public void setTolerance(int iValue) {
		RANKING = iValue;
	}

	/**
	 * Set the ranking penalty applied once a server exceeds the tolerance.
	 */
	public void setEscape(int iValue) {
		RANKING_ESCAPE = iValue;
	}

	public static void main(String[] args) throws MalformedURLException {
		BAFServer baf = new BAFServer();
		baf.addURL("FailOver", "http://192.168.3.112:9080/VAServlet/VA");
		baf.addURL("FailOver", "http://192.168.3.143:8080/VAServlet/VA");
		URLConnection url;
		url = baf.getURLConnection2("POST");
		System.out.println("1-->" + url.getURL().toString());
		url = baf.getURLConnection2("POST");
		System.out.println("2-->" + url.getURL().toString());
		url = baf.getURLConnection2("POST");
		System.out.println("3-->" + url.getURL().toString());

	}
}
