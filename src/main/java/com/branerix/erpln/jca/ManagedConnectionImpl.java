package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.JcaHandler;
import com.branerix.erpln.protocol.SessionLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

/**
 * Implements a simple interface for connecting to an ERPLN backend system
 * using BDE manager processes and GET and PUT object requests.
 *
 * Implements the ManagedConnection interface.
 *
 * @see javax.resource.spi.ManagedConnection
 * @see ConnectionFactoryImpl
 * @see ConnectionSpecImpl
 * @see ManagedConnectionImpl
 */
public class ManagedConnectionImpl implements ManagedConnection {

    private ManagedConnectionFactoryImpl mManagedConnectionFactory;

    private ConnectionSpecImpl mConfigSpec;

    private ActivationSpec mActivationSpec;

    /**
     * Handles given out by getConnection, open or closed; closed ones remain here for reuse until
     * cleanup or removeConnection takes them out.
     */
    private HashSet<ConnectionImpl> mConnectionSet;

    private PrintWriter mPrintWriter;

    private ArrayList<ConnectionEventListener> mListeners = new ArrayList<ConnectionEventListener>();

    private SessionLayer mSession;

    private static final String PUBLISHER_META_TAG = "publishingInfo";

    private TimerCloseTask mTask;

    /** Logging instance based on Log4J (Apache software)*/
    private static Logger LOG = Logger.getLogger(ManagedConnectionImpl.class);

    /**
     * Fixed at construction; in listen mode no BDE manager is requested and handles are never
     * reused.
     */
    private boolean mListenMode;


    /**
     * Constructor
     */
    public ManagedConnectionImpl(ManagedConnectionFactoryImpl managedConnectionFactory, ConnectionSpecImpl configSpec, SessionLayer aSession) {
        // configSpec must not be null, because the listen-mode test reads it.
        LOG.debug("ManagedConnectionImpl(ManagedConnectionFactoryImpl,ConnectionSpecImpl,SessionLayer)");

        mManagedConnectionFactory = managedConnectionFactory;
        mConfigSpec = configSpec;
        mConnectionSet = new HashSet<ConnectionImpl>();
	mSession = aSession;
	// Connection method 4 is the listening mode
	mListenMode = configSpec.getConnectionMethod() == 4;
    }// ManagedConnectionImpl()


    /**
     * <p>Creates a new connection handle for the underlying physical connection represented by
     * the ManagedConnection instance.</p>
     *
     * @return Connection instance
     */
    public ConnectionImpl getConnection(Subject subject, ConnectionRequestInfo cri)
			throws ResourceException {
        // Outside listen mode cri must be a ConnectionSpecImpl. In listen mode cri is not read,
        // company stays -1, and each call adds a new handle without a BDE manager.
        LOG.debug("getConnection(Subject,ConnectionRequestInfo)");
	ConnectionImpl con = null;
	JcaHandler bdeManager = null;
	int company = -1;

	// Invoke BDEManager if not in listening mode
	if (!mListenMode) {
	    // Company is part of ConnectionSpec
	    company = ((ConnectionSpecImpl)cri).getBdeManagerCompany();

	    // Look for a closed connection for the same Company
	    con = findClosedConnection(company);
	    // A reused handle keeps its BDE manager; a new manager is started only when no closed
	    // handle for that company exists.
	    if (con == null) {
	        try {
	            // If no closed connection was found, invoke a new BDE manager
		        bdeManager = mSession.getBdeManager(company);
	        } catch(BaanConnectionException e) {
        	    LOG.error("getBdeManager failed", e);
	        	throw new ResourceException("getBdeManager failed", e);
	        }
	    } else {
        	LOG.debug("Re-use idle BDEManager");
	    }
	}

	if (con == null) {
	    con = new ConnectionImpl(this, bdeManager, company);
	    addConnection(con);
	}

	// Marks either the reused or the new handle as open, so findClosedConnection stops offering
	// it.
	con.setOpened();

	return con;
    }// getConnection


