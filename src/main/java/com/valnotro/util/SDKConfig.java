package com.valnotro.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class to access SDK properties.
 *
 */
public class SDKConfig
{
    /** SDK configuration file */
    private static final String SDK_CONF_FILENAME = "yogisdk.properties";
    /** file containing the version of the SDK */
    private static final String SDK_VERSION_FILENAME = "sdkversion.txt";
    // PROPERTIES
    private static final String LOG_LEVEL_PROP = "log.level";
    private static final String ENV_PROP = "env";
    private static final String PARENT_SERVER_PROP = "parent.server.url";
    private static final String WS_SERVER_PROP = "ws.server.url";
    private static final String YOGIWORLD_SERVER_PROP = "yogiworld.server.url";
    private static final String DEBUG_VISUAL_PROP = "debug.visual";
    private static final String DEVICE_ID_SIM_MODE_PROP = "deviceidsimmode";
    // OTHERS
    /** separates the environment name from the default host */
    private static final String ENV_HOST_PREFIX_DELIMITER = "-";
    /**
     * Also prefixes the URLs built from env, so every server uses https.
     */
    private static final String DEFAULT_ENV_PROTOCOL = "https://";
    // HOSTS ( - WITHOUT A VALID ENVIRONMENT SETTING)
    private static final String DEFAULT_WS_HOST = "api.brightkids.example";
    private static final String DEFAULT_PARENT_HOST = "parent.brightkids.example";
    private static final String DEFAULT_YOGIWORLD_HOST = "world.brightkids.example";
    // SERVER URLS ( - WITHOUT A VALID HOST SETTING)
    private static final String DEFAULT_WS_SERVER_URL = DEFAULT_ENV_PROTOCOL + DEFAULT_WS_HOST;
    private static final String DEFAULT_PARENT_SERVER_URL = DEFAULT_ENV_PROTOCOL + DEFAULT_PARENT_HOST;
    private static final String DEFAULT_YOGIWORLD_SERVER_URL = DEFAULT_ENV_PROTOCOL + DEFAULT_YOGIWORLD_HOST;
    // CONSTANTS
    private static final String LOG_LEVEL_STR_OFF = "off";
    private static final String DEBUG_VISUAL_ON = "on";
    private static final boolean DEFAULT_DEBUG_VISUAL_BOOL = false;
    /** faulty androidid simulation mode */
    public static final String DEVICE_ID_SIM_MODE_FAULTYANDROIDID = "faultyandroidid";
    /** faulty androidid simulation mode without imei */
    public static final String DEVICE_ID_SIM_MODE_FAULTYANDROIDID_NOIMEI = "faultyandroidid-noimei";

    private static final String TAG = "SDKConfig";

    /**
     * level of logging
     */
    private static String mLogLevel = LOG_LEVEL_STR_OFF;
    /**
     * Stays null unless the config file was read.
     */
    private static String mEnvironment = null;

    /**
     * Never null; "" means no simulation mode.
     */
    private static String mDeviceIdSimMode = "";

    /**
     * server url used by the parent services
     */
    private static String mParentServerUrl = DEFAULT_PARENT_SERVER_URL;

    /**
     * server url used by the ws services
     */
    private static String mWsServerUrl = DEFAULT_WS_SERVER_URL;

    /**
     * server url used by the yogiworld services
     */
    private static String mYogiWorldServerUrl = DEFAULT_YOGIWORLD_SERVER_URL;
    /**
     * option to enable visual debugging
     */
    private static boolean mDebugVisualEnabled = DEFAULT_DEBUG_VISUAL_BOOL;
    /**
     * SDK version
     */
    private static String mSDKVersion = null;

