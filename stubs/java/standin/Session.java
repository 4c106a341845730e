/*
 * STAND-IN, not product code: the request core of the stand-in backend, used by every front end.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One logged-in connection: its BDE managers (each in a company, with its own transaction state)
 * and its open server files. Return values: 0 is success, other values are failures.
 */
public class Session
{
    private static final int READ_BLOCK = 4096;

    private final Backend m_backend;
    private final String m_user;
    private final int m_company;
    private final Map<Integer, BdeManager> m_managers = new HashMap<Integer, BdeManager>();
    private final Map<Integer, ServerFile> m_files = new HashMap<Integer, ServerFile>();
    private int m_lastId;

    /**
     * @param a_company the company the session starts in; -1 for the backend's default
     */
    public Session(Backend a_backend, String a_user, int a_company)
    {
        m_backend = a_backend;
        m_user = a_user;
        m_company = (a_company == -1) ? a_backend.defaultCompany() : a_company;
        a_backend.sessionStarted();
    }

    public String getUser()
    {
        return m_user;
    }

    public int getCompany()
    {
        return m_company;
    }

    /**
     * @return the new manager's id, or -1 when the company does not exist
     */
    public synchronized int openBde(int a_company)
    {
        int company = (a_company == -1) ? m_company : a_company;
        if (!m_backend.companyExists(company))
        {
            return -1;
        }
        m_lastId++;
        m_managers.put(Integer.valueOf(m_lastId), new BdeManager(company));
        return m_lastId;
    }

    /**
     * @return 0 when the manager existed
     */
    public synchronized int closeBde(int a_id)
    {
        return m_managers.remove(Integer.valueOf(a_id)) == null ? -1 : 0;
    }

    /**
     * Answers with the request itself inside a reply element naming BDE, method and company; a
     * request that is not well-formed XML gives return value 1 and an error document.
     */
    public synchronized Result dispatchBde(int a_id, String a_bdeName, String a_method, byte[] a_request)
    {
        BdeManager manager = m_managers.get(Integer.valueOf(a_id));
        if (manager == null)
        {
            return new Result(-1, Xml.error("Unknown BDE manager " + a_id));
        }
        Document request;
        try
        {
            request = Xml.parse(a_request);
        }
        catch (IOException e)
        {
            return new Result(1, Xml.error("Request is not well-formed XML: " + e.getMessage()));
        }
        Document response = Xml.newDocument();
        Element reply = response.createElement("reply");
        reply.setAttribute("bde", a_bdeName);
        reply.setAttribute("method", a_method);
        reply.setAttribute("company", Integer.toString(manager.m_company));
        reply.appendChild(response.importNode(request.getDocumentElement(), true));
        response.appendChild(reply);
        return new Result(0, Xml.bytes(response));
    }

    /**
     * @return 0 when header and body are both well-formed XML, 1 otherwise
     */
    public synchronized int dispatchBod(int a_id, byte[] a_header, byte[] a_body)
    {
        if (!m_managers.containsKey(Integer.valueOf(a_id)))
        {
            return -1;
        }
        try
        {
            Xml.parse(a_header);
            Xml.parse(a_body);
            return 0;
        }
        catch (IOException e)
        {
            return 1;
        }
    }

    public synchronized byte[] executeDll(int a_id, byte[] a_request)
    {
        if (!m_managers.containsKey(Integer.valueOf(a_id)))
        {
            return Xml.error("Unknown BDE manager " + a_id);
        }
        return DllCalls.executeDll(m_backend.getTables(), a_request);
    }

    public synchronized byte[] executeSql(int a_id, byte[] a_request)
    {
        if (!m_managers.containsKey(Integer.valueOf(a_id)))
        {
            return Xml.error("Unknown BDE manager " + a_id);
        }
        return DllCalls.executeSql(m_backend.getTables(), a_request);
    }

    /**
     * @param a_command 20 start, 22 abort, 24 commit
     * @return 0, or -1 when there is no transaction to end or one has already begun
     */
    public synchronized int transaction(int a_id, int a_command)
    {
        BdeManager manager = m_managers.get(Integer.valueOf(a_id));
        if (manager == null)
        {
            return -1;
        }
        boolean start = (a_command == 20);
        if (manager.m_inTransaction == start)
        {
            return -1;
        }
        manager.m_inTransaction = start;
        return 0;
    }

