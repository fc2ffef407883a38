package com.valnotro.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.valnotro.event.ValnoTro;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * utility class for Web related functions
 */
public class WebUtils
{
    private static final String TAG = "WebUtils";
    // static user agent field cached to this class
    private static String mUserAgent = null;
    /**
     * returns the user agent, read from the "http.agent" system property
     * @param ctx
     * @return the user agent
     */
    public static String getUserAgent(Context ctx)
    {
        // Read once and cached. A null property stays null, so it is read again on the next call.
        // The context is not used.
        if(mUserAgent == null)
        {
            mUserAgent = System.getProperty("http.agent");
        }
        return mUserAgent;
    }

    /**
     * adds extra informations that are useful to identify users in a custom webview
     * 
     * @param ctx
     * @param urlStr : the URL to be extra-enhanced
     * @return the extra-enhanced URL
     *     
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     */
    public static String addExtraInfo(Context ctx, String urlStr)
            throws UnsupportedEncodingException, MalformedURLException
    {
        // Parsing checks the URL, throwing MalformedURLException, and gives its query and
        // fragment.
        URL url = new URL(urlStr);
        String sdkVersion = SDKConfig.getSDKVersion(ctx);
        String androidVersion = Build.VERSION.RELEASE;

        String deviceType = Build.DEVICE;  
        String deviceModel = Build.MODEL;  
        String deviceBrand = Build.BRAND;  
        
        String queryString= url.getQuery();
        // parameters go before the fragment
        String ref = url.getRef();
        if (ref != null)
        {
            urlStr = urlStr.substring(0, urlStr.length() - ref.length() - 1);
        }

        // <currentURL>&vsdk=<sdkVersion>
        // <currentURL>?vsdk=<sdkVersion>
        if (StringUtils.isEmpty(queryString))
        {
            // With no query, "?" is added unless the URL already ends with one, as the questions
            // URL does.
            urlStr += (urlStr.endsWith("?") ? "" : "?") + Constants.URL_PARAM_SDK_VERSION + "=" + URLEncoder.encode(sdkVersion, "UTF8");
        }
        else if (!hasParam(queryString, Constants.URL_PARAM_SDK_VERSION))
        {
            urlStr += "&" + Constants.URL_PARAM_SDK_VERSION + "=" + URLEncoder.encode(sdkVersion, "UTF8");
        }

        // Parameters from here on always start with "&", which relies on a query or the
        // SDK-version parameter being placed first. Checks use the original query, so a parameter
        // already present keeps its value.
        if(!hasParam(queryString, Constants.URL_PARAM_DEV_ID))
        {
            try
            {
                String deviceID = ValnoTro.getInstance(ctx).getDeviceId();
                urlStr += "&" + Constants.URL_PARAM_DEV_ID + "=" + URLEncoder.encode(deviceID, "UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
                YLog.e(TAG, "unsupported encoding, can't add device id",e);
            }
        }
        if(!hasParam(queryString, Constants.URL_PARAM_ANDROID_VERSION))
        {
            urlStr += "&" + Constants.URL_PARAM_ANDROID_VERSION + "=" + URLEncoder.encode(androidVersion, "UTF8");
        }
        if (!hasParam(queryString, Constants.URL_PARAM_OS_TYPE))
        {
            // The OS type constant is appended without encoding.
            urlStr += "&" + Constants.URL_PARAM_OS_TYPE + "=" + Constants.OS_TYPE_ANDROID;
        }
        
        // Phone hardware specs
        if(!hasParam(queryString, Constants.URL_PARAM_DEV_BRAND))
        {
            urlStr += "&" + Constants.URL_PARAM_DEV_BRAND + "=" + URLEncoder.encode(deviceBrand, "UTF8");
        }
        if(!hasParam(queryString, Constants.URL_PARAM_DEV_MODEL))
        {
            urlStr += "&" + Constants.URL_PARAM_DEV_MODEL + "=" + URLEncoder.encode(deviceModel, "UTF8");
        }
        if(!hasParam(queryString, Constants.URL_PARAM_DEV_TYPE))
        {
            urlStr += "&" + Constants.URL_PARAM_DEV_TYPE + "=" + URLEncoder.encode(deviceType, "UTF8");
        }
        if (ref != null)
        {
            urlStr += "#" + ref;
        }
        return urlStr;
    }

    /**
     * @return true for an http or https URL (or origin) on the parent server's host; hosts are
     *         compared case-insensitively, and a URL without a host (relative or malformed) is not one
     */
    public static boolean isParentServerUrl(String url)
    {
        // A null URL is parsed as "", which has no host, so the result is false.
        Uri target = Uri.parse(url == null ? "" : url);
        String host = target.getHost();
        String scheme = target.getScheme();
        return host != null && host.equalsIgnoreCase(Uri.parse(SDKConfig.getParentServerUrl()).getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * @return true when the query string holds the parameter key itself, not just its letters
     */
    private static boolean hasParam(String queryString, String key)
    {
        // Wrapping in "&" matches whole names only: the query "xkey=1" does not match the key
        // "key".
        return queryString != null && ("&" + queryString + "&").contains("&" + key + "=");
    }
}
