/*
 * STAND-IN, not product code: the HTTP front end of the stand-in backend.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the web protocol on loopback: "?method=connect|share|bdecall|dllcall|file_download|
 * file_upload|ping|disconnect", each request with Basic user:password or the Bearer token (else
 * 401). connect starts a web session (a cookie) whose handlers (conids) are BDE managers of one
 * Session; the last disconnect ends it. Failures answer status 500 with an error document.
 */
public class HttpFrontEnd implements AutoCloseable
{
    private static final String COOKIE = "STANDINSESSION";

    private final Backend m_backend;
    private final HttpServer m_server;
    private final Map<String, WebSession> m_sessions = new ConcurrentHashMap<String, WebSession>();
    private final AtomicInteger m_pings = new AtomicInteger();
    private final SecureRandom m_random = new SecureRandom();

    HttpFrontEnd(Backend a_backend) throws IOException
    {
        m_backend = a_backend;
        int port = Integer.parseInt(a_backend.getSetting("http.port"));
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    int getPort()
    {
        return m_server.getAddress().getPort();
    }

    /**
     * The pings received so far.
     */
    public int getPings()
    {
        return m_pings.get();
    }

    /**
     * The web sessions open now.
     */
    public int getSessions()
    {
        return m_sessions.size();
    }

    private void handle(HttpExchange a_exchange) throws IOException
    {
        try (HttpExchange exchange = a_exchange)
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String method = params.getOrDefault("method", "");
            String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null)
            {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (method.equals("connect"))
            {
                connect(exchange, user, company(params));
                return;
            }
            String id = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
            WebSession session = (id == null) ? null : m_sessions.get(id);
            if (session == null)
            {
                error(exchange, "No web session", 8, true);
                return;
            }
            request(exchange, id, session, method, params, body);
        }
    }

    private void connect(HttpExchange a_exchange, String a_user, int a_company) throws IOException
    {
        Session core = new Session(m_backend, a_user, a_company);
        int bde = core.openBde(-1);
        if (bde < 0)
        {
            error(a_exchange, "Company " + core.getCompany() + " does not exist", 6, true);
            return;
        }
        WebSession session = new WebSession(core);
        // 16 random bytes in Base64 with its padding, as session ids often are: the cookie value ends in "=="
        byte[] random = new byte[16];
        m_random.nextBytes(random);
        String id = Base64.getEncoder().encodeToString(random);
        m_sessions.put(id, session);
        a_exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
        Document doc = Xml.newDocument();
        Element response = doc.createElement("ConnectResponse");
        doc.appendChild(response);
        Xml.child(response, "conid", session.add(bde));
        Xml.child(response, "version", Integer.toString(Backend.PROTOCOL_VERSION));
        String timeout = m_backend.getSetting("http.timeout");
        Xml.child(response, "timeout", (timeout == null) ? "600" : timeout);
        Xml.child(response, "lnuser", a_user);
        Xml.child(response, "company", Integer.toString(core.getCompany()));
        reply(a_exchange, Xml.bytes(doc));
    }

