package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.DispatchBdeResult;
import com.branerix.erpln.protocol.JcaHandler;
import com.branerix.erpln.util.LogUtils;

import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

import org.apache.log4j.Logger;

/**
 *
 * Connection implementation for a connector to Infor LN
 */
public class ConnectionImpl implements javax.resource.cci.Connection {
	private ManagedConnectionImpl mManagedConnection;
	private JcaHandler mBdeManager;
	private TransactionImpl mTransImpl;
	private boolean mClosed = false;
	private int mBdeManagerCompany;

	private static Logger LOG = Logger.getLogger (ConnectionImpl.class);

	/**
	 * User must call any ManagedConnection's <b>cleanup()</b> method first, closing it, if
	 * it is to use ManagedConnection.getConnection() to create another Connection to the
	 * underlying resource.
	 * <P>
	 * Constructor of the ConnectionImpl class.
	 *
	 * @param iManagedConnection  the corresponding ManagedConnection instance that creates this ConnectionImpl
	 * @param iBdeManager         the <b>Company</b> specific JcaHandler object
	 * @param iBdeManagerCompany  the <b>Company</b> for which the JcaHandler object is set-up
	 */
	public ConnectionImpl (ManagedConnectionImpl iManagedConnection, JcaHandler iBdeManager, int iBdeManagerCompany) {

		LOG.debug("ConnectionImpl(ManagedConnectionImpl)");

		mManagedConnection = iManagedConnection;
		mBdeManager        = iBdeManager;

        mBdeManagerCompany = iBdeManagerCompany;
	}



	/**
	 * Closes the Connection.
	 * It signals that the application has finished working with the connection.
	 *
	 * @throws ResourceException upon cleanup error
	 */
	public void close  () throws ResourceException {

		LOG.debug("close()");

        // Closing twice is a no-op, so listeners see only one CONNECTION_CLOSED event for each
        // open of this handle.
        if (mClosed) {
		    LOG.debug("already closed");
            return;
        } 
		
        // close the connection now
		
		mClosed = true;
        mManagedConnection.sendEvent (ConnectionEvent.CONNECTION_CLOSED, null, this);
	}


	/**
	 * Identifies whether this Connection is still running or not.
	 * 
	 * @return true if connection is running
	 */
	public boolean isRunning  () {

		// This turns false once invalidate has closed and dropped the JcaHandler, even if the
		// handle itself was never closed.
		return mManagedConnection != null
			   && mBdeManager != null
			   && mBdeManager.isRunning ();
	}



	/**
	 * Create a new <b>Interaction</b> with the underlying connection.
	 *
	 * @return     new Interaction bound to this connection
	 * @throws ResourceException  declared by the CCI interface
	 */
	public javax.resource.cci.Interaction createInteraction  () throws ResourceException {

		LOG.debug("createInteraction()");

		return new InteractionImpl (this);
	}


	/**
	 * Returns a local transaction object of infor-baan which provides methods to control
	 * local transactions on <b>BaaN</b>.
	 *
	 * @return     TransactionImpl object provided for <b>BaaN</b>
	 * @throws     ResourceException no connection is available
	 */
	public javax.resource.cci.LocalTransaction getLocalTransaction  () throws ResourceException {

		LOG.debug("getLocalTransaction()");

		// Created lazily once per handle. Every call wraps this same TransactionImpl in a new
		// TransactionCCI, so all returned objects share one transaction state.
		if (mTransImpl == null) {
			// there is one shared TransactionImpl object per "ConnectionImpl" (ManagedConnectionImpl)
			mTransImpl = new TransactionImpl (mBdeManager);
		}

		return new TransactionCCI (mManagedConnection, mTransImpl);
	}


	/**
     * Returns the ConnectionMetaData object (with information on
     * this particular connection).
     *
     * @return    ConnectionMetaData object
     * @throws    ResourceException  thrown if no connection for meta data is present
     */
	public javax.resource.cci.ConnectionMetaData getMetaData  () throws ResourceException {

		LOG.debug("getMetaData()");

		if (mManagedConnection == null) {
			throw new ResourceException ("Invalid connection");
		}

		return mManagedConnection.getMetaData ();
	}



	/**
	 * Result set info is not supported; always returns null.
	 *
	 * @throws ResourceException upon error.
     */
    public javax.resource.cci.ResultSetInfo getResultSetInfo () throws ResourceException {

		LOG.debug("getResultSetInfo()");

		return null;
	}


