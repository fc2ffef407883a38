/*
 * Hosts a full-screen WebView that loads the platform's parent registration and discover pages.
 * The start URL is built from intent extras, display metrics and app details, and is OAuth-signed
 * when asked. Page script reaches native code through two bridges: one whose event listener can
 * finish the activity, and an internal one that picks child images and uploads them. A background
 * handler thread times each http page load and shows a connection-timeout dialog after 30 seconds;
 * an optional session check shows a dialog when unsigned page starts are over 24 minutes apart.
 * The chrome client swaps the WebView for a full-screen layer while video plays, and WebView
 * timers are paused and resumed with the activity.
 */
package com.valnotro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.StorageException;
import com.valnotro.file.AsyncFileUpload;
import com.valnotro.security.SecurityConfig;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.AppUtils;
import com.valnotro.util.Constants;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.WebEventListener;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiJsHooks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * 
 * Launches ValnoTro registration in a browser
 * for adding a child or registering a new user.
 *
 */
public class YogiUserRegActivity extends Activity {

	private static final String LOG_TAG = "YogiUserRegActivity";
	/**
	 * Created in onCreate; the lifecycle, menu, dialog and bridge methods all reach the page
	 * through it.
	 */
	protected WebView          mWebView;
	private boolean disableScrollbars = false;
    private boolean disableZoom = false;
    private boolean landscapeModeDisabled = false;
    /**
     * Start URL after addInfoToInitialUrl but before signing. The session-timeout dialog signs it
     * again and reloads it, so the unsigned form is kept here.
     */
    private String mInitialUrl = null;
    /**
     * Display metrics read in onCreate (density and xdpi rounded up with Math.ceil) and sent to
     * the server as URL parameters.
     */
    private double mScreenDensity = 0;
    private double mXDpi = 0;
    private int mScreenWidthPixels = 0;
    private int mScreenHeightPixels = 0;
    /**
     * Stays -1 until onCreate, which sets -3 when the intent has no childid extra; only values
     * above -1 add an id_chd parameter.
     */
    private int mChildid = -1;
    private String mPkgName;
    private String mOrigin;
    /**
     * Thread and handler that fire the connection-timeout dialog; started at the end of onCreate
     * and quit in onDestroy.
     */
    private HandlerThread mTimeoutHandlerThread;
    private TimeoutHandler mTimeoutHandler;
    /**
     * Set when a load fails and cleared on each URL override; while it is set, doGoBack refuses to
     * go back. Being static, the flag is shared by every instance of this activity.
     */
    private static boolean mGotError = false;
    
    /**
     * From INTENT_KEY_SIGN_REQ; when true the first URL loaded in onCreate is passed through
     * signUrl.
     */
    private boolean mSignUrl = false;
    
    /**
	 * Intent extra key value to set initial where to 
	 * take user to. If not present the discover page
	 * is shown.
	 */
    public static final String INTENT_KEY_URL = "goToUrl";
    
    /**
	 * Intent extra key value to indicate if we should call generate a signature
	 * for the url to take user to.
	 */
    public static final String INTENT_KEY_SIGN_REQ = "sign";
 
    /**
	 * Intent extra to indicate if scrollbars should be disabled
	 */
    public static final String INTENT_KEY_DISABLE_SCROLLBARS = "disableScrollbars";
    
    /**
	 * Intent extra to indicate if zooming should be disabled.
	 */
    public static final String INTENT_KEY_DISABLE_ZOOM = "disableZoom";
    
    /**
	 * Intent extra key to pass that if present and set to true will make screen always show portrait.
	 */
    public static final String INTENT_KEY_LANDSCAPE_MODE_DISABLED = "landscapeModeDisabled";
    
    /**
     * Intent extra key to indicate if we should or not handle session timeouts.
     */
    public static final String INTENT_KEY_HANDLE_SESSION_TIMEOUT = "handleSessionTimeout";
    
    /**
     * If set to true that this activity will close after registration for a child or parent.
     * If not set the activity will be stay after registering.
     */
    public static final String CLOSE_AFTER_AUTH_PARAM = "closeAfterAuth";
    
    /**
     * When true, onPageStarted compares the gap between page starts with SESSION_TIMEOUT_ESTIMATE.
     */
    private boolean mHandleSessionTimeout = false;
    
    private static final String DIALOG_CONNECTION_TIMEOUT_TITLE = "Unable to connect to ValnoTro";
	private static final String DIALOG_CONNECTION_TIMEOUT_MSG = "Tap 'BACK TO APP' to return to the previous screen";
	private static final String DIALOG_TIMEOUT_TITLE = "Session timeout";
	private static final String DIALOG_TIMEOUT_MSG = "Tap 'OK' to return to the previous screen";
	/**
	 * Dialog ids go to showDialog and onCreateDialog. Both file pickers use the same request code,
	 * so onActivityResult tells them apart by whether mUploadMessage is set.
	 */
	private static final int DIALOG_ID_TIMEOUT = 1;
	private static final int DIALOG_ID_CONNECTION_TIMEOUT = 2;
	private static final int FILECHOOSER_RESULTCODE=1;
	
