// Stand-in for the maker's servlet utilities: one key pair row, its certificates and CRL name.
package com.fenmedor.servlet.util;

import com.fenmedor.crypto.FSCryptException;

import java.security.GeneralSecurityException;

public abstract class AbstractKeySet {
	public int id;
	public String name;
	public int mode;
	public String pripem;
	public String certpem;
	public String rootcertpem;
	public String crlname;
	public String ocspname;
	public int state;

	protected AbstractKeySet(int id, String name, int mode, String pri, String cert, String rootcertpem,
			String crlname, String ocspname, int state) {
		this.id = id;
		this.name = name;
		this.mode = mode;
		this.pripem = pri;
		this.certpem = cert;
		this.rootcertpem = rootcertpem;
		this.crlname = crlname;
		this.ocspname = ocspname;
		this.state = state;
	}

	/** Readies the private key with the startup password. */
	public abstract void prepareKeyHandle(String pass) throws FSCryptException, GeneralSecurityException;
}
