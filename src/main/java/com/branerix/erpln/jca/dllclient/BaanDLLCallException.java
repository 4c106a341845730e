package com.branerix.erpln.jca.dllclient;

import java.util.List;

/**
 * A DLL call or query that failed: the backend's error lines, or the cause of a failed exchange.
 */
public class BaanDLLCallException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * True when the exchange with the backend failed, false for a reply that could not be used.
     */
    private final boolean mConnectionError;

    public BaanDLLCallException(String pMessage) {
        super(pMessage);
        mConnectionError = false;
    }

    public BaanDLLCallException(String pMessage, Throwable pCause, boolean pConnectionError) {
        super(pMessage, pCause);
        mConnectionError = pConnectionError;
    }

    /**
     * The error lines of an error reply, one line each, make the message.
     */
    public BaanDLLCallException(List<String> pErrorLines) {
        super(String.join("\n", pErrorLines));
        mConnectionError = false;
    }

    public boolean isConnectionError() {
        return mConnectionError;
    }
}