    /**
     * Runs once, on first use of the class. Only when an SD card is present and the config file
     * exists on it are any defaults replaced. The values then stay fixed for the life of the
     * process.
     */
    static
    {
        // if SD card is available
        if (DeviceUtils.hasSDCard())
        {
            // if yogi SDK configuration file is available on the SD card
            YogiStorage yStorage = new YogiStorage(null);
            if (yStorage.fileExists(SDK_CONF_FILENAME))
            {
                // then read it
                Properties properties = new Properties();
                try
                {
                    FileInputStream fis = yStorage.getFileInputStream(SDK_CONF_FILENAME);
                    // The inner finally closes the stream even when load fails. That IOException
                    // then reaches the outer catch. All fields are assigned only after load, so a
                    // failed read leaves every default in place.
                    try
                    {
                        properties.load(fis);
                    }
                    finally
                    {
                        fis.close();
                    }

                    // A missing log.level falls back to "off". Values from the file are trimmed.
                    mLogLevel = properties.getProperty(LOG_LEVEL_PROP, LOG_LEVEL_STR_OFF).trim();
                    // getProperty returns null for a missing key, and isEmpty treats null and ""
                    // alike. Both cases take the explicit-URL branch.
                    mEnvironment = properties.getProperty(ENV_PROP);
                    // if env was not defined with a value
                    if (StringUtils.isEmpty(mEnvironment))
                    {
                        // then use the server urls from the file
                        mParentServerUrl = properties.getProperty(PARENT_SERVER_PROP, DEFAULT_PARENT_SERVER_URL).trim();
                        // The explicit URLs are read only when env is unset. Each one falls back
                        // to its own default on its own.
                        mWsServerUrl = properties.getProperty(WS_SERVER_PROP, DEFAULT_WS_SERVER_URL).trim();
                        mYogiWorldServerUrl = properties.getProperty(YOGIWORLD_SERVER_PROP, DEFAULT_YOGIWORLD_SERVER_URL).trim();
                    }
                    else
                    {
                        // otherwise all services are hosted on the given environment
                        mEnvironment = mEnvironment.trim();
                        mParentServerUrl = DEFAULT_ENV_PROTOCOL + mEnvironment + ENV_HOST_PREFIX_DELIMITER + DEFAULT_PARENT_HOST;
                        mWsServerUrl = DEFAULT_ENV_PROTOCOL + mEnvironment + ENV_HOST_PREFIX_DELIMITER + DEFAULT_WS_HOST;
                        mYogiWorldServerUrl = DEFAULT_ENV_PROTOCOL + mEnvironment + ENV_HOST_PREFIX_DELIMITER + DEFAULT_YOGIWORLD_HOST;
                    }
                    // Only the exact, case-sensitive "on" enables visual debugging. Any other
                    // value keeps the default false.
                    String visualVal = properties.getProperty(DEBUG_VISUAL_PROP, "").trim();
                    if(visualVal.equals(DEBUG_VISUAL_ON))
                        mDebugVisualEnabled = true;
                    
                    // An empty value means no simulation mode. The check below only warns: an
                    // unknown value is still stored and returned by the getter.
                    mDeviceIdSimMode = properties.getProperty(DEVICE_ID_SIM_MODE_PROP, "").trim();
                    if(!StringUtils.isEmpty(mDeviceIdSimMode) 
                            && !DEVICE_ID_SIM_MODE_FAULTYANDROIDID.equals(mDeviceIdSimMode) 
                            && !DEVICE_ID_SIM_MODE_FAULTYANDROIDID_NOIMEI.equals(mDeviceIdSimMode))
                    {
                        Log.w(TAG, "invalid androidid simulation mode, will be ignored");
                    }
                }
                catch (IOException e)
                {
                    // This covers failures both to open and to load the file.
                    YLog.d(TAG,"unable to find yogi sdk config file, defaults will be applied" + SDK_CONF_FILENAME);
                }
            }
        }
    }

    /**
     * @return the mLogLevel
     */
    public static String getLogLevel()
    {
        return mLogLevel;
    }

    /**
     * @return the mParentServerUrl
     */
    public static String getParentServerUrl()
    {
        return mParentServerUrl;
    }

    /**
     * @return the mWsServerUrl
     */
    public static String getWSServerUrl()
    {
        return mWsServerUrl;
    }
    /**
     * @return the mYogiWorldServerUrl
     */
    public static String getYogiWorldServerUrl()
    {
        return mYogiWorldServerUrl;
    }

    /**
     * @return SDK version
     */
    public static String getSDKVersion(Context ctx)
    {
        // If we have not read the SDK version file yet
        if ( mSDKVersion == null)
        {
            // then let's read it and cache its content for the session
            try
            {
                InputStream in = ctx.getAssets().open(SDK_VERSION_FILENAME);
                // The conversion closes the stream. The cached value also keeps the fallback
                // "unidentified", so a failed read is not retried.
                mSDKVersion = StringUtils.convertInputStreamToString(in); // cache the SDK version retrieved from here
            }
            catch (IOException e)
            {
                YLog.e(TAG, "unable to read SDK version from file");
                mSDKVersion = "unidentified";
            }
        }
        return mSDKVersion;
    }
    
    
    /**
     * @return the debug visual enabled
     */
    public static boolean isDebugVisualEnabled()
    {
        return mDebugVisualEnabled;
    }
    
    /**
     * Returns "" when unset, otherwise the trimmed value, which need not be one of the two mode
     * constants.
     */
    public static String getDeviceIdSimulationMode() {
        return mDeviceIdSimMode;
    }
    
}
