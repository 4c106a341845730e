/*
 * Runs as a named thread that carries synchronous requests from callers to a backend over one
 * connection and routes the backend's replies back to the waiting caller. Each request takes the
 * RequestToken, then, holding this object's monitor, sends through the Connector and blocks in
 * waitForReply. The dispatch methods turn a reply message into a call on a receive or failure
 * handler, which fills a result field, sets m_replyReceived and calls notify. initProtocol stores
 * the metadata that assertProtocolVersion reads later. signalException stops the server, wakes the
 * waiter and passes the exception to the registered handlers and the listener.
 */
package com.branerix.erpln.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * start() sets m_running and clears m_errors before the thread starts, so a request made right
 * after start() is not rejected by waitForReply.
 */
public class MessageServer extends Thread
{
    // serializes the requests sent to the backend
    private RequestToken m_token;
    // the bdemanagers waiting for reply from backend
    private Hashtable<Integer, JcaHandler> m_waitingBdeMan;

    protected NetReader m_netReader;
    private Socket m_socket;
    protected boolean m_running;

    /**
     * Written under the monitor by every reply and failure handler; waitForReply resets it after
     * the send and loops until it or m_exception is set.
     */
    private boolean m_replyReceived;
    protected Connector m_connector;
    /**
     * Cleared before each request; set by failure replies, by a timeout in waitForReply or by
     * signalException, and turned into a BaanConnectionException by throwBaanException.
     */
    protected Exception m_exception;
    /**
     * Text lines from failure replies, joined one per line by throwBaanException; waitForReply
     * clears them at the start of every request.
     */
    protected Vector<String>  m_errors = new Vector<String>();
    protected JcaHandler m_bdeManager;
    private EISMetaData m_eisMetaData;
    private Listener m_listener;
    /**
     * m_fileId, m_readBuffer and m_returnValue are reply slots that the ack handlers write and
     * that the waiting caller copies into locals before it leaves the monitor.
     */
    private int m_fileId;
    private byte[] m_readBuffer;
    private int m_returnValue;

    protected final ConnectionConfig m_connectData;

    /**
     * Milliseconds; only getBdeManager uses a limit, and all other requests pass -1 and wait
     * without one.
     */
    private static final int BDE_INIT_TIMEOUT = 40000;

    private static final Logger LOG = ESAPI.getLogger(MessageServer.class);

    public MessageServer(Socket a_socket, NetReader a_netReader, ConnectionConfig a_connectData)
    {
        super("MessageServer");
        m_socket = a_socket;
        m_netReader = a_netReader;
        m_connectData = a_connectData;
        m_exception = null;
        m_connector = null;
        m_token = new RequestToken();
        m_waitingBdeMan = new Hashtable<Integer, JcaHandler>();
    }

