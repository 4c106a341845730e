package com.branerix.erpln.protocol;

import java.io.DataOutputStream;
import java.io.IOException;

public class DsNetWriter
{
    private final DataOutputStream m_os;

    public DsNetWriter(DataOutputStream a_os)
    {
        m_os = a_os;
    }

    public void writeMessage(DsMessage a_message) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
