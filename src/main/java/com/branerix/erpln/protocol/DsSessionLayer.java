/*
 * Opens one TCP session to an application server, logs in, and hands the open socket to a
 * DsMessageServer that then serves BDE managers, file streams and metadata. connectSetup picks a
 * login by connection method: 1 uses rexec, 2 uses an encrypted user/password login with or
 * without a tenant, and 8 sends a user and SAML token inside a TLS layer over the same socket.
 * connect then runs the ipc_boot and bshell handshakes and starts the message server. m_state
 * moves from IDLE to VALIDATED after login and to ESTABLISHED after initProtocol, and close
 * returns it to IDLE. All handshakes exchange zero-terminated UTF-8 strings and big-endian shorts.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;
import com.branerix.erpln.util.LogUtils;
import com.branerix.erpln.util.StringUtils;
import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Holds at most one session at a time, because every new login starts by calling close, so one
 * instance owns one socket.
 */
public class DsSessionLayer implements SessionLayer
{
    private static Logger LOG = Logger.getLogger(DsSessionLayer.class);

    // Primary socket
    private Socket m_socket;
    /**
     * Streams over the plain socket, used for every handshake and later wrapped by the message
     * server; baanLoginSSL swaps them for TLS streams only while its exchange runs.
     */
    private DataInputStream m_is;
    private DataOutputStream m_os;

    // IPC_boot
    private Vector<String> m_ipcboot_args;

    // Message server
    private DsMessageServer m_mesServer;

    /**
     * Holds IDLE, VALIDATED or ESTABLISHED, and getState turns it into a name for log lines.
     */
    private int m_state;

    private String m_backend;
    private int m_portNumber;
    /**
     * Together with m_user and m_password, records the last login so connect can decide whether a
     * VALIDATED socket may be reused.
     */
    private int m_method;
    private String m_user;
    private String m_password;

    /**
     * Newline-joined errors from connector creation, or null when none came back or after close.
     */
    private String m_startupMessages;

    /**
     * Passed to the shared SSLFactoryCache to build the socket factory for method 8.
     */
    private final SSLStoreParameters m_storeParameters;

    private static SSLSocketFactory s_factoryInstance = null;
    private static String s_keyStore = null;
    private static String s_trustStore = null;
    private static long s_keyStoreLastModified;
    private static long s_trustStoreLastModified;

    // Maximum allowable length of input strings.
    private final static int MAXSTRLEN = 1024;

    // ipc_boot stuff
    private final static String IPC_BOOT = "/bin/ipc_boot";
    /**
     * rexec appends this directly to the ipc_boot path, while baanLogin1 sends it as a separate
     * string.
     */
    private final static String IPC_BOOT_VERSION = "6.2";

    // Baan Login tags
    private final static String BL_REQUEST_TAG = "BaaNLogin";
    private final static String BL_SAML_TAG = "SamlBaaNLogin";
    private final static int BL_PROTOCOL_VERSION_1 = 1;
    private final static int BL_PROTOCOL_VERSION_2 = 2;
    private final static int BL_ENCRYPT_CYPHER = 3;
    private final static int BL_LOGIN_USER = 1;
    private final static int BL_LOGIN_TENANT = 5;
    private final static int BL_VALIDATE_ONLY = 0;

    // Connection states
    private final static int IDLE = 0;
    private final static int VALIDATED = 1;
    private final static int ESTABLISHED = 2;

    /**
     * The store parameters are only read when a method 8 login needs a TLS socket factory.
     */
    public DsSessionLayer(SSLStoreParameters storeParameters)
    {
        m_storeParameters = storeParameters;
        m_state = IDLE;
        LOG.info(LogUtils.logSanitize("Construct DsSessionLayer, initial state=" + getState()));
    }

    /**
     * True only once connect has finished and the running message server reports more than one
     * process; a VALIDATED socket alone does not count.
     */
    @Override
    public boolean isValid()
    {
        return (m_state == ESTABLISHED && m_mesServer != null
                && m_mesServer.isRunning() && m_mesServer.getNumberProcesses() > 1);
    }

