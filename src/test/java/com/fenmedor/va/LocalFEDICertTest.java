/*
 * Checks that FSParseFEDICert reads the subject, issuer, serial, validity and hash from a FEDI
 * certificate made by TestPki.fediCert. It also checks that FEDICertSet refuses an X.509
 * certificate.
 */
package com.fenmedor.va;

import static com.fenmedor.va.TestPki.*;
import static org.junit.Assert.*;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.jpki.util.PEMReader;
import com.fenmedor.va.fedi.FEDICertSet;
import com.fenmedor.va.fedi.FSParseFEDICert;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class LocalFEDICertTest {
	@Test
	public void parsesFediCertAndRefusesX509AsFediCertSet() throws Exception {
		KeyPair ca = keyPair();
		Date from = days(-1), to = days(30);
		String pem = fediCert("2FB84A6", "CN=FEDICA, O=Bank, C=TW", "CN=Shop, O=Shop Co, C=TW", from, to, keyPair().getPublic(), ca.getPrivate());
		FSParseFEDICert p = new FSParseFEDICert(pem);
		assertEquals("CN=Shop, O=Shop Co, C=TW", p.subject);
		assertEquals("CN=FEDICA, O=Bank, C=TW", p.issuer);
		// The hex serial 2FB84A6 is reported in decimal: 2FB84A6 is 50037926.
		assertEquals("50037926", p.serial);
		// FFFFFFFF gives 4294967295, above Integer.MAX_VALUE (2147483647), so the serial is not
		// read as a signed int.
		assertEquals("4294967295", new FSParseFEDICert(fediCert("FFFFFFFF", "CN=FEDICA, O=Bank, C=TW", "CN=Shop, O=Shop Co, C=TW", from, to,
				keyPair().getPublic(), ca.getPrivate())).serial); // past the int range
		// Dates are compared as yyyyMMddHHmmss plus a zone offset in the default time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
		assertEquals(f.format(from), p.notbefore);
		assertEquals(f.format(to), p.notafter);
		// certhash is the upper-case hex SHA-1 of the first element of the outer sequence, the
		// signed body, not of the whole certificate.
		byte[] one = ASN1Sequence.getInstance(new PEMReader(pem).getEncoded()).getObjectAt(0).toASN1Primitive().getEncoded();
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(one)).toUpperCase(), p.certhash);

		try { // an X.509 certificate is no FEDI certificate
			// Giving an X.509 PEM where a FEDI certificate is expected throws FSCryptException
			// with code 66520.
			new FEDICertSet(2, "x509", 0, 0, "CA", from, to, pem(caCert("CN=CA", ca)), "");
			fail();
		} catch (FSCryptException e) {
			assertEquals(66520, e.getCode());
		}
	}
}
