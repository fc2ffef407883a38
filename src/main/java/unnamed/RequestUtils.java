package unnamed;

import com.jalvedex.offer.PPYOffers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the offer API's requests: GET &lt;API URL&gt;/&lt;api&gt; with PPYOffers.requestParams (device,
 * api_key, api_version, app_id) and the call's own parameters. The API URL is the system property
 * "unnamed.offers.apiUrl" when a run sets it, else the offer wall's service.
 */
public class RequestUtils {

	private static final String API_URL_PROPERTY = "unnamed.offers.apiUrl";
	private static final String DEFAULT_API_URL = "https://offers.jalvedex.example/api";

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	public static Request buildRequest(String api, Map<?, ?> params) {
		// Insertion order puts the common parameters first; a call's parameter with the same name
		// replaces the common value but keeps its place.
		Map<Object, Object> all = new LinkedHashMap<Object, Object>();
		if (PPYOffers.requestParams != null) {
			all.putAll(PPYOffers.requestParams);
		}
		if (params != null) {
			all.putAll(params);
		}
		// E.g. api "offers/list" with page=1 gives "<API
		// URL>/offers/list?device=…&api_key=…&page=1".
		StringBuilder url = new StringBuilder(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL)).append('/').append(api);
		char separator = '?';
		for (Map.Entry<Object, Object> e : all.entrySet()) {
			// String.valueOf turns a null key or value into the text "null".
			url.append(separator).append(encode(String.valueOf(e.getKey()))).append('=').append(encode(String.valueOf(e.getValue())));
			separator = '&';
		}
		return new Request(api, url.toString());
	}
}
