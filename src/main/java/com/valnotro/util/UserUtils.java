package com.valnotro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnotro.config.YogiConfig;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.security.SecurityConfig;

import java.io.IOException;

/**
 * Utility class to deal with accounts setup.
 * 
 */

public class UserUtils
{
    /**
     * Registration is needed unless access info exists and YogiConfig is non-empty. Either one
     * missing gives true. Exceptions from the getInstance calls propagate.
     */
    public static boolean needDeviceRegistration(Context ctx) throws StorageException, ApplicationException, IOException 
    {
        boolean need = true;
        YogiConfig yConfig = YogiConfig.getInstance(ctx);
        SecurityConfig ySecurity = SecurityConfig.getInstance(ctx);
        
        if (ySecurity.hasAccessInfo() && !yConfig.isEmpty()) {
            need = false;
        }
        
        return need;
    }
    
    /**
     * is user registration on play disabled (user has opted not to be prompted
     * anymore to register himself on Play)
     * 
     * @param ctx
     * @return
     */
    public static boolean isUserRegistrationOnPlayDisabled(Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences(Constants.USER_SETTINGS_SHARED_PREF_FILENAME,
                Context.MODE_PRIVATE);
        // Defaults to false when the preference was never written.
        return settings.getBoolean(Constants.USER_REGISTRATION_ON_PLAY_PREF_KEY, false);
    }

    /**
     * sets if user may be prompted to register in case a purchase/download is made
     * 
     * @param lowerRegistrationPrompts: user may not be prompted anymore to register himself on Play (before making a download/purchase)
     * @param ctx
     */
    public static void disableUserRegistrationOnPlay(boolean lowerRegistrationPrompts, Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences(Constants.USER_SETTINGS_SHARED_PREF_FILENAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // true stops further prompts. commit writes synchronously before returning.
        editor.putBoolean(Constants.USER_REGISTRATION_ON_PLAY_PREF_KEY, lowerRegistrationPrompts);
        // Apply the edits!
        editor.commit();
    }
    
    
}