	/**
	 * Intent extra key for the user's origin
	 */
	public static final String INTENT_KEY_ORIGIN = "origin";

	/**
	 * Query parameter names under which addInfoToInitialUrl sends the display metrics.
	 */
	public static final String URL_PARAM_DEV_DENSITY = "devicedensity";
	public static final String URL_PARAM_DEV_XDPI = "xdpi";
	public static final String URL_PARAM_DEV_WIDTH_PIXELS = "widthpixels";
	public static final String URL_PARAM_DEV_HEIGHT_PIXELS = "heightpixels";
	public static final String VALNOTRO_LOADING_LOGO = "valnotro_orange_logo.png";
	public static final String JS_NAME_VALNOTRO = "ValnoTro";
	
	private static final String PARENT_CENTER_VERSION = "1.0";
	/**
	 * 1000 * 60 * 24 = 1,440,000 ms, that is 24 minutes allowed between page starts before the
	 * session-timeout dialog shows.
	 */
	private static final int SESSION_TIMEOUT_ESTIMATE = 1000 * 60 * 24; 

	
	/**
	 * Full-screen video state: mCustomView is non-null only while the chrome client shows a custom
	 * view, and mCustomViewCallback is notified when that view is hidden.
	 */
	private View mCustomView;
    private RelativeLayout mCustomViewLayout;
    private YPWebChromeClient          mWebChromeClient;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;



    /**
     * Callback from the page's own file input, set by openFileChooser. It is null when the picker
     * was started from the internal JS bridge instead.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * Target of an image picked through YogiInternalJsHooks.uploadFile; set back to null and -1
     * after each picker result.
     */
    private String mCurrImgFieldName = null;
    private int mCurrChildNum = -1;
    /**
     * Picked images keyed by child number, so a second pick for the same child replaces the first.
     * The bridge methods that read and clear it are called by the WebView off the UI thread, and a
     * ConcurrentHashMap is assigned in onCreate.
     */
    private Map<Integer, ChildImageData> mChdImages;
    /**
     * One picked image: the child it belongs to, the content URI from the picker and the name of
     * the page field whose image previews it.
     */
    private class ChildImageData {
       
    	public int mChildId;
        public Uri mNewImageUrl;
        public String mFieldName;

