// Stand-in for the crash reporting service's client library: everything it is given goes to the
// device log (android.util.Log) instead of a remote service.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Crash reporting calls the app makes, written to android.util.Log.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start");
	}

	/**
	 * Reaches logcat here, unlike the real client.
	 */
	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
