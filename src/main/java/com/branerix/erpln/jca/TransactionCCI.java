package com.branerix.erpln.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

/**
 * The CCI local transaction of a connection handle. Each step runs on the shared TransactionImpl
 * and is then reported to the managed connection's listeners.
 */
public class TransactionCCI implements javax.resource.cci.LocalTransaction {

	private final ManagedConnectionImpl mManagedConnection;
	private final TransactionImpl mTransaction;

	public TransactionCCI(ManagedConnectionImpl iManagedConnection, TransactionImpl iTransaction) {
		mManagedConnection = iManagedConnection;
		mTransaction = iTransaction;
	}

	public void begin() throws ResourceException {
		mTransaction.begin();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, null, null);
	}

	public void commit() throws ResourceException {
		mTransaction.commit();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, null, null);
	}

	public void rollback() throws ResourceException {
		mTransaction.rollback();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, null, null);
	}
}
