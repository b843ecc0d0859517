// Stand-in for the maker's servlet framework (pyramid): ends a call with a framework code.
package com.fenmedor.pyramid;

public class PyramidException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public final int code;

	public PyramidException(int code, String message) {
		super(message);
		this.code = code;
	}
}
