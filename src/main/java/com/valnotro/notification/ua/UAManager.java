package com.valnotro.notification.ua;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.YLog;

/**
 * class for managing notifications with urban airship
 *
 */
public class UAManager {

	private static final String TAG = UAManager.class.getCanonicalName();
	/**
	 * A single process-wide instance that owns one DAO, and with it one HTTP client.
	 */
	private static UAManager instance = null;
	private UADeviceDaoImpl dao = null;
	private Context mCtx = null;

	/**
	 * constructor
	 * @param context
	 */
	private UAManager(Context context) {
		dao = new UADeviceDaoImpl(context);
		mCtx = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static UAManager getInstance(Context context) {
		if (instance == null) {
			instance = new UAManager(context);
		}
		return instance;
	}

	/**
	 * controller-like method that registers this device with the server
	 * @param notificationId
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException
	 */
	public void registerDevice(String notificationId) 
		throws ApplicationException, CommunicationException, SystemException, AuthorizationException {
		YLog.d(TAG, "registerDevice()");
		// The device id is looked up on every call and forms part of the request path.
		String deviceId = DeviceUtils.getDeviceId(mCtx);
		dao.registerDevice(deviceId, notificationId);
	}

	/**
	 * method that submits the notification message received to the server along with ua notification id
	 * @param serverNotificationId
	 * @param uaPushId
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException
	 */
	public void sendReceivedMessage(String serverNotificationId, 
			String uaPushId, String msg, String batchId) 
	throws ApplicationException, CommunicationException, SystemException, AuthorizationException {
		YLog.d(TAG, "sendReceivedMessage()");
		String deviceId = DeviceUtils.getDeviceId(mCtx);
		// The server's response is discarded; failures reach the caller only as the declared
		// exceptions.
		dao.sendReceivedMessage(deviceId, serverNotificationId, uaPushId, msg, batchId);
	}
	
	/**
	 * tells the server that a notification was opened
	 * @throws ApplicationException
	 * @throws CommunicationException
	 * @throws SystemException
	 */
	public void sendOpenedMessage(String notificationId, String vendorNotificationId) throws 
	ApplicationException, CommunicationException, SystemException, AuthorizationException {
		YLog.d(TAG, "sendingOpenedMessage()");
		String deviceId = DeviceUtils.getDeviceId(mCtx);
		// Nothing is caught here, so every failure goes to the caller. NotificationTrackingService
		// logs these failures.
		dao.sendOpenedMessage(deviceId, notificationId, vendorNotificationId);
	}
}
