package com.branerix.erpln.protocol;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes the requests of a DS connection as DsMessages through a DsNetWriter: family 1 for the
 * connection and files, 2 for the BDE managers (attribute 7 names the manager), 3 for the
 * publication acknowledgements; attribute 353 carries the same indicator as the socket frame.
 * The ids and numbers below are the ones both sides of the DS messages use.
 */
public class DsConnector implements Connector, BdeConnector
{
    private static Logger LOG = Logger.getLogger(DsConnector.class);

    /** Message type of the adapter's requests; the backend's messages are responses. */
    public static final int REQUEST = 23;
    public static final int RESPONSE = 24;

    public static final int FAMILY_CONNECTION = 1;
    public static final int FAMILY_BDE = 2;
    public static final int FAMILY_PUBLICATION = 3;

    /** Family 1 message the backend sends on its own when a process starts (ATTR_PROCESS). */
    public static final int PROCESS_REPORT = 40;
    /** Family 1 message the backend sends on its own with a bshell error text (ATTR_MESSAGE). */
    public static final int ERROR_TEXT = 41;
    public static final int PROCESS_BSHELL = 1;
    public static final int PROCESS_DAEMON = 2;

    // Attribute ids that the replies name (see MessageServer and JcaHandlerImpl)
    public static final int ATTR_BDE_MANAGER = 7;
    public static final int ATTR_RETURN_CODE = 8;
    public static final int ATTR_USER = 15;
    public static final int ATTR_HEADER = 33;
    public static final int ATTR_RETURN_VALUE = 52;
    public static final int ATTR_PRODUCT_VERSION = 62;
    public static final int ATTR_PRODUCT_NAME = 200;
    public static final int ATTR_DATA = 215;
    public static final int ATTR_PROTOCOL_VERSION = 223;
    public static final int ATTR_MESSAGE = 274;
    public static final int ATTR_FILE_HANDLE = 349;
    public static final int ATTR_FRAME = 353;
    // Attribute ids of request fields no reply names
    public static final int ATTR_COMPANY = 9;
    public static final int ATTR_PASSWORD = 16;
    public static final int ATTR_TENANT = 17;
    public static final int ATTR_BDE_NAME = 216;
    public static final int ATTR_BDE_METHOD = 217;
    public static final int ATTR_FILE_NAME = 350;
    public static final int ATTR_FILE_MODE = 351;
    public static final int ATTR_POLLING = 352;
    public static final int ATTR_EOF = 354;
    public static final int ATTR_PROCESS = 360;

    private final DsNetWriter m_netWriter;

    public DsConnector(DsNetWriter a_netWriter)
    {
        m_netWriter = a_netWriter;
    }

    /**
     * The DS messages do not depend on the protocol version.
     */
    public void setProtocolVersion(int a_protocolVersion)
    {
    }

    public void sendInitProtocol(int a_protocolVersion, ConnectionConfig a_connectData)
    {
        DsMessage message = message(FAMILY_CONNECTION, 14);
        put(message, ATTR_PROTOCOL_VERSION, a_protocolVersion);
        put(message, ATTR_USER, a_connectData.getUser());
        put(message, ATTR_PASSWORD, a_connectData.getPassword());
        put(message, ATTR_TENANT, a_connectData.getTenant());
        put(message, ATTR_COMPANY, a_connectData.getCompany());
        send(message);
    }

    public void sendOpenBdeRequest(int a_company)
    {
        DsMessage message = message(FAMILY_BDE, 16);
        put(message, ATTR_COMPANY, a_company);
        send(message);
    }

    public void sendOpenFileRequest(String a_serverFile, int a_mode, boolean a_polling)
    {
        DsMessage message = message(FAMILY_CONNECTION, 3);
        put(message, ATTR_FILE_NAME, a_serverFile);
        put(message, ATTR_FILE_MODE, a_mode);
        put(message, ATTR_POLLING, a_polling ? 1 : 0);
        send(message);
    }

    public void sendReadRequest(int a_fileId)
    {
        send(fileMessage(5, a_fileId));
    }