        public ChildImageData(int childId, Uri imageUri, String fieldName) {
        	mChildId = childId;
            mNewImageUrl = imageUri;
            mFieldName = fieldName;
        }

    }
	
  
    /**
     * Delivers a picked image to whichever picker asked for it. For the page's file input, the URI
     * (or null when no intent came back) goes to mUploadMessage, which is then cleared so the
     * callback is used once. For the bridge picker, the URI is stored in mChdImages, and the first
     * page element with the field name gets it as its src, so the chosen picture shows before
     * upload.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) 
		{
			if (resultCode == RESULT_OK) {
	            if (mUploadMessage != null) {
	                Uri result = null;
	                if (intent != null)
	                {
	                    result = intent.getData();
	                }
	                mUploadMessage.onReceiveValue(result);
	                mUploadMessage = null;
	            } else {
	                Uri newImgUri = intent.getData(); 
	                if (mCurrChildNum != -1 && mCurrImgFieldName != null) {
	                	mChdImages.put(mCurrChildNum, new ChildImageData(mCurrChildNum, newImgUri, mCurrImgFieldName));
	                	
	                	// An empty field name still records the image for upload but skips the
	                	// preview.
	                	if (!mCurrImgFieldName.equals("")) {
	                		StringBuilder jsStrBuilder = new StringBuilder("javascript:field=document.getElementsByName('").append(
	                        		mCurrImgFieldName);
	                        jsStrBuilder.append("');if (field.length > 0) {field[0].src='").append(newImgUri.toString()).append("'}");
	                        mWebView.loadUrl(jsStrBuilder.toString());
	                	}
	                }
	            }
	        }
			else if (mUploadMessage != null) {
				// the chooser was cancelled: the page gets no file
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			// Every result with this request code, including a cancelled pick, ends here, so a
			// later result is never tied to a stale child or field.
			mCurrChildNum = -1;
            mCurrImgFieldName = null;
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no saved state and no network, a toast shows and the activity finishes without
        // building any views; a restored activity skips this check.
        super.onCreate(savedInstanceState);
        
        
        if (savedInstanceState == null && !NetworkUtils.isOnline(this)) {
			Toast.makeText(this, "Sorry, this requires internet access", Toast.LENGTH_LONG).show();
			finish();
        } else {
        	// Reads the extras and builds the start URL (signed when asked). Then it builds the
        	// views: a root RelativeLayout holds the hidden black video layer and a vertical
        	// layout whose second child holds the WebView.
        	Intent callingIntent = getIntent();
        	
	        disableZoom = callingIntent.getBooleanExtra(INTENT_KEY_DISABLE_ZOOM, false);
	        disableScrollbars = callingIntent.getBooleanExtra(INTENT_KEY_DISABLE_SCROLLBARS, false);
	        landscapeModeDisabled = callingIntent.getBooleanExtra(INTENT_KEY_LANDSCAPE_MODE_DISABLED, false);
	        if (landscapeModeDisabled) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        
	        mChdImages = new ConcurrentHashMap<Integer, ChildImageData>();
	        
	        mInitialUrl = callingIntent.getStringExtra(INTENT_KEY_URL);
	        
	        // Without a goToUrl extra, the discover page on the parent server is used.
	        if (mInitialUrl == null) { 
	        	mInitialUrl = SDKConfig.getParentServerUrl() + "/parent/discover/discover.php";
	        }
	        
			
			
			DisplayMetrics dispMetrics = DeviceUtils.getDisplayMetrics(this);
	        // Example: densityDpi 240 gives 240.0 and an xdpi of 239.4 gives 240.0; both are
	        // doubles, so they appear in the URL as devicedensity=240.0 and xdpi=240.0.
	        mScreenDensity = Math.ceil(dispMetrics.densityDpi);
	        mXDpi = Math.ceil(dispMetrics.xdpi);
	        mScreenWidthPixels = dispMetrics.widthPixels;
	        mScreenHeightPixels = dispMetrics.heightPixels;
	        
	        mChildid = getIntent().getIntExtra("childid", -3);
	        mPkgName = AppUtils.getPackageName(this);
	        mOrigin = callingIntent.getStringExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN);
	        mSignUrl = callingIntent.getBooleanExtra(INTENT_KEY_SIGN_REQ, false);
	        // Must come after the metrics, child id, package name and origin are read, because
	        // addInfoToInitialUrl reads those fields.
	        mInitialUrl = addInfoToInitialUrl(mInitialUrl);
	        
	        String finalUrl = mInitialUrl;
	        // Only this first load uses the signed form; mInitialUrl stays unsigned.
	        if (mSignUrl) {
	        	finalUrl = signUrl(finalUrl);
	        }
	       
	        mHandleSessionTimeout = callingIntent.getBooleanExtra(INTENT_KEY_HANDLE_SESSION_TIMEOUT, false);
	        
	        
	        
	        
	        // requestWindowFeature has to be called before setContentView, which comes last in
	        // this method.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);	        
	        LinearLayout contentLayout = new LinearLayout(this); 
	        LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(
					   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        contentLayout.setLayoutParams(contentParam);
	     
	      
	         
	      
	       
	        RelativeLayout wholeScreenLayout = new RelativeLayout(this); // holds the web view
	        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        wholeScreenLayout.setLayoutParams(relParams);
	       
	        LinearLayout topLayout = new LinearLayout(this); 
	        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
					   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        topLayout.setLayoutParams(topLayoutParams);
	       
	        topLayout.setOrientation(LinearLayout.VERTICAL);
	        topLayout.addView(contentLayout);
	        topLayout.addView(wholeScreenLayout);

	        

	        
	       
	        
	        // Added to rl before topLayout, so it sits underneath. It starts GONE and is shown
	        // only while a custom view plays.
	        mCustomViewLayout = new RelativeLayout(this); // to show full screen video
	        RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        mCustomViewLayout.setVisibility(View.GONE);
	        mCustomViewLayout.setLayoutParams(relParams2);
	        mCustomViewLayout.setBackgroundColor(Color.BLACK);
	       
	        RelativeLayout rl = new RelativeLayout(this);
	        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	        rl.setLayoutParams(rlparams);
	        rl.setScrollContainer(true);
	        rl.setGravity(Gravity.TOP);
	        rl.addView(mCustomViewLayout);
	        rl.addView(topLayout);
	        

	        // create the web chrome client
	        mWebChromeClient = new YPWebChromeClient();
	      
	        
	        // create the web view
	        mWebView = new WebView(this);
	        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        wholeScreenLayout.addView(mWebView);
	      
	       
	        mWebView.setScrollContainer(true);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        // With zoom disabled, the page is laid out at the view's width with no zoom. Otherwise
	        // a wide viewport and overview mode fit the page to the screen, and built-in zoom
	        // controls are on.
	        if (disableZoom) {
	        	mWebView.getSettings().setUseWideViewPort(false);
	        	mWebView.getSettings().setLoadWithOverviewMode(false);
	        	mWebView.getSettings().setBuiltInZoomControls(false);
	        	mWebView.getSettings().setSupportZoom(false);
	        } else {
	        	mWebView.getSettings().setUseWideViewPort(true);
		        mWebView.getSettings().setLoadWithOverviewMode(true);
		        mWebView.getSettings().setBuiltInZoomControls(true);
	        }
	        
	        mWebView.getSettings().setPluginsEnabled(true);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        if (disableScrollbars) {
	        	mWebView.setHorizontalScrollBarEnabled(false);	
	        	mWebView.setVerticalScrollBarEnabled(false);
	        }
	        // closeAfterAuth chooses the listener for the page bridge. CloseAfterRegListener also
	        // finishes with RESULT_OK on device registration; DefaultWebEventListener finishes
	        // only on a close request.
	        boolean closeAfterAuth = getIntent().getBooleanExtra(CLOSE_AFTER_AUTH_PARAM, false);
	        YogiJsHooks jsHooks = new YogiJsHooks(this);
	        if (closeAfterAuth) {
	        	jsHooks.setEventListener(new CloseAfterRegListener());
	        } else {
	        	jsHooks.setEventListener(new DefaultWebEventListener());
	        }
	        // Page script reaches this bridge as window.ValnoTro.
	        mWebView.addJavascriptInterface(jsHooks, JS_NAME_VALNOTRO);
	        
	        // The internal bridge for image picking and upload is added only on Honeycomb and
	        // later, so on older versions ValnoTroInternal is absent from the page.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        mWebView.addJavascriptInterface(new YogiInternalJsHooks(), "ValnoTroInternal");
	        }
	        
	        mWebView.loadUrl(finalUrl);
	      
	       
	        mWebView.setWebViewClient(new InternalWebViewClient());
	        
	        mWebView.setWebChromeClient(mWebChromeClient);
	        
	       
	       
	      
	        // Runs the timeout handler on its own looper, so delayed messages do not depend on the
	        // UI thread; handleMessage posts back to the UI thread to show the dialog.
	        mTimeoutHandlerThread = new HandlerThread("WebViewTimeout");
	        mTimeoutHandlerThread.start();
	        mTimeoutHandler = new TimeoutHandler(mTimeoutHandlerThread.getLooper());
	        setContentView(rl);
	        
	      
        }
    }
    
    protected String addInfoToInitialUrl(String initialUrl) {
        // the parameters go before the fragment
        String fragment = Uri.parse(initialUrl).getEncodedFragment();
        String finalUrl = fragment == null ? initialUrl : initialUrl.substring(0, initialUrl.length() - fragment.length() - 1);
        try {
			// If adding extra info or encoding fails, the error is logged and the version
			// parameter is skipped, but the parameters below are still appended.
			finalUrl = WebUtils.addExtraInfo(this, finalUrl);
			    
			finalUrl = finalUrl + "&" + Constants.URL_PARAM_WS_VERSION + "=" + URLEncoder.encode(PARENT_CENTER_VERSION, "UTF8");
		} catch (IOException e) {
			 YLog.e(LOG_TAG, "error adding extra info to url");
		}
        
        try {
			// The marketplace parameter is added only when non-empty, and is skipped when the
			// package lookup fails.
			String marketplace = AppUtils.getRecommendationsMarketPlace(this);
			if (!StringUtils.isEmpty(marketplace)) {
				finalUrl = finalUrl + "&" + Constants.URL_PARAM_MARKETPLACE + "=" + marketplace;
			}
		} catch (PackageManager.NameNotFoundException e) {
			YLog.e(LOG_TAG, "package not found, can't add marketplace to url param if any");
		}
	       
		// Example result: &devicedensity=240.0&widthpixels=480&heightpixels=800&xdpi=240.0.
		finalUrl = finalUrl + "&" + URL_PARAM_DEV_DENSITY + "=" + mScreenDensity
        + "&" + URL_PARAM_DEV_WIDTH_PIXELS + "=" + mScreenWidthPixels
        + "&" + URL_PARAM_DEV_HEIGHT_PIXELS + "=" + mScreenHeightPixels
        + "&" + URL_PARAM_DEV_XDPI + "=" + mXDpi;
		
		if (mChildid > -1) {
			finalUrl = finalUrl + "&id_chd=" + mChildid;
		}

		try {
			// The package name is URL-encoded; the origin below is appended as given.
			finalUrl = finalUrl + "&" + Constants.URL_PARAM_APP_ID + "=" + URLEncoder.encode(mPkgName, "UTF8");
		} catch (UnsupportedEncodingException e) {
			YLog.e(LOG_TAG, "url encoding error", e);
		}
		
		if (!StringUtils.isEmpty(mOrigin)) {
			finalUrl = finalUrl + "&origin=" + mOrigin;
		}
		return fragment == null ? finalUrl : finalUrl + "#" + fragment;
    }
    
    
    /**
     * Signs the URL with the stored OAuth consumer when access info exists. With no access info,
     * or after any of the listed exceptions (each is logged), the caller gets the unsigned URL
     * back.
     */
    protected String signUrl(String initialUrl) {
        String finalUrl = initialUrl;
        OAuthConsumer consumer;
        try {
			if (SecurityConfig.getInstance(this).hasAccessInfo()) {
			    consumer = SecurityUtils.getOAuthConsumer(this);
			    finalUrl = consumer.sign(finalUrl);
			}
		} catch (StorageException e) {
			 YLog.e(LOG_TAG, "storage error", e);
		} catch (IOException e) {
			 YLog.e(LOG_TAG, "IO error", e);
		} catch (ApplicationException e) {
			 YLog.e(LOG_TAG, "application setup error", e);
		} catch (AuthorizationException e) {
			 YLog.e(LOG_TAG, "auth error", e);
		} catch (OAuthException e) {
			 YLog.e(LOG_TAG, "signature error", e);
		}
		return finalUrl;
    }
    
