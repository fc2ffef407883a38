/*
 * Holds one image notification built from its JSON data object: two app package names, an event
 * prefix and a background image URL. fetchBackgroundDrawable downloads that image over the network
 * and blocks, so it runs on the worker thread that builds notifications. show() does nothing until
 * a drawable exists. It then records the id as shown, passes this object to
 * ImageNotificationActivity through that activity's static field and posts the activity launch to
 * the handler. The wasShown flag keeps a single instance from launching the activity twice.
 */
package com.soltelix.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageNotification extends Notification {

	private final String mId;
	private final Handler mHandler;
	
	private String mEventPrefix;
	private String mPaidAppPackageName;
	private String mFreeAppPackageName;
	private Drawable mBackgroundDrawable;
	
	private String mBackgroundDrawableUrl;
	private final Resources mRes;
	private boolean wasShown;

	public String getPreferenceKey() {
		// Example: id "42" gives "image_notification_42", a key separate from the base class's
		// "notification_" key; the activity writes false here to stop the image being offered
		// again.
		return "image_notification_"+mId;
	}
	
	public String getEventPrefix() {
		return mEventPrefix;
	}

	public Drawable getBackgroundDrawable() {
		return mBackgroundDrawable;
	}

	public String getPaidAppPackageName() {
		return mPaidAppPackageName;
	}

	public String getFreeAppPackageName() {
		return mFreeAppPackageName;
	}

	public ImageNotification(JSONObject json, String id, Resources res, Handler handler) {
		this.mId = id;
		this.mRes = res;
		this.mHandler = handler;
		// getString throws on a missing key, so the first missing key leaves that field and every
		// later one null; for example, a missing "prefix" also leaves the background URL null.
		try {
			mFreeAppPackageName = json.getString("free_package");
			mPaidAppPackageName = json.getString("paid_package");
			mEventPrefix = json.getString("prefix");
			mBackgroundDrawableUrl = json.getString("background");
		} catch (JSONException e) {
		}
	}

	public void fetchBackgroundDrawable() {
		mBackgroundDrawable = getBackgroundDrawableByUrl(mBackgroundDrawableUrl);
	}
	
	@Override
	public void show(final Context context) {
		if (mBackgroundDrawable != null) {
			// The shown record is written on every call that has a drawable, before the wasShown
			// check.
			markNotificationAsShown(context);
			if (!wasShown) {
				wasShown = true;
				// This must be set before the launch, because the activity reads all its data from
				// this field in onCreate.
				ImageNotificationActivity.sNotification = this;
				// The launch is posted to the handler that NotificationManager created on the
				// thread that called checkNotification.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						context.startActivity(new Intent(context, ImageNotificationActivity.class));		
				}
				});
			}
		}
	}

	@Override
	public String getType() {
		return "image";
	}

	@Override
	public String getId() {
		return mId;
	}
	
	@Override
	public String toString() {
		return " ImageNotification | mId:" + mId + " mEventPrefix:" + mEventPrefix + " mPaidAppPackageName:"
				+ mPaidAppPackageName + " mFreeAppPackageName:" + mFreeAppPackageName + " mBackgroundDrawable:"
				+ mBackgroundDrawable+ " mBackgroundDrawableUrl:"+mBackgroundDrawableUrl;
	}
	
	/**
	 * Returns null on any IOException, and a malformed URL counts as one; a null result keeps
	 * show() from doing anything.
	 */
	private Drawable getBackgroundDrawableByUrl(String backgroundUrl) {
		Drawable fetchedDrawable = null;
		try {
			URL url = new URL(backgroundUrl);
			URLConnection connection = url.openConnection();
			InputStream in = connection.getInputStream();
			try {
				fetchedDrawable = new BitmapDrawable(mRes, in);
			} finally {
				// The finally block closes the stream even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
		} 
		return fetchedDrawable;
	}
}
