/*
 * Drives TrackService through a whole app lifecycle under Robolectric. It sets a carrier and a GPS
 * location first. Then it feeds one intent per library call, in the order an app would: init,
 * start session, user data, events, purchase, error, page view and send. Each start builds a new
 * service instance, so state carries over through the Control statics and the database. Intents
 * the service started itself are drained and handled, then endTrack runs, and the lines the
 * collector wrote are printed.
 */
package com.zalnolia.track;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.zalnolia.track.control.TrackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An app's part, with Robolectric as the host: the README's start command runs it against the
 * stand-in collector in stubs/. It is an example, not a test, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackExample {
	private void start(Intent intent) {
		// handleIntent passes the intent given to buildIntentService to onHandleIntent, so the
		// action named here is the one processed.
		Robolectric.buildIntentService(TrackService.class, intent).create().handleIntent();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: a carrier and a GPS fix
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkOperatorName("Example Carrier");
		// Grants fine location and enables GPS so that getLocationAndRecord can read the last
		// known location set below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		start(new Intent("serviceInit"));
		start(new Intent("startSession").putExtra("apiKey", "example-key"));
		start(new Intent("setUserId").putExtra("userId", "player-1"));
		start(new Intent("setAge").putExtra("age", 28));
		start(new Intent("setGender").putExtra("gender", 1));
		start(new Intent("getLocationAndRecord"));
		start(new Intent("logEvent").putExtra("eventName", "level_1").putExtra("isTimedEvent", true));
		start(new Intent("logEvent").putExtra("eventName", "tap")
				.putExtra("eventParameters", "{\"button\":\"play\"}"));
		start(new Intent("endTimedEvent").putExtra("eventName", "level_1"));
		start(new Intent("logPurchase").putExtra("name", "coins").putExtra("cost", 0.99F)
				.putExtra("currency", "EUR"));
		start(new Intent("logError").putExtra("name", "IOException")
				.putExtra("message", "save failed").putExtra("lineNumber", 12));
		start(new Intent("logPageView"));
		start(new Intent("sendTrackInfo"));

		// the intents that the library started itself
		Intent next;
		// getNextStartedService removes and returns the next recorded startService intent, for
		// example the cleanFinishedSession that HttpConnect requests after a 2xx. The loop ends
		// when none is left.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("the service started itself: " + next.getAction());
			start(next);
		}
		// Comes after the drain, since the tests show endTrack ends the session, drops the timer
		// task and stops the service.
		start(new Intent("endTrack"));

		Path reports = Path.of("target", "track-reports.txt");
		if (Files.exists(reports)) {
			System.out.println("the collector received:");
			Files.readAllLines(reports).forEach(System.out::println);
		}
	}
}
