/*
 * Runs offer API requests on one background thread, in the order submitted, and posts each result
 * to its callback through a Handler on the main looper. fetch turns a request into a JSONObject,
 * or null on a network or parse failure. shutdown retires the shared instance, so the next
 * getInstance builds a fresh executor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the offer API's requests off the main thread, one at a time, and hands each JSON answer
 * (null when the call failed) to its callback on the UI thread.
 */
public class RequestManager {

	/**
	 * In milliseconds, used both for connecting and for each wait on a read.
	 */
	private static final int TIMEOUT = 8000;
	private static RequestManager sInstance;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized RequestManager getInstance() {
		if (sInstance == null) {
			sInstance = new RequestManager();
		}
		return sInstance;
	}

	public void submit(final Request.Callback callback, final Request request) {
		mExecutor.execute(new Runnable() {
			public void run() {
				final JSONObject answer = fetch(request);
				// With no callback the request still runs; only its answer is dropped.
				if (callback != null) {
					mMainHandler.post(new Runnable() {
						public void run() {
							callback.onResponse(request, answer);
						}
					});
				}
			}
		});
	}

	private static JSONObject fetch(Request request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				// getInputStream throws an IOException for HTTP error statuses, so such calls also
				// end as null.
				InputStream in = connection.getInputStream();
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						body.write(buffer, 0, n);
					}
					// The whole body is buffered and decoded as UTF-8 before parsing; an answer
					// with an "error" key is still returned as is, for the caller to judge.
					return new JSONObject(new String(body.toByteArray(), "UTF-8"));
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			LogUtils.warn("offer API call %s failed: %s", request.getApi(), e);
		} catch (JSONException e) {
			LogUtils.warn("offer API answer of %s is no JSON: %s", request.getApi(), e);
		}
		return null;
	}

	/** Stops running requests; the next getInstance() starts anew. */
	public void shutdown() {
		// Locks the class, the same lock as the static synchronized getInstance, and clears the
		// field only while it still points here, so a newer instance is kept.
		synchronized (RequestManager.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
		// shutdownNow interrupts the running request and drops queued ones, whose callbacks then
		// never run.
		mExecutor.shutdownNow();
	}
}
