package com.melbetro.gnali;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application. Holds the process-wide crash handler that every screen installs, the app log
 * and the login flag.
 *
 * The log is one file per day, {@code <externalFilesDir>/Logs/yyyyMMdd.log}, so the names sort
 * by date (DevelLogActivity lists them newest first).
 */
public class GNaliApplication extends Application {
	static final String TAG = "GNali";
	
	/** Set by LoginPopActivity after a successful login. */
	public boolean isLoggedIn = false;
	
	/** The platform's default handler from before ours, to which every crash is handed on. */
	Thread.UncaughtExceptionHandler previousHandler = null;
	
	/** Logs the throwable through writeLog, then hands it on to the previous default handler. */
	public Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			writeLog("[CRASH]" + thread.getName() + ":" + sw);
			
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}
	
	/**
	 * Appends one timestamped line to today's log file. Safe on any thread; never throws.
	 */
	public void writeLog(String msg) {
		try {
			File base = getExternalFilesDir(null);
			
			if (base == null) {
				base = getFilesDir();
			}
			
			File dir = new File(base, "Logs");
			
			if (!dir.exists() && !dir.mkdirs()) {
				return;
			}
			
			Date now = new Date();
			String fileName = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log";
			String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n";
			
			synchronized (GNaliApplication.class) {
				Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true), StandardCharsets.UTF_8);
				
				try {
					w.write(line);
				}
				finally {
					w.close();
				}
			}
		}
		catch (Throwable e) {
			try { Log.w(TAG, "writeLog failed: " + e); } catch (Throwable e1) {  }
		}
	}
}
