package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.valnotro.util.DeviceUtils;
import unnamed.LogUtils;
import unnamed.QueryManager;
import unnamed.RequestUtils;

/**
 * Static entry point: initWithConfig must run first, because show() refuses to start while config
 * is null.
 */
public class PPYOffers {
  private static String deviceId = null;
  static String queryString = null;
  public static Map requestParams = null;
  private static Config config;

  static final HashMap cache = new HashMap(3);

  // Bundled drawables keyed by icon type
  static HashMap icons = null;

  /**
   * @return the icon read from the resource beside this class; the resource's stream is closed
   */
  private static BitmapDrawable icon(String name) throws IOException {
    InputStream in = PPYOffers.class.getResourceAsStream(name);
    try {
      return new BitmapDrawable(in);
    } finally {
      in.close();
    }
  }

  public static void cancelQueries()
  {
    QueryManager.getInstance().cancelQueries();
  }

  public static void initWithConfig(Context paramContext, Config paramConfig) {
    try {
      // A null context, config or API key is logged and ignored, leaving any earlier config in
      // place.
      if ((paramContext == null) || (paramConfig == null) || (paramConfig.getApiKey() == null)) {
        throw new IllegalArgumentException("ctx and config should NOT be null");
      }
    }
    catch (Exception localException1) {
      LogUtils.error("Illegal arguments for initWithConfig: %s", localException1);
      return;
    }
    try {
      config = paramConfig;
      deviceId = DeviceUtils.getDeviceId(paramContext);
      // The API key is URL-encoded here but stored raw in requestParams below, so only the query
      // string carries the encoded form.
      queryString = "device=" + deviceId + "&api_version=0.5.1&api_key=" + RequestUtils.encode(paramConfig.getApiKey()) + "&app_id=" + paramContext.getApplicationContext().getPackageName();

      requestParams = new HashMap(4);

      requestParams.put("device", deviceId);
      requestParams.put("api_key", paramConfig.getApiKey());
      requestParams.put("api_version", "0.5.1");
      requestParams.put("app_id", paramContext.getApplicationContext().getPackageName());

      icons = new HashMap(3);

      // Keys 0, 1 and 2 map to the app, offer and status icons, read as resources beside this
      // class.
      icons.put(Integer.valueOf(0), icon("app.png"));
      icons.put(Integer.valueOf(1), icon("offer.png"));
      icons.put(Integer.valueOf(2), icon("status.png"));

      // Sends the logon request once setup succeeds, passing no parameters of its own.
      QueryManager.getInstance().send(null, RequestUtils.buildRequest("logon", (Map) null));
    } catch (Throwable localThrowable) {
      LogUtils.error("failed to init Papaya Offers: %s", localThrowable);
    }
  }

  public static PPYOfferQuery query(PPYOfferQuery paramPPYOfferQuery) {
    QueryManager.getInstance().submit(paramPPYOfferQuery);
    return paramPPYOfferQuery;
  }

  public static PPYOfferQuery queryUserCredit(String paramString, PPYOfferQuery.UserCreditDelegate paramUserCreditDelegate) {
    // Wraps user_credit as a normal query and returns it so the caller can keep a handle to it.
    return query(new PPYOfferQuery("user_credit").setQueryDelegate(paramUserCreditDelegate).put("user_id", paramString));
  }

  public static void show(Context paramContext, String paramString) {
    if (config == null) {
      LogUtils.error("Please don't forget to call initWithConfig first");
    }
    else if (paramContext == null) {
      LogUtils.error("Illegal arguments for show(), ctx is null");
    }
    else
      try {
        if (paramString == null) {
          // A null user id is sent as an empty string so the activity always gets the extra.
          paramString = "";
        }
        Intent localIntent = new Intent(paramContext, OfferMainActivity.class);
        // The extra key is spelled "uesr_id"; whatever reads it must use the same spelling.
        localIntent.putExtra("uesr_id", paramString);
        paramContext.startActivity(localIntent);
      } catch (Exception localException) {
        LogUtils.error("failed to show Papaya offers: %s", localException);
      }
  }

  public static abstract interface Config
  {
    public abstract String getApiKey();
  }
}
