package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;
import com.branerix.erpln.util.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SockListener extends Thread implements Listener {
	BDEConsumer mBDEConsumer;

	byte[] mConsumerMetaData;

	ServerSocket mServerSocket;

	volatile boolean mRunning;

	Vector<SockMessageServer> mMessageServers;

	private static Logger LOG = Logger.getLogger(SockListener.class);

	public void activateListener(int iPort, BDEConsumer iConsumer,
			byte[] iConsumerMetaData) throws BaanConnectionException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("activateListener(), port: " + Integer.toString(iPort));
		}
		// A Thread can be started only once, so a second activation is refused, also after
		// endListener, before a port is bound.
		if (getState() != State.NEW) {
			throw new BaanConnectionException("Listener already active", 7);
		}

		mBDEConsumer = iConsumer;
		doActivateListener(iPort, iConsumerMetaData);
	}

	@Override
	public byte[] getMetaData() {
		return mConsumerMetaData;
	}

	private void doActivateListener(int iPort, byte[] iConsumerMetaData)
			throws BaanConnectionException {
		mConsumerMetaData = iConsumerMetaData;
		// Each activation starts with an empty server list and stores the metadata returned by
		// getMetaData.
		mMessageServers = new Vector<SockMessageServer>();
		try {
			mServerSocket = new ServerSocket(iPort);
		} catch (IOException e) {
			throw new BaanConnectionException(
					"Creation of listener socket failed", 5);
		}
		// Set before start() so run() does not exit at once.
		mRunning = true;
		this.start();
	}

	/**
	 * stops the listener and all message servers it has started
	 */
	public void endListener() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("endListener()");
		}

		// Cleared before closing the socket, so the IOException from accept() ends the run loop.
		mRunning = false;
		try {
			// close server socket to make accept() return
			mServerSocket.close();
			// the port is released only once the thread has left accept()
			join();
		} catch (IOException | InterruptedException e) {
		}

		Enumeration<SockMessageServer> e = mMessageServers.elements();
		while (e.hasMoreElements()) {
			SockMessageServer mesServer = e.nextElement();
			mesServer.stopServer();
		}
	}

	/**
	 * Accepts incoming connections and starts a message server for each of
	 * them. The thread is started by <code>activateListener</code>.
	 */
	@Override
	public void run() {
		while (mRunning) {
			Socket acceptSocket = null;
			try {
				acceptSocket = mServerSocket.accept();
				// Frames are sent at once without being held back for coalescing.
				acceptSocket.setTcpNoDelay(true);
				DataInputStream is = new DataInputStream(acceptSocket
						.getInputStream());
				DataOutputStream os = new DataOutputStream(acceptSocket
						.getOutputStream());

				SockMessageServer mesServer = new SockMessageServer(
						acceptSocket, new SockNetReader(is), null);
				mesServer.setConnectorObject(new SockConnector(os));
				mesServer.setListener(this);
				// Guards against concurrent removeMessageServer calls, which are synchronized on
				// this.
				synchronized (this) {
					mMessageServers.add(mesServer);
				}
				mesServer.start();
			} catch (IOException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Socket closed event");
				}
				// a connection accepted before the failure is not served, so it is closed
				if (acceptSocket != null) {
					try {
						acceptSocket.close();
					} catch (IOException e2) {
					}
				}
			}
		}
	}

	@Override
	public synchronized void removeMessageServer(MessageServer a_messageServer) {
		// Null until activateListener has run.
		if (mMessageServers != null) {
			mMessageServers.remove(a_messageServer);
		}
	}

	/**
	 * method that is called when a BDE message from baan is received
	 * 
	 * @param a_bdeMessage
	 *            the BDE message
	 */
	@Override
	public synchronized int onBDEMessage(byte[] a_bdeMessage) {
		// Synchronized, so events from all message servers reach the consumer one at a time.
		// Without a consumer, -1 is returned.
		if (mBDEConsumer != null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Received BDE Event:\n"
						+ XmlUtil.getPrettyXml(a_bdeMessage));
			}
			return mBDEConsumer.onBDEMessage(a_bdeMessage);
		} else
			return -1;
	}

}