	/**
	 *
	 * @return  message which occured during startup
	 */
	public String getStartupMessages  () {

		return mManagedConnection.getStartupMessages ();
	}



	/**
	 * Dispatches a BDE request to <b>BaaN</b>.
	 * Returns null if the interaction spec is no InteractionSpecBde.
	 *
	 * @param iInteractionSpec request command
	 * @param iRecord	request Record
	 * @return	command response object.
	 * @throws ResourceException if a problem occurs concerning the connection to <b>BaaN</b>
	 */
	public javax.resource.cci.Record execute (javax.resource.cci.InteractionSpec iInteractionSpec, javax.resource.cci.Record iRecord) throws ResourceException	{

		// A closed handle fails here, before anything is sent to LN.
		checkConnection ();
		BDEResponseRecord output = null;
		DispatchBdeResult result = null;

		try	{

			// An interaction spec of another type is not an error: nothing is dispatched and null
			// is returned. Only a wrong record type throws.
			if ( iInteractionSpec instanceof InteractionSpecBde  ) {
				InteractionSpecBde ispec = (InteractionSpecBde)iInteractionSpec;

				if ( iRecord instanceof BDERequestRecord ) {

					BDERequestRecord input = (BDERequestRecord)iRecord;
					result = mBdeManager.dispatchBDE ( ispec.getBdeName(), ispec.getBdeMethod(), input.getData() );
					// Any nonzero return value is thrown with its response and code, so a returned
					// BDEResponseRecord always carries return value 0.
					if (result.getReturnValue()!=0) {
						throw new BDEException("BDE execution returned an error", result.getResponse(), result.getReturnValue());
                    }
					output = new BDEResponseRecord ();
					output.setResponse(result.getResponse());
					output.setReturnValue(result.getReturnValue());
				} else {
					throw new ResourceException ("Input record no instance of BDERequestRecord");
                }
			}

		} catch (BaanConnectionException e) {
			// Only BaanConnectionException is turned into a connection error event. The exceptions
			// thrown above leave the method without notifying the pool.
			throw handleConnectionException(e);
        } 

		return output;
	}


    /**
     * Open a File for Read. Used to read fromInfor LN.
     * The BDE server writes to the stream opened by this call.
     *
     * @param iServerFile  file path
     * @param iTextMode    true, if should execute on LN text_file api calls, binary write if false
     * @return input stream
     * @throws ResourceException thrown if connection is not usable
     * @throws IOException thrown on read errors
     */
    public java.io.InputStream openForRead  (String iServerFile, boolean iTextMode) throws java.io.IOException, ResourceException {
       // The two-argument form never polls.
       return openForRead (iServerFile, iTextMode, false);
    }
    /**
     * Open a File for Read. Used to read fromInfor LN.
     * The BDE server writes to the stream opened by this call.
     *
     * @param iServerFile  file path
     * @param iTextMode    true, if should execute on LN text_file api calls, binary write if false
     * @param iPolling     true, if on first open the file should not be existing
     * @return input stream
     * @throws ResourceException thrown if connection is not usable
     * @throws IOException thrown on read errors
     */
    public java.io.InputStream openForRead  (String iServerFile, boolean iTextMode, boolean iPolling) throws java.io.IOException, ResourceException {

        // The same pattern is used by every LN call below: check that the handle is open,
        // delegate, and report a BaanConnectionException as a connection error.
        checkConnection ();
        try {

            return mManagedConnection.openForRead (iServerFile, iTextMode, iPolling);

        } catch (BaanConnectionException e) {

            throw handleConnectionException(e);
        }
    }


    /**
     * Open a File for Write. Used to write to <b>Infor LN</b> system.
     * The BDE server read from the stream opened by this call.
     *
     * @param iServerFile  file path
     * @param iTextMode    true, if should do text file write, binary write if false
     * @return output stream
     * @throws ResourceException thrown if connection is not usable
     * @throws IOException thrown on write errors
     */
    public java.io.OutputStream openForWrite  (String iServerFile, boolean iTextMode) throws java.io.IOException, ResourceException {

        checkConnection ();
        try {

            return mManagedConnection.openForWrite (iServerFile, iTextMode);

        } catch (BaanConnectionException e) {

            throw handleConnectionException(e);
        }
    }

    
	/**
	 * Dispatches the byte array request to <b>BaaN</b>.
	 * Handles the communication with <b>BaaN</b> to deliver the results in another
	 * byte array.
	 *
	 * @param  a_request byte array request to <b>BaaN</b>
	 * @return	byte array holding the response from the <b>BaaN</b> session
	 * @throws ResourceException exception based on communication errors with <b>BaaN</b>
	 */
	public byte[] executeBaanDll (byte[] a_request, Vector<String> a_errors) throws javax.resource.ResourceException {
		// No stream is passed for the extra messages.
		return executeBaanDll(a_request, a_errors, null);
	}
	
