package com.valnotro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valnotro.exception.StorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Helpful methods to get device information
 */
public class DeviceUtils {

  /**
   * Empty means not computed yet; an empty result from storage failure is cached here too, so it
   * is recomputed on the next call.
   */
  private static String  mCachedDeviceId               = "";

  public static final String ADOBE_FLASHPLAYER_PKG     = "com.adobe.flashplayer";
  /**
   * An android id with this exact value is rejected and handled like a missing one.
   */
  public static final String BAD_DEVICE_ID             = "9774d56d682e549c";
  private static final String IMEI_PREFIX              = "IMEI-";
  private static final String UUID_PREFIX              = "AND-";
  private static final String DEVICEINFO_FILENAME      = "deviceinfo";
  private static final String TAG = DeviceUtils.class.getSimpleName();

  /**
   * Check if a flash player is on the device
   * @param ctx context of the calling activity
   * @return true if a flash player is on the device
   */
  public static boolean hasEmbeddedFlashDevice(Context ctx) {
    boolean flashInstalled = false;
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ADOBE_FLASHPLAYER_PKG, 0);
      if (ai != null) {
        flashInstalled = true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // flash player not installed
    }
    return flashInstalled;
  }

  /**
   * Check if the device has a microphone
   * @param ctx context of the calling activity
   * @return true if the device has a microphone
   */
  public static boolean hasMicrophone(Context ctx) {
    return ctx.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
  }
  
  public static int getScreenSizeType(Context context) {  
    
    Configuration config = context.getResources().getConfiguration();  
    // Returns one of the Configuration.SCREENLAYOUT_SIZE_* values, not a pixel size.
    return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
  }
  
  public static int getScreenDensityType(Activity act) {
    DisplayMetrics metrics = act.getResources().getDisplayMetrics();
    return metrics.densityDpi;
  }
  
  public static DisplayMetrics getDisplayMetrics(Activity act) {
    return act.getResources().getDisplayMetrics();
  }
  
  public static boolean hasSDCard() {
    String stat = Environment.getExternalStorageState();
    // Any state other than removed or bad removal counts as present, including unmounted, shared
    // and checking.
    return (!Environment.MEDIA_REMOVED
        .equals(stat))
        && (!Environment.MEDIA_BAD_REMOVAL
            .equals(stat));
  }
  
  /**
   * check if an SD card is present but not writable
   * @return true if an SD card is present but neither mounted nor being checked
   */
  public static boolean hasUnwritableSDCard() {
    String stat = Environment.getExternalStorageState();
    // Present but neither mounted nor checking, e.g. shared over USB.
    return  DeviceUtils.hasSDCard() &&
        !Environment.MEDIA_MOUNTED.equals(stat) &&
        !Environment.MEDIA_CHECKING.equals(stat); 
  }

  /**
   * Get a device id for player registration - the android id is used if it is
   * valid, otherwise an md5 of the IMEI (prefixed with "IMEI-"), otherwise a
   * UUID (prefixed with "AND-") kept in storage. The result is cached.
   * 
   * @return - a pseudo-deviceId, either android ID, an md5 of the IMEI or a stored UUID
   */
  public static synchronized String getDeviceId(Context ctx) {
    // Synchronized so concurrent first callers do not each generate and store a different UUID.
    String androidId, deviceId;
    if (StringUtils.isEmpty(mCachedDeviceId)) {
      androidId = Settings.Secure.getString(ctx.getContentResolver(),
                             Settings.Secure.ANDROID_ID);

      // simulation mode from the SDK configuration, forces the fallbacks
      String simulate = SDKConfig.getDeviceIdSimulationMode();
      // Simulation values force the fallbacks even on devices with a valid android id.
      if (StringUtils.isEmpty(androidId)
                               || DeviceUtils.BAD_DEVICE_ID.equals(androidId)
                               || SDKConfig.DEVICE_ID_SIM_MODE_FAULTYANDROIDID.equals(simulate)
                               || SDKConfig.DEVICE_ID_SIM_MODE_FAULTYANDROIDID_NOIMEI.equals(simulate)) {

        // no valid android id, check if device is a phone and has imei
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String md5 = "";
        // The "noimei" mode skips the IMEI path as well and goes straight to storage.
        if (StringUtils.isEmpty(imei) || SDKConfig.DEVICE_ID_SIM_MODE_FAULTYANDROIDID_NOIMEI.equals(simulate)) {
          // no valid android id, no imei, giving up and using a UUID stored
          // in storage
          YLog.d(TAG, "no valid android id, no imei, generating our own unique device id");

          deviceId = getDeviceIdFromStorage(ctx);
          
        } else {
          YLog.d(TAG, "no valid android id, using imei");
          // no valid android id but a valid imei
          md5 = StringUtils.md5Hex(imei);
          YLog.d(TAG, "md5 imei=" + md5);

          deviceId = DeviceUtils.IMEI_PREFIX + md5;
        }
      } else {
        deviceId = androidId;
      }
      mCachedDeviceId = deviceId;
      YLog.d(TAG, "deviceId=" + deviceId);

    }
    return mCachedDeviceId;
  }

  /**
   * Read the device id from storage, generating and storing a new UUID based one if none is found
   * @param ctx
   * @return the stored device id, or an empty string on storage failure
   */
  private static String getDeviceIdFromStorage(Context ctx) {
    // Stays empty if storage cannot be opened or written, and the caller caches nothing usable.
    String deviceId = "";
    try {
      YogiStorage yogiStorage = new YogiStorage(ctx);
      try {
        // check if deviceId present in storage
        YogiStorage.FileInfo fi = yogiStorage.readSmallTextFile(DEVICEINFO_FILENAME);
        // An existing stored id is reused so the device keeps the same id across runs.
        deviceId = fi.mFileContent;
      } catch (FileNotFoundException e) {
        // not found is not an error, we will generate a new one
      }
      if (StringUtils.isEmpty(deviceId)) {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();
        YLog.d(TAG, "generated UUID="+uuidStr);
        deviceId = DeviceUtils.UUID_PREFIX+uuidStr;
        
        // Written before returning so the next launch reads back the same id; a write failure
        // still returns the generated id for this run only.
        yogiStorage.writeString(DEVICEINFO_FILENAME, deviceId);
      }
    } catch (StorageException e) {
      YLog.e(TAG, "getDeviceIdFromStorage():storage issue", e);
    } catch (IOException e) {
      YLog.e(TAG, "getDeviceIdFromStorage():IO issue", e);
    }
    return deviceId;
  }
	
}
