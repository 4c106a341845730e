package com.branerix.erpln.protocol;

/**
 * Lets one request at a time be outstanding: a thread takes the token before it sends and
 * releases it once the reply is handled.
 */
public class RequestToken
{
    private boolean m_busy;

    public synchronized void getRequestToken()
    {
        while (m_busy)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        m_busy = true;
    }

    public synchronized void releaseRequestToken()
    {
        m_busy = false;
        notifyAll();
    }

    public synchronized boolean isBusy()
    {
        return m_busy;
    }
}
