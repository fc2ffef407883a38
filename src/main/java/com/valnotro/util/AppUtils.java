package com.valnotro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpful utilities to retrieve data from the application context
 */
public class AppUtils {
	
  /**
   * Cached for the process lifetime once read; metadata cannot change without reinstalling.
   */
  private static String marketplace = null;
  private static final String MARKETPLACE_TAG = "marketplace";

	/**
	 * We cache the preference of the app sound to avoid accessing {@link SharedPreferences} more than necessary
	 */
	public static Boolean mAppSoundState=null;

	/**
	 * Reads an image from the application's assets and closes the asset's stream
	 * @param ctx context of calling activity
	 * @param assetName file name of the image in the assets
	 * @return the image
	 * @throws IOException when the asset can't be read
	 */
	public static Drawable getAssetDrawable(Context ctx, String assetName) throws IOException {
		InputStream in = ctx.getAssets().open(assetName);
		try {
			return Drawable.createFromStream(in, null);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Retrieve the (human readable) application label
	 * @param ctx context of calling activity
	 * @return application label
	 */
    public static String getApplicationLabel(Context ctx){ 
    	ApplicationInfo appInfo = ctx.getApplicationInfo(); 
    	PackageManager packageManager = ctx.getPackageManager(); 
    	CharSequence appLabelSeq = packageManager.getApplicationLabel(appInfo); 
    	// Falls back to "unidentified" rather than returning null.
    	return appLabelSeq != null ? appLabelSeq.toString() : "unidentified"; 
    } 
    
    /**
     * Retrieve the package name
     * @param ctx context of calling activity
     * @return package name (null if parameter supplied is null)
     */
    public static String getPackageName(Context ctx) {
    	String cPackageName = null;
    	// A null context yields null, while a null package name from a real context becomes
    	// "unidentified".
    	if (ctx != null) {
	      cPackageName = ctx.getPackageName(); 
	      cPackageName = cPackageName != null ? cPackageName : "unidentified"; 
    	}
    	return cPackageName;
    }
    
    /**
     * check if sound feature is enabled at the application level
     * @return true if sound is enabled or if no preference was previously set (default state)
     */
    public static boolean isSoundEnabled(Context ctx){
    	// Preferences are read only on the first call; later changes must go through
    	// setSoundPreference to stay in sync.
    	if (mAppSoundState==null) {
          SharedPreferences settings = ctx.getSharedPreferences(Constants.USER_SETTINGS_SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
    	  mAppSoundState = settings.getBoolean(Constants.SOUND_STATE_PREF_KEY, true); 
    	}
    	return mAppSoundState;
    }
    
    /**
     * update the app sound enable/disable state
     * @param enabled
     */
    public static void setSoundPreference(boolean enabled, Context ctx){
      SharedPreferences settings = ctx.getSharedPreferences(Constants.USER_SETTINGS_SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = settings.edit();
      edit.putBoolean(Constants.SOUND_STATE_PREF_KEY, enabled);
      // commit writes synchronously, so the value is persisted before the cache is updated.
      edit.commit();
      mAppSoundState = enabled;
    }
    
    public static String getRecommendationsMarketPlace(Context ctx) throws PackageManager.NameNotFoundException {
      // An empty string means no metadata bundle and is cached, so the lookup is not retried; a
      // bundle without the key leaves null and is re-read next call.
      if (marketplace == null) {
        PackageManager pkgMgr = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        ApplicationInfo aInfo = pkgMgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        Bundle bundle = aInfo.metaData;
        if (bundle != null)
          marketplace = bundle.getString(MARKETPLACE_TAG);
        else 
          marketplace = "";
      }
      return marketplace;
    }
    
    public static boolean isRecommendationMarketPlaceAmazon(Context ctx) throws PackageManager.NameNotFoundException {
      String marketplace = getRecommendationsMarketPlace(ctx);
      // The emptiness check covers both null and "" from the lookup above.
      return (!StringUtils.isEmpty(marketplace) && marketplace.equals(Constants.MARKETPLACE_AMAZON));
    }
    
    public static int getVersionCode(Context ctx) {
      PackageInfo pinfo;
      // -1 is returned when the package cannot be found.
      int versionCode = -1;
      try {
        pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        return versionCode;
      }
      versionCode = pinfo.versionCode;
      return versionCode;
    }
	
}
