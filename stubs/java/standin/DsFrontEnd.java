/*
 * STAND-IN, not product code: the DS login front end of the stand-in backend.
 */
package standin;

import static com.branerix.erpln.protocol.DsConnector.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.branerix.erpln.protocol.DsConnector;
import com.branerix.erpln.protocol.DsMessage;
import com.branerix.erpln.protocol.DsNetReader;
import com.branerix.erpln.protocol.DsNetWriter;
import com.branerix.erpln.util.encryption.PasswordEncryption;

/**
 * Serves the DS log-ins on loopback: rexec on ds.rexec.port, BaaNLogin and SamlBaaNLogin (TLS for
 * the login only) on ds.port. Strings on the wire end with a zero byte. After the login come the
 * ipc_boot arguments (the count, then the arguments last to first), the bshell set-up, the process
 * reports of bshell and daemon, and then DsMessages, answered by a Session; the first must be the
 * init (14).
 *
 * Settings: ds.bse (the BSE, default /bse), ds.bshells (the bshell names, default bshell),
 * ds.tenants, ds.startup.errors (error texts sent before the daemon reports), ds.tls.keystore and
 * ds.tls.password (a PKCS12 key store; without it SamlBaaNLogin is refused). The ipc_boot arguments
 * of each connection are added as one tab separated line to ipc_boot.args in the files folder.
 */
class DsFrontEnd implements AutoCloseable
{
    private static final String IPC_BOOT = "/bin/ipc_boot";
    private static final String IPC_BOOT_VERSION = "6.2";

    private final Backend m_backend;
    private final String m_bse;
    private final List<String> m_bshells;
    private final SSLSocketFactory m_tls;
    private final LoopbackServer m_loginServer;
    private final LoopbackServer m_rexecServer;

    DsFrontEnd(Backend a_backend) throws IOException
    {
        m_backend = a_backend;
        m_bse = (a_backend.getSetting("ds.bse") == null) ? "/bse" : a_backend.getSetting("ds.bse");
        m_bshells = a_backend.list("ds.bshells").isEmpty() ? List.of("bshell") : a_backend.list("ds.bshells");
        String keyStore = a_backend.getSetting("ds.tls.keystore");
        m_tls = (keyStore == null) ? null : tlsFactory(keyStore, a_backend.getSetting("ds.tls.password"));
        m_loginServer = listen("ds.port", false);
        m_rexecServer = listen("ds.rexec.port", true);
    }

    /**
     * The port of the BaaNLogin server.
     */
    int getPort()
    {
        return m_loginServer.getPort();
    }

    private LoopbackServer listen(String a_setting, boolean a_rexec) throws IOException
    {
        String port = m_backend.getSetting(a_setting);
        if (port == null)
        {
            return null;
        }
        return new LoopbackServer(Integer.parseInt(port), "standin-ds", a_socket -> serve(a_socket, a_rexec));
    }

