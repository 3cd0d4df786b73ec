package app.attributes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.melbetro.gnali.AppUtils;
import com.melbetro.gnali.ConfigStore;

/**
 * What every request needs from the app and the device: the version, the language, the network,
 * the packet key, and the builders of the common request header.
 *
 * Binary requests have a 50-byte header that makeHeader fills after the caller has written the
 * body from offset 50:
 * <pre>
 *  0-1  total size (unsigned, includes itself)
 *  2    flags (0x01 encrypted, 0x08 query-string body)
 *  3-4  checksum (filled by SocketTask)
 *  9-10 TR code
 * 11-25 IMEI (15 bytes, zero padded)
 * 26-33 MIN (long)
 * 34-35 app version code (never 0)
 * 41-42 country code (2 bytes)
 * 49    reply type (0 in requests; 'E'/'I' in replies)
 * </pre>
 */
public class PacketManager {
	/** Key for AppUtils.encryptPacket/decryptPacket (16 bytes). */
	public final byte[] cipherKey = {
		(byte)0x47, (byte)0x4E, (byte)0x61, (byte)0x6C, (byte)0x69, (byte)0x2D, (byte)0x50, (byte)0x6B,
		(byte)0x74, (byte)0x4B, (byte)0x65, (byte)0x79, (byte)0x2D, (byte)0x30, (byte)0x30, (byte)0x31
	};
	
	/** The web server's port; the second argument of the web-URL builders. */
	public String webPort = AppUtils.DEFAULT_WEB_PORT;
	
	public short appVersion = 1;
	public int majorVersion = 1;
	public int minorVersion = 0;
	public String versionName = "";
	/** Shown after versionName (SeeMoreActivity); empty for a store build. */
	public String versionSuffix = "";
	/** "s" hides the Naver/Kakao logins. */
	public String buildType = "g";
	/** "g" = Google Play. */
	public String storeType = "g";
	/** Lower-case ISO language of the device, e.g. "ko". */
	public String language = "";
	public String telecomName = "";
	public int networkType = -1;
	/** The runtime permissions that the "basic" row of PermActivity asks for. */
	public List<String> permissionList = new ArrayList<>();
	
	Context context;
	
	public PacketManager(Context context) {
		this.context = context;
		language = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
		
		permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
		}
	}
	
	/**
	 * Reads the package version, the language and the network into the fields. Returns 1, or -1
	 * when the package information cannot be read.
	 */
	public int load() {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int code = (int)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
			appVersion = (short)(code > 0 ? code : 1);
			versionName = (pi.versionName == null ? "" : pi.versionName);
			
			String[] parts = versionName.split("\\.");
			majorVersion = parseInt(parts.length > 0 ? parts[0] : "", 1);
			minorVersion = parseInt(parts.length > 1 ? parts[1] : "", 0);
		}
		catch (Exception e) {
			return -1;
		}
		
		language = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
		
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String name = (tm == null ? null : tm.getNetworkOperatorName());
			telecomName = (name == null ? "" : name);
		}
		catch (Exception e) {
			telecomName = "";
		}
		
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = (cm == null ? null : cm.getActiveNetworkInfo());
			networkType = (ni == null ? -1 : ni.getType());
		}
		catch (Exception e) {
			networkType = -1;
		}
		
		return 1;
	}
	
	/**
	 * Fills bytes 0-49 of a binary request whose body is already in place from offset 50. Bytes
	 * 3-4 (checksum) are left to SocketTask. Nothing is sent.
	 */
	public void makeHeader(ConfigStore cfg, byte[] buf, short totalLen, short trCode, byte flag) {
		ByteBuffer bb = ByteBuffer.wrap(buf);
		
		bb.putShort(0, totalLen);
		bb.put(2, flag);
		bb.putShort(9, trCode);
		putFixed(buf, 11, 15, cfg.imei);
		bb.putLong(26, cfg.minNo);
		bb.putShort(34, appVersion != 0 ? appVersion : 1);
		putFixed(buf, 41, 2, cfg.countryCd);
		buf[49] = 0;
	}
	
	/**
	 * Appends the common fields of a query-string request, with no trailing '&'.
	 */
	public void buildCommonParams(ConfigStore cfg, StringBuilder out, short trCode, byte flag) {
		out.append("TRCODE=").append(trCode);
		out.append("&MINNO=").append(cfg.minNo);
		out.append("&IMEI=").append(cfg.imei);
		out.append("&LOGINSEQ=").append(cfg.loginSeq);
		out.append("&COUNTRYCD=").append(cfg.countryCd);
		out.append("&APPVER=").append(appVersion);
	}
	
	/** Writes value's ASCII bytes into buf[offset..offset+len), zero padded and cut at len. */
	public static void putFixed(byte[] buf, int offset, int len, String value) {
		for (int i = 0; i < len; i++) {
			buf[offset + i] = 0;
		}
		
		if (value == null) {
			return;
		}
		
		byte[] b = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, buf, offset, Math.min(len, b.length));
	}
	
	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
		}
		catch (Exception e) {
			return def;
		}
	}
}
