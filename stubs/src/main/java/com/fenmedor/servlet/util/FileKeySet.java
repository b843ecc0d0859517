// Stand-in for the maker's servlet utilities: a key set whose private key is a PEM text (PKCS#8,
// encrypted with the startup password or plain).
package com.fenmedor.servlet.util;

import com.fenmedor.crypto.FSCryptException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class FileKeySet extends AbstractKeySet {
	protected PrivateKey privateKey;

	public FileKeySet(int id, String name, int mode, String pri, String cert, String rootcertpem,
			String crlname, String ocspname, int state) {
		super(id, name, mode, pri, cert, rootcertpem, crlname, ocspname, state);
	}

	@Override
	public void prepareKeyHandle(String pass) throws FSCryptException, GeneralSecurityException {
		if (pripem != null && pripem.length() > 0) {
			prepareFileKeyHandle(pass, true);
		}
	}

	/** Reads the private key; encrypted tells that the PEM is an encrypted PKCS#8 key. */
	protected void prepareFileKeyHandle(String pass, boolean encrypted) throws FSCryptException, GeneralSecurityException {
		if (pripem == null || pripem.length() == 0) {
			throw new FSCryptException(66725, "No private key. KPNAME:" + name);
		}
		byte[] der = Base64.getMimeDecoder().decode(pripem.replaceAll("-----[A-Z ]+-----", ""));
		PKCS8EncodedKeySpec spec;
		if (encrypted) {
			EncryptedPrivateKeyInfo info;
			try {
				info = new EncryptedPrivateKeyInfo(der);
			} catch (java.io.IOException e) {
				throw new FSCryptException(66725, "Private key format error. KPNAME:" + name);
			}
			SecretKeyFactory skf = SecretKeyFactory.getInstance(info.getAlgName());
			spec = info.getKeySpec(skf.generateSecret(new PBEKeySpec(pass.toCharArray())));
		} else {
			spec = new PKCS8EncodedKeySpec(der);
		}
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
	}
}