    /**
     * Drives the full setup: login (or reuse), ipc_boot, bshell handshake, message server start
     * and initProtocol, setting ESTABLISHED only when all of these succeed.
     */
    @Override
    public void connect(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        if (LOG.isInfoEnabled())
        {
            StringBuffer logmess = new StringBuffer();
            logmess.append("Setup connection: HOST='")
                    .append(a_connectData.getBackend()).append("', TYPE='")
                    .append(a_connectData.getConnectionMethodString())
                    .append("(").append(a_connectData.getPort())
                    .append(")', BSE='").append(a_connectData.getBSE())
                    .append("'");
            StringUtils.addToBuf(logmess, "TENANT",
                    a_connectData.getTenant());
            StringUtils.addToBuf(logmess, "CLIENTHOST",
                    a_connectData.getClientLocationHost());
            StringUtils.addToBuf(logmess, "CLIENTIP",
                    a_connectData.getClientLocationIP());
            StringUtils.addToBuf(logmess, "CLIENTLANGUAGE",
                    a_connectData.getClientLanguage());
            StringUtils.addToBuf(logmess, "CLIENTLOCALE",
                    a_connectData.getClientLocale());

            LOG.info(LogUtils.logSanitize(logmess.toString()));
        }
        // Reuse needs a VALIDATED socket with the same method, user and password; any difference,
        // such as another password, forces connectSetup, which closes the old socket first.
        boolean tryconnect = true;
        // State is VALIDATED, Reuse old connection.
        // (do not check isValid state, checks on socket should be enough)
        if (m_state == VALIDATED && m_socket != null &&
                m_method == a_connectData.getConnectionMethod() &&
                m_user.equals(a_connectData.getUser()) &&
                m_password.equals(a_connectData.getPassword()))
        {
            tryconnect = false;
        }
        if (tryconnect)
        {
            connectSetup(a_connectData);
        }

        // ipc_boot and bshell setup always run here, including on a reused socket from validate.
        // A failure closes the socket, so a half-used one is not reused.
        try
        {
            handleIpcBoot(a_connectData);
            handleBshellSetup(a_connectData);
        }
        catch (BaanConnectionException e)
        {
            close();
            throw e;
        }

        // From here the message server owns the socket traffic; this class only forwards requests
        // to it.
        m_mesServer = new DsMessageServer(m_socket,
                new DsNetReader(m_is), new DsNetWriter(m_os), a_connectData);
        m_mesServer.start();
        // Errors returned here do not fail the connect; they are kept as startup messages after
        // the session is established.
        Vector<String> errors = m_mesServer.waitForConnectorCreation();

        // initProtocol of MessageServer (initConnection request)
        try
        {
            m_mesServer.initProtocol(4, a_connectData);
        }
        catch (BaanConnectionException e)
        {
            LOG.error("initProtocol failed", e);
            // close garbage
            close();
            throw e;
        }
        m_state = ESTABLISHED;
        LOG.info("connect: state changed to "+getState());
        // For example, errors "a" and "b" become the startup message "a\nb\n", and each is also
        // logged.
        if (!errors.isEmpty())
        {
            StringBuffer buffer = new StringBuffer();
            Enumeration<String> e = errors.elements();
            String message;

            while (e.hasMoreElements())
            {
                message = e.nextElement();
                buffer.append(message);
                buffer.append("\n");

                LOG.info(message);
            }

            m_startupMessages = buffer.toString();
        }
    }

    /**
     * Only allowed from IDLE, otherwise it throws with code 6; it logs in and leaves the session
     * VALIDATED.
     */
    @Override
    public void validate(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        if (m_state != IDLE)
        {
            throw new BaanConnectionException("Illegal state for validate method, state=" + getState(),
                                              6);
        }

        connectSetup(a_connectData);
        // For rexec the ipc_boot step runs and the socket is then closed even on success, so a
        // later connect cannot reuse it; other methods keep the socket open for reuse by connect.
        if (a_connectData.getConnectionMethod() == 1)
        {
            try
            {
                handleIpcBoot(a_connectData);
            }
            finally
            {
                close();
            }
        }
    }

