// Stand-in for the service's web server: the plain pages the app's WebViews load
// (/activity/<Name>.html and the policy, language and manual pages).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebPages {
    private WebPages() {}

    static void install(StubServer s) {
        for (String prefix : new String[] {"/activity/", "/policy/", "/ko/", "/en/", "/manual/"}) {
            s.registerWeb(prefix, WebPages::page);
        }
    }

    /** A page titled with the file name (no ".html"), listing the query parameters, with a close link. */
    static void page(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.html?$", "");
        if (name.isEmpty()) name = path;
        StringBuilder rows = new StringBuilder();
        query(x.getRequestURI().getRawQuery()).forEach((k, v) ->
                rows.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(v)).append("</td></tr>\n"));
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(name) + "</title></head>\n"
                + "<body><h1>" + esc(name) + "</h1>\n<table id=\"params\">\n" + rows + "</table>\n"
                + "<p><a id=\"close\" href=\"javascript:JSInterface.CloseView()\">Close</a></p></body></html>\n";
        send(x, 200, "text/html; charset=utf-8", html);
    }

    /** Decoded query parameters in order. */
    public static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
