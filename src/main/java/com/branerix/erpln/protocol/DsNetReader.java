package com.branerix.erpln.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads DsMessages in the tagged form DsNetWriter writes: int message type, int family, int
 * attribute count, then per attribute int id, int data type and the value in that data type's
 * form, which SockNetReader reads as for a socket frame.
 */
public class DsNetReader implements NetReader
{
    private final DataInputStream m_is;
    private final SockNetReader m_valueReader;

    public DsNetReader(DataInputStream a_is)
    {
        m_is = a_is;
        m_valueReader = new SockNetReader(a_is);
    }

    @Override
    public DsMessage readMessage() throws IOException
    {
        DsMessage message = new DsMessage();
        message.setType(m_is.readInt());
        message.setFamily(m_is.readInt());
        int count = m_is.readInt();
        for (int i = 0; i < count; i++)
        {
            int id = m_is.readInt();
            m_valueReader.readAttribute(id, message, m_is.readInt());
        }
        return message;
    }
}
