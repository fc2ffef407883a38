/*
 * Shows a landscape promo screen with no title bar, drawn from the ImageNotification stored in the
 * static sNotification field. "Remind Later" only closes the screen. "No, Thanks" and "Get Now"
 * also write false under the notification's preference key, and NotificationFactory.isShowable
 * then rejects it on later runs. "Get Now" also opens the store page of the free package. Each
 * button and the display itself log an analytics event named with the notification's prefix. The
 * back key is swallowed, so the screen closes only through a button.
 */
package com.soltelix.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.content.pm.ActivityInfo;

import com.flurry.android.FlurryAgent;

import zok.android.numbers.R;

public class ImageNotificationActivity extends Activity {
	
	private SharedPreferences mPrefs;

	static ImageNotification sNotification = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The orientation and window feature are set before super.onCreate and setContentView,
		// because requestWindowFeature must come before any content is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.promo);
		// This runs after setContentView because it looks up the root view.
		setupDimensions();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		Drawable bg = getBackgroundDrawable();
		View root = findViewById(R.id.root);
		root.setBackgroundDrawable(null);
		root.setBackgroundDrawable(bg);
		
		findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent(getEventPrefix() + " 'Remind Later' button was tapped");
				finish();
			}
		});
		
		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent(getEventPrefix() + " 'No, Thanks' button was tapped");
				doNotShowAgain(mPrefs);
				finish();
			}
		});
		
		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent(getEventPrefix() + " 'Get Now' button was tapped");				
				doNotShowAgain(mPrefs);
				ImageNotificationActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getFreeAppPackageName())));
				finish();
			}
		});
		FlurryAgent.onEvent(getEventPrefix() + " was shown");	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public boolean isShowable(SharedPreferences prefs) {
		// Defaults to true when the key has never been written.
		return prefs.getBoolean(getPreferenceKey(), true);
	}

	private Drawable getBackgroundDrawable() {
		return sNotification.getBackgroundDrawable();
	}
	
	private String getEventPrefix() {
		return sNotification.getEventPrefix();
	}
	
	private String getPreferenceKey() {
		return sNotification.getPreferenceKey();
	}
	
	private String getFreeAppPackageName() {
		return sNotification.getFreeAppPackageName();
	}
	
	private void doNotShowAgain(SharedPreferences prefs) {
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putBoolean(sNotification.getPreferenceKey(), false);
		// commit writes the preference synchronously before finish().
		prefsEdit.commit();
	}

	private void setupDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Scales a 684-by-444 box to 80% of the largest size that fits the screen. Example: on a
		// 1368x888 display both factors are 2, so factor is 1.6 and the root becomes 1094x710
		// pixels.
		float hfactor = width/684f;
		float vfactor = height/444f;
		
		float factor = Math.min(hfactor, vfactor)*0.8f;
		
		findViewById(R.id.root).setLayoutParams(new FrameLayout.LayoutParams(Math.round(684*factor), Math.round(444*factor)));
	}
	
}
