// Stand-in for the service's server (the real one cannot be had): TCP packets on 127.0.0.1
// (one request and one reply per connection, a handler per TR code) and the plain HTTP pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int TCP_PORT = 19700, HTTP_PORT = 19780;
    /** Prints one line per request when set (main sets it). */
    public static volatile boolean verbose;

    public final Store store = new Store();
    private final Map<Short, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> web = new ConcurrentHashMap<>();
    private ServerSocket tcp;
    private HttpServer http;

    private StubServer() {
        // One line per file of handlers.
        LoginHandlers.install(this);
        MonitorHandlers.install(this);
        ReportHandlers.install(this);
        ReporterHandlers.install(this);
        MemberHandlers.install(this);
        PopupHandlers.install(this);
        ZoneHandlers.install(this);
        SettingsHandlers.install(this);
        WebPages.install(this);
    }

    /** Starts both servers on 127.0.0.1. */
    public static StubServer start(int tcpPort, int httpPort) throws IOException {
        StubServer s = new StubServer();
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.tcp = new ServerSocket();
        s.tcp.setReuseAddress(true);
        s.tcp.bind(new InetSocketAddress(lo, tcpPort));
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.store.server.replace("ServerPort", "", Integer.toString(s.tcpPort()));
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.createContext("/", s::serveHttp);
        s.http.start();
        Thread t = new Thread(s::acceptLoop, "stub-tcp");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int tcpPort() { return tcp.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }

    /** Sets (or replaces) the handler of a TR code. */
    public StubServer register(int trCode, Handler h) {
        handlers.put((short) trCode, h);
        return this;
    }

    /** Serves HTTP paths starting with prefix (the longest matching prefix wins). */
    public StubServer registerWeb(String prefix, HttpHandler h) {
        web.put(prefix, h);
        return this;
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket c = tcp.accept();
                Thread t = new Thread(() -> serve(c), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(30000);
            byte[] sent = Framing.readPacket(c.getInputStream());
            boolean encrypted = (sent[2] & Framing.ENCRYPTED) != 0;
            Request r = new Request(sent);
            byte[] reply = null;
            if (!Framing.checksumOk(sent)) {
                reply = r.error(-7, "checksum mismatch");
            } else if (encrypted) {
                try {
                    r = new Request(Framing.decrypt(sent));
                } catch (IllegalArgumentException e) {
                    reply = r.error(-8, "cannot decrypt");
                }
            }
            if (reply == null) reply = dispatch(r);
            else encrypted = false;
            if (verbose) System.out.println("[stub] " + r + (encrypted ? " (encrypted)" : "") + " -> " + reply.length + " bytes");
            Framing.writePacket(c.getOutputStream(), reply, encrypted);
        } catch (IOException e) {
            if (verbose) System.out.println("[stub] connection: " + e);
        }
    }

    private byte[] dispatch(Request r) {
        Handler h = handlers.get(r.trCode);
        synchronized (store) {
            store.record(r);
            if (h == null) return r.error(-1, "unknown TR code " + r.trCode);
            try {
                return h.handle(r, store);
            } catch (Exception e) {
                e.printStackTrace();
                return r.error(-99, "server error: " + e);
            }
        }
    }

    private void serveHttp(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        store.httpLog.add(x.getRequestMethod() + " " + x.getRequestURI());
        String best = null;
        for (String p : web.keySet()) if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        if (best != null) {
            web.get(best).handle(x);
        } else {
            WebPages.send(x, 404, "text/plain", "not found: " + path);
        }
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StubServer s = start(TCP_PORT, HTTP_PORT);
        System.out.println("[stub] server on 127.0.0.1 tcp " + s.tcpPort() + ", http " + s.httpPort());
        Thread.currentThread().join();
    }
}
