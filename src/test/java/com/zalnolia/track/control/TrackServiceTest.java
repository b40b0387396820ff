/*
 * Tests TrackService by calling onHandleIntent directly on one Robolectric-built instance, one
 * intent per action, then checking the database and the captured reports. setUp clears the Control
 * statics, installs a lambda sender that records each report's JSON instead of posting it, and
 * runs serviceInit. tearDown runs endTrack and restores the tunables that tests change. Control
 * fields are static, so a value that tearDown does not restore carries over into later tests. Two
 * tests point SERVER_URL at a loopback HttpServer to exercise HttpConnect itself.
 */
package com.zalnolia.track.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.zalnolia.track.httpconnect.HttpConnect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
	/**
	 * Report JSON strings captured by the lambda sender in send order; the last entry is the
	 * newest report.
	 */
	private final List<String> reports = new ArrayList<>();
	/**
	 * Read when the test instance is built, before any test changes it, so tearDown can restore
	 * the URL that startCollector overwrites.
	 */
	private final String serverUrl = Control.SERVER_URL;
	private Application app;
	private IntentServiceController<TrackService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Cleared so that serviceInit has to set them again; a value left by an earlier test would
		// hide a missing assignment.
		Control.APPLICATION_CONTEXT = null;
		Control.DB_MANAGER = null;
		Control.APIKEY = null;
		// The lambda keeps only the track text and ignores seedUrl, tries and apiKey.
		Control.SEND_REPORT = (track, seedUrl, tries, apiKey) -> reports.add(track);
		setCarrier("Carrier");
		// create() runs onCreate once; every later action in the test goes to this same instance
		// through handle.
		controller = Robolectric.buildIntentService(TrackService.class,
				new Intent(app, TrackService.class)).create();
		// Every test therefore starts with the info row written, one open session and one report
		// already captured.
		handle("serviceInit");
	}

	@After
	public void tearDown() {
		handle("endTrack");
		Control.SEND_REPORT = null;
		Control.SESSION_TIMEOUT = 30;
		Control.SEND_TIME_INTERVAL = 60;
		Control.SERVER_URL = serverUrl;
	}

	private void handle(Intent intent) {
		// Runs on the calling thread and bypasses the IntentService queue, so each action has
		// finished when handle returns.
		controller.get().onHandleIntent(intent);
	}

	private void handle(String action) {
		handle(new Intent(action));
	}

	private void setCarrier(String name) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkOperatorName(name);
	}

	/** first column of every row, joined by commas */
	private String query(String sql) {
		// Goes through getDatabaseAndOpen on every call, so queries still work after the service
		// has closed the database.
		try (Cursor cursor = Control.DB_MANAGER.getDatabaseAndOpen().rawQuery(sql, null)) {
			StringBuilder values = new StringBuilder();
			while (cursor.moveToNext()) {
				// Example: rows 'true' and 'false' give "true,false"; no rows give an empty
				// string.
				values.append(values.length() == 0 ? "" : ",").append(cursor.getString(0));
			}
			return values.toString();
		}
	}

	private void execute(String sql) {
		Control.DB_MANAGER.getDatabaseAndOpen().execSQL(sql);
	}

	/** marks new data and sends, returns the one open session of the report */
	private JSONObject sendAndGetOpenSession() throws Exception {
		// The page view makes the data new; reportNeedsCarrierAndNewData shows that sendTrackInfo
		// sends nothing otherwise.
		handle("logPageView");
		handle("sendTrackInfo");
		JSONArray sessions = new JSONObject(reports.get(reports.size() - 1)).getJSONArray("se");
		return sessions.getJSONObject(sessions.length() - 1);
	}

	@Test
	public void serviceInitWritesInfoOpensSessionStartsTimerAndSends() throws Exception {
		assertEquals("1", query("select count(*) from info"));
		// Expects the API version, the stored defaults sv 2.2, av 1.0 and pl ad, and the carrier
		// set in setUp.
		assertEquals(Control.TRACK_API_VERSION + ",2.2,1.0,ad,Carrier",
				query("select ap||','||sv||','||av||','||pl||','||ca from info"));
		assertFalse(query("select vi from info").isEmpty());
		assertEquals("false", query("select ss from se"));
		assertNotNull(Control.TRACK_TIMER_TASK);
		assertEquals(app, Control.APPLICATION_CONTEXT);

		assertEquals(1, reports.size());
		JSONObject report = new JSONObject(reports.get(0));
		assertEquals("Carrier", report.getJSONObject("in").getString("ca"));
		assertEquals(1, report.getJSONArray("se").length());
	}

	@Test
	public void sessionReusedWithinTimeoutAndNewAfterIt() {
		// endSession with flag true ends the session, and serviceInit reopens the same row because
		// it started less than SESSION_TIMEOUT minutes ago.
		handle(new Intent("endSession").putExtra("flag", true));
		handle("serviceInit");
		assertEquals("false", query("select ss from se"));

		handle(new Intent("endSession").putExtra("flag", true));
		// Moving sst 31 minutes back puts the ended session past the 30-minute timeout, so
		// serviceInit leaves it ended and adds an open one: "true,false".
		execute("update se set sst = sst - 31 * 60 * 1000");
		handle("serviceInit");
		assertEquals("true,false", query("select ss from se order by _id"));

		// a session left open is not reused once it started longer ago than the timeout
		execute("update se set sst = sst - 31 * 60 * 1000 where ss = 'false'");
		handle("serviceInit");
		assertEquals("true,true,false", query("select ss from se order by _id"));
	}

	@Test
	public void sessionsStartEndAndEndTrack() {
		// Per the assertions, startSession stores the key and ends the session that serviceInit
		// opened, then opens another.
		handle(new Intent("startSession").putExtra("apiKey", "key"));
		assertEquals("key", Control.APIKEY);
		assertEquals("true,false", query("select ss from se order by _id"));

		// flag false ends the open session and opens a new one; flag true below ends it without
		// opening another.
		handle(new Intent("endSession").putExtra("flag", false));
		assertEquals("true,true,false", query("select ss from se order by _id"));

		handle(new Intent("endSession").putExtra("flag", true));
		assertEquals("0", query("select count(*) from se where ss = 'false'"));

		handle(new Intent("startSession").putExtra("apiKey", "key"));
		handle("endTrack");
		assertNull(Control.TRACK_TIMER_TASK);
		assertEquals("0", query("select count(*) from se where ss = 'false'"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void pauseAddsToSessionAndLongPauseOpensNewSession() throws Exception {
		handle("pauseSession");
		// The pause is added to pd in ms: a 20 ms sleep gives at least 20, and the same row is
		// kept.
		Thread.sleep(20);
		handle("resumeSession");
		assertEquals("1", query("select count(*) from se"));
		assertTrue(Long.parseLong(query("select pd from se")) >= 20);

		// a resume without a pause changes nothing
		Control.SESSION_TIMEOUT = 0;
		handle("resumeSession");
		assertEquals("1", query("select count(*) from se"));

		handle("pauseSession");
		Thread.sleep(5);
		handle("resumeSession");
		assertEquals("true,false", query("select ss from se order by _id"));
	}

	@Test
	public void appAndDeviceFieldsAreStored() {
		handle(new Intent("setAppVersion").putExtra("appVersion", "3.1"));
		handle(new Intent("setSdkVersion").putExtra("sdkVersion", "2.5"));
		handle(new Intent("setPlatform").putExtra("platform", "tv"));
		handle(new Intent("setPlatformVersion").putExtra("platformVersion", "14"));
		handle(new Intent("setScreenResolution").putExtra("screenResolution", "720*1280"));
		handle(new Intent("setDeviceModel").putExtra("deviceModel", "Phone"));
		handle(new Intent("setLanguage").putExtra("language", "fr"));
		assertEquals("3.1,2.5,tv,14,720*1280,Phone,fr",
				query("select av||','||sv||','||pl||','||pv||','||sr||','||dm||','||la from info"));
	}

	@Test
	public void userFieldsAreSentInEverySession() throws Exception {
		// The user fields are set while one session is open, and then endSession(false) opens a
		// second; both reported sessions must carry the fields.
		handle(new Intent("setUserId").putExtra("userId", "u7"));
		handle(new Intent("setAge").putExtra("age", 33));
		handle(new Intent("setBirthday").putExtra("day", "1990-01-02"));
		handle(new Intent("setGender").putExtra("gender", 1));
		handle(new Intent("endSession").putExtra("flag", false));
		handle("sendTrackInfo");

		String report = reports.get(reports.size() - 1);
		assertTrue(report.contains("\"bi\":\"1990-01-02\""));
		JSONArray sessions = new JSONObject(report).getJSONArray("se");
		assertEquals(2, sessions.length());
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject session = sessions.getJSONObject(i);
			assertEquals("u7", session.getString("ui"));
			assertEquals(33, session.getInt("ag"));
			assertEquals("1990-01-02", session.getString("bi"));
			assertEquals(1, session.getInt("ge"));
			// Each session's vi must equal the visitor ID stored in the info row.
			assertEquals(query("select vi from info"), session.getString("vi"));
		}
	}

	@Test
	public void locationIsSetFromExtrasCachedFixOrFirstUpdate() throws Exception {
		handle(new Intent("setLocation").putExtra("latitude", 1.5)
				.putExtra("longitude", 2.5).putExtra("accuracy", 3.0F));
		// The numbers are reported as strings of the given double and float values.
		assertEquals("[\"1.5\",\"2.5\",\"3.0\"]",
				sendAndGetOpenSession().getJSONArray("lo").toString());

		// No last known location is set yet, so the value checked below has to arrive as a
		// location update.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// on a worker thread like the service's, whose looper quits when the service stops
		HandlerThread worker = new HandlerThread(Control.SERVICE_NAME);
		worker.start();
		new Handler(worker.getLooper()).post(() -> handle("getLocationAndRecord"));
		// Runs the posted handle now; quitting afterwards leaves no live looper when the update
		// arrives.
		shadowOf(worker.getLooper()).idle();
		worker.quit();
		Location update = new Location(LocationManager.GPS_PROVIDER);
		update.setLatitude(10);
		update.setLongitude(20);
		shadowOf(locationManager).simulateLocation(update);
		// The update is delivered once the main looper is idled, and only then does the info row
		// hold it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[\"10.0\",\"20.0\",\"1.0\"]", query("select lo from info"));

		Location cached = new Location(LocationManager.GPS_PROVIDER);
		cached.setLatitude(30);
		cached.setLongitude(40);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
		// With a last known location set, getLocationAndRecord stores it during the call, with no
		// looper idling.
		handle("getLocationAndRecord");
		assertEquals("[\"30.0\",\"40.0\",\"1.0\"]", query("select lo from info"));
	}

	@Test
	public void eventsAreLoggedAndTimedEventClosedWithDuration() throws Exception {
		handle(new Intent("logEvent").putExtra("eventName", "tap")
				.putExtra("eventParameters", "{\"x\":1}"));
		handle(new Intent("logEvent").putExtra("eventName", "level").putExtra("isTimedEvent", true));
		// Shifting ts back 45 s makes the later duration 45000 ms plus the test's running time,
		// hence the 45000 to 55000 window.
		execute("update ev set ts = ts - 45000 where na = 'level'");

		JSONArray events = sendAndGetOpenSession().getJSONArray("ev");
		// Only the untimed 'tap' is reported while 'level' is still running, so open timed events
		// are held back.
		assertEquals(1, events.length());
		assertEquals(1, events.getJSONObject(0).getJSONObject("pa").getInt("x"));
		assertFalse(events.getJSONObject(0).getBoolean("ti"));

		handle(new Intent("endTimedEvent").putExtra("eventName", "level"));
		assertEquals("true", query("select es from ev where na = 'level'"));
		long duration = Long.parseLong(query("select du from ev where na = 'level'"));
		assertTrue(duration >= 45000 && duration < 55000);
		events = sendAndGetOpenSession().getJSONArray("ev");
		assertEquals(2, events.length());
		// The report gives du in seconds (45, within 5), while the table holds milliseconds.
		assertEquals(45, events.getJSONObject(1).getInt("du"), 5);
	}

	@Test
	public void errorIsLoggedInOpenSession() throws Exception {
		handle(new Intent("logError").putExtra("name", "NPE").putExtra("message", "boom")
				.putExtra("lineNumber", 42));
		// The error row's si must equal the _id of the open session.
		assertEquals(query("select _id from se where ss = 'false'"), query("select si from er"));
		JSONObject error = sendAndGetOpenSession().getJSONArray("er").getJSONObject(0);
		assertEquals("NPE", error.getString("na"));
		assertEquals("boom", error.getString("me"));
		// The integer lineNumber ends up as the string "42" in st.
		assertEquals("42", error.getString("st"));
	}

	@Test
	public void purchaseIsLoggedWithCostAndCurrency() throws Exception {
		handle(new Intent("logPurchase").putExtra("name", "coins").putExtra("cost", 9.99F)
				.putExtra("currency", "EUR"));
		JSONObject purchase = sendAndGetOpenSession().getJSONArray("pu").getJSONObject(0);
		assertEquals("coins", purchase.getString("na"));
		// 9.99F widens to about 9.9899998 as a double, hence the 0.001 tolerance.
		assertEquals(9.99, purchase.getDouble("co"), 0.001);
		assertEquals("EUR", purchase.getString("cu"));
		// No parameters were given, yet the report still carries an empty pa object.
		assertEquals(0, purchase.getJSONObject("pa").length());
	}

	@Test
	public void pageViewsAreCounted() {
		handle("logPageView");
		handle("logPageView");
		// Each logPageView adds one to pv of the open session, so two calls give 2.
		assertEquals("2", query("select pv from se where ss = 'false'"));
	}

	@Test
	public void reportNeedsCarrierAndNewData() {
		// Nothing is new since serviceInit's report, so the count stays at 1.
		handle("sendTrackInfo");
		assertEquals(1, reports.size());

		// With an empty operator name no report is sent despite the new page view; once the name
		// is back, the pending data is sent.
		setCarrier("");
		handle("logPageView");
		handle("sendTrackInfo");
		assertEquals(1, reports.size());

		setCarrier("Carrier");
		handle("sendTrackInfo");
		assertEquals(2, reports.size());
	}

	@Test
	public void cleanRemovesSentDataAndKeepsOpenTimedEvents() {
		handle(new Intent("logEvent").putExtra("eventName", "old"));
		handle(new Intent("endSession").putExtra("flag", false));
		handle(new Intent("logEvent").putExtra("eventName", "tap"));
		handle(new Intent("logEvent").putExtra("eventName", "level").putExtra("isTimedEvent", true));
		handle(new Intent("logPurchase").putExtra("name", "coins"));
		handle(new Intent("logError").putExtra("name", "NPE"));

		// Expected to remove the ended session, untimed events, purchases and errors, keeping only
		// the open session row and the still-running timed event.
		handle("cleanFinishedSession");
		assertEquals("false", query("select ss from se"));
		assertEquals("level", query("select na from ev"));
		assertEquals("0", query("select (select count(*) from pu) + (select count(*) from er)"));
	}

	/** a collector on a loopback port that answers with the given codes, then 200 */
	private HttpServer startCollector(List<String> received, int... codes) throws Exception {
		// Port 0 lets the OS choose a free port; SERVER_URL is built from the bound port below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				received.add(exchange.getRequestURI().getQuery() + " "
						+ new String(body.readAllBytes(), StandardCharsets.UTF_8));
			}
			// received already includes this request. Example with codes 500 and 503: the first
			// request gets 500, the second 503, the third and later 200.
			int code = received.size() <= codes.length ? codes[received.size() - 1] : 200;
			// A length of -1 sends the answer with no response body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		Control.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
		return server;
	}

	@Test
	public void reportIsPostedToCollectorAndCleanedAfter2xx() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer server = startCollector(received);
		try {
			// A null SEND_REPORT makes the service use HttpConnect, so the report goes to the
			// loopback collector.
			Control.SEND_REPORT = null;
			handle(new Intent("startSession").putExtra("apiKey", "key"));
			handle("logPageView");
			handle("sendTrackInfo");
		} finally {
			server.stop(0);
		}
		assertEquals(1, received.size());
		assertTrue(received.get(0).matches("apikey=key&seedUrl=\\d+ \\{\"in\":.*"));

		// Robolectric records the cleanup intent that HttpConnect started instead of running it,
		// so the test handles it by hand.
		Intent clean = shadowOf(app).getNextStartedService();
		assertEquals("cleanFinishedSession", clean.getAction());
		handle(clean);
		assertEquals("false", query("select ss from se"));
	}

	@Test
	public void httpConnectRetriesUpToItsLimit() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer server = startCollector(received, 500, 503);
		try {
			// The collector answers 500, 503, then 200: three posts with tries 0, 1 and 2, and the
			// last succeeds, so cleanup is requested.
			HttpConnect.getInstance().sendTrack("{}", 7, 0, "key");
			assertEquals(3, received.size());
			assertEquals("cleanFinishedSession", shadowOf(app).getNextStartedService().getAction());

			received.clear();
			// After clear the codes start again. tries 1 gets 500 and tries 2 gets 503; 2+1<3 is
			// false, so it stops with no 2xx and no cleanup.
			HttpConnect.getInstance().sendTrack("{}", 7, 1, "key");
			assertEquals(2, received.size());
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void timerAsksForReportEveryIntervalAndRestarts() throws Exception {
		TrackTimerTask first = Control.TRACK_TIMER_TASK;
		Control.SEND_TIME_INTERVAL = 1;
		// restartTimer schedules again with the new 1 s interval and replaces the task object.
		handle("restartTimer");
		assertNotSame(first, Control.TRACK_TIMER_TASK);

		long start = System.currentTimeMillis();
		List<Long> asked = new ArrayList<>();
		// Polls for up to 10 s until the timer's task has recorded two sendTrackInfo intents.
		while (asked.size() < 2 && System.currentTimeMillis() - start < 10000) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				assertEquals("sendTrackInfo", intent.getAction());
				asked.add(System.currentTimeMillis() - start);
			}
			Thread.sleep(10);
		}
		assertEquals(2, asked.size());
		// The first request comes about one interval after the restart, not at once; 900 allows
		// 100 ms of slack.
		assertTrue(asked.get(0) >= 900);
	}
}
