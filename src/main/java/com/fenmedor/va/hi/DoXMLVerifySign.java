package com.fenmedor.va.hi;

import com.fenmedor.crypto.SignatureMgr;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;

import javax.servlet.http.HttpServletRequest;

/**
 * xmlverifysign: the XML signature sigid (the first when empty) in xmlsig, external references checked by the
 * digests xmlref gives (url,Base64 digest pairs joined by "|"), then its signer's checks (type: 1 CRL, 4 user).
 */
public class DoXMLVerifySign extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		String sAPID = PyramidUtils.getStringArgument(request, "apid", false);
		String sXMLSig = PyramidUtils.getStringArgument(request, "xmlsig", true);
		gs_UserID = PyramidUtils.getStringArgument(request, "username", false);
		gs_TransID = PyramidUtils.getStringArgument(request, "transid", false);
		SignatureMgr sigmgr = new SignatureMgr();
		for (String sRef : PyramidUtils.getStringArgument(request, "xmlref", false).split("\\|")) {
			int iComma = sRef.lastIndexOf(',');
			if (iComma > 0) {
				sigmgr.setExtReference(sRef.substring(0, iComma), toBytes(sRef.substring(iComma + 1), true));
			}
		}
		giCode = sigmgr.xmlVerifySignature(sXMLSig, PyramidUtils.getStringArgument(request, "sigid", false), 0, 0);
		gsMessage = "XML signature verification failed.";
		if (giCode == 0) {
			giCode = ParseCert(sigmgr.getSignerCertificate(0));
		}
		if (giCode == 0) {
			giCode = CheckSigner(sAPID, getTimeArgument(request, "vtime"), 0, PyramidUtils.getIntegerArgument(request, "type", false));
		}
		answer(sAPID, sXMLSig, "XML", PyramidUtils.getStringArgument(request, "rtn", false));
	}
}
