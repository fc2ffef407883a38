/*
 * Posts app events to a remote web service as signed, URL-encoded form POSTs and turns the replies
 * into results. The constructor builds one pooled HTTP client and the target URL once, and every
 * send reuses both. sendEvent maps each event subtype to its own set of form fields, signs and
 * executes the request, and converts encoding, signing, transport and non-200 outcomes into the
 * SDK's exception types. sendCheckPointEvent and sendPurchaseEvent call sendEvent and parse its
 * JSON body into a Reward or a coin count. close shuts down the shared connection manager, so it
 * belongs after the last send.
 */
package com.valnotro.event.dao;

import android.content.Context;

import com.valnotro.config.YogiChild;
import com.valnotro.event.CheckpointEvent;
import com.valnotro.event.Event;
import com.valnotro.event.PurchaseVideoEvent;
import com.valnotro.event.Reward;
import com.valnotro.event.RewardReceivedEvent;
import com.valnotro.event.SessionEvent;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.Constants;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class connects to Valnotro REST web service to post events.
 * 
 */
public class EventRemoteDAOWSImpl implements EventRemoteDAO {
    /**
     * Shared by every send; the thread-safe connection manager it was built with lets concurrent
     * sendEvent calls use it at once.
     */
    private DefaultHttpClient mHttpClient;
    /**
     * Built once in the constructor as the script path plus a version query parameter plus
     * whatever WebUtils.addExtraInfo appends.
     */
    private String mPostEventURL;// url for posting events
    private String userAgent;
    
    private static final String TAG = "EventRemoteDAOWSImpl";
    
    /**
     * Pool limits: at most 3 open connections to one host and 5 in total across all hosts.
     */
    private final static int TOTAL_CONNECTION_PER_ROUTE = 3;
    private final static int TOTAL_HTTP_CONNECTIONS = 5;
    private Context mCtx;
    /**
     * Sent as the value of the version query parameter on the event URL.
     */
    private final String REGISTER_WS_VERSION = "1.0";

    /**
     * Both timeouts are in milliseconds and are read only in the constructor, so changing them
     * affects only instances created afterwards.
     */
    public static int CONNECTION_TIMEOUT = 6000;
    public static int SOCKET_TIMEOUT = 6000;

    public EventRemoteDAOWSImpl(Context ctx) {
        // The application context is kept rather than the caller's context, so a long-lived DAO
        // does not hold on to a short-lived one such as an Activity.
        mCtx = ctx.getApplicationContext();
        mPostEventURL = SDKConfig.getWSServerUrl() + "/developer_access/register_event.php";
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // The pool limits are written into the same params object that is also passed to the
        // DefaultHttpClient below.
        ConnManagerParams.setMaxTotalConnections(params, TOTAL_HTTP_CONNECTIONS);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(TOTAL_CONNECTION_PER_ROUTE);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        mHttpClient = new DefaultHttpClient(cm, params);
        try {
            // The URL becomes "<server>/developer_access/register_event.php?<version param>=1.0"
            // before extra info is added.
            mPostEventURL += "?" + Constants.URL_PARAM_WS_VERSION + "=" + URLEncoder.encode(REGISTER_WS_VERSION, "UTF8");
            mPostEventURL = WebUtils.addExtraInfo(mCtx, mPostEventURL);
        } catch (IOException e) {
            YLog.e(TAG, "error with registerEvent url", e);
        }
        // Computed once and added as the User-Agent header on every post.
        userAgent = WebUtils.getUserAgent(ctx);
    }

    /**
     * Returns null when sendEvent returns null (missing or anonymous child), when the body is
     * empty, or when the body is not the expected JSON; parse errors are logged, not thrown, while
     * server and transport errors still propagate.
     */
    @Override
    public Reward sendCheckPointEvent(CheckpointEvent event) throws ApplicationException,
            CommunicationException, ServerErrorException, SystemException,
            AuthorizationException {
        Reward reward = null;
        String response = sendEvent(event);
        try {
            if (response != null && !"".equals(response)) {
                reward = parseReward(response);
            }
        } catch (JSONException e) {
            YLog.e(TAG, "unable to parse reward response", e);
        }
        return reward;
    }

