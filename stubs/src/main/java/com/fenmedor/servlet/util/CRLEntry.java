// Stand-in for the maker's servlet utilities: a revoked serial, compared by its bytes.
package com.fenmedor.servlet.util;

import java.util.Arrays;

public class CRLEntry {
	private final byte[] serial;

	public CRLEntry(byte[] serial) {
		this.serial = serial;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CRLEntry && Arrays.equals(serial, ((CRLEntry) o).serial);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(serial);
	}
}
