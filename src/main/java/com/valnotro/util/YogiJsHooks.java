/*
 * Connects the owning Activity to native services through plain public methods. These cover config
 * and score refresh, storing auth info, and launching the player-selection, parent, rewards,
 * recorder, assessment, store and share screens. They also cover closing the activity, sound
 * playback through one SoundPool, and microphone recording. When a WebEventListener is set,
 * closing, device registration and store launches are reported to it, and closing then no longer
 * finishes the activity here. The Context given to either constructor must be an Activity, because
 * it is cast and later used to start activities and resolve resources. Sound calls depend on
 * initSoundPool having run first; until then loads and plays return -1.
 */
package com.valnotro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ScoreManager;
import com.valnotro.event.YogiManagedActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.media.MessageRecorder;
import com.valnotro.media.YogiMediaRecorder;
import com.valnotro.security.SecurityConfig;
import com.valnotro.share.ShareUtil;
import com.valnotro.user.ChildWorldActivity;
import com.valnotro.user.LoginPlayerView;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.user.YogiMyStuffButton;
import com.valnotro.user.YogiParentButton;
import com.valnotro.user.YogiUserRegActivity;

import java.io.IOException;

public class YogiJsHooks {

	private static final String TAG = "YogiJsHooks";
    
    private static final String AMAZON_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=";
    
    protected Activity mCallingActivity;
    private Context ctx;
	private Resources mResources;

    /**
     * Static, so one pool is shared by every instance; once any instance creates it, later
     * initSoundPool calls do nothing and the first caller's maxStreams stays in effect.
     */
    private static SoundPool mSoundPool = null;
    /**
     * Per-instance pause flag checked by playSound, even though the pool it guards is shared
     * across instances.
     */
    private boolean mIsPaused = false;
	/**
	 * Null means closes act on the activity directly and registration or store launches notify
	 * nobody.
	 */
	private WebEventListener webEventListener = null;
    
	/**
	 * Created on the first startRecording on a device with a microphone and reused afterwards;
	 * stopRecording and uploadRecording do nothing while it is null.
	 */
	private YogiMediaRecorder mYogiMediaRecorder = null;
    public YogiJsHooks(Context ctx) 
    {
        //activity without native eventlistener
        this.ctx = ctx;
        YLog.d(TAG,"Creating JsHooks:" + ctx.toString());
        // Throws ClassCastException when ctx is not an Activity, so the object is never built with
        // a plain Context.
        mCallingActivity = (Activity)ctx;
        mResources = mCallingActivity.getResources();
    }
    
    // Constructor with native eventlistener
    public YogiJsHooks(Context ctx, WebEventListener regListener) {
		this.ctx = ctx;
		YLog.d(TAG, "Creating JsHooks:" + ctx.toString());
		mCallingActivity = (Activity) ctx;
		mResources = mCallingActivity.getResources();
		webEventListener = regListener;
	}

	public void setEventListener(WebEventListener eventListener) {
		webEventListener = eventListener;
	}

    
    /**
     * Refresh config asynchronously
     */
    public void refreshConfig() {
    	refreshConfigAsync();
    }
    
    /**
     * Synchronous mode, refreshes the config on the calling thread
     */
    public void refreshConfigSync() {
    	YLog.d(TAG, "refreshConfigSync()");
        refreshConfig(false);
    }
    
    /**
     * With async true, work moves to a new thread that calls back in with false. With false, it
     * runs on the caller's thread. Scores are refreshed only when config.refreshConfig() returns
     * true, and any exception from either step is logged and swallowed, so callers never see a
     * failure.
     */
    public void refreshConfig(boolean async) {
    	if (async) {
    		refreshConfigAsync();
    	}
    	else {
            try {
	            // refresh synchronously
	        	YogiConfig config = YogiConfig.getInstance(ctx);
	        	// after refresh, we need to do a score refresh
	            if (config.refreshConfig()) {
	            	ScoreManager.getInstance(mCallingActivity).refreshScores(false);
	            }
            }
            catch (Exception e) {
            	YLog.e(TAG, "error loading config", e);
            }
    	}
    }
    
    /**
     * Each call starts a fresh thread, and nothing stops two refreshes from running at once.
     */
    public void refreshConfigAsync() {
        // run on separate thread to avoid blocking main thread
        Thread refreshConfigThread = new Thread() {
            public void run() {
            	refreshConfig(false);
            }
        };
        
        refreshConfigThread.start();
    }
    
