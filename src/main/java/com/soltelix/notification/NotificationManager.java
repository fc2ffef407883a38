/*
 * Singleton that loads at most one notification per checkNotification call. It creates a Handler
 * on the calling thread and starts a worker thread. The worker downloads JSON from the configured
 * URL, builds a notification through NotificationFactory and stores it in mNotification. Until the
 * worker finishes, that field still holds the previous value, or null the first time, so
 * showNotifacation does nothing.
 */
package com.soltelix.notification;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import zok.android.numbers.Config;

public final class NotificationManager {
	
	private static final NotificationManager INSTANCE = new NotificationManager();
	private Handler mHandler;
	
	/**
	 * volatile because it is written by the worker thread and read by the caller's thread.
	 */
	private volatile Notification mNotification;
	
	private NotificationManager() {}
	
	public void checkNotification(final Context context) {
		// new Handler() binds to the calling thread's looper, so this must be called on a thread
		// that has one; image notifications post their activity launch through it.
		mHandler = new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mNotification = fetchNotification(context, mHandler);
			}
		}).start();
	}

	public static NotificationManager getInstance() {
		return INSTANCE;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public void showNotifacation(Context context) {
		if (mNotification != null) {
			mNotification.show(context);
		}
	}
	
	private Notification fetchNotification(Context context, Handler handler) {
		String notificationJson = fetchNotificationAsString();
		Notification notification = null;
		
		if (notificationJson != null) {
			JSONObject json;
			try {
				json = new JSONObject(notificationJson);
				notification = NotificationFactory.createNotification(json, context, handler);
			} catch (JSONException e) {
				//Malformed notification JSON
			}
		}
		return notification;
	}

	/**
	 * Returns null when the download fails, and fetchNotification then yields no notification.
	 */
	private String fetchNotificationAsString() {
		String result = null;
		try {
			URL url = new URL(Config.STORE.getNotificationUrl());
			URLConnection connection = url.openConnection();
			result = readText(connection.getInputStream());
		} catch (IOException e) {
			//Cant fetch notifications
		} 
		return result;
	}
	
	/**
	 * Reads in 1024-byte chunks and decodes with the platform default charset; a read error
	 * returns whatever arrived before it, which may be partial JSON.
	 */
	private String readText(InputStream in) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i;
		byte[] b =new byte[1024];
		try {
			while((i=in.read(b))!=-1){
				bo.write(b, 0, i);
			}
			bo.close();
		} catch (IOException e1) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return bo.toString();
	}
}
