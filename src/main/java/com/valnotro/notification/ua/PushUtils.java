package com.valnotro.notification.ua;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;

import java.util.HashSet;
import java.util.Set;

/**
 * utility functions to update push settings
 * 
 */

public class PushUtils {

	public static final String TAG = PushUtils.class.getName();

	/**
	 * enables push notifications in urban airship.
	 * Clicking a notification launches notificationClickLaunchClass.
	 * The device is tagged with the app version name and the device brand.
	 * @param app
	 * @param notificationClickLaunchClass
	 */
	public static void enableUA(Application app, 
			Class<?> notificationClickLaunchClass) {
		// takeOff comes first because the PushManager calls below depend on it.
		UAirship.takeOff(app);
		PushManager.shared().setIntentReceiver(UAReceiver.class);
		
		YPPushNotificationBuilder nb =
			new YPPushNotificationBuilder(app, notificationClickLaunchClass);
		PushManager.shared().setNotificationBuilder(nb);
		
		PushManager.enablePush();

		PushPreferences prefs = PushManager.shared().getPreferences();
		// If the package lookup fails, only the brand is tagged. An empty brand is left out, so
		// the set can be empty.
		Set<String> tags = new HashSet<String>();

		try {
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			String version = pInfo.versionName;
			tags.add(version);
		} catch (PackageManager.NameNotFoundException e) {
			YLog.e(TAG, "error getting version name", e);
		}
		
		String deviceBrand = Build.BRAND;
		if(!StringUtils.isEmpty(deviceBrand)){
			tags.add(deviceBrand);
		}
		
		
		prefs.setTags(tags);
	}
}
