package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.util.codec.Base64Utils;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * PKCS#7 signature verification: verifysign (FSVAFacade, VAFacade.FSVA_VerifySign: attached, or over the data given,
 * iBinary, vtime, userid, icheck, ku) and verify / verifyex (VAFacade: the key sets named, flags, ku, time).
 */
public class DoVerifySign extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		boolean isVerifySign = "verifysign".equals(prepare(user, request));
		String sAPID = PyramidUtils.getStringArgument(request, "apid", false);
		String sRtn = PyramidUtils.getStringArgument(request, "rtn", false);
		String sData = PyramidUtils.getStringArgument(request, "data", false);
		int iBinary;
		if (isVerifySign) {
			iBinary = PyramidUtils.getIntegerArgument(request, "iBinary", false);
			// FSVAFacade sends the data and logmsg as Base64 of its UTF-8 text, naming no reqencfield
			if (request.getParameter("reqencfield") == null) {
				sData = new String(toBytes(sData, true), StandardCharsets.UTF_8);
				gsLogMsg = new String(toBytes(gsLogMsg, true), StandardCharsets.UTF_8);
			}
			gs_UserID = PyramidUtils.getStringArgument(request, "userid", false);
			gs_TransID = PyramidUtils.getStringArgument(request, "transid", false);
		} else {
			iBinary = "1".equals(request.getParameter("base64")) ? 1 : 0;
			sRtn = "true".equals(sRtn) ? "subject,serial,cert,signeddata" : "";
		}
		giCode = VerifyPKCS7(PyramidUtils.getStringArgument(request, "signature", true),
				sData.length() == 0 ? null : toBytes(sData, iBinary == 1));
		if (giCode == 0) {
			gs_SignedData = iBinary == 1 ? Base64Utils.encode(gb_SignedContent) : new String(gb_SignedContent, StandardCharsets.UTF_8);
			giCode = isVerifySign
					? CheckSigner(sAPID, getTimeArgument(request, "vtime"), PyramidUtils.getIntegerArgument(request, "ku", false),
							PyramidUtils.getIntegerArgument(request, "icheck", false))
					: CheckCertByFlags(request, PyramidUtils.getStringArgument(request, "keyset", false));
		}
		answer(sAPID, gs_SignedData, "PKCS7", sRtn);
	}
}
