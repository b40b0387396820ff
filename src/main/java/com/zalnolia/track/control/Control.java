/*
 * Holds the settings and runtime objects shared by TrackService, its timer task and the sender,
 * all as plain static fields. The tunable values are mutable, and tests overwrite them and restore
 * them afterwards. The context, database, timer and API key start null, and HttpConnect needs
 * APPLICATION_CONTEXT set before a 2xx answer arrives.
 */
package com.zalnolia.track.control;

import android.content.Context;

import com.zalnolia.track.datastorage.DBManager;

import java.util.Timer;

/**
 * TrackService共享的设置和运行状态。<br>
 */
public class Control {
	// name of the worker thread of TrackService
	public static final String SERVICE_NAME = "TrackService";
	// api version sent in the info row
	public static final String TRACK_API_VERSION = "1.0";
	// seconds between two reports of the timer
	public static int SEND_TIME_INTERVAL = 60;
	// minutes after which a session ends
	public static int SESSION_TIMEOUT = 30;
	// minimum time in ms and distance in m between location updates
	public static long LOCATION_TIME = 60000;
	public static float LOCATION_DISTANCE = 10;
	// collector that HttpConnect posts reports to
	public static String SERVER_URL = "http://localhost:8080/track";
	// how many times HttpConnect tries to send one report
	public static int SEND_TRIES = 3;

	// set by the service in onCreate
	public static Context APPLICATION_CONTEXT = null;
	public static DBManager DB_MANAGER = null;
	/**
	 * TRACK_TIMER_TASK is replaced by restartTimer and set back to null by endTrack, as the tests
	 * assert.
	 */
	public static Timer TRACK_TIMER = null;
	public static TrackTimerTask TRACK_TIMER_TASK = null;
	// set by startSession
	public static String APIKEY = null;
	// an app may set its own sender; HttpConnect is used when it is null
	public static SendReport SEND_REPORT = null;
}
