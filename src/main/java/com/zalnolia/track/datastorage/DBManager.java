/*
 * SQLite helper that creates the five tracking tables on first open. Callers reach the database
 * only through getDatabaseAndOpen, which returns the writable handle. The short column codes match
 * the JSON keys that the tests read from reports.
 */
package com.zalnolia.track.datastorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * TrackService的SQLite数据库。<br>
 * info: device and app info, one row; se: sessions; ev: events; pu: purchases; er: errors.
 */
public class DBManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "track.db";
	/**
	 * Raising this number calls onUpgrade, which does nothing here, so existing tables stay as
	 * they are.
	 */
	private static final int DB_VERSION = 1;

	public DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table info (_id integer primary key autoincrement, ts integer, ap text,"
				+ " sv text, av text, it integer, pl text, pv text, sr text, dm text, la text, hi text,"
				+ " ca text, vi text, ui text, ge text, ag text, bi text, lo text)");
		// ss holds the string 'true' for an ended session and 'false' for an open one; sst is a
		// start time in ms and pd the paused time in ms, as the tests' queries rely on.
		db.execSQL("create table se (_id integer primary key autoincrement, si text, pv integer,"
				+ " sst integer, dtn integer, pd integer, tz text, ss text)");
		// es becomes 'true' and du the elapsed ms once endTimedEvent closes a timed event.
		db.execSQL("create table ev (_id integer primary key autoincrement, si integer, na text,"
				+ " ts integer, pa text, ti text, du integer, es text)");
		db.execSQL("create table pu (_id integer primary key autoincrement, si integer, na text,"
				+ " ts integer, pa text, co text, cu text)");
		// si holds the _id of the se row that was open when the error was logged.
		db.execSQL("create table er (_id integer primary key autoincrement, si integer, na text,"
				+ " me text, st text, ts integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return the database, opened again when releaseResource has closed it
	 */
	public SQLiteDatabase getDatabaseAndOpen() {
		return getWritableDatabase();
	}
}
