// Stand-in for the maker's crypto library: an error with a numeric code.
package com.fenmedor.crypto;

public class FSCryptException extends Exception {
	private final int code;

	public FSCryptException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
