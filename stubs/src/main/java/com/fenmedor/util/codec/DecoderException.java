// Stand-in for the maker's codec library: thrown for text that is not valid hex.
package com.fenmedor.util.codec;

public class DecoderException extends Exception {
	public DecoderException(String message) {
		super(message);
	}
}
