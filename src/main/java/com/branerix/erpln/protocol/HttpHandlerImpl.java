/*
 * Adapts JcaHandler to an HttpClient by passing the connection id fixed at construction as the
 * first argument of each forwarded call. Only BDE dispatch, DLL execution and close reach the
 * client. BOD, SQL and transaction calls throw UnsupportedOperationException, and isRunning
 * reports true.
 */
package com.branerix.erpln.protocol;

import java.io.OutputStream;
import java.util.Vector;

/**
 * JcaHandlerImpl for HTTP.
 *
 */
public class HttpHandlerImpl implements JcaHandler {

	private final HttpClient m_httpClient;
	/**
	 * Identifies this handler's connection to the HttpClient, including when close releases it.
	 */
	private final String m_conid;

	public HttpHandlerImpl(final HttpClient a_httpClient, final String a_conid) {
		m_httpClient = a_httpClient;
		m_conid = a_conid;
	}
	
	public String getConid() {
		return m_conid;
	}


	@Override
	public DispatchBdeResult dispatchBDE(final String a_bdeName, final String a_bdeMethod, final byte[] a_request) throws BaanConnectionException {
		return m_httpClient.dispatchBDE(m_conid, a_bdeName, a_bdeMethod, a_request);
	}


	@Override
	public int dispatchBOD(final byte[] a_header, final byte[] a_request) throws BaanConnectionException {
		throw new UnsupportedOperationException();
	}


	@Override
	public byte[] executeBaanDll(final byte[] a_request, final Vector<String> a_errors, final OutputStream a_dsMessages) throws BaanConnectionException {
		// Only the request and the errors vector reach the client, so this method writes nothing
		// to a_dsMessages.
		return m_httpClient.executeBaanDll(m_conid, a_request, a_errors);
	}


	@Override
	public byte[] executeSQLQuery(final byte[] a_request, final Vector<String> a_errors) throws BaanConnectionException {
		throw new UnsupportedOperationException();
	}


	@Override
	public int startLocalTransaction() throws BaanConnectionException {
		throw new UnsupportedOperationException();
	}


	@Override
	public int abortLocalTransaction() throws BaanConnectionException {
		throw new UnsupportedOperationException();
	}


	@Override
	public int commitLocalTransaction() throws BaanConnectionException {
		throw new UnsupportedOperationException();
	}


	@Override
	public int close() throws BaanConnectionException {
		m_httpClient.close(getConid());
		// Returns 0 whenever the client's close returns normally; any failure surfaces only as its
		// exception.
		return 0;
	}


	@Override
	public boolean isRunning() {
		// no persistent connection to check, always reported as running
		return true;
	}


}
