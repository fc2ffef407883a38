/*
 * Builds a JSON request payload whose "api" field is set at construction, with chainable put
 * methods for int and string fields and an optional delegate. The delegate interfaces share
 * onQueryFailed and add either a raw JSON callback or a callback with currency and credit.
 */
package com.jalvedex.offer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogUtils;
import unnamed.OfferUtils;

public class PPYOfferQuery {
	private JSONObject payload;
	private QueryDelegate queryDelegate;

	public interface QueryDelegate {
		public void onQueryFailed(PPYOfferQuery q);
	}

	public interface QueryJSONDelegate extends QueryDelegate {
		public void onJsonResponse(PPYOfferQuery q, JSONObject json);
	}

	public interface UserCreditDelegate extends QueryDelegate {
		public void onUserCreditResponse(PPYOfferQuery q, String cur, int credit);
	}

	public PPYOfferQuery(String api) {
		this.payload = new JSONObject();
		put("api", api);
	}

	public String getAPI() {
		return OfferUtils.getString(this.payload, "api");
	}

	public String getPayloadString() {
		return this.payload.toString();
	}

	public QueryDelegate getQueryDelegate() {
		return this.queryDelegate;
	}

	/**
	 * A JSONException is logged and swallowed, so a failed put leaves the key unset and still
	 * returns this for chaining.
	 */
	public PPYOfferQuery put(String key, int value) {
		try {
			this.payload.put(key, value);
		} catch (JSONException ex) {
			LogUtils.warn("failed to put int value %d for key %s: %s",
					value, key, ex);
		}
		return this;
	}

	public PPYOfferQuery put(String key, String value) {
		try {
			this.payload.put(key, value);
		} catch (JSONException ex) {
			LogUtils.warn("failed to put string value %s for key %s: %s",
					value, key, ex);
		}
		return this;
	}

	public PPYOfferQuery setQueryDelegate(QueryDelegate delegate) {
		this.queryDelegate = delegate;
		return this;
	}
}
