package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

/**
 * Certificates on the server: getcertinfo (parse), validatecert (FSVAFacade: the issuer, validity at the time, key
 * usage, the CRL when the AP checks it) and verifycert (VAFacade: the checks the flags ask).
 */
public class DoCertificate extends VAServerFacade {
	/** Card type, responsible person's ID, personal ID, card rank. */
	static final String[] CARD_OIDS = { "2.16.886.1.100.2.1", "2.16.886.1.100.2.51", "2.16.886.1.100.2.101",
			"2.16.886.1.100.2.2" };

	protected void engineDoIt(User user, HttpServletRequest request) {
		String sOperation = prepare(user, request);
		String sRtn = PyramidUtils.getStringArgument(request, "rtn", false);
		if ("getcertinfo".equals(sOperation)) {
			giCode = ParseCert(PyramidUtils.getStringArgument(request, "cert", true));
			error(giCode, gsMessage, giCode == 0 ? certInfo() : null, null, giCode == 0 ? Level.DEBUG : Level.WARN);
			return;
		} else if ("verifycert".equals(sOperation)) {
			giCode = ParseCert(PyramidUtils.getStringArgument(request, "certificate", true));
			if (giCode == 0) {
				giCode = CheckCertByFlags(request, null);
			}
			sRtn = "true".equals(sRtn) ? "subject,serial,cert" : "";
		} else {
			giCode = ParseCert(PyramidUtils.getStringArgument(request, "cert", true));
			if (giCode == 0) {
				giCode = CheckCert(null, getTimeArgument(request, "time"), PyramidUtils.getIntegerArgument(request, "ku", false),
						true, false);
			}
		}
		error(giCode, giCode == 0 ? null : gsMessage, prepareReturnMsg(sRtn), null, giCode == 0 ? Level.DEBUG : Level.WARN);
	}

	/** serial, issuer, notbefore, notafter, subject, certhash, key usage, then name=value for each card field. */
	private String[] certInfo() {
		ArrayList<String> fields = new ArrayList<String>(Arrays.asList(gs_Serial, gs_Issuer, gs_Notbefore, gs_Notafter,
				gs_Subject, gs_CertHash, Integer.toString(gCertInfo.keyusage)));
		for (String oid : CARD_OIDS) {
			String value = gCertInfo.getExtraValue(oid);
			if (value != null) {
				fields.add(oid + "=" + value);
			}
		}
		return fields.toArray(new String[fields.size()]);
	}
}
