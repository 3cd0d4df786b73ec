// Stand-in for the service's web server: the plain pages the app's WebViews load
// (/activity/<Name>.html and the policy, language and manual pages), and the HTTP helpers the
// handler files share.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        html(x, name, name, params(x));
    }

    /** Sends an HTML page: title, heading, body and a close link. */
    static void html(HttpExchange x, String title, String heading, String body) throws IOException {
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n"
                + "<body><h1>" + esc(heading) + "</h1>\n" + body
                + "<p><a id=\"close\" href=\"javascript:JSInterface.CloseView()\">Close</a></p></body></html>\n");
    }

    /** The request's query parameters as the table "params". */
    static String params(HttpExchange x) {
        StringBuilder rows = new StringBuilder();
        query(x.getRequestURI().getRawQuery()).forEach((k, v) ->
                rows.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(v)).append("</td></tr>\n"));
        return "<table id=\"params\">\n" + rows + "</table>\n";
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
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** Sends the bytes, or 404 when there are none. */
    static void file(HttpExchange x, String type, byte[] b) throws IOException {
        if (b == null) send(x, 404, "text/plain", "not found");
        else send(x, 200, type, b);
    }

    /** The parts of a multipart/form-data body by name; a file part also gives "<name>.name". */
    static Map<String, byte[]> multipart(HttpExchange x) throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!bm.find()) return m;
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            m.put(n.group(1), part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1));
            if (n.group(3) != null) m.put(n.group(1) + ".name", n.group(3).getBytes(StandardCharsets.ISO_8859_1));
        }
        return m;
    }

    /** A multipart field as trimmed UTF-8 text ("" when missing). */
    static String text(Map<String, byte[]> f, String k) {
        return new String(f.getOrDefault(k, new byte[0]), StandardCharsets.UTF_8).trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
