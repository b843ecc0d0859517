package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.HexUtils;
import com.fenmedor.va.stub.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * Challenge and response: getdata issues a token valid for validtime minutes (5 when absent); authentication
 * verifies a PKCS#7 over a token issued and still valid (else 66008), used once, and its signer (the certificate
 * registered to userid when given).
 */
public class DoChallenge extends VAServerFacade {
	/** Issued tokens and when they expire (milliseconds). */
	private static final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
	private static final SecureRandom random = new SecureRandom();

	protected void engineDoIt(User user, HttpServletRequest request) {
		if ("getdata".equals(prepare(user, request))) {
			String sValidTime = PyramidUtils.getStringArgument(request, "validtime", false);
			byte[] bToken = new byte[20];
			random.nextBytes(bToken);
			String sToken = HexUtils.encodeHexString(bToken).toUpperCase();
			tokens.put(sToken, System.currentTimeMillis()
					+ 60000L * (sValidTime.length() == 0 ? 5 : PyramidUtils.getIntegerArgument(request, "validtime", false)));
			error(0, null, new String[] { sToken }, null, Level.DEBUG);
			return;
		}
		String sAPID = PyramidUtils.getStringArgument(request, "apid", false);
		// FSVAFacade sends logmsg as Base64 of its UTF-8 text, naming no reqencfield
		if (request.getParameter("reqencfield") == null) {
			gsLogMsg = new String(toBytes(gsLogMsg, true), StandardCharsets.UTF_8);
		}
		gs_UserID = PyramidUtils.getStringArgument(request, "userid", false);
		giCode = VerifyPKCS7(PyramidUtils.getStringArgument(request, "signature", true), null);
		if (giCode == 0) {
			gs_SignedData = new String(gb_SignedContent, StandardCharsets.UTF_8);
			Long lExpiry = tokens.remove(gs_SignedData);
			if (lExpiry == null || lExpiry <= System.currentTimeMillis()) {
				giCode = ErrorCode.SERVER_RTN_CRTOKEN_EXPIRED;
				gsMessage = "Challenge-Response token expired or not issued.";
			}
		}
		if (giCode == 0) {
			giCode = CheckSigner(sAPID, new Date(), PyramidUtils.getIntegerArgument(request, "ku", false),
					PyramidUtils.getIntegerArgument(request, "icheck", false) | (gs_UserID.length() > 0 ? 4 : 0));
		}
		answer(sAPID, gs_SignedData, "AUTH", PyramidUtils.getStringArgument(request, "rtn", false));
	}
}
