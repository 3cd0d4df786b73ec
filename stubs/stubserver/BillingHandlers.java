// Stand-in for the service's server: GoogleBillActivity's payment report 5300 (flag 1 at 73), stored per sending account.
// SettingsHandlers registers 5300 and passes this layout here (ReviewActivity's, flag 2, it handles itself).
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public final class BillingHandlers {
    private BillingHandlers() {}

    /**
     * 5300, flag 1. Body: target IMEI 50(15), target MIN 65, period 74, payment short 75, request id 77(30), order
     * 107(30), currency 137(5), micros 142, mode 150 (1 prepare, 2 pending, 3 purchased, 4 consumed, 5 consume
     * failed), token 157. Mode 1 is accepted for a new request id with a period and a target; 2-5 for a request id
     * the account prepared. The account's settings keep "pay.<request id>" = "mode:period:target MIN:order".
     * The first mode 4 (the store consumed the purchase) moves the target reporter's period end forward by the
     * prepared period in months (the app sends the last two digits of the product id, gnali_month_106: 6).
     * Reply: flag at 50, 1 accepted, 2 refused; 'E' for an unknown sender.
     */
    public static byte[] handle(Request r, Store s) {
        Store.Account a = s.byMin(r.min());
        if (a == null) return r.error(-1, "Unknown account.");
        int mode = r.u8(150);
        String key = "pay." + r.text(77, 30), rec = a.settings.get(key);
        boolean ok = mode == 1 ? rec == null && r.u8(74) > 0 && r.i64(65) != 0 : rec != null && mode <= 5;
        if (ok) {
            String[] f = rec == null ? new String[] {"", Integer.toString(r.u8(74)), Long.toString(r.i64(65)), ""} : rec.split(":", -1);
            if (mode == 4 && !f[0].equals("4")) extend(a.reporter(Long.parseLong(f[2])), Integer.parseInt(f[1]));
            f[0] = Integer.toString(mode);
            if (mode > 1) f[3] = r.text(107, 30);
            a.settings.put(key, String.join(":", f));
        }
        return r.result(ok ? 1 : 2);
    }

    /** The reporter's period "yyyyMMdd ~ yyyyMMdd" with its end that many months later. */
    static void extend(Store.Reporter p, int months) {
        if (p == null) return;
        ReporterHandlers.Settings t = p.settings;
        String[] ends = t.period.split(" ~ ");
        DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
        t.period = ends[0] + " ~ " + LocalDate.parse(ends[1], f).plusMonths(months).format(f);
    }
}
