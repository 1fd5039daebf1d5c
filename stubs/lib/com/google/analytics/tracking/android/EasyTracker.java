/*
 * Stand-in for the analytics service's EasyTracker (Google Analytics v2), which no registry serves:
 * only the members the app calls, logging what they are given; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		Log.d("EasyTracker", "setContext " + context);
	}

	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "activityStart " + activity);
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "activityStop " + activity);
	}
}
