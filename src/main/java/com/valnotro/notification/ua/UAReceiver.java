package com.valnotro.notification.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;
import com.valnotro.util.YLog;

/**
 * Receives the push library's intents: a registration is associated with this device on the
 * platform; a received push is reported to it. The network calls run off the main thread.
 */
public class UAReceiver extends BroadcastReceiver {

	private static final String TAG = UAReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, final Intent intent) {
		// Uses the application context because the receiver's context is only valid during
		// onReceive, while the threads run longer.
		final UAManager uaMgr = UAManager.getInstance(context.getApplicationContext());
		String action = intent.getAction();
		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			final String apid = intent.getStringExtra(PushManager.EXTRA_APID);
			// onReceive runs on the main thread, so the network call is moved to a thread of its
			// own.
			new Thread() {
				public void run() {
					try {
						uaMgr.registerDevice(apid);
					} catch (Exception e) {
						YLog.e(TAG, "error registering device for push", e);
					}
				}
			}.start();
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			new Thread() {
				public void run() {
					try {
						// getStringExtra gives null for any of these extras that the push did not
						// carry, and that null is passed on as is.
						uaMgr.sendReceivedMessage(intent.getStringExtra("notificationId"),
								intent.getStringExtra(PushManager.EXTRA_PUSH_ID),
								intent.getStringExtra(PushManager.EXTRA_ALERT),
								intent.getStringExtra("batchId"));
					} catch (Exception e) {
						YLog.e(TAG, "error sending 'received' msg", e);
					}
				}
			}.start();
		} else {
			YLog.w(TAG, "unknown push action " + action);
		}
	}
}
