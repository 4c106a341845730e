package com.branerix.erpln.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads DsMessages in the tagged form DsNetWriter writes: int message type, int family, int
 * attribute count, then per attribute int id, int data type and the value in that data type's
 * form.
 */
public class DsNetReader implements NetReader
{
    private final DataInputStream m_is;

    public DsNetReader(DataInputStream a_is)
    {
        m_is = a_is;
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
            DsAttribute attribute = new DsAttribute(m_is.readInt());
            int dataType = m_is.readInt();
            switch (dataType)
            {
                case DsAttribute.DT_INT:
                    attribute.setValue(m_is.readInt());
                    break;
                case DsAttribute.DT_SHORT:
                    attribute.setValue(m_is.readShort());
                    break;
                case DsAttribute.DT_STRING:
                    attribute.setValue(new String(readBytes(), StandardCharsets.UTF_8));
                    break;
                case DsAttribute.DT_VOID:
                    attribute.setValue(readBytes());
                    break;
                case DsAttribute.DT_SHORT_ARRAY:
                    short[] shorts = new short[m_is.readInt()];
                    for (int j = 0; j < shorts.length; j++)
                    {
                        shorts[j] = m_is.readShort();
                    }
                    attribute.setValue(shorts);
                    break;
                case DsAttribute.DT_INT_ARRAY:
                    int[] ints = new int[m_is.readInt()];
                    for (int j = 0; j < ints.length; j++)
                    {
                        ints[j] = m_is.readInt();
                    }
                    attribute.setValue(ints);
                    break;
                default:
                    // the value's length is unknown, so the stream cannot be read on in step
                    throw new IOException("Unknown data type " + dataType + " of attribute " + attribute.getType());
            }
            message.addAttribute(attribute);
        }
        return message;
    }

    private byte[] readBytes() throws IOException
    {
        byte[] value = new byte[m_is.readInt()];
        m_is.readFully(value);
        return value;
    }
}
