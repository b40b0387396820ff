/*
 * Default sender. It posts one JSON report to Control.SERVER_URL, with apikey and seedUrl in the
 * query. On any 2xx answer it asks TrackService to run cleanFinishedSession, so the sent rows are
 * removed. Failures and other codes are retried by calling itself until Control.SEND_TRIES
 * attempts in total, counting the tries argument; after that the report is dropped and nothing is
 * cleaned.
 */
package com.zalnolia.track.httpconnect;

import android.content.Intent;

import com.zalnolia.track.control.Control;
import com.zalnolia.track.control.SendReport;
import com.zalnolia.track.control.TrackService;
import com.zalnolia.track.utils.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 把统计数据发送到Control.SERVER_URL。发送成功后请求TrackService清除已发送的数据。<br>
 * It runs on the worker thread of TrackService, so the post blocks.
 */
public class HttpConnect implements SendReport {
	private static HttpConnect instance = null;

	private HttpConnect() {
	}

	public static synchronized HttpConnect getInstance() {
		if (instance == null) {
			instance = new HttpConnect();
		}
		return instance;
	}

	@Override
	public void sendTrack(String track, int seedUrl, int tries, String apiKey) {
		HttpURLConnection connection = null;
		// Stays 0 when opening, writing or reading throws, so that case falls into the retry
		// branch like any non-2xx code.
		int responseCode = 0;
		try {
			// A null apiKey is sent as an empty apikey value; encoding keeps characters such as &
			// or = in the key from splitting the query.
			URL url = new URL(Control.SERVER_URL + "?apikey="
					+ URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8")
					+ "&seedUrl=" + seedUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(track.getBytes(StandardCharsets.UTF_8));
			out.close();
			responseCode = connection.getResponseCode();
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (responseCode >= 200 && responseCode < 300) {
			// remove what was sent
			Intent intent = new Intent(Control.APPLICATION_CONTEXT, TrackService.class);
			intent.setAction("cleanFinishedSession");
			Control.APPLICATION_CONTEXT.startService(intent);
		} else if (tries + 1 < Control.SEND_TRIES) {
			// Example with SEND_TRIES 3: tries 0 fails and calls with 1, which fails and calls
			// with 2; then 2+1<3 is false, so there are three posts at most. Starting at tries 1
			// allows two.
			sendTrack(track, seedUrl, tries + 1, apiKey);
		}
	}
}
