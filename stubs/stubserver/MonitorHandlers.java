// Part of the stand-in for the service's server: the monitor's list of reporters (4101) and its
// requests to them (4102), codes of this app's own, and
// InputIdActivity's look-up of ids by phone number (2101).
package stubserver;

import java.nio.ByteBuffer;
import java.util.List;
import stubserver.Store.Account;
import stubserver.Store.Position;
import stubserver.Store.Reporter;

final class MonitorHandlers {
    private MonitorHandlers() {}

    static void install(StubServer s) {
        s.register(4101, MonitorHandlers::list);
        s.register(4102, MonitorHandlers::request);
        s.register(2101, MonitorHandlers::findIds);
    }

    /**
     * 4101. Body: loginSeq 50. Reply: count 50, then 201-byte rows from 51: IMEI(15), MIN 15, admin
     * seq int 23 (the monitor's loginSeq), nickname 27(50), model 77(30), OS 107(20), profile
     * picture 127(50), last position lon 177, lat 185 (double), time 193 (epoch s; 0 = none).
     */
    static byte[] list(Request r, Store s) {
        Account a = s.bySeq(r.i32(50));
        if (a == null) return r.error(-701, "Unknown user.");
        ByteBuffer b = r.reply(1 + 201 * a.reporters.size());
        b.put(50, (byte) a.reporters.size());
        int k = 51;
        for (Reporter p : a.reporters) {
            Account phone = s.byMin(p.min);
            Framing.putText(b, k, 15, p.imei);
            b.putLong(k + 15, p.min).putInt(k + 23, a.loginSeq);
            Framing.putText(b, k + 27, 50, p.nickname);
            Framing.putText(b, k + 77, 30, p.model);
            Framing.putText(b, k + 107, 20, p.os);
            Framing.putText(b, k + 127, 50, phone == null ? "" : phone.settings.getOrDefault("PROFILE", ""));
            synchronized (s.positions) {
                for (Position q : s.positions) {
                    if (q.min == p.min && q.time >= b.getLong(k + 193)) b.putDouble(k + 177, q.lon).putDouble(k + 185, q.lat).putLong(k + 193, q.time);
                }
            }
            k += 201;
        }
        return b.array();
    }

    /**
     * 4102. Body: kind 50 (1 siren, 2 music, 3 track, 4 position, 5 check), state 51 (1 start, 2
     * track with alarm, 0 stop), speed int 52, duration int 56, reporter IMEI 60(15), MIN 75.
     * The command goes to the reporter phone's Account.pushes in the form ReportReceiver reads, a
     * query string: CMD (ReportService's ACTIONTYPE; CHECK it ignores), URL (the sound),
     * and MODE with PopupActivity's other extras for a popup. Result 50: 1 pushed, 2 not a
     * reporter of this account, 3 the phone has no push token, 4 music with none chosen.
     */
    static byte[] request(Request r, Store s) {
        Account a = s.byMin(r.min()), phone = s.byMin(r.i64(75));
        int kind = r.u8(50), state = r.u8(51);
        String music = a == null ? "" : a.settings.getOrDefault("MUSIC", ""), sound = kind == 1 ? "SIREN" : "MUSIC";
        int result = a == null || a.reporter(r.i64(75)) == null ? 2
                : phone == null || phone.gcmId.isEmpty() ? 3 : kind == 2 && state == 1 && music.isEmpty() ? 4 : 1;
        if (result == 1) {
            phone.pushes.add("CMD=" + (kind == 3 ? "TRACK&SPEED=" + r.i32(52) + "&DURATION=" + r.i32(56) + "&ALARM=" + (state - 1)
                    : kind == 4 ? "REPORT" : kind == 5 ? "CHECK" : state == 0 ? sound + "STOP"
                    : sound + "&URL=" + (kind == 1 ? "/mp3/siren.mp3" : SettingsHandlers.musicPath(Integer.toString(a.loginSeq), music))
                    + "&MODE=" + sound + "&TITLE=" + sound + "&ROW1COL1=From&ROW1COL2=" + a.id));
        }
        return r.result(result);
    }

    /** 2101. Body: kind 50 (1 by phone number), number 51. Reply: count 50, then rows from 51: loginSeq int, id(20). */
    static byte[] findIds(Request r, Store s) {
        List<Account> found = s.accounts().stream().filter(a -> a.min == r.i64(51)).toList();
        ByteBuffer b = r.reply(1 + 24 * found.size());
        b.put(50, (byte) found.size());
        for (int i = 0; i < found.size(); i++) {
            b.putInt(51 + 24 * i, found.get(i).loginSeq);
            Framing.putText(b, 55 + 24 * i, 20, found.get(i).id);
        }
        return b.array();
    }
}
