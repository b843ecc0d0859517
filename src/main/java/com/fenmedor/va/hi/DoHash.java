package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.HexUtils;

import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/** hash: the upper-case hex digest of data (text, or Base64 bytes with base64=1); type 1 MD5, 2 SHA-1. */
public class DoHash extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		byte[] data = toBytes(PyramidUtils.getStringArgument(request, "data", true), "1".equals(request.getParameter("base64")));
		int type = PyramidUtils.getIntegerArgument(request, "type", true);
		if (type != 1 && type != 2) {
			error(66003, "Unknown hash type: " + type, null, null, Level.WARN);
			return;
		}
		try {
			byte[] hash = MessageDigest.getInstance(type == 1 ? "MD5" : "SHA-1").digest(data);
			error(0, null, new String[] { HexUtils.encodeHexString(hash).toUpperCase() }, null, Level.DEBUG);
		} catch (Exception e) {
			error(0, null, null, e, Level.ERROR);
		}
	}
}
