/*
 * Holds the shared string constants: the preferences file and key that AppUtils reads and writes
 * for the sound setting, query parameter names for server URLs, and the marketplace value that app
 * metadata is compared against.
 */
package com.valnotro.util;

public class Constants {

	/**
	 * User's preferences file
	 */
	public static final String USER_SETTINGS_SHARED_PREF_FILENAME = "yogiUserSettings";
	
	/**
	 * Key for sound enabled preference
	 */
	public static final String SOUND_STATE_PREF_KEY = "soundState";
	
	/**
	 * Key for flag indicating that registration on play was already performed
	 */
  public static final String USER_REGISTRATION_ON_PLAY_PREF_KEY = "userRegistrationOnPlay";
	
	
	// parameter keys, values
	public static final String OS_TYPE_ANDROID               = "android";
  /**
   * Same name as the query parameter that the parent button appends, with the encoded device id,
   * to the discover URL.
   */
  public static final String URL_PARAM_DEV_ID              = "name_dev";
  public static final String URL_PARAM_OS_TYPE             = "os";
  public static final String URL_PARAM_DEV_BRAND           = "devbrand";
  public static final String URL_PARAM_DEV_MODEL           = "devmodel";
  public static final String URL_PARAM_DEV_TYPE            = "devtype";
  public static final String URL_PARAM_APP_ID              = "app_id";
  public static final String URL_PARAM_WS_VERSION          = "v";
  public static final String URL_PARAM_SDK_VERSION         = "vsdk";
  public static final String URL_PARAM_MARKETPLACE         = "marketplace";
  public static final String URL_PARAM_ANDROID_VERSION     = "vos";
  public static final String UTF8                          = "UTF8";

  
  /**
   * AppUtils compares this with the marketplace string from the manifest metadata using equals, so
   * the match is case sensitive.
   */
  public static final String MARKETPLACE_AMAZON = "amazon";
	
	/**
	 * Name of the MyVideos button
	 */
	public static final String MY_VIDEO_BUTTON_NAME = "YogiMyVideosButton";
}