    public void sendWriteRequest(int a_fileId, boolean a_eof, byte[] a_buffer)
    {
        DsMessage message = fileMessage(7, a_fileId);
        put(message, ATTR_EOF, a_eof ? 1 : 0);
        put(message, ATTR_DATA, a_buffer);
        send(message);
    }

    public void sendCloseRequest(int a_fileId)
    {
        send(fileMessage(9, a_fileId));
    }

    public void sendPubInitAck(int a_protocolVersion, int a_returnValue, byte[] a_metaData)
    {
        DsMessage message = message(FAMILY_PUBLICATION, 33);
        put(message, ATTR_PROTOCOL_VERSION, a_protocolVersion);
        put(message, ATTR_RETURN_VALUE, a_returnValue);
        put(message, ATTR_DATA, a_metaData);
        send(message);
    }

    public void sendPubBdeAck(int a_returnValue)
    {
        DsMessage message = message(FAMILY_PUBLICATION, 35);
        put(message, ATTR_RETURN_VALUE, a_returnValue);
        send(message);
    }

    public void sendDispatchBde(int a_bdeManId, String a_bdeName, String a_bdeMethod, byte[] a_request)
    {
        DsMessage message = bdeMessage(18, a_bdeManId);
        put(message, ATTR_BDE_NAME, a_bdeName);
        put(message, ATTR_BDE_METHOD, a_bdeMethod);
        put(message, ATTR_DATA, a_request);
        send(message);
    }

    public void sendDispatchBOD(int a_bdeManId, byte[] a_header, byte[] a_request)
    {
        DsMessage message = bdeMessage(28, a_bdeManId);
        put(message, ATTR_HEADER, a_header);
        put(message, ATTR_DATA, a_request);
        send(message);
    }

    public void sendExecuteDll(int a_bdeManId, byte[] a_request)
    {
        DsMessage message = bdeMessage(1, a_bdeManId);
        put(message, ATTR_DATA, a_request);
        send(message);
    }

    public void sendExecuteQuery(int a_bdeManId, byte[] a_request)
    {
        DsMessage message = bdeMessage(30, a_bdeManId);
        put(message, ATTR_DATA, a_request);
        send(message);
    }

    public void sendSimpleCommand(int a_bdeManId, int a_command)
    {
        send(bdeMessage(a_command, a_bdeManId));
    }

    /**
     * A message of the given type, family and frame indicator.
     */
    public static DsMessage message(int a_type, int a_family, int a_indicator)
    {
        DsMessage message = new DsMessage();
        message.setType(a_type);
        message.setFamily(a_family);
        put(message, ATTR_FRAME, a_indicator);
        return message;
    }

    public static void put(DsMessage a_message, int a_id, int a_value)
    {
        DsAttribute attribute = new DsAttribute(a_id);
        attribute.setValue(a_value);
        a_message.addAttribute(attribute);
    }

    public static void put(DsMessage a_message, int a_id, String a_value)
    {
        DsAttribute attribute = new DsAttribute(a_id);
        attribute.setValue(a_value);
        a_message.addAttribute(attribute);
    }

    public static void put(DsMessage a_message, int a_id, byte[] a_value)
    {
        DsAttribute attribute = new DsAttribute(a_id);
        attribute.setValue(a_value);
        a_message.addAttribute(attribute);
    }

    private static DsMessage message(int a_family, int a_indicator)
    {
        return message(REQUEST, a_family, a_indicator);
    }

    private static DsMessage fileMessage(int a_indicator, int a_fileId)
    {
        DsMessage message = message(FAMILY_CONNECTION, a_indicator);
        put(message, ATTR_FILE_HANDLE, a_fileId);
        return message;
    }

    private static DsMessage bdeMessage(int a_indicator, int a_bdeManId)
    {
        DsMessage message = message(FAMILY_BDE, a_indicator);
        put(message, ATTR_BDE_MANAGER, a_bdeManId);
        return message;
    }

    /**
     * A failed write closes the connection's socket through its stream, which ends the message
     * server's reading with an exception.
     */
    private synchronized void send(DsMessage a_message)
    {
        try
        {
            m_netWriter.writeMessage(a_message);
        }
        catch (IOException e)
        {
            LOG.error("Sending request failed: " + e.getMessage());
            m_netWriter.close();
        }
    }
}
