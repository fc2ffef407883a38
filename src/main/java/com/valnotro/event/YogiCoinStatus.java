/*
 * Shows a small translucent window with a looping five-frame coin animation read from the assets,
 * then closes it. onCreate builds the view and the frames, onWindowFocusChanged starts the
 * animation once the window is focused, and a Timer thread calls finish after two seconds.
 */
package com.valnotro.event;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valnotro.util.YLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class YogiCoinStatus extends Activity {
	private static String TAG = "YogiCoinStatus";
	private AnimationDrawable mCoinAnimation;
	private static final int COIN_SIZE = 102;
	private Timer mTimer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window is created translucent and
		// without a title bar.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		
		//create the layout container
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(layoutParams);
		//prepare the animation
		mCoinAnimation = new AnimationDrawable();
		ImageView coinView = new ImageView(getApplicationContext());
		try{	
	        TypedValue value = new TypedValue();
	        // Marks each frame as default density for createFromResourceStream; each frame shows
	        // for 100 ms, so one loop of five lasts half a second.
	        value.density = TypedValue.DENSITY_DEFAULT;
			Drawable coin = coin(value, "coin1.png");
			mCoinAnimation.addFrame(coin, 100);
			coin = coin(value, "coin2.png");
			mCoinAnimation.addFrame(coin, 100);
			coin = coin(value, "coin3.png");
			mCoinAnimation.addFrame(coin, 100);
			coin = coin(value, "coin4.png");
			mCoinAnimation.addFrame(coin, 100);
			coin = coin(value, "coin5.png");
			mCoinAnimation.addFrame(coin, 100);		
			mCoinAnimation.setOneShot(false);
			coinView.setBackgroundDrawable(mCoinAnimation);
			RelativeLayout.LayoutParams coinParams = new RelativeLayout.LayoutParams(COIN_SIZE,COIN_SIZE);		
			coinView.setLayoutParams(coinParams);	
			
		}catch (IOException e){
			YLog.e(TAG,"error creating coin drawables",e);
		}		
		layout.addView(coinView);
		setContentView(layout);
		getWindow().setLayout(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.x=0;
		params.y=200;
		// These 100 by 100 values replace the full-window size that setLayout just wrote into the
		// same attributes; y offsets the window by 200 pixels.
		params.width=100;
		params.height=100;
		getWindow().setAttributes(params);
		//schedule the finish
		mTimer = new Timer();
		// The first run comes after 2000 ms; the 2000 ms period never fires again because that run
		// cancels both the task and the timer.
		mTimer.schedule(new FinishActivityTask(),2000,2000);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus){
			if (mCoinAnimation != null){
				mCoinAnimation.start();
			} else {
				YLog.e(TAG,"mCoinAnimation is null!!");
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private class FinishActivityTask extends TimerTask {
		@Override
		public void run() {
			finish();
			cancel();
			// the timer's thread ends with it
			mTimer.cancel();
		}			
	}

	/**
	 * @return a coin image of the assets, read with the given density; its stream is closed
	 */
	private Drawable coin(TypedValue value, String assetName) throws IOException {
		InputStream in = getAssets().open(assetName);
		try {
			return Drawable.createFromResourceStream(null, value, in, null);
		} finally {
			in.close();
		}
	}
}
