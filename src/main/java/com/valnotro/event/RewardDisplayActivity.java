package com.valnotro.event;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.AppUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.WebEventListener;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiJsHooks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * The top level Activity that displays a reward coming from the parent interface.
 * 
 * The activity is of theme "transparent" so that only the reward html is visible on the screen.
 * 
 */

public class RewardDisplayActivity extends Activity {

  private static String TAG = "RewardDisplayActivity";
  private TextView mTextView;
  private WebView mWebView;
  private Reward mReward = null;
  /**
   * Static, so the flag is shared across instances and survives the activity being recreated; it
   * is reset when the reward screen closes.
   */
  private static boolean mConfirmationSent = false;
  String mRewardAudioUrl;
  private MediaPlayer mRewardPlayer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	 
     // The theme must be set before super.onCreate, otherwise it does not apply to the window.
     setTheme(android.R.style.Theme_Translucent_NoTitleBar);
     super.onCreate(savedInstanceState);

      Intent sIntent = getIntent();
      // The activity requires a "reward" extra; without one the following getters throw
      // NullPointerException.
      mReward = (Reward) sIntent.getParcelableExtra("reward");

      String rewardId = mReward.getId();
      String childId = mReward.getChildId();
      String rewardType = mReward.getType();
      String rewardAppName = mReward.getApplicationName();
      String rewardAppUrl = mReward.getApplicationUrl();
      mRewardAudioUrl = mReward.getAudioUrl();
      String rewardValue = mReward.getValue();

      String rewardDisplayUrl = SDKConfig.getParentServerUrl()+"/child/rewards/showreward.php?";

