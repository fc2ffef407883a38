/*
 * STAND-IN for the push library's entry point (the push service itself can't be had here): keeps
 * the application that took off, for PushManager.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static UAirship sShared;

	private final Application mApplication;

	private UAirship(Application application) {
		mApplication = application;
	}

	public static synchronized void takeOff(Application application) {
		sShared = new UAirship(application);
	}

	public static synchronized UAirship shared() {
		if (sShared == null) {
			throw new IllegalStateException("takeOff() first");
		}
		return sShared;
	}

	public Application getApplication() {
		return mApplication;
	}
}
