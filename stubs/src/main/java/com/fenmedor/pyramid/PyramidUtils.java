// Stand-in for the maker's servlet framework (pyramid): reads the arguments of a posted operation.
// Fields named in reqencfield are Base64 of text in the reqenctype charset, zipped when it names zip.
package com.fenmedor.pyramid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

public class PyramidUtils {

	public static String getStringArgument(HttpServletRequest request, String name, boolean required) {
		String value = request.getParameter(name);
		if (value == null) {
			if (required) {
				throw new PyramidException(66002, "Argument missing: " + name);
			}
			return "";
		}
		String fields = request.getParameter("reqencfield");
		if (fields == null || value.length() == 0 || !("," + fields.replace(" ", "") + ",").contains("," + name + ",")) {
			return value;
		}
		String enc = request.getParameter("reqenctype");
		try {
			byte[] data = Base64.getMimeDecoder().decode(value);
			if (enc != null && enc.contains("zip")) {
				ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(data));
				zin.getNextEntry();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = zin.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				data = out.toByteArray();
			}
			return new String(data, charset(enc));
		} catch (IllegalArgumentException | IOException e) {
			throw new PyramidException(66003, "Argument not encoded as reqenctype says: " + name);
		}
	}

	public static int getIntegerArgument(HttpServletRequest request, String name, boolean required) {
		String value = getStringArgument(request, name, required).trim();
		try {
			return value.length() == 0 ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PyramidException(66003, "Argument is not a number: " + name);
		}
	}

	/** The first token that is not "zip"; Big5 when there is none. */
	static String charset(String enc) {
		if (enc != null) {
			for (String tok : enc.split(",")) {
				if (tok.trim().length() > 0 && !tok.trim().equals("zip")) {
					return tok.trim();
				}
			}
		}
		return "Big5";
	}
}