    /**
     * Save auth info after getting it from the response
     * @param access_token
     * @param user_access_key
     * @throws ApplicationException
     * @throws StorageException
     * @throws IOException
     */
    public void setAuthInfo(String access_token, String user_access_key) throws ApplicationException, StorageException, IOException
    {
        SecurityConfig.getInstance(ctx).setAccessInfo(access_token, user_access_key);
        // Reached only if setAccessInfo returned normally; if it throws, the listener is not told
        // and the exception goes to the caller.
        if (webEventListener != null)
        {
        	webEventListener.onDeviceRegistration();
        }
    }    
    
    /**
     * Launches an intent for the player selection page. Once a child has been selected, the result
     * is returned to the activity that started this activity, with request code 1.
     */
    public void loginUser() {
    	YLog.d(TAG, "loginUser called");
    	
    	Intent intent = new Intent(mCallingActivity, PlayerSelectionActivity.class);
    	intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, LoginPlayerView.BUTTON_NAME);
    	// The calling activity receives the result in onActivityResult with request code 1, which
    	// is how it matches this launch.
    	mCallingActivity.startActivityForResult(intent, 1);
    }
    
    /**
     * Gets the information about the selected child in JSON format
     */
    public String getSelectedChild()
    {
    	// Returns null when no child is selected or when the lookup throws StorageException or
    	// SystemException. Any other exception propagates to the caller.
    	YogiChild child = null;
    	String jsonResponse = null;
    	try
    	{
    		child = ValnoTro.getInstance(ctx).getSelectedChild(ctx);
    	}
    	catch (StorageException e)
    	{
    		YLog.e(TAG, "storage issue", e);
    	}
    	catch (SystemException e)
    	{
    		YLog.e(TAG, "other error", e);
    	}
    	// populate the json response
		if (child == null) {
			YLog.d(TAG, "no child selected due to error");
		} else {
			jsonResponse = child.toJson();
		}
		
		if (jsonResponse != null) {
			YLog.d(TAG, jsonResponse);
		}
    	return jsonResponse;
    }
    
    /**
     * Disable user registration prompts
     * @param lowerRegistrationPrompts
     */
    public void disableUserRegistrationOnPlay(boolean lowerRegistrationPrompts) {
    	UserUtils.disableUserRegistrationOnPlay(lowerRegistrationPrompts, mCallingActivity);
	}

    /**
     * Get the value of the current flag for registration prompts.
     */
	public boolean isUserRegistrationOnPlayDisabled() {
		return UserUtils.isUserRegistrationOnPlayDisabled(mCallingActivity);
	} 
	
	/**
	 * Same routing as close(int) with RESULT_OK: the listener gets the code if present, otherwise
	 * the activity sets it and finishes.
	 */
	public void closeOK() {
		if (webEventListener != null) {
			webEventListener.onClose(Activity.RESULT_OK);
		}
		else {
			mCallingActivity.setResult(Activity.RESULT_OK);
			mCallingActivity.finish();
		}
	}
	
	public void closeCanceled() {
		if (webEventListener != null) {
			webEventListener.onClose(Activity.RESULT_CANCELED);
		}
		else {
			mCallingActivity.setResult(Activity.RESULT_CANCELED);
			mCallingActivity.finish();
		}
	}
	/**
	 * The result code is passed through unchanged, so callers can send custom codes besides OK and
	 * CANCELED.
	 */
	public void close(int resultCode) {
		if (webEventListener != null) {
			webEventListener.onClose(resultCode);
		}
		else {
			mCallingActivity.setResult(resultCode);
			mCallingActivity.finish();
		}
	}
	
	
	/**
	 * Go to the parent screen.
	 */
	public void parentDashboard() {
		String deviceId = ValnoTro.getInstance(mCallingActivity).getDeviceId();
		Intent intent = new Intent(mCallingActivity, YogiUserRegActivity.class);
		// The device id is concatenated onto the parent server URL as the name_dev query value
		// exactly as returned.
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_URL, SDKConfig.getParentServerUrl()+"/parent/discover/discover.php?name_dev="+deviceId);
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, YogiParentButton.BUTTON_NAME);
		mCallingActivity.startActivity(intent);
	}
	
	/**
	 * Left over API.
	 */
	public int EVENT_FAILURE() { return 0; }
	/**
	 * Fixed values: failure is 0 and success is 100.
	 */
	public int EVENT_SUCCESS() { return 100; }

	
	/**
	 * Go to the Child rewards screen.
	 */
	public void childRewards() {
		Intent intent = new Intent(mCallingActivity, ChildWorldActivity.class);
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, YogiMyStuffButton.BUTTON_NAME);
		mCallingActivity.startActivity(intent);
	}
	
	public void registerEvent(int component_id, int is_pass, int score)
	{
	    try {
            // Throws when the activity does not implement YogiManagedActivity. That and any
            // failure inside registerEvent are logged and swallowed, so the caller gets no error.
            YogiManagedActivity yogiActivity = (YogiManagedActivity) mCallingActivity;
            yogiActivity.registerEvent(component_id,is_pass, score);
            YLog.d(TAG, "done registerEvent");
	    } catch (Exception e) {
	        YLog.e(TAG, "Failed to register event", e);
	    }
	}
	
	public void initSoundPool(int maxStreams)
	{
	    if (mSoundPool == null)
	    {
	        // Uses the music stream with source quality 0; maxStreams caps how many sounds play at
	        // once.
	        mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		    YLog.d(TAG, "Init sound pool: " + maxStreams);
	    }
	}
	
	/**
	 * Tries sound_path as a file path first and falls back to a raw resource of that name when the
	 * id is 0 or less. Without a pool the path attempt gives -1, and the resource attempt then
	 * returns 0 if the name is unknown, else -1.
	 */
	public int loadSound(String sound_path, int priority)
	{
	    int sound_id = loadSoundFromPath(sound_path, priority);
	    
	    if (sound_id <= 0)
	        sound_id = loadSoundFromResource(sound_path, priority);

	    return sound_id;
	}
	
	public int loadSoundFromPath(String sound_path, int priority)
	{
        // If sound pool is not ready yet then we'll have to do it later
	    if (mSoundPool == null)
	    {
	        return -1;
	    }
                
	    YLog.d(TAG, "Loading sound: " + sound_path);
	    return mSoundPool.load(sound_path, priority);
	}
	
	public int loadSoundFromResource(String sound_path, int priority)
	{
	    String packageName = mCallingActivity.getPackageName();
	    // getIdentifier returns 0 when the package has no raw resource with this name.
	    int resId = mResources.getIdentifier(sound_path, "raw", packageName);
	    // Returning 0 here separates "no such sound" from the -1 meaning "pool not created yet".
	    if (resId == 0)
	    {
	        YLog.e(TAG, "Cannot find sound: " + sound_path);
	        return 0;
	    }	 
	    // If sound pool is not ready yet then we'll have to do it later
	    if (mSoundPool == null)
	    {
	        return -1;
	    }

	    return mSoundPool.load(mCallingActivity, resId, priority);
	}
	
	public int playSound(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate)
	{
        // Stays -1 when paused or when there is no pool; otherwise it holds SoundPool.play's
        // result, which is 0 when playing fails.
        int stream_id = -1;
        if (!mIsPaused && mSoundPool != null)
        {
		    YLog.d(TAG, "Playing soundid: " + soundID);
            stream_id = mSoundPool.play(soundID, leftVolume, rightVolume,priority, loop, rate);
        }
        else
        {
		    YLog.d(TAG, "mIsPaused:" + mIsPaused);
		    if (mSoundPool == null)
		        YLog.d(TAG, "Sound pool is null");
        }
        
        return stream_id;
	}
	
	/**
	 * Returns true whenever a pool exists, whether or not anything was playing; SoundPool.stop
	 * expects the stream ID that playSound returned.
	 */
	public boolean stopSound(int soundID)
	{
        if (mSoundPool == null)
            return false;

		mSoundPool.stop(soundID);
		return true;
	}
	
	public void autoResume()
	{
        // The flag is cleared before the pool resumes, so playSound accepts new sounds again even
        // if the pool was never created.
        mIsPaused = false;
        YLog.d(TAG, "Auto resuming");
        if (mSoundPool != null)
        {
            mSoundPool.autoResume();	   
        }
	}
	
    /**
     * Clears only the flag; streams paused by autoPause stay paused until autoResume.
     */
    public void resume()
    {
        mIsPaused = false;
    }
	
	public void autoPause()
	{
        // Setting the flag first makes playSound refuse new sounds from this instance while the
        // pool's streams are paused.
        mIsPaused = true;
        YLog.d(TAG, "Auto pausing");
        if (mSoundPool != null)
        {
            mSoundPool.autoPause();
        }
	
	}
	
	public boolean isPaused()
	{
	    return mIsPaused;
	}
	
	public void initateRecordIntent()
	{	    
	    String deviceId = ValnoTro.getInstance(mCallingActivity).getDeviceId();
	    Intent intent = new Intent(mCallingActivity, MessageRecorder.class);
	    // The child id is handed to the recorder screen under the extra key "childid".
	    int childid = ValnoTro.getInstance(mCallingActivity).getChildId();
	    intent.putExtra("childid", childid);
	    mCallingActivity.startActivity(intent);
	}

	
    public void startRecording() {
    	// On a device without a microphone nothing is created or started, and the call returns
    	// silently.
    	if(DeviceUtils.hasMicrophone(ctx)) {
	    	 if (mYogiMediaRecorder == null) {
	             mYogiMediaRecorder = new YogiMediaRecorder(ctx);
	         } 
	     	mYogiMediaRecorder.startRecording();
    	}
    }

    public boolean hasMicrophone() {
    	return DeviceUtils.hasMicrophone(ctx);
    }
    
	public void stopRecording() {
		if(mYogiMediaRecorder != null) {
			mYogiMediaRecorder.stopRecording();
		}
	}
	
	/**
	 * True only means an upload was handed to an existing recorder, not that it succeeded; false
	 * means recording was never started here.
	 */
	public boolean uploadRecording(String childid, String coreSkillId, String eventType, String eventValue) {
		boolean result = false;
		if(mYogiMediaRecorder != null) {
			String deviceId = ValnoTro.getInstance(mCallingActivity).mDeviceId;
			mYogiMediaRecorder.uploadRecording(childid, coreSkillId, eventType, eventValue, deviceId);
			result = true;
		}
		return result;
	}
	
	
	 public void LaunchAssesmentActivity(String chapterNum) {
		YLog.w(TAG,"launch assessment activity");
	    String package_name = mCallingActivity.getPackageName();
	    // The label comes from the application info through the package manager and is passed to
	    // the assessment screen alongside the package name.
	    String app_name = (String) mCallingActivity.getApplicationInfo().loadLabel(
			    mCallingActivity.getPackageManager());
	    Intent i = new Intent(mCallingActivity, YogiAssesment.class);
	    i.putExtra("app_name", app_name);
	    i.putExtra("package_name", package_name);
	    i.putExtra("chapter_num", chapterNum);
	    mCallingActivity.startActivity(i);
	 }
	 
    /** Launch intent to direct user to an external marketplace */
    public void launchMarketPlace(String packageNameOfApp) {

        // Stays false when the app metadata is missing (NameNotFoundException), so the
        // device-brand path below is taken.
        boolean isRecommendationMarketPlacePresent = false;
        try {
        	isRecommendationMarketPlacePresent = AppUtils.isRecommendationMarketPlaceAmazon(mCallingActivity);
        } catch (PackageManager.NameNotFoundException e) {
        	YLog.d(TAG, "no marketplace app metadata found");
        }

        if(isRecommendationMarketPlacePresent) {
        	launchMarketPlaceForAmazon(packageNameOfApp);
        }
        else {
        	// get the brand name of the device, test for nook first
            String deviceBrand = android.os.Build.BRAND;
        	Intent launchIntent = new Intent();
        	if(deviceBrand.contains("nook")) {

	            launchIntent.setAction("com.bn.sdk.shop.details");
	            // Extra information
	            launchIntent.putExtra("product_details_ean", packageNameOfApp);
        	}
        	else {
	        	launchIntent.setAction(Intent.ACTION_VIEW);
	        	String screenDetailsUri = "market://details?id=" + packageNameOfApp;
	            Uri mpUri = Uri.parse(screenDetailsUri);
	            launchIntent.setData(mpUri);
        	}
        	startMarketActivity(launchIntent, packageNameOfApp);
        }
    }
    
    public void launchMarketPlaceForAmazon(String packageName) {
        String deviceModel = android.os.Build.MODEL;
		Intent launchIntent = new Intent();
		
        if(deviceModel != null && deviceModel.toLowerCase().contains("kindle")) {
        	launchIntent.setAction(Intent.ACTION_VIEW);
        	String screenDetailsUri = "market://details?id=" + packageName;
            Uri mpUri = Uri.parse(screenDetailsUri);
            launchIntent.setData(mpUri);
        }
        else
        {
	        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_STORE_URL + packageName));
        }       
        startMarketActivity(launchIntent, packageName);
    }
	
    /**
     * The listener is told only after startActivity returns normally. When no activity handles the
     * intent, the failure is logged and swallowed, and no notification is sent.
     */
    private void startMarketActivity(Intent launchIntent, String packageNameOfApp) {
        try
        {	                
        	mCallingActivity.startActivity(launchIntent);
        	
        	if (webEventListener != null) {
        		webEventListener.onLaunchedMarketPlace(packageNameOfApp);
        	}
        }
        catch(ActivityNotFoundException anfe)
        {
             // no activity matched by the intent
        	 YLog.d(TAG, "no activity matched", anfe);
        }
    }
    
    public void share(String subject, String textContent, String htmlContent, String shortContent, String sharedUrl)
    {
    	// Only subject, textContent and sharedUrl are passed on to ShareUtil, together with the
    	// calling activity; nulls go in the other two content slots.
    	ShareUtil.getInstance(ctx).launchShareIntent(mCallingActivity, subject, textContent, null, null, sharedUrl);
    }
}
