/*
 * A FileKeySet whose key handle preparation is chosen by keypair mode.
 */
package com.fenmedor.va.util;

import com.fenmedor.crypto.FSCryptException;
import com.fenmedor.servlet.util.FileKeySet;

import java.security.GeneralSecurityException;

public class VAKeySet extends FileKeySet {
    public static final int KEYPAIR_MODE_FEDI_VERIFY = 45;

    public VAKeySet(int id, String name, int mode, String pri, String cert, 
            String rootcertpem, String crlname, String ocspname, int state) {
        super(id, name, mode, pri, cert, rootcertpem, crlname, ocspname, state);
    }

    @Override
    public void prepareKeyHandle(String pass) throws FSCryptException, GeneralSecurityException {
        // Modes 10 and 11 load the file key with the flag true and false respectively. Mode 11
        // then falls into the shared break with 41 to 43, which do nothing here, and any other
        // mode throws FSCryptException with code -1.
        switch (mode) {
            case 10:
                prepareFileKeyHandle(pass, true);
                break;
            case 11:
                prepareFileKeyHandle(pass, false);
            case 41:
            case 42:
            case 43:
                break;
            default:
                throw new FSCryptException(-1, "Unknown Keypair mode. KPMODE:" + mode);
        }
    }
}
