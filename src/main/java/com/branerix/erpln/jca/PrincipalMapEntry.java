package com.branerix.erpln.jca;

/**
 * The ERP user and password that one caller's user maps to on one backend.
 */
public class PrincipalMapEntry {

	private final String mUser;
	private final String mPassword;

	public PrincipalMapEntry(String iUser, String iPassword) {
		mUser = iUser;
		mPassword = iPassword;
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}
}
