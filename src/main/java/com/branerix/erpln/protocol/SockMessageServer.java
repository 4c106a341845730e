package com.branerix.erpln.protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The MessageServer of a socket connection. Its thread reads the messages the backend sends and
 * hands each on by family: 1 to the connection's own reply handling, 2 to the BDE manager whose
 * request it answers, 3 to the publication handling of a listener.
 */
public class SockMessageServer extends MessageServer
{
    /**
     * The BDE managers opened on this connection, by id.
     */
    private final Hashtable<Integer, JcaHandlerImpl> m_bdeManagers = new Hashtable<Integer, JcaHandlerImpl>();

    private static final Logger LOG = ESAPI.getLogger(SockMessageServer.class);

    public SockMessageServer(Socket a_socket, NetReader a_netReader, ConnectionConfig a_connectData)
    {
        super(a_socket, a_netReader, a_connectData);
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

    protected void dispatchConnectionMessage(DsMessage a_message) throws ThreeGLException
    {
        dispatchReplyMessage(a_message);
    }

    /**
     * The id of the BDE manager a reply is for: on a socket, the one whose request was sent first
     * of those not yet answered.
     */
    protected int answeredBdeManager(DsMessage a_message)
    {
        return ((SockConnector) m_connector).takeAnsweredBdeManager();
    }

    private void dispatchBdeMessage(DsMessage a_message) throws ThreeGLException
    {
        int frameIndicator = a_message.getAttribute(DsConnector.ATTR_FRAME).getValueInt();
        if (frameIndicator == 17)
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
        int id = answeredBdeManager(a_message);
        JcaHandlerImpl bdeManager = m_bdeManagers.get(Integer.valueOf(id));
        if (bdeManager == null)
        {
            // a request sent through a manager closed since then; its caller has been refused
            LOG.warning(Logger.EVENT_UNSPECIFIED, "Reply " + frameIndicator + " for BDE manager " + id + ", which is not open, dropped");
            return;
        }
        if (frameIndicator == 27)
        {
            m_bdeManagers.remove(Integer.valueOf(id));
        }
        bdeManager.dispatchReplyMessage(a_message);
    }
}
