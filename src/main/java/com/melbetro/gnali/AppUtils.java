package com.melbetro.gnali;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

/**
 * The app's static helpers: screen start-up, the app log, server messages, web addresses, phone
 * numbers, input checks, the packet helpers (SocketTask's, sending a request, showing its
 * failure), and the device state probes of the permission and report-setting screens.
 *
 * The probes return a byte: 1 = fine, 2 = the user has to act (except where a probe says
 * otherwise; the battery saver and background data probes keep the meaning their screens read).
 */
public class AppUtils {
	static final String TAG = "GNali";
	
	/** The web server's port when a caller gives none. */
	public static final String DEFAULT_WEB_PORT = "19780";
	
	/** Installer packages of ONE store (and the stores it merged). */
	static final String[] ONE_STORE_INSTALLERS = {
		"com.skt.skaf.A000Z00040", "com.kt.olleh.storefront", "com.kt.olleh.istore", "com.lguplus.appstore", "android.lgt.appstore"
	};
	
	static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9]{4,20}$");
	static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[0-9]{9,15}$");
	static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	
	/** The reason of the last failed calcChecksum/encryptPacket/decryptPacket, "" if none. */
	public static String lastError = "";
	
	// //////////////////////////////////////////////////
	// START-UP
	
	/**
	 * Called by every screen before super.onCreate. Loads AsyncTask on the calling (main) thread,
	 * so its handler belongs to the main looper; a class is initialised only once.
	 */
	public static void init() {
		try {
			Class.forName("android.os.AsyncTask", true, AppUtils.class.getClassLoader());
		}
		catch (Throwable e) {
			Log.w(TAG, "AsyncTask init: " + e);
		}
	}
	
	// //////////////////////////////////////////////////
	// APP LOG
	
	/** Writes one line to the app log (GNaliApplication.writeLog), or to logcat without it. */
	static void writeAppLog(Context ctx, String line) {
		try {
			Context app = (ctx == null ? null : ctx.getApplicationContext());
			
			if (app instanceof GNaliApplication) {
				((GNaliApplication)app).writeLog(line);
				return;
			}
		}
		catch (Throwable e) {
			// falls through to logcat
		}
		
		Log.i(TAG, line);
	}
	
	/**
	 * Records an error or warning report in the app log: the message ("[E]"/"[W]" + class +
	 * text) and its detail (a stack trace or "").
	 */
	public static void log(Context ctx, String message, String detail) {
		writeAppLog(ctx, "[REPORT]" + (message == null ? "" : message)
				+ (detail == null || detail.length() == 0 ? "" : " " + detail));
	}
	
	/** The stack trace as text, one frame a line. */
	public static String stackTraceToString(StackTraceElement[] trace) {
		if (trace == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (StackTraceElement e : trace) {
			sb.append("\n\tat ").append(e);
		}
		
		return sb.toString();
	}
	
	/**
	 * Records an app event (1 = first config, 2 = usage permission, 5 = report settings shown) in
	 * the app log. The server has no packet for events.
	 */
	public static void sendAppEvent(Context ctx, long instKey, byte event, String extra) {
		writeAppLog(ctx, "[EVENT] INSTKEY[" + instKey + "] EVENT[" + event + "]" + (extra == null || extra.length() == 0 ? "" : " " + extra));
	}
	
	/**
	 * Called when a screen stops. The app log is written line by line and closed each time, so
	 * nothing is pending; with debugging on ("Y") the stop is recorded.
	 */
	public static void flushLog(Context ctx, String debug) {
		if ("Y".equals(debug)) {
			writeAppLog(ctx, "[FLUSH] " + (ctx == null ? "" : ctx.getClass().getSimpleName()) + " stopped");
		}
	}
	
	// //////////////////////////////////////////////////
	// MESSAGES AND TEXT
	
	/**
	 * Shows a server information ('I') message in a message dialog with one OK button. The flag
	 * says whether back or a touch outside may close it.
	 */
	public static void showMessage(Context ctx, String text, boolean cancelable) {
		if (ctx == null || (ctx instanceof Activity && ((Activity)ctx).isFinishing())) {
			return;
		}
		
		final MessageDialog dialog = new MessageDialog(ctx);
		dialog.setTitle(appName(ctx));
		dialog.setMessage(text == null ? "" : text);
		dialog.setPositiveButton(ctx.getString(android.R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	static String appName(Context ctx) {
		try {
			return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/** HTML text as styled text. */
	public static CharSequence fromHtml(String html) {
		if (html == null) {
			return "";
		}
		
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	}
	
	/** A string resource as styled text; markup kept as plain text is read as HTML. */
	public static CharSequence loadText(Context ctx, int resId) {
		CharSequence text = ctx.getText(resId);
		
		if (!(text instanceof Spanned) && text.toString().indexOf('<') >= 0) {
			return fromHtml(text.toString());
		}
		
		return text;
	}
	
	// //////////////////////////////////////////////////
	// WEB
	
	/** "http://host:port"; the web port 19780 when port is null, empty or not a number. */
	public static String buildBaseUrl(String host, String port) {
		String p = (port == null ? "" : port.trim());
		
		if (p.length() == 0 || !p.matches("[0-9]{1,5}")) {
			p = DEFAULT_WEB_PORT;
		}
		
		return "http://" + (host == null ? "" : host.trim()) + ":" + p;
	}
	
	/** The base address of the pages in one language: base + "/" + lang. */
	public static String localizeUrl(String base, String lang) {
		return base + "/" + lang;
	}
	
	/** Opens the address in the browser. */
	public static void openUrl(Context ctx, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			if (!(ctx instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			ctx.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			writeAppLog(ctx, "[W][AppUtils] openUrl: no browser for " + url);
		}
	}
	
	/**
	 * Opens the payment screen (GoogleBillActivity) for the target phone, with extras IMEI
	 * (String) and MIN (long).
	 */
	public static void openPayment(Context ctx, byte payType, String myImei, long myMin, String tgtImei, long tgtMin, String countryCd, String svrIp, String lang) {
		writeAppLog(ctx, "[PAY] PAYTYPE[" + payType + "] MIN[" + myMin + "] TARGET[" + tgtMin + "] COUNTRY[" + countryCd + "] LANG[" + lang + "]");
		
		Intent intent = new Intent(ctx, GoogleBillActivity.class);
		intent.putExtra("IMEI", tgtImei == null ? "" : tgtImei);
		intent.putExtra("MIN", tgtMin);
		
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		ctx.startActivity(intent);
	}
	
	// //////////////////////////////////////////////////
	// PHONE NUMBERS
	
	/**
	 * A stored number (international digits, e.g. 821012345678) for display in the country
	 * countryCd (ISO code): national form for a number of that country ("010-1234-5678" for
	 * 821012345678 in "kr"), international form otherwise. Without separators the national digits are returned ("01012345678"), which
	 * formatMinNo turns back into the stored number.
	 */
	public static String formatPhoneNumber(Context ctx, String countryCd, long number, boolean separators) {
		if (number <= 0) {
			return "";
		}
		
		String iso = (countryCd == null || countryCd.trim().length() == 0 ? "ZZ" : countryCd.trim().toUpperCase(Locale.ROOT));
		String text = null;
		
		try {
			text = PhoneNumberUtils.formatNumber("+" + number, iso);
		}
		catch (Exception e) {
			text = null;
		}
		
		if (text == null || text.length() == 0) {
			return Long.toString(number);
		}
		
		if (text.startsWith("+")) {
			// "+1 650-253-0000": the digits after the country code, shown in the country's
			// national form when the number belongs to countryCd
			int i = 1;
			
			while (i < text.length() && Character.isDigit(text.charAt(i))) {
				i++;
			}
			
			String nsn = text.substring(i).replaceAll("[^0-9]", "");
			String national = null;
			
			try {
				if (("+" + number).equals(PhoneNumberUtils.formatNumberToE164(nsn, iso))) {
					national = PhoneNumberUtils.formatNumber(nsn, iso);
				}
			}
			catch (Exception e) {
				national = null;
			}
			
			if (national == null || national.length() == 0) {
				return (separators ? text : nsn);
			}
			
			text = national;
		}
		
		return (separators ? text : text.replaceAll("[^0-9]", ""));
	}
	
	/**
	 * A typed number as international digits: "010 1234 5678" with dial code "82" gives
	 * "821012345678". A number typed with "+" is taken as international already.
	 */
	public static String formatMinNo(String typed, String dialCode) {
		if (typed == null) {
			return "";
		}
		
		String t = typed.trim();
		String digits = t.replaceAll("[^0-9]", "");
		
		if (t.startsWith("+") || dialCode == null || dialCode.trim().length() == 0) {
			return digits;
		}
		
		digits = digits.replaceFirst("^0+", "");
		
		return dialCode.trim().replaceAll("[^0-9]", "") + digits;
	}
	
	// //////////////////////////////////////////////////
	// INPUT CHECKS: "" = fine, otherwise the message to show
	
	public static String checkId(String id, Context ctx) {
		if (id == null || id.length() == 0) {
			return ctx.getString(R.string.comm_alert_id_input);
		}
		
		if (!ID_PATTERN.matcher(id).matches()) {
			return ctx.getString(R.string.comm_alert_id_rule);
		}
		
		return "";
	}
	
	public static String checkPassword(String pw, Context ctx) {
		if (pw == null || pw.length() == 0) {
			return ctx.getString(R.string.comm_alert_pw_input);
		}
		
		if (pw.length() < 6 || pw.length() > 20) {
			return ctx.getString(R.string.comm_alert_pw_rule);
		}
		
		return "";
	}
	
	/** 9 to 15 digits; spaces and hyphens are ignored, a leading "+" is allowed. */
	public static String checkPhoneNumber(String phone, Context ctx) {
		if (phone == null || phone.trim().length() == 0) {
			return ctx.getString(R.string.comm_alert_phone_input);
		}
		
		if (!PHONE_PATTERN.matcher(phone.trim().replaceAll("[\\s-]", "")).matches()) {
			return ctx.getString(R.string.comm_alert_phone_rule);
		}
		
		return "";
	}
	
	public static String checkEmail(String email, Context ctx) {
		if (email == null || email.length() == 0) {
			return ctx.getString(R.string.comm_alert_email_input);
		}
		
		if (!EMAIL_PATTERN.matcher(email).matches()) {
			return ctx.getString(R.string.comm_alert_email_rule);
		}
		
		return "";
	}
	
	/** An account's ID as it is kept: a typed ID, or a social account's sign-in e-mail. */
	public static String validateId(String id, Context ctx) {
		return id != null && EMAIL_PATTERN.matcher(id).matches() ? "" : checkId(id, ctx);
	}
	
	/** checkId, showing the message as a toast. */
	public static boolean isValidLoginId(String id, Context ctx) {
		return toastIfError(ctx, checkId(id == null ? null : id.trim(), ctx));
	}
	
	/** checkPassword, showing the message as a toast. */
	public static boolean isValidLoginPw(String pw, Context ctx) {
		return toastIfError(ctx, checkPassword(pw, ctx));
	}
	
	static boolean toastIfError(Context ctx, String err) {
		if (err.length() == 0) {
			return true;
		}
		
		Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	// //////////////////////////////////////////////////
	// PACKETS
	
	/** Sum of the unsigned bytes buf[from..len). */
	public static int calcChecksum(byte[] buf, int len, int from) {
		int sum = 0;
		int end = Math.min(len, buf == null ? 0 : buf.length);
		
		for (int i = Math.max(from, 0); i < end; i++) {
			sum += (buf[i] & 0xFF);
		}
		
		return sum;
	}
	
	/**
	 * Encrypts the body src[5..len) with AES/ECB/PKCS5Padding into dst[5..]. dst[0..1] = total
	 * size (big-endian), dst[2] = flags | 0x01, dst[3..4] = 0. Returns the total size, or < 0 with
	 * lastError set.
	 */
	public static int encryptPacket(byte[] src, int len, byte[] dst, byte[] key) {
		return crypt(Cipher.ENCRYPT_MODE, src, len, dst, key);
	}
	
	/**
	 * The inverse of encryptPacket: dst[5..] = plain body, dst[0..1] = 5 + its length, dst[2] =
	 * flags without 0x01, dst[3..4] = 0. Returns the total size, or < 0 with lastError set.
	 */
	public static int decryptPacket(byte[] src, int len, byte[] dst, byte[] key) {
		return crypt(Cipher.DECRYPT_MODE, src, len, dst, key);
	}
	
	static int crypt(int mode, byte[] src, int len, byte[] dst, byte[] key) {
		if (src == null || dst == null || len < 5 || len > src.length) {
			lastError = "bad packet (len " + len + ")";
			return -1;
		}
		
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			lastError = "bad key";
			return -2;
		}
		
		if (mode == Cipher.DECRYPT_MODE && (len - 5) % 16 != 0) {
			lastError = "cipher length " + (len - 5) + " is not a multiple of 16";
			return -1;
		}
		
		byte[] body;
		
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			body = cipher.doFinal(src, 5, len - 5);
		}
		catch (Exception e) {
			lastError = e.toString();
			return -3;
		}
		
		int total = 5 + body.length;
		
		if (total > 0xFFFF) {
			lastError = "packet too long (" + total + ")";
			return -4;
		}
		
		if (dst.length < total) {
			lastError = "output buffer too small (" + dst.length + " < " + total + ")";
			return -5;
		}
		
		dst[0] = (byte)(total >> 8);
		dst[1] = (byte)total;
		dst[2] = (byte)(mode == Cipher.ENCRYPT_MODE ? (src[2] | 0x01) : (src[2] & ~0x01));
		dst[3] = 0;
		dst[4] = 0;
		System.arraycopy(body, 0, dst, 5, body.length);
		lastError = "";
		
		return total;
	}
	
	/** Fills the header of a binary request and sends it (with the wait dialog when c is a screen). */
	static void send(Context c, PacketListener l, ConfigStore config, PacketManager pm, byte[] packet, int trCode) {
		pm.makeHeader(config, packet, (short) packet.length, (short) trCode, (byte) 0);
		new SocketTask(c, l, c instanceof Activity, config, pm, packet, config.minNo, false).execute();
	}
	
	/** Shows a failed exchange (rc < 0) or an 'E'/'I' reply; true when there is no normal reply. */
	static boolean failed(Context c, int rc, byte[] packet, String errMsg) {
		String text = null;
		if (rc < 0) text = c.getString(R.string.comm_err_comm_normal) + "\n[ERR(" + rc + ") " + errMsg + "]";
		else if (packet[49] == 'E' || packet[49] == 'I') text = new String(packet, 54, ByteBuffer.wrap(packet).getShort(52)).trim();
		if (text != null) Toast.makeText(c, text, Toast.LENGTH_LONG).show();
		return text != null;
	}
	
	/** The live packet server's host name: the config's live host. */
	public static String getServerIp(long sessionId) {
		return ConfigStore.LIVE_HOST;
	}
	
	/** The value of key in "k1=v1&k2=v2", "" when it is missing. */
	public static String getParam(String key, String query) {
		if (key == null || query == null) {
			return "";
		}
		
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = (eq < 0 ? pair : pair.substring(0, eq)).trim();
			
			if (k.equals(key)) {
				return (eq < 0 ? "" : pair.substring(eq + 1)).replace("\0", "").trim();
			}
		}
		
		return "";
	}
	
	/** The byte as 0..255. */
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}
	
	/** Epoch seconds as local "yyyyMMddHHmmss". */
	public static String timeToString(long epochSeconds) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(epochSeconds * 1000L));
	}
	
	/**
	 * A service period "from ~ to" for display: each side given as yyyyMMdd[HHmm[ss]] becomes
	 * "yyyy.MM.dd[ HH:mm]"; other text is kept.
	 */
	public static CharSequence formatPeriod(String period) {
		if (period == null) {
			return "";
		}
		
		String[] parts = period.split("~", -1);
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(" ~ ");
			}
			
			String p = parts[i].trim();
			
			if (p.matches("[0-9]{8}([0-9]{4}([0-9]{2})?)?")) {
				sb.append(p, 0, 4).append('.').append(p, 4, 6).append('.').append(p, 6, 8);
				
				if (p.length() >= 12) {
					sb.append(' ').append(p, 8, 10).append(':').append(p, 10, 12);
				}
			}
			else {
				sb.append(p);
			}
		}
		
		return sb.toString();
	}
	
	/** SHA-256 of the IMEI, lower-case hex. */
	public static String toHashedId(String imei) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((imei == null ? "" : imei).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			
			return sb.toString();
		}
		catch (Exception e) {
			return "";
		}
	}
	
	// //////////////////////////////////////////////////
	// DEVICE STATE PROBES
	
	static boolean granted(Context ctx, String permission) {
		return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/** 1 when every permission of the "basic" list is granted, else 2. */
	public static byte getBasicState(Context ctx, PacketManager pm) {
		for (String p : pm.permissionList) {
			if (!granted(ctx, p)) {
				return 2;
			}
		}
		
		return 1;
	}
	
	/** 1 when the app may post notifications, else 2. */
	public static byte getNotiState(Context ctx) {
		try {
			NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
				return 2;
			}
			
			return (byte)(nm == null || nm.areNotificationsEnabled() ? 1 : 2);
		}
		catch (Exception e) {
			return 2;
		}
	}
	
	/** 1 when the app is exempt from battery optimisation, else 2. */
	public static byte getBattState(Context ctx) {
		try {
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			return (byte)(pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()) ? 1 : 2);
		}
		catch (Exception e) {
			return 2;
		}
	}
	
	/** 1 when the app may draw over other apps, else 2. */
	public static byte getPopupState(Context ctx) {
		return (byte)(Settings.canDrawOverlays(ctx) ? 1 : 2);
	}
	
	/** The enabled location providers, comma separated (e.g. "gps,network"). */
	public static String getEnabledProviders(Context ctx) {
		try {
			LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			
			if (lm == null) {
				return "";
			}
			
			return String.join(",", lm.getProviders(true));
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/** Battery saver: 1 = on (the user should turn it off), 2 = off. */
	public static byte getBatterySaverState(Context ctx) {
		try {
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			return (byte)(pm != null && pm.isPowerSaveMode() ? 1 : 2);
		}
		catch (Exception e) {
			return 2;
		}
	}
	
	/** Background data: 1 = restricted for this app (the user should allow it), 2 = allowed. */
	public static byte getBackgroundDataState(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			return (byte)(cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED ? 1 : 2);
		}
		catch (Exception e) {
			return 2;
		}
	}
	
	/** 1 when background location is granted (or not needed before API 29), else 2. */
	public static byte getBackgroundLocationPermState(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return 1;
		}
		
		return (byte)(granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? 1 : 2);
	}
	
	/** 1 when the app is exempt from hibernation (or the system has none), else 2. */
	public static byte getHibernationState(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return 1;
		}
		
		try {
			return (byte)(ctx.getPackageManager().isAutoRevokeWhitelisted() ? 1 : 2);
		}
		catch (Exception e) {
			return 1;
		}
	}
	
	/** A device the app does not run on: one that does not say what it is (no fingerprint, model or device name), since the service tells phones apart by them. */
	public static boolean isUnsupportedDevice() {
		for (String field : new String[] {Build.FINGERPRINT, Build.MODEL, Build.DEVICE}) {
			if (field == null || field.length() == 0 || field.equals(Build.UNKNOWN)) {
				return true;
			}
		}
		return false;
	}
	
	// //////////////////////////////////////////////////
	// APP
	
	/**
	 * Brings stored data from fromVersion up to this app version and returns the version reached
	 * (the package versionCode). No version has anything to migrate yet.
	 */
	public static int runMigration(Context ctx, short fromVersion, boolean log) {
		int current = fromVersion;
		
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			current = (int)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
		}
		catch (Exception e) {
			return fromVersion;
		}
		
		if (log && current > fromVersion) {
			writeAppLog(ctx, "[MIGRATION] " + fromVersion + " -> " + current);
		}
		
		return current;
	}
	
	/** "o" when ONE store installed the app, else "g" (Google Play). */
	public static String getStoreType(Context ctx) {
		String installer = null;
		
		try {
			PackageManager pm = ctx.getPackageManager();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
			}
			else {
				installer = pm.getInstallerPackageName(ctx.getPackageName());
			}
		}
		catch (Exception e) {
			installer = null;
		}
		
		if (installer != null) {
			for (String s : ONE_STORE_INSTALLERS) {
				if (s.equals(installer)) {
					return "o";
				}
			}
			
			if (installer.toLowerCase(Locale.ROOT).contains("onestore")) {
				return "o";
			}
		}
		
		return "g";
	}
	
	// //////////////////////////////////////////////////
	// LOCATION
	
	/** The newest last-known location of the enabled providers, or null. */
	public static Location getLastKnownLocation(Context ctx) {
		if (!granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return null;
		}
		
		Location best = null;
		
		try {
			LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = (lm == null ? null : lm.getProviders(true));
			
			if (providers == null) {
				return null;
			}
			
			for (String p : providers) {
				Location l = lm.getLastKnownLocation(p);
				
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		}
		catch (SecurityException e) {
			return null;
		}
		
		return best;
	}
	
	/** Whether the point lies in Korea (longitude 124-132, latitude 33-39). */
	public static boolean isInKorea(double lon, double lat) {
		return lon >= 124.0 && lon <= 132.0 && lat >= 33.0 && lat <= 39.0;
	}
	
	// //////////////////////////////////////////////////
	// FILES
	
	/**
	 * A readable file path for a picked uri: the file itself for file uris and media with a
	 * readable path, otherwise a copy in the cache folder. "" when it cannot be read.
	 */
	public static String getPathFromUri(Context ctx, Uri uri) {
		if (uri == null) {
			return "";
		}
		
		String scheme = uri.getScheme();
		
		if (scheme == null || "file".equals(scheme)) {
			return uri.getPath() == null ? "" : uri.getPath();
		}
		
		String name = null;
		
		try (Cursor c = ctx.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int di = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				String data = (di >= 0 ? c.getString(di) : null);
				name = (ni >= 0 ? c.getString(ni) : null);
				
				if (data != null && data.length() > 0 && new File(data).canRead()) {
					return data;
				}
			}
		}
		catch (Exception e) {
			// no usable columns: copy below
		}
		
		if (name == null || name.length() == 0) {
			name = uri.getLastPathSegment();
		}
		
		name = (name == null || name.length() == 0 ? "picked" : getFileName(name)).replaceAll("[^A-Za-z0-9._-]", "_");
		
		File dir = new File(ctx.getCacheDir(), "picked");
		
		if (!dir.exists() && !dir.mkdirs()) {
			return "";
		}
		
		File out = new File(dir, name);
		
		try (InputStream in = ctx.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
			if (in == null) {
				return "";
			}
			
			copy(in, os);
		}
		catch (Exception e) {
			out.delete();
			return "";
		}
		
		return out.getAbsolutePath();
	}
	
	/** Copies the rest of in to out. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
	
	/** The part of the path after the last '/', "" for null. */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	// //////////////////////////////////////////////////
	// DISPLAY METRICS
	
	/** A system dimension ("status_bar_height", "navigation_bar_height") in px, 0 if unknown. */
	public static int getSystemDimension(Context ctx, String name) {
		Resources res = ctx.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		
		return (id > 0 ? res.getDimensionPixelSize(id) : 0);
	}
	
	/** The theme's action bar height in px. */
	public static int getActionBarHeight(Context ctx) {
		TypedValue tv = new TypedValue();
		
		if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
		}
		
		return 0;
	}
	
	/** The navigation bar's thickness: its height in portrait, its width in landscape. */
	public static int getNavigationBarHeight(Context ctx) {
		boolean portrait = ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		
		return getSystemDimension(ctx, portrait || isTablet(ctx) ? "navigation_bar_height" : "navigation_bar_width");
	}
	
	/** The height the on-screen navigation bar takes from the activity's display. */
	@SuppressWarnings("deprecation")
	public static int getSoftNavigationBarHeight(Activity activity) {
		DisplayMetrics usable = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		
		return Math.max(0, real.heightPixels - usable.heightPixels);
	}
	
	/** Whether the screen is large or extra large. */
	public static boolean isTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
