// Part of the stand-in for the service's server: what a reporter phone sends, its location (4103),
// its push token (4104) and the admins it reports to (4105), codes of this app's own.
package stubserver;

import java.nio.ByteBuffer;
import stubserver.Store.Account;
import stubserver.Store.Position;
import stubserver.Store.Reporter;

final class ReportHandlers {
    private ReportHandlers() {}

    static void install(StubServer s) {
        s.register(4103, ReportHandlers::report);
        s.register(4104, ReportHandlers::token);
        s.register(4105, ReportHandlers::admin);
    }

    /** 4103. Body: lon 50, lat 58 (double), time 66 (epoch s), type 74 (1 GPS, 3 network); kept in Store.positions. Result 50: 1. */
    static byte[] report(Request r, Store s) {
        s.positions.add(new Position(r.imei(), r.min(), Double.longBitsToDouble(r.i64(50)), Double.longBitsToDouble(r.i64(58)), r.i64(66), r.u8(74)));
        return r.result(1);
    }

    /** 4104. Body: push token 50(200), kept as the gcmId of the account with the header MIN. Result 50: 1, 2 no such account. */
    static byte[] token(Request r, Store s) {
        Account a = s.byMin(r.min());
        if (a != null) a.gcmId = r.text(50, 200);
        return r.result(a == null ? 2 : 1);
    }

    /**
     * 4105. Body: admin id 50(50), admin MIN 100 (0 = any), the phone's model 108(30) and OS
     * 138(20). The phone (header IMEI and MIN) becomes a reporter of the admin's account, in its
     * monitor list. Result 50: 1, 2 no such id, 3 the id has another number; then the admin's
     * loginSeq 51 and MIN 55.
     */
    static byte[] admin(Request r, Store s) {
        Account a = s.byId(r.text(50, 50));
        int result = a == null ? 2 : r.i64(100) != 0 && r.i64(100) != a.min ? 3 : 1;
        ByteBuffer b = r.reply(13).put(50, (byte) result);
        if (result == 1) {
            Reporter p = a.reporter(r.min());
            if (p == null) a.reporters.add(p = new Reporter(r.imei(), r.min(), "", ""));
            p.model = r.text(108, 30);
            p.os = r.text(138, 20);
            b.putInt(51, a.loginSeq).putLong(55, a.min);
        }
        return b.array();
    }
}
