// Stand-in for the maker's jpki library: input in the wrong format (e.g. broken PEM text).
package com.fenmedor.jpki;

public class InvalidFormatException extends Exception {
	public InvalidFormatException(String message) {
		super(message);
	}

	public InvalidFormatException(Exception cause) {
		super(cause);
	}
}
