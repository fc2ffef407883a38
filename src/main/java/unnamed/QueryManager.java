/*
 * Turns a PPYOfferQuery into an offer API request and routes its answer back. submit copies the
 * query's JSON payload, minus "api", into request parameters, marks the query pending and sends it
 * through RequestManager. The callback delivers only while the query is still pending, so
 * cancelQueries silences every answer still on its way. deliver then picks the delegate method
 * from the answer and the delegate's type.
 */
package unnamed;

import com.jalvedex.offer.PPYOfferQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends PPYOffers' calls and queries through the RequestManager, and hands a query's answer to its
 * delegate: the JSON answer, the user's currency and credit, or the failure. Cancelled queries
 * hear nothing.
 */
public class QueryManager {

	private static QueryManager sInstance;

	/**
	 * The set is touched under its own lock by submit, cancelQueries and the answer's callback,
	 * which RequestManager runs on the UI thread.
	 */
	private final Set<PPYOfferQuery> mPending = new HashSet<PPYOfferQuery>();

	public static synchronized QueryManager getInstance() {
		if (sInstance == null) {
			sInstance = new QueryManager();
		}
		return sInstance;
	}

	public void send(Request.Callback callback, Request request) {
		RequestManager.getInstance().submit(callback, request);
	}

	public void submit(final PPYOfferQuery query) {
		Map<String, String> params = new HashMap<String, String>();
		// A malformed payload is logged and the request still goes out, with whatever keys were
		// copied before parsing failed, none when the payload isn't JSON at all.
		try {
			JSONObject payload = new JSONObject(query.getPayloadString());
			for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("api")) {
					params.put(key, payload.getString(key));
				}
			}
		} catch (JSONException e) {
			LogUtils.warn("bad query payload %s: %s", query.getPayloadString(), e);
		}
		// Added before sending, so the callback finds the query unless cancelQueries ran in
		// between.
		synchronized (mPending) {
			mPending.add(query);
		}
		send(new Request.Callback() {
			public void onResponse(Request request, Object results) {
				synchronized (mPending) {
					// A false remove means the query was cancelled or already answered: the set
					// holds a query once, so the same query submitted twice delivers only its
					// first answer.
					if (!mPending.remove(query)) {
						return;
					}
				}
				deliver(query, (JSONObject) results);
			}
		}, RequestUtils.buildRequest(query.getAPI(), params));
	}

	private static void deliver(PPYOfferQuery query, JSONObject answer) {
		PPYOfferQuery.QueryDelegate delegate = query.getQueryDelegate();
		if (delegate == null) {
			return;
		}
		// A null answer from a network or parse failure and an answer with an "error" key both
		// count as failures. A delegate of both kinds gets only the credit call; one of neither
		// kind hears nothing on success.
		if (answer == null || answer.has("error")) {
			delegate.onQueryFailed(query);
		} else if (delegate instanceof PPYOfferQuery.UserCreditDelegate) {
			((PPYOfferQuery.UserCreditDelegate) delegate).onUserCreditResponse(query,
					OfferUtils.getString(answer, "currency"), OfferUtils.getInt(answer, "credit"));
		} else if (delegate instanceof PPYOfferQuery.QueryJSONDelegate) {
			((PPYOfferQuery.QueryJSONDelegate) delegate).onJsonResponse(query, answer);
		}
	}

	public void cancelQueries() {
		synchronized (mPending) {
			mPending.clear();
		}
	}
}