    /**
     * Called when upload to server is complete to update images with new URL
     */
    public void uploadComplete() {
    	// Runs after the upload. For each picked image it sets the src of the first page element
    	// with that field name to the image URI. It then empties mChdImages, so the next submit
    	// starts fresh.
    	Iterator<Entry<Integer, ChildImageData>> itr = mChdImages.entrySet()
                .iterator();
    	while(itr.hasNext()) {
    		Entry<Integer, ChildImageData> element = itr.next();
    		ChildImageData value = element.getValue();
    		StringBuilder jsStrBuilder = new StringBuilder("javascript:field=document.getElementsByName('").append(
            		value.mFieldName);
            jsStrBuilder.append("');if (field.length > 0) {field[0].src='").append(value.mNewImageUrl.toString()).append("'}");
            mWebView.loadUrl(jsStrBuilder.toString());
    	}
    	mChdImages.clear();
    }
    
    /**
     * Used when closeAfterAuth is false: registration and marketplace events are ignored, and only
     * a close request sets the result and finishes.
     */
    private class DefaultWebEventListener implements WebEventListener {

		public void onDeviceRegistration() {
			
		}

		public void onLaunchedMarketPlace(String pkgName) {
			
		}

		public void onClose(int resultCode) {
			setResult(resultCode);
			finish();
		}
    	
    }
    
