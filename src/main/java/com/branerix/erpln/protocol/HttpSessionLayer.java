/*
 * Implements the session layer over an HttpClient. connect replaces any open session with a new
 * one and keeps the handler of its connect request; getBdeManager hands that handler out once, to
 * a caller asking for its company or for any company, and every other call gets a handler shared
 * on the same client. File streams are opened through the client, while polling reads and
 * listeners are refused with error code 6. m_httpClient is null before connect and after close,
 * and client() turns that case into an exception.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Session layer over HTTP. connect opens the web session, whose first handler is handed out by
 * the first getBdeManager; further BDE managers are shared on the same session.
 */
public class HttpSessionLayer implements SessionLayer
{
    private static final Logger LOG = Logger.getLogger(HttpSessionLayer.class);

    private final SSLStoreParameters m_storeParameters;

    private HttpClient m_httpClient;

    /**
     * The handler of the connect request, until getBdeManager hands it out.
     */
    private JcaHandler m_connectHandler;

    /**
     * The company of the last connect, compared with the company asked of getBdeManager to decide
     * who gets the connect handler.
     */
    private int m_company;

    public HttpSessionLayer(SSLStoreParameters a_storeParameters)
    {
        m_storeParameters = a_storeParameters;
    }

    @Override
    public boolean isValid()
    {
        return m_httpClient != null && m_httpClient.isConnected();
    }

    @Override
    public void connect(ConnectionConfig a_connectData) throws BaanConnectionException
    {
        // Closing first ends any previous session, so one layer never holds two clients.
        close();
        m_httpClient = new HttpClient(a_connectData, m_storeParameters);
        m_connectHandler = m_httpClient.connect();
        m_company = a_connectData.getCompany();
    }

    /**
     * Logs in with a connect request; close ends the session again.
     */
    @Override
    public void validate(ConnectionConfig a_connectData) throws BaanConnectionException
    {
        connect(a_connectData);
    }

    @Override
    public void close()
    {
        if (m_httpClient != null)
        {
            try
            {
                m_httpClient.close("");
            }
            catch (BaanConnectionException e)
            {
                LOG.info("close failed: " + e.getMessage());
            }
            // Cleared even when closing failed, so isValid turns false and later requests are
            // refused by client().
            m_httpClient = null;
            m_connectHandler = null;
        }
    }

    @Override
    public void activateListener(BDEConsumer iConsumer, byte[] iConsumerMetaData) throws BaanConnectionException
    {
        throw new BaanConnectionException("Listener not supported over HTTP", 6);
    }

    @Override
    public synchronized JcaHandler getBdeManager(int iCompany) throws BaanConnectionException
    {
        HttpClient client = client();
        JcaHandler handler = m_connectHandler;
        // A company of -1 takes the connect handler whatever company it was opened in. For
        // example, after a connect with company 100 the first getBdeManager(100) or
        // getBdeManager(-1) gets it, while getBdeManager(200) gets a shared handler.
        if (handler != null && (iCompany == -1 || iCompany == m_company))
        {
            m_connectHandler = null;
            return handler;
        }
        return client.share(iCompany);
    }

    @Override
    public InputStream openForRead(String a_serverFile, boolean a_textMode, boolean a_polling)
            throws IOException, BaanConnectionException
    {
        if (a_polling)
        {
            throw new BaanConnectionException("Polling not supported over HTTP", 6);
        }
        return client().openForRead(a_serverFile, a_textMode);
    }

    @Override
    public OutputStream openForWrite(String a_serverFile, boolean a_textMode) throws IOException, BaanConnectionException
    {
        return client().openForWrite(a_serverFile, a_textMode);
    }

    @Override
    public EISMetaData getMetaData()
    {
        return m_httpClient.getEISMetaData();
    }

    @Override
    public String getStartupMessages()
    {
        return null;
    }

    private HttpClient client() throws BaanConnectionException
    {
        if (m_httpClient == null)
        {
            throw new BaanConnectionException("Not (yet) ready to accept requests", 6);
        }
        return m_httpClient;
    }
}
