package unnamed;

/**
 * One call of the offer API: its name and the URL that carries its parameters.
 */
public class Request {

	/** Hears the answer of a request, on the UI thread: the JSON answer, or null when it failed. */
	public interface Callback {
		/**
		 * results is a JSONObject, or null when the call or the parsing of its answer failed.
		 */
		void onResponse(Request request, Object results);
	}

	private final String mApi;
	private final String mUrl;

	public Request(String api, String url) {
		mApi = api;
		mUrl = url;
	}

	public String getApi() {
		return mApi;
	}

	public String getUrl() {
		return mUrl;
	}
}
