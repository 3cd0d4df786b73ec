// Stand-in for the service's server: alert zones (2900 list, 2910 add/modify/delete), who gets a
// zone's alerts (2920) and the alert history (3400), from the zones, reporters and alerts that
// Store.Account keeps.
package stubserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import stubserver.Store.Account;
import stubserver.Store.Reporter;

public final class ZoneHandlers {
    private ZoneHandlers() {}

    private static int nextZone = 1, nextAlert = 1;

    public static final class Zone {
        public final int seq;
        public int lonE6, latE6, radius, interv, trans;
        public String name = "", addr = "";
        public final List<Recipient> recipients = new ArrayList<>();
        public Zone() { synchronized (ZoneHandlers.class) { seq = nextZone++; } }
    }

    /** A reporter who gets a zone's alerts: resident 1 leave, 2 arrive, 3 both; sound and noti 1 on, 2 off. */
    public static final class Recipient {
        public final Reporter reporter;
        public int resident = 3, sound = 1, noti = 1;
        public final int regTime = (int) (System.currentTimeMillis() / 1000);
        public Recipient(Reporter reporter) { this.reporter = reporter; }
    }

    /** A leave (type 1) or arrive (type 2) alert of a reporter, at time (epoch seconds). */
    public static final class Alert {
        public final int seq, time, type;
        public final String imei, msg;
        public final long min;
        Alert(int seq, String imei, long min, int type, int time, String msg) {
            this.seq = seq; this.imei = imei; this.min = min; this.type = type; this.time = time; this.msg = msg;
        }
    }

    static void install(StubServer s) {
        s.register(2900, ZoneHandlers::zones);
        s.register(2910, ZoneHandlers::zone);
        s.register(2920, ZoneHandlers::recipients);
        s.register(3400, ZoneHandlers::history);
    }

    /** Records an alert of the reporter (imei, min) for the account that monitors it; 3400 lists it. */
    public static synchronized void recordAlert(Account monitor, String imei, long min, int type, int time, String msg) {
        monitor.alerts.add(new Alert(nextAlert++, imei, min, type, time, msg));
    }

    private static Zone find(Account a, int seq) {
        for (Zone z : a == null ? List.<Zone>of() : a.zones) if (z.seq == seq) return z;
        return null;
    }

    /**
     * 2900, the zone list (a TR code of this app's own; AlimZoneActivity sends it).
     * Body: loginSeq 50. Reply: count 50, 166-byte rows from 51: seq, name 4(50), lonE6 54, latE6 58,
     * radius short 62, interval 64, transport 65, address 66(100).
     */
    static synchronized byte[] zones(Request r, Store s) {
        Account a = s.bySeq(r.i32(50));
        List<Zone> zs = a == null ? List.of() : a.zones;
        ByteBuffer b = r.reply(1 + 166 * zs.size());
        b.put((byte) zs.size());
        for (Zone z : zs) {
            int p = b.position();
            Framing.putText(b, p + 4, 50, z.name);
            Framing.putText(b, p + 66, 100, z.addr);
            b.putInt(z.seq).position(p + 54);
            b.putInt(z.lonE6).putInt(z.latE6).putShort((short) z.radius).put((byte) z.interv).put((byte) z.trans).position(p + 166);
        }
        return b.array();
    }

    /**
     * 2910. Body: action 50 (2 add, 3 modify, 4 delete), loginSeq 51, zoneSeq 55, name 59(50), lonE6
     * 109, latE6 113, radius short 117, interval 119, transport 120, address length 125, address 126.
     * Reply: action 50, result 51 (1 ok, 2 no such account or zone).
     */
    static synchronized byte[] zone(Request r, Store s) {
        Account a = s.bySeq(r.i32(51));
        int action = r.u8(50);
        Zone z = a == null ? null : action == 2 ? new Zone() : find(a, r.i32(55));
        if (z != null && action == 4) a.zones.remove(z);
        else if (z != null) {
            if (action == 2) a.zones.add(z);
            z.name = r.text(59, 50);
            z.lonE6 = r.i32(109);
            z.latE6 = r.i32(113);
            z.radius = r.s16(117);
            z.interv = r.u8(119);
            z.trans = r.u8(120);
            z.addr = r.text(126, r.u8(125));
        }
        ByteBuffer b = r.reply(2);
        b.put((byte) action).put((byte) (z != null ? 1 : 2));
        return b.array();
    }

