/*
 * Formats each message with LangUtils.format, so a pattern that doesn't fit its arguments is
 * logged as raw text, and writes it under the tag "Offers".
 */
package unnamed;

import android.util.Log;

/**
 * The offer wall's log, with printf-style messages.
 */
public class LogUtils {

	private static final String TAG = "Offers";

	public static void error(String format, Object... args) {
		Log.e(TAG, LangUtils.format(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, LangUtils.format(format, args));
	}
}
