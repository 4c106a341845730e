package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Session layer that talks to the bshell server over a socket.
 *
 */
public class SocketSessionLayer implements SessionLayer {

	/**
	 * socket connection and its streams.
	 */
	private Socket m_socket;
	private DataInputStream m_is;
	private DataOutputStream m_os;
	private String m_backend;
	private int m_port;

	/**
	 * High-end protocol layers
	 */
	private SockMessageServer m_mesServer;
	private SockListener m_listener;

	private static final Logger
		LOG = ESAPI.getLogger(SocketSessionLayer.class);


	/*
	 * Flag to indicate if the connection is ready to
	 * deliver service calls.
	 *
	 * @return boolean value true if the connection is valid.
	 */
	public boolean isValid() {
		// Requires a running message server. Connection method 4 does not create one.
		return ((m_socket != null) && (m_mesServer != null) && m_mesServer.isRunning());
	}

	/**
	 * Connects to the bshell server over a socket, unless already connected
	 * to the same backend and port. For connection method 4 only a
	 * listener is prepared.
	 *
	 * @param a_connectData connection settings read from J2EE CA system
	 * @throws BaanConnectionException
	 */
	public synchronized void connect(ConnectionConfig a_connectData) throws BaanConnectionException {
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: connect()");
		// Method 4 only prepares the listener and opens no socket. getBdeManager and the file
		// methods throw until a socket connect happens.
		if (a_connectData.getConnectionMethod() == 4) {
			// a listener of an earlier connect is ended first, so its port is released
			if ((m_listener != null) && m_listener.isAlive()) {
				m_listener.endListener();
			}
			m_listener = new SockListener();
			m_port = a_connectData.getPort();
		}
		else {
			// The socket is reused only when it is connected, with a message server, and backend
			// and port are unchanged. Any other case, such as a socket that validate opened,
			// reconnects.
			if ((m_socket != null)
					&& (m_mesServer != null)
					&& (m_backend != null)
					&& m_backend.equals(a_connectData.getBackend())
					&& (m_port == a_connectData.getPort()))
			{
				return;
			}
			// try to open fresh socket
			doConnect(a_connectData);
			m_mesServer = new SockMessageServer(m_socket, new SockNetReader(m_is), a_connectData);
			m_mesServer.setConnectorObject(new SockConnector(m_os));
			m_mesServer.start();
			try {
				// On protocol failure the layer is closed, leaving m_socket null, so the next
				// connect starts fresh instead of reusing this socket.
				m_mesServer.initProtocol(4, a_connectData);
			} catch (BaanConnectionException e) {
				close();
				throw e;
			}
		}
		LOG.debug(Logger.EVENT_SUCCESS, "Leave: connect()");
	}

    // no key or trust store is used for plain sockets
    public void setKeyStore(final String iPath, final String iPassword) {}
    public void setTrustStore(final String iPath, final String iPassword) {}


	/**
	 * Tries to connect to bshell server to validate socket connection only.
	 * A connect method is called to set the socket connection.
	 *
	 * @param a_connectData connection settings read from J2EE CA system
	 * @throws BaanConnectionException in case of communication errors
	 */
	public synchronized void validate(ConnectionConfig a_connectData) throws BaanConnectionException {
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: validate()");
		// Only method 3 opens a socket here, and no message server is started. Other methods
		// return without contacting the server.
		if (a_connectData.getConnectionMethod() == 3) {
			doConnect(a_connectData);
		}
		LOG.debug(Logger.EVENT_SUCCESS, "Leave: validate()");
	}

	/**
	 * Activates the listener when one has been prepared by connect().
	 *
	 * @param iConsumer the supplied BDEConsumer
	 * @param iConsumerMetaData the supplied meta data structure of the EIS concerning
	 *                          the consumer endpoint context.
	 *
	 * @throws BaanConnectionException
	 */
	public synchronized void activateListener(BDEConsumer iConsumer, byte[] iConsumerMetaData)
			throws BaanConnectionException {
		if (m_listener != null) {
			m_listener.activateListener(m_port, iConsumer, iConsumerMetaData);
		}
	}


