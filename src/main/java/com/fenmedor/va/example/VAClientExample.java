package com.fenmedor.va.example;

import com.fenmedor.va.stub.FSVAFacade;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Logs in to a VA with FSVAFacade, asks for a challenge token and, when a certificate file is
 * given, has the VA parse it. Arguments: URL account password [certificate.pem]
 */
public class VAClientExample {
	public static void main(String[] args) throws Exception {
		FSVAFacade va = new FSVAFacade(args[1], args[2], args[0], "VAClientExample");
		System.out.println("login: " + va.FSVA_GetErrorCode() + " " + va.FSVA_GetErrorMsg());
		if (va.FSVA_GetErrorCode() != 0) {
			System.exit(1);
		}
		int code = va.FSVA_GetCRToken();
		System.out.println("getdata: " + code + " token=" + va.FSVA_GetCRToken_Value() + " " + va.FSVA_GetErrorMsg());
		if (args.length > 3) {
			code = va.FSVA_ParseCert(new String(Files.readAllBytes(Paths.get(args[3])), "UTF-8"));
			System.out.println("getcertinfo: " + code + " subject=" + va.FSVA_GetCert_Subject() + " serial="
					+ va.FSVA_GetCert_Serial() + " certhash=" + va.FSVA_GetCert_Finger() + " " + va.FSVA_GetErrorMsg());
		}
	}
}
