/*
 * Answers connectivity questions from the system ConnectivityManager and PackageManager; each call
 * queries the current state and nothing is cached.
 */
package com.valnotro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * Check whether the device is connected to network
	 * 
	 * @param ctx
	 *            origin/calling activity context
	 * @return true if online
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, so both checks are
		// needed; a network that is still connecting counts as offline.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	public static boolean isOnWIFI(Context ctx) {
      ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      return mWifi != null && mWifi.isConnected();
	}
	
	public static boolean isPhone(Context ctx) {
  	// This reports the telephony hardware feature, not whether a SIM or a cellular connection is
  	// present.
  	return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

}