    /**
     * Used when closeAfterAuth is true: device registration ends the activity with RESULT_OK, and
     * a close request passes its own result code.
     */
    private class CloseAfterRegListener implements WebEventListener {

		public void onDeviceRegistration() {
			setResult(Activity.RESULT_OK);
			finish();
		}

		public void onLaunchedMarketPlace(String pkgName) {

		}

		public void onClose(int resultCode) {
			setResult(resultCode);
			finish();
		}

    }
    

    /**
     * Item ids 1, 2 and 3 are matched in onOptionsItemSelected as back, refresh and forward.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, "Back");
        menu.add(0, 2, 0, "Refresh");
        menu.add(0, 3, 0, "Forward");
       
        return true;
    }
    
    /*
     * Goes back in the web view history unless the last load failed.
     * A child rewards page is reloaded before leaving it.
     * @return true if it went back
     */
    private boolean doGoBack() {
        boolean wentBack = false; 
        
        if (!mGotError && mWebView.canGoBack()) {
        	
        	// The URL is read before goBack, so the reload applies to the page being left.
        	String currUrl = mWebView.getOriginalUrl(); 
			if (currUrl.contains("child_rewards")) {
				mWebView.reload();
			}

        	
        	mWebView.goBack();
        	
        	YLog.d(LOG_TAG, "Going back: " + mWebView.getOriginalUrl());
        	wentBack = true;
        }
        return wentBack;
    }

    /**
     * Unknown ids return false so the framework can handle them. Back ignores doGoBack's result,
     * so the item does nothing after a load error.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                doGoBack();
                break;
            case 2:
                mWebView.reload();
                break;
            case 3:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;
            default:
                return false;
        }
        return true;
    }
    
    /**
     * Reloads a child rewards page before pausing, the same as leaving it with back. It then
     * closes any full-screen video, pauses JavaScript timers and calls WebView.onPause through
     * reflection; each reflection failure is only logged.
     */
    public void onPause() {
    	String currUrl = null; 
    	if (mWebView != null) {
    		currUrl = mWebView.getOriginalUrl();
    	}
        
        if (currUrl != null) {
        	if (currUrl.contains("child_rewards")) {
    			mWebView.reload();
    		}
        }
        
        super.onPause();

		if (inCustomView()) {
			hideCustomView();
		}
		// pauseTimers acts on all WebViews in the process; onResume undoes it with resumeTimers.
		mWebView.pauseTimers();

		
		
		try {
			
			
		
			if (mWebView != null) {
			// Looked up by name, so the call works on API levels where WebView.onPause is not
			// public; if the lookup fails, the catch blocks below log it.
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
			.invoke(mWebView, (Object[]) null);
			}
		} catch (IllegalArgumentException e) {
			YLog.e(LOG_TAG, "error pausing webview", e);
		} catch (SecurityException e) {
			YLog.e(LOG_TAG, "error pausing webview", e);
		} catch (IllegalAccessException e) {
			YLog.e(LOG_TAG, "error pausing webview");
		} catch (InvocationTargetException e) {
			YLog.e(LOG_TAG, "error pausing webview");
		} catch (NoSuchMethodException e) {
			YLog.e(LOG_TAG, "error pausing webview");
		} catch (ClassNotFoundException e) {
			YLog.e(LOG_TAG, "error pausing webview");
		}

    }
    
    
    