    /**
     * Returns null without contacting the server when the child id is null or anonymous; otherwise
     * returns the raw response body of a 200 reply and throws for any other status.
     */
    @Override
    public String sendEvent(Event event) throws ApplicationException,
            CommunicationException, ServerErrorException, SystemException,
            AuthorizationException {
        HttpPost post = new HttpPost(mPostEventURL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String package_name = event.getPackageName();
        String application_name = event.getApplicationName();
        String deviceId = event.getUserId();
        String childId = event.getChildId();
        
    
        String response = null;
        if (childId == null) {
            YLog.e(TAG, "child id is null!!");
            return response;
        }

        if (YogiChild.ANONYMOUS.equals(childId)) {
            YLog.d(TAG, "Passed childid -1: " + deviceId + ": " + package_name + "/" + application_name);
            return response;
        }

        // Sent for every event type, including types not matched below, which carry only this
        // field.
        params.add(new BasicNameValuePair("app_id", package_name));

        // Add event details to list of NameValuePairs
        if (event instanceof CheckpointEvent) {
            // Checkpoint fields use the "_evt" suffix; the table value tells the server which kind
            // of record the post describes.
            params.add(new BasicNameValuePair("table", "event_evt"));
            params.add(new BasicNameValuePair("app_name_evt", application_name));
            params.add(new BasicNameValuePair("device_id_evt", deviceId));

            params.add(new BasicNameValuePair("child_id_evt", childId));

            int totalLevel = ((CheckpointEvent) event).getTotalLevel();
            params.add(new BasicNameValuePair("num_level_evt", "" + totalLevel));

            int level = ((CheckpointEvent) event).getCurrentLevel();
            params.add(new BasicNameValuePair("level_played_evt", "" + level));

            String successRate = Double.toString(((CheckpointEvent) event)
                    .getSuccessRate());
            params.add(new BasicNameValuePair("success_rate_evt", successRate));

            String compRate = Double.toString(((CheckpointEvent) event)
                    .getCompletionRate());
            params.add(new BasicNameValuePair("completion_rate_evt", compRate));

            Date startDate = event.getStartDate();
            if (startDate != null) {
                // Milliseconds become whole seconds since the epoch, e.g. getTime() 1500000000123
                // gives 1500000000; the timestamp is omitted when there is no start date.
                int unixTime = (int) (startDate.getTime() / 1000);
                params.add(new BasicNameValuePair("timestamp_evt", ""
                        + unixTime));
            }
        } else if (event instanceof SessionEvent) {

            // Session fields use the "_ses" suffix, and the duration is sent as the decimal text
            // of the long value.
            params.add(new BasicNameValuePair("table", "session_ses"));
            params.add(new BasicNameValuePair("app_name_ses", application_name));
            params.add(new BasicNameValuePair("device_id_ses", deviceId));
            params.add(new BasicNameValuePair("child_id_ses", childId));

            String duration = Long
                    .toString(((SessionEvent) event).getDuration());
            params.add(new BasicNameValuePair("session_length_ses", duration));

            Date startDate = event.getStartDate();
            if (startDate != null) {
                int unixTime = (int) (startDate.getTime() / 1000);
                params.add(new BasicNameValuePair("start_session_ses", ""
                        + unixTime));
            }

            Date endDate = event.getEndDate();
            if (endDate != null) {
                int unixTime = (int) (endDate.getTime() / 1000);
                params.add(new BasicNameValuePair("end_session_ses", ""
                        + unixTime));
            }
        } else if (event instanceof RewardReceivedEvent) {

            // Reward clearing reuses the session field names for app, device and child, but sends
            // its timestamp as "timestamp_evt".
            params.add(new BasicNameValuePair("table", "clear_reward"));
            params.add(new BasicNameValuePair("app_name_ses", application_name));
            params.add(new BasicNameValuePair("device_id_ses", deviceId));

            RewardReceivedEvent rewEvent = (RewardReceivedEvent) event;
            params.add(new BasicNameValuePair("child_id_ses", rewEvent
                    .getChildId()));
            params.add(new BasicNameValuePair("id_rwd", rewEvent.getRewardId()));
            params.add(new BasicNameValuePair("reward_type", rewEvent
                    .getRewardType()));
            params.add(new BasicNameValuePair("reward_value", rewEvent
                    .getRewardValue()));

            Date startDate = event.getStartDate();
            if (startDate != null) {
                int unixTime = (int) (startDate.getTime() / 1000);
                params.add(new BasicNameValuePair("timestamp_evt", ""
                        + unixTime));
            }
        } else if (event instanceof PurchaseVideoEvent) {
            // Purchase fields are mostly unsuffixed; only the device id uses "device_id_evt".
            params.add(new BasicNameValuePair("table", "child_purchased_video"));

            params.add(new BasicNameValuePair("app_name", application_name));
            params.add(new BasicNameValuePair("device_id_evt", deviceId));

            PurchaseVideoEvent pEvent = (PurchaseVideoEvent) event;
            params.add(new BasicNameValuePair("child_id", pEvent.getChildId()));
            params.add(new BasicNameValuePair("channel_id", pEvent
                    .getChannelName()));
            params.add(new BasicNameValuePair("channel_index", pEvent
                    .getVideoId()));
            params.add(new BasicNameValuePair("video_ext_id", pEvent
                    .getVideoExternalId()));
            params.add(new BasicNameValuePair("cost", String.valueOf(pEvent
                    .getCost())));
            Date startDate = event.getStartDate();
            if (startDate != null) {
                int unixTime = (int) (startDate.getTime() / 1000);
                params.add(new BasicNameValuePair("timestamp_evt", ""
                        + unixTime));
            }
        }
        YLog.d(TAG, "posting event: " + event.toString());
        // Set params as the body for httpPost
        try {
            // The body is encoded as UTF-8; since every Java platform supports UTF-8, the catch
            // below is not expected to run, but it wraps the error as ApplicationException.
            UrlEncodedFormEntity e = new UrlEncodedFormEntity(params, "UTF-8");
            post.addHeader("User-Agent", userAgent);
            post.setEntity(e);
        } catch (UnsupportedEncodingException e) {
            throw new ApplicationException(e);
        }

        try {
            // Signing runs after the body and header are set, so that OAuth signing can include
            // the form parameters in the signature.
            OAuthConsumer consumer = SecurityUtils.getOAuthConsumer(mCtx); 
            consumer.sign(post);
        } catch (AuthorizationException e) {
            // Rethrown unchanged so callers can tell credential problems apart from other signing
            // failures, which become ApplicationException.
            throw e;
        } catch (Exception e) {
            YLog.e(TAG, "error signing request");
            throw new ApplicationException(e);
        }

        // do the request
        HttpResponse resp = null;
        // ClientProtocolException and both timeout types are subclasses of IOException, so they
        // must be caught before the general IOException catch or they would be reported as
        // SystemException instead of their own types.
        try {
            resp = mHttpClient.execute(post);
        } catch (ClientProtocolException e) {
            throw new ApplicationException(e);
        } catch (ConnectTimeoutException e) {
            // client connection timeout
            throw new CommunicationException(e);
        } catch (SocketTimeoutException e) {
            // socket read timeout
            throw new CommunicationException(e);
        } catch (IOException e) {
            throw new SystemException(e);
        }

        // check the result
        int responseCode = resp.getStatusLine().getStatusCode();
        YLog.d(TAG, "posted event, response code=" + responseCode);
        // get the http entity (response content)
        HttpEntity entity = resp.getEntity();
        // convert to String
        try {
            // The body is read even for error codes so it can be logged and used to build the
            // server error below.
            response = EntityUtils.toString(entity);
        } catch (ParseException e) {
            throw new SystemException(e);
        } catch (IOException e) {
            throw new SystemException(e);
        }

        if (response != null) {
            YLog.i("posted event: response=", response);
        }
        // Only exactly 200 counts as success; any other code, including 201 or 204, throws the
        // exception built from the code and body.
        if (responseCode != 200) {
            YLog.e(TAG, "server error:httpCode=" + responseCode + " responseContent="
                    + response);
            throw ServerErrorException.parseError(TAG, responseCode,
                    response);
            
        }
        return response;
    }

    @Override
    public void close() {
        // Shuts down the pool shared by all sends, so the client cannot be used after this.
        mHttpClient.getConnectionManager().shutdown();

    }

  
    /**
     * Unlike the checkpoint case, a null response (missing or anonymous child) becomes a
     * SystemException; an empty body yields 0 coins, and unparseable JSON is thrown as
     * SystemException.
     */
    @Override
    public int sendPurchaseEvent(PurchaseVideoEvent event)
            throws ApplicationException, CommunicationException, ServerErrorException, SystemException, AuthorizationException {
        String response = sendEvent(event);
        if (response == null) {
            YLog.e(TAG, "sendPurchaseEvent():null response");
            throw new SystemException("null response trying to purchase");
        }
        
        int coin = 0;
        try {
            if (!"".equals(response)) {
                coin = parsePurchaseResponse(response);
            }
        } catch (JSONException e) {
            YLog.e(TAG, "unable to parse purchase response", e);
            throw new SystemException(e);
        }
        return coin;
    }

    /**
     * Every key is required except "audio_url_rwd", which defaults to an empty string; a missing
     * key or a non-integer "expirationTimer" throws JSONException to the caller.
     */
    private Reward parseReward(String httpResponse) throws JSONException {
        Reward rew = new Reward();
        JSONObject jReward = new JSONObject(httpResponse);

        String id = jReward.getString("id");
        String childId = jReward.getString("childid");
        String type = jReward.getString("type");
        String value = jReward.getString("value");
        String audioUrl = jReward.optString("audio_url_rwd", "");
        String appName = jReward.getString("appName");
        String appUrl = jReward.getString("appUrl");
        String skill = jReward.getString("coreskill");
        int longevity = jReward.getInt("expirationTimer");

        rew.setId(id);
        rew.setChildId(childId);
        rew.setType(type);
        rew.setValue(value);
        rew.setAudioUrl(audioUrl);
        rew.setApplicationName(appName);
        rew.setApplicationUrl(appUrl);
        rew.setSkill(skill);
        rew.setLongevity(longevity);

        return rew;
    }

    /**
     * Reads the integer "coins" field, e.g. {"coins":12} gives 12; a missing field throws
     * JSONException.
     */
    private int parsePurchaseResponse(String httpResponse)
            throws JSONException {
        return new JSONObject(httpResponse).getInt("coins");
    }
    
    /**
     * Produces "name=value&" for each pair, e.g. "app_id=x&table=event_evt&", with a trailing
     * ampersand and values left unencoded.
     */
    private void logHttpParams(List<NameValuePair> params) {
        StringBuilder s = new StringBuilder();
        for(NameValuePair p: params) {
            s.append(p.getName());
            s.append("=");
            s.append(p.getValue() + "&");
        }
        YLog.d(TAG, s.toString());
    }
}
