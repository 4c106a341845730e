/*
 * Talks to a web backend over HTTP(S). Each call turns a parameter map into a query-string URL and
 * adds Basic or Bearer authorization, the session cookies and an SSL socket factory. It then sends
 * a GET, or a POST with a body, turns the HTTP status into a BaanConnectionException and parses
 * XML replies with JAXB. connect() opens a session, keeps the cookies from its reply and starts a
 * ping timer at half the server's timeout; later calls send those cookies. The set of open
 * connection ids is shared by the public calls and the timer thread. close() removes ids, and when
 * none remain it stops the timer and drops the cookies.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.util.LogUtils;
import com.branerix.erpln.util.StringUtils;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

public class HttpClient {

    /**
     * Reply body of both connect and share, filled by JAXB unmarshalling; any element missing from
     * the XML leaves its field at the default, 0 or null.
     */
    @XmlRootElement(name = "ConnectResponse")
    public static class ConnectResponse {
        private int     m_company;
        private String  m_companyDesc;

        private String  m_currentPack;
        private int     m_firstdayofweek;
        private String  m_lnuser;
        private int     m_timeout;
        private String  m_conid;
        private int     m_version;


        public int getCompany() {
            return m_company;
        }

        public void setCompany(int company) {
            this.m_company = company;
        }

        public String getCompanyDesc() {
            return m_companyDesc;
        }

        public void setCompanyDesc(String companyDesc) {
            this.m_companyDesc = companyDesc;
        }

        public String getCurrentPack() {
            return m_currentPack;
        }

        public void setCurrentPack(String currentPack) {
            this.m_currentPack = currentPack;
        }

        public int getFirstdayofweek() {
            return m_firstdayofweek;
        }

        public void setFirstdayofweek(int firstdayofweek) {
            this.m_firstdayofweek = firstdayofweek;
        }

        public String getLnuser() {
            return m_lnuser;
        }

        public void setLnuser(String lnuser) {
            this.m_lnuser = lnuser;
        }

        /**
         * Read as seconds by handleConnectResponse, which multiplies it by 1000 and halves it to
         * get the ping period in milliseconds.
         */
        public int getTimeout() {
            return m_timeout;
        }

        public void setTimeout(int timeout) {
            this.m_timeout = timeout;
        }

        public String getConid() {
            return m_conid;
        }

        public void setConid(String conid) {
            this.m_conid = conid;
        }

        /**
         * connect rejects any value below 1, so a reply with no version element (left at 0) is
         * refused.
         */
        public int getVersion() {
            return m_version;
        }

        public void setVersion(int version) {
            this.m_version = version;
        }
    }

    /**
     * Body of an HTTP 500 reply, parsed only by handleServerError; its reason decides whether the
     * caller sees a BaanConnectionException or a plain IOException.
     */
    @XmlRootElement(name = "error")
    public static class ErrorResponse {
        private String  m_message;
        private String  m_info;
        private String  m_stackTrace;
        private boolean m_disconnected;
        private int     m_reason;

        public String getMessage() {
            return m_message;
        }

        public void setMessage(String message) {
            this.m_message = message;
        }

        public String getInfo() {
            return m_info;
        }

        public void setInfo(String info) {
            this.m_info = info;
        }

        public String getStacktrace() {
            return m_stackTrace;
        }

        public void setStacktrace(String stacktrace) {
            this.m_stackTrace = stacktrace;
        }

        public boolean isDisconnected() {
            return m_disconnected;
        }

        public void setDisconnected(boolean disconnected) {
            this.m_disconnected = disconnected;
        }

        /**
         * A reply with no reason element leaves 0 here, which handleServerError reports as code 5.
         */
        public int getReason() {
            return m_reason;
        }

        public void setReason(int reason) {
            this.m_reason = reason;
        }
    }

    /**
     * Callback run by ServerOutputStream once the wrapped upload stream has been closed.
     */
    private interface CloseHandler {
        public void onClosed() throws IOException;
    }

    /**
     * Upload stream returned by openForWrite: writes and flushes pass straight through, and close
     * adds the step that completes the HTTP exchange.
     */
    private static class ServerOutputStream extends OutputStream {

        private final OutputStream  m_stream;
        private final CloseHandler  m_closeHandler;

        public ServerOutputStream(OutputStream stream, CloseHandler closeHandler) {
            m_stream = stream;
            m_closeHandler = closeHandler;
        }

        @Override
        public void write(int b) throws IOException {
            m_stream.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            m_stream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            m_stream.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            m_stream.flush();
        }

        /**
         * The wrapped stream is closed first so the chunked body is finished before the handler
         * asks for the response code; if that close throws, the handler does not run.
         */
        @Override
        public void close() throws IOException {
            m_stream.close();
            m_closeHandler.onClosed();
        }
    }

    private static final Logger          LOG               = Logger.getLogger(HttpClient.class);

    /**
     * Source of the backend URL, the connection method, the credentials and the application name
     * used on every request.
     */
    private final ConnectionConfig       m_connectData;
    /**
     * Key passed to SSLFactoryCache each time an HTTPS connection is opened.
     */
    private final SSLStoreParameters     m_storeParameters;

    // List of active Handlers
    private final Set<String>                   m_openHandlers   = Collections.synchronizedSet(new HashSet<String>());

    // Server EIS metadata
    private EISMetaData                         m_EISMetaData;

    // Web session cookies
    private Map<String, String>                 m_cookies;

    // Idle timer will send ping req to LN Web
    private Timer                               m_idleTimer;

    /**
     * Only stores its arguments; nothing goes over the network until connect() or another request
     * method is called.
     */
    public HttpClient(ConnectionConfig connectData,
                      SSLStoreParameters storeParameters) {
        m_connectData = connectData;
        m_storeParameters = storeParameters;
    }

    /**
     * Opens a web session: sends method=connect with the optional environment, company, command
     * and client location, parses the reply into a handler and records its conid.
     * handleConnectResponse also sets the metadata and starts the ping timer. The cookies are read
     * only after the body has been parsed, so a parse or version failure leaves the earlier
     * cookies and the open-handler set untouched.
     */
    public JcaHandler connect() throws BaanConnectionException {
        if (LOG.isInfoEnabled()) {
            StringBuffer logmess = new StringBuffer();
            logmess.append("Setup connection: URL='").append(m_connectData.getBackend())
            .append("', TYPE='").append(m_connectData.getConnectionMethodString())
            .append("',ENVIRONMENT='").append(m_connectData.getBSE()).append("'");
            StringUtils.addToBuf(logmess, "APPLICATION", m_connectData.getApplication());
            StringUtils.addToBuf(logmess, "CLIENTHOST", m_connectData.getClientLocationHost());
            StringUtils.addToBuf(logmess, "CLIENTIP", m_connectData.getClientLocationIP());
            // The message holds values taken from configuration, so it is passed through
            // logSanitize before it is logged.
            LOG.info(LogUtils.logSanitize(logmess.toString()));
        }

        HttpHandlerImpl jcaHandler = null;

        // Application name is mandatory for connect request
        if (StringUtils.isEmpty(m_connectData.getApplication())) {
            // Code 2 is also used for credential and connection-method errors, all found before
            // any request is sent.
            throw new BaanConnectionException("Missing Application name", 2);
        }

        // A HashMap, so the order of the query parameters in the URL is not fixed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "connect");
        if (StringUtils.isNotEmpty(m_connectData.getBSE())) {
            params.put("environment", m_connectData.getBSE());
        }
        // A company of -1 leaves the parameter out entirely.
        if (m_connectData.getCompany() != -1) {
            params.put("company", String.valueOf(m_connectData.getCompany()));
        }
        if (StringUtils.isNotEmpty(m_connectData.getCommand())) {
            params.put("command", m_connectData.getCommand());
        }
        if (StringUtils.isNotEmpty(m_connectData.getClientLocationHost())) {
            params.put("clientHost", m_connectData.getClientLocationHost());
        }
        if (StringUtils.isNotEmpty(m_connectData.getClientLocationIP())) {
            params.put("clientIp", m_connectData.getClientLocationIP());
        }
        // Called outside the try, so its own BaanConnectionException (bad URL, missing
        // credentials, failed body write) reaches the caller unchanged, while I/O errors below are
        // wrapped with code 1.
        HttpURLConnection urlConnection = openUrl(params, null);

        try {
            sendRequest(urlConnection);

            jcaHandler = handleConnectResponse(urlConnection.getInputStream());
            // A second connect on the same client replaces the whole cookie map with the cookies
            // from its own reply.
            m_cookies = getCookies(urlConnection);
            // Registering the conid is what makes close(), the ping task and isConnected() see the
            // session.
            m_openHandlers.add(jcaHandler.getConid());

            return jcaHandler;
        } catch (IOException e) {
            throw new BaanConnectionException("Error opening input stream", 1, e);
        }
    }

    /**
     * A null or empty conid means close every handler: disconnect is sent without a conid and the
     * set is cleared. An unknown conid, or an empty set, returns at once without a request. For
     * example, with {A, B} open, close("A") sends conid=A and leaves {B} with the timer running; a
     * later close("B") empties the set, stops the timer and drops the cookies.
     */
    public void close(String conid) throws BaanConnectionException {
        LOG.debug("Enter: close() : " + conid);
        boolean hasConid = StringUtils.isNotEmpty(conid);

        if (m_openHandlers.isEmpty() || (hasConid && !m_openHandlers.contains(conid))) {
            LOG.debug("Nothing to be closed");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "disconnect");
        if (hasConid) {
            params.put("conid", conid);
        }
        try {
            // A failure here, such as an unreachable server or an error status, is ignored so that
            // the handler bookkeeping below still runs.
            HttpURLConnection urlConnection = openUrl(params, null);
            sendRequest(urlConnection);
            // The reply body is closed unread; only a successful status matters here.
            closeQuietly(urlConnection.getInputStream());
        } catch (BaanConnectionException | IOException ioe) {
            // ignore on close
        }

        if (hasConid) {
            m_openHandlers.remove(conid);
        } else {
            m_openHandlers.clear();
        }

        // If no more open handlers, close connection
        if (m_openHandlers.isEmpty()) {
            stopIdleTimer();
            m_cookies = null;
        }
    }

    /**
     * Asks the existing session for another connection id (company below 0 is left out). It leans
     * on the cookies stored by connect and, unlike connect, checks no version, sets no metadata
     * and starts no timer.
     */
    public JcaHandler share(int company) throws BaanConnectionException {
        LOG.debug("Enter: share() : " + company);
        HttpHandlerImpl jcaHandler = null;

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "share");
        if (company >= 0) {
            params.put("company", String.valueOf(company));
        }
        HttpURLConnection urlConnection = openUrl(params, null);

        try {
            sendRequest(urlConnection);

            jcaHandler = handleShareResponse(urlConnection.getInputStream());
            m_openHandlers.add(jcaHandler.getConid());

            return jcaHandler;
        } catch (IOException e) {
            throw new BaanConnectionException("Error opening input stream", 1, e);
        }
    }

    /**
     * POSTs the request XML with the BDE name, method and conid, reads the whole reply body and
     * pairs it with the BDE exception header. getHeaderFieldInt gives 0 when that header is absent
     * or not a number, so 0 is what the caller sees on a normal reply.
     */
    public DispatchBdeResult dispatchBDE(String conid, String bdename,
                                         String bdemethod, byte[] request)
    throws BaanConnectionException {
        if (LOG.isInfoEnabled()) {
            LOG.info("dispatchBDE BdeName='" + bdename + "' Method='" + bdemethod + "'\n"
                     + XmlUtil.getPrettyXml(request));
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "bdecall");
        params.put("bdename", bdename);
        params.put("bdemethod", bdemethod);
        params.put("conid", conid);

        HttpURLConnection urlConnection = openUrl(params, request);

        try {
            sendRequest(urlConnection);

            // getContentLength returns -1 when the length is unknown; it is used only as a buffer
            // size hint.
            int length = urlConnection.getContentLength();
            byte[] responseBuffer = getResponseBuffer(urlConnection.getInputStream(), length);
            int returnValue = urlConnection.getHeaderFieldInt("X-Infor-BDEException", 0);
            if (LOG.isInfoEnabled()) {
                LOG.info("BDE return value:'" + Integer.toString(returnValue) + "'\n"
                         + XmlUtil.getPrettyXml(responseBuffer));
            }
            return new DispatchBdeResultImpl(returnValue, responseBuffer);
        } catch (IOException e) {
            throw new BaanConnectionException("Error reading input stream", 1, e);
        }
    }

    /**
     * POSTs the request XML with method=dllcall for the given conid and returns the raw reply
     * bytes, logging both sides at info level.
     */
    public byte[] executeBaanDll(String conid, byte[] request,
                                 Vector<String> errors)
    throws BaanConnectionException {
        if (LOG.isInfoEnabled()) {
            LOG.info("executeBaanDll() request: \n\n" + XmlUtil.getPrettyXml(request));
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "dllcall");
        params.put("conid", conid);

        HttpURLConnection urlConnection = openUrl(params, request);

        try {
            sendRequest(urlConnection);

            int length = urlConnection.getContentLength();
            byte[] responseBuffer = getResponseBuffer(urlConnection.getInputStream(), length);
            if (LOG.isInfoEnabled()) {
                LOG.info("executeBaanDll() response: \n\n" + XmlUtil.getPrettyXml(responseBuffer));
            }
            return responseBuffer;
        } catch (IOException e) {
            throw new BaanConnectionException("Error reading input stream", 1, e);
        }
    }

    /**
     * GETs a server file (mode=text adds a text flag) and returns the live reply stream, which the
     * caller must close. sendRequest runs first, so an HTTP error status shows up as an exception
     * here rather than while the caller is reading.
     */
    public InputStream openForRead(String a_serverFile,
                                   boolean a_textMode)
    throws BaanConnectionException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "file_download");
        params.put("filename", a_serverFile);
        if (a_textMode) {
            params.put("mode", "text");
        }
        HttpURLConnection urlConnection = openUrl(params, null);
        // Raise exceptions if stream can not be opened
        sendRequest(urlConnection);

        return urlConnection.getInputStream();
    }

    /**
     * Builds its own connection instead of using openUrl because the upload size is not known in
     * advance. Chunked mode with 0 lets HttpURLConnection pick its default chunk size, so the body
     * is streamed rather than held in memory. The response code is only fetched when the caller
     * closes the returned stream.
     */
    public OutputStream openForWrite(String a_serverFile,
                                     boolean a_textMode)
    throws BaanConnectionException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "file_upload");
        params.put("filename", a_serverFile);
        if (a_textMode) {
            params.put("mode", "text");
        }

        URL url = getUrl(params);
        final HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(getSSLSocketFactory());
            }
            setRequestHeaders(connection);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Enable unbuffered mode
            connection.setChunkedStreamingMode(0);
        } catch (IOException e) {
            throw new BaanConnectionException("URL open failed", 1, e);
        }
        // Must be set before getOutputStream is called, which is the next step.
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Use wrapper and send request after file has been closed
        return new ServerOutputStream(connection.getOutputStream(),
                                                      new CloseHandler() {
                                                          @Override
                                                          public void onClosed()
                                                          throws IOException {
                                                              try {
                                                                  sendRequest(connection);
                                                              } catch (BaanConnectionException bce) {
                                                                  // OutputStream.close can only throw IOException, so
                                                                  // the status failure is wrapped, keeping its message
                                                                  // and cause.
                                                                  throw new IOException(bce.getMessage(), bce);
                                                              }
                                                          }
                                                      });
    }


    //
    // Private methods
    //

    private void sendRequest(HttpURLConnection urlConnection)
    throws BaanConnectionException, IOException {
        int httpStatus;

        // connect() and getResponseCode() are the points where the request actually leaves the
        // client; any I/O failure here is reported with code 1.
        try {
            urlConnection.connect();
            httpStatus = urlConnection.getResponseCode();
        } catch (IOException ioe) {
            throw new BaanConnectionException("LN UI Host cannot be reached", 1, ioe);
        }

        // 200 returns normally. 401 gives code 2, 404 gives code 1 with the backend URL, and 500
        // parses the error body. Any other status, for example 403, gives "HTTP error code:403"
        // with code 6.
        switch (httpStatus) {
        case HttpURLConnection.HTTP_OK: {
            // All is OK
            break;
        }

        case HttpURLConnection.HTTP_UNAUTHORIZED: {
            // Credential failure
            throw new BaanConnectionException("Authentication failure", 2);
        }

        case HttpURLConnection.HTTP_NOT_FOUND: {
            throw new BaanConnectionException("URL not found:" + m_connectData.getBackend(), 1);
        }

        case HttpURLConnection.HTTP_INTERNAL_ERROR: {
            // handleServerError throws on each of its paths, so a 500 never returns normally.
            handleServerError(urlConnection.getErrorStream());
            break;
        }

        default: {
            // Unknown error
            throw new BaanConnectionException("HTTP error code:" + httpStatus, 6);
        }
        }
    }

    /**
     * Runs on the timer thread. It sends method=ping with no conid, relying on the session
     * cookies. An empty handler set or any failed ping stops the timer for good; there is no
     * retry.
     */
    private void sendPing() {
        boolean keepRunning = false;
        if (!m_openHandlers.isEmpty()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("method", "ping");
            try {
                HttpURLConnection urlConnection = openUrl(params, null);
                sendRequest(urlConnection);
                closeQuietly(urlConnection.getInputStream());
                keepRunning = true;
            } catch (BaanConnectionException | IOException bce) {
                // Ignore errors
            }
        }
        if (!keepRunning) {
            // No open handlers or ping failed.
            stopIdleTimer();
        }
    }

    /**
     * Synchronized together with stopIdleTimer so that the timer field is never replaced and
     * cancelled at the same time. schedule with a period runs at a fixed delay, first after
     * idleTime. new Timer() starts a non-daemon thread, which keeps running until the timer is
     * stopped.
     */
    private synchronized void startIdleTimer(long idleTime) {
        // a timer of an earlier connect is stopped, not left running
        stopIdleTimer();
        m_idleTimer = new Timer();
        m_idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPing();
            }
        }, idleTime, idleTime);
    }

    /**
     * Also called from inside the timer's own task by sendPing; Timer.cancel allows this and lets
     * the running task finish.
     */
    private synchronized void stopIdleTimer() {
        if (m_idleTimer != null) {
            m_idleTimer.cancel();
            m_idleTimer = null;
        }

    }

    /**
     * Builds the URL and headers, then picks GET when postData is null and otherwise POST with an
     * XML body. The body is written here, which connects the request implicitly, so sendRequest
     * only has to collect the status. Header checks such as missing credentials throw before any
     * network activity.
     */
    private HttpURLConnection openUrl(Map<String, String> params, byte[] postData)
    throws BaanConnectionException {
        URL url = getUrl(params);
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(getSSLSocketFactory());
            }
            setRequestHeaders(connection);

            if (postData == null) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/xml;charset=utf-8");
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // As postData length is known, the request body need not be buffered
                connection.setFixedLengthStreamingMode(postData.length);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData);
                outputStream.flush();
                // The request body is fully written and closed here; callers must not try to write
                // to this connection again.
                outputStream.close();
            }

        } catch (IOException e) {
            throw new BaanConnectionException("URL open failed", 1, e);
        }
        return connection;
    }

    /**
     * Method 10 adds Basic authorization and 11 adds a Bearer token; any other value fails with
     * code 2 before the request is sent. Cookies are added only once a connect reply has supplied
     * some.
     */
    private void setRequestHeaders(HttpURLConnection connection)
    throws BaanConnectionException {
        switch (m_connectData.getConnectionMethod()) {
        case 10: {
            handleBasicAuthentication(connection);
            break;
        }

        case 11: {
            // check presence of oauth2 token
            handleOAuth2Authentication(connection);
            break;
        }

        default: {
            throw new BaanConnectionException("Wrong connection method", 2);
        }
        }

        connection.setUseCaches(false);
        connection.setRequestProperty("user-agent", "JCAWebClient (" + m_connectData.getApplication() + ")");
        connection.setRequestProperty("Accept", "application/xml");

        // Send cookies received by connect request, if any
        if ((m_cookies != null) && !m_cookies.isEmpty()) {
            setCookies(connection, m_cookies);
        }
    }

    /**
     * The token is fetched from the callback for every request, so a refreshed token is picked up
     * by the next call without reconnecting.
     */
    private void handleOAuth2Authentication(HttpURLConnection connection)
    throws BaanConnectionException {
        if (m_connectData.getOAuth2Callback() == null) {
            throw new BaanConnectionException("Missing OAuth2Callback", 2);
        }
        String token = m_connectData.getOAuth2Callback().getBearerToken();
        if (StringUtils.isEmpty(token)) {
            throw new BaanConnectionException("Missing OAuth2 token", 2);
        }
        connection.setRequestProperty("Authorization", "Bearer " + token);
    }

    private void handleBasicAuthentication(HttpURLConnection connection)
    throws BaanConnectionException {
        // Set the user and password for the HTTP connection
        if (StringUtils.isEmpty(m_connectData.getUser())) {
            throw new BaanConnectionException("Missing user name", 2);
        }
        if (StringUtils.isEmpty(m_connectData.getPassword())) {
            throw new BaanConnectionException("Missing password", 2);
        }

        String userpassword = m_connectData.getUser() + ":" + m_connectData.getPassword();
        // getBytes() uses the platform default charset. For user "u" and password "p", "u:p"
        // encodes to "dTpw", giving "Basic dTpw".
        String base64 = DatatypeConverter.printBase64Binary(userpassword.getBytes());
        connection.setRequestProperty("Authorization", "Basic " + base64);
    }

    /**
     * Appends "?" before the first pair and "&" before each later one to the backend string.
     * Values are URL-encoded as UTF-8 (a space becomes "+"), while keys are used as they stand.
     * For example, {method=share, company=5} gives backend?company=5&method=share or the reverse
     * order.
     */
    private URL getUrl(Map<String, String> a_params)
    throws BaanConnectionException {
        StringBuilder builder = new StringBuilder();
        builder.append(m_connectData.getBackend());
        boolean bFirst = true;

        try {
            for (Map.Entry<String, String> entry : a_params.entrySet()) {
                if (bFirst) {
                    builder.append("?");
                    bFirst = false;
                } else {
                    builder.append("&");
                }
                String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                builder.append(entry.getKey()).append("=").append(value);
            }
            return new URL(builder.toString());
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new BaanConnectionException("Error in URL", 1, e);
        }
    }

    /**
     * Parses the connect reply and rejects protocol versions below 1 with code 1. It then sets the
     * metadata and derives the ping period as half the timeout in milliseconds. A timeout of 600
     * gives 300000 ms, a ping every 5 minutes. A timeout of 4 gives exactly 2000, which is not
     * above 2000, so only an error is logged and no timer runs. The stream is closed on every
     * path.
     */
    private HttpHandlerImpl handleConnectResponse(InputStream inputStream)
    throws BaanConnectionException {
        try {
            LOG.debug("handleConnectResponse");
            JAXBContext jaxbContext = JAXBContext.newInstance(ConnectResponse.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            ConnectResponse response = (ConnectResponse) jaxbUnmarshaller.unmarshal(inputStream);

            String conId = response.getConid();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Protocol Version: " + response.getVersion());
                if (response.getLnuser() != null) {
                    LOG.debug("LN User: " + response.getLnuser());
                }
                LOG.debug("Timeout: " + response.getTimeout());
                if (conId != null) {
                    LOG.debug("Conid: " + conId);
                }
            }
            if (response.getVersion() < 1) {
                throw new BaanConnectionException("LN UI version too old", 1);
            }

            // Preload data for MetaData
            m_EISMetaData = new EISMetaDataImpl(response.getLnuser(), "ERP LN", "8", 6);

            long idleTime = (response.getTimeout() * 1000) / 2;
            if (idleTime > 2000) {
                // Ping at half the session timeout to keep the session alive
                startIdleTimer(idleTime);
            } else {
                LOG.error("Session timeout too small: " + response.getTimeout());
            }

            return new HttpHandlerImpl(this, conId);
        } catch (JAXBException jbe) {
            throw new BaanConnectionException("XML parsing error", 7, jbe);
        } finally {
            // Always close input stream
            closeQuietly(inputStream);
        }
    }

    /**
     * Parses the share reply only for its conid; the other fields of the reply are not used.
     */
    private HttpHandlerImpl handleShareResponse(InputStream inputStream)
    throws BaanConnectionException {
        try {
            LOG.debug("handleShareResponse");
            JAXBContext jaxbContext     = JAXBContext.newInstance(ConnectResponse.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // Try to parse response. If not parsed, throw exceptions
            ConnectResponse response = (ConnectResponse) jaxbUnmarshaller.unmarshal(inputStream);

            String conId = response.getConid();
            LOG.debug("Conid: " + conId);

            return new HttpHandlerImpl(this, conId);
        } catch (JAXBException jbe) {
            throw new BaanConnectionException("XML parsing error", 7, jbe);
        } finally {
            // Always close input stream
            closeQuietly(inputStream);
        }
    }

    /**
     * Reads byte by byte until end of stream, so the result is the whole body whatever the
     * declared length. A length of 0 or -1 falls back to an initial 4096-byte buffer, and the
     * buffer grows as needed.
     */
    private byte[] getResponseBuffer(InputStream inputStream, int length) throws IOException {
        // Read all bytes to buffer
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length > 0 ? length : 4096);
        for (;;) {
            int c = inputStream.read();
            if (c < 0)
                break;
            outputStream.write(c);
        }
        inputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * A reason of 0 or more becomes a BaanConnectionException with that reason as its code, 0
     * becoming 5: reason 3 gives code 3. A negative reason becomes an IOException with the server
     * message, which callers such as connect wrap as code 1. An error body that cannot be parsed
     * gives code 7.
     */
    private void handleServerError(InputStream errorStream)
    throws BaanConnectionException, IOException {
        try {
            LOG.debug("HandleServerError");
            JAXBContext jaxbContext     = JAXBContext.newInstance(ErrorResponse.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Try to parse response. If not parsed, throw exceptions
            ErrorResponse error = (ErrorResponse) jaxbUnmarshaller.unmarshal(errorStream);

            if (LOG.isInfoEnabled()) {
                LOG.info("Error message: " + error.getMessage());
                if (error.getInfo() != null) {
                    LOG.info("Error Info: " + error.getInfo());
                }
                if (error.getStacktrace() != null) {
                    LOG.info(error.getStacktrace());
                }
            }
            if (error.getReason() >= 0) {
                int reason = error.getReason();
                // Reason 0 is reported as reason 5
                if (reason == 0) {
                    reason = 5;
                }
                throw new BaanConnectionException(error.getMessage(), reason);
            }
            throw new IOException(error.getMessage());
        } catch (JAXBException jbe) {
            throw new BaanConnectionException("XML parsing error", 7, jbe);
        } finally {
            // Always close input stream
            closeQuietly(errorStream);
        }
    }

    /**
     * Only the name=value pair before the first ';' is kept, and attributes such as Path are
     * dropped. For example, "sid=abc; Path=/" gives sid -> abc. The value runs from the first '='
     * on, so "sid=YQ==" gives sid -> YQ==. A cookie with an empty value such as "a=" is skipped.
     * The status line's null header key is skipped, because equalsIgnoreCase(null) is false.
     */
    private Map<String, String> getCookies(HttpURLConnection urlConnection) {
        // The map built here replaces m_cookies as a whole after connect; when two Set-Cookie
        // values share a name, the later one wins.
        Map<String, String> cookies = new HashMap<String, String>();

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        List<String> cookieList = new ArrayList<String>();
        for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
            // Header names are matched ignoring case, so "set-cookie" is accepted too.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                cookieList.addAll(header.getValue());
            }
        }
        for (String cookieHeader : cookieList) {
            String[] fields = cookieHeader.split(";\\s*");
            if (fields != null && fields.length > 0) {
                String[] parts = fields[0].split("=", 2);
                if (parts != null && parts.length > 1 && !parts[1].isEmpty()) {
                    cookies.put(parts[0], parts[1]);
                }
            }
        }
        return cookies;
    }

    /**
     * Joins the pairs as "a=1; b=2" in HashMap order and sets them as the single Cookie header,
     * replacing any earlier value on this connection.
     */
    private void setCookies(HttpURLConnection urlConnection, Map<String, String> cookies) {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (value.length() > 0) {
                value.append("; ");
            }
            value.append(entry.getKey()).append("=").append(entry.getValue());
        }
        urlConnection.setRequestProperty("Cookie", value.toString());
    }

    /**
     * True while a handler of this web session is open; closing the last one ends the session.
     */
    public boolean isConnected() {
        return !m_openHandlers.isEmpty();
    }

    /**
     * Null until a connect reply has been parsed successfully.
     */
    public EISMetaData getEISMetaData() {
        return m_EISMetaData;
    }

    /**
     * The factory comes from a shared cache keyed by the store parameters, so it is looked up on
     * each HTTPS connection rather than built anew each time.
     */
    private SSLSocketFactory getSSLSocketFactory()
    throws BaanConnectionException {
        return SSLFactoryCache.getInstance().getSSLSocketFactory(m_storeParameters);
    }

    /**
     * Errors while closing are dropped so that cleanup never hides the result or exception of the
     * request itself.
     */
    private void closeQuietly(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            // ignore
        }
    }



}