    /**
     * Mirrors onPause: resumes timers first, then calls WebView.onResume through reflection and
     * logs any failure.
     */
    public void onResume() {
        
		super.onResume();
		mWebView.resumeTimers();
		
		try {

			if (mWebView != null) {
			Class.forName("android.webkit.WebView")
			.getMethod("onResume", (Class[]) null)
			.invoke(mWebView, (Object[]) null);
			}
		} catch (IllegalArgumentException e) {
			YLog.e(LOG_TAG, "error resuming webview", e);
		} catch (SecurityException e) {
			YLog.e(LOG_TAG, "error resuming webview", e);
		} catch (IllegalAccessException e) {
			YLog.e(LOG_TAG, "error resuming webview");
		} catch (InvocationTargetException e) {
			YLog.e(LOG_TAG, "error resuming webview");
		} catch (NoSuchMethodException e) {
			YLog.e(LOG_TAG, "error resuming webview");
		} catch (ClassNotFoundException e) {
			YLog.e(LOG_TAG, "error resuming webview");
		}
		

    }
    
    @Override
   	protected void onDestroy() {
   		// Quitting the looper ends the timeout thread, and any pending timeout message is dropped
   		// with it.
   		if (mTimeoutHandlerThread != null) {
   			mTimeoutHandlerThread.getLooper().quit();
   		}
   		super.onDestroy();
   	}
    
    
    /**
     * True only while the chrome client is showing a full-screen custom view.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

 
    /**
     * Back closes a full-screen video first; otherwise the key gets the default handling, which
     * finishes the activity rather than stepping back through the page history.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
        	YLog.d(LOG_TAG, "KeyBack");
            if (inCustomView() ) {
                hideCustomView();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Any message reaching this handler means a load timed out. If the activity is not finishing,
     * the connection-timeout dialog is shown on the UI thread. A BadTokenException, thrown when
     * the window is no longer valid, is logged instead.
     */
    private class TimeoutHandler extends Handler {