    /**
     * 2920. Body: command 50 (1 list, 3 modify, 4 delete; 2 add and 5 candidates are the commands
     * AlimSmartAddActivity adds), loginSeq 51, zoneSeq 55, IMEI 59(15), number 74, resident 82, sound
     * 84, noti 85. Reply: command 50, result 51 (1 ok, 2 failed), count 52, 100-byte rows from 53: the
     * zone's recipients, or for 5 the account's reporters that are not yet recipients.
     */
    static synchronized byte[] recipients(Request r, Store s) {
        Account a = s.bySeq(r.i32(51));
        Zone z = find(a, r.i32(55));
        int cmd = r.u8(50);
        long min = r.i64(74);
        boolean ok = z != null;
        List<Recipient> rows = new ArrayList<>();
        if (z != null) {
            Recipient found = null;
            for (Recipient x : z.recipients) if (x.reporter.min == min) found = x;
            for (Reporter rep : a.reporters) {
                boolean listed = false;
                for (Recipient x : z.recipients) listed |= x.reporter == rep;
                if (!listed && (cmd == 5 || cmd == 2 && rep.min == min)) rows.add(new Recipient(rep));
            }
            if (cmd == 2) ok = z.recipients.addAll(rows);
            else if (cmd == 3 || cmd == 4) ok = found != null;
            if (ok && cmd == 4) z.recipients.remove(found);
            else if (ok && cmd == 3) {
                found.resident = r.u8(82);
                found.sound = r.u8(84);
                found.noti = r.u8(85);
            }
            if (cmd != 5) rows = z.recipients;
        }
        ByteBuffer b = r.reply(3 + 100 * rows.size());
        b.put((byte) cmd).put((byte) (ok ? 1 : 2)).put((byte) rows.size());
        for (Recipient x : rows) {
            int p = b.position();
            Framing.putText(b, p, 15, x.reporter.imei);
            Framing.putText(b, p + 30, 30, x.reporter.model);
            Framing.putText(b, p + 61, 30, x.reporter.nickname);
            b.position(p + 15);
            b.putLong(x.reporter.min).put((byte) x.resident).put((byte) x.reporter.settings.group).put((byte) x.sound).putInt(x.regTime);
            b.put(p + 60, (byte) z.interv).put(p + 96, (byte) x.noti).position(p + 100);
        }
        return b.array();
    }

    /**
     * 3400. Body: loginSeq 50, target IMEI 54(15), target number 69, from 77 and to 85 (yyyyMMdd),
     * filter 93 (1 leave, 2 arrive, 3 all), cursor 94 (0, or the time of the last record shown).
     * Reply: count 55, records from 56 (seq, time, type, message length, message): the target's
     * alerts of those days older than the cursor, newest first, at most 100.
     */
    static synchronized byte[] history(Request r, Store s) {
        Account a = s.bySeq(r.i32(50));
        String imei = r.text(54, 15), from = r.text(77, 8), to = r.text(85, 8);
        long min = r.i64(69);
        int filter = r.u8(93), cursor = r.i32(94), len = 6;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        List<Alert> rows = new ArrayList<>();
        for (Alert x : a == null ? List.<Alert>of() : a.alerts) {
            String d = day.format(new Date(x.time * 1000L));
            if ((x.min == min || x.imei.equals(imei)) && (filter == 3 || filter == x.type)
                    && d.compareTo(from) >= 0 && d.compareTo(to) <= 0 && (cursor == 0 || x.time < cursor)) rows.add(x);
        }
        rows.sort((x, y) -> x.time != y.time ? Integer.compare(y.time, x.time) : Integer.compare(y.seq, x.seq));
        rows = rows.subList(0, Math.min(100, rows.size()));
        for (Alert x : rows) len += 10 + msg(x).length;
        ByteBuffer b = r.reply(len);
        b.put(55, (byte) rows.size()).position(56);
        for (Alert x : rows) b.putInt(x.seq).putInt(x.time).put((byte) x.type).put((byte) msg(x).length).put(msg(x));
        return b.array();
    }

    private static byte[] msg(Alert x) {
        byte[] m = x.msg.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(m, Math.min(255, m.length));
    }
}