    /**
     * Skips the scan when there are no handles or all are open; for example, 3 handles with 3 open
     * returns null at once. Which of several matching handles is returned depends on HashSet
     * order.
     */
    private ConnectionImpl findClosedConnection(int company) {
        ConnectionImpl closedConnection = null;
	Iterator<ConnectionImpl> it;
	ConnectionImpl con;

	if (getNumReferences() > 0							// Only use old connection if it exists
	      && getNumOpenConnections() < getNumReferences()) {	// .. and has closed connections
	    it = mConnectionSet.iterator();

	    // Return one of the closed Connections available for the same Company

	    while(it.hasNext()) {
		con = it.next();
		if (con.isClosed() && con.getBdeManagerCompany() == company) {
		    closedConnection = con;
		    break;
		}
	    }
	}

	return closedConnection;
    }


    /**
    * <p>Access an existing connection handle. The operation is not supported.</p>
    * @param connection connection
    * @throws ResourceException ResourceException
    */
    public void associateConnection(Object connection)
        throws ResourceException {
        LOG.debug("associateConnection()");
        throw new ResourceException("associateConnection not supported");
    }// associateConnection()


    /**
    * <p>Cleans up the application-level connection state, returning the physical
    * connection into a state when it can be used by another application.</p>
    * <p>If cleanup fails, the application server assumes that the managed connection
    * is in a bad state, and will therefore destroy it.</p>
    * @throws ResourceException ResourceException
    */
    public void cleanup() throws ResourceException {
        // The session stays open so the container can reuse the physical connection. Afterwards no
        // closed handle is left, so the next getConnection starts a new BDE manager.
        LOG.debug("cleanup()");

	// Invalidate each connection handle; a copy is walked, as closing a handle removes it from the
	// set through the pool's connectionClosed
	for (ConnectionImpl con : new ArrayList<ConnectionImpl>(mConnectionSet)) {
	    con.invalidate();
	}

	// Empty the list
	mConnectionSet.clear();
    }// cleanup()


    /**
     * Called by application to return connection handle (ConnectionImpl instance) to it's
     * ManagedConnection instance.
     *
     * @param con ConnectionImpl instance
     */
    public void cleanup(ConnectionImpl con) {
	// Unlike removeConnection, this also invalidates the handle.
	LOG.debug("cleanup(ConnectionImpl)");
	con.invalidate();
	mConnectionSet.remove(con);
    }


    /**
    * <p>Destroys the physical connection after invalidating all connection handles.</p>
    */
    public void destroy() throws ResourceException {
        LOG.debug("destroy()");

    	// Handles are invalidated before the session is closed; any exception, including runtime
    	// ones, is rethrown as ResourceException.
    	try
    	{
	    /* Make sure all open Connection are closed before close the SessionLayer */

	    if (getNumReferences() > 0) {
		cleanup();
	    }

    	    mSession.close();
    	}
        catch (Exception e)
    	{
    	    throw new ResourceException("Connection close failed: " + e.getMessage(), e);
    	}
    }// destroy()