    /**
     * Also counts as a reply: it sets m_replyReceived and notifies, so a caller blocked in
     * waitForReply returns without an exception.
     */
    public synchronized void setConnectorObject(Connector a_connector)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "setConnectorObject()");
        m_connector = a_connector;
        m_replyReceived = true;
        notify();
    }

    public void start()
    {
        m_running = true;
        m_errors.clear();
        super.start();
    }

    /**
     * Clears the running flag before closing the socket, so any later waitForReply fails at once
     * with code 4; an IOException from close is ignored.
     */
    public void stopServer()
    {
        m_running = false;
        try
        {
            m_socket.close();
        }
        catch (IOException ex)
        {
        }
    }

    public boolean isRunning()
    {
        return m_running;
    }

    /**
     * Asks the backend for a JcaHandler, waits up to 40000 ms for setBdeManager to deliver it, and
     * throws through throwBaanException when none arrives.
     */
    public JcaHandler getBdeManager(int iCompany) throws BaanConnectionException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: getBdeManager()");

        // Every company value other than -1 needs backend protocol version 2 or newer.
        if (iCompany != -1)
        {
            assertProtocolVersion(2);
        }
        JcaHandler bdeManager;

        // send request to backend, if connected
        bdeManager = m_bdeManager;
        // Without a connector nothing is sent and the handler already held is returned, or an
        // exception is thrown if there is none.
        if (m_connector != null)
        {
            try
            {
                // get the request token and send request for a JcaHandler
                m_token.getRequestToken();

                // The monitor is held from the send until wait() releases it, so the synchronized
                // reply handler cannot set m_replyReceived before waitForReply resets it to false.
                synchronized (this)
                {
                    // Cleared first so that a handler left from an earlier request cannot be
                    // mistaken for this reply.
                    m_bdeManager = null;
                    m_exception = null;            
                    m_connector.sendOpenBdeRequest(iCompany);
                    waitForReply(BDE_INIT_TIMEOUT);
                    bdeManager = m_bdeManager;
                }
            }
            finally
            {
                m_token.releaseRequestToken();
            }
        }

        // throwBaanException always throws, so a null handler is never returned.
        if (bdeManager == null)
        {
            // this is an non recoverable error, throw an exception
            throwBaanException();
        }
        LOG.debug(Logger.EVENT_SUCCESS, "Leave: getBdeManager()");

        return bdeManager;
    }

    public InputStream openForRead(String a_serverFile, boolean a_textMode) throws IOException,
            BaanConnectionException
    {
        return openForRead(a_serverFile, a_textMode, false);
    }
    
    /**
     * Opens a backend file for reading and wraps the file id the backend returns in a
     * ServerFileInputStream that calls back into fileReadBlock and fileClose.
     */
    public InputStream openForRead(String a_serverFile, boolean a_textMode, boolean a_polling) throws IOException,
            BaanConnectionException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: openForRead()");

        // For example, polling true needs version 5 and polling false needs version 3.
        int minProtocolVersion = a_polling ? 5: 3;
        assertProtocolVersion(minProtocolVersion); // polling needs protocol 5
        if (m_connector == null)
        {
            throw new BaanConnectionException("Not connected", 6);
        }
        int mode = 1; // Read
        // Text mode ORs in 0x10: 1 becomes 0x11 (17) for reading, and for writing 2 becomes 0x12
        // (18).
        if (a_textMode)
        {
            mode = mode | 0x10; // text mode
        }
        InputStream is;
        int fileId = 0;
        try
        {
            // get the request token and send request to open a server file
            m_token.getRequestToken();

            synchronized (this)
            {
                m_exception = null;
                m_fileId = 0;
                m_connector.sendOpenFileRequest(a_serverFile, mode, a_polling);
                // The open request waits without a time limit; only a reply, a failure signal or
                // stopServer ends it.
                waitForReply(-1);
                fileId = m_fileId;
            }
        }
        finally
        {
            m_token.releaseRequestToken();
        }
        // dispatchReplyMessage uses -1 when the reply carries no file handle attribute, so a
        // missing handle ends here as an IOException.
        if (fileId < 0)
        {
            // this is an non recoverable error, throw an exception
            throw new IOException("Open of server file failed");
        }
        is = new ServerFileInputStream(fileId, this);

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: openForRead()");

        return is;
    }

    /**
     * The write counterpart of openForRead: it uses mode 2, has no polling option and always needs
     * protocol version 3.
     */
    public OutputStream openForWrite(String a_serverFile, boolean a_textMode) throws IOException,
            BaanConnectionException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: openForWrite()");

        assertProtocolVersion(3); // file support needs protocol 3
        if (m_connector == null)
        {
            throw new BaanConnectionException("Not connected", 6);
        }
        int mode = 2; // Write
        if (a_textMode)
        {
            mode = mode | 0x10; // text mode
        }
        OutputStream os;
        int fileId = 0;
        try
        {
            // get the request token and send request to open a server file
            m_token.getRequestToken();

            synchronized (this)
            {
                m_exception = null;
                m_fileId = 0;
                m_connector.sendOpenFileRequest(a_serverFile, mode, false);
                waitForReply(-1);
                fileId = m_fileId;
            }
        }
        finally
        {
            // release the token
            m_token.releaseRequestToken();
        }
        if (fileId < 0)
        {
            // this is an non recoverable error, throw an exception
            throw new IOException("Open of server file failed");
        }
        // The stream keeps the file id and sends its blocks through fileWriteBlock.
        os = new ServerFileOutputStream(fileId, this);

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: openForWrite()");

        return os;
    }

    /**
     * a_eofReached is an out parameter and must have at least one element. The returned buffer is
     * null when the reply had no data attribute.
     */
    public byte[] fileReadBlock(int a_fileId, boolean[] a_eofReached) throws IOException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: fileReadBlock()");

        int returnValue = 0;
        byte[] readBuffer = null;
        try
        {
            // get the request token and send request to read a block of a server file
            m_token.getRequestToken();

            synchronized (this)
            {
                // Sent before the slots are reset; this is still correct because the monitor is
                // held until wait() releases it.
                m_connector.sendReadRequest(a_fileId);

                m_readBuffer = null;
                m_returnValue = 0;
                try
                {
                    waitForReply(-1);
                    returnValue = m_returnValue;
                    readBuffer = m_readBuffer;
                }
                catch (BaanConnectionException e)
                {
                    // The connection failure is rethrown as an IOException so that the stream
                    // classes see only IOException.
                    throw new IOException("Connection broken: " + e.toString());
                }
            }
        }
        finally
        {
            // release the token
            m_token.releaseRequestToken();
        }

        // dispatchReplyMessage sets a missing return value to -1, so a reply without one also
        // fails here.
        if (returnValue < 0)
        {
            // this is an non recoverable error
            throw new IOException("Read of server file failed");
        }
        // Only a return value of exactly 1 marks end of file; 0 or 2 leave the flag false.
        a_eofReached[0] = (returnValue == 1);

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: fileReadBlock()");

        return readBuffer;
    }

    /**
     * a_eof travels with the block to the backend; a negative return value in the write ack
     * becomes an IOException.
     */
    public void fileWriteBlock(int a_fileId, boolean a_eof, byte[] a_buffer) throws IOException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: fileWriteBlock()");

        int returnValue = 0;
        try
        {
            // get the request token and send request to write a block to a server file
            m_token.getRequestToken();

            synchronized (this)
            {
                m_connector.sendWriteRequest(a_fileId, a_eof, a_buffer);

                m_returnValue = 0;
                try
                {
                    waitForReply(-1);
                    returnValue = m_returnValue;
                }
                catch (BaanConnectionException e)
                {
                    throw new IOException("Connection broken: " + e.toString());
                }
            }
        }
        finally
        {
            // release the token
            m_token.releaseRequestToken();
        }
        if (returnValue < 0)
        {
            // this is an non recoverable error
            throw new IOException("Write of server file failed");
        }

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: fileWriteBlock()");
    }

    /**
     * Runs the same token, send, wait and copy sequence as the read and write calls; the ack's
     * return value decides between success and IOException.
     */
    public void fileClose(int a_fileId) throws IOException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: fileClose()");

        int returnValue = 0;
        try
        {
            // get the request token and send request to close a server file
            m_token.getRequestToken();

            synchronized (this)
            {
                m_connector.sendCloseRequest(a_fileId);

                m_returnValue = 0;
                try
                {
                    waitForReply(-1);
                    returnValue = m_returnValue;
                }
                catch (BaanConnectionException e)
                {
                    throw new IOException("Connection broken: " + e.toString());
                }
            }
        }
        finally
        {
            // release the token
            m_token.releaseRequestToken();
        }

        if (returnValue < 0)
        {
            // this is an non recoverable error
            throw new IOException("Close of server file failed");
        }

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: fileClose()");
    }

    public EISMetaData getMetaData()
    {
        return m_eisMetaData;
    }

    /**
     * first time connect with ERPLN backend to get the meta data back.
     * only performed on first setup connection with Backend.
     * @param a_protocolVersion initial protocol version to use
     * @return EISMetaData META data information
     * @throws BaanConnectionException when exception occur with the backend
     */
    public EISMetaData initProtocol(int a_protocolVersion, ConnectionConfig a_connectData) throws BaanConnectionException
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Enter: initProtocol()");
        
        if (m_connector != null)
        {
            // send an initialize request to the server
            try
            {
                m_token.getRequestToken();

                synchronized (this)
                {
                    m_exception = null;
                    m_eisMetaData = null;

                    // here we try to initialize the protocol
                    m_connector.sendInitProtocol(a_protocolVersion, a_connectData);

                    // receiveInitReply fills m_eisMetaData on success; a failed init sets
                    // m_exception, so waitForReply throws before the check below.
                    waitForReply(-1);
                }
            }

            finally
            {
                // release the token
                m_token.releaseRequestToken();
            }
        }

        // check the result
        if (m_eisMetaData == null)
        {
            // this is an non recoverable error, throw an exception
            throwBaanException();
        }
        // The connector switches to the version the backend reported, which can differ from
        // a_protocolVersion.
        m_connector.setProtocolVersion(m_eisMetaData.getEISprotocolVersion());

        LOG.debug(Logger.EVENT_SUCCESS, "Leave: initProtocol()");

        return m_eisMetaData;
    }

    /**
     * Waits for the backend reply; a timeout of zero or less waits without limit.
     * @throws BaanConnectionException when not running, on timeout or on a signalled exception
     */
    private void waitForReply(int timeout) throws BaanConnectionException
    {
        // Rejects requests after stopServer or signalException with code 4 before any waiting
        // starts.
        if (!m_running)
        {
            LOG.error(Logger.EVENT_FAILURE, "MessageServer not running anymore");
            throw new BaanConnectionException("Baan connection is lost.", 4);
        }
        
        // Errors left from earlier requests are dropped here, so getAndClearAllErrors only returns
        // those from the most recent request.
        m_exception = null;
        m_errors.clear();
        m_replyReceived = false;
        long start = System.currentTimeMillis();

        // The loop absorbs spurious wakeups and interrupts; an interrupt is swallowed and the wait
        // resumes.
        while (!m_replyReceived && m_exception == null)
        {
            try
            {
                if (timeout > 0)
                {
                    // Each wait uses the full timeout again and elapsed time counts from start.
                    // With 40000 ms, a wakeup at 25000 ms with no reply starts another wait that
                    // ends at 65000 ms, and only then is the timeout exception set.
                    wait(timeout);
                }
                else
                {
                    wait();
                }
            }
            catch (InterruptedException ex)
            {
            }

            // check for a timeout
            if (timeout > 0 && System.currentTimeMillis() - start >= timeout)
            {
                // force an exception when a timeout occurs
                m_exception = new IOException("Timeout on backend reply");
            }
        }
        // A failure reply sets both m_replyReceived and m_exception, and the exception wins here.
        if (m_exception != null)
        {
            throwBaanException();
        }
    }

    // methods to work with received reply request message

    public void dispatchReplyMessage(DsMessage dsMess) throws ThreeGLException
    {
        // Collects the known attributes into locals and removes each consumed one from the
        // message's table, so that unknown attributes stay. The defaults mark missing values:
        // return value, error code and file id default to -1, and a missing frame stays 0 and is
        // rejected below.
        Hashtable<Integer, DsAttribute> attributes = dsMess.getAttributes();
        int frameIndicator = 0;
        String eisProductName = "";
        String eisProductVersion = "";
        String eisUserName = "";
        int eisProtocolVersion = 0;
        int returnValue = -1;
        int errorCode = -1;
        int fileId = -1;
        byte[] buffer = null;
        String returnMessage = "";
        Enumeration<DsAttribute> e = attributes.elements();
        while (e.hasMoreElements())
        {
            DsAttribute attribute = e.nextElement();
            int attributeType = attribute.getType();
            switch (attributeType)
            {
                case DsConnector.ATTR_USER: // EIS user name
                    eisUserName = attribute.getValueString();
                    break;
                case DsConnector.ATTR_PRODUCT_NAME: // product name
                    eisProductName = attribute.getValueString();
                    break;
                case DsConnector.ATTR_PRODUCT_VERSION: // product version
                    eisProductVersion = attribute.getValueString();
                    break;
                case DsConnector.ATTR_PROTOCOL_VERSION: // protocol version
                    eisProtocolVersion = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_RETURN_VALUE: // return value
                    returnValue = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_RETURN_CODE: // error code
                    errorCode = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_MESSAGE: // return message
                    returnMessage = attribute.getValueString();
                    break;
                case DsConnector.ATTR_DATA: // data buffer
                    buffer = attribute.getValueVoid();
                    break;
                case DsConnector.ATTR_FILE_HANDLE: // file id
                    fileId = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_FRAME: // frame indicator
                    frameIndicator = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_BDE_MANAGER: // consumed without use
                    break;
                default:
                    // continue skips the remove below, so unrecognised attributes stay in the
                    // message.
                    continue; // when ignored do not delete
            }
            attributes.remove(Integer.valueOf(attributeType));
        }

        // Frame codes 15 (init), 17 (bde manager failure) and 4, 6, 8 and 10 (file open, read,
        // write and close acks) are handled; any other, including 0, throws ThreeGLException.
        switch (frameIndicator)
        {
            case 15: // setup connection reply
                receiveInitReply(eisUserName, eisProductName, eisProductVersion, eisProtocolVersion, returnValue,
                        returnMessage);
                break;

            case 17: // open bdemanager failed
                startBdeManagerFailed(errorCode);
                break;

            case 4: // file open reply
                receiveFileOpenAck(fileId);
                break;

            case 6: // file read reply
                receiveFileReadAck(fileId, returnValue, buffer);
                break;

            case 8: // file write reply
                receiveFileWriteAck(fileId, returnValue);
                break;

            case 10: // file close reply
                receiveFileCloseAck(fileId, returnValue);
                break;
            default:
                throw new ThreeGLException("Not supported value for DsNaction: " + frameIndicator);
        }
    }

    /**
     * Handles messages that the backend starts itself: frame 32 asks for publisher metadata and
     * frame 34 delivers a BDE message. Both are answered through the connector without the request
     * token.
     */
    public void dispatchPubMessage(DsMessage dsMess) throws ThreeGLException
    {
        Hashtable<Integer, DsAttribute> attributes = dsMess.getAttributes();
        int frameIndicator = 0;
        byte[] messageArea = null;
        byte[] headerArea = null;
        int producerVersion = 0;
        Enumeration<DsAttribute> e = attributes.elements();
        while (e.hasMoreElements())
        {
            DsAttribute attribute = e.nextElement();
            int attributeType = attribute.getType();
            switch (attributeType)
            {
                case DsConnector.ATTR_DATA: // data buffer
                    messageArea = attribute.getValueVoid();
                    break;
                case DsConnector.ATTR_HEADER: // header area
                    headerArea = attribute.getValueVoid();
                    break;
                case DsConnector.ATTR_PROTOCOL_VERSION: // producer protocol version
                    producerVersion = attribute.getValueInt();
                    break;
                case DsConnector.ATTR_FRAME: // frame indicator
                    frameIndicator = attribute.getValueInt();
                    break;
                default:
                    continue; // when ignored do not delete
            }
            // Only the attributes listed above are removed; all others stay in the message.
            attributes.remove(Integer.valueOf(attributeType));
        }

        switch (frameIndicator)
        {
            case 32: // publisher init request
                handlePubInitRequest(producerVersion);
                break;

            case 34: // publication bde request
                handlePubBdeRequest(messageArea);
                break;
            default:
                throw new ThreeGLException("Not supported value for DsNaction: " + frameIndicator);
        }
    }

    // The following methods are here the receiver methods to work
    // with responses from the ERPLN Server

    private synchronized void receiveInitReply(String a_eisUserName, String a_productName, String a_productVersion,
            int a_eisProtocolVersion, int a_returnValue, String a_returnMessage)
    {
        // A positive return value counts as success; the -1 default for a missing attribute counts
        // as failure.
        if (a_returnValue > 0)
        {
            // init reply received, we can get the meta data back
            m_eisMetaData = new EISMetaDataImpl(a_eisUserName, a_productName, a_productVersion, a_eisProtocolVersion);
        }
        else
        {
            // Three error lines plus an IOException with no message, so throwBaanException reports
            // code 5 with a "Communication failure" prefix.
            m_errors.add("Failed to initialize protocol");
            m_errors.add(errorCodeToString(a_returnValue));
            m_errors.add(a_returnMessage);
            m_exception = new IOException();
        }
        LOG.debug(Logger.EVENT_UNSPECIFIED, "receiveInitReply()");
        m_replyReceived = true;
        notify();
    }

    /**
     * Delivers the result that getBdeManager waits for; the caller reads m_bdeManager after the
     * wake.
     */
    public synchronized void setBdeManager(JcaHandler a_manager)
    {
        m_bdeManager = a_manager;
        LOG.debug(Logger.EVENT_UNSPECIFIED, "setBdeManager()");
        m_replyReceived = true;
        notify();
    }

    /**
     * Ends the wait with an IOException. For example, error code -1 adds "Failed to start
     * bdemanager" and "reason: Company not available".
     */
    public synchronized void startBdeManagerFailed(int a_errorCode)
    {
        m_errors.add("Failed to start bdemanager");
        m_errors.add(errorCodeToString(a_errorCode));
        m_exception = new IOException();
        LOG.debug(Logger.EVENT_UNSPECIFIED, "startBdeManagerFailed()");
        m_replyReceived = true;
        notify();
    }

    /**
     * Known codes run from -1 to -7; any other, such as -9, gives "reason: Error code: -9".
     */
    private String errorCodeToString(int a_errorCode)
    {
        String reason = "reason: ";
        switch (a_errorCode)
        {
            case -1:
                reason += "Company not available";
                break;
            case -2:
                reason += "No permission to change to this company.";
                break;
            case -3:
                reason += "Package combination does not correspond with new company number.";
                break;
            case -4:
                reason += "First day of the week does not correspond to first day of the week of original company.";
                break;
            case -5:
                reason += "Wrong internal state";
                break;
            case -6:
                reason += "Activation failure";
                break;
            case -7:
                reason += "Authentication failure";
                break;
            default:
                reason += "Error code: " + a_errorCode;
        }
        return reason;
    }

    public void addWaitingBdeManager(JcaHandlerImpl a_bdeMan)
    {
        // A second handler with the same id replaces the first, and only the replacement then
        // receives exceptions.
        m_waitingBdeMan.put(Integer.valueOf(a_bdeMan.getBdeManId()), a_bdeMan);
    }

    public void removeWaitingBdeManager(JcaHandlerImpl a_bdeMan)
    {
        m_waitingBdeMan.remove(Integer.valueOf(a_bdeMan.getBdeManId()));
    }

    /**
     * Stores the id that openForRead and openForWrite check; a negative id means the open failed.
     */
    public synchronized void receiveFileOpenAck(int a_fileId)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "receiveFileOpenAck()");
        m_fileId = a_fileId;
        m_replyReceived = true;
        notify();
    }

    /**
     * Stores the read status and data block that fileReadBlock copies before it leaves the
     * monitor.
     */
    public synchronized void receiveFileReadAck(int a_fileId, int a_returnValue, byte[] a_readBuffer)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "receiveFileReadAck()");
        m_fileId = a_fileId;
        m_returnValue = a_returnValue;
        m_readBuffer = a_readBuffer;
        m_replyReceived = true;
        notify();
    }

    public synchronized void receiveFileWriteAck(int a_fileId, int a_returnValue)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "receiveFileWriteAck()");
        m_fileId = a_fileId;
        m_returnValue = a_returnValue;
        m_replyReceived = true;
        notify();
    }

    public synchronized void receiveFileCloseAck(int a_fileId, int a_returnValue)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "receiveFileCloseAck()");
        m_fileId = a_fileId;
        m_returnValue = a_returnValue;
        m_replyReceived = true;
        notify();
    }

    public void setListener(Listener a_listener)
    {
        m_listener = a_listener;
    }

    public Listener getListener()
    {
        return m_listener;
    }

    /** put all errors in the a_errors parameter and clear the errors
     * @param a_errors contains the errors after the operation
     */
    public void getAndClearAllErrors(Vector<String> a_errors)
    {
        // Copies the errors before clearing them; the next request clears them anyway in
        // waitForReply.
        a_errors.addAll(m_errors);
        m_errors.clear();
    }

    public void assertProtocolVersion(int a_minimalVersion) throws BaanConnectionException
    {
        // Reads the metadata stored by initProtocol. For example, a backend that reports version 3
        // rejects a polling open, which needs 5, with code 6.
        if (m_eisMetaData.getEISprotocolVersion() < a_minimalVersion)
        {
            throw new BaanConnectionException("Backend protocol version too old, currently: "
                    + m_eisMetaData.getEISprotocolVersion() + ", must be at least: " + a_minimalVersion, 6);
        }
    }

    /**
     * dsmessage collecting; does nothing
     */
    public void setDsMessageCollecting()
    {
    }

    /**
     * filling a stream with dsmessages; does nothing
     * @param a_dsMessages the stream, left untouched
     */
    public void fillDsMessageOutputStream(OutputStream a_dsMessages)
    {
    }

    /**
     * Answers at once without waiting: with no listener it returns -1 and an empty metadata array,
     * otherwise 1 and the listener's metadata.
     */
    private synchronized void handlePubInitRequest(int a_producerVersion)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "handlePubInitRequest(), producerVersion: "
                + Integer.toString(a_producerVersion));

        int returnValue = 1; // success
        byte[] metaData;
        if (m_listener == null)
        {
            returnValue = -1;
            metaData = new byte[0];
        }
        else
        {
            metaData = m_listener.getMetaData();
        }
        m_connector.sendPubInitAck(1, returnValue, metaData);
    }

    /**
     * The listener's result goes back to the backend unchanged; -1 is sent when no listener is
     * set.
     */
    private void handlePubBdeRequest(byte[] a_bdeMessage)
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "handlePubBdeRequest()");

        int returnValue = -1; // error
        if (m_listener != null)
        {
            returnValue = m_listener.onBDEMessage(a_bdeMessage);
        }
        m_connector.sendPubBdeAck(returnValue);
    }

    /**
     * notify wakes a single thread; that is enough because only the token holder can be waiting on
     * this monitor.
     */
    protected synchronized void signalException(Exception a_exception)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "signalException: " + a_exception);
        }
        // With m_running false, every later request fails in waitForReply before it sends
        // anything.
        m_exception = a_exception;
        m_running = false;

        notify();
        // pass the exception to the waiting bde-managers
        if(!m_waitingBdeMan.isEmpty())
        {
            Enumeration e = m_waitingBdeMan.elements();
            while(e.hasMoreElements())
            {
                JcaHandlerImpl bdeMan = (JcaHandlerImpl) e.nextElement();
                bdeMan.signalException(a_exception);
            }
        }
        // Detaches this server from the listener so it receives no more publication traffic.
        if(m_listener != null)
        {
          m_listener.removeMessageServer(this);  
        }
    }

    /**
     * Compile a message using parsed errors and Exception
     * and use to created a new BaanConnectionException which is thrown.
     * 
     * @throws BaanConnectionException
     */
    protected void throwBaanException() throws BaanConnectionException
    {
        // Always throws. The code depends on the cause: no exception gives 4, an IOException gives
        // 5 with a "Communication failure" prefix, a ThreeGLException gives 7, and any other
        // exception gives 6. The collected error lines, one per line, follow the prefix.
        StringBuffer sb = new StringBuffer();
        LOG.debug(Logger.EVENT_UNSPECIFIED, "throwsBaanException()");
        if (!m_errors.isEmpty())
        {
            // parse the errors
            Enumeration<String> elements = m_errors.elements();
            while(elements.hasMoreElements())
            {
               sb.append(elements.nextElement()).append('\n'); 
            }
        }
        
        // A null exception means the request ended with no result, as when getBdeManager has no
        // connector and no handler.
        if(m_exception == null)
        {
            if(LOG.isDebugEnabled())
            {
                LOG.debug(Logger.EVENT_UNSPECIFIED, "No exception set, Bshell message: " + sb.toString());
            }
            // no Exception, only no data back
            throw new BaanConnectionException(sb.toString(), 4);
        }
        
        if(LOG.isDebugEnabled())
        {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Causing exception: " + m_exception.toString());
        }
        
        if(m_exception instanceof IOException)
        {
            sb.insert(0, "Communication failure\n");
            throw new BaanConnectionException(sb.toString(), 5, m_exception);    
        }
        else if(m_exception instanceof ThreeGLException)
        {
            throw new BaanConnectionException(sb.toString(), 7, m_exception);
        }
        
        // unknow exception, use default
        sb.insert(0, "Unknow exception in MessageServer\n");
        throw new BaanConnectionException(sb.toString(), 6, m_exception);
    }
    
    /**
     * Logs only at debug level; the tenant is appended only when it is non-empty, and any
     * exception from the config getters is dropped.
     */
    protected void logConnectionData()
    {
        if (m_connectData != null && LOG.isDebugEnabled())
        {
            try
            {
                String message = "Backend='" + m_connectData.getBackend() + "', User='" + m_connectData.getUser()
                        + "', BSE='" + m_connectData.getBSE() + "', Bshell='" + m_connectData.getBshellName()
                        + "', Port=" + m_connectData.getPort() + ", Company=" + m_connectData.getCompany();
                if (m_connectData.getTenant() != null && m_connectData.getTenant().length() > 0)
                {
                    message += ", Tenant=" + m_connectData.getTenant();
                }
                LOG.debug(Logger.EVENT_UNSPECIFIED, message);
            }
            catch (Exception ee)
            {
                // ignore all exceptions
            }
        }
    }
}
