package com.branerix.erpln.protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The MessageServer of a DS connection. Its thread reads the DsMessages the backend sends and
 * hands each on by family: 1 to the connection's own reply handling, 2 to the BDE manager named
 * by attribute 7, 3 to the publication handling. The bshell reports its processes first
 * (DsConnector.PROCESS_REPORT); the connector is created once the daemon has reported, and the
 * error texts (DsConnector.ERROR_TEXT) that came before it are the startup messages.
 */
public class DsMessageServer extends MessageServer
{
    private final DsNetWriter m_netWriter;

    /**
     * The BDE managers opened on this connection, by id.
     */
    private final Hashtable<Integer, JcaHandlerImpl> m_bdeManagers = new Hashtable<Integer, JcaHandlerImpl>();
    private final Vector<String> m_startupMessages = new Vector<String>();
    private volatile int m_numberProcesses;

    private static final Logger LOG = ESAPI.getLogger(DsMessageServer.class);

    public DsMessageServer(Socket a_socket, DsNetReader a_netReader, DsNetWriter a_netWriter, ConnectionConfig a_connectData)
    {
        super(a_socket, a_netReader, a_connectData);
        m_netWriter = a_netWriter;
        logConnectionData();
    }

    @Override
    public void run()
    {
        try
        {
            while (m_running)
            {
                DsMessage message = m_netReader.readMessage();
                switch (message.getFamily())
                {
                    case DsConnector.FAMILY_CONNECTION:
                        dispatchConnectionMessage(message);
                        break;
                    case DsConnector.FAMILY_BDE:
                        dispatchBdeMessage(message);
                        break;
                    default:
                        dispatchPubMessage(message);
                        break;
                }
            }
        }
        catch (IOException | ThreeGLException e)
        {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Connection ended: " + e);
            signalException(e);
        }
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

    private void dispatchConnectionMessage(DsMessage a_message) throws ThreeGLException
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

    private void dispatchBdeMessage(DsMessage a_message) throws ThreeGLException
    {
        if (a_message.getAttribute(DsConnector.ATTR_FRAME).getValueInt() == 17)
        {
            // the reply to a BDE open carries the new manager's id, or an error code below 0
            int id = a_message.getAttribute(DsConnector.ATTR_RETURN_CODE).getValueInt();
            if (id >= 0)
            {
                JcaHandlerImpl bdeManager = new JcaHandlerImpl(this, (BdeConnector) m_connector, id);
                m_bdeManagers.put(Integer.valueOf(id), bdeManager);
                setBdeManager(bdeManager);
            }
            else
            {
                dispatchReplyMessage(a_message);
            }
            return;
        }
        DsAttribute idAttribute = a_message.getAttribute(DsConnector.ATTR_BDE_MANAGER);
        JcaHandlerImpl bdeManager = (idAttribute == null) ? null : m_bdeManagers.get(Integer.valueOf(idAttribute.getValueInt()));
        if (bdeManager == null)
        {
            throw new ThreeGLException("Reply for unknown BDE manager: " + a_message);
        }
        if (a_message.getAttribute(DsConnector.ATTR_FRAME).getValueInt() == 27)
        {
            m_bdeManagers.remove(Integer.valueOf(bdeManager.getBdeManId()));
        }
        bdeManager.dispatchReplyMessage(a_message);
    }
}
