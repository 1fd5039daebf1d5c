/*
 * Stand-in for the analytics service's Tracker (Google Analytics v2), which no registry serves:
 * only the members the app calls, logging what they are given; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String LOGTAG = "Tracker";

	public void sendView(String screen) {
		Log.d(LOGTAG, "view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(LOGTAG, "event " + category + " " + action + " " + label + " " + value);
	}

	public void sendException(String description, boolean fatal) {
		Log.d(LOGTAG, "exception " + description + " fatal=" + fatal);
	}

	public void sendException(String threadName, Throwable exception, boolean fatal) {
		Log.d(LOGTAG, "exception in " + threadName + " fatal=" + fatal, exception);
	}
}
