package com.melbetro.gnali;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's configuration database: one table CONFIG of name/value rows (CNAME, CVALUE).
 * ConfigStore reads and writes it; FcmService writes the push token rows directly.
 */
public class ConfigDbHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "gnali.db";
	static final int DB_VERSION = 1;
	
	public ConfigDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS CONFIG (CNAME TEXT PRIMARY KEY, CVALUE TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
