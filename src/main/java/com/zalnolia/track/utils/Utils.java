/*
 * Static helpers that read device, app and locale facts from Android APIs and build random IDs.
 * Each call reads afresh and caches nothing, so values such as the locale or the carrier can
 * differ between calls.
 */
package com.zalnolia.track.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.TimeZone;
import java.util.UUID;

/**
 * TrackService用到的设备和应用信息以及工具方法。<br>
 */
public class Utils {

	/**
	 * Session and visitor IDs are both fresh random UUID strings; a visitor ID stays the same only
	 * while the caller keeps the stored one.
	 */
	public static String createSessionId() {
		return UUID.randomUUID().toString();
	}

	public static String createVisitorId() {
		return UUID.randomUUID().toString();
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static void printOutToConsole(String message) {
		System.out.println(message);
	}

	/**
	 * Returns null when the package manager has no entry for this app's own package name.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAndroidSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Takes the first locale of the current configuration; Configuration.getLocales needs API 24.
	 */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0)
				.getLanguage();
	}

	/**
	 * the hardware ids need a privileged permission since Android 10, so the ANDROID_ID is used
	 */
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the network operator name, "none" when the device reports none
	 */
	public static String getCarrier(Context context) {
		// A missing telephony service, a null operator name and an empty one all give "none", so
		// callers never get null or an empty string.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = telephonyManager == null ? null : telephonyManager
				.getNetworkOperatorName();
		if (carrier == null || "".equals(carrier)) {
			return "none";
		}
		return carrier;
	}

	/**
	 * Pixel sizes from the current display metrics, so width and height follow the current
	 * configuration.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
