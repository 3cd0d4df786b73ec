package com.melbetro.gnali;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings, one field per CONFIG row (CNAME in the comment of each field).
 *
 * Screens build one as a field initialiser, so the constructor only keeps the Context; the
 * database is opened by loadAll, createConfig and upsertRows. Callers set a field themselves
 * and save it with upsertRows.
 *
 * ADMIDLIST holds the admins this phone reports to, as "id:min:Y;id:min:N" (id = the admin's
 * login seq, min = the admin's number, Y = enabled).
 */
public class ConfigStore {
	/** loadAll: no config row exists yet (createConfig makes them). */
	static final int ERR_NO_CONFIG = -99;
	
	Context context;
	
	/** The live service's host, the SVRIP a new config holds. */
	public static final String LIVE_HOST = "lbs.server.example";
	
	public String svrIp = "";          // SVRIP
	public String baseUrl = "";        // the service's web base, from SVRIP (AppUtils.buildBaseUrl)
	public short svrPort = 0;          // SVRPORT
	public long minNo = 0;             // MINNO
	public int loginSeq = 0;           // LOGINSEQ
	public String loginId = "";        // LOGINID
	public String imei = "";           // IMEI
	public String countryCd = "";      // COUNTRYCD
	public String autoLogin = "N";     // AUTOLOGIN
	public String agreeYn = "N";       // AGREEYN
	public byte social = 0;            // SOCIAL
	public String groupList = "";      // GROUPLIST
	public int groupSeq = 0;           // GROUPSEQ
	public String useSiren = "Y";      // USESIREN
	public String useTrackAlert = "Y"; // USETRACKALERT
	public byte alimVolType = 1;       // ALIMVOLTYPE
	public String childYn = "N";       // CHILDYN
	public String admIdList = "";      // ADMIDLIST
	public String model = "";          // MODEL
	public long instKey = 0;           // INSTKEY
	public short versionCode = 0;      // MIGDONE
	public String usagePermDate = "";  // USAGEPERMDATE
	public String gcmId = "";          // GCMID
	public String gcmRegYn = "N";      // GCMREGYN
	public String esendYn = "N";       // ESENDYN
	public byte timeout = 30;          // TIMEOUT
	public byte retry = 2;             // RETRY
	public String useGpsYn = "Y";      // USEGPSYN
	public String useKakaoMap = "N";   // USEKAKAOMAP
	public String useKakaoAddr = "N";  // USEKAKAOADDR
	public String foregroundYn = "N";  // FOREGROUNDYN
	public byte payType = 1;           // PAYTYPE
	public String showWizard = "N";    // SHOWWIZARD
	public short noticeId = 0;         // NOTICEID
	public String lastAlertDate = "";  // LASTALERTDATE
	public byte lastActivity = 0;      // LASTACTIVITY
	public byte dispType = 1;          // DISPTYPE
	public byte mapType = 3;           // MAPTYPE
	public short interval = 10;        // INTERVAL
	public String develYn = "N";       // DEVELYN
	public String debugYn = "N";       // DEBUGYN
	public String idSave = "N";        // IDSAVE
	public String loginEmail = "";     // LOGINEMAIL
	public String debugInfo = "";      // DEBUGINFO
	public String showUnit = "N";      // SHOWUNIT
	
	public ConfigStore(Context context) {
		this.context = context;
	}
	
	ConfigDbHelper openHelper() {
		return new ConfigDbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}
	
	/**
	 * Reads every CONFIG row into the fields. Returns the number of rows, -99 when the config was
	 * never created (no INSTKEY row; a row written before, such as GCMID, doesn't count), -1 on a
	 * database error.
	 */
	public int loadAll() {
		int count = 0;
		boolean created = false;
		
		ConfigDbHelper helper = null;
		
		try {
			helper = openHelper();
			Cursor c = helper.getWritableDatabase().query("CONFIG", new String[] {"CNAME", "CVALUE"}, null, null, null, null, null);
			
			try {
				while (c.moveToNext()) {
					setValue(c.getString(0), c.getString(1));
					created |= c.getString(0).equals("INSTKEY");
					count++;
				}
			}
			finally {
				c.close();
			}
		}
		catch (Exception e) {
			return -1;
		}
		finally {
			if (helper != null) helper.close();
		}
		
		return (created ? count : ERR_NO_CONFIG);
	}
	
	/**
	 * Writes the first-run rows. A row that exists already keeps its value (GCMID from FcmService,
	 * SVRIP/SVRPORT from the test-server switch). Returns the number of rows written, or <0 on
	 * failure.
	 */
	public int createConfig() {
		long key = new SecureRandom().nextLong() & Long.MAX_VALUE;
		
		if (key == 0) {
			key = 1;
		}
		
		String[] names = {
			"SVRIP", "SVRPORT", "MINNO", "LOGINSEQ", "LOGINID", "IMEI", "COUNTRYCD", "AUTOLOGIN", "AGREEYN", "SOCIAL",
			"GROUPLIST", "GROUPSEQ", "USESIREN", "USETRACKALERT", "ALIMVOLTYPE", "CHILDYN", "ADMIDLIST", "MODEL", "INSTKEY", "MIGDONE",
			"USAGEPERMDATE", "GCMREGYN", "ESENDYN", "TIMEOUT", "RETRY", "USEGPSYN", "USEKAKAOMAP", "USEKAKAOADDR", "FOREGROUNDYN", "PAYTYPE",
			"SHOWWIZARD", "NOTICEID", "LASTALERTDATE", "LASTACTIVITY", "DISPTYPE", "MAPTYPE", "INTERVAL", "DEVELYN", "DEBUGYN", "IDSAVE",
			"LOGINEMAIL", "DEBUGINFO", "SHOWUNIT", "GCMID"
		};
		String[] values = {
			LIVE_HOST, "9700", "0", "0", "", "", "", "N", "N", "0",
			"", "0", "Y", "Y", "1", "N", "", (Build.MODEL == null ? "" : Build.MODEL), Long.toString(key), "0",
			"", "N", "N", "30", "2", "Y", "N", "N", "N", "1",
			"N", "0", "", "0", "1", "3", "10", "N", "N", "N",
			"", "", "N", ""
		};
		
		List<String> newNames = new ArrayList<String>();
		List<String> newValues = new ArrayList<String>();
		Set<String> existing = new HashSet<String>();
		ConfigDbHelper helper = null;
		
		try {
			helper = openHelper();
			Cursor c = helper.getWritableDatabase().query("CONFIG", new String[] {"CNAME"}, null, null, null, null, null);
			
			while (c.moveToNext()) {
				existing.add(c.getString(0));
			}
			
			c.close();
		}
		catch (Exception e) {
			return -1;
		}
		finally {
			if (helper != null) helper.close();
		}
		
		for (int i = 0; i < names.length; i++) {
			if (!existing.contains(names[i])) {
				newNames.add(names[i]);
				newValues.add(values[i]);
			}
		}
		
		long rows = upsertRows(newNames.toArray(new String[0]), newValues.toArray(new String[0]));
		return (rows <= 0 ? -1 : (int)rows);
	}
	
	String readValue(String name) {
		ConfigDbHelper helper = null;
		
		try {
			helper = openHelper();
			Cursor c = helper.getWritableDatabase().query("CONFIG", new String[] {"CVALUE"}, "CNAME = ?", new String[] {name}, null, null, null);
			
			try {
				return (c.moveToFirst() ? c.getString(0) : null);
			}
			finally {
				c.close();
			}
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (helper != null) helper.close();
		}
	}
	
	/**
	 * Saves each name/value pair: UPDATE, then INSERT when no row had that name. Returns the
	 * number of rows written, or -1 on failure. The fields are not changed.
	 */
	public long upsertRows(String[] names, String[] values) {
		if (names == null || values == null || names.length != values.length) {
			return -1;
		}
		
		long count = 0;
		ConfigDbHelper helper = null;
		
		try {
			helper = openHelper();
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			
			try {
				for (int i = 0; i < names.length; i++) {
					ContentValues cv = new ContentValues();
					cv.put("CVALUE", values[i] == null ? "" : values[i]);
					
					if (db.update("CONFIG", cv, "CNAME = ?", new String[] {names[i]}) == 0) {
						cv.put("CNAME", names[i]);
						
						if (db.insert("CONFIG", null, cv) < 0) {
							return -1;
						}
					}
					
					count++;
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch (Exception e) {
			return -1;
		}
		finally {
			if (helper != null) helper.close();
		}
		
		return count;
	}
	
	/** True when an enabled admin entry has this id; null means any enabled entry. */
	public boolean hasEnabledEntry(String id) {
		for (String[] e : entries()) {
			if (e[2].equals("Y") && (id == null || e[0].equals(id))) {
				return true;
			}
		}
		
		return false;
	}
	
	/** The ids of the enabled admin entries. */
	public int[] getEnabledIds() {
		List<Integer> ids = new ArrayList<>();
		
		for (String[] e : entries()) {
			if (e[2].equals("Y")) {
				try {
					ids.add(Integer.parseInt(e[0]));
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		
		int[] result = new int[ids.size()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		
		return result;
	}
	
	/**
	 * Turns every admin entry off and saves ADMIDLIST. The reason (the logout type) is not
	 * stored.
	 */
	public void deactivateEntries(String reason) {
		List<String[]> list = entries();
		
		for (String[] e : list) {
			e[2] = "N";
		}
		
		saveEntries(list);
	}
	
	/** Sets admIdList to the entries ({id, min, Y|N}) and saves ADMIDLIST. */
	void saveEntries(List<String[]> list) {
		StringBuilder sb = new StringBuilder();
		
		for (String[] e : list) {
			sb.append(sb.length() > 0 ? ";" : "").append(String.join(":", e));
		}
		
		admIdList = sb.toString();
		upsertRows(new String[] {"ADMIDLIST"}, new String[] {admIdList});
	}
	
	/** The entries of admIdList as {id, min, Y|N}. */
	List<String[]> entries() {
		List<String[]> list = new ArrayList<>();
		
		if (admIdList == null) {
			return list;
		}
		
		for (String item : admIdList.split(";")) {
			String[] parts = item.trim().split(":", -1);
			
			if (parts.length < 3 || parts[0].length() == 0) {
				continue;
			}
			
			list.add(new String[] {parts[0], parts[1], parts[2].equalsIgnoreCase("Y") ? "Y" : "N"});
		}
		
		return list;
	}
	
	void setValue(String name, String value) {
		if (name == null) {
			return;
		}
		
		String v = (value == null ? "" : value);
		
		switch (name) {
			case "SVRIP":         svrIp = v; baseUrl = AppUtils.buildBaseUrl(v, ""); break;
			case "SVRPORT":       svrPort = toShort(v, svrPort); break;
			case "MINNO":         minNo = toLong(v, minNo); break;
			case "LOGINSEQ":      loginSeq = toInt(v, loginSeq); break;
			case "LOGINID":       loginId = v; break;
			case "IMEI":          imei = v; break;
			case "COUNTRYCD":     countryCd = v; break;
			case "AUTOLOGIN":     autoLogin = v; break;
			case "AGREEYN":       agreeYn = v; break;
			case "SOCIAL":        social = toByte(v, social); break;
			case "GROUPLIST":     groupList = v; break;
			case "GROUPSEQ":      groupSeq = toInt(v, groupSeq); break;
			case "USESIREN":      useSiren = v; break;
			case "USETRACKALERT": useTrackAlert = v; break;
			case "ALIMVOLTYPE":   alimVolType = toByte(v, alimVolType); break;
			case "CHILDYN":       childYn = v; break;
			case "ADMIDLIST":     admIdList = v; break;
			case "MODEL":         model = v; break;
			case "INSTKEY":       instKey = toLong(v, instKey); break;
			case "MIGDONE":       versionCode = toShort(v, versionCode); break;
			case "USAGEPERMDATE": usagePermDate = v; break;
			case "GCMID":         gcmId = v; break;
			case "GCMREGYN":      gcmRegYn = v; break;
			case "ESENDYN":       esendYn = v; break;
			case "TIMEOUT":       timeout = toByte(v, timeout); break;
			case "RETRY":         retry = toByte(v, retry); break;
			case "USEGPSYN":      useGpsYn = v; break;
			case "USEKAKAOMAP":   useKakaoMap = v; break;
			case "USEKAKAOADDR":  useKakaoAddr = v; break;
			case "FOREGROUNDYN":  foregroundYn = v; break;
			case "PAYTYPE":       payType = toByte(v, payType); break;
			case "SHOWWIZARD":    showWizard = v; break;
			case "NOTICEID":      noticeId = toShort(v, noticeId); break;
			case "LASTALERTDATE": lastAlertDate = v; break;
			case "LASTACTIVITY":  lastActivity = toByte(v, lastActivity); break;
			case "DISPTYPE":      dispType = toByte(v, dispType); break;
			case "MAPTYPE":       mapType = toByte(v, mapType); break;
			case "INTERVAL":      interval = toShort(v, interval); break;
			case "DEVELYN":       develYn = v; break;
			case "DEBUGYN":       debugYn = v; break;
			case "IDSAVE":        idSave = v; break;
			case "LOGINEMAIL":    loginEmail = v; break;
			case "DEBUGINFO":     debugInfo = v; break;
			case "SHOWUNIT":      showUnit = v; break;
			default: break;
		}
	}
	
	static long toLong(String v, long def) {
		try { return Long.parseLong(v.trim()); } catch (Exception e) { return def; }
	}
	
	static int toInt(String v, int def) {
		try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; }
	}
	
	static short toShort(String v, short def) {
		try { return Short.parseShort(v.trim()); } catch (Exception e) { return def; }
	}
	
	static byte toByte(String v, byte def) {
		try { return Byte.parseByte(v.trim()); } catch (Exception e) { return def; }
	}
}
