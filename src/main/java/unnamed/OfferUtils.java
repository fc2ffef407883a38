package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The offer screens' helpers for requests and their JSON answers; a missing value reads as the
 * given default (0 or null without one).
 */
public class OfferUtils {

	public static Request createRequest(String api, Map<?, ?> params) {
		return RequestUtils.buildRequest(api, params);
	}

	/**
	 * @return true for an answer; false, with the warning shown, when there is none or it is an error
	 */
	public static boolean checkResponse(Context context, JSONObject json, String warning) {
		// An answer with an "error" key counts as a failure even when it also holds data.
		if (json != null && !json.has("error")) {
			return true;
		}
		// When json is null, or its error has no text, getString gives null as the alert's
		// message.
		DialogUtils.showAlert(context, android.R.drawable.ic_dialog_alert, warning, getString(json, "error"));
		return false;
	}

	public static int getInt(JSONObject json, String key) {
		return getInt(json, key, 0);
	}

	public static int getInt(JSONObject json, String key, int defaultValue) {
		// optInt also reads numeric strings, e.g. "20" as 20; any other value gives the default.
		return json == null ? defaultValue : json.optInt(key, defaultValue);
	}

	public static String getString(JSONObject json, String key) {
		return getString(json, key, null);
	}

	public static String getString(JSONObject json, String key, String defaultValue) {
		// A JSON null reads as the default, not as the text "null" that optString would give.
		return json == null || json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}
}
