package com.valnotro.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valnotro.util.YLog;

/**
 * A {@link BroadcastReceiver} that listens to network connectivity changed events - fired by Android when a network
 * provider (wifi, 3G, mobile data) has been connected or disconnected.
 * <p>
 * On reconnection, the receiver passes an intent to the {@link EventService} indicating it should transmit any cached
 * event data to the server. On shutdown, it asks the {@link EventService} to end the session.
 *
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    static final String TAG = "NetworkConnectivityReceiver"; //$NON-NLS-1$
    static final boolean DEBUG = false;

    /**
     * Shutdown takes priority: it ends the session regardless of connectivity extras, and any
     * other action is treated as a connectivity change.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SHUTDOWN.equals(action)) {
          YLog.w(TAG, "action shutdown received"); //$NON-NLS-1$
          Intent shutdownIntent = new Intent(EventService.END_SESSION_ACTION);
        		shutdownIntent.setClass(context, EventService.class);
        		context.startService(shutdownIntent);
        } else {
            // The extra defaults to false, so a broadcast lacking it is treated as connected and
            // triggers a send.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                YLog.d(TAG, "no connectivity"); //$NON-NLS-1$
            } else {
                YLog.d(TAG, "connectivity! trying to send events to server"); //$NON-NLS-1$
                // startService can throw SecurityException; catching it keeps the broadcast from
                // crashing the receiving process.
                try {
                    notifyService(context, intent);
                } catch (SecurityException se) {
                    YLog.e(TAG, "unable to connect to notify service", se); //$NON-NLS-1$
                }
            }
        }
    }

    private void notifyService(Context context, Intent intent) {
      Intent sendIntent = new Intent(EventService.SEND_ALL_EVENTS_ACTION);
        // Copies every extra of the connectivity broadcast so the service can inspect the network
        // state that triggered the send.
        sendIntent.putExtras(intent);
        sendIntent.setClass(context, EventService.class);
        YLog.d(TAG, "calling Eventservice"); //$NON-NLS-1$
        context.startService(sendIntent);
    }

	private void sendNotification(Intent intent, Context context) {
		
	}
}