	/**
	 * Closes this connection.
	 */
	public synchronized void close() {
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: close()");
		if (m_mesServer != null) {
			m_mesServer.stopServer();
			m_mesServer = null;
		}
		// Once m_socket is null, getBdeManager, openForRead and openForWrite throw code 6 until
		// the next connect. A socket that validate opened has no message server to close it.
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
				// ignore exception on close()
			}
		}
		m_socket = null;

		if (m_listener != null) {
			m_listener.endListener();
			m_listener = null;
		}
		LOG.debug(Logger.EVENT_SUCCESS, "Leave: close()");
	}


	/**
	 * Get an BdeManager Interface
	 *
	 * @param iCompany Baan company to use as start company
	 * @throws BaanConnectionException
	 * @return a BdeManager
	 */
	public JcaHandler getBdeManager(int iCompany) throws BaanConnectionException {
		if (m_socket != null) {
			return m_mesServer.getBdeManager(iCompany);
		}
		throw new BaanConnectionException("Not (yet) ready to accept requests", 6);
	}


	/**
	 * Creates an InputStream object mapped onto a BaaN file.
	 *
	 * @param a_serverFile name of the file in BaaN environment to open
	 * @param a_textMode Open file in text or record mode
	 * @param a_polling Keep sending read request after old one is finished
	 * @return returns an InputStream object mapped onto BaaN file
	 * @throws IOException RemoteFileExceptions while reading from file
	 * @throws BaanConnectionException
	 */
	public InputStream openForRead(String a_serverFile, boolean a_textMode, boolean a_polling) throws IOException, BaanConnectionException {
		if (m_socket != null) {
			return m_mesServer.openForRead(a_serverFile, a_textMode, a_polling);
		}
		throw new BaanConnectionException("Not (yet) ready to accept requests", 6);
	}


	/**
	 * Creates an OutputStream object mapped onto a BaaN file.
	 *
	 * @param a_serverFile name of the file in BaaN environment to open
	 * @param a_textMode Open file in text or record mode
	 * @return returns an OutputStream object mapped onto BaaN file
	 * @throws IOException RemoteFileExceptions while writing to file
	 * @throws BaanConnectionException
	 */
	public OutputStream openForWrite(String a_serverFile, boolean a_textMode) throws IOException, BaanConnectionException {
		if (m_socket != null) {
			return m_mesServer.openForWrite(a_serverFile, a_textMode);
		}
		throw new BaanConnectionException("Not (yet) ready to accept requests", 6);
	}


	/**
	 * Returns the meta data of Baan for use by connector client
	 * @return the meta data structure of the EIS
	 */
	public EISMetaData getMetaData() {
		return m_mesServer.getMetaData();
	}


	/**
	 * No startup messages exist for socket connections.
	 *
	 * @return always null.
	 */
	public String getStartupMessages() {
		return null;
	}


	/**
	 * private method. Closes any existing connection and opens
	 * a new socket to the configured backend and port.
	 *
	 * @param a_connectData connection settings holding backend and port
	 */
	private void doConnect(ConnectionConfig a_connectData) throws BaanConnectionException {

		// Stops any existing message server first. If the new socket then fails, m_socket stays
		// null, but m_backend and m_port already hold the new values.
		close();
		try {
			// setup new Connection parameters
			m_backend = a_connectData.getBackend();
			m_port	= a_connectData.getPort();

			m_socket = new Socket(m_backend, m_port);
			// Disables Nagle's algorithm so small protocol messages are sent at once instead of
			// being batched.
			m_socket.setTcpNoDelay(true);
			m_is = new DataInputStream(m_socket.getInputStream());
			m_os = new DataOutputStream(m_socket.getOutputStream());
		} catch (IOException e) {
			// Every IOException, including an unknown host, becomes code 1, with host and port in
			// the text.
			throw new BaanConnectionException("Connect failed with host:"
							+ a_connectData.getBackend() + " and port: "
							+ a_connectData.getPort(), 1);
		}
	}
}
