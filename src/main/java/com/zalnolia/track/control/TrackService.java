/*
 * Records app usage in a local SQLite store and turns it into a JSON report for upload, as an
 * IntentService whose onHandleIntent sends each action string to a private handler. The handlers
 * share static state held in Control (database manager, application context, timer, API key,
 * optional sender) plus this class's static pause and pending-send flags. serviceInit must come
 * first: it creates Control.DB_MANAGER, makes the info table hold exactly one row, and opens or
 * reuses a session, while each other database handler returns at once as long as DB_MANAGER is
 * null. Events, purchases, errors and page views attach to the newest open session, and sendReport
 * serialises the info row plus every session with its events, purchases and errors. Boolean
 * columns are written as String.valueOf(true) or String.valueOf(false) text and queried with those
 * same strings.
 */
package com.zalnolia.track.control;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalnolia.track.datastorage.DBManager;
import com.zalnolia.track.httpconnect.HttpConnect;
import com.zalnolia.track.utils.Utils;

import java.util.Date;
import java.util.Random;
import java.util.Timer;

/**
 * TrackService主要用来向数据库存储用户行为数据，以及向后台服务器发送数据。<br>
 * 数据由定时任务每间隔一定时间后发送，也可以通过sendTrackInfo动作立即发送。<br>
 */
public class TrackService extends IntentService {
	// location listener
	private LocationListener locationListener = null;
	// location manager
	private LocationManager locationManager = null;
	// if game is paused
	private static boolean sessionPaused = false;
	// time to pause game
	private static long sessionPausedTime = 0;
	// need send track data
	private static boolean isNeedSend = false;

	/**
	 * default constructor
	 */
	public TrackService() {
		// The platform creates the service through this no-argument form, which passes
		// Control.SERVICE_NAME on to the named constructor.
		this(Control.SERVICE_NAME);
	}

	/**
	 * this constructor will create a thread with the name parameter
	 */
	public TrackService(String name) {
		// onHandleIntent calls arrive one at a time on the IntentService worker thread, so the
		// database handlers below never run at the same time within this service.
		super(name);
	}