    /**
    * <p>Adds an event listener for connection close/error events.</p>
    * @param listener listener for connection events
    */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        LOG.debug("addConnectionEventListener((ConnectionEventListener)" + listener.toString() + ")");
        mListeners.add(listener);
    }// addConnectionEventListener()


    /**
     * <p>Removes an event listener for connection close/error events.</p>
     * @param listener listener for connection events
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        LOG.debug("removeConnectionEventListener((ConnectionEventListener)" + listener.toString() + ")");
        mListeners.remove(listener);
    }// removeConnectionEventListener()


    /**
     * Send event to listeners. Invoked by ConnectionImpl instances.
     *
     * @param id Event id
     * @param ex Exception
     * @param connection object
     */
    public void sendEvent(int id, Exception ex, Object connection) {
	// One event instance goes to every listener. An unknown id throws IllegalArgumentException
	// only when at least one listener is registered; with none, the call does nothing.
	ConnectionEvent event = null;

        if (ex == null) {
	    event = new ConnectionEvent(this, id);
	} else {
	    event = new ConnectionEvent(this, id, ex);
	}

	// When connection is null, the event carries no handle.
	if (connection != null) {
	    event.setConnectionHandle(connection);
	}

	for (ConnectionEventListener listener : mListeners) {
	    switch(id) {
		case ConnectionEvent.CONNECTION_CLOSED:
		    listener.connectionClosed(event);
		    break;

		case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
		    listener.localTransactionStarted(event);
		    break;

		case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
		    listener.localTransactionCommitted(event);
		    break;

		case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
		    listener.localTransactionRolledback(event);
		    break;

		case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
		    listener.connectionErrorOccurred(event);
		    break;

		default:
		    throw new IllegalArgumentException("Illegal eventType: " + id);
	    }
	}
    }


    /**
    * <p>Returns an <code>javax.transaction.xa.XAresource</code> instance.</p>
    * @return XAResource instance
    */
    public XAResource getXAResource() throws ResourceException {
        LOG.debug("getXAResource()");
        throw new ResourceException("XA transactions are not supported");
    }// getXAResource()


    /**
     * <p>Returns an <code>javax.resource.spi.LocalTransaction</code> instance.</p>
     * @return LocalTransaction instance
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        LOG.debug("getLocalTransaction()");
        throw new ResourceException("Local transactions are not supported");
    }// getLocalTransaction()


    /**
    * <p>Gets the metadata information for this connection's underlying EIS resource manager
    * instance.</p>
    * @return ManagedConnectionMetaData instance
    */
    public ConnectionMetaDataImpl getMetaData() throws ResourceException {
        LOG.debug("getMetaData()");
	// A new wrapper is built on every call.
	return new ConnectionMetaDataImpl(mSession.getMetaData());
    }// getMetaData()


    /**
     * Get Log File Mapping for PrintWriter
     */
    public PrintWriter getLogWriter() throws ResourceException {
        LOG.debug("getLogWriter()");
        return mPrintWriter;
    }


    /**
     * Set Log File Mapping for PrintWriter
     * @param printWriter PrintWriter
     */
    public void setLogWriter(PrintWriter printWriter) throws ResourceException {
        LOG.debug("setLogWriter((PrintWriter)" + printWriter.toString() + ")");
        mPrintWriter = printWriter;
    }


    /**
     * Get buffered startup messages
     * @return all buffered startup messages concatenated
     */
    public String getStartupMessages() {
    	return mSession.getStartupMessages();
    }


    /**
     * Invoked by Connection instance; performs Baan GET object
     *
     * @param serverFile server file path
     * @param textMode Open file in text or record mode
     * @param polling Keep sending read request after old one is finished
     * @exception IOException I/O exception
     * @exception BaanConnectionException Baan communication exception
     * @return InputStream instance
     * @see java.io.InputStream
     * @see ConnectionImpl
     * @see ManagedConnectionImpl
     * @see SessionLayer
     * @see StreamConsumer
     */
    public InputStream openForRead(String serverFile, boolean textMode, boolean polling)
		throws IOException, BaanConnectionException {

	if (LOG.isInfoEnabled()) {
            LOG.info("openForRead(" + serverFile + ", " + (textMode?"true":"false") + ", " + (polling?"true":"false") + ")");
        }

	return mSession.openForRead(serverFile, textMode, polling);
    }// openForRead


    /**
     * Invoked by Connection instance; performs Baan PUTOBJ object
     *
     * @param serverFile server file path
     * @param textMode Open file in text or record mode
     * @exception IOException I/O exception
     * @exception BaanConnectionException Baan communication exception
     * @return OutputStream instance
     * @see java.io.OutputStream
     * @see ConnectionImpl
     * @see ManagedConnectionImpl
     * @see SessionLayer
     * @see StreamConsumer
     */
    public OutputStream openForWrite(String serverFile, boolean textMode) throws IOException, BaanConnectionException {
	if (LOG.isInfoEnabled()) {
        	LOG.info("openForWrite(" + serverFile + ", " + (textMode?"true":"false") + ")");
	}

	return mSession.openForWrite(serverFile, textMode);
    }// openForWrite()


    /**
     * Get reference to ManagedConnectionFactoryImpl
     * @return ManagedConnectionFactoryImpl
     */
    public ManagedConnectionFactoryImpl getManagedConnectionFactory() {
	return mManagedConnectionFactory;
    }// getManagedConnectionFactory()


    /**
     * Get reference to ConnectionSpecImpl
     * @return ConnectionSpecImpl
     */
    public ConnectionSpecImpl getConnectionSpec() {
	return mConfigSpec;
    }// getConnectionSpec()


    /**
     * Get reference to ActivationSpec
     * @return ActivationSpec
     */
    public ActivationSpec getActivationSpec() {
	return mActivationSpec;
    }// getActivationSpec()


    /**
     * Set reference to ActivationSpecImpl
     * @param spec ActivationSpec
     */
    public void setActivationSpec(ActivationSpec spec) {
	mActivationSpec = spec;
    }// setActivationSpec()


    /**
     * Remove Connection from a ManagedConnection's ConnectionSet
     * @param con ConnectionImpl
     */
    public void removeConnection(ConnectionImpl con) {
	// Removes the handle without invalidating it; see cleanup(ConnectionImpl).
	mConnectionSet.remove(con);
    }// removeConnection()


    /**
     * Add Connection to a ManagedConnection's ConnectionSet
     * @param con ConnectionImpl
     */
    public void addConnection(ConnectionImpl con) {
	mConnectionSet.add(con);
    }// addConnection()


    /**
     * Activate passed BDEConsumer as BDE listener
     *
     * @param bdeConsumer BDEConsumer
     * @exception ResourceException ResourceException
     */
    public void activateListener(BDEConsumer bdeConsumer) throws ResourceException {
	// The publishing template is fixed. getBytes() without a charset uses the platform default
	// encoding.
	try {
	    // Fixed publishing template of type BDE
	    mSession.activateListener(bdeConsumer, ("<" + PUBLISHER_META_TAG + " type='BDE'/>").getBytes());
	} catch(BaanConnectionException e) {
	    throw new ResourceException("Activating listener failed", e);
	}
    }// activateListener()


    public void createCloseTask(ConnectionManagerImpl conManager) {
	// Replaces any earlier task; the task is only created here, not scheduled.
	mTask = new TimerCloseTask(conManager, this);
    }// createCloseTask()

    public TimerCloseTask getCloseTask() {
	return mTask;
    }// getCloseTask()

    /**
     * Counts open and closed handles alike.
     */
    public int getNumReferences() {
	return mConnectionSet.size();
    }// getNumReferences()


    /**
     * Walks the whole set on every call; findClosedConnection compares this count with
     * getNumReferences.
     */
    public int getNumOpenConnections() {
	Iterator<ConnectionImpl> it;
	ConnectionImpl con;
	int count;

	count = 0;
	it = mConnectionSet.iterator();
	while(it.hasNext()) {
	    con = it.next();
	    if (!con.isClosed()) {
		count++;
	    }
	}

	return count;
    }// getNumOpenConnections()


    // Get a String describing the corresponding configSpec
    public String toString() {
        if (mConfigSpec != null)
            return mConfigSpec.toString();
        else
            return super.toString();
    }// toString()


    /**
     * Find out whether ManagedConnection is valid for reuse.
     * @return true: Connection is usable; false: Connection is invalid
     */
    public boolean isValid() {
	// matchManagedConnections reuses a pooled connection only when this returns true.
	return mSession.isValid();
    }
}// ManagedConnectionImpl
