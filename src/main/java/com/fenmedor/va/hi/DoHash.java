/*
 * Answers the upper-case hex MD5 (type 1) or SHA-1 (type 2) digest of the data argument.
 */
package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.DigestUtils;
import com.fenmedor.va.stub.ErrorCode;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/** hash: the upper-case hex digest of the text data; type 1 MD5, 2 SHA-1. */
public class DoHash extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		byte[] bData = toBytes(PyramidUtils.getStringArgument(request, "data", true), false);
		int iType = PyramidUtils.getIntegerArgument(request, "type", true);
		// Any other type is rejected before a digest is computed, with an argument error.
		if (iType != 1 && iType != 2) {
			error(ErrorCode.SERVER_RTN_ARGUMENT_ILLEGALE, "Unknown hash type: " + iType, null, null, Level.WARN);
			return;
		}
		String sHash = iType == 1 ? DigestUtils.md5Hex(bData) : DigestUtils.shaHex(bData);
		// Upper-casing gives the hex in capitals, whatever case DigestUtils returns.
		error(0, null, new String[] { sHash.toUpperCase() }, null, Level.DEBUG);
	}
}
