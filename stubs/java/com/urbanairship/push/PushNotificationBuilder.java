/*
 * STAND-IN for the push library: what an app hands to PushManager to turn a push into the
 * notification that is shown.
 */
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {

	Notification buildNotification(String pushId, String alert, Map<String, String> extras);
}
