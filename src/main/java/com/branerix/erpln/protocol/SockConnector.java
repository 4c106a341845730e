package com.branerix.erpln.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Writes the request frames of the socket protocol: an int indicator, then the fields in a fixed
 * order with no tags, each as SockNetReader reads it (int; writeUTF string; int length + bytes).
 * Each frame goes out in one write. Requests carry the BDE manager id, but the replies do not:
 * the backend answers in order, so the ids of the BDE requests sent are queued here until
 * SockMessageServer takes them for their replies.
 */
public class SockConnector implements Connector, BdeConnector
{
    private static Logger LOG = Logger.getLogger(SockConnector.class);

    private final DataOutputStream m_os;
    private final LinkedList<Integer> m_pendingBdeManagers = new LinkedList<Integer>();

    public SockConnector(DataOutputStream a_os)
    {
        m_os = a_os;
    }

    /**
     * The frames written here do not depend on the protocol version.
     */
    public void setProtocolVersion(int a_protocolVersion)
    {
    }

    public void sendInitProtocol(int a_protocolVersion, ConnectionConfig a_connectData)
    {
        send(-1, frame(14).putInt(a_protocolVersion).putString(a_connectData.getUser())
                .putString(a_connectData.getPassword()).putString(a_connectData.getTenant())
                .putInt(a_connectData.getCompany()));
    }

    public void sendOpenBdeRequest(int a_company)
    {
        send(-1, frame(16).putInt(a_company));
    }

    public void sendOpenFileRequest(String a_serverFile, int a_mode, boolean a_polling)
    {
        send(-1, frame(3).putString(a_serverFile).putInt(a_mode).putInt(a_polling ? 1 : 0));
    }

    public void sendReadRequest(int a_fileId)
    {
        send(-1, frame(5).putInt(a_fileId));
    }

    public void sendWriteRequest(int a_fileId, boolean a_eof, byte[] a_buffer)
    {
        send(-1, frame(7).putInt(a_fileId).putInt(a_eof ? 1 : 0).putBytes(a_buffer));
    }

    public void sendCloseRequest(int a_fileId)
    {
        send(-1, frame(9).putInt(a_fileId));
    }

    public void sendPubInitAck(int a_protocolVersion, int a_returnValue, byte[] a_metaData)
    {
        send(-1, frame(33).putInt(a_protocolVersion).putInt(a_returnValue).putBytes(a_metaData));
    }

    public void sendPubBdeAck(int a_returnValue)
    {
        send(-1, frame(35).putInt(a_returnValue));
    }

    public void sendDispatchBde(int a_bdeManId, String a_bdeName, String a_bdeMethod, byte[] a_request)
    {
        send(a_bdeManId, frame(18).putInt(a_bdeManId).putString(a_bdeName).putString(a_bdeMethod)
                .putBytes(a_request));
    }

    public void sendDispatchBOD(int a_bdeManId, byte[] a_header, byte[] a_request)
    {
        send(a_bdeManId, frame(28).putInt(a_bdeManId).putBytes(a_header).putBytes(a_request));
    }

    public void sendExecuteDll(int a_bdeManId, byte[] a_request)
    {
        send(a_bdeManId, frame(1).putInt(a_bdeManId).putBytes(a_request));
    }

    public void sendExecuteQuery(int a_bdeManId, byte[] a_request)
    {
        send(a_bdeManId, frame(30).putInt(a_bdeManId).putBytes(a_request));
    }

    public void sendSimpleCommand(int a_bdeManId, int a_command)
    {
        send(a_bdeManId, frame(a_command).putInt(a_bdeManId));
    }

    /**
     * The id of the BDE manager whose request the next BDE reply answers, or -1 when none waits.
     */
    public synchronized int takeAnsweredBdeManager()
    {
        Integer id = m_pendingBdeManagers.poll();
        return (id == null) ? -1 : id.intValue();
    }

    private static Frame frame(int a_indicator)
    {
        return new Frame().putInt(a_indicator);
    }

    /**
     * The id is queued before the frame is written, so its reply always finds it. A failed write
     * closes the stream, which ends the message server's reading with an exception.
     */
    private synchronized void send(int a_bdeManId, Frame a_frame)
    {
        if (a_bdeManId >= 0)
        {
            m_pendingBdeManagers.add(Integer.valueOf(a_bdeManId));
        }
        try
        {
            a_frame.writeTo(m_os);
        }
        catch (IOException e)
        {
            LOG.error("Sending request failed: " + e.getMessage());
            try
            {
                m_os.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * One frame being built.
     */
    private static class Frame
    {
        private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
        private final DataOutputStream m_data = new DataOutputStream(m_bytes);

        Frame putInt(int a_value)
        {
            try
            {
                m_data.writeInt(a_value);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Frame putString(String a_value)
        {
            try
            {
                m_data.writeUTF(a_value == null ? "" : a_value);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Frame putBytes(byte[] a_value)
        {
            byte[] value = (a_value == null) ? new byte[0] : a_value;
            putInt(value.length);
            m_bytes.write(value, 0, value.length);
            return this;
        }

        void writeTo(DataOutputStream a_os) throws IOException
        {
            m_bytes.writeTo(a_os);
            a_os.flush();
        }
    }
}
