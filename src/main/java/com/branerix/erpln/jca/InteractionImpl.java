/*
 * Wraps one ConnectionImpl handle and forwards single-record execute calls to it. The
 * output-record variant always throws NotSupportedException, matching the input-only support in
 * the adapter metadata. Close, getWarnings and clearWarnings do nothing, so the interaction holds
 * no state beyond the handle.
 */
package com.branerix.erpln.jca;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * A CCI interaction on one connection handle; execute dispatches through the handle.
 */
public class InteractionImpl implements javax.resource.cci.Interaction {

	private final ConnectionImpl mConnection;

	public InteractionImpl(ConnectionImpl iConnection) {
		mConnection = iConnection;
	}

	/**
	 * There is nothing to release, because the interaction keeps only the handle and the caller
	 * closes that separately.
	 */
	public void close() throws ResourceException {
	}

	public Connection getConnection() {
		return mConnection;
	}

	public Record execute(InteractionSpec iInteractionSpec, Record iInput) throws ResourceException {
		return mConnection.execute(iInteractionSpec, iInput);
	}

	public boolean execute(InteractionSpec iInteractionSpec, Record iInput, Record iOutput) throws ResourceException {
		throw new NotSupportedException("execute with an output record is not supported");
	}

	public ResourceWarning getWarnings() throws ResourceException {
		return null;
	}

	public void clearWarnings() throws ResourceException {
	}
}
