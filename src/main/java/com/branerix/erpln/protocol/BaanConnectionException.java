package com.branerix.erpln.protocol;

/**
 * A failure talking to the backend. The reason code tells the kind: 1 connect, 2 login or
 * authentication, 3 ipc_boot, 4 bshell or no reply data, 5 communication, 6 state or protocol,
 * 7 message format, 8 session timeout.
 */
public class BaanConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_reason;

    public BaanConnectionException(String a_message, int a_reason)
    {
        super(a_message);
        m_reason = a_reason;
    }

    public BaanConnectionException(String a_message, int a_reason, Throwable a_cause)
    {
        super(a_message, a_cause);
        m_reason = a_reason;
    }

    public int getReason()
    {
        return m_reason;
    }

    @Override
    public String toString()
    {
        return super.toString() + " (reason " + m_reason + ")";
    }
}
