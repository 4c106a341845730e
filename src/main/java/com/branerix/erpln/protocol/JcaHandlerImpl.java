package com.branerix.erpln.protocol;

import com.branerix.erpln.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Handles BDE, BOD, DLL, SQL and transaction requests
 * over a message server connection and waits for
 * the replies sent back by BaaN.
 *
 */
public class JcaHandlerImpl implements JcaHandler {

	/**
	 * Reference to the message server which handles
	 * socket protocol state machine and other layers
	 * at protocol level.
	 */
	private MessageServer m_msgServer;
	/**
	 * The m_bdeConnector object sends messages from BdeManagerImpl
	 * to MessageServer to be written to socket.
	 */
	private BdeConnector m_bdeConnector;

	/**
	 * id number of this BdeManager, unique in the messageServer
	 */
	private int m_bdeManId;

	/**
	 * The requesting thread reads these fields inside synchronized(this), and the receive and
	 * signal methods write them while synchronized on this object.
	 */
	private Exception m_exception;
	private int m_returnValue;
	private DispatchBdeResult m_dispatchResult;	// Reply data (binaries, message etc.)
	private boolean m_replyReceived;	// wait for reply when set to false
	private boolean m_closed;
	private byte[] m_result;
	private RequestToken m_token;

	/**
	 * Limits only the wait after a close request; every other request waits without limit. 40000
	 * ms is 40 s.
	 */
	private static final int DISCONNECT_TIMEOUT = 40000;  // in ms

	private static final Logger
		LOG = ESAPI.getLogger(JcaHandlerImpl.class);


	/**
	 * Constructor
	 *
	 * @param a_msgServer reference to message server instance
	 * @param a_bdeConnector reference to connector for writing to socket
	 * @param a_bdeManId id of this BdeManagerImpl instance
	 */
	JcaHandlerImpl(MessageServer a_msgServer, BdeConnector a_bdeConnector, int a_bdeManId) {

		if (LOG.isDebugEnabled()) {
			LOG.debug(Logger.EVENT_UNSPECIFIED, "Construct BdeManagerImpl");
		}

		m_msgServer = a_msgServer;
		m_bdeConnector = a_bdeConnector;
		m_bdeManId = a_bdeManId;
		m_closed = false;
		m_token = new RequestToken();
	}


