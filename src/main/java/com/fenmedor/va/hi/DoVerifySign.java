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
		boolean verifysign = "verifysign".equals(prepare(user, request));
		String apid = PyramidUtils.getStringArgument(request, "apid", false);
		String rtn = PyramidUtils.getStringArgument(request, "rtn", false);
		String data = PyramidUtils.getStringArgument(request, "data", false);
		boolean binary;
		if (verifysign) {
			binary = PyramidUtils.getIntegerArgument(request, "iBinary", false) == 1;
			// FSVAFacade sends the data and logmsg as Base64 of its UTF-8 text, naming no reqencfield
			if (request.getParameter("reqencfield") == null) {
				data = new String(toBytes(data, true), StandardCharsets.UTF_8);
				gsLogMsg = new String(toBytes(gsLogMsg, true), StandardCharsets.UTF_8);
			}
			gs_UserID = PyramidUtils.getStringArgument(request, "userid", false);
			gs_TransID = PyramidUtils.getStringArgument(request, "transid", false);
		} else {
			binary = "1".equals(request.getParameter("base64"));
			rtn = "true".equals(rtn) ? "subject,serial,cert,signeddata" : null;
		}
		giCode = VerifyPKCS7(PyramidUtils.getStringArgument(request, "signature", true),
				data.length() == 0 ? null : toBytes(data, binary));
		if (giCode == 0) {
			gs_SignedData = binary ? Base64Utils.encode(gb_SignedContent) : new String(gb_SignedContent, StandardCharsets.UTF_8);
			giCode = verifysign
					? CheckSigner(apid, getTimeArgument(request, "vtime"), PyramidUtils.getIntegerArgument(request, "ku", false),
							PyramidUtils.getIntegerArgument(request, "icheck", false))
					: CheckCertByFlags(request, PyramidUtils.getStringArgument(request, "keyset", false));
		}
		answer(apid, gs_SignedData, "PKCS7", rtn);
	}
}
