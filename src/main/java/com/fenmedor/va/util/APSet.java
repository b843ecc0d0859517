package com.fenmedor.va.util;

/**
 * The AP settings of one account: whether FEDI certificates are fetched from the RA, whether the
 * signer must be a registered user, whether verifications are logged and CRLs always checked.
 */
public class APSet {
	public boolean isCheckRA;
	private boolean validUser;
	private boolean saveTransLog;
	private boolean checkCRL;

	public APSet() {
	}

	public APSet(boolean isCheckRA, boolean isValidUser, boolean isSaveTransLog, boolean isCheckCRL) {
		this.isCheckRA = isCheckRA;
		this.validUser = isValidUser;
		this.saveTransLog = isSaveTransLog;
		this.checkCRL = isCheckCRL;
	}

	public boolean isValidUser() {
		return validUser;
	}

	public boolean isSaveTransLog() {
		return saveTransLog;
	}

	public boolean isCheckCRL() {
		return checkCRL;
	}
}
