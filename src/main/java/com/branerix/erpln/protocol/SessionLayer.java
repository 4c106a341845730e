package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One physical connection to the backend, over a socket, a DS login or HTTP.
 */
public interface SessionLayer
{
    boolean isValid();

    void connect(ConnectionConfig a_connectData) throws BaanConnectionException;

    /**
     * Checks the credentials without setting up a full connection.
     */
    void validate(ConnectionConfig a_connectData) throws BaanConnectionException;

    void close();

    void activateListener(BDEConsumer iConsumer, byte[] iConsumerMetaData) throws BaanConnectionException;

    JcaHandler getBdeManager(int iCompany) throws BaanConnectionException;

    InputStream openForRead(String a_serverFile, boolean a_textMode, boolean a_polling)
            throws IOException, BaanConnectionException;

    OutputStream openForWrite(String a_serverFile, boolean a_textMode) throws IOException, BaanConnectionException;

    EISMetaData getMetaData();

    String getStartupMessages();
}
