/*
 * Base class for the text and image notifications. It records in the default SharedPreferences
 * that an id has been shown, under the key "notification_" plus the id. A stored key counts as
 * shown whatever its value.
 */
package com.soltelix.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class Notification {
	
	private static final String NOTIFICATION_PREFIX = "notification_";

	public abstract void show(Context context);
	public abstract String getType();
	public abstract String getId();
	
	protected void markNotificationAsShown(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putBoolean(getNotificationPreferenceKey(), true);
		prefsEdit.commit();
	}

	private String getNotificationPreferenceKey() {
		return getNotificationPreferenceKey(getId());
	}

	public static boolean isNotificationAlreadyShown(Context context, String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// contains() is used, so the stored true value itself is never read.
		return prefs.contains(getNotificationPreferenceKey(id));
	}
	
	public static String getNotificationPreferenceKey(String id) {
		return NOTIFICATION_PREFIX+id;
	}
}
