/*
 * STAND-IN for the push library's manager. The push service can't be had here: a run delivers a
 * registration or a push as the service would, with deliverRegistration and deliverPush. A push is
 * turned into a notification by the app's builder and shown, then its intent is handed to the
 * app's receiver, as is the registration.
 */
package com.urbanairship.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

public class PushManager {

	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static PushManager sShared;

	private final PushPreferences mPreferences = new PushPreferences();
	private Class<?> mIntentReceiver;
	private PushNotificationBuilder mNotificationBuilder;
	private boolean mPushEnabled;
	private int mNextNotificationId = 1000;

	public static synchronized PushManager shared() {
		if (sShared == null) {
			sShared = new PushManager();
		}
		return sShared;
	}

	public static void enablePush() {
		shared().mPushEnabled = true;
	}

	public void setIntentReceiver(Class<?> receiver) {
		mIntentReceiver = receiver;
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		mNotificationBuilder = builder;
	}

	public PushPreferences getPreferences() {
		return mPreferences;
	}

	/** The push service registered this device under the apid. */
	public void deliverRegistration(String apid) {
		if (mPushEnabled) {
			sendToReceiver(new Intent(ACTION_REGISTRATION_FINISHED).putExtra(EXTRA_APID, apid));
		}
	}

	/** A push arrived: shown as a notification, then told to the app's receiver. */
	public void deliverPush(String pushId, String alert, Map<String, String> extras) {
		if (!mPushEnabled) {
			return;
		}
		Application app = UAirship.shared().getApplication();
		int notificationId = mNextNotificationId++;
		Notification notification = mNotificationBuilder.buildNotification(pushId, alert, new HashMap<String, String>(extras));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
		Intent pushIntent = new Intent(ACTION_PUSH_RECEIVED).putExtra(EXTRA_PUSH_ID, pushId).putExtra(EXTRA_ALERT, alert)
				.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		for (Map.Entry<String, String> e : extras.entrySet()) {
			pushIntent.putExtra(e.getKey(), e.getValue());
		}
		sendToReceiver(pushIntent);
	}

	private void sendToReceiver(Intent intent) {
		if (mIntentReceiver != null) {
			Application app = UAirship.shared().getApplication();
			app.sendBroadcast(intent.setClass(app, mIntentReceiver));
		}
	}
}
