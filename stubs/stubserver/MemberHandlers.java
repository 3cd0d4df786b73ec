// Part of the stand-in for the service's server: members (id check 0x0002, register/modify 2131,
// profile 2161, withdrawal 2301) and the profile web page with the pictures it stores.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import stubserver.Store.Account;

public final class MemberHandlers {
    private MemberHandlers() {}

    private static final Set<String> RESERVED = Set.of("admin", "root", "gnali", "master", "manager");
    /** Stored profile pictures by "NN/file" (NN = the last two digits of the loginSeq). */
    public static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private static int pictureNo;

    static void install(StubServer s) {
        s.register(0x0002, MemberHandlers::idCheck);
        s.register(2131, MemberHandlers::member);
        s.register(2161, MemberHandlers::profile);
        s.register(2301, MemberHandlers::retire);
        s.registerWeb("/profile/profile.html", x -> profilePage(x, s.store));
        s.registerWeb("/profile/uploads/", MemberHandlers::picture);
    }

    /** 0x0002: id 50(50). Status at 50: 1 free, 2 in use, 3 not allowed (reserved, or not 4-20 letters/digits). */
    static byte[] idCheck(Request r, Store s) {
        return r.result(status(r.text(50, 50), s));
    }

    static int status(String id, Store s) {
        return !id.matches("[A-Za-z0-9]{4,20}") || RESERVED.contains(id.toLowerCase()) ? 3 : s.byId(id) != null ? 2 : 1;
    }

    /**
     * 2131. Body: flag 50 (1 register, 2 modify), custSeq 51, id 55(50), pw 105(50), min 155, country
     * 163(2), email 165(50), parent id 215(50), social 265, name 266(50, quotes doubled). Register:
     * result 51 = 1 new account, 2 id in use (social: already registered), 3 not allowed, 4 parent id
     * unknown. Modify: the custSeq account takes pw (when given), min, country, email and name; 1, or 2
     * when unknown. On 1: loginSeq at 52 and the header identity (IMEI 11, MIN 26, country 41).
     */
    static byte[] member(Request r, Store s) {
        int flag = r.u8(50), social = r.u8(265);
        String id = r.text(55, 50), pw = r.text(105, 50), pid = r.text(215, 50);
        Account a = flag == 2 ? s.bySeq(r.i32(51)) : null;
        int result = flag == 2 ? (a == null ? 2 : 1) : social != 0 ? (s.bySocial(social, id) != null ? 2 : 1)
                : status(id, s) != 1 ? status(id, s) : !pid.isEmpty() && s.byId(pid) == null ? 4 : 1;
        if (result == 1) {
            if (a == null) {
                a = social == 0 ? s.addAccount(id, pw, 0) : s.addSocialAccount(social, id, 0);
                a.imei = r.imei();
                a.under14 = !pid.isEmpty();
            } else if (!pw.isEmpty()) {
                a.password = pw;
            }
            a.min = r.i64(155);
            a.country = r.text(163, 2);
            a.email = r.text(165, 50);
            a.name = r.text(266, 50).replace("''", "'");
        }
        ByteBuffer b = r.reply(6);
        b.put(50, (byte) flag).put(51, (byte) result);
        if (result == 1) Request.identity(b.putInt(52, a.loginSeq), a.imei, a.min, a.country);
        return b.array();
    }

    /** 2161: loginSeq 50. Reply: name 50(50), email 100(50), picture file 150(30); 'E' for an unknown member. */
    static byte[] profile(Request r, Store s) {
        Account a = s.bySeq(r.i32(50));
        if (a == null) return r.error(-2161, "No such member.");
        ByteBuffer b = r.reply(130);
        Framing.putText(b, 50, 50, a.name);
        Framing.putText(b, 100, 50, a.email);
        Framing.putText(b, 150, 30, a.settings.getOrDefault("PROFILE", ""));
        return b.array();
    }

    /**
     * 2301: id 50(50), pw 100(50), loginSeq 150, social 154, reason length 205, reason 207. Result 50:
     * 1 removed, 2 unknown id, wrong password (social: not the session's own account), 3 stopped.
     */
    static byte[] retire(Request r, Store s) {
        int social = r.u8(154);
        String id = r.text(50, 50);
        Account a = social == 0 ? s.byId(id) : s.bySocial(social, id);
        int result = a == null || (social == 0 ? !a.password.equals(r.text(100, 50)) : a.loginSeq != r.i32(150)) ? 2
                : a.stopped ? 3 : 1;
        if (result == 1) s.remove(a);
        return r.result(result);
    }

    /**
     * POST multipart act, cust_seq, photo_url, file. create/delete: no picture; upload: the "file"
     * part; download: the bytes at photo_url. 200 "1", 404 for an unknown member, 400 otherwise.
     */
    static void profilePage(HttpExchange x, Store s) throws IOException {
        Map<String, byte[]> f = WebPages.multipart(x);
        String act = WebPages.text(f, "act");
        Account a = s.bySeq(LoginHandlers.toInt(WebPages.text(f, "cust_seq")));
        byte[] pic = act.equals("upload") ? f.get("file") : act.equals("download") ? fetch(WebPages.text(f, "photo_url")) : new byte[0];
        if (a == null || pic == null || (pic.length == 0) != (act.equals("create") || act.equals("delete"))) {
            WebPages.send(x, a == null ? 404 : 400, "text/plain", a == null ? "no such member" : "bad request");
            return;
        }
        String name = "";
        if (pic.length > 0) {
            synchronized (pictures) {
                name = "p" + a.loginSeq + "_" + (++pictureNo) + ".jpg";
            }
            pictures.put(String.format("%02d/", a.loginSeq % 100) + name, pic);
        }
        synchronized (s) {
            a.settings.put("PROFILE", name);
        }
        WebPages.send(x, 200, "text/plain", "1");
    }

    /** GET /profile/uploads/NN/file: the stored picture. */
    static void picture(HttpExchange x) throws IOException {
        WebPages.file(x, "image/jpeg", pictures.get(x.getRequestURI().getPath().substring("/profile/uploads/".length())));
    }

    static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
