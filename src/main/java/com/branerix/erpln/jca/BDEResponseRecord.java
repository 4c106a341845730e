package com.branerix.erpln.jca;

/**
 * The XML response of a BDE dispatch and its return value.
 */
public class BDEResponseRecord extends BDERecord {

	private static final long serialVersionUID = 1L;

	private byte[] mResponse;
	private int mReturnValue;

	public byte[] getResponse() {
		return mResponse;
	}

	public void setResponse(byte[] iResponse) {
		mResponse = iResponse;
	}

	public int getReturnValue() {
		return mReturnValue;
	}

	public void setReturnValue(int iReturnValue) {
		mReturnValue = iReturnValue;
	}
}