    /**
     * Stops the message server before closing the socket, and ignores errors from the socket
     * close, so the state always ends as IDLE.
     */
    @Override
    public void close()
    {
        // Can be called more than once. m_is and m_os are not cleared and still point at the
        // closed socket's streams. The startup messages belong to the closed session.
        m_startupMessages = null;
        if (m_mesServer != null)
        {
            if (m_mesServer.isRunning())
            {
                LOG.info("close: stop message server");
                m_mesServer.stopServer();
            }

            m_mesServer = null;
        }
        if (m_socket != null)
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
                // ignore exception on close()
            }
        }
        m_socket = null;
        m_state = IDLE;
        LOG.info(LogUtils.logSanitize("close: state changed to " + getState()));
    }

    /**
     * Always throws with code 6, whatever the state.
     */
    @Override
    public void activateListener(BDEConsumer iConsumer, byte[] iConsumerMetaData)
            throws BaanConnectionException
    {
        throw new BaanConnectionException("Not yet implemented", 6);
    }

    /**
     * Like openForRead and openForWrite, throws with code 6 unless the session is ESTABLISHED,
     * then delegates to the message server.
     */
    @Override
    public JcaHandler getBdeManager(int iCompany)
            throws BaanConnectionException
    {
        if (m_state != ESTABLISHED)
        {
            throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(),
                    6);
        }

        return m_mesServer
                .getBdeManager(iCompany);

    }

    /**
     * The returned stream comes from the message server, which carries the transfer over the
     * session socket.
     */
    @Override
    public InputStream openForRead(String a_serverFile, boolean a_textMode, boolean a_polling)
            throws IOException, BaanConnectionException
    {
        if (m_state != ESTABLISHED)
        {
            throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(),
                    6);
        }

        return m_mesServer.openForRead(a_serverFile, a_textMode, a_polling);
    }

    @Override
    public OutputStream openForWrite(String a_serverFile, boolean a_textMode)
            throws IOException, BaanConnectionException
    {
        if (m_state != ESTABLISHED)
        {
            throw new BaanConnectionException("Not (yet) ready to accept requests, state=" + getState(),
                    6);
        }

        return m_mesServer.openForWrite(a_serverFile, a_textMode);
    }

    /**
     * Delegates straight to the message server and makes no state check.
     */
    @Override
    public EISMetaData getMetaData()
    {
        return m_mesServer.getMetaData();
    }

    @Override
    public String getStartupMessages()
    {
        return m_startupMessages;
    }

    /**
     * Any value other than the three state constants is reported as "UNKNOWN".
     */
    private String getState()
    {
        String retval;
        switch (m_state)
        {
            case IDLE:
                retval = "IDLE";
                break;
            case VALIDATED:
                retval = "VALIDATED";
                break;
            case ESTABLISHED:
                retval = "ESTABLISHED";
                break;
            default:
                retval = "UNKNOWN";
        }
        return retval;
    }

    /**
     * Discards any earlier session, opens a new socket and runs the login for the chosen method;
     * the state becomes VALIDATED only if that login returns without an exception.
     */
    private void connectSetup(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        close();
        m_backend = a_connectData.getBackend();
        m_method = a_connectData.getConnectionMethod();
        m_user = a_connectData.getUser();
        m_password = a_connectData.getPassword();

        // rexec always uses port 512, the standard rexec port, and ignores the configured port.
        if (a_connectData.getConnectionMethod() == 1)
        {
            m_portNumber = 512;
        }
        else
        {
            m_portNumber = a_connectData.getPort();
        }

        try
        {
            // Nagle is disabled because each handshake step writes a short string and then waits
            // for a reply.
            m_socket = new Socket(m_backend, m_portNumber);
            // no delay, send directly
            m_socket.setTcpNoDelay(true);
            LOG.debug("Socket connection established");

            m_is = new DataInputStream(m_socket.getInputStream());

            // 'makefile' "wraps" the socket outputstream by a buffered
            // output stream
            m_os = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
        }
        catch (IOException e)
        {
            LOG.error(LogUtils.logSanitize("Connect with " + m_backend + " (port=" + m_portNumber + ") failed"), e);
            throw new BaanConnectionException(
                    "Connect failed with host: "
                    + a_connectData.getBackend() + " and port: "
                    + a_connectData.getPort(), 1);
        }

        // Method 2 switches to the tenant login only for a non-empty tenant; an empty string is
        // treated like null.
        switch (a_connectData.getConnectionMethod())
        {
            case 1:
                rexec(a_connectData);
                break;

            case 2:
                String tenant = a_connectData.getTenant();
                if (tenant != null && tenant.length() > 0)
                {
                    baanLogin2(a_connectData);
                }
                else
                {
                    baanLogin1(a_connectData);
                }
                break;
            case 8:
                baanLoginSSL(a_connectData);
                break;
            default:
		throw new BaanConnectionException("Unsupported connection method: "
			+ a_connectData.getConnectionMethod(),
			1);
        }
        m_state = VALIDATED;
        LOG.info(LogUtils.logSanitize("connectSetup: state changed to " + getState()));
    }

    /**
     * Login mechanism using rexec
     */
    private void rexec(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        // A non-empty tenant is rejected with code 6 before anything is written to the socket.
        if (a_connectData.getTenant() != null
                && a_connectData.getTenant().length() > 0)
        {
            throw new BaanConnectionException(
                    "Tenant not supported with rexec protocol",
                    6);
        }
        // For example, a BSE of "/usr/bse" gives the command "/usr/bse/bin/ipc_boot6.2".
        String cmd = a_connectData.getBSE()
                      + IPC_BOOT + IPC_BOOT_VERSION;
        String response;
        try
        {
            // The leading empty string asks for no separate error-stream port, which rexec expects
            // before the user, password and command.
            WriteNullString("");
            WriteNullString(a_connectData.getUser());
            WriteNullString(a_connectData.getPassword());
            WriteNullString(cmd);
            response = ReadNullString();
        }
        catch (final IOException e)
        {
            throw new BaanConnectionException(
                    "Connection broken during login",
                    5);
        }

        // Success is a reply whose first byte is zero, which ReadNullString returns as an empty
        // string; anything else is reported with code 2.
        if (!response.equals(""))
        {
            throw new BaanConnectionException(
                    "Failed to login on Application Server\n"
                            + "Response: "
                            + response, 2);
        }
    }

    /**
     * Login mechanism for Baanlogin
     */
    private void baanLogin1(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        // Both user and password are sent in their encrypted form, and BL_ENCRYPT_CYPHER tells the
        // server which cipher was used.
        String username = PasswordEncryption.getEncryptionPassword(a_connectData.getUser());
        String password = PasswordEncryption.getEncryptionPassword(a_connectData.getPassword());

        String cmd = a_connectData.getBSE() + IPC_BOOT;
        String response;

        // Counts the body after the size field: cipher short, user and password with terminators,
        // login type short, command and version with terminators. With encrypted lengths 8 and 12
        // and command "/usr/bse/bin/ipc_boot" (21 chars), this is 2+9+13+2+22+4 = 52.
        int sizeBlockBody = (2 + username.length() + 1
                + password.length() + 1
                + 2 + cmd.length() + 1 + IPC_BOOT_VERSION.length() + 1);

        short protocolVersion;

        try
        {
            WriteNullString(BL_REQUEST_TAG);
            m_os.writeShort(BL_PROTOCOL_VERSION_1);
            m_os.writeShort(sizeBlockBody);
            m_os.writeShort(BL_ENCRYPT_CYPHER);
            WriteNullString(username);
            WriteNullString(password);
            m_os.writeShort(BL_LOGIN_USER);
            WriteNullString(cmd);
            WriteNullString(IPC_BOOT_VERSION);

            // Response header : version (short int) - size (short int)
            protocolVersion = m_is.readShort();
            m_is.readShort();

            if (protocolVersion != BL_PROTOCOL_VERSION_1)
            {
                throw new BaanConnectionException(
                        "illegal BaanLogin protocol version:" + protocolVersion, 6);
            }

            // ignore return value (short int)
            m_is.readShort();
            response = ReadNullString();
        }
        catch (final IOException e)
        {
            throw new BaanConnectionException(
                    "Connection broken during login",
                    5);
        }

        // Unlike baanLogin2, success here depends on an empty response string, not on the return
        // code.
        if (!response.equals(""))
        {
            throw new BaanConnectionException(
                    "Failed to login on Application Server\n"
                            + "Response: "
                            + response, 2);
        }
    }

    /**
     * Login mechanism for Baanlogin with tenant support
     */
    private void baanLogin2(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        String username = PasswordEncryption.getEncryptionPassword(a_connectData.getUser());
        String password = PasswordEncryption.getEncryptionPassword(a_connectData.getPassword());
        String hostname = a_connectData.getBackend();
        String bse = a_connectData.getBSE();
        String tenant = a_connectData.getTenant();

        short protocolVersion;
        short returnCode;
        String response;

        // Counts cipher short, user, password, login type short, host, BSE and tenant, each string
        // including its zero terminator; for user and password of 8 and 12 chars, host "srv1", BSE
        // "/bse" and tenant "t1": 2+9+13+2+5+5+3 = 39.
        int sizeBlockBody = (2 + username.length() + 1 + password.length() + 1
                + 2 + hostname.length() + 1 + bse.length() + 1
                + tenant.length() + 1);

        try
        {
            WriteNullString(BL_REQUEST_TAG);
            m_os.writeShort(BL_PROTOCOL_VERSION_2);
            m_os.writeShort(sizeBlockBody);
            m_os.writeShort(BL_ENCRYPT_CYPHER);
            WriteNullString(username);
            WriteNullString(password);
            m_os.writeShort(BL_LOGIN_TENANT);
            WriteNullString(hostname);
            WriteNullString(bse);
            WriteNullString(tenant);

            // Response header : version (short int) - size (short int)
            protocolVersion = m_is.readShort();
            m_is.readShort();

            // The reply header has to carry BL_PROTOCOL_VERSION_1 even though the request was sent
            // as version 2.
            if (protocolVersion != BL_PROTOCOL_VERSION_1)
            {
                throw new BaanConnectionException(
                        "illegal BaanLogin protocol version:" + protocolVersion, 6);
            }

            // Read before the response string; only a return code of 0 counts as success, and
            // otherwise both are reported with code 2.
            returnCode = m_is.readShort();
            response = ReadNullString();
        }
        catch (final IOException e)
        {
            throw new BaanConnectionException(
                    "Connection broken during login",
                    5);
        }
        if (returnCode != 0)
        {
            throw new BaanConnectionException(
                    "Failed to login on Application Server" + "\nReturnCode: " + returnCode + "\nResponse: " + response,
                    2);

        }
    }

    /*
     * Login mechanism for Baanlogin with tenant support and SSL support
     */
    private void baanLoginSSL (ConnectionConfig a_connectData)
	throws BaanConnectionException
    {
	// For this method the password field of the configuration carries the SAML token, sent
	// unencrypted but inside TLS.
	String username = a_connectData.getUser();
	String saml = a_connectData.getPassword();
        String bse = a_connectData.getBSE();
        String tenant = a_connectData.getTenant();
        // The tenant decides both the protocol version sent in clear and whether a tenant string
        // follows inside TLS.
        boolean hasTenant = (tenant != null && tenant.length() > 0);

	short protocolVersion;
	short returnCode;
	String response;

	try
        {
            WriteNullString(BL_SAML_TAG);
            // The tag and version go out over plain TCP; the flush must put them on the wire
            // before the TLS handshake writes directly to the same socket.
            m_os.writeShort(hasTenant?BL_PROTOCOL_VERSION_2:BL_PROTOCOL_VERSION_1);

            // The block length is unknown, so the following flush
            // is needed
            m_os.flush();

            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
            // The final false keeps the plain socket open when sslSocket is closed, so the later
            // ipc_boot and bshell exchange keeps using m_socket without TLS. The server's
            // certificate must be issued for the configured host name.
            SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(
                m_socket, m_backend, m_socket.getPort (), false);
            // Client mode and HTTPS endpoint identification make the handshake check the server
            // certificate against m_backend.
            sslSocket.setUseClientMode(true);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);

            LOG.debug("Start SSL Handshake");
            sslSocket.startHandshake();
            LOG.debug("SSL Handshake Completed");

            // The plain streams are saved so they can be put back after the TLS exchange for the
            // following ipc_boot and bshell steps.
            DataInputStream isSaved = m_is;
            DataOutputStream osSaved = m_os;

            m_is = new DataInputStream(sslSocket.getInputStream());
            m_os = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));

            // Inside TLS there is no block size; the body is this short followed by user, token,
            // BSE and, when present, the tenant.
            m_os.writeShort(1);
            WriteNullString(username);
            WriteNullString(saml);
            WriteNullString(bse);

            if (hasTenant)
            {
                WriteNullString(tenant);
            }

            // Response header : version (short int)
            protocolVersion = m_is.readShort();

            if (protocolVersion != BL_PROTOCOL_VERSION_1)
            {
                throw new BaanConnectionException( "illegal BaanLogin protocol version:" +
                        protocolVersion, 6);
            }

            returnCode = m_is.readShort();
            response = ReadNullString();

            if (LOG.isDebugEnabled())
            {
                LOG.debug(LogUtils.logSanitize("Received BaanLogin reply, code: '" + returnCode +
                        "' Response: " + response));
            }

            // Close SSL Socket, but do not close the underlaying socket m_socket
            sslSocket.close();
            // Restores the plain streams so handleIpcBoot and handleBshellSetup keep talking over
            // m_socket without TLS.
            m_is = isSaved;
            m_os = osSaved;
        }
        catch (final IOException e)
        {
            throw new BaanConnectionException("Connection broken during login",
                5, e);
        }

	if (returnCode != 0)
	{
	    throw new BaanConnectionException("Failed to login on Application Server" +
		    "\nResponse: " + response, 2);
	}
    }

    /** This writes a string to the network followed by a <b>zero</b> byte, it does
        not add a carriage return.
     */
    private void WriteNullString(String value)
            throws IOException
    {
        // The zero terminator is added before encoding, so it goes out as one zero byte; a null
        // value is sent as the text "null".
        final String outputStr = value + '\0';
        final byte[] byteBuffer = outputStr.getBytes("UTF-8");

        m_os.write(byteBuffer);
        // Flushing after every string is needed because m_os is buffered and the caller usually
        // reads a reply next; without it the request could stay in the buffer.
        m_os.flush();
    }

    /** Reads a string (zero byte terminated) from the socket (max 1024 bytes long)
     */
    private String ReadNullString()
            throws IOException
    {
        // Stops at a zero byte, at end of stream (read returns -1), or after MAXSTRLEN bytes, and
        // returns only the bytes read before that; at end of stream it returns what it has instead
        // of throwing.
        final byte[] buffer = new byte[MAXSTRLEN];
        String retstr;
        int i = 0;
        int c = m_is.read();
        while (i < MAXSTRLEN && c > 0)
        {
            buffer[i] = (byte) c;
            i++;
            c = m_is.read();
        }
        if (i > 0)
        {
            retstr =  new String(buffer, 0, i);
        }
        else
        {
            retstr = "";
        }
        return retstr;
    }

    /**
     * Sends the argument list to ipc_boot and requires the exact reply "ipc_boot oke"; an I/O
     * error or any other reply throws with code 3.
     */
    private void handleIpcBoot(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        String response;

        try
        {
            initIPCargs(a_connectData);
            sendIPCargs();
            response = ReadNullString();
        }
        catch (IOException e)
        {
            throw new BaanConnectionException(
                    "Connection broken during ipc_boot",
                    3);
        }
        if (!response.equals("ipc_boot oke"))
        {
            throw new BaanConnectionException(
                    "Failed to connect to ipc_boot\n"
                            + "ipc_boot returned: " + response,
                    3);
        }
    }

    /**
     * Rebuilds the argument list in the order ipc_boot reads it; sendIPCargs later writes it out
     * reversed. The capacity of 14 is only an initial size and grows with command and daemon
     * tokens.
     */
    private void initIPCargs(ConnectionConfig a_connectData)
    {
        m_ipcboot_args = new Vector<String>(14);
        m_ipcboot_args.addElement(a_connectData.getBshellName());
        m_ipcboot_args.addElement("0");
        m_ipcboot_args.addElement("549");
        m_ipcboot_args.addElement(a_connectData.getBSE());
        m_ipcboot_args.addElement(a_connectData.getUser());
        m_ipcboot_args.addElement(a_connectData.getUser());
        m_ipcboot_args.addElement("0");
        m_ipcboot_args.addElement("0");

        //PERSISTENT
        StringBuffer sb = new StringBuffer();
        // With user "u1", client host "ws1" and local port 50123, the id is "u1@ws1:50123" and the
        // added argument is "u1@ws1:50123/SOCKET<u1@ws1:50123>".
        sb.append(a_connectData.getUser())
                .append("@")
                .append(a_connectData.getClientLocationHost())
                .append(":")
                .append(m_socket.getLocalPort());
        String id = sb.toString();

        sb.append("/SOCKET<").append(id).append(">");
        m_ipcboot_args.addElement(sb.toString());
        m_ipcboot_args.addElement("-dsunicode");
        m_ipcboot_args.addElement("-nodebug");

        // The command is split by QuotedStringTokenizer, and every "--" token is dropped while the
        // other tokens are kept in order.
        if (a_connectData.getCommand() != null)
        {
            QuotedStringTokenizer st = new QuotedStringTokenizer(a_connectData.getCommand());
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                if (!token.equals("--"))
                {
                    m_ipcboot_args.addElement(token);
                }
            }
        }

        m_ipcboot_args.addElement("-set");
        m_ipcboot_args.addElement("BSHELL_TAG=" + a_connectData.getBshellName());

        // daemon reference
        m_ipcboot_args.addElement("ottstpjcadaemon");

        // Daemon options are split on whitespace only, with no quote handling, and follow the
        // daemon reference.
        if (a_connectData.getDaemonOptions() != null)
        {
            StringTokenizer st = new StringTokenizer(a_connectData
                    .getDaemonOptions());
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                m_ipcboot_args.addElement(token);
            }
        }
    }

    /**
     * Writes the count first and then the arguments from last to first; for ["a","b","c"] the wire
     * carries "3", "c", "b", "a", each zero-terminated.
     */
    private void sendIPCargs()
            throws IOException
    {
        int i = m_ipcboot_args.size();
        WriteNullString(Integer.toString(i));

        // arguments are sent in reverse order
        while (i > 0)
        {
            i--;
            WriteNullString(m_ipcboot_args.elementAt(i));
        }
    }

    /**
     * Runs after ipc_boot: expects "server oke", sends the target, expects "O.K.", then confirms
     * with "O.K."; a wrong reply throws with code 4 and an I/O error with code 5.
     */
    private void handleBshellSetup(ConnectionConfig a_connectData)
            throws BaanConnectionException
    {
        try
        {
            String response = ReadNullString();
            if (!response.equals("server oke"))
            {
                throw new BaanConnectionException(
                        "Failed to connect to bshell: "
                                + a_connectData.getBshellName()
                                + "\nbshell returned: " + response,
                        4);
            }

            // For backend "srv1" and bshell "bsh" the target sent is "srv1!bsh".
            WriteNullString(a_connectData.getBackend() + "!"
                    + a_connectData.getBshellName());
            response = ReadNullString();

            if (!response.equals("O.K."))
            {
                throw new BaanConnectionException(
                        "Failed to connect to bshell: "
                                + a_connectData.getBshellName()
                                + "\nbshell returned: " + response,
                                4);
            }

            WriteNullString("O.K.");
        }
        catch (final IOException e)
        {
            throw new BaanConnectionException(
                    "Failed to connect to bshell: "
                            + a_connectData.getBshellName(),
                            5);
        }
    }


    /**
     * The factory comes from the process-wide SSLFactoryCache keyed by this instance's store
     * parameters; only method 8 logins call this.
     */
    private SSLSocketFactory getSSLSocketFactory()
            throws BaanConnectionException
    {
        return SSLFactoryCache.getInstance().getSSLSocketFactory(m_storeParameters);
    }
}
