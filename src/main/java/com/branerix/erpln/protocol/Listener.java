package com.branerix.erpln.protocol;

/**
 * Receives the publications that the message servers of an inbound listener get.
 */
public interface Listener
{
    /**
     * The consumer's meta data, sent back in the publication init acknowledgement.
     */
    byte[] getMetaData();

    int onBDEMessage(byte[] a_bdeMessage);

    void removeMessageServer(MessageServer a_messageServer);
}
