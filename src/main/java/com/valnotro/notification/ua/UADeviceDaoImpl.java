/*
 * Posts notification events for this device to the web service as signed, form-encoded HTTP
 * requests. The constructor builds one pooled HttpClient with fixed timeouts and reads the user
 * agent and package name once. registerDevice, sendReceivedMessage and sendOpenedMessage each fill
 * a field map and a path suffix and hand them to postRequest. postRequest builds the URL, adds the
 * shared form fields, signs the request with OAuth, executes it and maps failures to the
 * application's exception types, returning the body only for HTTP 200. close shuts the shared pool
 * down, so it belongs after the last request.
 */
package com.valnotro.notification.ua;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.AppUtils;
import com.valnotro.util.Constants;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * class for UA device specific data access 
 *
 */
public class UADeviceDaoImpl {

	private static final String			TAG 					= UADeviceDaoImpl.class.getCanonicalName();
	/**
	 * Form field names sent to the server; UA_ID_TYPE is sent as the vendor value in both the
	 * query string and the form.
	 */
	private static final String			KEY_VENDOR 				= "vendor";
	private static final String			KEY_VENDOR_NOTIFICATION_ID 	= "vendorNotificationId";
	private static final String			KEY_NOTIFICATION_ID 	= "notificationId";
	private static final String			KEY_BATCH_ID 			= "batchId";
	private static final String			KEY_CONTENT 			= "content";
	private static final String			UA_ID_TYPE				= "ua";
	private static final String NOTIF_WS_VERSION  = "1.0";
	private static final int TOTAL_CONNECTION_PER_ROUTE = 3;
	private static final int TOTAL_HTTP_CONNECTIONS = 5;
	private static final String PUSH_CLIENT_VERSION = "1";
	/**
	 * Timeouts in milliseconds (8000 = 8 seconds); they are read only in the constructor, so
	 * changing them affects only instances built afterwards.
	 */
	public static int			CONNECTION_TIMEOUT 			= 8000;
	public static int			SOCKET_TIMEOUT 				= 8000;

	private Context mCtx;
	private DefaultHttpClient		mHttpClient;
	private String userAgent;
	/**
	 * Base URL, resolved when the object is created; postRequest appends "/" + deviceId + the
	 * caller's path suffix.
	 */
	private String				mPostNotifUrl 	= SDKConfig.getWSServerUrl()+
		"/notifications/devices";
	private String mPkgName = "";

	/**
	 * constructor
	 * @param ctx
	 */
	public UADeviceDaoImpl(Context ctx){
		//init http client
		mCtx = ctx.getApplicationContext();
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Registers plain HTTP on port 80 and TLS on 443, so the client can reach the server URL
		// under either scheme.
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // The params ask for at most 5 pooled connections overall and 3 per route.
        ConnManagerParams.setMaxTotalConnections(params, TOTAL_HTTP_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(TOTAL_CONNECTION_PER_ROUTE));
		// The thread-safe manager lets this one client serve requests from more than one thread.
		mHttpClient = new DefaultHttpClient(cm, params);

		// User agent and package name are read once here and reused on every request.
		userAgent =  WebUtils.getUserAgent(ctx);
		mPkgName = AppUtils.getPackageName(ctx);
	}
	
	/**
	 * 
	 * @param deviceId
	 * @param notificationId
	 * @return
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException
	 * @throws AuthorizationException 
	 */
	public String registerDevice(String deviceId, String notificationId) throws ApplicationException, 
	CommunicationException, SystemException, AuthorizationException{
		Map<String,String> reqParams = new HashMap<String,String>();
		// String.valueOf turns a null id into the text "null" instead of failing.
		reqParams.put(KEY_NOTIFICATION_ID, String.valueOf(notificationId));
		reqParams.put(KEY_VENDOR, UA_ID_TYPE);

		String pathSuffix = "/associations/add";
		return postRequest(deviceId,pathSuffix,reqParams);
	}

	/**
	 * sends the receipt of a push notification to the YP server
	 * @param deviceId
	 * @param serverNotificationId
	 * @param uaPushId
	 * @param msg
	 * @param batchId
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException 
	 */
	public String sendReceivedMessage(String deviceId, String serverNotificationId, 
			String uaPushId, String msg, String batchId) throws ApplicationException, 
			CommunicationException, SystemException, AuthorizationException {
		// postRequest later adds notificationIdType and appId, so this request carries seven form
		// fields in all.
		Map<String,String> reqParams = new HashMap<String,String>();
		reqParams.put(KEY_NOTIFICATION_ID, serverNotificationId);
		reqParams.put(KEY_CONTENT, msg);
		reqParams.put(KEY_BATCH_ID, batchId);
		reqParams.put(KEY_VENDOR_NOTIFICATION_ID, uaPushId);
		reqParams.put(KEY_VENDOR, UA_ID_TYPE);
		
		String pathSuffix = "/messages/add";
		return postRequest(deviceId,pathSuffix,reqParams);
	}
	
