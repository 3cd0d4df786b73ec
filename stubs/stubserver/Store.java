// Stand-in for the service's server: its in-memory state (accounts, server settings, what the
// app sent). Tests seed accounts and settings here and read what was recorded.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    public static final class Group {
        public int id;
        public String name;
        public int authMask;
        public int regDate = (int) (System.currentTimeMillis() / 1000);
        public Group(int id, String name, int authMask) { this.id = id; this.name = name; this.authMask = authMask; }
    }

    public static final class Account {
        public String id, password, name = "", email = "", country = "kr";
        public int loginSeq;
        public long min;
        /** 0 general, 1 Google, 2 Naver, 3 Kakao (a social account's id is what the app sends as the login id). */
        public int social;
        /** The registered device: model (2004) and IMEI (2003); empty = not yet registered. */
        public String model = "", imei = "";
        public boolean stopped, under14;
        public final List<Group> groups = new ArrayList<>();
        /** Settings the login replies carry (bytes as the app reads them). */
        public int useSiren = 1, alimVolType = 1, useTrackAlert = 1, useDefImage = 1, childYn = 0;
        /** MIN of the reporter this account monitors ("" = none): 1001 ChildMin. */
        public String childMin = "";
        /** A server notice ('I') that the 1001 session login answers with instead of the session ("" = none). */
        public String notice = "";
        /** Last push token (1001 GcmID). */
        public String gcmId = "";
        /** Commands the server pushed to this phone, in the form ReportReceiver reads (MonitorHandlers). */
        public final List<String> pushes = Collections.synchronizedList(new ArrayList<>());
        /** Free-form settings the handlers keep, by name. */
        public final Map<String, String> settings = new HashMap<>();

        public Account group(int id, String name) { groups.add(new Group(id, name, 0)); return this; }
        /** Reporters this account monitors; its alert zones and the alerts recorded on them (ZoneHandlers). */
        public final List<Reporter> reporters = new ArrayList<>();
        /** The reporter with this MIN, or null. */
        public Reporter reporter(long min) {
            for (Reporter p : reporters) if (p.min == min) return p;
            return null;
        }
        public final List<ZoneHandlers.Zone> zones = new ArrayList<>();
        public final List<ZoneHandlers.Alert> alerts = new ArrayList<>();
    }

    /** A reporter (a monitored phone) of an account. */
    public static final class Reporter {
        public String imei, nickname, model, os = "";
        public long min;
        /** Its settings and service period (2504/2603). */
        public final ReporterHandlers.Settings settings = new ReporterHandlers.Settings();
        public Reporter(String imei, long min, String nickname, String model) { this.imei = imei; this.min = min; this.nickname = nickname; this.model = model; }
    }

    /** A recorded 3600 logout. */
    public static final class Logout {
        public final int loginSeq, type, code;
        public final String model;
        public final int[] enabledIds;
        Logout(int loginSeq, int type, int code, String model, int[] enabledIds) {
            this.loginSeq = loginSeq; this.type = type; this.code = code; this.model = model; this.enabledIds = enabledIds;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private int nextSeq = 1001;
    /** Server-wide values of the 1001 reply, by reply field name. */
    public final Map<String, String> server = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    public final List<Logout> logouts = Collections.synchronizedList(new ArrayList<>());
    /** "METHOD /path?query" of every HTTP request. */
    public final List<String> httpLog = Collections.synchronizedList(new ArrayList<>());
    /** A reported position: lon/lat degrees, time epoch seconds, type 1 GPS, 2 Wi-Fi, 3 network (cell). */
    public static final class Position {
        public final String imei; public final long min; public final double lon, lat; public final long time; public final int type;
        public Position(String imei, long min, double lon, double lat, long time, int type) {
            this.imei = imei; this.min = min; this.lon = lon; this.lat = lat; this.time = time; this.type = type;
        }
    }
    /** Positions reporters reported (ReportHandlers adds them; the map requests read them). */
    public final List<Position> positions = Collections.synchronizedList(new ArrayList<>());

    public Store() {
        String[][] defaults = {{"VERSION", "0"}, {"NOTICEID", "0"}, {"ENCRYPTYN", "0"},
                {"ServerIP", "test.server.example"}, {"ServerPort", ""} /* "" = the bound TCP port */, {"TimeOut", "30"}, {"ConnRetry", "3"},
                {"GpsUseYn", "1"}, {"KakaoMapYn", "0"}, {"KakaoAddrYn", "0"}, {"ForegroundYn", "1"},
                {"PayType", "0"}, {"NotiType", "0"}, {"NotiMsg", ""}};
        for (String[] kv : defaults) server.put(kv[0], kv[1]);
    }

    /** Adds a general (id/password) account and gives it the next loginSeq. */
    public synchronized Account addAccount(String id, String password, long min) {
        Account a = new Account();
        a.id = id;
        a.password = password;
        a.min = min;
        a.loginSeq = nextSeq++;
        accounts.add(a);
        return a;
    }

    /** Adds a social account (type 1-3) whose login id is socialId. */
    public synchronized Account addSocialAccount(int social, String socialId, long min) {
        Account a = addAccount(socialId, "", min);
        a.social = social;
        return a;
    }

    public synchronized List<Account> accounts() { return new ArrayList<>(accounts); }

    /** Removes a withdrawn account. */
    public synchronized void remove(Account a) { accounts.remove(a); }

    public synchronized Account byId(String id) {
        for (Account a : accounts) if (a.id.equals(id)) return a;
        return null;
    }

    public synchronized Account bySocial(int social, String socialId) {
        for (Account a : accounts) if (a.social == social && a.id.equals(socialId)) return a;
        return null;
    }

    public synchronized Account bySeq(int loginSeq) {
        for (Account a : accounts) if (a.loginSeq == loginSeq) return a;
        return null;
    }

    public synchronized Account byMin(long min) {
        for (Account a : accounts) if (min != 0 && a.min == min) return a;
        return null;
    }

    public synchronized void record(Request r) { requests.add(r); }

    /** The last request with this TR code, or null. */
    public synchronized Request lastRequest(int trCode) {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).trCode == trCode) return requests.get(i);
        return null;
    }

    public synchronized List<Request> requests() { return new ArrayList<>(requests); }
}
