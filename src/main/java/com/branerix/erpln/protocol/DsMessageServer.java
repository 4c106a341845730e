package com.branerix.erpln.protocol;

import java.net.Socket;
import java.util.Vector;

/**
 * The MessageServer of a DS connection: as on a socket, but the BDE manager a reply is for is
 * named by attribute 7. The bshell reports its processes first
 * (DsConnector.PROCESS_REPORT); the connector is created once the daemon has reported, and the
 * error texts (DsConnector.ERROR_TEXT) that came before it are the startup messages.
 */
public class DsMessageServer extends SockMessageServer
{
    private final DsNetWriter m_netWriter;

    private final Vector<String> m_startupMessages = new Vector<String>();
    private volatile int m_numberProcesses;

    public DsMessageServer(Socket a_socket, DsNetReader a_netReader, DsNetWriter a_netWriter, ConnectionConfig a_connectData)
    {
        super(a_socket, a_netReader, a_connectData);
        m_netWriter = a_netWriter;
    }

    /**
     * Waits until the daemon has reported, or the connection has ended.
     *
     * @return the error texts the bshell sent before the daemon reported
     */
    public synchronized Vector<String> waitForConnectorCreation()
    {
        while (m_connector == null && m_running)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        return m_startupMessages;
    }

    /**
     * The number of processes the bshell has reported.
     */
    public int getNumberProcesses()
    {
        return m_numberProcesses;
    }

    @Override
    protected void dispatchConnectionMessage(DsMessage a_message) throws ThreeGLException
    {
        switch (a_message.getAttribute(DsConnector.ATTR_FRAME).getValueInt())
        {
            case DsConnector.PROCESS_REPORT:
                m_numberProcesses++;
                if (a_message.getAttribute(DsConnector.ATTR_PROCESS).getValueInt() == DsConnector.PROCESS_DAEMON)
                {
                    setConnectorObject(new DsConnector(m_netWriter));
                }
                break;
            case DsConnector.ERROR_TEXT:
                // before the daemon reports they are startup messages, later they belong to
                // the request being answered
                String text = a_message.getAttribute(DsConnector.ATTR_MESSAGE).getValueString();
                (m_connector == null ? m_startupMessages : m_errors).add(text);
                break;
            default:
                dispatchReplyMessage(a_message);
                break;
        }
    }

    /**
     * Attribute 7 names the BDE manager a reply is for.
     */
    @Override
    protected int answeredBdeManager(DsMessage a_message)
    {
        DsAttribute id = a_message.getAttribute(DsConnector.ATTR_BDE_MANAGER);
        return (id == null) ? -1 : id.getValueInt();
    }
}
