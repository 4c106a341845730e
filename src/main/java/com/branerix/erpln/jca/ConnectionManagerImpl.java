package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * Implements the <b>ConnectionManager</b> interface, of which the allocateConnection(..)
 * method is called by an application server/resource adapter to connect to an underlying resource
 * manager, who in turn will try to register the resources with a transaction manager.
 *
 * <P>It is this class that handles pooling of managed connections.
 *
 */
public class ConnectionManagerImpl implements  javax.resource.spi.ConnectionManager,
                                               java.io.Serializable,
											   javax.resource.spi.ConnectionEventListener {

    /**
     * A managed connection moves between these lists: idle ones wait under a timer close task,
     * active ones have open handles or were just created.
     */
    private final ArrayList<ManagedConnectionImpl> mIdleConnections;
    private final ArrayList<ManagedConnectionImpl> mActiveConnections;
	private java.util.Timer mTimer;

	// helper class to synchronize thread waiting for a connection to become avialble
	//
	private static class ConnectionBucket {
	       private ConnectionImpl mConnection;
	       private final ConnectionRequestInfo mConfigSpec;
	       private ResourceException mException;
		   private boolean mRetry; 
	       
	       public ConnectionBucket(ConnectionRequestInfo configSpec) {
	           mConfigSpec = configSpec;
	       }

	       public synchronized ConnectionImpl getConnection() throws ResourceException {
	           // The loop guards against spurious wakeups. An interrupt does not end the wait.
	           while (mConnection == null && mException == null && !mRetry) {
	               try {
	                   wait();
	               } catch (InterruptedException e) {
	                   // TBD not sure it is ok to swallow this exception
	               }
	           }
	           if (mException != null) {
	                throw mException;
	           }  
	           // null here means the waiter was woken only to retry.
	           return mConnection;
	       }
	       
	       public synchronized void setConnection(ConnectionImpl connection) {
	           this.mConnection = connection;
	           notifyAll();
	       }

	       public synchronized void setException(ResourceException exception) {
	           this.mException = exception;
	           notifyAll();
	       }
	       
	       public ConnectionRequestInfo getConnectionSpec() {
	           return mConfigSpec;
	       }
	       
		   public synchronized boolean getRetry() {
			return mRetry;
		   }
	
		   public synchronized void setRetry(boolean retry) {
			mRetry = retry;
			notifyAll();
		   }
	
	       
	}
	// list for waiting threads who need to wait for a connection to become available
	//
    private final ArrayList<ConnectionBucket> mWaitQueue;
	
   
    private static org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger (ConnectionManagerImpl.class);

	/**
	 * Constructor. Creates the empty connection pools and wait queue.
	 *
	 */
	ConnectionManagerImpl () {
	    mIdleConnections = new ArrayList<ManagedConnectionImpl>();
	    mActiveConnections = new ArrayList<ManagedConnectionImpl>();
	    mWaitQueue = new ArrayList<ConnectionBucket>();
	}



	/**
	 * This method is called by an application server/resource adapter to connect to an
	 * underlying resource manager.
	 * An idle connection is re-used, an active connection is shared, a new
	 * ManagedConnection is created, or the calling thread waits for a connection to be closed.
	 *
	 * @param iManagedConnectionFactory   ManagedConnection factory
	 * @param iConnectionRequestInfo      ManagedConnection configuration
	 * @return      the opened Connection
	 * @throws ResourceException an error occurred while trying to establish the connection
	 */
	public java.lang.Object allocateConnection (javax.resource.spi.ManagedConnectionFactory iManagedConnectionFactory,
								     javax.resource.spi.ConnectionRequestInfo iConnectionRequestInfo) throws javax.resource.ResourceException {
		
		LOG.info("allocateConnection()");
		
		ConnectionBucket bucket;
		
		// A retry starts the whole allocation again, because the connection offered to this waiter
		// was no longer valid. The exception below is reached only when a bucket gives neither a
		// connection nor a retry.
		while (true) {
			bucket = doAllocateConnection(iManagedConnectionFactory, iConnectionRequestInfo);
			
			// This blocks outside the synchronized doAllocateConnection, so other threads can
			// close connections and wake this one meanwhile.
			ConnectionImpl connection = bucket.getConnection();
			
			if (connection != null) {
				return connection;
			} else {
				if (bucket.getRetry()) {
					continue;
				} else {
					break;
				}
			}
		}
		throw new ResourceException("Unexpected error in allocateConnection()");
	}
	
	private synchronized ConnectionBucket doAllocateConnection (javax.resource.spi.ManagedConnectionFactory iManagedConnectionFactory,
							     javax.resource.spi.ConnectionRequestInfo iConnectionRequestInfo) throws javax.resource.ResourceException {
			
		ManagedConnectionFactoryImpl factory;
		ManagedConnectionImpl managedConnection;
	       
		factory = (ManagedConnectionFactoryImpl) iManagedConnectionFactory;
		
		managedConnection = null;
		    
		// Request info of another type skips idle reuse, sharing and limits, and always gets a new
		// managed connection.
		if (iConnectionRequestInfo instanceof ConnectionSpecImpl) {
			
		    ConnectionSpecImpl connectionSpec = (ConnectionSpecImpl) iConnectionRequestInfo;
		    
			// go into the "idle" pool
			//
		    if (!mIdleConnections.isEmpty() && connectionSpec != null) {
		    	@SuppressWarnings("rawtypes")
		    	Iterator it = mIdleConnections.iterator();
		    	managedConnection = (ManagedConnectionImpl) factory.matchManagedConnections(it, null, connectionSpec);
		
		    	// if a matching one does exist
		    	// move it from the idle pool to the active pool 
		    	
		    	if (managedConnection != null) {
		    		LOG.info("Re-use connection from idle pool");
		    		// The timer task is cancelled before the connection leaves the idle pool.
		    		// deleteManagedConnectionAfterTimer also checks idle membership, in case the
		    		// task is already running.
		    		TimerCloseTask task =  managedConnection.getCloseTask();
		    		task.cancel();
		    		mIdleConnections.remove(managedConnection);
		    		mActiveConnections.add(managedConnection);
		    	}
		    }
		    
		    // Check if a currently active connection can be shared
		    //
		    // note: 
		    // Leading zero max connection avoids connection sharing
		    // Leading zero max threads implies no thread may be put into queue while waiting for released connection
		    //
		    
		    if (managedConnection == null
		    	&& connectionSpec.getMaxConnections() > 0 
		    	&& !mActiveConnections.isEmpty())
		    {
		    
		    	if (connectionSpec.getMaxReferences() > 0) {
		    	
		    		// this call always obeys the limits of the maximum number of shared references per connection
		    		//
		    		managedConnection = getSharedConnection(connectionSpec);
		    		
		    		if (managedConnection != null) {
		    			LOG.info("Share with active connection");
		    		}
		    		
		    	} else {
		    	
		    		// check if maximum number of connections is reached
		    		//
		    		
		    		int count = getMatchingActiveConnections(connectionSpec);
		    		
		    		if (count >= connectionSpec.getMaxConnections()) {	
		    			// With maxThreads 0 the caller fails at once instead of waiting.
		    			if (connectionSpec.getMaxThreads() > 0) {
		    				ConnectionBucket bucket = queueBucket(connectionSpec);
		    				LOG.info("Queue thread, wait for closed connection");	
		    				return bucket;
		    			} else {
		    				throw new ResourceException ("Maximum number of connections reached while sharing not allowed");
		    			}
		    		}
		    	}
		    }
		}

			
		if (managedConnection == null) {

			LOG.info("Allocate a new connection");
			// Registering makes this connection's close and error events reach this manager.
			managedConnection = (ManagedConnectionImpl) iManagedConnectionFactory.createManagedConnection (null, iConnectionRequestInfo);
			// Necessary to send the Close Connection Event
			managedConnection.addConnectionEventListener (this);
			// last used connections end in the active slot
			//
			mActiveConnections.add(managedConnection);
			
		}
		
		// this is the go-ahead to the calling application
		//
			
		ConnectionBucket bucket = new ConnectionBucket(iConnectionRequestInfo);
		// The handle is taken while the pool lock is held, so no close event can interleave with
		// it.
		ConnectionImpl connection = managedConnection.getConnection (null, iConnectionRequestInfo);
		bucket.setConnection(connection);
			
		return bucket;
	}

	/**
	 * Picks the valid matching active connection with the fewest open handles; ties keep the first
	 * in list order. Once maxConnections is reached, it is shared even beyond maxReferences. Below
	 * that, it is shared only under maxReferences, otherwise null leads to a new connection.
	 * Example with maxConnections 2 and maxReferences 3: one connection with 3 handles gives null,
	 * but two connections with 3 and 4 handles return the one with 3.
	 */
	private ManagedConnectionImpl getSharedConnection(ConnectionSpecImpl iConnectionSpec) {
		
		ManagedConnectionImpl foundConnection  = null;
		ManagedConnectionImpl candidateConnection = null;
		int count = 0;
		int minReferenceCount = Integer.MAX_VALUE;
		
		int maxReferences = iConnectionSpec.getMaxReferences();
		
		// Checked only when assertions are enabled.
		assert(maxReferences > 0);
		
		for (ManagedConnectionImpl managedConnection:mActiveConnections) {
			
			ConnectionSpecImpl currentSpec = managedConnection.getConnectionSpec();
			
			if (currentSpec.equals(iConnectionSpec) && managedConnection.isValid()) {
			
				// count all candidates
				//
				count += 1;
				
				// want the reference count to be as sparse as possible
				//
				if (managedConnection.getNumOpenConnections() < minReferenceCount) {
					candidateConnection = managedConnection;
					minReferenceCount = managedConnection.getNumOpenConnections();
				}
			}	
		}

		if (count > 0) {
			if (count >= iConnectionSpec.getMaxConnections()) {
				foundConnection = candidateConnection;
			} else {
				if (minReferenceCount < maxReferences) {
					foundConnection = candidateConnection;
				}
			}
		}
				
		return foundConnection;
	}
	
	private int getMatchingActiveConnections(ConnectionSpecImpl iConnectionSpec) {
		
		int count = 0;
		
		for (ManagedConnectionImpl managedConnection:mActiveConnections) {
			
			ConnectionSpecImpl currentSpec = managedConnection.getConnectionSpec();
			
			if (currentSpec.equals(iConnectionSpec) && managedConnection.isValid()) {
			
				// count all matches
				//
				count += 1;	
			}
		}

		return count;
	}

	private ConnectionBucket queueBucket(ConnectionSpecImpl connectionSpec) throws ResourceException {
        int count = 0;
        // The thread limit counts waiters per equal spec. With maxThreads 2 and two waiting, a
        // third caller gets an exception.
        for (ConnectionBucket bucket:mWaitQueue) {
            if (bucket.getConnectionSpec().equals(connectionSpec)) {
                count++;
            }
        }
        if (count >= connectionSpec.getMaxThreads()) {
            throw new ResourceException ("Maximum number of connections reached, sharing not allowed and maximum number of threads queued.");
        } else {
        	ConnectionBucket bucket = new ConnectionBucket(connectionSpec);
        	mWaitQueue.add(bucket);
        	return bucket;
        }
	}
	


	/**
	 * Destroy the pool instances.
	 */
	public synchronized void destroy  () {

		LOG.info("destroy()");

		// Cancelling the timer drops all pending idle close tasks. A later idle store creates a
		// new timer.
		if ( mTimer != null ) {
				mTimer.cancel();
				mTimer = null;
		}
		
		destroyPool(mIdleConnections);
		destroyPool(mActiveConnections);
		
		// Waiting threads are woken with an exception instead of being left blocked.
		for (ConnectionBucket bucket:mWaitQueue) {
			ResourceException exception = new ResourceException("Cleanup");
			bucket.setException(exception);
		}
		
		mWaitQueue.clear();

	}

	private void destroyPool(ArrayList<ManagedConnectionImpl> iPool) {
		
		// A copy is walked: closing the open handles of a destroyed connection removes it from
		// the pool through connectionClosed.
		for (ManagedConnectionImpl managedConnection:new ArrayList<ManagedConnectionImpl>(iPool)) {
			
			try {
				managedConnection.destroy();
				LOG.debug(LogUtils.logSanitize("Managed Connection destroyed:" + managedConnection.toString()));
			} catch (ResourceException e) {
				LOG.error (LogUtils.logSanitize("Failed destroying connection. " + e.getMessage ()), e);
			}
		}	
		// Connections whose destroy failed are removed from the pool as well.
		iPool.clear();
	}



	/**
	 * Handles a closed connection handle: the managed connection is handed to a waiting
	 * thread, stored in the idle pool or destroyed once no handle is open anymore.
	 *
	 * @param iEvent   Connection Event object
	 */
	public synchronized void connectionClosed  (javax.resource.spi.ConnectionEvent iEvent) {

		LOG.info("connectionClosed()");

		ManagedConnectionImpl managedConnection = (ManagedConnectionImpl) iEvent.getSource ();
		ConnectionSpecImpl connectionSpec = managedConnection.getConnectionSpec ();
		ConnectionImpl connection = (ConnectionImpl) iEvent.getConnectionHandle();
		
		// only proceed if no shared connection is still active
		// 
		managedConnection.cleanup(connection);
		if (managedConnection.getNumOpenConnections() <= 0) {
			
			boolean assignedToWaitingThread = false;
			
			// no care for sharing
			//
			if (connectionSpec.getMaxConnections() > 0 && connectionSpec.getMaxReferences() == 0 && connectionSpec.getMaxThreads() >0) {
				assignedToWaitingThread = assignToWaitingThread (managedConnection);
			}
			
			if (!assignedToWaitingThread) {
				
				// put closed connection from active connection pool into idle pool
				//
				mActiveConnections.remove (managedConnection);

				// This creates a timer
				// after a specified period the connect is killed.
				if (connectionSpec.getTimerDelay () > 0) {

					LOG.debug("Store in idle pool");
					// in the idle connections queue the unused connections are chosen first
					//
					mIdleConnections.add(0, managedConnection);
					managedConnection.createCloseTask (this);
					
					if (mTimer == null) {
						// A daemon timer, created lazily and shared by all idle connections, so it
						// does not keep the JVM running.
						mTimer = new java.util.Timer ("IdlePoolTimer", true);
					}
					
					// The delay is in seconds; for example, timerDelay 30 schedules the close
					// after 30000 ms.
					mTimer.schedule (managedConnection.getCloseTask (), 1000 * connectionSpec.getTimerDelay ());

				} else {
					// With no positive delay there is no idle pooling, and the connection is
					// destroyed at once.
					try {
						managedConnection.destroy ();
					} catch (ResourceException e) {
						LOG.error (LogUtils.logSanitize("Failed to destroy the ManagedConnection: " 
								+ e.getMessage ()),	e);
					}
				}
			}
		}
	}
	
	private boolean assignToWaitingThread(ManagedConnectionImpl managedConnection) {
		ConnectionSpecImpl spec = managedConnection.getConnectionSpec();
		ConnectionBucket foundBucket = null;
		boolean retval = false;
		boolean retry;
		
		// The first matching waiter in queue order is served.
		for (ConnectionBucket bucket : mWaitQueue) {
			if (spec.equals(bucket.getConnectionSpec())) {
				foundBucket = bucket;
				break;
			}
		}
			
		if (foundBucket != null) {
				
			retry = false;
			// The bucket leaves the queue before the attempt, so a waiter is never served twice.
			// On failure it retries, and false makes the caller pool or destroy the connection.
			mWaitQueue.remove(foundBucket);
				
			try {
				if (managedConnection.isValid()) {
					LOG.info("Assign closed connection to waiting thread");	
					foundBucket.setConnection(managedConnection.getConnection(null, spec));
					retval = true;
				} else {
					retry = true;
				}
			} catch (ResourceException e) {
				retry = true;
			}
			
			if (retry) {
				LOG.info("Awake waiting thread to retry in allocateConnection");
				foundBucket.setRetry(true);
			}
		}	
		return retval;
	}
		


	/**
	 * This method is invokend by the IdlePoolTimer, it deletes
	 * the required ManagedConnectionImpl after a timeout by destroying
	 * the pysical connection, all references to the ManagedConnectionImpl
	 * after the timeout will be invalid
	 *
	 */
	public synchronized void deleteManagedConnectionAfterTimer (ManagedConnectionImpl iManagedConnection) {

		// delete the ManagedConnectionImpl only if is is still in the 'mIdleConnections' slot
		LOG.debug("Timer expired: destroy managed connection");
		// The timer task may fire after the connection was reused. Only a connection still idle is
		// destroyed.
		if (mIdleConnections.contains(iManagedConnection))	{
			
			try	{
				iManagedConnection.destroy ();
			} catch (javax.resource.ResourceException e) {
				LOG.error (LogUtils.logSanitize(e.getMessage ()), e);
			}

			mIdleConnections.remove(iManagedConnection);
			LOG.debug("removed managedConnection from the Idle connection pool because timer expired");
		}
	}



	/**
	 * Handles a connection error: either only the failing connection handle is removed,
	 * or the whole managed connection is destroyed and purged from the pools.
	 *
	 * @param iEvent   Connection Event
	 */
	public synchronized void connectionErrorOccurred  (javax.resource.spi.ConnectionEvent iEvent) {

		LOG.info("connectionErrorOccurred()");

		ManagedConnectionImpl managedConnection = (ManagedConnectionImpl) iEvent.getSource();
		// The cast relies on error events carrying a BaanConnectionException, as
		// handleConnectionException sends.
		BaanConnectionException connectException = (BaanConnectionException) iEvent.getException();

		// cleanup managed connection
		//
		int reason = connectException.getReason();
		// With reason 6 and a still valid managed connection, only the failing handle is dropped
		// and the managed connection stays in its pool. Any other case destroys it entirely.
		if ( 6 == reason && managedConnection.isValid()) {
			LOG.info(LogUtils.logSanitize("connectionError reason = '" + reason + "', Communication Error caused by BdeHandler"));
			// just remove the invalid connection
			//
			ConnectionImpl connection = (ConnectionImpl) iEvent.getConnectionHandle();
			managedConnection.removeConnection(connection);
			// Closes the handle if still open, then closes and drops its JcaHandler.
			connection.invalidate();
		} else {
			LOG.info(LogUtils.logSanitize("connectionError reason = '" + reason + "', Communication Error caused by Bshell"));
			// the Bdehandler is defunct too... nuke the managed connection
			try {
				managedConnection.destroy ();
			} catch (ResourceException e) {
				LOG.error (LogUtils.logSanitize("Failed to destroy the ManagedConnection: " + e.getMessage ()), e);
			}
	
			// and purge the managed connection from the pending queues
			//
			mActiveConnections.remove(managedConnection);
			// A close task exists only if the connection was ever idle. Cancelling it keeps the
			// timer from touching a destroyed connection.
			TimerCloseTask task = managedConnection.getCloseTask();
			if (task != null) 
				task.cancel();
			mIdleConnections.remove (managedConnection);
	
			LOG.info("removed managedConnection from the connection pool because error occurred");
	
		}
	}



	/**
	 * Local transaction events are not used.
	 *
	 * @param iEvent     Connection Event
	 */
	public void localTransactionCommitted (javax.resource.spi.ConnectionEvent iEvent)	{
		// Nothing needs to be done at this point
	}



	/**
	 * Local transaction events are not used.
	 *
	 * @param iEvent   Connection Event
	 */
	public void localTransactionRolledback (javax.resource.spi.ConnectionEvent iEvent) {
		// Nothing needs to be done at this point
	}



	/**
	 * Local transaction events are not used.
	 *
	 * @param iEvent   Connection Event
	 */
	public void localTransactionStarted (javax.resource.spi.ConnectionEvent iEvent) {
		// Nothing needs to be done at this point
	}

}