    private void serve(Socket a_socket, boolean a_rexec)
    {
        Session session = null;
        try
        {
            Socket socket = a_socket;
            // unbuffered until the messages start, so no byte of a TLS handshake is read ahead
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String user = a_rexec ? rexec(in, out) : baanLogin(socket, in, out);
            if (user == null || !ipcBoot(in, out, user) || !bshellSetup(in, out))
            {
                return;
            }
            DsNetReader reader = new DsNetReader(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            DsNetWriter writer = new DsNetWriter(new DataOutputStream(new BufferedOutputStream(out)));
            writer.writeMessage(processReport(PROCESS_BSHELL));
            for (String text : m_backend.list("ds.startup.errors"))
            {
                DsMessage message = DsConnector.message(RESPONSE, FAMILY_CONNECTION, ERROR_TEXT);
                put(message, ATTR_MESSAGE, text);
                writer.writeMessage(message);
            }
            writer.writeMessage(processReport(PROCESS_DAEMON));
            session = init(user, reader.readMessage(), writer);
            while (session != null)
            {
                writer.writeMessage(handle(session, reader.readMessage()));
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
     * Fields: error-stream port (none), user, password, command. Success is a single zero byte;
     * a failure is byte 1 and the error text, and ends the connection.
     */
    private String rexec(DataInputStream a_in, OutputStream a_out) throws IOException
    {
        readString(a_in);
        String user = readString(a_in);
        String password = readString(a_in);
        String command = readString(a_in);
        String suffix = IPC_BOOT + IPC_BOOT_VERSION;
        String bse = command.endsWith(suffix) ? command.substring(0, command.length() - suffix.length()) : command;
        String refusal = refusal(user, password, bse, null);
        a_out.write(refusal == null ? new byte[1] : ("\001" + refusal + "\n").getBytes(StandardCharsets.UTF_8));
        return (refusal == null) ? user : null;
    }

    /**
     * BaaNLogin: version, block size and the block (cipher 3, user and password encrypted, login
     * type 1 with command and ipc_boot version, or with version 2 login type 5 with host, BSE and
     * tenant). The reply is version 1, size, return code and message; the message is empty on
     * success.
     */
    private String baanLogin(Socket a_socket, DataInputStream a_in, OutputStream a_out) throws IOException
    {
        String tag = readString(a_in);
        short version = a_in.readShort();
        if (tag.equals("SamlBaaNLogin"))
        {
            return samlLogin(a_socket, version);
        }
        if (!tag.equals("BaaNLogin"))
        {
            return null;
        }
        byte[] block = new byte[a_in.readUnsignedShort()];
        a_in.readFully(block);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(block));
        short cipher = body.readShort();
        String user = PasswordEncryption.getDecryptionPassword(readString(body));
        String password = PasswordEncryption.getDecryptionPassword(readString(body));
        short loginType = body.readShort();
        String refusal;
        if (version == 1 && loginType == 1)
        {
            String command = readString(body);
            String bse = command.endsWith(IPC_BOOT) ? command.substring(0, command.length() - IPC_BOOT.length()) : command;
            refusal = IPC_BOOT_VERSION.equals(readString(body)) ? refusal(user, password, bse, null) : "Unsupported ipc_boot version";
        }
        else if (version == 2 && loginType == 5)
        {
            readString(body);
            String bse = readString(body);
            refusal = refusal(user, password, bse, readString(body));
        }
        else
        {
            refusal = "Unsupported login type " + loginType + " in version " + version;
        }
        if (cipher != 3 || body.available() != 0)
        {
            refusal = "Malformed login block";
        }
        byte[] text = ((refusal == null) ? "" : refusal).getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(a_out));
        out.writeShort(1);
        out.writeShort(2 + text.length + 1);
        out.writeShort((refusal == null) ? 0 : 1);
        out.write(text);
        out.write(0);
        out.flush();
        return (refusal == null) ? user : null;
    }

    /**
     * SamlBaaNLogin: after the version the login runs inside TLS (a short 1, user, SAML
     * assertion, BSE, and the tenant with version 2) and is answered with version 1, return code
     * and message; then TLS ends and the plain socket goes on.
     */
    private String samlLogin(Socket a_socket, short a_version) throws IOException
    {
        if (m_tls == null)
        {
            return null;
        }
        SSLSocket tls = (SSLSocket) m_tls.createSocket(a_socket, a_socket.getInetAddress().getHostAddress(),
                a_socket.getPort(), false);
        tls.setUseClientMode(false);
        // TLS 1.2 closes in step: each side sends close_notify and reads the other's, so the plain
        // stream goes on clean. (A TLS 1.3 client of this JDK sends its close and skips only what
        // has already arrived, so the server's close could reach the ipc_boot exchange.)
        tls.setEnabledProtocols(new String[] {"TLSv1.2"});
        DataInputStream in = new DataInputStream(tls.getInputStream());
        short count = in.readShort();
        String user = readString(in);
        String saml = readString(in);
        String bse = readString(in);
        String refusal = refusal(user, saml, bse, (a_version == 2) ? readString(in) : null);
        if (count != 1)
        {
            refusal = "Malformed login";
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(tls.getOutputStream()));
        out.writeShort(1);
        out.writeShort((refusal == null) ? 0 : 1);
        writeString(out, (refusal == null) ? "" : refusal);
        tls.close();
        return (refusal == null) ? user : null;
    }

    /**
     * @return null when the login is accepted, else the reason
     */
    private String refusal(String a_user, String a_password, String a_bse, String a_tenant)
    {
        if (!m_backend.checkUser(a_user, a_password))
        {
            return "Login incorrect.";
        }
        if (!m_bse.equals(a_bse))
        {
            return "Unknown BSE " + a_bse;
        }
        if (a_tenant != null && !m_backend.list("ds.tenants").contains(a_tenant))
        {
            return "Unknown tenant " + a_tenant;
        }
        return null;
    }

    /**
     * Reads and records the ipc_boot arguments; they must be at least 14, with the BSE fourth and
     * the logged-in user fifth.
     */
    private boolean ipcBoot(DataInputStream a_in, OutputStream a_out, String a_user) throws IOException
    {
        String count = readString(a_in);
        if (!count.matches("[0-9]{1,4}"))
        {
            writeString(a_out, "ipc_boot: bad argument count " + count);
            return false;
        }
        String[] arguments = new String[Integer.parseInt(count)];
        for (int i = arguments.length - 1; i >= 0; i--)
        {
            arguments[i] = readString(a_in);
        }
        synchronized (this)
        {
            Files.write(new File(m_backend.getFilesDir(), "ipc_boot.args").toPath(),
                    (String.join("\t", arguments) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String refusal = null;
        if (arguments.length < 14)
        {
            refusal = "ipc_boot: " + arguments.length + " arguments are too few";
        }
        else if (!m_bse.equals(arguments[3]) || !a_user.equals(arguments[4]))
        {
            refusal = "ipc_boot: wrong BSE " + arguments[3] + " or user " + arguments[4];
        }
        writeString(a_out, (refusal == null) ? "ipc_boot oke" : refusal);
        return refusal == null;
    }

    /**
     * Sends "server oke", reads "host!bshell" and answers "O.K." for a known bshell, which the
     * adapter confirms with "O.K.".
     */
    private boolean bshellSetup(DataInputStream a_in, OutputStream a_out) throws IOException
    {
        writeString(a_out, "server oke");
        String target = readString(a_in);
        String bshell = target.substring(target.indexOf('!') + 1);
        if (!m_bshells.contains(bshell))
        {
            writeString(a_out, "bshell " + bshell + " not found");
            return false;
        }
        writeString(a_out, "O.K.");
        return readString(a_in).equals("O.K.");
    }

    private static DsMessage processReport(int a_process)
    {
        DsMessage message = DsConnector.message(RESPONSE, FAMILY_CONNECTION, PROCESS_REPORT);
        put(message, ATTR_PROCESS, a_process);
        return message;
    }

    /**
     * Answers the init request; a wrong user or password gets return value -7 and a message.
     */
    private Session init(String a_user, DsMessage a_request, DsNetWriter a_writer) throws IOException
    {
        if (intValue(a_request, ATTR_FRAME) != 14)
        {
            return null;
        }
        String user = a_request.getAttribute(ATTR_USER).getValueString();
        boolean ok = user.equals(a_user)
                && m_backend.checkUser(user, a_request.getAttribute(ATTR_PASSWORD).getValueString());
        DsMessage reply = DsConnector.message(RESPONSE, FAMILY_CONNECTION, 15);
        put(reply, ATTR_PROTOCOL_VERSION, Backend.PROTOCOL_VERSION);
        put(reply, ATTR_PRODUCT_NAME, ok ? Backend.PRODUCT_NAME : "");
        put(reply, ATTR_PRODUCT_VERSION, ok ? Backend.PRODUCT_VERSION : "");
        put(reply, ATTR_USER, ok ? user : "");
        put(reply, ATTR_RETURN_VALUE, ok ? 1 : -7);
        put(reply, ATTR_MESSAGE, ok ? "" : "Wrong user or password for user " + user);
        a_writer.writeMessage(reply);
        return ok ? new Session(m_backend, user, intValue(a_request, ATTR_COMPANY)) : null;
    }

    /**
     * The reply to a request: its family, the indicator one higher and, for a BDE manager, its id.
     */
    private static DsMessage handle(Session a_session, DsMessage a_request) throws IOException
    {
        int indicator = intValue(a_request, ATTR_FRAME);
        DsMessage reply = DsConnector.message(RESPONSE, a_request.getFamily(), indicator + 1);
        int id = (a_request.getAttribute(ATTR_BDE_MANAGER) == null) ? 0 : intValue(a_request, ATTR_BDE_MANAGER);
        int handle = (a_request.getAttribute(ATTR_FILE_HANDLE) == null) ? 0 : intValue(a_request, ATTR_FILE_HANDLE);
        switch (indicator)
        {
            case 16:
                put(reply, ATTR_RETURN_CODE, a_session.openBde(intValue(a_request, ATTR_COMPANY)));
                return reply;
            case 18:
            {
                Session.Result result = a_session.dispatchBde(id, a_request.getAttribute(ATTR_BDE_NAME).getValueString(),
                        a_request.getAttribute(ATTR_BDE_METHOD).getValueString(), bytes(a_request, ATTR_DATA));
                put(reply, ATTR_RETURN_VALUE, result.m_returnValue);
                put(reply, ATTR_DATA, result.m_data);
                break;
            }
            case 20:
            case 22:
            case 24:
                put(reply, ATTR_RETURN_VALUE, a_session.transaction(id, indicator));
                break;
            case 26:
                put(reply, ATTR_RETURN_VALUE, a_session.closeBde(id));
                break;
            case 28:
                put(reply, ATTR_RETURN_VALUE, a_session.dispatchBod(id, bytes(a_request, ATTR_HEADER), bytes(a_request, ATTR_DATA)));
                break;
            case 1:
                put(reply, ATTR_DATA, a_session.executeDll(id, bytes(a_request, ATTR_DATA)));
                break;
            case 30:
                put(reply, ATTR_DATA, a_session.executeSql(id, bytes(a_request, ATTR_DATA)));
                break;
            case 3:
                put(reply, ATTR_FILE_HANDLE, a_session.fileOpen(a_request.getAttribute(ATTR_FILE_NAME).getValueString(),
                        intValue(a_request, ATTR_FILE_MODE), intValue(a_request, ATTR_POLLING) != 0));
                return reply;
            case 5:
            {
                Session.Result result = a_session.fileRead(handle);
                put(reply, ATTR_RETURN_VALUE, result.m_returnValue);
                put(reply, ATTR_DATA, result.m_data);
                break;
            }
            case 7:
                put(reply, ATTR_RETURN_VALUE, a_session.fileWrite(handle, intValue(a_request, ATTR_EOF) != 0, bytes(a_request, ATTR_DATA)));
                break;
            case 9:
                put(reply, ATTR_RETURN_VALUE, a_session.fileClose(handle));
                break;
            default:
                throw new IOException("Unexpected request " + indicator);
        }
        if (a_request.getFamily() == FAMILY_BDE)
        {
            put(reply, ATTR_BDE_MANAGER, id);
        }
        else
        {
            put(reply, ATTR_FILE_HANDLE, handle);
        }
        return reply;
    }

    private static int intValue(DsMessage a_message, int a_id)
    {
        return a_message.getAttribute(a_id).getValueInt();
    }

    private static byte[] bytes(DsMessage a_message, int a_id)
    {
        return a_message.getAttribute(a_id).getValueVoid();
    }

    /**
     * Reads a string up to its zero byte; the end of the stream before it is an error.
     */
    private static String readString(InputStream a_in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c = a_in.read();
        while (c > 0)
        {
            bytes.write(c);
            c = a_in.read();
        }
        if (c < 0)
        {
            throw new EOFException();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void writeString(OutputStream a_out, String a_value) throws IOException
    {
        a_out.write((a_value + '\0').getBytes(StandardCharsets.UTF_8));
        a_out.flush();
    }

    private static SSLSocketFactory tlsFactory(String a_keyStore, String a_password) throws IOException
    {
        char[] password = (a_password == null) ? null : a_password.toCharArray();
        try (InputStream in = new FileInputStream(a_keyStore))
        {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Loading key store " + a_keyStore + " failed", e);
        }
    }

    @Override
    public void close() throws IOException
    {
        for (LoopbackServer server : new LoopbackServer[] {m_loginServer, m_rexecServer})
        {
            if (server != null)
            {
                server.close();
            }
        }
    }
}
