/*
 * Shows a translucent overlay activity whose WebView loads a question page from the parent server,
 * passing the app name, package, chapter and child profile in the query. onCreate reads the intent
 * extras, configures the WebView, installs two JavaScript bridges and a client, then builds and
 * loads the URL; if the URL cannot be built, the activity cancels and finishes. The client closes
 * the activity on a no-question page, keeps parent-server links in the WebView and hands other
 * links to an external handler. Pause and resume reach both the WebView and the shared hooks
 * object.
 */
package com.valnotro.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valnotro.event.YogiManagedActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.user.YogiUserRegActivity;

import java.io.IOException;
import java.net.URLEncoder;

public class YogiAssesment extends YogiManagedActivity
{
    
    private static final String LOG_TAG = "YogiAssessment";
    private WebView mWebView = null;
    /**
     * Intent extras read in onCreate; all three go into the question URL, and the app name and
     * package also go into events the page registers.
     */
    private String mAppName = null; 
    private String mPackageName = null;
    private String mChapterNum = null;
    /**
     * Shared with the lifecycle: onResume calls resume on it and exitQuestionaire calls autoPause
     * on it before finishing.
     */
    YogiJsHooks mJsHooks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This must be called before calling Activity.onCreate() && before we create our views
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        // All three extras must be present, because each is passed to URLEncoder.encode below.
        mAppName = getIntent().getStringExtra("app_name");
        mPackageName = getIntent().getStringExtra("package_name");
        mChapterNum = getIntent().getStringExtra("chapter_num");
        
        mWebView = new WebView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centers the WebView inside the full-screen RelativeLayout built further down.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mWebView.setLayoutParams(layoutParams);
        

        WebSettings webSettings = mWebView.getSettings();
        ValnoTro.getInstance(this).getChildId();

        // The page needs JavaScript to call the two bridges added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); // make the webview support zooming
        
        // With a wide viewport and overview mode, the page lays out at its own width and is zoomed
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginsEnabled(true);


        // Sent as currentProfileId in the query; the instance is fetched with the parent activity
        // as context.
        int currentProfileId = ValnoTro.getInstance(getParent()).getChildId();
        // Navigation, SSL and load errors all go through MyWebViewClient below.
        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
          });


        // Expose the JavaScript hooks to the web page
        mJsHooks = new YogiJsHooks(YogiAssesment.this);
        // The page reaches the hooks under the bridge name defined by YogiUserRegActivity.
        mWebView.addJavascriptInterface(mJsHooks, YogiUserRegActivity.JS_NAME_VALNOTRO);
        
        // Exposed to the page as YogiComprehension.
        mWebView.addJavascriptInterface(new ComprehensionJSHooks(), "YogiComprehension");
        
        try
        {
            // The trailing '?' starts the query, so addExtraInfo sees a non-empty query and
            // appends its parameters with '&'; e.g.
            // ...questions.php?app_name=A&app_id=p&currentProfileId=3&chapterNum=2&... followed by
            // the SDK and device parameters.
            String url = SDKConfig.getParentServerUrl() + "/child/questions/questions.php?";

            url += "app_name=" + URLEncoder.encode(mAppName, "UTF8")
                    + "&app_id=" + URLEncoder.encode(mPackageName, "UTF8")
                    + "&currentProfileId=" + currentProfileId
                    + "&chapterNum="+URLEncoder.encode(mChapterNum, "UTF8");
            
            // Appends the SDK version, device id, Android version, OS type and device brand, model
            // and type, each only if the query lacks it.
            url = WebUtils.addExtraInfo(this, url);
            
            mWebView.loadUrl(url);

        }
        catch (IOException e)
        {
            YLog.e(LOG_TAG,"error with url", e);
            // Reached when encoding fails or the parent server URL is malformed, because both
            // exceptions are IOExceptions.
            setResult(RESULT_CANCELED); // No survey currently running
            finish();
        }              
        
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rl.setLayoutParams(rlLP);
        rl.addView(mWebView);
        
        // Overlay with some transparency to leave the underlying opaque activity
        //   remain  visible under reduced opacity.
        rl.setBackgroundColor(0x88505050);

        setContentView(rl);
        
        // Transparent background for the webview
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The final container background is transparent and replaces the grey set above.
        rl.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Do not use activity tracking for the overlay activity
        mTrackSessions= false;
    }
    


    @Override
    public void onPause()
    {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The hooks resume before the WebView and the superclass; exitQuestionaire's autoPause is
        // the matching step.
        mJsHooks.resume();
        mWebView.onResume();
        super.onResume();
    }
    
    /**
     * Pauses the hooks and then ends the activity; the View argument is not read.
     */
    public void exitQuestionaire(View view) 
    {
        mJsHooks.autoPause();
        finish();
    }

    private class ComprehensionJSHooks
    {
        public ComprehensionJSHooks()
        {

        }
        /**
         * Records a page-reported event for this activity's package and app name. The level counts
         * and completion rate are passed through unchanged with the inherited event service.
         */
        public void registerEvent(int eventType, int num_levels, int level, int completionRate)
        {
            ValnoTro instance = ValnoTro.getInstance(YogiAssesment.this);
            instance.registerExternalEvent(mPackageName, mAppName, YogiAssesment.this, eventType, num_levels, level, completionRate, mREventService);
            YLog.d("Comprehension", "done registerEvent");
        }
        
        public void exitQuestionaire()
        {
            // The focused view is passed only to satisfy the method signature.
            YogiAssesment.this.exitQuestionaire(getCurrentFocus());
        }

    }

    private class MyWebViewClient extends WebViewClient
    {

        /**
         * Returning true means the WebView never navigates by itself: each URL either closes the
         * activity, is loaded here explicitly, or is sent to another application.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            YLog.d(LOG_TAG, "URL OVERRIDE");
            // Any URL containing noquestion.php ends the activity; this is checked before the host
            // test.
            if (url.contains("noquestion.php"))
            {
                // close our activity
                finish();
            }
            else if (WebUtils.isParentServerUrl(url))
            {
                // Parent-server http and https pages stay in this WebView, with the bridges still
                // attached.
                view.loadUrl(url);
            }
            else
            {
                // other sites open in the application that handles them, without the page hooks
                try
                {
                    // If no application can handle the URL, the error is logged and the current
                    // page stays.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e)
                {
                    YLog.e(LOG_TAG, "unable to open url", e);
                }
            }
            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            YLog.d(LOG_TAG, "Started loading: " + url);
            
            // The check is repeated here for loads that bypass shouldOverrideUrlLoading, such as
            // the initial loadUrl call.
            if (url.contains("noquestion.php"))
            {
                // close our activity
                finish();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            YLog.d(LOG_TAG, "Finished loading: " + url);
            
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error)
        {
            YLog.d(LOG_TAG, "SSL ERROR:"+error);
            // Do not load pages with invalid certificates
            handler.cancel();
        }


        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl)
        {
            YLog.d(LOG_TAG, "Error code:" + errorCode);
                        
            if (errorCode == ERROR_FILE_NOT_FOUND) {
                // Survey is not available
                finish();
            }
            
            // Whatever the error code, the page content is replaced by an inline message about the
            // network connection.
            view.loadData("<p style='font-size: 28px'>There seems to be " +
                    "a problem accessing Brightkids.<br>" +
                    "Please check your network connection and try again.</p>", 
                    "text/html", "UTF-8");
        }
    }
}