	/**
	 * Dispatches a BDE request to the BaaN server
	 * and waits for the BDE to reply.
	 *
	 * @param a_bdeName name of the BDE
	 * @param a_bdeMethod name of the BDE method
	 * @param a_request request data
	 * @return Reply object containing the return value and reply data
	 * @throws BaanConnectionException
	 */
	@Override
	public DispatchBdeResult dispatchBDE(String a_bdeName, String a_bdeMethod, byte[] a_request) throws BaanConnectionException {

		long start = 0L;
		DispatchBdeResult output = null;
		try {
			// Token first, monitor second. The token serializes whole requests, so at most one
			// thread is ever inside waitForReply and notify() is enough to wake it.
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			// Sending and arming the wait happen under one monitor. The synchronized reply
			// handlers cannot store a reply until wait() releases it, so a fast reply is not lost.
			// Keep the send inside this block.
			synchronized (this) {	// must be done exclusively
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_UNSPECIFIED, "dispatchBDE BdeName='" + a_bdeName + "' Method='" + a_bdeMethod +"'\n"
							+ XmlUtil.getPrettyXml(a_request));
					start = System.currentTimeMillis();
				}

				// dispatch to BaaN
				m_bdeConnector.sendDispatchBde(m_bdeManId, a_bdeName, a_bdeMethod, a_request);

				// wait for BDE to finish
				waitForReply(false);
				// m_dispatchResult is set only by a frame 19 reply. Clearing it keeps a later
				// request from returning this reply.
				output = m_dispatchResult;
				m_dispatchResult = null;	// for next request

				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_SUCCESS, "BDE return value: '" + Integer.toString(output.getReturnValue()) +
						"'; duration (ms): " + (System.currentTimeMillis() - start) + "\n" + XmlUtil.getPrettyXml(output.getResponse()));
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return output;
	}


	/**
	 * Dispatch a Business Object Document (BOD) to BaaN server.
	 *
	 * @param a_header BOD header as XML
	 * @param a_request BOD message as XML
	 * @return return value of the BOD dispatch
	 * @throws BaanConnectionException
	 */
	@Override
	public int dispatchBOD(byte[] a_header, byte[] a_request) throws BaanConnectionException {

		int retVal = -1;
		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_UNSPECIFIED,
							"dispatchBOD()"
							+ "\n\n-BOD Header- \n" + XmlUtil.getPrettyXml(a_header)
							+ "\n" + "-BOD message- \n" + XmlUtil.getPrettyXml(a_request));
				}
				// Reset so this request never reports a value left over from an earlier one.
				m_returnValue = 0;	// init
				m_bdeConnector.sendDispatchBOD(m_bdeManId, a_header, a_request);
				waitForReply(false);
				retVal = m_returnValue;
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_SUCCESS, "Leave: dispatchBOD()");
				}
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_SUCCESS, "dispatchBOD() return value: " + m_returnValue);
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return retVal;
	}


	/**
	 * Calls executeBaanDll of Message Server and waits for reply.
	 *
	 * @param a_request Native Baan request
	 * @param a_errors returns errors by reference
	 * @param a_dsMessages returns output stream of DS messages
	 * @return Result of called executeBaanDll
	 * @throws BaanConnectionException
	 */
	@Override
	public byte[] executeBaanDll(byte[] a_request, Vector<String> a_errors, OutputStream a_dsMessages) throws BaanConnectionException {

		byte[] result = null;
		long start = 0L;

		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_UNSPECIFIED, "executeBaanDll() request:\n" + XmlUtil.getPrettyXml(a_request));
					start = System.currentTimeMillis();
				}

				m_msgServer.assertProtocolVersion(3); // requires protocol version 3

				// Collecting is switched on before the send so DS messages produced while the DLL
				// runs are gathered. The stream is filled only after the reply.
				if (a_dsMessages != null) {
					m_msgServer.setDsMessageCollecting();	// collect DS messages from DLL
				}
				// Cleared so the previous DLL or SQL result cannot be returned for this request.
				m_result = null;	// clear result
				m_bdeConnector.sendExecuteDll(m_bdeManId, a_request);
				waitForReply(false);
				result = m_result;

				// Errors move from the message server into a_errors. When a_errors is null they
				// stay there, and a later getErrorMessage picks them up.
				if (a_errors != null) {
					m_msgServer.getAndClearAllErrors(a_errors);
				}

				if (a_dsMessages != null) {
					m_msgServer.fillDsMessageOutputStream(a_dsMessages);
				}
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_SUCCESS, "executeBaanDll() duration (ms): "
							+ (System.currentTimeMillis() - start)  + "; response:\n" + XmlUtil.getPrettyXml(m_result));
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return result;
	}


	/**
	 * Calls executeSQLQuery of Message Server and waits for reply.
	 *
	 * @param a_request Native Baan request
	 * @param a_errors returns errors by reference
	 * @return Result of called executeSQLQuery
	 * @throws BaanConnectionException
	 */
	@Override
	public byte[] executeSQLQuery(byte[] a_request, Vector<String> a_errors) throws BaanConnectionException {

		byte[] result = null;

		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_UNSPECIFIED, "executeSQLQuery() request: \n\n" + XmlUtil.getPrettyXml(a_request));
				}

				m_msgServer.assertProtocolVersion(4); // requires protocol version 4

				m_result = null;	// clear result
				m_bdeConnector.sendExecuteQuery(m_bdeManId, a_request);
				waitForReply(false);
				result = m_result;

				if (a_errors != null) {
					m_msgServer.getAndClearAllErrors(a_errors);
				}
				if (LOG.isInfoEnabled()) {
					LOG.info(Logger.EVENT_SUCCESS, "executeSQLQuery() response: \n\n" + XmlUtil.getPrettyXml(m_result));
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return result;
	}


	/**
	 * Starts a local transaction on the BaaN server.
	 *
	 * @return return value of the start transaction request
	 * @throws BaanConnectionException
	 */
	@Override
	public int startLocalTransaction() throws BaanConnectionException {
		int retVal = -1;
		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: startLocalTransaction()");
				}
				m_returnValue = 0;	// init
				m_bdeConnector.sendSimpleCommand(m_bdeManId, 20);
				waitForReply(false);
				retVal = m_returnValue;
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_SUCCESS, "Leave: startLocalTransaction()");
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return retVal;
	}


	/**
	 * Aborts a local transaction on the BaaN server.
	 *
	 * @return return value of the abort transaction request
	 * @throws BaanConnectionException
	 */
	@Override
	public int abortLocalTransaction() throws BaanConnectionException {
		int retVal = -1;
		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: abortLocalTransaction()");
				}
				m_returnValue = 0;	// init
				m_bdeConnector.sendSimpleCommand(m_bdeManId, 22);
				waitForReply(false);
				retVal = m_returnValue;
				LOG.debug(Logger.EVENT_SUCCESS, "Leave: abortLocalTransaction()");
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return retVal;
	}


	/**
	 * Commits a local transaction on the BaaN server.
	 *
	 * @return return value of the commit transaction request
	 * @throws BaanConnectionException
	 */
	@Override
	public int commitLocalTransaction() throws BaanConnectionException {
		int retVal = -1;
		try {
			m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

			synchronized (this) {	// must be done exclusively
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: commitLocalTransaction()");
				}
				m_returnValue = 0;	// init
				m_bdeConnector.sendSimpleCommand(m_bdeManId, 24);
				waitForReply(false);
				retVal = m_returnValue;
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_SUCCESS, "Leave: commitLocalTransaction()");
				}
			}
		} finally {
			m_token.releaseRequestToken();	// set IDLE
		}
		return retVal;
	}


	/**
	 * Sends close BdeManager request to BaaN server and waits for reply.
	 *
	 * @return result of close bde request
	 * @throws BaanConnectionException
	 */
	@Override
	public int close() throws BaanConnectionException {
		// Returns -1 without sending anything when the handler is not running or a request is
		// still pending.
		int retVal = -1;
		if (proceedWithClose()) {
			try {
				m_token.getRequestToken();	// set BUSY and wait for IDLE to become free

				synchronized (this) {	// must be done exclusively
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: close()");
					}
					m_returnValue = 0;	// init
					m_bdeConnector.sendSimpleCommand(m_bdeManId, 26);
					// true bounds the wait to DISCONNECT_TIMEOUT and skips the unexpected-close
					// check, because the close reply itself sets m_closed.
					waitForReply(true);
					retVal = m_returnValue;
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_SUCCESS, "Leave: close()");
					}
				}
			} finally {
				m_token.releaseRequestToken();	// set IDLE
			}
		}
		return retVal;
	}


	/**
	 * Checks whether this BdeMgr is running OK.
	 * @return true if this is running
	 */
	@Override
	public boolean isRunning() {
		// Becomes false once a close reply arrives or the message server stops.
		return !m_closed && m_msgServer.isRunning();
	}


	/**
	 * Checks whether the close request may proceed.
	 * When a request is still pending, an exception is signalled instead.
	 * @return false when it is busy or not running
	 */
	private synchronized boolean proceedWithClose() {
		boolean retVal = false;
		if (isRunning()) {	// running ?
			// A busy token means another thread is inside waitForReply. Signalling ends that wait
			// with an exception, and close returns -1 without sending.
			if (m_token.isBusy()) {	// not 'Idle' ?
				// previous request is still pending, close will go wrong !
				signalException(
					new BaanConnectionException("Request still pending", 5));
			} else {

				retVal = true;
			}
		}
		return retVal;
	}


	/**
	 * Waits for reply using wait() and notify().
	 * When a close reply is expected, waits at most DISCONNECT_TIMEOUT ms.
	 *
	 * @param a_expectClose an orderly close request sent when true.
	 * @throws BaanConnectionException exception that details the connection error
	 */
	private void waitForReply(boolean a_expectClose) throws BaanConnectionException {

		// Precondition: the caller holds the request token and this object's monitor, which wait()
		// requires. These checks throw before the wait is registered.
		if (m_closed) {
			throw new BaanConnectionException("BdeManager Interface already closed", 6);
		}

		// Errors are drained from the message server to detect a session timeout. That case gives
		// code 8; anything else gives 5.
		if (!m_msgServer.isRunning()) {
			String errorMessage = getErrorMessage();
			checkForSessionTimeout(errorMessage);
			throw new BaanConnectionException("Baan connection is lost.", 5);
		}

		// Cleared so an exception signalled for an earlier request does not end this wait at once.
		m_exception = null;

		m_replyReceived = false;
		m_msgServer.addWaitingBdeManager(this);
		// Looping on the flags covers wakeups that arrive with no reply yet. An interrupt is
		// ignored and the wait resumes, towards the same deadline.
		long timeoutTime = System.currentTimeMillis() + DISCONNECT_TIMEOUT;
		while (!m_replyReceived && m_exception == null) {
			// wait(0) waits without limit, so only a close request can time out. Example: 40000 ms
			// after waiting starts, the close fails with "disconnect timeout", which maps to code
			// 5.
			long waitTime = a_expectClose ? Math.max(1, timeoutTime - System.currentTimeMillis()) : 0;
			try {
				wait(waitTime);
				// If we expect a close reply and our waiting for the reply has timed out
				if (a_expectClose
						&& (System.currentTimeMillis() >= timeoutTime)) {
					LOG.error(Logger.EVENT_FAILURE, "Disconnect Timeout");
					m_exception = new IOException("disconnect timeout");
				}
			} catch (InterruptedException e) {
			}
		}
		// Deregistered on every path that reached the wait, before either throw below.
		m_msgServer.removeWaitingBdeManager(this);

		if (m_exception != null) {
			throwBaanException();
		}

		// A close reply received during a non-close request ends it here. The drained error text
		// is appended, e.g. "Unexpected close of BDEManager\nA".
		if (!a_expectClose && m_closed) {
			String errorMessage = getErrorMessage();
			checkForSessionTimeout(errorMessage);
			throw new BaanConnectionException("Unexpected close of BDEManager" + errorMessage, 6);
		}
	}


	private void checkForSessionTimeout(String errorMessage)
			throws BaanConnectionException {
		// Case-insensitive substring match. Any other text returns normally.
		if (errorMessage != null
				&& errorMessage.toLowerCase().contains("session timeout timer")) {
			throw new BaanConnectionException("Baan connection is lost.", 8);
		}
	}


	private String getErrorMessage() {
		Vector<String> errors = new Vector<String>();
		m_msgServer.getAndClearAllErrors(errors);
		// Each error is preceded by a newline, so errors A and B give "\nA\nB".
		StringBuffer sb = new StringBuffer();
		if (!errors.isEmpty()) {
			Enumeration<String> elements = errors.elements();
			while (elements.hasMoreElements()) {
				sb.append("\n");
				sb.append(elements.nextElement());
			}
		}
		return sb.toString();
	}


	/**
	 * Processes a DsMessage send from BaaN.
	 * The work consists of detecting the action value of the DsMessage
	 * in order to find out what kind of message has been received.
	 * Further the data for the matching request is read out and
	 * passed to the matching reply handler.
	 *
	 * @param dsMess DS message send from BaaN server
	 */
	public void dispatchReplyMessage(DsMessage dsMess) throws ThreeGLException {

		Hashtable<Integer, DsAttribute> attributes = dsMess.getAttributes();
		// DS message response data
		int frameIndicator = 0;		// DS ident naction
		int returnValue	= 0;		// dispatchbde returnvalue
		byte[] response	= null;		// dispatchbde data

		// read out response data from DsAttributes
		Enumeration<DsAttribute> e = attributes.elements();
		while (e.hasMoreElements()) {
			DsAttribute attribute = e.nextElement();

			int attributeType = attribute.getType(); // id of attribute

			switch (attributeType) {
			case DsConnector.ATTR_FRAME:
				frameIndicator = attribute.getValueInt();
				break;
			case DsConnector.ATTR_RETURN_VALUE:
				returnValue = attribute.getValueInt();
				break;
			case DsConnector.ATTR_DATA:
				response = attribute.getValueVoid();
				break;
			case DsConnector.ATTR_BDE_MANAGER:	// ignored attr
				break;

			// continue skips the remove below, so unknown attribute types stay in the message's
			// table.
			default:
				continue;
			}
			// Removal assumes the table is keyed by the Integer attribute type.
			attributes.remove(Integer.valueOf(attributeType));
		}

		// dispatch reply to body function
		switch (frameIndicator) {
		// With no attribute 353 the indicator stays 0 and the message is ignored. With no
		// attribute 215 the handler gets a null response.
		case 19:
			receiveBdeDispReply(returnValue, response);
			break;

		case 29:
			receiveBodDispReply(returnValue);
			break;

		case 2:	// DLL reply
			receiveExecDllReply(response);
			break;

		// Indicators 21, 23 and 25 share one handler. The waiting command reads only
		// m_returnValue.
		case 21:
		case 23:
		case 25:	// replies to simple commands
			receiveBdeSimpleReply(returnValue);
			break;

		// The only indicator that marks this handler closed.
		case 27:
			receiveBdeCloseReply(returnValue);
			break;

		case 0:
			break;

		case 31:
			receiveExecSqlReply(response);
			break;

		default:
			// Any other indicator fails the whole message.
			throw new ThreeGLException("Not supported value for DsNaction: " + frameIndicator);
		}
	}


	/**
	 * Processes the reply to a simple command.
	 *
	 * @param a_returnValue return value of the command
	 */
	public synchronized void receiveBdeSimpleReply(int a_returnValue) {
		// Each receive method stores its data, sets m_replyReceived and notifies, all under the
		// monitor. The waiter therefore sees the data when it wakes.
		m_returnValue = a_returnValue;
		m_replyReceived = true;
		notify();
	}


	/**
	 * Processes the reply to a close request and marks this handler closed.
	 *
	 * @param a_returnValue return value of the close request
	 */
	public synchronized void receiveBdeCloseReply(int a_returnValue) {
		m_returnValue = a_returnValue;
		// Once set, isRunning returns false and every later request fails with code 6 in
		// waitForReply.
		m_closed = true;
		m_replyReceived = true;
		notify();
	}


	/**
	 * Processes a reply to bde dispatch.
	 *
	 * @param a_returnValue return value of the BDE
	 * @param a_response the response data
	 */
	private synchronized void receiveBdeDispReply(int a_returnValue, byte[] a_response) {
		m_dispatchResult = new DispatchBdeResultImpl(a_returnValue, a_response);
		m_replyReceived = true;
		notify();
	}


	/**
	 * Processes BOD dispatch reply data send from BaaN.
	 *
	 * @param a_returnValue return value of the BOD dispatch
	 */
	private synchronized void receiveBodDispReply(int a_returnValue) {
		m_returnValue = a_returnValue;
		m_replyReceived = true;
		notify();
	}


	/**
	 * Called for DLL reply. Stores the response data
	 * and wakes up the waiting request.
	 *
	 * @param a_response the response data
	 */
	private synchronized void receiveExecDllReply(byte[] a_response) {
		m_result = a_response;
		m_replyReceived = true;
		notify();
	}


	/**
	 * Called for SQL reply. Stores the response data
	 * and wakes up the waiting request.
	 *
	 * @param a_response the response data
	 */
	private synchronized void receiveExecSqlReply(byte[] a_response) {
		m_result = a_response;
		m_replyReceived = true;
		notify();
	}


	/**
	 * Get the id of this BdeManagerImpl instance.
	 */
	public int getBdeManId() {
		return m_bdeManId;
	}


	/**
	 * Signaling exception from message server
	 * to make ready the BDE manager to waiting client
	 *
	 * @param a_exception exception from message server
	 */
	public synchronized void signalException(Exception a_exception) {

		if (LOG.isDebugEnabled()) {
			LOG.debug(Logger.EVENT_UNSPECIFIED, "BdeManagerImpl signalException");
		}

		// Ends the current wait. If no request is waiting, waitForReply clears it before the next
		// wait starts.
		m_exception = a_exception;
		notify();
	}


	/*
	* Throws the previously returned error received from the message server.
	*
	* @throws BaanConnectionException
	*/
	protected void throwBaanException() throws BaanConnectionException {

		// A disconnect timeout arrives here as an IOException and becomes code 5.
		if (m_exception instanceof IOException) {
			throw new BaanConnectionException(m_exception.toString(), 5);
		}
		else if (m_exception instanceof ThreeGLException) {
			throw new BaanConnectionException(m_exception.toString(), 7);
		}
		else {
			throw new BaanConnectionException(m_exception.toString(), 6);
		}
	}

}
