// Stand-in for the maker's io library: whole-file reads. Hands on to java.nio.file.
package com.fenmedor.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {
	public static byte[] readFileToByteArray(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** Decoded in the platform charset. */
	public static String readFileToString(String path) throws IOException {
		return new String(readFileToByteArray(path));
	}
}
