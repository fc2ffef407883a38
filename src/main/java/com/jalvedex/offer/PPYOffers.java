/*
 * Static entry point for an offers feature, with all state held in static fields shared by every
 * caller. initWithConfig stores the config, builds the device query string and a parameter map,
 * loads three bundled icons and sends a logon request through the shared QueryManager. Queries go
 * to the same manager, and show launches OfferMainActivity only once a config has been stored.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.valnotro.util.DeviceUtils;
import unnamed.LogUtils;
import unnamed.QueryManager;
import unnamed.RequestUtils;

public class PPYOffers {
  /**
   * Null until initWithConfig reaches the step that fills it.
   */
  private static String deviceId = null;
  static String queryString = null;
  public static Map<String, Object> requestParams = null;
  private static Config config;

  static final HashMap<Integer, Boolean> cache = new HashMap<Integer, Boolean>(3);

  // Bundled drawables keyed by icon type
  static HashMap<Integer, Drawable> icons = null;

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

  public static void initWithConfig(Context context, Config offerConfig) {
    try {
      // The exception is caught just below, so bad arguments are only logged and the method
      // returns without touching any static state.
      if ((context == null) || (offerConfig == null) || (offerConfig.getApiKey() == null)) {
        throw new IllegalArgumentException("ctx and config should NOT be null");
      }
    }
    catch (Exception e) {
      LogUtils.error("Illegal arguments for initWithConfig: %s", e);
      return;
    }
    try {
      // The config is stored before any step that can fail, so show() still proceeds if icon
      // loading or the logon later throws.
      PPYOffers.config = offerConfig;
      deviceId = DeviceUtils.getDeviceId(context);
      // Only the api key is URL-encoded; the device id and package name are appended as they are.
      queryString = "device=" + deviceId + "&api_version=0.5.1&api_key=" + RequestUtils.encode(offerConfig.getApiKey()) + "&app_id=" + context.getApplicationContext().getPackageName();

      // Holds the same four values as queryString, but with the api key unencoded.
      requestParams = new HashMap<String, Object>(4);

      requestParams.put("device", deviceId);
      requestParams.put("api_key", offerConfig.getApiKey());
      requestParams.put("api_version", "0.5.1");
      requestParams.put("app_id", context.getApplicationContext().getPackageName());

      // Keys 0, 1 and 2 map to the app, offer and status icons.
      icons = new HashMap<Integer, Drawable>(3);

      icons.put(0, icon("app.png"));
      icons.put(1, icon("offer.png"));
      icons.put(2, icon("status.png"));

      // Runs last, so an IOException from any icon read skips the logon.
      QueryManager.getInstance().send(null, RequestUtils.buildRequest("logon", null));
    } catch (Throwable t) {
      LogUtils.error("failed to init Papaya Offers: %s", t);
    }
  }

  public static PPYOfferQuery query(PPYOfferQuery query) {
    QueryManager.getInstance().submit(query);
    return query;
  }

  /**
   * put returns the query, which lets the user_credit query be built and submitted in one chain.
   */
  public static PPYOfferQuery queryUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate) {
    return query(new PPYOfferQuery("user_credit").setQueryDelegate(delegate).put("user_id", userId));
  }

  public static void show(Context context, String userId) {
    if (config == null) {
      LogUtils.error("Please don't forget to call initWithConfig first");
    }
    else if (context == null) {
      LogUtils.error("Illegal arguments for show(), ctx is null");
    }
    else
      try {
        // A null id becomes an empty string, so the activity always receives a string extra.
        if (userId == null) {
          userId = "";
        }
        Intent intent = new Intent(context, OfferMainActivity.class);
        intent.putExtra("uesr_id", userId);
        context.startActivity(intent);
      } catch (Exception e) {
        LogUtils.error("failed to show Papaya offers: %s", e);
      }
  }

  /**
   * Supplies the api key; a null key makes initWithConfig log and return.
   */
  public interface Config
  {
    String getApiKey();
  }
}
