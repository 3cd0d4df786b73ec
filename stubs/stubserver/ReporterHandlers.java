// Part of the stand-in for the service's server: a reporter's settings (2504 load, 2603 save), the
// monitor's groups (2930), the positions for the map screens (2545, a code of this app's own)
// and the phone check page.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import stubserver.Store.Account;
import stubserver.Store.Group;
import stubserver.Store.Position;
import stubserver.Store.Reporter;

public final class ReporterHandlers {
    private ReporterHandlers() {}

    /** A reporter's settings: gps, interval (minutes), battery alert, battery limit %, move distance, group; service period. */
    public static final class Settings {
        public int gps = 1, interval = 10, battAlert = 1, battLimit = 20, moveDist = 10, group;
        /** A new reporter gets 30 days of service from today ("yyyyMMdd ~ yyyyMMdd"). */
        public String period = new SimpleDateFormat("yyyyMMdd").format(new Date()) + " ~ "
                + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
    }

    static void install(StubServer s) {
        s.register(2504, ReporterHandlers::load);
        s.register(2603, ReporterHandlers::save);
        s.register(2930, ReporterHandlers::groups);
        s.register(2545, ReporterHandlers::positions);
        for (String lang : new String[] {"/ko", "/en"}) s.registerWeb(lang + "/activity/CheckSetupActivity.html", ReporterHandlers::checkSetup);
    }

    /** The reporter of MIN @65 among the reporters of the requesting account (header MIN), or null. */
    static Reporter reporter(Request r, Store s) {
        Account a = s.byMin(r.min());
        return a == null ? null : a.reporter(r.i64(65));
    }

    /** 2504. IMEI 50(15), MIN 65, admin seq 73. Result 50: 1, or 2 not a reporter of this account; period 113(100), nickname 373(50), gps 423, interval 424, battery 425/426, distance 428, group int 429. */
    static byte[] load(Request r, Store s) {
        Reporter p = reporter(r, s);
        ByteBuffer b = r.reply(435);
        b.put(50, (byte) (p == null ? 2 : 1));
        if (p == null) return b.array();
        Settings t = p.settings;
        Framing.putText(b, 113, 100, t.period);
        Framing.putText(b, 373, 50, p.nickname);
        b.put(423, (byte) t.gps).put(424, (byte) t.interval).put(425, (byte) t.battAlert).put(426, (byte) t.battLimit)
                .put(428, (byte) t.moveDist).putInt(429, t.group);
        return b.array();
    }

    /** 2603. As 2504, then nickname 77(50, quotes doubled), gps 127, interval 128, battery 129/130, distance 131, group int 132. Result 50: 1, 2 not a reporter, 3 a value out of range or an unknown group. */
    static byte[] save(Request r, Store s) {
        Reporter p = reporter(r, s);
        int interval = r.u8(128), limit = r.u8(130), dist = r.u8(131), group = r.i32(132);
        int result = p == null ? 2 : interval < 1 || interval > 180 || limit < 10 || limit > 100 || dist < 1 || dist > 100
                || group != 0 && s.byMin(r.min()).groups.stream().noneMatch(g -> g.id == group) ? 3 : 1;
        if (result == 1) {
            Settings t = p.settings;
            p.nickname = r.text(77, 50).replace("''", "'");
            t.gps = r.u8(127); t.interval = interval; t.battAlert = r.u8(129); t.battLimit = limit; t.moveDist = dist; t.group = group;
        }
        return r.result(result);
    }

    /**
     * 2930. Action 50 (1 list, 2 add, 3 rename, 4 delete), loginSeq 51, group 55, name 59(50).
     * Reply: action 50, result 51 (1, 2 unknown account, 3 unknown group), group 52, count 56, then
     * 62-byte rows from 57: int id, name(50), int regDate (epoch s), int authMask.
     */
    static byte[] groups(Request r, Store s) {
        Account a = s.bySeq(r.i32(51));
        int action = r.u8(50), id = r.i32(55), result = a == null ? 2 : 1;
        Group g = null;
        if (a != null) for (Group x : a.groups) if (x.id == id) g = x;
        if (a != null && action == 2) {
            id = 1 + a.groups.stream().mapToInt(x -> x.id).max().orElse(0);
            a.groups.add(new Group(id, r.text(59, 50), 0));
        } else if (a != null && (action == 3 || action == 4)) {
            if (g == null) result = 3;
            else if (action == 3) g.name = r.text(59, 50);
            else {
                a.groups.remove(g);
                for (Reporter p : a.reporters) if (p.settings.group == id) p.settings.group = 0;
            }
        }
        List<Group> list = a == null || result != 1 ? List.of() : a.groups;
        ByteBuffer b = r.reply(7 + 62 * list.size());
        b.put(50, (byte) action).put(51, (byte) result).putInt(52, id).put(56, (byte) list.size());
        int k = 57;
        for (Group x : list) {
            b.putInt(k, x.id).putInt(k + 54, x.regDate).putInt(k + 58, x.authMask);
            Framing.putText(b, k + 4, 50, x.name);
            k += 62;
        }
        return b.array();
    }

    /** The phone check page: the CHK_ fields, a link to the location settings (OpenActivity) and Close. */
    static void checkSetup(HttpExchange x) throws IOException {
        WebPages.html(x, "CheckSetupActivity", "Phone check", WebPages.params(x)
                + "<p><a id=\"location\" href=\"javascript:JSInterface.OpenActivity('android.settings.LOCATION_SOURCE_SETTINGS')\">Location settings</a></p>\n");
    }

    /**
     * 2545 (this project's code; GoogleMapActivity builds it). Mode 50: 1 live = today's positions
     * of the requesting account's reporters, 3 period = the positions of its reporter MIN 66 on day
     * 78(8, yyyyMMdd) from hour 86 to before hour 87, type 88 (1 GPS and Wi-Fi only, 2 all).
     * Reply: result 50 (1), count short 51, then 25-byte rows from 53: lon, lat (double), time
     * (long, epoch s), type.
     */
    static byte[] positions(Request r, Store s) throws Exception {
        Account a = s.byMin(r.min());
        boolean live = r.u8(50) == 1;
        Calendar c = Calendar.getInstance();
        if (!live) c.setTime(new SimpleDateFormat("yyyyMMdd").parse(r.text(78, 8)));
        c.set(Calendar.HOUR_OF_DAY, live ? 0 : r.u8(86));
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long from = c.getTimeInMillis() / 1000, to = live ? Long.MAX_VALUE : from + 3600L * (r.u8(87) - r.u8(86));
        List<Position> found = new ArrayList<>();
        synchronized (s.positions) {
            for (Position p : s.positions) {
                boolean mine = a != null && (live || p.min == r.i64(66)) && a.reporter(p.min) != null;
                if (mine && p.time >= from && p.time < to && (live || r.u8(88) == 2 || p.type <= 2)) found.add(p);
            }
        }
        ByteBuffer b = r.reply(3 + 25 * found.size());
        b.put(50, (byte) 1).putShort(51, (short) found.size());
        int k = 53;
        for (Position p : found) {
            b.putDouble(k, p.lon).putDouble(k + 8, p.lat).putLong(k + 16, p.time).put(k + 24, (byte) p.type);
            k += 25;
        }
        return b.array();
    }
}
