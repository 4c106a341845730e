package com.branerix.erpln.protocol;

import java.io.DataInputStream;
import java.io.IOException;

public class DsNetReader implements NetReader
{
    private final DataInputStream m_is;

    public DsNetReader(DataInputStream a_is)
    {
        m_is = a_is;
    }

    public DsMessage readMessage() throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