	/**
	 * Runs once per service instance before any intent is handled. It fills
	 * Control.APPLICATION_CONTEXT only when it is still null, so a context set elsewhere is kept,
	 * and it builds the listener that getLocationAndRecord registers when no cached fix exists.
	 */
	@Override
	public void onCreate() {
		// 获取地理位置后的监听器
		super.onCreate();
		if (Control.APPLICATION_CONTEXT == null) {
			Control.APPLICATION_CONTEXT = getApplicationContext();
		}
		if (locationListener == null) {
			// The listener stores the first non-null fix with accuracy fixed at 1.0F and then
			// unregisters itself through the locationManager field, so one requestLocationUpdates
			// call stores at most one location.
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (location != null) {
						setLocation(location.getLatitude(),
								location.getLongitude(), 1.0F);
						if (locationManager != null) {
							locationManager.removeUpdates(locationListener);
						}
					}
				}

				// Provider and status changes are ignored; only onLocationChanged does any work.
				public void onProviderDisabled(String provider) {

				}

				public void onProviderEnabled(String provider) {

				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}
			};
		}

	}

	@Override
	/**
	 * 处理TrackService接收到的意图Intent。<br>
	 * @param Intent意图对象
	 */
	protected void onHandleIntent(Intent intent) {
		// Each action string selects one handler. Actions that read extras rely on the sender
		// attaching them, because getExtras returns null for an intent that carries none.
		String action = intent.getAction();
		Bundle data = intent.getExtras();

		// An immediate send still honours isNeedSend, because this branch does not set it, so it
		// uploads only when init or some action in the final else branch has run since the last
		// send.
		if ("sendTrackInfo".equals(action)) {
			sendReport();
		} else if ("startSession".equals(action)) {
			// The key goes into Control.APIKEY even before the database exists, and every later
			// report passes that key to the sender.
			String apiKey = data.getString("apiKey");
			startSession(apiKey);
		} else if ("endSession".equals(action)) {
			// A true flag only closes open sessions and their running timed events; false closes
			// them and opens a fresh session at the same instant.
			boolean flag = data.getBoolean("flag");
			endAllUnfinishedSession(flag);
		} else if ("endTrack".equals(action)) {
			// end timer
			stopTask();
			// update session status
			endAllUnfinishedSession(true);
			// Pause state is cleared so a later resumeSession cannot add pause time to a session
			// endTrack has just closed; stopSelf is requested after the timer is stopped and the
			// sessions are closed.
			sessionPaused = false;
			sessionPausedTime = 0;
			stopSelf();
		} else if ("cleanFinishedSession".equals(action)) {
			cleanFinishedSession();
		} else if ("pauseSession".equals(action)) {
			// Only the wall-clock start of the pause is kept. A second pauseSession before any
			// resume moves that start later, so only the time since the last pause is measured.
			sessionPaused = true;
			sessionPausedTime = new Date().getTime();
		} else if ("resumeSession".equals(action)) {
			// Both conditions make a resume without an earlier pause, or a repeated resume, do
			// nothing, because the flags are reset after the first resume.
			if (sessionPaused && sessionPausedTime > 0) {
				updateSessionPauseDuration();
				sessionPaused = false;
				sessionPausedTime = 0;
			}
		} else if ("restartTimer".equals(action)) {
			// Stopping first means Control keeps a reference to only one fixed-rate timer and
			// task.
			stopTask();
			startTask();
		} else {
			// Every action routed into this branch, even one that matches none of the names below,
			// marks data as pending so the next sendReport uploads.
			isNeedSend = true;
			// serviceInit is the only action compared case-insensitively; every other action must
			// match exactly.
			if ("serviceInit".equalsIgnoreCase(action)) {
				init();
			} else if ("setAppVersion".equals(action)) {
				String appVersion = data.getString("appVersion");
				setAppVersion(appVersion);
			} else if ("setSdkVersion".equals(action)) {
				String sdkVersion = data.getString("sdkVersion");
				setSdkVersion(sdkVersion);
			} else if ("setUserId".equals(action)) {
				String userId = data.getString("userId");
				setUserId(userId);
			} else if ("setAge".equals(action)) {
				// Bundle.getInt returns 0 for an absent key, so an age intent without the extra
				// stores 0 instead of being skipped; setGender behaves the same way.
				int age = data.getInt("age");
				setAge(age);
			} else if ("setBirthday".equals(action)) {
				String day = data.getString("day");
				setBirthday(day);
			} else if ("setLanguage".equals(action)) {
				String language = data.getString("language");
				setLanguage(language);
			} else if ("setGender".equals(action)) {
				int gender = data.getInt("gender");
				setGender(gender);
			} else if ("setLocation".equals(action)) {
				// Absent extras read as 0.0, so a setLocation intent without coordinates stores
				// 0.0 for each value.
				double latitude = data.getDouble("latitude");
				double longitude = data.getDouble("longitude");
				float accuracy = data.getFloat("accuracy");
				setLocation(latitude, longitude, accuracy);
			} else if ("getLocationAndRecord".equals(action)) {
				getLocationAndRecord();
			} else if ("setPlatform".equals(action)) {
				String platform = data.getString("platform");
				setPlatform(platform);
			} else if ("setPlatformVersion".equals(action)) {
				String platformVersion = data
						.getString("platformVersion");
				setPlatformVersion(platformVersion);
			} else if ("setScreenResolution".equals(action)) {
				String screenResolution = data
						.getString("screenResolution");
				setScreenResolution(screenResolution);
			} else if ("setDeviceModel".equals(action)) {
				String deviceModel = data.getString("deviceModel");
				setDeviceModel(deviceModel);
			} else if ("logEvent".equals(action)) {
				// A null eventParameters leaves the pa column out of the insert, and a missing
				// isTimedEvent extra reads as false, which stores the event as already ended.
				String eventName = data.getString("eventName");
				String eventParameters = data
						.getString("eventParameters");
				boolean isTimedEvent = data
						.getBoolean("isTimedEvent");
				logEvent(eventName, eventParameters, isTimedEvent);
			} else if ("endTimedEvent".equals(action)) {
				String eventName = data.getString("eventName");
				String eventParameters = data
						.getString("eventParameters");
				// Timed events are matched by name alone; the parameters given here replace the
				// stored pa only when they are not null.
				endTimedEventAndRecord(eventName, eventParameters);
			} else if ("logError".equals(action)) {
				String name = data.getString("name");
				String message = data.getString("message");
				int lineNumber = data.getInt("lineNumber");
				logError(name, message, lineNumber);
			} else if ("logPurchase".equals(action)) {
				String name = data.getString("name");
				// A missing cost extra reads as 0.0, and null parameters leave pa out of the
				// purchase row.
				float cost = data.getFloat("cost");
				String currency = data.getString("currency");
				String parameters = data.getString("parameters");
				logPurchase(name, cost, currency, parameters);
			} else if ("logPageView".equals(action)) {
				logPageView();
			}
		}
	}

	/**
	 * stop timer task
	 */
	private void stopTask() {
		// Cancelling the task and the timer and nulling both Control fields lets startTask install
		// a fresh pair. purge removes cancelled tasks from the timer's queue before cancel stops
		// the timer thread and discards whatever remains scheduled.
		if (Control.TRACK_TIMER_TASK != null) {
			Control.TRACK_TIMER_TASK.cancel();
			Control.TRACK_TIMER_TASK = null;
		}
		if (Control.TRACK_TIMER != null) {
			Control.TRACK_TIMER.purge();
			Control.TRACK_TIMER.cancel();
			Control.TRACK_TIMER = null;
		}
	}

	/**
	 * start timer task
	 */
	private void startTask() {
		// Builds a new Timer and TrackTimerTask on every call. Both callers run stopTask just
		// before, so the previous timer is cancelled and not left running. The first run and each
		// repeat are SEND_TIME_INTERVAL seconds apart: an interval of 60 gives 60 * 1000 = 60000
		// ms for both delay and period.
		Control.TRACK_TIMER = null;
		Control.TRACK_TIMER = new Timer();
		Control.TRACK_TIMER_TASK = null;
		Control.TRACK_TIMER_TASK = new TrackTimerTask(
				Control.APPLICATION_CONTEXT);
		Control.TRACK_TIMER.scheduleAtFixedRate(Control.TRACK_TIMER_TASK,
				Control.SEND_TIME_INTERVAL * 1000,
				Control.SEND_TIME_INTERVAL * 1000);
	}

	/**
	 * 释放StringBuffer sf 、Cursor cr 、SQLiteDatabase db的资源<br>
	 * 
	 * @param db
	 * @param cr
	 * @param sf
	 */
	private void releaseResource(SQLiteDatabase db, Cursor cr, StringBuffer sf) {
		// Clearing the buffer lets one StringBuffer hold several SQL statements in turn. Without
		// this the next append would be joined onto the text of the statement that was just run.
		if (sf != null) {
			sf.delete(0, sf.length());
			sf.setLength(0);
		}
		// The cursor is deactivated, then closed only when it is not already closed.
		if (cr != null) {
			cr.deactivate();
			if (!cr.isClosed()) {
				cr.close();
				cr = null;
			}
		}
		// Ending a transaction that was never marked successful rolls it back, so a handler that
		// throws before setTransactionSuccessful leaves no partial writes. The connection is then
		// closed. Helpers that work inside a caller's transaction pass null for the database, so
		// the caller's transaction and connection stay open.
		if (db != null) {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * append string value to StringBuffer
	 * 
	 * @param sbf
	 * @param columnName
	 * @param value
	 */
	private void appendBuffer(StringBuffer sbf, String columnName,
			String value, boolean isNeedQuotation) {
		// Null or empty values add nothing, so a field that was never set is left out of the
		// session object. Otherwise it appends the key, the value and a trailing comma: ("vi",
		// "abc", true) adds "vi":"abc", and ("ge", "1", false) adds "ge":1, ; getSessionString
		// removes the final comma.
		if (sbf == null || value == null || "".equals(value)) {
			return;
		}

		sbf.append("\"").append(columnName).append("\":");
		if (isNeedQuotation) {
			sbf.append("\"").append(value).append("\"");
		} else {
			sbf.append(value);
		}
		sbf.append(",");
	}

	/**
	 * get unique info data
	 * 
	 * @param database
	 * @return
	 * @throws Exception
	 */
	private Cursor getUniqueInfo(SQLiteDatabase database) throws Exception {
		// Returns a cursor over the _id of every info row. Callers read only the first row and
		// must close the cursor through releaseResource. With no info row the cursor is empty, so
		// the caller's getInt throws and its catch block logs the failure.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select ").append("_id").append(" from ")
				.append("info");

		Cursor cursor = database.rawQuery(sqlBuffer.toString(), null);
		releaseResource(null, null, sqlBuffer);

		return cursor;
	}

	/**
	 * get last session id
	 * 
	 * @param database
	 * @return newest session id
	 * @throws Exception
	 */
	private Cursor getLastSession(SQLiteDatabase database) throws Exception {
		// Selects the open session (ss stored as "false") that sorts first by sst descending, the
		// one most recently started. The event, error, purchase and page-view handlers attach
		// their rows to this id. With no open session the cursor is empty, so the caller's read
		// throws and nothing is stored.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select ").append("_id").append(" from ")
				.append("se").append(" where ")
				.append("ss").append("=?").append(" order by ")
				.append("sst")
				.append(" desc limit 1");

		Cursor cursor = database.rawQuery(sqlBuffer.toString(),
				new String[] { String.valueOf(false) });
		releaseResource(null, null, sqlBuffer);

		return cursor;
	}

	/**
	 * 创建一个新的session和获取新的visitor id
	 * 
	 * @param database
	 * @param startTime
	 */
	private void createNewSession(SQLiteDatabase database, long startTime) {
		// Inserts a session whose sst is startTime and whose dtn is the time elapsed since then,
		// raised to at least 1 ms. startSession passes the current time, so the elapsed 0 becomes
		// 1. pv and pd start at 0 and ss as "false", so the new session is open. It works in the
		// caller's transaction and never closes the database.
		StringBuffer sqlBuffer = new StringBuffer();
		long endTime = new Date().getTime();
		long timeDuration = endTime - startTime;
		if (timeDuration <= 0) {
			timeDuration = 1;
		}

		// insert new session record
		sqlBuffer.append("insert into ").append("se")
				.append(" (").append("si").append(",")
				.append("pv").append(",")
				.append("sst").append(",")
				.append("dtn").append(",")
				.append("pd").append(",")
				.append("tz").append(",")
				.append("ss")
				.append(" ) values (?,?,?,?,?,?,?)");
		database.execSQL(
				sqlBuffer.toString(),
				new String[] { Utils.createSessionId(),
						String.valueOf(0), String.valueOf(startTime),
						String.valueOf(timeDuration), String.valueOf(0),
						Utils.getTimeZone(), String.valueOf(false) });
		// Clearing here frees the buffer for the visitor-id query that follows.
		releaseResource(null, null, sqlBuffer);

		// get visitor id
		sqlBuffer.append("select ").append("_id").append(",")
				.append("vi").append(" from ")
				.append("info");
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sqlBuffer.toString(), null);
			releaseResource(null, null, sqlBuffer);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String visitorId = cursor.getString(cursor
						.getColumnIndex("vi"));
				// A visitor id is generated only when the stored one is null or empty, so once set
				// it stays the same across all later sessions.
				if (visitorId == null || "".equals(visitorId)) {
					String id = cursor.getString(cursor
							.getColumnIndex("_id"));
					visitorId = Utils.createVisitorId();
					sqlBuffer.append("update ").append("info")
							.append(" set ").append("vi")
							.append("=? where ").append("_id")
							.append("=?");
					database.execSQL(sqlBuffer.toString(), new String[] {
							visitorId, id });
				}
			}
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}
	}

	/**
	 * finish all unfinished sessions
	 * 
	 * @param database
	 * @param endTime
	 */
	private void setAllSessionFinished(SQLiteDatabase database, long endTime) {
		// Closes every open session and, inside each, every timed event still running, all at the
		// same endTime. A session with sst 1000 closed at 61000 gets dtn 60000 and ss "true"; an
		// open timed event in it with ts 31000 gets du 30000 and es "true". It runs in the
		// caller's transaction and never closes the database.
		StringBuffer sqlBuffer = new StringBuffer();
		// find all unfinished session
		sqlBuffer.append("select ").append("_id").append(",")
				.append("sst").append(" from ")
				.append("se").append(" where ")
				.append("ss").append("=?");
		Cursor cursor = null;
		Cursor eventCursor = null;
		try {
			cursor = database.rawQuery(sqlBuffer.toString(),
					new String[] { String.valueOf(false) });
			releaseResource(null, null, sqlBuffer);

			// finish all unfinished session
			while (cursor.moveToNext()) {
				int lastSessionId = cursor.getInt(cursor
						.getColumnIndex("_id"));
				long startTime = Long.valueOf(cursor.getString(cursor
						.getColumnIndex("sst")));
				long timeDuration = endTime - startTime;
				sqlBuffer
						.append("update ")
						.append("se")
						.append(" set ")
						.append("dtn")
						.append("=?, ")
						.append("ss")
						.append("=? where ")
						.append("_id")
						.append("=?");
				database.execSQL(
						sqlBuffer.toString(),
						new String[] { String.valueOf(timeDuration),
								String.valueOf(true),
								String.valueOf(lastSessionId) });
				releaseResource(null, null, sqlBuffer);

				// get all unfinished Time-based event in current session
				sqlBuffer.append("select ").append("_id")
						.append(",").append("ts")
						.append(" from ").append("ev")
						.append(" where ").append("si")
						.append("=?").append(" and ")
						.append("ti").append("=?")
						.append(" and ").append("es")
						.append("=?");

				// Only timed events (ti "true") that have not ended (es "false") in this session
				// are selected; untimed events are stored already ended by logEvent.
				eventCursor = database.rawQuery(sqlBuffer.toString(),
						new String[] { String.valueOf(lastSessionId),
								String.valueOf(true), String.valueOf(false) });
				releaseResource(null, null, sqlBuffer);

				// finish all unfinished Time-based event
				while (eventCursor.moveToNext()) {
					int targetEventId = eventCursor.getInt(eventCursor
							.getColumnIndex("_id"));
					long eventStartTime = Long.valueOf(eventCursor.getString(eventCursor
							.getColumnIndex("ts")));
					long eventDuration = endTime - eventStartTime;
					sqlBuffer
							.append("update ")
							.append("ev")
							.append(" set ")
							.append("du")
							.append("=?,")
							.append("es")
							.append("=? where ")
							.append("_id")
							.append("=?");
					database.execSQL(
							sqlBuffer.toString(),
							new String[] { String.valueOf(eventDuration),
									String.valueOf(true),
									String.valueOf(targetEventId) });
					releaseResource(null, null, sqlBuffer);
				}

				// Each event cursor is closed before the next session's query replaces it.
				releaseResource(null, eventCursor, sqlBuffer);
			}

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			// eventCursor is released again here so it is closed even when an exception stops the
			// loop between its query and the release above.
			releaseResource(null, cursor, sqlBuffer);
			releaseResource(null, eventCursor, sqlBuffer);
		}
	}

	/**
	 * set user location <br>
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param accuracy
	 *            准确度
	 */
	private void setLocation(double latitude, double longitude, float accuracy) {
		// Returns before anything is built when no database manager exists yet, so a location
		// reported before serviceInit is dropped.
		if (Control.DB_MANAGER == null) {
			return;
		}

		StringBuffer locationBuffer = new StringBuffer();
		// The three values are stored as a JSON array of strings: latitude 31.5, longitude 121.25
		// and accuracy 1.0 give ["31.5","121.25","1.0"], which getSessionString appends as is.
		locationBuffer.append("[").append("\"").append(latitude).append("\",")
				.append("\"").append(longitude).append("\",").append("\"")
				.append(accuracy).append("\"").append("]");

		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			database.beginTransaction();

			cursor = getUniqueInfo(database);
			cursor.moveToFirst();
			int infoId = cursor.getInt(cursor.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("lo")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(), new String[] {
					locationBuffer.toString(), String.valueOf(infoId) });

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, null, locationBuffer);
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * is reuse an exist session
	 * 
	 * @param database
	 * @param currentTime
	 * @return is reuse an exist session
	 */
	private boolean isSessionReused(SQLiteDatabase database, long currentTime) {
		// Looks only at the session with the latest sst, open or closed. With no session rows it
		// returns false, which makes init close the open sessions and create a new one.
		boolean isSessionReused = false;
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer
				.append("select ")
				.append("_id")
				.append(",")
				.append("sst")
				.append(",")
				.append("dtn")
				.append(",")
				.append("ss")
				.append(" from ")
				.append("se")
				.append(" order by ")
				.append("sst")
				.append(" desc limit 1");

		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sqlBuffer.toString(), null);
			// The buffer is cleared so the reopen update below can be built in it.
			releaseResource(null, null, sqlBuffer);
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				long startTime = cursor.getLong(cursor
						.getColumnIndex("sst"));
				long duration = cursor.getLong(cursor
						.getColumnIndex("dtn"));
				// The gap since the session's recorded end (sst plus dtn) must be under
				// SESSION_TIMEOUT minutes. With a timeout of 5 the limit is 300000 ms, so sst
				// 1000000, dtn 60000 and currentTime 1200000 leave a gap of 140000 and the session
				// is reused; a reused session already marked finished is reopened by setting ss
				// back to "false".
				if ((currentTime - startTime - duration) < Control.SESSION_TIMEOUT * 60 * 1000) {
					isSessionReused = true;
					boolean sessionStatus = Boolean.valueOf(cursor
							.getString(cursor
									.getColumnIndex("ss")));
					if (sessionStatus) {
						sqlBuffer.append("update ")
								.append("se")
								.append(" set ")
								.append("ss")
								.append("=? where ").append("_id")
								.append("=?");
						database.execSQL(sqlBuffer.toString(), new String[] {
								String.valueOf(false), String.valueOf(id) });
					}
				}
			}
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);

		}
		return isSessionReused;
	}

	/**
	 * 初始化服务,需要在进行数据统计之前调用<br>
	 */
	private void init() {
		// Restarts the send timer, creates the database manager on first use, then makes the info
		// table hold exactly one row describing this device. Unlike the other handlers it does not
		// return early on a null DB_MANAGER, because it creates it.
		stopTask();
		startTask();

		if (Control.DB_MANAGER == null) {
			Control.DB_MANAGER = new DBManager(Control.APPLICATION_CONTEXT);
		}
		SQLiteDatabase database = Control.DB_MANAGER.getDatabaseAndOpen();

		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			cursor = getUniqueInfo(database);
			long currentTime = new Date().getTime();
			String currentTimeStr = String.valueOf(currentTime);
			// Exactly one info row means an earlier init ran. Its ts and device columns av, pv,
			// dm, la, hi and ca are refreshed in place, while ui, lo, sv, pl, sr and the
			// first-insert time in it are kept.
			if (cursor != null && cursor.getCount() == 1) {
				database.beginTransaction();
				cursor.moveToFirst();
				int firstInfoID = cursor.getInt(cursor
						.getColumnIndex("_id"));

				sqlBuffer
						.append("update ")
						.append("info")
						.append(" set ")
						.append("ts")
						.append("=?,")
						.append("av")
						.append("=?,")
						.append("pv")
						.append("=?,")
						.append("dm")
						.append("=?,")
						.append("la")
						.append("=?,")
						.append("hi")
						.append("=?,")
						.append("ca")
						.append("=? where ").append("_id")
						.append("=?");
				database.execSQL(sqlBuffer.toString(),
						new String[]{
								currentTimeStr,
								Utils.getVersionName(Control.APPLICATION_CONTEXT),
								Utils.getAndroidSDKVersion(),
								Utils.getDeviceModel(),
								Utils.getLanguage(Control.APPLICATION_CONTEXT),
								Utils.getDeviceID(Control.APPLICATION_CONTEXT),
								Utils.getCarrier(Control.APPLICATION_CONTEXT),
								String.valueOf(firstInfoID) });

				long endTime = new Date().getTime();
				// Pause state is reset so a resumeSession after init adds no pause time. If the
				// newest session ended less than SESSION_TIMEOUT minutes before currentTime it is
				// kept and reopened; otherwise all open sessions close at endTime and a new one
				// starts at currentTime.
				sessionPaused = false;
				sessionPausedTime = 0;
				// if no sessions can be reused
				if (!isSessionReused(database, currentTime)) {
					// set all sessions to the finished status
					setAllSessionFinished(database, endTime);
					createNewSession(database, currentTime);
				}

				database.setTransactionSuccessful();

			} else {
				// delete all data in info table
				database.beginTransaction();
				// Zero or several info rows are replaced by one fresh row, so every later
				// getUniqueInfo sees a single row. Values in the old rows, such as ui or lo, are
				// lost. The insert also writes it with the same time as ts, ap from
				// Control.TRACK_API_VERSION, and sr as width*height, for example 1080*1920.
				sqlBuffer.append("delete from ").append("info");
				database.execSQL(sqlBuffer.toString());
				releaseResource(null, null, sqlBuffer);

				sqlBuffer
						.append("insert into ")
						.append("info")
						.append(" (")
						.append("ts")
						.append(",")
						.append("ap")
						.append(",")
						.append("sv")
						.append(",")
						.append("av")
						.append(",")
						.append("it")
						.append(",")
						.append("pl")
						.append(",")
						.append("pv")
						.append(",")
						.append("sr")
						.append(",")
						.append("dm")
						.append(",")
						.append("la")
						.append(",")
						.append("hi")
						.append(",")
						.append("ca")
						.append(" ) values (?,?,?,?,?,?,?,?,?,?,?,?)");
				database.execSQL(
						sqlBuffer.toString(),
						new String[] {
								currentTimeStr,
								Control.TRACK_API_VERSION,
								"2.2",
								Utils.getVersionName(Control.APPLICATION_CONTEXT),
								currentTimeStr,
								"ad",
								Utils.getAndroidSDKVersion(),
								Utils.getScreenWidth(Control.APPLICATION_CONTEXT) + "*"
										+ Utils.getScreenHeight(Control.APPLICATION_CONTEXT),
								Utils.getDeviceModel(),
								Utils.getLanguage(Control.APPLICATION_CONTEXT),
								Utils.getDeviceID(Control.APPLICATION_CONTEXT),
								Utils.getCarrier(Control.APPLICATION_CONTEXT) });

				long endTime = new Date().getTime();
				sessionPaused = false;
				sessionPausedTime = 0;
				// if no sessions can be reused
				if (!isSessionReused(database, currentTime)) {
					// set all sessions to the finished status
					setAllSessionFinished(database, endTime);
					createNewSession(database, currentTime);
				}

				database.setTransactionSuccessful();
			}

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			// The database is closed before sendReport, which opens its own connection through
			// getTrackString.
			releaseResource(database, cursor, sqlBuffer);
		}

		// send track data
		isNeedSend = true;
		// isNeedSend is forced just above so the refreshed info and session state are uploaded
		// even if no other action ran.
		sendReport();
	}

	/**
	 * set app version <br>
	 * 
	 * @param appVersion
	 *            to be set
	 */
	private void setAppVersion(String appVersion) {
		// Each setter from here on overwrites one info column on the row found by getUniqueInfo,
		// and returns early for a null value or before serviceInit. The av written here lasts
		// until the next serviceInit, whose update path writes Utils.getVersionName again.
		if (appVersion == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = Control.DB_MANAGER.getDatabaseAndOpen();
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		database.beginTransaction();
		try {
			cursor = getUniqueInfo(database);
			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("av")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { appVersion, String.valueOf(firstInfoID) });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set sdk version <br>
	 * 
	 * @param sdkVersion
	 *            to be set
	 */
	private void setSdkVersion(String sdkVersion) {
		// init's update path does not touch sv, so a value set here survives later inits unless
		// the info table is rebuilt by the insert path.
		if (sdkVersion == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();

			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("sv")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { sdkVersion, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}



	/**
	 * set user id <br>
	 * 
	 * @param userId
	 *            to be set
	 */
	private void setUserId(String userId) {
		// getInfoString leaves ui out of the info object; the value is sent quoted inside each
		// session object by getSessionString.
		if (userId == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int infoId = cursor.getInt(cursor.getColumnIndex("_id"));
			sqlBuffer.append("update ").append("info")
					.append(" set ").append("ui").append("=? where ")
					.append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { userId, String.valueOf(infoId) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set age <br>
	 * 
	 * @param age
	 *            to be set
	 */
	private void setAge(int age) {
		// The int is bound as its decimal text, so 25 is stored as "25" and sent with every
		// session as "ag":25.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int infoId = cursor.getInt(cursor.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("ag")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { String.valueOf(age), String.valueOf(infoId) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set birthday <br>
	 * 
	 * @param day
	 *            to be set
	 */
	private void setBirthday(String day) {
		// The day string is left out of the info object and sent quoted with each session under
		// bi.
		if (day == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int infoId = cursor.getInt(cursor.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("bi")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { day, String.valueOf(infoId) });
			releaseResource(null, null, sqlBuffer);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set language <br>
	 * 
	 * @param language
	 *            to be set
	 */
	private void setLanguage(String language) {
		// Overrides la only until the next serviceInit, whose update writes Utils.getLanguage
		// again.
		if (language == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("la")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { language, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set gender <br>
	 * 
	 * @param gender
	 *            to be set
	 */
	private void setGender(int gender) {
		// The int is bound as text, e.g. 1 stored as "1", and sent with every session as "ge":1.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int infoId = cursor.getInt(cursor.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("ge")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { String.valueOf(gender), String.valueOf(infoId) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * get and record location <br>
	 */
	private void getLocationAndRecord() {

		// Nothing happens unless the GPS provider is enabled. getBestProvider with enabledOnly
		// true chooses among enabled providers that fit fine accuracy, low power and no altitude
		// or bearing, so the chosen provider is not necessarily GPS. The manager is kept in the
		// field so the listener can unregister itself.
		locationManager = (LocationManager) Control.APPLICATION_CONTEXT
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			String provider = locationManager.getBestProvider(criteria, true);
			// A cached fix is stored at once. Otherwise updates are requested on the main looper,
			// which outlives this worker thread, and the listener from onCreate stores the first
			// fix and unregisters.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// The cached fix is stored with accuracy 1.0F, not with the fix's own accuracy.
				setLocation(location.getLatitude(), location.getLongitude(), 1.0F);
			} else {
				// LOCATION_TIME and LOCATION_DISTANCE are the minimum time and distance between
				// updates that the platform uses for this request.
				locationManager
						.requestLocationUpdates(provider,
								Control.LOCATION_TIME,
								Control.LOCATION_DISTANCE, locationListener,
								Looper.getMainLooper());
			}
		}

	}

	/**
	 * set platform <br>
	 * 
	 * @param platform
	 *            to be set
	 */
	private void setPlatform(String platform) {
		// pl starts as a fixed literal written by init's insert and is not touched by init's
		// update, so a value set here lasts across later inits on the single-row path.
		if (platform == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("pl")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { platform, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set platform version <br>
	 * 
	 * @param platformVersion
	 *            to be set
	 */
	private void setPlatformVersion(String platformVersion) {
		// init's update writes pv from Utils.getAndroidSDKVersion, so the next serviceInit
		// replaces the value set here.
		if (platformVersion == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("pv")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { platformVersion, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set screen resolution <br>
	 * 
	 * @param screenResolution
	 *            to be set
	 */
	private void setScreenResolution(String screenResolution) {
		// init's insert writes width*height into sr and its update leaves sr alone, so this value
		// lasts until the info table is rebuilt.
		if (screenResolution == null || Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();

			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer.append("update ").append("info")
					.append(" set ").append("sr")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { screenResolution, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * set device model <br>
	 * 
	 * @param deviceModel
	 *            to be set
	 */
	private void setDeviceModel(String deviceModel) {
		// dm is rewritten from Utils.getDeviceModel on every serviceInit, so this override holds
		// only until then.
		if (deviceModel == null || Control.DB_MANAGER == null)
			return;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getUniqueInfo(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int firstInfoID = cursor.getInt(cursor
					.getColumnIndex("_id"));
			sqlBuffer.append("update ").append("info")
					.append(" set ").append("dm")
					.append("=? where ").append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(),
					new String[] { deviceModel, String.valueOf(firstInfoID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * signal start a new session <br>
	 * 
	 * @param apiKey
	 *            unique api key from server side
	 */
	private void startSession(String apiKey) {

		// Unlike init, which may reuse a recent session, this always closes every open session and
		// starts a new one. Both steps run in one transaction that is committed only after both
		// return.
		Control.APIKEY = apiKey;
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			// The new session's sst equals the end time given to the closed sessions, so there is
			// no gap between them.
			long endTime = new Date().getTime();

			database.beginTransaction();

			// update session status
			setAllSessionFinished(database, endTime);

			// save start session
			createNewSession(database, endTime);

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, null, null);
		}
	}

	/**
	 * signal finish all unfinished sessions <br>
	 * 
	 * @param flag
	 *            judging whether to create a new session or not
	 */
	private void endAllUnfinishedSession(boolean flag) {

		// endSession passes its flag through; endTrack passes true, so it only closes sessions and
		// their running timed events without starting another.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			long endTime = new Date().getTime();

			database.beginTransaction();

			// update session status
			setAllSessionFinished(database, endTime);

			if (!flag) {
				// create a new session
				createNewSession(database, endTime);
			}

			database.setTransactionSuccessful();

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, null, null);
		}
	}

	/**
	 * log event <br>
	 * 
	 * @param eventName
	 *            event name
	 * @param eventParameters
	 *            event's parameters
	 * @param isTimedEvent
	 *            judgment event is timed or not
	 */
	private void logEvent(String eventName, String eventParameters,
			boolean isTimedEvent) {
		// The event is attached to the newest open session; when none is open, reading the empty
		// cursor throws, the catch logs it and nothing is inserted. ts is the current time in
		// milliseconds as text.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getLastSession(database);
			String currentTimeStr = String.valueOf(new Date().getTime());

			database.beginTransaction();

			cursor.moveToFirst();
			int lastSessionID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			// save this event data
			sqlBuffer.append("insert into ").append("ev")
					.append(" (").append("si").append(",")
					.append("na").append(",")
					.append("ts").append(",")
					.append(eventParameters == null ? "" : "pa")
					.append(eventParameters == null ? "" : ",")
					.append("ti").append(",")
					.append("du").append(",")
					.append("es")
					.append(" ) values (?,?,?,")
					.append(eventParameters == null ? "" : "?,").append("?,?,?)");
			// The pa column and its placeholder are present only when eventParameters is not null,
			// and the value array must match: six values without pa, seven with it. A timed event
			// starts with es "false" and du 0 so endTimedEventAndRecord can close it later. Any
			// other event is stored already ended.
			database.execSQL(
					sqlBuffer.toString(),
					eventParameters == null ? new String[] {
							String.valueOf(lastSessionID), eventName,
							currentTimeStr, String.valueOf(isTimedEvent), "0",
							isTimedEvent ? String.valueOf(false) : String.valueOf(true) }
							: new String[] { String.valueOf(lastSessionID),
									eventName, currentTimeStr, eventParameters,
									String.valueOf(isTimedEvent), "0", isTimedEvent ? String.valueOf(false) : String.valueOf(true) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * end timed event and record it. <br>
	 * 
	 * @param eventName
	 *            name of event
	 * @param eventParameters
	 *            event's parameters
	 */
	private void endTimedEventAndRecord(String eventName, String eventParameters) {
		// Closes every open timed event whose name matches, across all sessions, with the same
		// endTime. Two starts of one name at ts 5000 and 7000 closed at 8500 get du 3500 and 1500,
		// which getEventString sends as 3 and 1. A name with no open timed event changes nothing.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			long endTime = new Date().getTime();

			database.beginTransaction();

			// get all unfinished event same to this event
			sqlBuffer.append("select ").append("_id").append(",")
					.append("ts").append(" from ")
					.append("ev").append(" where ")
					.append("na").append("=?").append(" and ")
					.append("ti").append("=?").append(" and ")
					.append("es").append("=?");

			cursor = database.rawQuery(sqlBuffer.toString(), new String[] {
					eventName, String.valueOf(true), String.valueOf(false) });
			releaseResource(null, null, sqlBuffer);

			if (cursor != null) {
				// finish all unfinished event same to this event
				while (cursor.moveToNext()) {
					int targetId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					long startTime = Long.valueOf(cursor.getString(cursor
							.getColumnIndex("ts")));
					long duration = endTime - startTime;
					// pa is replaced only when new parameters are given, and the bind array grows
					// from three to four values to match the extra placeholder.
					sqlBuffer
							.append("update ")
							.append("ev")
							.append(" set ")
							.append(eventParameters == null ? "" : "pa")
							.append(eventParameters == null ? "" : "=?,")
							.append("du")
							.append("=?,")
							.append("es")
							.append("=? where ").append("_id")
							.append("=?");
					database.execSQL(
							sqlBuffer.toString(), eventParameters == null ? new String[] {
									String.valueOf(duration),
									String.valueOf(true),
									String.valueOf(targetId) } : new String[] {
									eventParameters,
									String.valueOf(duration),
									String.valueOf(true),
									String.valueOf(targetId) });
					releaseResource(null, null, sqlBuffer);
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * log error <br>
	 * 
	 * @param name
	 *            error name
	 * @param message
	 *            error message
	 * @param lineNumber
	 *            line number
	 */
	private void logError(String name, String message, int lineNumber) {
		// The error row goes to the newest open session, with ts in milliseconds and lineNumber
		// bound as text into st; with no open session the read throws and nothing is stored.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getLastSession(database);
			String currentTimeStr = String.valueOf(new Date().getTime());
			database.beginTransaction();

			cursor.moveToFirst();
			int lastSessionID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			// save this error to database
			sqlBuffer.append("insert into ").append("er")
					.append(" (").append("si").append(",")
					.append("na").append(",")
					.append("me").append(",")
					.append("st").append(",")
					.append("ts").append(" ) values (?,?,?,?,?)");
			database.execSQL(
					sqlBuffer.toString(),
					new String[] { String.valueOf(lastSessionID), name, message,
							String.valueOf(lineNumber), currentTimeStr });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());

		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * log purchase <br>
	 * 
	 * @param name
	 *            purchase name
	 * @param cost
	 *            purchase cost
	 * @param currency
	 *            purchase currency
	 * @param parameters
	 *            purchase's parameters
	 */
	private void logPurchase(String name, float cost, String currency,
			String parameters) {
		// As in logEvent, the pa column and its placeholder appear only for non-null parameters,
		// so the bind array holds five values without pa and six with it. cost is bound through
		// String.valueOf, so 4.99f is stored as "4.99" and getPurchaseString sends it unquoted.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getLastSession(database);
			String currentTimeStr = String.valueOf(new Date().getTime());

			database.beginTransaction();

			cursor.moveToFirst();
			int lastSessionID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			// save this transaction
			sqlBuffer
					.append("insert into ")
					.append("pu")
					.append(" (")
					.append("si")
					.append(",")
					.append("na")
					.append(",")
					.append("ts")
					.append(",")
					.append(parameters == null ? ""
							: "pa")
					.append(parameters == null ? "" : ",")
					.append("co").append(",")
					.append("cu")
					.append(" ) values (?,?,?,").append(parameters == null ? "" : "?,").append("?,?)");
			database.execSQL(
					sqlBuffer.toString(),
					parameters == null ? new String[] {
							String.valueOf(lastSessionID), name,
							currentTimeStr, String.valueOf(cost), currency }
							: new String[] { String.valueOf(lastSessionID),
									name, currentTimeStr, parameters,
									String.valueOf(cost), currency });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * log page view <br>
	 */
	private void logPageView() {
		// Adds one to pv of the newest open session by reading the same row in a subquery, so a pv
		// of 3 becomes 4. Both placeholders take the same session id.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		Cursor cursor = null;
		StringBuffer sqlBuffer = new StringBuffer();
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			cursor = getLastSession(database);
			database.beginTransaction();
			cursor.moveToFirst();
			int lastSessionID = cursor.getInt(cursor
					.getColumnIndex("_id"));

			sqlBuffer
					.append("update ")
					.append("se")
					.append(" set ")
					.append("pv")
					.append("=")
					.append("(select ")
					.append("pv")
					.append(" from ")
					.append("se")
					.append(" where ")
					.append("_id")
					.append("=?)+1")
					.append(" where ").append("_id").append("=?");
			database.execSQL(
					sqlBuffer.toString(),
					new String[] { String.valueOf(lastSessionID),
							String.valueOf(lastSessionID) });

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * get info string <br>
	 * 
	 * @param database
	 * @return info string buffer
	 */
	private StringBuffer getInfoString(SQLiteDatabase database) {
		// Serialises the info row as a JSON object, leaving out _id and the columns vi, ui, ge,
		// ag, bi and lo, which getSessionString puts in each session instead. ts and it are sent
		// in whole seconds, e.g. 125999 ms becomes 125; every other column is sent quoted, and a
		// null value appears as the quoted text null.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("{");

		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			sqlBuffer.append("select * from ").append("info");
			cursor = database.rawQuery(sqlBuffer.toString(), null);
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (cursor.getColumnName(i) == null
						|| "_id"
						.equalsIgnoreCase(cursor.getColumnName(i))
						|| "vi".equalsIgnoreCase(cursor
								.getColumnName(i))
								|| "ui".equalsIgnoreCase(cursor
										.getColumnName(i))
										|| "ge".equalsIgnoreCase(cursor
												.getColumnName(i))
												|| "ag".equalsIgnoreCase(cursor
														.getColumnName(i))
														|| "bi".equalsIgnoreCase(cursor
																.getColumnName(i))
																|| "lo"
																.equalsIgnoreCase(cursor.getColumnName(i))) {
					continue;
				} else {
					stringBuffer.append("\"").append(cursor.getColumnName(i))
							.append("\":");
					if ("ts".equalsIgnoreCase(cursor
							.getColumnName(i))
							|| "it"
							.equalsIgnoreCase(cursor.getColumnName(i))) {
						stringBuffer.append(Long.parseLong(cursor.getString(i)) / 1000);
					} else {
						stringBuffer.append("\"").append(cursor.getString(i))
								.append("\"");
					}
					stringBuffer.append(",");
				}
			}
			// Drops the comma after the last field; if every column were skipped the last
			// character is { and nothing is removed.
			if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
				stringBuffer.deleteCharAt(stringBuffer.length() - 1);
			}
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}

		stringBuffer.append("}");
		return stringBuffer;
	}

	/**
	 * get events string <br>
	 * 
	 * @param database
	 * @param sessionId
	 *            event's session id
	 * @return event string buffer
	 */
	private StringBuffer getEventString(SQLiteDatabase database, int sessionId) {
		// Builds the "ev" array for one session and ends it with a comma so getSessionString can
		// place the pu and er arrays after it. The int session id is appended straight into the
		// SQL text.
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			sqlBuffer.append("select * from ").append("ev")
					.append(" where ").append("si")
					.append("=").append(sessionId);
			cursor = database.rawQuery(sqlBuffer.toString(), null);

			stringBuffer.append("\"").append("ev")
					.append("\":[");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					// skip timed events that have not ended yet
					if(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ti"))) &&
							!Boolean.valueOf(cursor.getString(cursor.getColumnIndex("es")))){
						continue;
					}
					stringBuffer.append("{");
					// _id, si and es are left out of each event object, since es only filters rows
					// above.
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (cursor.getColumnName(i) == null
								|| "_id"
								.equalsIgnoreCase(cursor.getColumnName(i))
								|| "si".equalsIgnoreCase(cursor
										.getColumnName(i))
										|| "es".equalsIgnoreCase(cursor
												.getColumnName(i))) {
							continue;
						} else {
							stringBuffer.append("\"")
							.append(cursor.getColumnName(i)).append("\":");
							// ts and du are sent in seconds. Because && binds tighter than ||, the
							// next branch means a non-empty pa, or the ti column, both appended
							// unquoted as stored; an empty or null pa becomes {}, and any other
							// column, such as na, is quoted.
							if ("ts".equalsIgnoreCase(cursor
									.getColumnName(i))
									|| "du"
									.equalsIgnoreCase(cursor.getColumnName(i))) {
								stringBuffer.append(Long
										.parseLong(cursor.getString(i)) / 1000);
							} else if ("pa"
									.equalsIgnoreCase(cursor.getColumnName(i))
									&& cursor.getString(i) != null
									&& !"".equalsIgnoreCase(cursor
											.getString(i)) || 
											"ti".equalsIgnoreCase(cursor
													.getColumnName(i))) {
								stringBuffer
								.append(cursor.getString(i));
							} else if ("pa"
									.equalsIgnoreCase(cursor.getColumnName(i))
									&& (cursor.getString(i) == null
									|| "".equalsIgnoreCase(cursor
											.getString(i)))) {
								stringBuffer
								.append("{}");
							} else {
								stringBuffer.append("\"")
								.append(cursor.getString(i))
								.append("\"");
							}
							stringBuffer.append(",");
						}
					}
					if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
						stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					}
					stringBuffer.append("}");
					stringBuffer.append(",");
				}
				// Removes the comma after the last event. When every row was skipped the last
				// character is [ and the array stays empty.
				if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}
			}

			stringBuffer.append("],");

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}
		return stringBuffer;
	}

	/**
	 * get purchase string <br>
	 * 
	 * @param database
	 * @param sessionId
	 *            purchase session id
	 * @return purchase string buffer
	 */
	private StringBuffer getPurchaseString(SQLiteDatabase database, int sessionId) {
		// Same shape as the event array but without a status filter: ts in seconds, co and a
		// non-empty pa unquoted, an empty pa as {}, every other column quoted. The comma after ]
		// is left for getSessionString to handle.
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			sqlBuffer.append("select * from ")
			.append("pu").append(" where ")
			.append("si").append("=")
			.append(sessionId);
			cursor = database.rawQuery(sqlBuffer.toString(), null);

			stringBuffer.append("\"").append("pu")
			.append("\":[");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					stringBuffer.append("{");
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (cursor.getColumnName(i) == null
								|| "_id"
								.equalsIgnoreCase(cursor.getColumnName(i))
								|| "si"
								.equalsIgnoreCase(cursor.getColumnName(i))) {
							continue;
						} else {
							stringBuffer.append("\"")
							.append(cursor.getColumnName(i)).append("\":");
							if ("ts"
									.equalsIgnoreCase(cursor.getColumnName(i))) {
								stringBuffer.append(Long
										.parseLong(cursor.getString(i)) / 1000);
							} else if ("pa"
									.equalsIgnoreCase(cursor.getColumnName(i))
									&& cursor.getString(i) != null
									&& !"".equalsIgnoreCase(cursor
											.getString(i))
											|| "co"
											.equalsIgnoreCase(cursor.getColumnName(i))) {
								stringBuffer
								.append(cursor.getString(i));
							} else if ("pa"
									.equalsIgnoreCase(cursor.getColumnName(i))
									&& (cursor.getString(i) == null
									|| "".equalsIgnoreCase(cursor
											.getString(i)))) {
								stringBuffer
								.append("{}");
							} else {
								stringBuffer.append("\"")
								.append(cursor.getString(i))
								.append("\"");
							}
							stringBuffer.append(",");
						}
					}
					if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
						stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					}
					stringBuffer.append("}");
					stringBuffer.append(",");
				}
				if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}
			}
			stringBuffer.append("],");
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}
		return stringBuffer;
	}

	/**
	 * get error string <br>
	 * 
	 * @param database
	 * @param sessionId
	 *            error session id
	 * @return error string buffer
	 */
	private StringBuffer getErrorString(SQLiteDatabase database, int sessionId) {
		// Only ts is converted, to seconds; every other column except _id and si is sent quoted,
		// and the array also ends with ], so it can sit between other fields.
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			sqlBuffer.append("select * from ").append("er")
			.append(" where ").append("si")
			.append("=").append(sessionId);
			cursor = database.rawQuery(sqlBuffer.toString(), null);

			stringBuffer.append("\"").append("er")
			.append("\":[");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					stringBuffer.append("{");
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (cursor.getColumnName(i) == null
								|| "_id".equalsIgnoreCase(cursor
										.getColumnName(i))
										|| "si"
										.equalsIgnoreCase(cursor.getColumnName(i))) {
							continue;
						} else {
							stringBuffer.append("\"")
							.append(cursor.getColumnName(i)).append("\":");
							if ("ts"
									.equalsIgnoreCase(cursor.getColumnName(i))) {
								stringBuffer.append(Long
										.parseLong(cursor.getString(i)) / 1000);
							} else {
								stringBuffer.append("\"")
								.append(cursor.getString(i))
								.append("\"");
							}
							stringBuffer.append(",");
						}
					}
					if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
						stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					}
					stringBuffer.append("}");
					stringBuffer.append(",");
				}
				if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}
			}
			stringBuffer.append("],");
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}
		return stringBuffer;
	}

	/**
	 * get session string <br>
	 * 
	 * @param database
	 * @return
	 */
	private StringBuffer getSessionString(SQLiteDatabase database) {
		// Reads the columns kept out of the info object once, then writes one JSON object per
		// session row, open or finished, adding those values and that session's ev, pu and er
		// arrays. The first query runs before the try, so an empty info table makes this method
		// throw to getTrackString.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("[");
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;

		// get visitor id,user id,birthday,location,age and gender
		sqlBuffer.append("select ")
				.append("vi").append(",")
				.append("ui").append(",")
				.append("ge").append(",")
				.append("ag").append(",")
				.append("bi").append(",")
				.append("lo").append(" from ")
				.append("info");
		cursor = database.rawQuery(sqlBuffer.toString(), null);
		releaseResource(null, null, sqlBuffer);
		cursor.moveToFirst();
		String visitorId = cursor.getString(cursor
				.getColumnIndex("vi"));
		String userId = cursor.getString(cursor
				.getColumnIndex("ui"));
		String gender = cursor.getString(cursor
				.getColumnIndex("ge"));
		String age = cursor.getString(cursor
				.getColumnIndex("ag"));
		String birthday = cursor.getString(cursor
				.getColumnIndex("bi"));
		String location = cursor.getString(cursor
				.getColumnIndex("lo"));
		releaseResource(null, cursor, null);

		try {
			sqlBuffer.append("select * from ").append("se");
			cursor = database.rawQuery(sqlBuffer.toString(), null);
			while (cursor.moveToNext()) {
				stringBuffer.append("{");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					if (cursor.getColumnName(i) == null
							|| "_id".equalsIgnoreCase(cursor
									.getColumnName(i))
									|| "ss".equalsIgnoreCase(cursor
											.getColumnName(i))) {
						continue;
					} else {
						stringBuffer.append("\"")
						.append(cursor.getColumnName(i))
						.append("\":");
						// sst and pd are sent in seconds, e.g. 120000 and 4500 become 120 and 4,
						// while dtn is sent in milliseconds as stored. An empty dtn is computed as
						// the current time minus sst.
						if ("sst"
								.equalsIgnoreCase(cursor.getColumnName(i))
								|| "pd"
								.equalsIgnoreCase(cursor.getColumnName(i))) {
							stringBuffer.append(Long.parseLong(cursor
									.getString(i)) / 1000);
						} else if ("dtn"
								.equalsIgnoreCase(cursor.getColumnName(i))) {
							if(cursor.getString(i) == null || "".equals(cursor.getString(i))){
								long endTime = new Date().getTime();
								stringBuffer.append(endTime - Long.parseLong(cursor.getString(cursor.getColumnIndex("sst"))));
							} else {
								stringBuffer.append(Long.parseLong(cursor.getString(i)));
							}
						} else {
							stringBuffer.append("\"")
							.append(cursor.getString(i))
							.append("\"");
						}
						stringBuffer.append(",");
					}
				}
				// append visitor id,user id,gender,age,birthday,location
				appendBuffer(stringBuffer, "vi", visitorId, true);
				appendBuffer(stringBuffer, "ui", userId, true);
				// ge, ag and lo go in unquoted. ge and ag are stored from ints, and lo is the JSON
				// array written by setLocation.
				appendBuffer(stringBuffer, "ge", gender, false);
				appendBuffer(stringBuffer, "ag", age, false);
				appendBuffer(stringBuffer, "bi", birthday, true);
				appendBuffer(stringBuffer, "lo", location, false);

				// Each helper ends its array with a comma, so the object reads
				// ..."ev":[...],"pu":[...],"er":[...], until the comma strip below.
				stringBuffer.append(getEventString(database, cursor.getInt(cursor
						.getColumnIndex("_id"))));
				stringBuffer.append(getPurchaseString(database, cursor.getInt(cursor
						.getColumnIndex("_id"))));
				stringBuffer.append(getErrorString(database, cursor.getInt(cursor
						.getColumnIndex("_id"))));

				if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}

				stringBuffer.append("}");
				stringBuffer.append(",");
			}
			// Removes the comma after the last session object; with no sessions the result is [].
			if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
				stringBuffer.deleteCharAt(stringBuffer.length() - 1);
			}

		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(null, cursor, sqlBuffer);
		}
		stringBuffer.append("]");
		return stringBuffer;
	}

	/**
	 * 把数据库中记录的信息拼装成JSON字符串。
	 *
	 * @return 需要发送的信息包。
	 */
	private StringBuffer getTrackString() {
		// Produces {"in":{...},"se":[...]} from one connection that is closed when done. Without a
		// database manager it returns an empty buffer rather than an empty object, and sendReport
		// passes that on as is.
		StringBuffer trackBuffer = new StringBuffer();
		if (Control.DB_MANAGER == null) {
			return trackBuffer;
		}
		SQLiteDatabase database = null;
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();

			trackBuffer.append("{");
			trackBuffer.append("\"in\":").append(getInfoString(database));
			trackBuffer.append(",\"").append("se")
			.append("\":").append(getSessionString(database));
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, null, null);
		}
		trackBuffer.append("}");
		return trackBuffer;
	}

	/**
	 * 发送统计数据。只有在获取到运营商信息并且有新数据需要发送时才会发送。<br>
	 */
	private void sendReport() {
		// Needs the application context, a carrier that is neither null nor "none", and pending
		// data in isNeedSend; otherwise it does nothing and the pending flag stays set for a later
		// call.
		if(Control.APPLICATION_CONTEXT == null){
			return;
		}
		String carrier = Utils.getCarrier(Control.APPLICATION_CONTEXT);
		if (carrier != null && !"none".equals(carrier) && isNeedSend) {
			StringBuffer trackStringBuffer = getTrackString();
			// seedUrl ranges from 1 to 10000: nextInt(10000) yields 0 to 9999 and the +1 shifts it
			// up.
			int seedUrl = Math.abs(new Random().nextInt(10000) + 1);

			// A sender installed in Control.SEND_REPORT takes precedence over the HttpConnect
			// singleton; both get the same payload, seed, 0 and API key.
			if (Control.SEND_REPORT != null) {
				Control.SEND_REPORT.sendTrack(trackStringBuffer.toString(),
						seedUrl, 0, Control.APIKEY);
			} else {
				HttpConnect httpConnect = HttpConnect.getInstance();
				httpConnect.sendTrack(
						trackStringBuffer.toString(), seedUrl, 0,
						Control.APIKEY);
			}
			// Cleared after the handoff, so a later sendTrackInfo does nothing until init runs
			// again or some action sets isNeedSend.
			isNeedSend = false;
		}
	}

	/**
	 * clean finished sessions <br>
	 */
	private void cleanFinishedSession(){
		// Every delete here runs in one transaction, so a failure partway leaves all rows in place
		// once releaseResource rolls it back.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			database.beginTransaction();

			// delete finished sessions and their data
			sqlBuffer.append("select ")
				.append("_id")
				.append(" from ")
				.append("se")
				.append(" where ").append("ss")
				.append("=?");
			cursor = database.rawQuery(sqlBuffer.toString(), new String[]{String.valueOf(true)});
			releaseResource(null, null, sqlBuffer);
			while(cursor.moveToNext()){
				int deletedSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
				sqlBuffer.append("delete from ").append("ev")
					.append(" where ").append("si").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(deletedSessionId)});
				releaseResource(null, null, sqlBuffer);

				sqlBuffer.append("delete from ").append("pu")
				.append(" where ").append("si").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(deletedSessionId)});
				releaseResource(null, null, sqlBuffer);

				sqlBuffer.append("delete from ").append("er")
				.append(" where ").append("si").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(deletedSessionId)});
				releaseResource(null, null, sqlBuffer);

				sqlBuffer.append("delete from ").append("se")
				.append(" where ").append("_id").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(deletedSessionId)});
				releaseResource(null, null, sqlBuffer);
			}
			// The cursor over finished sessions is closed and the buffer cleared before the second
			// query reuses both variables.
			releaseResource(null, cursor, sqlBuffer);

			// in unfinished sessions delete ended events, purchases and errors
			sqlBuffer.append("select ")
			.append("_id")
			.append(" from ")
			.append("se")
			.append(" where ").append("ss")
			.append("=?");

			cursor = database.rawQuery(sqlBuffer.toString(), new String[]{String.valueOf(false)});
			releaseResource(null, null, sqlBuffer);

			while(cursor.moveToNext()){
				int openSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
				// In sessions still open, only ended events (es "true") are removed. Open timed
				// events stay so endTimedEventAndRecord can still close them. All purchases and
				// errors of these sessions are removed.
				sqlBuffer.append("delete from ").append("ev")
					.append(" where ").append("si").append("=?").append(" and ")
					.append("es").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(openSessionId), String.valueOf(true)});
				releaseResource(null, null, sqlBuffer);

				sqlBuffer.append("delete from ").append("pu")
				.append(" where ").append("si").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(openSessionId)});
				releaseResource(null, null, sqlBuffer);

				sqlBuffer.append("delete from ").append("er")
				.append(" where ").append("si").append("=?");
				database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(openSessionId)});
				releaseResource(null, null, sqlBuffer);
			}

			database.setTransactionSuccessful();
		} catch(Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}

	/**
	 * update session pause duration
	 */
	private void updateSessionPauseDuration(){
		// Adds the pause that just ended to pd of the newest open session. A pause started at
		// 10000 and resumed at 70000 adds 60000, turning a stored pd of 5000 into 65000. With no
		// open session, reading the empty cursor throws and the transaction is rolled back.
		if (Control.DB_MANAGER == null) {
			return;
		}
		SQLiteDatabase database = null;
		StringBuffer sqlBuffer = new StringBuffer();
		Cursor cursor = null;
		try {
			database = Control.DB_MANAGER.getDatabaseAndOpen();
			database.beginTransaction();

			sqlBuffer.append("select ")
				.append("_id").append(",").append("pd")
				.append(" from ").append("se").append(" where ")
				.append("ss").append("=?")
				.append(" order by ").append("sst").append(" desc limit 1");
			cursor = database.rawQuery(sqlBuffer.toString(), new String[]{String.valueOf(false)});
			releaseResource(null, null, sqlBuffer);

			cursor.moveToFirst();
			int pausedSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			long endTime = new Date().getTime();
			long oldPausedDuration = cursor.getLong(cursor.getColumnIndex("pd"));
			long newPausedDuration = endTime - sessionPausedTime;

			sqlBuffer.append("update ").append("se").append(" set ")
				.append("pd").append("=? where ")
				.append("_id").append("=?");
			database.execSQL(sqlBuffer.toString(), new String[]{String.valueOf(oldPausedDuration + newPausedDuration), String.valueOf(pausedSessionId)});
			// The cursor is released here so the finish and create helpers can run their own
			// queries, while the database and transaction stay open for them.
			releaseResource(null, cursor, sqlBuffer);

			// a pause longer than the session timeout starts a new session
			if(newPausedDuration > Control.SESSION_TIMEOUT * 60 * 1000){
				setAllSessionFinished(database, endTime);

				createNewSession(database, endTime);
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			releaseResource(database, cursor, sqlBuffer);
		}
	}
}
