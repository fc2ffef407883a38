package com.valnotro.exception;

import com.valnotro.util.YLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service answered with an error. Its error body is a JSON object whose "code" is the
 * service's error code (102 and 300: the access info was refused); -1 when the body can't be read.
 */
public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private int mErrorCode = -1;

	public ServerErrorException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	/**
	 * Builds the exception from an HTTP error answer.
	 */
	public static ServerErrorException parseError(String tag, int httpCode, String body) {
		// Stays -1 when the body is null, is not JSON, or has no integer "code".
		int errorCode = -1;
		String message = body;
		if (body != null) {
			try {
				JSONObject json = new JSONObject(body);
				errorCode = json.getInt("code");
				// Falls back to the whole body when there is no "message". Example: http 401 with
				// {"code":102,"message":"x"} gives "http 401, error 102: x".
				message = json.optString("message", body);
			} catch (JSONException e) {
				YLog.e(tag, "unreadable error body: " + body);
			}
		}
		return new ServerErrorException(errorCode,
				"http " + httpCode + ", error " + errorCode + ": " + message);
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
