// Stand-in for the maker's codec library: form URL-encoding (UTF-8). Hands on to java.net.URLEncoder.
package com.fenmedor.util.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLCodec {
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
