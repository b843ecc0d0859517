package com.fenmedor.va.hi;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;
import com.fenmedor.servlet.util.CrlSet;
import com.fenmedor.util.codec.Base64Utils;
import com.fenmedor.va.stub.ErrorCode;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * importcrl: a Base64 CRL (DER) becomes the CRL file of the CRL set named crlName, which rebuilds its
 * list from it; with isDelta 1 its serials are added to the list instead. An unknown name gives 5032, a
 * CRL that the CA of that set did not issue and sign 66552.
 */
public class DoImportCrlObject extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		String sName = PyramidUtils.getStringArgument(request, "crlName", true);
		String sCRL = PyramidUtils.getStringArgument(request, "base64CRL", true);
		boolean isDelta = PyramidUtils.getIntegerArgument(request, "isDelta", false) == 1;
		for (CrlSet cs : getVAContext().crlmngr.values()) {
			if (sName.equals(cs.getName())) {
				try {
					cs.importCRL(Base64Utils.decode(sCRL), isDelta);
				} catch (IllegalArgumentException e) {
					error(ErrorCode.SERVER_RTN_CRL_PARSE_ERROR, "CRL is not Base64. CRLNAME: " + sName, null, null, Level.WARN);
					return;
				} catch (FSCryptException e) {
					error(e.getCode(), e.getMessage(), null, null, Level.WARN);
					return;
				}
				error(0, (isDelta ? "Delta CRL added to " : "CRL imported in ") + sName, null, null, Level.INFO);
				return;
			}
		}
		error(5032, "CRL not found. CRLNAME: " + sName, null, null, Level.WARN);
	}
}
