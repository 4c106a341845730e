package com.branerix.erpln.jca;

/**
 * The XML request of a BDE dispatch.
 */
public class BDERequestRecord extends BDERecord {

	private static final long serialVersionUID = 1L;

	private byte[] mData;

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] iData) {
		mData = iData;
	}
}
