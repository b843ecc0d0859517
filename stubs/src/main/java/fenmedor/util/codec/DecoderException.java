// Stand-in for the maker's older codec package: thrown by the PEM reader for text that is not valid Base64.
package fenmedor.util.codec;

public class DecoderException extends Exception {
	public DecoderException(String message) {
		super(message);
	}
}
