/*
 * Fetches the video channel config from the web service with an OAuth-signed HTTP GET and turns
 * the JSON reply into a VideoChannelConfig. The constructor builds the user agent and the base URL
 * once; each fetch appends the current children's ids, sends the caller's hash as If-None-Match,
 * and maps HTTP status, network and parse failures onto the app's exception types. A 200 must
 * carry an Etag, while a 304 skips parsing. The result is a two-element array holding the config
 * (null on 304) and the server hash.
 */
package com.valnotro.video;

import android.content.Context;
import android.os.Looper;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.Constants;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDAOHttpImpl {

	private static final String ETAG_HEADER_NAME = "Etag";
	private static final String GETVIDEOCONFIG_WS_VERSION = "1.0";
	private static final String TAG = "VideoDAOHttpImpl";
	/**
	 * Base URL whose query string is already started, so child ids are appended with &.
	 */
	private String mServiceURL = null;
	private String mUserAgent = null;
	
	/**
	 * Read each time getHttpClient builds a client, so changes apply to later requests; values are
	 * in milliseconds.
	 */
	public static int CONNECTION_TIMEOUT = 3000;
	public static int SOCKET_TIMEOUT = 3000;
	
	public VideoDAOHttpImpl(Context appContext) throws ApplicationException {
		// When the current thread has no Looper, one is prepared just around the user-agent lookup
		// and quit right after; a thread that already has one keeps it untouched.
		if (Looper.myLooper() == null) {
			Looper.prepare();
			mUserAgent = WebUtils.getUserAgent(appContext);
			Looper.myLooper().quit();
		} else {
			mUserAgent = WebUtils.getUserAgent(appContext);
		}
		
		String deviceID  = ValnoTro.getInstance(appContext).getDeviceId();
		try {
			// An unsupported encoding surfaces as IOException and becomes ApplicationException, so
			// construction fails instead of leaving the URL null.
			mServiceURL = SDKConfig.getWSServerUrl() + 
				"/developer_access/getvideos.php?" +
				Constants.URL_PARAM_DEV_ID + "=" + URLEncoder.encode(deviceID, "UTF8") +
				"&" + Constants.URL_PARAM_WS_VERSION + "=" + URLEncoder.encode(GETVIDEOCONFIG_WS_VERSION, "UTF8");
			mServiceURL = WebUtils.addExtraInfo(appContext, mServiceURL);
		} catch (IOException e) {
			YLog.e(TAG, "error with video config url", e);
			throw new ApplicationException(e);
		}
	}
	
	public Object[] getVideoChannelConfig(Context context, String configHash) 
		throws ApplicationException, AuthorizationException, StorageException, SystemException, ConnectTimeoutException, NetworkUnavailableException 
	{
		if (!NetworkUtils.isOnline(context)) {
			throw new NetworkUnavailableException();
		}
		VideoChannelConfig videoConfig = null;
		HttpEntity respEntity = null;
		String response = null;

		OAuthConsumer consumer;
		HttpClient client;
		boolean isNotModified = false;
		String serverConfigHash = null;
		
		if (!NetworkUtils.isOnline(context)) {
			throw new NetworkUnavailableException();
		}
		
		// A fresh client per call; its connection manager is shut down in the finally below.
		client = getHttpClient();
		
		try {
			consumer = SecurityUtils.getOAuthConsumer(context);
		} catch (IOException e) {
			throw new SystemException(e);
		} 
		
		List<YogiChild> children = YogiConfig.getInstance(context).getChildren();
		// Children are numbered from 1, e.g. children a and b append &childId[1]=a&childId[2]=b.
		int i = 0;
		StringBuilder sBuilder = new StringBuilder(mServiceURL);
		for (YogiChild child : children) {
			i++;
			sBuilder.append("&childId[" + i + "]=");
			sBuilder.append(child.mChildId);
		}
		
		HttpGet httpGet = new HttpGet(sBuilder.toString());
		httpGet.addHeader("User-Agent", mUserAgent);
		// On the first fetch configHash is null; later fetches send the last Etag so an unchanged
		// config can come back as 304.
		httpGet.addHeader("If-None-Match", configHash);
		
		try {
			// Signing runs after the full URL is built; any signing failure becomes
			// AuthorizationException.
			consumer.sign(httpGet);
		} catch (Exception e) {
			YLog.e(TAG, "error signing request", e);
			throw new AuthorizationException(e);
		}
		
		
		// Catch order matters: ConnectTimeoutException, NoHttpResponseException and
		// SocketTimeoutException are IOException subtypes and would otherwise fall into the
		// generic I/O branch.
		try {
			YLog.d(TAG, "getting video config from " + mServiceURL);
			HttpResponse resp = client.execute(httpGet);
			
			int responseCode = resp.getStatusLine().getStatusCode();
			// The body is read before the status switch so the error branch can log it and hand it
			// to ServerErrorException.parseError.
			respEntity = resp.getEntity();
			if (respEntity != null) {
				response = EntityUtils.toString(respEntity);
				YLog.w(TAG, response);
			}
			
			switch (responseCode) {
			case HttpStatus.SC_OK:
				// A 200 without Etag is rejected, because the hash is needed for later conditional
				// requests.
				Header etagHeader = resp.getFirstHeader(ETAG_HEADER_NAME);
				if (etagHeader == null) {
					YLog.e(TAG, "getConfig: missing etag in server response");
					throw new SystemException("missing etag in server response");
				} else {
					serverConfigHash = etagHeader.getValue();
					YLog.d(TAG, "server configHash=" + serverConfigHash);
				}
				break;

			case HttpStatus.SC_NOT_MODIFIED:
				// On 304 the Etag is optional; serverConfigHash stays null without it.
				etagHeader = resp.getFirstHeader(ETAG_HEADER_NAME);
				if (etagHeader != null) {
					serverConfigHash = etagHeader.getValue();
					YLog.d(TAG, "http 304, server configHash=" + serverConfigHash);
				}
				isNotModified = true;				
				break;
				
			default:
				YLog.e(TAG, "server error:httpCode=" + responseCode + " responseContent=" + response);
				ServerErrorException sEx = ServerErrorException.parseError(TAG, responseCode, response);
				// Service error codes 102 and 300 both map to AuthorizationException; any other
				// code becomes SystemException wrapping the parsed error.
				switch (sEx.getErrorCode()) {
				case 102:
					throw new AuthorizationException();
				case 300:
					throw new AuthorizationException();
				default:
					throw new SystemException(sEx);
				}
			}
			
		} catch (ConnectTimeoutException e) {
			YLog.e(TAG, "Connection timeout", e);
			throw e;
		} catch (NoHttpResponseException e) {
			YLog.e(TAG, "no response", e);
			throw new SystemException(e);
		} catch (ParseException e) {
			YLog.e(TAG, "Error parsing response", e);
			throw new SystemException(e);
		} catch (SocketTimeoutException e) {
			// Read timeouts are reported as ConnectTimeoutException so callers handle one timeout
			// type.
			throw new ConnectTimeoutException(e.getMessage());
		} catch (IOException e) {
			YLog.e(TAG, "I/O error", e);
			throw new SystemException(e);
		} finally {
			// Runs on every path, releasing the per-call client's connections.
			client.getConnectionManager().shutdown();
		}

		// Parsing happens after the connection is closed, from the body string already read.
		if (!isNotModified) {
			videoConfig = parseVideoChannels(response);
		}
		
		return new Object[] { videoConfig, serverConfigHash };
	}
	
	/**
	 * Missing required keys (channels, name, imageUrl, videos, id, title, sd, hd, their imageUrl
	 * and url, and childpermissions) raise JSONException, which becomes SystemException and aborts
	 * the whole parse.
	 */
	private VideoChannelConfig parseVideoChannels(String response) throws SystemException {
		VideoChannelConfig videoConfig = new VideoChannelConfig();
		
		try {
			JSONObject jVideoConfig = new JSONObject(response);
			JSONArray channels = jVideoConfig.getJSONArray("channels");
			// it is possible to get a null or empty response if no channels were found
			if (channels.length() != 0) {
				for (int i=0; i < channels.length(); i++) {
					JSONObject jChannel = channels.getJSONObject(i);
					String channelName = jChannel.getString("name");
					if (StringUtils.isEmpty(channelName)) {
						YLog.e(TAG, "found empty channel name, skipping");
						continue;
					}
					// A channel is added even if each of its videos ends up skipped.
					VideoChannel channel = new VideoChannel(channelName);
					String imageUrl = jChannel.getString("imageUrl");
					channel.setThumbnailUrl(imageUrl);
					JSONArray jVideos = jChannel.getJSONArray("videos");
					if (jVideos != null) {
						for (int j=0; j < jVideos.length(); j++) {
							JSONObject jVideo = jVideos.getJSONObject(j);
							String id = jVideo.getString("id");
							if (StringUtils.isEmpty(id)) {
								YLog.e(TAG, "found video with empty id, skipping");
								continue;
							}
							String videoTitle = jVideo.getString("title");
							YogiVideo video = new YogiVideo();
							video.setId(id);
							video.setTitle(videoTitle);
							JSONObject jLowResInfo = jVideo.getJSONObject("sd");
							JSONObject jNormalResInfo = jVideo.getJSONObject("hd");
							String videoLowResImageUrl = null;
							String videoLowResContentUrl = null;
							String videoNormalResImageUrl = null;
							String videoNormalResContentUrl = null;
							if (jLowResInfo != null) {
								videoLowResImageUrl = jLowResInfo.getString("imageUrl");
								videoLowResContentUrl = jLowResInfo.getString("url");
								video.setLowResThumbnailUrl(videoLowResImageUrl);
								video.setLowResStreamUrl(videoLowResContentUrl);
							}
							if (jNormalResInfo != null) {
								videoNormalResImageUrl = jNormalResInfo.getString("imageUrl");
								videoNormalResContentUrl = jNormalResInfo.getString("url");
								video.setNormalResThumbnailUrl(videoNormalResImageUrl);
								video.setNormalResStreamUrl(videoNormalResContentUrl);
							}
							// A video is kept only if at least one level has a non-empty thumbnail
							// and at least one has a non-empty stream URL; e.g. an empty sd
							// imageUrl with hd imageUrl and sd url set passes.
							if ((StringUtils.isEmpty(videoLowResImageUrl) && StringUtils.isEmpty(videoNormalResImageUrl)) ||
									(StringUtils.isEmpty(videoLowResContentUrl) && StringUtils.isEmpty(videoNormalResContentUrl))) {
								YLog.e(TAG, "not sufficient media info, skipping this channel");
								continue;
							}
							channel.addVideo(video);
						}
					}
					videoConfig.addChannel(channel);
				}
				/* create the channels permissions map
				 * structure is: childId -> channel names/permitted videos index
				 */
				Map<String, Map<String, Integer>> childrenPerms = new HashMap<String, Map<String,Integer>>();
				JSONObject jChildrenPermissions = jVideoConfig.getJSONObject("childpermissions");
				Iterator<?> childIt = jChildrenPermissions.keys();
				while(childIt.hasNext()) {
					String childId = (String) childIt.next();
					Map<String, Integer> childPerms = new HashMap<String, Integer>();
					// A child whose value is not an object still gets an empty permission map.
					JSONObject jChildPerms = jChildrenPermissions.optJSONObject(childId);
					if (jChildPerms != null) {
						Iterator<?> channelIt = jChildPerms.keys();
						while (channelIt.hasNext()) {
							String channelName = (String) channelIt.next();
							if (!StringUtils.isEmpty(channelName)) {
								// optString accepts both string and numeric values, so "3" and 3
								// both parse to 3; non-integer values are logged and left out.
								String index = jChildPerms.optString(channelName);
								try {
									childPerms.put(channelName, Integer.parseInt(index));
								} catch (NumberFormatException nfe) {
									YLog.e(TAG, "channel permission index is not an integer:" + index, nfe);
								}
							} else {
								YLog.e(TAG, "channel permission: empty channel name");
							}
						}
					}
					childrenPerms.put(childId, childPerms);
				}
				videoConfig.setChildPermissions(childrenPerms);
			}
		} catch(JSONException je) {
			YLog.e(TAG, "jsonparsing error", je);
			throw new SystemException(je);
		}
		return videoConfig;
	}
	
	/**
	 * Timeouts come from the static fields at call time.
	 */
	private HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		return new DefaultHttpClient(httpParameters);
	}
}