	/**
	 * Dispatches the byte array request to <b>BaaN</b>.
	 * Handles the communication with <b>BaaN</b> to deliver the results in another
	 * byte array.
	 *
	 * @param  a_request byte array request to <b>BaaN</b>
	 * @return	byte array holding the response from the <b>BaaN</b> session
	 * @throws ResourceException exception based on communication errors with <b>BaaN</b>
	 */
	public byte[] executeSQLQuery (byte[] a_request, Vector<String> a_errors) throws javax.resource.ResourceException {
		byte[] answer = null;

		checkConnection ();

		try {

			answer = mBdeManager.executeSQLQuery(a_request, a_errors);

		} catch (BaanConnectionException e) {

			throw handleConnectionException(e);
		}

		return answer;
	}


	/**
	 * Dispatches the byte array request to <b>BaaN</b>.
	 * Handles the communication with <b>BaaN</b> to deliver the results in another
	 * byte array.
	 *
	 * @param  a_request byte array request to <b>BaaN</b>
	 * @return	byte array holding the response from the <b>BaaN</b> session
	 * @throws ResourceException exception based on communication errors with <b>BaaN</b>
	 */
	public byte[] executeBaanDll (byte[] a_request, Vector<String> a_errors, java.io.OutputStream a_dsMessages) throws javax.resource.ResourceException {
		byte[] answer = null;

		checkConnection ();

		try {

			answer = mBdeManager.executeBaanDll (a_request, a_errors, a_dsMessages);

		} catch (BaanConnectionException e) {

			throw handleConnectionException(e);
		}

		return answer;
	}

	/**
	 * Activates the BDE listener on the managed connection.
	 * 
	 * @param iConsumer BDEConsumer listener
	 * @throws ResourceException
	 */
	public void activateListener (BDEConsumer iConsumer) throws ResourceException	{

		LOG.debug("activateListener(BDEConsumer)");

		mManagedConnection.activateListener (iConsumer);
	}



	/**
	 * Indicate to the ManagedConnection instance that the associated physical connection
	 * should not be returned to the connection pool, instead the ManagedConnection
	 * should destroy the associated physical connection.
	 */
	public void invalidate  () {

		LOG.debug("invalidate()");

		// The handle is closed first, so the close event still goes out while the JcaHandler
		// exists. Failures of either close are ignored.
		if (!mClosed) {
			try {
				close ();
			} catch (ResourceException e) {
			}
		}

		if (mBdeManager != null) {
			try {
				mBdeManager.close ();
			} catch (BaanConnectionException e) {
			}

			// Clearing the handler makes isRunning return false and keeps a second invalidate from
			// closing it again.
			mBdeManager = null;
		}
	}



	// Private
	/**
	 * Check if current connection is closed.
	 * 
	 * @throws ResourceException if underlying BDE Manager is already closed.
	 */
	private void checkConnection  () throws ResourceException {

		// A handle counts as usable only if it has a managed connection and the closed flag is not
		// set.
		if (mManagedConnection != null && !mClosed) {
			return;
        } 
			
		BaanConnectionException nested = new BaanConnectionException ("Connection already closed", 5);
		throw new ResourceException ("Invalid connection", nested);
	}


	/**
	 * Handle the exception thrown due to a failed BaaN command.
	 */
	private ResourceException handleConnectionException (BaanConnectionException iException) {

		LOG.debug (LogUtils.logSanitize("handleConnectionException reason=" + iException.getReason ()));
		// The error event is sent before the exception is returned. connectionErrorOccurred casts
		// the event's exception to BaanConnectionException, so only that type may be passed here.
		mManagedConnection.sendEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, iException, this);
		return new ResourceException ("Communication problem", iException);
	}

	
	/**
	 * Is connection closed.
	 * 
     * @return true if connection is closed
	 */	  
    public boolean isClosed () {
         return mClosed;
     }
    
	/**
	 * Set connection to open.
	 */
	public void setOpened () {
        // Only the flag is reset; no event is sent.
        mClosed = false;
	}

    /**
     * Get the bde manager company code
     * @return bde manager company code
     */
    public int getBdeManagerCompany () {
    	return mBdeManagerCompany;
    }
}
