package com.fenmedor.va.hi;

import com.fenmedor.pyramid.PyramidUtils;
import com.fenmedor.pyramid.User;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 * p1verifysign: a PKCS#1 signature (Base64) over data with the certificate given, then its signer's checks.
 * FSVAFacade sends the data as Base64: of its UTF-8 text, or (iBinary 1) of the bytes.
 * It sends logmsg as Base64 of its UTF-8 text.
 */
public class DoP1VerifySign extends VAServerFacade {

	protected void engineDoIt(User user, HttpServletRequest request) {
		prepare(user, request);
		String sAPID = PyramidUtils.getStringArgument(request, "apid", false);
		String sData = PyramidUtils.getStringArgument(request, "data", true);
		byte[] bData = toBytes(sData, true);
		gsLogMsg = new String(toBytes(gsLogMsg, true), StandardCharsets.UTF_8);
		byte[] bSignature = toBytes(PyramidUtils.getStringArgument(request, "signature", true), true);
		gs_UserID = PyramidUtils.getStringArgument(request, "userid", false);
		gs_TransID = PyramidUtils.getStringArgument(request, "transid", false);
		gs_SignedData = PyramidUtils.getIntegerArgument(request, "iBinary", false) > 0 ? sData
				: new String(bData, StandardCharsets.UTF_8);
		giCode = ParseCert(PyramidUtils.getStringArgument(request, "cert", true));
		if (giCode == 0 && !verify(bSignature, bData)) {
			giCode = 5036;
			gsMessage = "Invalid signature.";
		}
		if (giCode == 0) {
			giCode = CheckSigner(sAPID, getTimeArgument(request, "vtime"), 0, 0);
		}
		answer(sAPID, gs_SignedData, "PKCS1", PyramidUtils.getStringArgument(request, "rtn", false));
	}

	/** The signature opened with the certificate's key holds the digest of data, by the algorithm it names. */
	private boolean verify(byte[] signature, byte[] data) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, gCertX509.getPublicKey());
			DigestInfo info = DigestInfo.getInstance(rsa.doFinal(signature));
			DigestCalculator md = new BcDigestCalculatorProvider().get(info.getAlgorithmId());
			md.getOutputStream().write(data);
			return Arrays.equals(md.getDigest(), info.getDigest());
		} catch (Exception e) {
			logger.debug("PKCS1 signature check failed", e);
			return false;
		}
	}
}
