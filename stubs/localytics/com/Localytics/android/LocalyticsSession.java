package com.Localytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Localytics analytics SDK, which no registry serves: it sends nothing and only
 * logs each call under the tag "LocalyticsSession", so that a run can see the session and its
 * events.
 */
public class LocalyticsSession {

	static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context context, String appKey) {
		Log.i(TAG, "new session for " + appKey);
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void upload() {
		Log.i(TAG, "upload");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void tagEvent(String event) {
		Log.i(TAG, "tagEvent " + event);
	}
}
