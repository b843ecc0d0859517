/*
 * Checks that BAFServer fails over between two URLs registered under the same "FailOver" name. A
 * local HTTP server answers /VA with a fixed "0\tok" body, and a second port has no listener.
 * Opening a POST connection should skip the refusing URL, land on the live one, and carry a
 * request and its answer through.
 */
package com.fenmedor.va;

import static org.junit.Assert.assertEquals;

import com.fenmedor.va.stub.BAFServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.util.Scanner;

import org.junit.Test;

public class LocalBAFServerTest {
	@Test
	public void failsOverFromRefusingToAnsweringServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/VA", x -> {
			byte[] body = "0\tok".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Binding and then closing the socket leaves a local port number with no listener, so
		// connecting to it is expected to be refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		try {
			BAFServer baf = new BAFServer();
			String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/VA";
			// The refusing URL is added first, so reaching the live server proves the move to the
			// next URL under the same name.
			baf.addURL("FailOver", "http://127.0.0.1:" + closed.getLocalPort() + "/VA");
			baf.addURL("FailOver", live);
			URLConnection c = baf.getURLConnection2("POST");
			// getLastURL reports the URL that was actually connected, not the first one added.
			assertEquals(live, baf.getLastURL());
			c.getOutputStream().write("operation=status".getBytes());
			assertEquals("0\tok", new Scanner(c.getInputStream()).useDelimiter("\\A").next());
		} finally {
			server.stop(0);
		}
	}
}
