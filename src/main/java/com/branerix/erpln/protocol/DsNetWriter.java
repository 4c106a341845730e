package com.branerix.erpln.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes DsMessages in their tagged form, as DsNetReader reads them: int message type, int
 * family, int attribute count, then per attribute int id, int data type and the value as in a
 * socket frame: int; writeUTF string; bytes as int count + bytes; short and int arrays as int
 * count + elements; short. A null string or byte array goes out empty.
 */
public class DsNetWriter
{
    private final DataOutputStream m_os;

    public DsNetWriter(DataOutputStream a_os)
    {
        m_os = a_os;
    }

    public void writeMessage(DsMessage a_message) throws IOException
    {
        m_os.writeInt(a_message.getType());
        m_os.writeInt(a_message.getFamily());
        m_os.writeInt(a_message.getAttributes().size());
        for (DsAttribute attribute : a_message.getAttributes().values())
        {
            m_os.writeInt(attribute.getType());
            m_os.writeInt(attribute.getDataType());
            Object value = attribute.getValue();
            switch (attribute.getDataType())
            {
                case DsAttribute.DT_INT:
                    m_os.writeInt(attribute.getValueInt());
                    break;
                case DsAttribute.DT_SHORT:
                    m_os.writeShort(attribute.getValueInt());
                    break;
                case DsAttribute.DT_STRING:
                    m_os.writeUTF(value == null ? "" : (String) value);
                    break;
                case DsAttribute.DT_VOID:
                    writeBytes((byte[]) value);
                    break;
                case DsAttribute.DT_SHORT_ARRAY:
                    short[] shorts = (short[]) value;
                    m_os.writeInt(shorts.length);
                    for (short element : shorts)
                    {
                        m_os.writeShort(element);
                    }
                    break;
                case DsAttribute.DT_INT_ARRAY:
                    int[] ints = (int[]) value;
                    m_os.writeInt(ints.length);
                    for (int element : ints)
                    {
                        m_os.writeInt(element);
                    }
                    break;
                default:
                    throw new IOException("Attribute " + attribute.getType() + " has no value");
            }
        }
        m_os.flush();
    }

    /**
     * Closes the stream, and with it the socket; an error on close is ignored.
     */
    public void close()
    {
        try
        {
            m_os.close();
        }
        catch (IOException e)
        {
        }
    }

    private void writeBytes(byte[] a_value) throws IOException
    {
        byte[] value = (a_value == null) ? new byte[0] : a_value;
        m_os.writeInt(value.length);
        m_os.write(value);
    }
}
