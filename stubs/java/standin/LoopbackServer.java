/*
 * STAND-IN, not product code: the listening socket of a front end of the stand-in backend.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Accepts connections on a loopback port and serves each on its own thread. close returns once
 * the port no longer accepts, and closes the connections still open.
 */
class LoopbackServer implements AutoCloseable
{
    private final ServerSocket m_server;
    private final Thread m_acceptor;
    private final Set<Socket> m_connections = ConcurrentHashMap.newKeySet();

    LoopbackServer(int a_port, String a_name, Consumer<Socket> a_handler) throws IOException
    {
        m_server = new ServerSocket(a_port, 50, InetAddress.getLoopbackAddress());
        m_acceptor = new Thread(() -> accept(a_name, a_handler), a_name);
        m_acceptor.setDaemon(true);
        m_acceptor.start();
    }

    int getPort()
    {
        return m_server.getLocalPort();
    }

    private void accept(String a_name, Consumer<Socket> a_handler)
    {
        while (!m_server.isClosed())
        {
            try
            {
                Socket socket = m_server.accept();
                m_connections.add(socket);
                Thread connection = new Thread(() -> serve(socket, a_handler), a_name + "-connection");
                connection.setDaemon(true);
                connection.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket a_socket, Consumer<Socket> a_handler)
    {
        try (Socket socket = a_socket)
        {
            a_handler.accept(socket);
        }
        catch (IOException e)
        {
            // connection ended
        }
        finally
        {
            m_connections.remove(a_socket);
        }
    }

    @Override
    public void close() throws IOException
    {
        m_server.close();
        try
        {
            // the listening socket is released only when the blocked accept has returned
            m_acceptor.join(2000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        for (Socket socket : m_connections)
        {
            socket.close();
        }
    }
}