    	public TimeoutHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				// dialogs are shown on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							YogiUserRegActivity.this.showDialog(DIALOG_ID_CONNECTION_TIMEOUT);
						} catch (WindowManager.BadTokenException bte) {
							YLog.e(LOG_TAG, "error displaying timeout dialog", bte);
						}
					}
				});
			}
			super.handleMessage(msg);
		}
    	
    	
    }

   
    
    /**
     * Handles navigation: it finishes the activity on special URLs, shows an inline error page
     * when a load fails, and drives both timeout checks.
     */
    private class InternalWebViewClient extends WebViewClient {

    	/**
    	 * Time of the previous page start, first set when this client is created; onPageStarted
    	 * measures the session gap from it.
    	 */
    	private long mPreviousRequestTime = new Date().getTime();
		private static final String FINISH_ACTIVITY_URL = "finish_activity";
		private static final String RESULT_CODE_PARAM = "resultCode";
		
		
		/**
		 * A load that neither finishes nor reaches 100% progress within 30,000 ms brings up the
		 * connection-timeout dialog.
		 */
		private static final int URL_LOAD_TIMEOUT = 1000 * 30; // 30 secs
		private static final String TAG = "InternalWebViewClient";

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    handler.cancel(); // Do not load pages with SSL certificate errors
		}
    	
		
		/**
		 * Any URL containing finish_activity ends the activity with the integer in its resultCode
		 * query parameter, or RESULT_OK when that is absent; for example
		 * ...finish_activity?resultCode=0 finishes with 0. Other URLs return false, so the WebView
		 * loads them itself. Every override also clears mGotError.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mGotError = false;
			boolean retValue = false;
			if (url.contains(FINISH_ACTIVITY_URL)) {
			 	Uri uri = Uri.parse(url);
	    		String paramVal = uri.getQueryParameter(RESULT_CODE_PARAM);
	    		Integer resultCode = RESULT_OK;
	    		if (paramVal != null) {
	    			resultCode = Integer.parseInt(paramVal);		
	    		}
	    		setResult(resultCode);
	    		finish();
				retValue = true;
			}
			return retValue;
		}
	
		/**
		 * Marks the error, so back is refused, and replaces the page with a short network-problem
		 * message.
		 */
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			mGotError = true;
			
			view.loadData("<p style='font-size: 28px'>There seems to be a problem accessing ValnoTro." +
			                "<br>Please check your network connection and try again.</p>",
		                       "text/html", "UTF-8");
		}
		
		/**
		 * A finished page cancels every pending timeout message, not just the one for this URL.
		 */
		public void onPageFinished(WebView view, String url) {
			if (mTimeoutHandler != null) {
				mTimeoutHandler.removeCallbacksAndMessages(null);
			}
			super.onPageFinished(view, url);
		}
		
		/**
		 * With session handling on and an unsigned URL, a gap longer than SESSION_TIMEOUT_ESTIMATE
		 * since the previous start shows the session dialog. For example, starts 25 minutes apart
		 * (1,500,000 ms) exceed 1,440,000 ms. The start time is recorded for every URL, signed or
		 * not.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			long requestTime = new Date().getTime();
			if (mHandleSessionTimeout) {
				if (!isUrlSigned(url)) {
					if (requestTime - mPreviousRequestTime > SESSION_TIMEOUT_ESTIMATE) {
						YogiUserRegActivity.this.showDialog(DIALOG_ID_TIMEOUT);
					}
				} else {
					YLog.d(TAG, "url is signed, not applying local session timeout logic");
				}
			}
			mPreviousRequestTime = requestTime;
			// Only URLs starting with http are timed, so the inline error page and other non-http
			// loads never bring up the connection dialog.
			if (!StringUtils.isEmpty(url) && url.startsWith("http") && mTimeoutHandler != null) {
				Message msg = mTimeoutHandler.obtainMessage();
				mTimeoutHandler.sendMessageDelayed(msg, URL_LOAD_TIMEOUT);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * A URL counts as signed when it contains oauth_signature anywhere; a null URL counts as
		 * unsigned.
		 */
		private boolean isUrlSigned(String url) {
			return url == null ? false : url.contains("oauth_signature");
		}
		
		public void onLoadResource (WebView view, String url) {
        	
        	super.onLoadResource(view, url);
        }
    }
    
    /**
     * Methods that page script calls on window.ValnoTroInternal to pick child images, drop the
     * picks and upload them.
     */
    private class YogiInternalJsHooks  {
    	
    	/**
    	 * Records which child and page field the image is for, then opens an image picker;
    	 * onActivityResult reads both fields when the result returns.
    	 */
    	public void uploadFile(int childNum, String imgFieldName) {
          
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            mCurrChildNum = childNum;
            mCurrImgFieldName = imgFieldName;
            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
      
        }
    	
    	/**
    	 * Drops every picked image, not just the named child's; the arguments are not used.
    	 */
    	public void clearUploadFile(int childNum, String imgFieldName) {
       	 mChdImages.clear();
        }
    	
    	/**
    	 * Uploads all picked images in one request. Each file is a part named pic_url_chd_ plus
    	 * the child number, childNums lists the numbers separated by commas (for example 2,5), and
    	 * the device id goes as name_dev. Returns false without uploading when nothing was picked.
    	 */
    	public boolean submitFileUploads() {
    		if (!mChdImages.isEmpty()) {
    			AsyncFileUpload asyncUploadFile = new AsyncFileUpload(YogiUserRegActivity.this, 
    				SDKConfig.getWSServerUrl() + "/developer_access/file_upload.php");
    			Iterator<Entry<Integer, ChildImageData>> itr = mChdImages.entrySet()
                    .iterator();
    			String childrenList = "";
				 while(itr.hasNext()) {
					Entry<Integer, ChildImageData> element = itr.next();
					int childNum = element.getKey();
					if (childrenList.length() > 0) {
						childrenList = childrenList + ",";
					}
					childrenList = childrenList + childNum;
					ChildImageData value = element.getValue();
					asyncUploadFile.addFilePart("pic_url_chd_" + childNum, value.mNewImageUrl, getContentResolver());
    			}
				 asyncUploadFile.addPart("childNums", childrenList);
				 asyncUploadFile.addPart("name_dev", ValnoTro.getInstance(YogiUserRegActivity.this).mDeviceId);
    			 asyncUploadFile.doUploadFile();
				 return true;
    		} 
    		return false;
    		
    	}
    	
    }
    
    /**
     * Handles file inputs, full-screen video, titles, progress and geolocation prompts for the
     * WebView.
     */
    private class YPWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;
        
        /**
         * The WebView calls this for a page file input; the callback is kept so onActivityResult
         * can return the picked URI to the page.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );

        }

        public boolean onJsBeforeUnload(WebView mWebView, String url, String message, JsResult result)
        {
            return true;
        }
        
        /**
         * Hides the WebView and shows the given view in the black full-screen layer. If a custom
         * view is already showing, the new one is dismissed at once through its own callback.
         */
        @Override
        public void onShowCustomView(View view,
                CustomViewCallback callback) {
			Log.d(LOG_TAG, "onShowCustomView()");
            // if a view already exists then immediately terminate the new one
            mWebView.setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewLayout.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewLayout.setVisibility(View.VISIBLE);
            
        }

        /**
         * Does nothing when no custom view is showing. Otherwise it removes the view, hides the
         * layer, notifies the stored callback and shows the WebView again.
         */
        @Override
        public void onHideCustomView() {
			Log.d(LOG_TAG, "onHideCustomView()");
            if (mCustomView == null)
                return;        
            
            mCustomView.setVisibility(View.GONE);
            mCustomViewLayout.removeView(mCustomView);
            mCustomView = null;
            mCustomViewLayout.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mWebView.setVisibility(View.VISIBLE);
        }

        /**
         * Loads the poster asset on first use and reuses it afterwards; returns null if the asset
         * cannot be read.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
        	Log.d(LOG_TAG, "getDefaultVideoPoster()");
            if (mDefaultVideoPoster == null) {
                try {
                	Drawable drawable = AppUtils.getAssetDrawable(YogiUserRegActivity.this, "default_video_poster.png");
                	mDefaultVideoPoster = ((BitmapDrawable)drawable).getBitmap();
				} catch (IOException e) {
					YLog.e(LOG_TAG, "error getting video poster", e);
				}  	
            }
            return mDefaultVideoPoster;
        }

        /**
         * Built on first use and reused afterwards: a large spinner above a Loading video label,
         * centered in its parent.
         */
        @Override
        public View getVideoLoadingProgressView() {
			Log.d(LOG_TAG, "getVideoLoadingPregressView()");
            if (mVideoProgressView == null) {
                
                ProgressBar progressBar = new ProgressBar(YogiUserRegActivity.this, null, android.R.attr.progressBarStyleLarge);
                LinearLayout.LayoutParams relparamProgress = new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                relparamProgress.gravity = Gravity.CENTER;
                
                progressBar.setLayoutParams(relparamProgress);
                
                TextView videoTV = new TextView(YogiUserRegActivity.this);
				LinearLayout.LayoutParams relparamText = new LinearLayout.LayoutParams(
	                		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relparamText.gravity = Gravity.CENTER;
				
				videoTV.setText("Loading video");
				int textColor = getResources().getColor(android.R.color.primary_text_dark);
				videoTV.setTextColor(textColor);
				videoTV.setTextSize(14);
				
				
				LinearLayout linLay = new LinearLayout(YogiUserRegActivity.this); 
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                linLay.setLayoutParams(relativeParams);
                linLay.setOrientation(LinearLayout.VERTICAL);
                linLay.addView(progressBar);
                linLay.addView(videoTV);
                mVideoProgressView = linLay;
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            YogiUserRegActivity.this.setTitle(title);
        }
        
        
        /**
         * Example: WebView progress 45 becomes 4500 on the activity's 0 to 10000 scale. At 100 the
         * title is reset and pending timeout messages are removed, as in onPageFinished.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Activities and WebViews measure progress with different scales.
            YogiUserRegActivity.this.setTitle("Loading...");
            YogiUserRegActivity.this.setProgress(progress * 100);
            if (progress == 100) {
                YogiUserRegActivity.this.setTitle("ValnoTro");
                if (mTimeoutHandler != null) {
                	mTimeoutHandler.removeCallbacksAndMessages(null);
                }
            }
        }
        
        /**
         * The final false means the answer is not remembered, so every request from an origin asks
         * again.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		// only the platform's own pages get the location
    		callback.invoke(origin, WebUtils.isParentServerUrl(origin), false);
    	}
        
        
        
        
    }
    
    /**
     * Builds the dialog the first time showDialog asks for an id. The session-timeout dialog can't
     * be cancelled; its OK signs the unsigned start URL again and loads it. The message is
     * centered only after show, because its text view is found through the shown dialog.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ID_TIMEOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(DIALOG_TIMEOUT_TITLE);
			builder.setMessage(DIALOG_TIMEOUT_MSG);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   String finalUrl = signUrl(mInitialUrl);
	            	   
	            	   mWebView.loadUrl(finalUrl);
	               }
			});
			dialog = builder.show();
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			break;
		case DIALOG_ID_CONNECTION_TIMEOUT:
			dialog = createConnTimeoutAlertDialog(this, DIALOG_CONNECTION_TIMEOUT_TITLE, DIALOG_CONNECTION_TIMEOUT_MSG);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the connection-timeout dialog: BACK TO APP finishes the given activity, and WAIT only
	 * dismisses the dialog so the load can go on. The dialog is already showing when it is
	 * returned.
	 */
	public static Dialog createConnTimeoutAlertDialog(final Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("BACK TO APP", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  activity.finish();
               }
		});
		builder.setNegativeButton("WAIT", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	           }
		});
		Dialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		return dialog;
	}

	/**
	 * A new goToUrl extra gets the same parameters as the start URL and is always passed through
	 * signUrl, whatever the sign extra said; without that extra the current page stays.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		YLog.d(LOG_TAG, "onNewIntent");
		String url = intent.getStringExtra(INTENT_KEY_URL);
		if (url != null) {
			YLog.d(LOG_TAG, "taking user to:" + url);
			url = addInfoToInitialUrl(url);
			url = signUrl(url);
			mWebView.loadUrl(url);
		}
		super.onNewIntent(intent);
	}

		
	
}
