package com.branerix.erpln.protocol;

import java.net.Socket;
import java.util.Vector;

public class DsMessageServer extends MessageServer
{
    private final DsNetWriter m_netWriter;

    public DsMessageServer(Socket a_socket, DsNetReader a_netReader, DsNetWriter a_netWriter, ConnectionConfig a_connectData)
    {
        super(a_socket, a_netReader, a_connectData);
        m_netWriter = a_netWriter;
    }

    public Vector<String> waitForConnectorCreation()
    {
        throw new UnsupportedOperationException();
    }

    public int getNumberProcesses()
    {
        throw new UnsupportedOperationException();
    }
}
