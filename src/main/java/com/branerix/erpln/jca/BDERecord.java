/*
 * Holds the CCI record name and short description that the request and response records share.
 * Clone is made public and does a shallow Object.clone, so a clone shares its subclass's byte
 * arrays with the original.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.Record;

/**
 * Name and description of the BDE request and response records.
 */
abstract class BDERecord implements Record {

	private static final long serialVersionUID = 1L;

	private String mRecordName;
	private String mRecordShortDescription;

	public String getRecordName() {
		return mRecordName;
	}

	public void setRecordName(String iName) {
		mRecordName = iName;
	}

	public String getRecordShortDescription() {
		return mRecordShortDescription;
	}

	public void setRecordShortDescription(String iDescription) {
		mRecordShortDescription = iDescription;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
