/*
 * Pairs a connection manager with one managed connection, so that a java.util.Timer can call the
 * manager's deleteManagedConnectionAfterTimer for that connection.
 */
package com.branerix.erpln.jca;

import java.util.TimerTask;

/**
 * Destroys an idle managed connection once its idle time has passed.
 */
public class TimerCloseTask extends TimerTask {

	private final ConnectionManagerImpl mConnectionManager;
	private final ManagedConnectionImpl mManagedConnection;

	public TimerCloseTask(ConnectionManagerImpl iConnectionManager, ManagedConnectionImpl iManagedConnection) {
		mConnectionManager = iConnectionManager;
		mManagedConnection = iManagedConnection;
	}

	@Override
	public void run() {
		// Runs on the timer's thread, not on the thread that scheduled the task.
		mConnectionManager.deleteManagedConnectionAfterTimer(mManagedConnection);
	}
}