      // Each value is URL-encoded; a missing one is sent empty.
      try {
      rewardDisplayUrl += "id="+encode(rewardId)+
    	"&childId="+encode(childId)+
    	"&type="+encode(rewardType)+
    	"&appUrl="+encode(rewardAppUrl)+
    	"&appName="+encode(rewardAppName)+
    	"&value="+encode(rewardValue)+
    	"&audioUrl="+encode(mRewardAudioUrl);
      
      rewardDisplayUrl = WebUtils.addExtraInfo(this, rewardDisplayUrl);
      } catch (IOException e){
        YLog.e(TAG, "error with rewardDisplayUrl", e);
        // finish() does not return from onCreate, so the layout below is still built and the page
        // loading continues.
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
      
      RelativeLayout rl = new RelativeLayout(this);
      rl.setBackgroundColor(0x88505050);
      RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      rl.setLayoutParams(relativeLayoutParams);
      
      mTextView = new TextView(this);
      mTextView.setBackgroundColor(Color.TRANSPARENT);
      mTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT ));
      mTextView.setText("LOADING, please wait");
      
      RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
      ll.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

      mWebView= new WebView(this);
      mWebView.setScrollContainer(true);
      mWebView.setLayoutParams(ll);

      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setBuiltInZoomControls(true);
      mWebView.getSettings().setUseWideViewPort(true);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.getSettings().setPluginsEnabled(true);

      mWebView.setWebViewClient(new InternalWebViewClient());
      // WebView progress runs from 0 to 100, while the activity progress scale runs to 10000,
      // hence the multiplication by 100; for example 50 gives 5000.
      mWebView.setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress) {
    	    RewardDisplayActivity.this.setTitle("Loading...");
    	    RewardDisplayActivity.this.setProgress(progress * 100);
    	    if(progress == 100) {
    	      RewardDisplayActivity.this.setTitle("ValnoTroReward");
    	    }
          }
      });

      YogiJsHooks yogiHooks = new YogiJsHooks(this);
      yogiHooks.setEventListener(new RewardWebEventListener());
      // Scripts in the page reach these objects as window.ValnoTro and window.RewardsJSHooks, so
      // the names are part of the contract with the page.
      mWebView.addJavascriptInterface(yogiHooks, YogiUserRegActivity.JS_NAME_VALNOTRO);
      mWebView.addJavascriptInterface(new RewardsJSHooks(), "RewardsJSHooks");
      
      rl.setScrollContainer(true);
      rl.setGravity(Gravity.TOP);
      rl.addView(mWebView);
      rl.addView(mTextView);
      setContentView(rl);    
      mWebView.loadUrl(rewardDisplayUrl);

  }
  
  @Override
  protected void onResume() {
    // The confirmation is sent at most once until the page closes, even when onResume runs again
    // after a pause.
    if (!mConfirmationSent) {
      YLog.d(TAG, "sending reward confirm event");
      ValnoTro.getInstance(this).confirmRewardNotificationReceived(this, mReward);
      mConfirmationSent = true;
    }
    super.onResume();
  }

  /**
   * @return the reward field URL-encoded, empty when the reward has none
   */
  private static String encode(String value) throws UnsupportedEncodingException {
    return URLEncoder.encode(value == null ? "" : value, "UTF8");
  }

  @Override
  protected void onStop() {
    // A screen that goes away, by the page's close or by the back button, lets the next reward
    // send its own confirmation.
    if (isFinishing()) {
      mConfirmationSent = false;
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // a sound still preparing or playing goes with the screen
    if (mRewardPlayer != null) {
      mRewardPlayer.release();
    }
    super.onDestroy();
  }

  private class RewardsJSHooks {

    public RewardsJSHooks() {

    }

    /**
     * Called from page script; clearing the flag lets the next reward shown send its own
     * confirmation.
     */
    public void closeOK() {
      mConfirmationSent = false;
      finish();
    }
  }

  private class RewardWebEventListener implements WebEventListener {

    public RewardWebEventListener() {

    }

    public void onDeviceRegistration() {
      // nothing to do here
    }

    public void onClose(int resultCode) {
      mConfirmationSent = false;
      finish();
    }

    @Override
    public void onLaunchedMarketPlace(String packageName) {
    }

  }

  private class InternalWebViewClient extends WebViewClient implements
      MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Allow links to the ValnoTro server to be followed from within the ValnoTro game;
     * other links are opened by the application that handles them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Only http or https links on the parent server host stay in this WebView; every other link
      // is handed to another app.
      if (WebUtils.isParentServerUrl(url)) {
        view.loadUrl(url);
        return true;
      }
      try {
        RewardDisplayActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        YLog.e(TAG, "unable to open url", e);
      }
      // Returns true in every case, so the WebView never loads a non-parent URL by itself.
      return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Cancelling refuses the page whenever the certificate is invalid, rather than proceeding.
      handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, 
                                                   String failingUrl) {
      view.loadData("<p style='font-size: 28px'>There seems to be a problem accessing ValnoTro.<br>Please check your network connection and try again.</p>", "text/html", "UTF-8");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
      // Each MediaPlayer is released once playback finishes, since one is created for every page
      // load.
      mp.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
      mp.start();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mTextView.setVisibility(View.GONE);
        // Sound plays only when it is enabled and an audio URL exists; it is prepared off the UI
        // thread and starts once ready.
        if (AppUtils.isSoundEnabled(RewardDisplayActivity.this)) {
          if (!StringUtils.isEmpty(mRewardAudioUrl)){
            MediaPlayer mp = new MediaPlayer();
            mRewardPlayer = mp;
            try {
              mp.setDataSource(mRewardAudioUrl);
              mp.setOnCompletionListener(this);
              mp.setOnPreparedListener(this);
              mp.prepareAsync();
            } catch (IllegalArgumentException e) {
              YLog.e(TAG, "error playing sound", e);
              mp.release();
            } catch (IllegalStateException e) {
              YLog.e(TAG, "error playing sound", e);
              mp.release();
            } catch (IOException e) {
              YLog.e(TAG, "error playing sound", e);
              mp.release();
            }
          }
        }
        super.onPageFinished(view, url);
    }
  }
}
