package com.valnotro.util;

import android.util.Log;

/**
 * The SDK's logging: hands on to {@link Log} the messages at or above the level set by
 * "log.level" in yogisdk.properties (debug, info, warn or error); "off", the default, logs nothing.
 */
public class YLog {

	/**
	 * A level's index is its rank. A message logs when its index is at least the index of the
	 * setting: with "warn" (2), w and e log, while d and i don't.
	 */
	private static final String[] LEVELS = { "debug", "info", "warn", "error" };

	private static boolean isLoggable(int level) {
		// The setting is read on every call.
		String setting = SDKConfig.getLogLevel();
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equalsIgnoreCase(setting)) {
				return level >= i;
			}
		}
		// "off", null or any unknown value matches no level, so nothing is logged.
		return false;
	}

	public static void d(String tag, String msg) {
		if (isLoggable(0)) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (isLoggable(0)) Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (isLoggable(1)) Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (isLoggable(1)) Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (isLoggable(2)) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (isLoggable(2)) Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (isLoggable(3)) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isLoggable(3)) Log.e(tag, msg, tr);
	}
}
