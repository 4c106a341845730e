package com.branerix.erpln.protocol;

/**
 * Writes the connection-level requests of a MessageServer. A failed write closes the connection,
 * so the reading side signals the loss to whoever waits for a reply.
 */
public interface Connector
{
    void setProtocolVersion(int a_protocolVersion);

    void sendInitProtocol(int a_protocolVersion, ConnectionConfig a_connectData);

    void sendOpenBdeRequest(int a_company);

    /**
     * @param a_mode 1 read, 2 write, with 0x10 added for text mode
     */
    void sendOpenFileRequest(String a_serverFile, int a_mode, boolean a_polling);

    void sendReadRequest(int a_fileId);

    void sendWriteRequest(int a_fileId, boolean a_eof, byte[] a_buffer);

    void sendCloseRequest(int a_fileId);

    void sendPubInitAck(int a_protocolVersion, int a_returnValue, byte[] a_metaData);

    void sendPubBdeAck(int a_returnValue);
}
