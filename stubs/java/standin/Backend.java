/*
 * STAND-IN, not product code: a plain stand-in for the ERP LN backend (the bshell application
 * server), which cannot be had here. It lets the adapter's code run against something real: it
 * answers from what it is sent, never with fixed answers. All front ends (socket, DS login, HTTP)
 * and the publisher use the one request core in Session.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The settings and the checks shared by all front ends, and the program's entry point.
 *
 * Settings (a properties file, or Properties given by a test):
 * users=name:password,...   companies=100,200,...   token=bearer token
 * files.dir=folder of the server files   tables=table file for queries
 * socket.port=...  ds.port=... (baanlogin)  ds.rexec.port=... (rexec)  http.port=...
 * (a front end starts only when its port is set; 0 picks a free port)
 */
public class Backend
{
    public static final String PRODUCT_NAME = "ERP LN stand-in";
    public static final String PRODUCT_VERSION = "10.7";
    public static final int PROTOCOL_VERSION = 6;

    private final Properties m_settings;
    private final Map<String, String> m_users = new HashMap<String, String>();
    private final Set<Integer> m_companies = new LinkedHashSet<Integer>();
    private final File m_filesDir;
    private final Tables m_tables;
    private final AtomicInteger m_sessionCount = new AtomicInteger();
    private final List<AutoCloseable> m_frontEnds = new ArrayList<AutoCloseable>();
    private SocketFrontEnd m_socketFrontEnd;
    private DsFrontEnd m_dsFrontEnd;
    private HttpFrontEnd m_httpFrontEnd;

    public Backend(Properties a_settings) throws IOException
    {
        m_settings = a_settings;
        for (String user : list("users"))
        {
            int colon = user.indexOf(':');
            m_users.put(user.substring(0, colon), user.substring(colon + 1));
        }
        for (String company : list("companies"))
        {
            m_companies.add(Integer.valueOf(company));
        }
        m_filesDir = new File(a_settings.getProperty("files.dir", "target/standin-files"));
        m_filesDir.mkdirs();
        String tables = a_settings.getProperty("tables");
        m_tables = new Tables(tables == null ? null : new File(tables));
    }

    public String getSetting(String a_name)
    {
        return m_settings.getProperty(a_name);
    }

    /**
     * The values of a comma separated setting; an empty list when it is not set.
     */
    public List<String> list(String a_name)
    {
        List<String> values = new ArrayList<String>();
        for (String value : m_settings.getProperty(a_name, "").split(","))
        {
            if (value.trim().length() > 0)
            {
                values.add(value.trim());
            }
        }
        return values;
    }

    public boolean checkUser(String a_user, String a_password)
    {
        String password = m_users.get(a_user);
        return password != null && password.equals(a_password);
    }

    /**
     * Counts the sessions logged in so far, so a test can see whether a connection was reused.
     */
    public int getSessionCount()
    {
        return m_sessionCount.get();
    }

    void sessionStarted()
    {
        m_sessionCount.incrementAndGet();
    }

    public boolean companyExists(int a_company)
    {
        return m_companies.contains(Integer.valueOf(a_company));
    }

    /**
     * The company a session starts in when it names none.
     */
    public int defaultCompany()
    {
        return m_companies.isEmpty() ? -1 : m_companies.iterator().next().intValue();
    }

    public File getFilesDir()
    {
        return m_filesDir;
    }

    public Tables getTables()
    {
        return m_tables;
    }

    /**
     * Starts every front end whose port is set.
     */
    public synchronized void start() throws IOException
    {
        if (getSetting("socket.port") != null)
        {
            m_socketFrontEnd = new SocketFrontEnd(this, Integer.parseInt(getSetting("socket.port")));
            m_frontEnds.add(m_socketFrontEnd);
        }
        if (getSetting("ds.port") != null || getSetting("ds.rexec.port") != null)
        {
            m_dsFrontEnd = new DsFrontEnd(this);
            m_frontEnds.add(m_dsFrontEnd);
        }
        if (getSetting("http.port") != null)
        {
            m_httpFrontEnd = new HttpFrontEnd(this);
            m_frontEnds.add(m_httpFrontEnd);
        }
    }

    public int getSocketPort()
    {
        return m_socketFrontEnd.getPort();
    }

    public int getDsPort()
    {
        return m_dsFrontEnd.getPort();
    }

    public int getHttpPort()
    {
        return m_httpFrontEnd.getPort();
    }

    public HttpFrontEnd getHttpFrontEnd()
    {
        return m_httpFrontEnd;
    }

    public synchronized void stop()
    {
        for (AutoCloseable frontEnd : m_frontEnds)
        {
            try
            {
                frontEnd.close();
            }
            catch (Exception e)
            {
                // stopping anyway
            }
        }
        m_frontEnds.clear();
    }

    public static void main(String[] a_args) throws Exception
    {
        if (a_args.length < 1)
        {
            System.err.println("usage: Backend <settings file> | Backend publish <host:port> <event file>...");
            System.exit(2);
        }
        if (a_args[0].equals("publish"))
        {
            Publisher.publish(a_args);
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(a_args[0]))
        {
            settings.load(in);
        }
        Backend backend = new Backend(settings);
        backend.start();
        System.out.println("Stand-in backend running; stop it with Ctrl-C");
        Thread.currentThread().join();
    }
}
