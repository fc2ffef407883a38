/*
 * STAND-IN for the analytics library (its service can't be had here): an event is only written to
 * the log.
 */
package com.flurry.android;

import android.util.Log;

public class FlurryAgent {

	public static void onEvent(String eventId) {
		Log.i("FlurryAgent", "event: " + eventId);
	}
}
