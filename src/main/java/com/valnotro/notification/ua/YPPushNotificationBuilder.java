/*
 * Wraps the app's launch intent inside an intent for NotificationTrackingService, together with
 * the platform's notificationId from the push extras and the push library's id. It then shows it
 * as an auto-cancelling notification whose title is the app's label and whose text is the alert.
 */
package com.valnotro.notification.ua;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushNotificationBuilder;
import com.valnotro.util.AppUtils;

import java.util.Map;

/**
 * Builds the notification of a push: tapping it starts NotificationTrackingService, which opens
 * the app's launch class and tells the platform that the message was opened.
 */
public class YPPushNotificationBuilder implements PushNotificationBuilder {

	private final Context mContext;
	private final Class<?> mLaunchClass;
	/**
	 * Incremented for each notification so every PendingIntent gets its own request code. With
	 * FLAG_UPDATE_CURRENT, a shared code would let a newer push overwrite the extras of an older
	 * notification's intent.
	 */
	private int mRequestCode = 0;

	public YPPushNotificationBuilder(Context context, Class<?> launchClass) {
		mContext = context.getApplicationContext();
		mLaunchClass = launchClass;
	}

	@Override
	public Notification buildNotification(String pushId, String alert, Map<String, String> extras) {
		Intent launchIntent = new Intent(mContext, mLaunchClass);
		// NEW_TASK is needed because the activity is started later from a service rather than from
		// an activity.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent trackingIntent = new Intent(mContext, NotificationTrackingService.class);
		trackingIntent.putExtra(NotificationTrackingService.INTENT_KEY_LAUNCH_INTENT, launchIntent);
		trackingIntent.putExtra("notificationId", extras.get("notificationId"));
		trackingIntent.putExtra("vendorNotificationId", pushId);
		PendingIntent contentIntent = PendingIntent.getService(mContext, mRequestCode++, trackingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(android.R.drawable.stat_notify_chat, alert, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(mContext, AppUtils.getApplicationLabel(mContext), alert, contentIntent);
		return notification;
	}
}