    private void request(HttpExchange a_exchange, String a_id, WebSession a_session, String a_method,
            Map<String, String> a_params, byte[] a_body) throws IOException
    {
        Session core = a_session.m_core;
        String conid = a_params.get("conid");
        Integer bde = (conid == null) ? null : a_session.m_handlers.get(conid);
        if (conid != null && bde == null)
        {
            error(a_exchange, "Unknown conid " + conid, 6, false);
            return;
        }
        int mode = "text".equals(a_params.get("mode")) ? 0x10 : 0;
        switch (a_method)
        {
            case "share":
            {
                int newBde = core.openBde(company(a_params));
                if (newBde < 0)
                {
                    error(a_exchange, "Company " + a_params.get("company") + " does not exist", 6, false);
                    return;
                }
                Document doc = Xml.newDocument();
                Element response = doc.createElement("ConnectResponse");
                doc.appendChild(response);
                Xml.child(response, "conid", a_session.add(newBde));
                reply(a_exchange, Xml.bytes(doc));
                break;
            }
            case "bdecall":
            {
                Session.Result result = core.dispatchBde(bde, a_params.get("bdename"), a_params.get("bdemethod"), a_body);
                a_exchange.getResponseHeaders().add("X-Infor-BDEException", Integer.toString(result.m_returnValue));
                reply(a_exchange, result.m_data);
                break;
            }
            case "dllcall":
                reply(a_exchange, core.executeDll(bde, a_body));
                break;
            case "file_download":
            {
                int handle = core.fileOpen(a_params.get("filename"), 1 | mode, false);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                Session.Result result = new Session.Result(handle < 0 ? -1 : 0, new byte[0]);
                while (result.m_returnValue == 0)
                {
                    result = core.fileRead(handle);
                    data.write(result.m_data);
                }
                core.fileClose(handle);
                if (result.m_returnValue < 0)
                {
                    // a negative reason: the adapter throws a plain IOException
                    error(a_exchange, "Cannot read " + a_params.get("filename"), -1, false);
                    return;
                }
                reply(a_exchange, data.toByteArray());
                break;
            }
            case "file_upload":
            {
                int handle = core.fileOpen(a_params.get("filename"), 2 | mode, false);
                int written = core.fileWrite(handle, true, a_body);
                if (core.fileClose(handle) != 0 || written != 0)
                {
                    error(a_exchange, "Cannot write " + a_params.get("filename"), -1, false);
                    return;
                }
                reply(a_exchange, new byte[0]);
                break;
            }
            case "ping":
                m_pings.incrementAndGet();
                reply(a_exchange, new byte[0]);
                break;
            case "disconnect":
                for (String handler : (conid == null) ? a_session.m_handlers.keySet() : List.of(conid))
                {
                    core.closeBde(a_session.m_handlers.remove(handler));
                }
                if (a_session.m_handlers.isEmpty())
                {
                    m_sessions.remove(a_id);
                    core.close();
                }
                reply(a_exchange, new byte[0]);
                break;
            default:
                error(a_exchange, "Unknown method " + a_method, 6, false);
        }
    }

    /**
     * The user the credentials log in as: the Basic user, or "" for the Bearer token; null when
     * they are wrong or missing.
     */
    private String user(String a_authorization)
    {
        if (a_authorization == null)
        {
            return null;
        }
        if (a_authorization.startsWith("Bearer "))
        {
            String token = m_backend.getSetting("token");
            return (token != null && token.equals(a_authorization.substring(7))) ? "" : null;
        }
        if (a_authorization.startsWith("Basic "))
        {
            String pair = new String(Base64.getDecoder().decode(a_authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0 && m_backend.checkUser(pair.substring(0, colon), pair.substring(colon + 1)))
            {
                return pair.substring(0, colon);
            }
        }
        return null;
    }

    private static Map<String, String> params(String a_query)
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (a_query == null) ? new String[0] : a_query.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int company(Map<String, String> a_params)
    {
        return a_params.containsKey("company") ? Integer.parseInt(a_params.get("company")) : -1;
    }

    private static String cookie(String a_header)
    {
        for (String cookie : (a_header == null) ? new String[0] : a_header.split(";\\s*"))
        {
            if (cookie.startsWith(COOKIE + "="))
            {
                return cookie.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    private static void reply(HttpExchange a_exchange, byte[] a_body) throws IOException
    {
        send(a_exchange, 200, a_body);
    }

    private static void error(HttpExchange a_exchange, String a_message, int a_reason, boolean a_disconnected)
            throws IOException
    {
        Document doc = Xml.newDocument();
        Element error = doc.createElement("error");
        doc.appendChild(error);
        Xml.child(error, "message", a_message);
        Xml.child(error, "disconnected", Boolean.toString(a_disconnected));
        Xml.child(error, "reason", Integer.toString(a_reason));
        send(a_exchange, 500, Xml.bytes(doc));
    }

    private static void send(HttpExchange a_exchange, int a_status, byte[] a_body) throws IOException
    {
        a_exchange.getResponseHeaders().add("Content-Type", "application/xml");
        a_exchange.sendResponseHeaders(a_status, (a_body.length == 0) ? -1 : a_body.length);
        if (a_body.length > 0)
        {
            a_exchange.getResponseBody().write(a_body);
        }
    }

    @Override
    public void close()
    {
        m_server.stop(0);
        for (WebSession session : m_sessions.values())
        {
            session.m_core.close();
        }
        m_sessions.clear();
    }

    /**
     * A web session: its Session and the BDE manager of each conid.
     */
    private static class WebSession
    {
        final Session m_core;
        final Map<String, Integer> m_handlers = new ConcurrentHashMap<String, Integer>();

        WebSession(Session a_core)
        {
            m_core = a_core;
        }

        String add(int a_bde)
        {
            String conid = Integer.toString(a_bde);
            m_handlers.put(conid, Integer.valueOf(a_bde));
            return conid;
        }
    }
}