	/**
	 * tells the YP server that this device has opened the message
	 * @param deviceId
	 * @param notificationId
	 * @param vendorNotificationId
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException
	 */
	public String sendOpenedMessage(String deviceId, String notificationId, 
			String vendorNotificationId) throws ApplicationException, 
			CommunicationException, SystemException, AuthorizationException {
		
		// The id appears both as a form field and inside the path; a null id yields
		// "/messages/null/update".
		String notifIdStr = String.valueOf(notificationId);
		Map<String,String> reqParams = new HashMap<String,String>();
		reqParams.put(KEY_NOTIFICATION_ID, notifIdStr);
		reqParams.put(KEY_VENDOR_NOTIFICATION_ID, vendorNotificationId);
		reqParams.put(KEY_VENDOR, UA_ID_TYPE);
		
		String pathSuffix = "/messages/" + notifIdStr+ "/update";
		return postRequest(deviceId,pathSuffix,reqParams);
	}

	/**
	 * 
	 * @param deviceId
	 * @param pathSuffix
	 * @param params
	 * @return
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException 
	 */
	private String postRequest(String deviceId, String pathSuffix, Map<String,String> params) throws ApplicationException, 
	CommunicationException, SystemException, AuthorizationException {

		// Example: deviceId "d1" with suffix "/messages/add" gives base + "/d1/messages/add", and
		// the query then grows to "?<version param>=1.0&<app id param>=<package>", then whatever
		// addExtraInfo adds, then "&vendor=ua&appv=<version code>&pushclientv=1".
		String suffix = "/"+deviceId+pathSuffix;
		
		String url = mPostNotifUrl + suffix;
		
		try {
			// URLEncoder accepts "UTF8" as a name for UTF-8. The IOException catch covers an
			// encoding error and a failure in addExtraInfo; either is logged and the request goes
			// to the URL built up to that point.
			url += "?" + Constants.URL_PARAM_WS_VERSION + "=" + URLEncoder.encode(NOTIF_WS_VERSION, "UTF8");
			url += "&" + Constants.URL_PARAM_APP_ID + "=" + URLEncoder.encode(mPkgName, "UTF8");
			url = WebUtils.addExtraInfo(mCtx, url);
			url += "&"+ KEY_VENDOR +"="+ UA_ID_TYPE;
			url += "&appv=" + AppUtils.getVersionCode(mCtx) + "&pushclientv=" + PUSH_CLIENT_VERSION;
		}
		catch(IOException e){
			YLog.e(TAG, "error adding params to url", e);
		}
		HttpPost post = new HttpPost(url);
		// Add your data
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// HashMap iteration order is unspecified, so these fields may appear in any order; the two
		// shared fields are then appended last.
		for(Map.Entry<String, String> param : params.entrySet()){
			postParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		postParams.add(new BasicNameValuePair("notificationIdType", UA_ID_TYPE));
		postParams.add(new BasicNameValuePair("appId", mPkgName));
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
			post.addHeader("User-Agent",userAgent);
			post.setEntity(ent);
		} catch (UnsupportedEncodingException e1) {
			// Shouldn't get here
			throw new ApplicationException(e1);
		}
		
        try {
        	// Signing comes after the URL, header and body are set, since a request changed after
        	// signing would no longer match its signature; AuthorizationException is rethrown
        	// unchanged and any other signing failure is wrapped.
        	OAuthConsumer consumer = SecurityUtils.getOAuthConsumerOnly(mCtx);
            consumer.sign(post);
        } catch (AuthorizationException e) {
        	// Handle invalid/no api signup for the app developer
        	throw e;
        } catch (Exception e) {
        	// Handle oauth error - not signed in/etc
        	YLog.e(TAG, "error signing request");
        	throw new ApplicationException(e);
        }
		
	    //Execute HTTP Post Request
	    HttpResponse resp = null;
	    // ConnectTimeoutException and SocketTimeoutException are IOException subclasses, so they
	    // must be caught before IOException to surface as CommunicationException;
	    // ClientProtocolException, also an IOException, becomes ApplicationException, and any
	    // other I/O failure becomes SystemException.
	    try {
			resp = mHttpClient.execute(post);
		} catch (ClientProtocolException e) {
			throw new ApplicationException(e);
		} catch (ConnectTimeoutException e) {
			throw new CommunicationException(e);
		} catch (SocketTimeoutException e) {
			throw new CommunicationException(e);
		} catch (IOException e) {
			throw new SystemException(e);
		}
	    int responseCode = resp.getStatusLine().getStatusCode();
		YLog.d(TAG, "posted request, response code="+responseCode);
		HttpEntity respEntity = resp.getEntity();
		String response = null;
		// The body is read and logged before the status check, so the text of an error response
		// still reaches the log.
		try {
			response = EntityUtils.toString(respEntity); 
		} catch (ParseException e) {
			throw new SystemException(e);
		} catch (IOException e) {
			throw new SystemException(e);
		}
		if(response != null){
			YLog.i(TAG, "posted request: response=" + response);
		}
		// Only 200 counts as success; any other code, including other 2xx codes, throws
		// SystemException.
		if(responseCode != HttpStatus.SC_OK){
			throw new SystemException("http error code:"+responseCode); 
		}
		return response;
	}
	
	/**
	 * closes connections
	 */
	public void close(){
		// Shuts down the shared connection manager, so this object's client cannot serve further
		// requests.
		mHttpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * logs request params
	 * @param params
	 */
	private void logHttpParams(List<NameValuePair> params){
		// Appends "name=value&" for each pair, so the logged string ends with a trailing "&", e.g.
		// "a=1&b=2&".
		StringBuilder s = new StringBuilder();
		for(NameValuePair p : params){
			s.append(p.getName()); s.append("="); s.append(p.getValue()+"&");
		}
		YLog.d(TAG, s.toString());
	}
}
