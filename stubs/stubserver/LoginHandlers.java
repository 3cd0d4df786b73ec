// Stand-in for the service's server: session login (1001), account login (2004), logout (3600)
// and popup login (2003), computed from the Store's accounts and server settings.
package stubserver;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import stubserver.Store.Account;
import stubserver.Store.Group;

final class LoginHandlers {
    private LoginHandlers() {}

    /** The last id given to a phone that sent no IMEI. */
    private static final AtomicLong lastImei = new AtomicLong(990000000000000L);

    static void install(StubServer s) {
        s.register(1001, LoginHandlers::session);
        s.register(2004, LoginHandlers::login);
        s.register(3600, LoginHandlers::logout);
        s.register(2003, LoginHandlers::popupLogin);
    }

    /**
     * 1001, query form. Finds the account by LoginSeq (or by MINNO when LoginSeq is 0); an unknown,
     * mismatched or stopped one gets a binary 'E' -601 (the app logs out); one with a notice gets it
     * as a binary 'I'. Otherwise the reply holds
     * the Store's server settings plus ParentAgreeYn (0 for an under-14 account), ChildMin and
     * LoginModel (the registered model when the request's Brand differs: a login on another device).
     */
    static byte[] session(Request r, Store s) {
        int seq = toInt(r.params.getOrDefault("LoginSeq", r.param("LOGINSEQ")));
        long min = r.min();
        Account a = seq != 0 ? s.bySeq(seq) : s.byMin(min);
        if (a == null || (min != 0 && a.min != min) || a.stopped) {
            return r.error(-601, "Your session is no longer valid. Please log in again.");
        }
        if (!a.notice.isEmpty()) return r.info(1, a.notice);
        if (!r.param("GcmID").isEmpty()) a.gcmId = r.param("GcmID");
        String brand = r.param("Brand");
        Map<String, String> f = new LinkedHashMap<>();
        f.put("MINNO", Long.toString(a.min));
        f.putAll(s.server);
        f.put("ParentAgreeYn", a.under14 ? "0" : "1");
        f.put("ChildMin", a.childMin);
        f.put("LoginModel", !a.model.isEmpty() && !brand.isEmpty() && !a.model.equals(brand) ? a.model : "");
        return r.queryReply(f);
    }

    /**
     * 2004. Body: type 50 (1 login, 3 re-register this device), id 51(50), pw 101(50), social 151,
     * model 152(30), instKey long 182. Result at 50: 1 ok, 2 not registered, 3 wrong password,
     * 5 stopped, 6 under 14, 7 registered on another model (type 3 moves it here), 8 the id belongs
     * to another login kind. Reply: result 50; on 1 the header identity (IMEI 11, MIN 26, country
     * 41), loginSeq 51 and groups (count 186, 58-byte rows from 187); on 1 and 7 email 55(50),
     * useSiren 105, registered model 106(30), alimVolType 136, useTrackAlert 137, useDefImage 138,
     * childYn 139.
     */
    static byte[] login(Request r, Store s) {
        int type = r.u8(50), social = r.u8(151);
        String id = r.text(51, 50), pw = r.text(101, 50), model = r.text(152, 30);
        Account a = social == 0 ? s.byId(id) : s.bySocial(social, id);
        int result;
        if (a == null) result = social != 0 && s.byId(id) != null ? 8 : 2;
        else if (social == 0 && a.social != 0) result = 8;
        else if (social == 0 && !a.password.equals(pw)) result = 3;
        else if (a.stopped) result = 5;
        else if (a.under14) result = 6;
        else if (type != 3 && !a.model.isEmpty() && !a.model.equals(model)) result = 7;
        else result = 1;

        ByteBuffer b = r.reply(137 + (result == 1 ? 58 * names(a) : 0));
        b.put(50, (byte) result);
        if (result == 1) {
            a.model = model;
            takeDevice(a, r);
            Request.identity(b, a.imei, a.min, a.country);
            b.putInt(51, a.loginSeq);
            putGroups(b, 186, 187, a);
        }
        if (result == 1 || result == 7) {
            Framing.putText(b, 55, 50, a.email);
            b.put(105, (byte) a.useSiren);
            Framing.putText(b, 106, 30, a.model);
            b.put(136, (byte) a.alimVolType).put(137, (byte) a.useTrackAlert)
                    .put(138, (byte) a.useDefImage).put(139, (byte) a.childYn);
        }
        return b.array();
    }

    /**
     * 3600. Body: logoutType 50, logoutCode 51, model 52(30), 50 zero, count 132, count ints from
     * 133 (enabled ids). Recorded in Store.logouts (account found by the header MIN). Reply: 1 at 50.
     */
    static byte[] logout(Request r, Store s) {
        int n = r.u8(132);
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = r.i32(133 + 4 * i);
        Account a = s.byMin(r.min());
        s.logouts.add(new Store.Logout(a == null ? 0 : a.loginSeq, r.u8(50), r.u8(51), r.text(52, 30), ids));
        return r.result(1);
    }

    /**
     * 2003. Body: type 50 (1 login, 3 re-register this device), id 51(20), pw 71(50). Result at 50:
     * 1 ok, 2 not registered, 3 wrong password, 4 stopped. On 1: loginSeq 51, email 55(50), siren
     * 105, deviceRegChk 110 (1 when the header IMEI differs from the account's registered one, which
     * type 3 replaces), group count 111, property size short 112 (0), groups from 114.
     */
    static byte[] popupLogin(Request r, Store s) {
        Account a = s.byId(r.text(51, 20));
        int result = a == null ? 2 : !a.password.equals(r.text(71, 50)) ? 3 : a.stopped ? 4 : 1;
        ByteBuffer b = r.reply(64 + (result == 1 ? 58 * names(a) : 0));
        b.put(50, (byte) result);
        if (result == 1) {
            String imei = r.imei();
            takeDevice(a, r);
            b.putInt(51, a.loginSeq);
            Framing.putText(b, 55, 50, a.email);
            b.put(105, (byte) a.useSiren);
            b.put(110, (byte) (!imei.isEmpty() && !a.imei.isEmpty() && !imei.equals(a.imei) ? 1 : 0));
            putGroups(b, 111, 114, a);
            Request.identity(b, a.imei, a.min, a.country);
        }
        return b.array();
    }

    /**
     * A login of type 3 (re-register this device) or to an account with no device yet registers the
     * phone: the IMEI it sent, or for one that sent none a 15-digit id of its own.
     */
    private static void takeDevice(Account a, Request r) {
        if (r.u8(50) == 3 || a.imei.isEmpty()) a.imei = r.imei().isEmpty() ? Long.toString(lastImei.incrementAndGet()) : r.imei();
    }

    /** Groups with a name. */
    private static int names(Account a) {
        return (int) Math.min(127, a.groups.stream().filter(g -> !g.name.isEmpty()).count());
    }

    /** Count byte at countAt, then 58-byte rows from rowsAt: int id, name(50), int authMask. */
    private static void putGroups(ByteBuffer b, int countAt, int rowsAt, Account a) {
        int n = names(a), pos = rowsAt;
        b.put(countAt, (byte) n);
        for (Group g : a.groups) {
            if (g.name.isEmpty() || pos >= rowsAt + 58 * n) continue;
            b.putInt(pos, g.id);
            Framing.putText(b, pos + 4, 50, g.name);
            b.putInt(pos + 54, g.authMask);
            pos += 58;
        }
    }

    static int toInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
