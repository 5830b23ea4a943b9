// Stand-in for the app's back end, written for tests and local runs: a small SOAP 1.1 server on
// this machine that answers the web methods of the Service1 and ServiceData clients.
package connectbackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens on the loopback interface and answers SOAP posts to any path (Service1.svc and
 * ServiceData.svc alike): the method is the Body's first element, its arguments are that element's
 * children read by position. Each start loads a fresh copy of the seed; calls then read and change
 * that copy only.
 */
public final class BackEndServer {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /** What a method answers for an unknown token: the "no data" value its callers test for. */
    enum Kind {
        TEXT("-1"), INT(-1), BOOL(false), IMAGE(null);

        final Object noData;

        Kind(Object noData) {
            this.noData = noData;
        }
    }

    interface Handler {
        Object run(Call call);
    }

    /** One incoming call: its arguments by position and the user its token belongs to. */
    static final class Call {
        final Store store;
        final JSONObject user;
        private final List<String> args;

        Call(Store store, JSONObject user, List<String> args) {
            this.store = store;
            this.user = user;
            this.args = args;
        }

        String s(int i) {
            return args.get(i);
        }

        int i(int i) {
            String value = args.get(i);
            try {
                return Integer.parseInt(value == null ? "" : value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("argument " + i + " is not an integer: " + value);
            }
        }

        String userIDEnc() {
            return Store.enc(user);
        }
    }

    private static final class Method {
        final int arity;
        final Kind kind;
        final boolean needsUser;
        final Handler handler;

        Method(int arity, Kind kind, boolean needsUser, Handler handler) {
            this.arity = arity;
            this.kind = kind;
            this.needsUser = needsUser;
            this.handler = handler;
        }
    }

    /** The table of web methods, filled by SocialMethods, ProfileMethods and FormMethods. */
    static final class Registry {
        private final Map<String, Method> methods = new HashMap<>();

        /** A method whose first argument is the caller's token. */
        void add(String name, int arity, Kind kind, Handler handler) {
            methods.put(name, new Method(arity, kind, true, handler));
        }

        /** A method that takes no token. */
        void addOpen(String name, int arity, Kind kind, Handler handler) {
            methods.put(name, new Method(arity, kind, false, handler));
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Registry registry = new Registry();

    private BackEndServer(int port) throws IOException {
        store = Store.load();
        SocialMethods.register(registry);
        AccountMethods.register(registry);
        PostMethods.register(registry);
        ProfileMethods.register(registry);
        FormMethods.register(registry);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "connect-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server with a fresh copy of the seed on the given loopback port (0 = any free port). */
    public static BackEndServer start(int port) throws IOException {
        BackEndServer server = new BackEndServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The mail the back end has sent, as it keeps it: records of an address and a password. */
    public JSONArray mail() {
        synchronized (store) {
            return new JSONArray(Store.list(store.all("mail")));
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackEndServer server = start(port);
        System.out.println("Back-end stand-in listening on http://localhost:" + server.getPort() + "/");
    }

    // ---- HTTP and SOAP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, fault("Client", "only SOAP POST requests are answered"));
                return;
            }
            Element call = methodElement(read(exchange.getRequestBody()));
            String name = call.getLocalName() != null ? call.getLocalName() : call.getTagName();
            List<String> args = new ArrayList<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element arg = (Element) n;
                    args.add("true".equals(arg.getAttributeNS(XSI_NS, "nil")) ? null : arg.getTextContent());
                }
            }
            Method method = registry.methods.get(name);
            if (method == null) {
                reply(exchange, 500, fault("Client", "unknown web method " + name));
                return;
            }
            if (args.size() != method.arity) {
                reply(exchange, 500, fault("Client", name + " takes " + method.arity + " arguments, got " + args.size()));
                return;
            }
            Object result;
            synchronized (store) {
                JSONObject user = method.needsUser ? store.userByToken(args.get(0)) : null;
                if (method.needsUser && user == null) {
                    result = method.kind.noData;
                } else {
                    result = method.handler.run(new Call(store, user, args));
                }
            }
            reply(exchange, 200, envelope("<" + name + "Response xmlns=\"http://tempuri.org/\">"
                    + (result == null ? "" : "<" + name + "Result>" + xml(text(result)) + "</" + name + "Result>")
                    + "</" + name + "Response>"));
        } catch (RuntimeException e) {
            reply(exchange, 500, fault("Server", String.valueOf(e.getMessage())));
        } catch (IOException e) {
            reply(exchange, 500, fault("Client", String.valueOf(e.getMessage())));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Element methodElement(byte[] body) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new IOException("request is not a SOAP envelope: " + e.getMessage());
        }
        NodeList bodies = document.getElementsByTagNameNS(SOAP_NS, "Body");
        if (bodies.getLength() > 0) {
            for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
        }
        throw new IOException("request has no SOAP Body with a method element");
    }

    /** A result's text: JSON with &, < and > as \\u escapes (the app's own unescaper would eat them). */
    static String text(Object result) {
        if (result instanceof JSONObject || result instanceof JSONArray) {
            return result.toString().replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e");
        }
        return String.valueOf(result);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + xml(message)
                + "</faultstring></soap:Fault>");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
