/*
 * Stand-in for the SmartBeat crash-reporting service: the calls the app makes, each logging what
 * it would report. No network.
 */
package com.smrtbeat;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class SmartBeat {

	private static final String TAG = "SmartBeat";

	public static void initAndStartSession(Application application, String apiKey) {
		Log.i(TAG, "session started for " + application.getPackageName());
	}

	public static void enableLogCat() {
		Log.i(TAG, "logcat enabled");
	}

	public static void notifyOnResume(Activity activity) {
		Log.i(TAG, "resume " + activity.getLocalClassName());
	}

	public static void notifyOnPause(Activity activity) {
		Log.i(TAG, "pause " + activity.getLocalClassName());
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user id " + userId);
	}
}
