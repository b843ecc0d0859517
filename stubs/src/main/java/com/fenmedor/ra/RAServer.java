// Stand-in for the RA server the VA asks for FEDI certificates and their status: a small HTTP
// server on loopback answering checkcert, querycertbyserial and fetchfedicert in the VA's wire
// format over a store of its own, a properties file of lines "SERIAL=status certificate-file"
// (serial in hex, the file relative to the store). fetchfedicert without a serial finds the FEDI
// certificate whose subject has the CN certcn and the O bankid. Run: RAServer <port> <store.properties>
package com.fenmedor.ra;

import com.fenmedor.jpki.fedi.FEDICertStore;
import com.fenmedor.jpki.util.PEMReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public class RAServer {
	private final File store;
	private HttpServer server;

	public RAServer(File store) {
		this.store = store;
	}

	/** Listens on 127.0.0.1 at the port (0: any free one) and gives the RA servlet's URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/RAServlet/RA", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/RAServlet/RA";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("&");
		while (body.hasNext()) {
			String pair = body.next();
			int eq = pair.indexOf('=');
			if (eq > 0) {
				args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] answer = answer(args.get("operation"), args.get("serial"), args.get("bankid"), args.get("certcn")).getBytes("Big5");
		ex.sendResponseHeaders(200, answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String answer(String operation, String serial, String bankid, String certcn) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(store)) {
			p.load(in);
		}
		if (serial == null && "fetchfedicert".equals(operation)) {
			serial = findSerial(p, bankid, certcn);
		}
		String entry = serial == null ? null : p.getProperty(serial.toUpperCase());
		if (!"checkcert".equals(operation) && !"querycertbyserial".equals(operation) && !"fetchfedicert".equals(operation)) {
			return "9021\tIllegal argument. operation=" + operation + "\t";
		} else if (entry == null) {
			return "9042\tCertificate does not exist. serial=" + serial + "\t";
		}
		String[] row = entry.trim().split("\\s+", 2);
		if ("checkcert".equals(operation)) {
			return "0\tOK\t" + row[0];
		}
		return "0\tOK\t" + new String(Files.readAllBytes(new File(store.getParentFile(), row[1]).toPath()), "UTF-8");
	}

	/** The serial of the stored FEDI certificate whose subject has the CN certcn and the O bankid; null if none. */
	private String findSerial(Properties p, String bankid, String certcn) {
		for (String serial : p.stringPropertyNames()) {
			try {
				String file = p.getProperty(serial).trim().split("\\s+", 2)[1];
				String pem = new String(Files.readAllBytes(new File(store.getParentFile(), file).toPath()), "UTF-8");
				List<String> names = Arrays.asList(new FEDICertStore(new PEMReader(pem).getEncoded()).getCert(0).getSubject()
						.split("\\s*,\\s*"));
				if (names.contains("CN=" + certcn) && names.contains("O=" + bankid)) {
					return serial;
				}
			} catch (Exception e) {
				// not a FEDI certificate
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("RA stand-in at " + new RAServer(new File(args[1])).start(Integer.parseInt(args[0])));
	}
}
