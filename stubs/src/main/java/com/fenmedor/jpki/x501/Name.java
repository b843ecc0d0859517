// Stand-in for the maker's jpki library: a distinguished name printed most specific RDN first, ", " between
// RDNs (e.g. "CN=A, O=B, C=TW"). Hands on to the JDK's X500Principal.
package com.fenmedor.jpki.x501;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class Name {
	private static final Map<String, String> KEYWORDS = new HashMap<String, String>();
	static {
		KEYWORDS.put("2.5.4.5", "SERIALNUMBER");
		KEYWORDS.put("1.2.840.113549.1.9.1", "E");
	}
	private final X500Principal principal;

	public Name(X500Principal principal) {
		this.principal = principal;
	}

	/** The format argument is not used: there is one text form. */
	public String getName(int format) {
		return principal.getName(X500Principal.RFC1779, KEYWORDS);
	}
}
