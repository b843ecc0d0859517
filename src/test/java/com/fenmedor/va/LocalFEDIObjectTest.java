/*
 * Checks that FEDIObject.verify accepts signed FEDI messages against either an X.509 certificate
 * or a FEDI certificate that carry the same public key, and rejects altered text.
 */
package com.fenmedor.va;

import static com.fenmedor.va.TestPki.*;
import static org.junit.Assert.*;

import com.fenmedor.va.fedi.FEDIObject;

import java.math.BigInteger;
import java.security.KeyPair;

import org.junit.Test;

public class LocalFEDIObjectTest {
	@Test
	public void verifiesMd5AndSha1WithX509OrFediSigner() throws Exception {
		KeyPair ca = keyPair(), user = keyPair();
		String x509 = pem(cert("CN=Shop,C=TW", user.getPublic(), caCert("CN=CA,C=TW", ca), ca.getPrivate(), BigInteger.TEN, days(-1), days(9)));
		String fedi = fediCert("2FB84A6", "CN=FEDICA", "CN=Shop", days(-1), days(9), user.getPublic(), ca.getPrivate());
		// The message built with 6 verifies against the X.509 certificate.
		assertTrue(new FEDIObject().verify(fediMessage("FINPAY", 6, "2FB84A6", user.getPrivate()), x509));
		String doc = fediMessage("FINPAY", 8, "2FB84A6", user.getPrivate());
		// The message built with 8 verifies against the FEDI certificate holding the same key.
		assertTrue(new FEDIObject().verify(doc, fedi));
		// Changing one character of the signed text must make verification fail.
		assertFalse(new FEDIObject().verify(doc.replace("sid2", "sid3"), fedi));
	}
}
