// Stand-in for the service's server (part): alert settings (2701, 2800), the review request and
// the 5300 dispatch, the music upload and sounds, and the customer inquiry page.
package stubserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class SettingsHandlers {
    private SettingsHandlers() {}

    static void install(StubServer s) {
        Map<String, byte[]> music = new ConcurrentHashMap<>();
        Map<String, List<String>> inquiries = new ConcurrentHashMap<>();
        Set<String> reviewed = new HashSet<>();
        s.register(2701, SettingsHandlers::load);
        s.register(2800, (r, st) -> apply(r, st, music));
        // Review and GoogleBill both send 5300: Review's mode byte 73 is 2, the payment's flag there is 1.
        s.register(5300, (r, st) -> r.u8(73) == 2 ? review(r, st, reviewed) : BillingHandlers.handle(r, st));
        s.registerWeb("/mp3/musicupload.html", x -> {
            Map<String, byte[]> f = WebPages.multipart(x);
            String name = WebPages.text(f, "file.name"), seq = WebPages.text(f, "cust_seq");
            if (!f.containsKey("file") || seq.isEmpty()) { WebPages.send(x, 400, "text/plain", "no file"); return; }
            music.put(musicPath(seq, name), f.get("file"));
            WebPages.send(x, 200, "text/plain", "OK");
        });
        s.registerWeb("/mp3/", x -> WebPages.file(x, "audio/mpeg",
                x.getRequestURI().getPath().equals("/mp3/siren.mp3") ? silence() : music.get(x.getRequestURI().getPath())));
        s.registerWeb("/activity/CustomerActivity.html", x -> {
            if (x.getRequestMethod().equals("POST")) {
                Map<String, byte[]> f = WebPages.multipart(x);
                if (!WebPages.text(f, "ACT").equals("REG") || WebPages.text(f, "REG_CONTENT").isEmpty()) { WebPages.send(x, 400, "text/plain", "bad request"); return; }
                String img = f.containsKey("file") ? " [image " + WebPages.text(f, "file.name") + ", " + f.get("file").length
                        + " bytes, orientation " + WebPages.text(f, "ORIENTATION") + "]" : "";
                inquiries.computeIfAbsent(WebPages.text(f, "MIN"), k -> new ArrayList<>()).add(WebPages.text(f, "REG_CONTENT") + img);
                WebPages.send(x, 200, "text/plain", "OK");
                return;
            }
            StringBuilder li = new StringBuilder();
            for (String q : inquiries.getOrDefault(WebPages.query(x.getRequestURI().getRawQuery()).getOrDefault("MIN", ""), List.of()))
                li.append("<li>").append(WebPages.esc(q)).append("</li>\n");
            WebPages.html(x, "Inquiries", "Inquiries", "<ol id=\"list\">\n" + li + "</ol>\n");
        });
    }

    /** 2701. Body: loginSeq 50. Reply: result 50 (1), music name 51(200), music volume 251. */
    static byte[] load(Request r, Store s) {
        Store.Account a = s.bySeq(r.i32(50));
        if (a == null) return r.error(-701, "Unknown user.");
        ByteBuffer b = r.reply(202);
        b.put(50, (byte) 1);
        Framing.putText(b, 51, 200, a.settings.getOrDefault("MUSIC", ""));
        b.put(251, (byte) Integer.parseInt(a.settings.getOrDefault("MUSICVOL", "50")));
        return b.array();
    }

    /**
     * 2800. Body: loginSeq 50, track alert 54, music name 55(200, empty = keep), volume 255, siren
     * 256, volume type 257. Stores them on the account (the login replies carry them). Result at
     * 50: 1, or 2 for an unknown user or a music name with no uploaded file.
     */
    static byte[] apply(Request r, Store s, Map<String, byte[]> music) {
        Store.Account a = s.bySeq(r.i32(50));
        String name = r.text(55, 200);
        boolean ok = a != null && (name.isEmpty() || music.containsKey(musicPath(Integer.toString(r.i32(50)), name)));
        if (ok) {
            a.useTrackAlert = r.u8(54);
            a.useSiren = r.u8(256);
            a.alimVolType = r.u8(257);
            a.settings.put("MUSICVOL", Integer.toString(r.u8(255)));
            if (!name.isEmpty()) a.settings.put("MUSIC", name);
        }
        return r.result(ok ? 1 : 2);
    }

    /**
     * 5300 from ReviewActivity (mode byte 73 = 2; GoogleBill's payment has 1 there). Body: sender
     * MIN 65, writer name 77(30). Result at 50: 6 the MIN is no account, 3 the name was used, 4 this
     * device (header IMEI) already sent one, 5 the MIN was already extended, 1 accepted.
     */
    static byte[] review(Request r, Store s, Set<String> done) {
        long min = r.i64(65);
        String name = r.text(77, 30);
        int result = s.byMin(min) == null ? 6 : done.contains("N" + name) ? 3 : done.contains("D" + r.imei()) ? 4 : done.contains("M" + min) ? 5 : 1;
        if (result == 1) done.addAll(List.of("N" + name, "D" + r.imei(), "M" + min));
        return r.result(result);
    }

    /** Where SetupActivity plays a user's music: /mp3/uploads/<last 2 digits of seq>/<seq>.<ext>. */
    static String musicPath(String seq, String name) {
        return "/mp3/uploads/" + ("0" + seq).substring(seq.length() - 1) + "/" + seq + "." + name.substring(name.lastIndexOf('.') + 1);
    }

    /** A second of silent MPEG-2 layer III frames: the siren's placeholder. */
    static byte[] silence() {
        byte[] b = new byte[104 * 22];
        for (int i = 0; i < b.length; i += 104) System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xF3, 0x40, (byte) 0xC4}, 0, b, i, 4);
        return b;
    }
}
