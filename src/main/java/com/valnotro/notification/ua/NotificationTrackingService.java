package com.valnotro.notification.ua;

import android.app.IntentService;
import android.content.Intent;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.YLog;

/**
 * service for tracking when a user clicks on a notification.
 * 
 * The intent should carry a parcelable intent under INTENT_KEY_LAUNCH_INTENT,
 * which is started as an activity before the "opened" message is sent to the server.
 * 
 * The user can also optionally put any data in the intent to be used by the start activity
 *
 */

public class NotificationTrackingService extends IntentService {

	
	public static final String INTENT_KEY_LAUNCH_INTENT = "launchIntent";
	private static final String TAG = NotificationTrackingService.class.getCanonicalName();

	/**
	 * The no-argument constructor below is the one the system uses to create the service.
	 */
	public NotificationTrackingService(String name) {
		super(name);
	}

	public NotificationTrackingService(){
		super("NotificationTrackingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			YLog.e(TAG, "null intent");
		}
		else{
			Intent launchIntent = (Intent)intent.getParcelableExtra(INTENT_KEY_LAUNCH_INTENT);
			if(launchIntent != null){
				// The activity is started from a service context, so the launch intent needs
				// FLAG_ACTIVITY_NEW_TASK. It is started before the network call, so a failed send
				// does not stop the launch.
				startActivity(launchIntent);
				// Either id may be null if the extra is absent, and it is passed on as it is.
				String serverNotificationId = intent.getStringExtra("notificationId");
				String vendorNotificationId = intent.getStringExtra("vendorNotificationId");
		    	UAManager uaMgr = UAManager.getInstance(this);
				try {
					uaMgr.sendOpenedMessage(serverNotificationId, vendorNotificationId);
				} catch (ApplicationException e) {
					YLog.e(TAG, "error sending 'opened' msg", e);
				} catch (CommunicationException e) {
					YLog.e(TAG, "error sending 'opened' msg", e);
				} catch (SystemException e) {
					YLog.e(TAG, "error sending 'opened' msg", e);
				} catch (AuthorizationException e) {
					YLog.e(TAG, "error sending 'opened' msg", e);
				}
			}
			else{
				YLog.e(TAG, "null launchIntent");
			}
		}
	}
}