    /**
     * Opens a file under the files folder. A read of a missing file fails unless polling is
     * asked, which waits for the file in the reads that follow.
     *
     * @param a_mode 1 read, 2 write, with 0x10 for text mode
     * @return the file handle, or -1
     */
    public synchronized int fileOpen(String a_name, int a_mode, boolean a_polling)
    {
        File file = new File(m_backend.getFilesDir(), a_name);
        try
        {
            if (!file.getCanonicalPath().startsWith(m_backend.getFilesDir().getCanonicalPath() + File.separator))
            {
                return -1;
            }
            ServerFile serverFile = new ServerFile(file, (a_mode & 2) != 0);
            if (serverFile.m_write)
            {
                file.getParentFile().mkdirs();
                serverFile.m_data = new RandomAccessFile(file, "rw");
                serverFile.m_data.setLength(0);
            }
            else if (!file.isFile() && !a_polling)
            {
                return -1;
            }
            m_lastId++;
            m_files.put(Integer.valueOf(m_lastId), serverFile);
            return m_lastId;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    /**
     * @return return value 0 with data, 1 with the last data at end of file, -1 on failure; a
     *         polled file that is not there yet gives 0 without data after a short wait
     */
    public Result fileRead(int a_handle)
    {
        ServerFile serverFile;
        synchronized (this)
        {
            serverFile = m_files.get(Integer.valueOf(a_handle));
        }
        if (serverFile == null || serverFile.m_write)
        {
            return new Result(-1, new byte[0]);
        }
        try
        {
            if (serverFile.m_data == null)
            {
                if (!serverFile.m_file.isFile())
                {
                    Thread.sleep(100);
                    return new Result(0, new byte[0]);
                }
                serverFile.m_data = new RandomAccessFile(serverFile.m_file, "r");
            }
            byte[] block = new byte[READ_BLOCK];
            int count = Math.max(0, serverFile.m_data.read(block));
            boolean eof = serverFile.m_data.getFilePointer() >= serverFile.m_data.length();
            byte[] data = new byte[count];
            System.arraycopy(block, 0, data, 0, count);
            return new Result(eof ? 1 : 0, data);
        }
        catch (IOException | InterruptedException e)
        {
            return new Result(-1, new byte[0]);
        }
    }

    public synchronized int fileWrite(int a_handle, boolean a_eof, byte[] a_data)
    {
        ServerFile serverFile = m_files.get(Integer.valueOf(a_handle));
        if (serverFile == null || !serverFile.m_write)
        {
            return -1;
        }
        try
        {
            serverFile.m_data.write(a_data);
            return 0;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    public synchronized int fileClose(int a_handle)
    {
        ServerFile serverFile = m_files.remove(Integer.valueOf(a_handle));
        if (serverFile == null)
        {
            return -1;
        }
        return serverFile.close() ? 0 : -1;
    }

    /**
     * Ends the session: its open files are closed.
     */
    public synchronized void close()
    {
        for (ServerFile serverFile : m_files.values())
        {
            serverFile.close();
        }
        m_files.clear();
        m_managers.clear();
    }

    /**
     * A return value with its data.
     */
    public static class Result
    {
        public final int m_returnValue;
        public final byte[] m_data;

        public Result(int a_returnValue, byte[] a_data)
        {
            m_returnValue = a_returnValue;
            m_data = a_data;
        }
    }

    private static class BdeManager
    {
        final int m_company;
        boolean m_inTransaction;

        BdeManager(int a_company)
        {
            m_company = a_company;
        }
    }

    private static class ServerFile
    {
        final File m_file;
        final boolean m_write;
        RandomAccessFile m_data;

        ServerFile(File a_file, boolean a_write)
        {
            m_file = a_file;
            m_write = a_write;
        }

        boolean close()
        {
            try
            {
                if (m_data != null)
                {
                    m_data.close();
                }
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }
}
