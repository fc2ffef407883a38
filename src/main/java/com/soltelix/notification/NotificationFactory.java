/*
 * Turns a notification envelope holding "id", "type" and "data" into a notification, or into null.
 * It returns null when a key is missing, when the type is neither "text" nor "image", when a text
 * notification's id is already recorded as shown, and when an image notification is not eligible.
 * An image notification is eligible when its own preference key is not false and neither of its
 * packages is installed. Only then is its background downloaded. This download blocks, so this
 * code runs on NotificationManager's worker thread.
 */
package com.soltelix.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFactory {

	public static Notification createNotification(JSONObject json, Context context, Handler handler) {
		Notification notification = null;
		try {
			notification = doCreateNotification(json, context, handler);
		} catch (JSONException e) {
		}
		return notification;
	}

	private static Notification doCreateNotification(JSONObject json, Context context, Handler handler) throws JSONException {
		Notification notification = null;
		String id = json.getString("id");
		String type = json.getString("type");
		JSONObject data = json.getJSONObject("data");
		
		// The shown record only affects text notifications; image ones are gated by their own
		// preference key below.
		boolean alreadyShown = Notification.isNotificationAlreadyShown(context, id);
		
		if (type.equals("text")) {
			notification = alreadyShown ? null : new TextNotification(id, data);
		} else if (type.equals("image")) {
			ImageNotification imageNotification = new ImageNotification(data, id, context.getResources(), handler);
			notification = imageNotification;
			
			if (isShowable(context, imageNotification.getPreferenceKey()) 
					&& !isInstalled(context, imageNotification.getFreeAppPackageName())
					&& !isInstalled(context, imageNotification.getPaidAppPackageName())) {
				
				imageNotification.fetchBackgroundDrawable();
			} else {
				// An ineligible image notification is discarded, and its background is never
				// downloaded.
				notification = null;
			}
		}
		return notification;
	}

	 /**
	  * A null package name counts as not installed. Otherwise the method scans the installed
	  * applications one by one for an exact package-name match.
	  */
	 private static boolean isInstalled(Context context, String packageName) {
		 boolean installed = false;
		 if (packageName != null) {
			 PackageManager pm = context.getPackageManager();
			 List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			 for (ApplicationInfo packageInfo : packages) {
			     if(packageName.equals(packageInfo.packageName)) {
			    	 installed = true;
			    	 break;
			     }
			 }
		 }
		 return installed;
	 }
	 
	 public static boolean isShowable(Context context, String key) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A key that has never been written counts as showable.
			return prefs.getBoolean(key, true);
	 }

	
}
