// Stand-in for the service's web server: the plain pages the app's WebViews load
// (/activity/<Name>.html and the policy, language and manual pages; the find-ID, lost-password and
// period pages work from the Store), and the HTTP helpers the handler files share.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubserver.Store.Account;
import stubserver.Store.Reporter;

public final class WebPages {
    private WebPages() {}

    static void install(StubServer s) {
        for (String prefix : new String[] {"/activity/", "/policy/", "/ko/", "/en/", "/manual/"}) {
            s.registerWeb(prefix, WebPages::page);
        }
        s.registerWeb("/activity/FindIdActivity.html", x -> findId(x, s.store));
        s.registerWeb("/activity/LostPwActivity.html", x -> lostPw(x, s.store));
        s.registerWeb("/activity/ManagePeriodActivity.html", x -> managePeriod(x, s.store));
    }

    /** Find ID: the IDs of the general accounts with the posted phone number or e-mail. */
    static void findId(HttpExchange x, Store s) throws IOException {
        String q = form(x).getOrDefault("phone", "").trim(), out = "";
        if (!q.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Account a : s.accounts()) {
                if (a.social == 0 && (a.email.equalsIgnoreCase(q) || isPhone(a, q))) ids.append("<li>").append(esc(a.id)).append("</li>\n");
            }
            out = ids.length() == 0 ? "<p id=\"result\">No account has this phone number or e-mail.</p>\n" : "<ul id=\"result\">\n" + ids + "</ul>\n";
        }
        html(x, "FindIdActivity", "Find ID", "<form method=\"post\"><input name=\"phone\" placeholder=\"Phone number or e-mail\"> <button>Find</button></form>\n" + out);
    }

    /** Lost password: a posted ID and its phone number give the account a new temporary password, shown here. */
    static void lostPw(HttpExchange x, Store s) throws IOException {
        Map<String, String> f = form(x);
        String id = f.getOrDefault("id", "").trim(), out = "";
        if (!id.isEmpty()) {
            synchronized (s) {
                Account a = s.byId(id);
                if (a != null && a.social == 0 && isPhone(a, f.getOrDefault("phone", ""))) {
                    a.password = UUID.randomUUID().toString().substring(0, 8);
                    out = "<p id=\"result\">Your temporary password: <b id=\"password\">" + a.password + "</b></p>\n";
                } else {
                    out = "<p id=\"result\">The ID and phone number don't match.</p>\n";
                }
            }
        }
        html(x, "LostPwActivity", "Reset password", "<form method=\"post\"><input name=\"id\" placeholder=\"ID\"> <input name=\"phone\" placeholder=\"Phone number\">"
                + " <button>Reset</button></form>\n" + out);
    }

    /** Service periods: the reporters of the account that asks (MIN and IMEI in the query), each with its period. */
    static void managePeriod(HttpExchange x, Store s) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String body = "<p id=\"result\">Please sign in first.</p>\n";
        synchronized (s) {
            Account a = s.byMin(q.getOrDefault("MIN", "").matches("[0-9]{1,18}") ? Long.parseLong(q.get("MIN")) : 0);
            if (a != null && a.imei.equals(q.get("IMEI"))) {
                StringBuilder rows = new StringBuilder("<table id=\"periods\">\n<tr><th>Reporter</th><th>Phone</th><th>Period</th></tr>\n");
                for (Reporter p : a.reporters) {
                    rows.append("<tr><td>").append(esc(p.nickname)).append("</td><td>").append(p.min).append("</td><td>")
                            .append(esc(p.settings.period)).append("</td></tr>\n");
                }
                body = rows + "</table>\n";
            }
        }
        html(x, "ManagePeriodActivity", "Service period", body);
    }

    /** True when the typed number is the account's MIN (international digits), or its national form ("0…" after a country code of 1 to 3 digits). */
    static boolean isPhone(Account a, String typed) {
        String d = typed.replaceAll("[^0-9]", ""), n = d.replaceFirst("^0+", ""), min = Long.toString(a.min);
        return !n.isEmpty() && a.min != 0 && (min.equals(n) || d.startsWith("0") && min.endsWith(n) && min.length() - n.length() <= 3);
    }

    /** The fields of a posted form (none for a GET). */
    static Map<String, String> form(HttpExchange x) throws IOException {
        return query(x.getRequestMethod().equals("POST") ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null);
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
