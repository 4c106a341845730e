/*
 * STAND-IN, not product code: the socket front end of the stand-in backend.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Serves the socket protocol on loopback: each request frame is an int indicator and its fields in
 * a fixed order (int; writeUTF string; int length + bytes), answered in order by the reply frame
 * whose indicator is one higher. The first request must be the init (14).
 */
class SocketFrontEnd implements AutoCloseable
{
    private final Backend m_backend;
    private final LoopbackServer m_server;

    SocketFrontEnd(Backend a_backend, int a_port) throws IOException
    {
        m_backend = a_backend;
        m_server = new LoopbackServer(a_port, "standin-socket", this::serve);
    }

    int getPort()
    {
        return m_server.getPort();
    }

    private void serve(Socket a_socket)
    {
        Session session = null;
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(a_socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(a_socket.getOutputStream()));
            int version = in.readInt();
            if (version != 14)
            {
                return;
            }
            session = init(in, out);
            while (session != null)
            {
                handle(session, in.readInt(), in, out);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // connection ended
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Answers the init request; a wrong user or password gets return value -7 and a message.
     */
    private Session init(DataInputStream a_in, DataOutputStream a_out) throws IOException
    {
        a_in.readInt();
        String user = a_in.readUTF();
        String password = a_in.readUTF();
        a_in.readUTF();
        int company = a_in.readInt();
        boolean ok = m_backend.checkUser(user, password);
        a_out.writeInt(15);
        a_out.writeInt(Backend.PROTOCOL_VERSION);
        a_out.writeUTF(ok ? Backend.PRODUCT_NAME : "");
        a_out.writeUTF(ok ? Backend.PRODUCT_VERSION : "");
        a_out.writeUTF(ok ? user : "");
        a_out.writeInt(ok ? 1 : -7);
        a_out.writeUTF(ok ? "" : "Wrong user or password for user " + user);
        a_out.flush();
        return ok ? new Session(m_backend, user, company) : null;
    }

    private static void handle(Session a_session, int a_indicator, DataInputStream a_in, DataOutputStream a_out)
            throws IOException
    {
        switch (a_indicator)
        {
            case 16:
                a_out.writeInt(17);
                a_out.writeInt(a_session.openBde(a_in.readInt()));
                break;
            case 18:
            {
                int id = a_in.readInt();
                String bdeName = a_in.readUTF();
                String method = a_in.readUTF();
                Session.Result result = a_session.dispatchBde(id, bdeName, method, readBytes(a_in));
                a_out.writeInt(19);
                a_out.writeInt(0);
                a_out.writeInt(result.m_returnValue);
                writeBytes(a_out, result.m_data);
                break;
            }
            case 20:
            case 22:
            case 24:
                replyValue(a_out, a_indicator + 1, a_session.transaction(a_in.readInt(), a_indicator));
                break;
            case 26:
                replyValue(a_out, 27, a_session.closeBde(a_in.readInt()));
                break;
            case 28:
            {
                int id = a_in.readInt();
                byte[] header = readBytes(a_in);
                replyValue(a_out, 29, a_session.dispatchBod(id, header, readBytes(a_in)));
                break;
            }
            case 1:
            case 30:
            {
                int id = a_in.readInt();
                byte[] request = readBytes(a_in);
                a_out.writeInt(a_indicator + 1);
                a_out.writeInt(0);
                writeBytes(a_out, a_indicator == 1 ? a_session.executeDll(id, request) : a_session.executeSql(id, request));
                break;
            }
            case 3:
            {
                String name = a_in.readUTF();
                int mode = a_in.readInt();
                a_out.writeInt(4);
                a_out.writeInt(a_session.fileOpen(name, mode, a_in.readInt() != 0));
                break;
            }
            case 5:
            {
                int handle = a_in.readInt();
                Session.Result result = a_session.fileRead(handle);
                a_out.writeInt(6);
                a_out.writeInt(handle);
                a_out.writeInt(result.m_returnValue);
                writeBytes(a_out, result.m_data);
                break;
            }
            case 7:
            {
                int handle = a_in.readInt();
                boolean eof = a_in.readInt() != 0;
                fileReply(a_out, 8, handle, a_session.fileWrite(handle, eof, readBytes(a_in)));
                break;
            }
            case 9:
            {
                int handle = a_in.readInt();
                fileReply(a_out, 10, handle, a_session.fileClose(handle));
                break;
            }
            default:
                throw new IOException("Unexpected request " + a_indicator);
        }
    }

    private static void replyValue(DataOutputStream a_out, int a_indicator, int a_returnValue) throws IOException
    {
        a_out.writeInt(a_indicator);
        a_out.writeInt(0);
        a_out.writeInt(a_returnValue);
    }

    private static void fileReply(DataOutputStream a_out, int a_indicator, int a_handle, int a_returnValue)
            throws IOException
    {
        a_out.writeInt(a_indicator);
        a_out.writeInt(a_handle);
        a_out.writeInt(a_returnValue);
    }

    static byte[] readBytes(DataInputStream a_in) throws IOException
    {
        byte[] data = new byte[a_in.readInt()];
        a_in.readFully(data);
        return data;
    }

    static void writeBytes(DataOutputStream a_out, byte[] a_data) throws IOException
    {
        a_out.writeInt(a_data.length);
        a_out.write(a_data);
    }

    @Override
    public void close() throws IOException
    {
        m_server.close();
    }
}
