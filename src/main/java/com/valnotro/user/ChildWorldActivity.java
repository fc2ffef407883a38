/*
 * Invisible trampoline that picks a player and then opens the child rewards web page for that
 * player. onCreate finishes at once when offline; otherwise it starts PlayerSelectionActivity for
 * a result. onActivityResult reads the chosen child id from ValnoTro and starts
 * ChildWorldWebViewActivity, then finishes when that page returns.
 */
package com.valnotro.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChildWorldActivity extends Activity {

	private static final String TAG = "ChildWorldActivity";
	/**
	 * Static, so the last chosen id is shared by every instance and outlives this activity.
	 */
	private static int mSelectedChildId = 0;
	
	private static int INTENT_CODE_SELECT_PLAYER = 1;
	private static int INTENT_CODE_LAUNCH_YOGIWORLD = 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       //Translucent theme so this activity stays invisible while the player selection activity is started
       setTheme(android.R.style.Theme_Translucent_NoTitleBar);
       super.onCreate(savedInstanceState);
       if (!NetworkUtils.isOnline(this)) {
           Toast.makeText(this, "Sorry, this requires internet access", Toast.LENGTH_LONG).show();
           finish();
       }
       else {
	       Intent intent = new Intent(this, PlayerSelectionActivity.class);
	       String origin = getIntent().getStringExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN);
	       // Passes the caller's origin through, or uses YogiMyStuffButton's name when none was
	       // given.
	       if (!StringUtils.isEmpty(origin)) {
	    	   intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, origin);
	       }
	       else {
	    	   intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, YogiMyStuffButton.BUTTON_NAME);   
	       }
	       // Selection must go through user registration and may not add a guest player.
	       intent.putExtra(PlayerSelectionActivity.REQUIRES_USER_REGISTRATION_INTENT_KEY, true);
	       intent.putExtra(PlayerSelectionActivity.ADD_GUEST_PLAYER_INTENT_KEY, false);
	       this.startActivityForResult(intent, INTENT_CODE_SELECT_PLAYER);
       }
    }
  
 
  	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
  	{  		
  		// Any non-OK result from either request ends the flow. An OK from the world page also
  		// finishes, so any return from that page closes this activity.
  		if (resultCode == RESULT_OK )
  		{
  			if (requestCode == INTENT_CODE_SELECT_PLAYER)
  			{
  				// The child id comes from ValnoTro's shared state, not from the result Intent.
  				mSelectedChildId = ValnoTro.getInstance(this).getChildId();
  				launchWorldActivity();
  			}
  			else if (requestCode == INTENT_CODE_LAUNCH_YOGIWORLD)
  			{
  				this.finish();
  			}
  		}
  		else
  		{
  			this.finish();
  		}
  		 
  		super.onActivityResult(requestCode, resultCode, data);
  	}
  	
	private void launchWorldActivity() {
		Intent intent = new Intent(this,ChildWorldWebViewActivity.class);
		String deviceId = ValnoTro.getInstance(this).mDeviceId;
		intent.putExtra("childid",mSelectedChildId);
		try {
			// Example: device id "a b" and child 7 give the server URL followed by
			// "/child/rewards/child_rewards.php?name_dev=a+b&currentProfileId=7".
			intent.putExtra(YogiUserRegActivity.INTENT_KEY_URL,SDKConfig.getYogiWorldServerUrl() 
					+ "/child/rewards/child_rewards.php?name_dev=" 
					+ URLEncoder.encode(deviceId, "UTF8") 
					+ "&currentProfileId="+ mSelectedChildId);
			intent.putExtra(YogiUserRegActivity.INTENT_KEY_DISABLE_ZOOM,true);
			intent.putExtra(YogiUserRegActivity.INTENT_KEY_DISABLE_SCROLLBARS,true);
		}
		catch (UnsupportedEncodingException e) {
			YLog.e(TAG, "error with url encoding");
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
		
		startActivityForResult(intent,INTENT_CODE_LAUNCH_YOGIWORLD);
	}
}
