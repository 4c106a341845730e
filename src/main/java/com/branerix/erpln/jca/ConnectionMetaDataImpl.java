package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.EISMetaData;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * What the backend reported about itself, for the container and for the CCI caller.
 */
public class ConnectionMetaDataImpl implements ManagedConnectionMetaData, ConnectionMetaData {

	private final EISMetaData mEISMetaData;

	public ConnectionMetaDataImpl(EISMetaData iEISMetaData) {
		mEISMetaData = iEISMetaData;
	}

	public String getEISProductName() throws ResourceException {
		return mEISMetaData.getEISProductName();
	}

	public String getEISProductVersion() throws ResourceException {
		return mEISMetaData.getEISProductVersion();
	}

	/**
	 * 0: the backend sets no limit that is known here.
	 */
	public int getMaxConnections() throws ResourceException {
		return 0;
	}

	public String getUserName() throws ResourceException {
		return mEISMetaData.getEISUserName();
	}
}
