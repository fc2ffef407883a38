/*
 * Builds and launches a plain-text share chooser for the host app, keeping one process-wide
 * instance that holds a default subject, body and share link built from the package name. The
 * constructor resolves those defaults once, from string resources looked up by name. The
 * no-argument launchShareIntent reuses them, while the six-argument form takes caller values. Both
 * paths go through getAppIntentChoices, which asks the PackageManager for every ACTION_SEND
 * handler, drops those whose package matches a screened pattern, gives each remaining handler its
 * own package-targeted copy of the intent and puts Facebook, then Twitter, ahead of the rest.
 */
package com.valnotro.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;

import com.valnotro.util.AppUtils;
import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

	private Context mCtx;
	private String mPackageName;
	private String mDefaultShareSubject = "";
	private String mDefaultShareContent = "";
	/**
	 * Filled from the package name and used twice: as the tail of the default body and as the only
	 * text the Facebook choice receives.
	 */
	private String mShareUrl = "";
	
	/**
	 * Created on the first getInstance call; every later call returns it and ignores its context
	 * argument.
	 */
	private static ShareUtil instance;
	private static final String APP_SHARE_URL = "http://apps.share.example/applications/info/%s/app?sharedfrom=%s";  
	private static final String SHARE_SUBJECT_KEY = "valnotro.shareSubject";
	private static final String SHARE_CONTENT_KEY = "valnotro.shareContent";
	private static final String TAG = ShareUtil.class.getCanonicalName();

	//list of apps screened out in the default sharing activity
	private static String[] notMessagingAppPatterns = {
		".*bluetooth.*",
		".*\\.zxing\\..*",
		".*dropbox.*",
		".*evernote.*",
		".*skype.*",
		".*pinterest.*",
		".*la\\.droid\\.qr.*"
	};
	
	/*
	 * The singleton pattern and private constructor
	 * prevent a context leak by tieing this class to the application
	 * context
	 */
	private ShareUtil(Context context)
	{
		
		mCtx = context.getApplicationContext(); //Don't rely on potentially short lived activity context
		mPackageName = AppUtils.getPackageName(mCtx);
		
		// The URL must be built before the content block below, which appends it to the body.
		mShareUrl = generateDefaultShareUrl(mPackageName);
			
		Resources res = mCtx.getResources();
		
		try {
			// getIdentifier returns 0 when no string of that name exists in the app's package, and
			// getString(0) then throws NotFoundException, so the subject stays empty.
			int shareSubjectResId = res.getIdentifier(SHARE_SUBJECT_KEY,"string",mPackageName);
			mDefaultShareSubject = res.getString(shareSubjectResId);
		}
		catch(Resources.NotFoundException e) {
			YLog.w(TAG,"no resource defined in valnotro.xml for:" + SHARE_SUBJECT_KEY);
		}
		
		try {
			int shareContentResId = res.getIdentifier(SHARE_CONTENT_KEY,"string",mPackageName);
			String defaultShareContentText = res.getString(shareContentResId);
			StringBuilder htmlContentBuilder = new StringBuilder();

			// Example: a label "Foo" and a resource "is fun" give "Foo is fun  \n" followed by the
			// share URL. If the content resource is missing, the body stays empty even though the
			// URL exists.
			htmlContentBuilder.append(AppUtils.getApplicationLabel(mCtx))
					.append(" ")
					.append(defaultShareContentText)
					.append("  \n")
					.append(mShareUrl);
			mDefaultShareContent = htmlContentBuilder.toString();
		}
		catch(Resources.NotFoundException e) {
			YLog.w(TAG,"no resource defined in valnotro.xml for:" + SHARE_CONTENT_KEY);
		}
	}
	
	/**
	 * Synchronized so two threads can't both see null and build two instances; the first caller's
	 * context fixes the defaults for the life of the process.
	 */
	public synchronized static ShareUtil getInstance(Context context)
	{
		if (instance == null)
			instance = new ShareUtil(context);
		
		return instance;
	}
	
	/**
	 * Launches a generic share intent with the default subject, content and share url.
	 */
	public void launchShareIntent(Activity callerActivity)
	{
		launchShareIntent(callerActivity,mDefaultShareSubject,mDefaultShareContent,null,null,mShareUrl);
	}
	
	
	/**
	 * Creates a plain text share intent and shows a chooser limited to messaging apps.
	 * Apps matching notMessagingAppPatterns are screened out; Facebook and Twitter
	 * are listed first, and Facebook receives the share url as its text.
	 */
	public void launchShareIntent(Activity callerActivity, String subject, String text, String html, String shortText, String shareUrl) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// A null text or subject leaves that extra out rather than storing a null value.
			if (text != null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			if (subject != null) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			// Handlers are looked up with the application context, while the caller's activity is
			// used only to start the chooser.
			List<Intent> appOptionsIntents = getAppIntentChoices(mCtx, shareIntent,shareUrl);
			if (appOptionsIntents.isEmpty()) {
				YLog.e(TAG,"NO ACTIVITY FOUND for the chooser");
				return;
			}
			// The last choice becomes the chooser's target, and the rest are offered as extra
			// initial entries. For example, [Facebook, Twitter, A, B] gives B as the target and
			// Facebook, Twitter, A as initial intents. With a single choice the initial array is
			// empty.
			Intent chooserIntent = Intent.createChooser(appOptionsIntents.remove(appOptionsIntents.size() - 1), "Pick an application");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appOptionsIntents.toArray(new Parcelable[] {}));
			callerActivity.startActivity(chooserIntent);
		}
		catch(ActivityNotFoundException e) {
			// Thrown by startActivity when nothing can show the chooser; it is only logged.
			YLog.e(TAG,"NO ACTIVITY FOUND for the chooser");  	
		}
	}

	/**
	 * Returns an empty list when nothing resolves or every handler is screened out. If several
	 * Facebook or Twitter activities resolve, only the last of each is kept, and facebookSharedUrl
	 * replaces EXTRA_TEXT only on the Facebook copy.
	 */
	private static List<Intent> getAppIntentChoices(Context ctx, Intent shareIntent, String facebookSharedUrl) {
		List<Intent> unorderedIntentChoices = new ArrayList<Intent>();
		List<Intent> intentChoices = new ArrayList<Intent>();	
		Intent twitterIntent = null;
		Intent facebookIntent = null;
		
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		if (!resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {
				final String packageName = resInfo.activityInfo.packageName;
				
				if (isMessagingApp(packageName)) {
					// Each handler gets its own copy, so setting its package leaves shareIntent
					// and the other choices untouched.
					Intent intent = new Intent(shareIntent);
					if (isTwitterApp(resInfo)) {
						twitterIntent = intent;
						twitterIntent.setPackage(packageName);
					} else if (isFacebookApp(resInfo)) {
						facebookIntent = intent;
						facebookIntent.setPackage(packageName);
						facebookIntent.putExtra(Intent.EXTRA_TEXT, facebookSharedUrl); 
					} else {
						intent.setPackage(packageName);
						unorderedIntentChoices.add(intent); 
					}
				}
			}
			
			//put twitter and facebook at top
			if (facebookIntent != null) 
				intentChoices.add(facebookIntent);
			if (twitterIntent != null) 
				intentChoices.add(twitterIntent);
			
			//add the rest in the original order
			intentChoices.addAll(unorderedIntentChoices);
		}
		else
		{
			YLog.d(TAG,"empty resInfos");	
		}
		
		return intentChoices;
	}
	
	/**
	 * String.matches must match the whole name, hence the leading and trailing ".*". For example,
	 * "com.dropbox.android" matches ".*dropbox.*" and is screened out. Matching is case-sensitive.
	 */
	private static boolean isMessagingApp(String packageName)
	{
		boolean isMessagingApp = true;
		
		for(String pattern : notMessagingAppPatterns)
		{
			if (packageName.matches(pattern))
			{
				isMessagingApp = false;
				break;
			}
		}
		
		return isMessagingApp;
	}
	
	private static boolean isFacebookApp(ResolveInfo res)
	{
		String packageName = res.activityInfo.packageName;
		// A prefix check, so any package whose name starts with "com.facebook" counts.
		return packageName != null && packageName.startsWith("com.facebook");
	}

	private static boolean isTwitterApp(ResolveInfo res)
	{
		String packageName = res.activityInfo.packageName;
		return packageName != null && packageName.startsWith("com.twitter");
	}
	
	private static String generateDefaultShareUrl(String packageName)
	{
		// The package name fills both placeholders: once as the app identifier and once as the
		// sharedfrom value.
		return String.format(APP_SHARE_URL, packageName, packageName);
	}
}
