/*
 * Wraps the start, commit and abort calls of a JcaHandler. Each step turns a
 * BaanConnectionException into a ResourceException that keeps the cause, and turns a non-zero
 * return value into a LocalTransactionException through check. TransactionCCI calls these steps
 * and notifies listeners only after a step returns normally.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.JcaHandler;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransactionException;

/**
 * Local transaction of one BDE manager on the backend. A return value other than 0 means the
 * backend refused the step.
 */
public class TransactionImpl {

	private final JcaHandler mBdeManager;

	public TransactionImpl(JcaHandler iBdeManager) {
		mBdeManager = iBdeManager;
	}

	public void begin() throws ResourceException {
		try {
			check("begin", mBdeManager.startLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Local transaction begin failed", e);
		}
	}

	public void commit() throws ResourceException {
		try {
			check("commit", mBdeManager.commitLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Local transaction commit failed", e);
		}
	}

	public void rollback() throws ResourceException {
		try {
			check("rollback", mBdeManager.abortLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Local transaction rollback failed", e);
		}
	}

	/**
	 * Zero passes, and any other value throws. For example, 3 on commit gives "Local transaction
	 * commit refused, return value: 3". LocalTransactionException extends ResourceException, so
	 * callers can catch both failures the same way.
	 */
	private static void check(String iStep, int iReturnValue) throws LocalTransactionException {
		if (iReturnValue != 0) {
			throw new LocalTransactionException("Local transaction " + iStep + " refused, return value: " + iReturnValue);
		}
	}
}
