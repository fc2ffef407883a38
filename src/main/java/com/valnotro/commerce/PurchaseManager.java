package com.valnotro.commerce;

import android.content.Context;

import com.valnotro.event.PurchaseVideoEvent;
import com.valnotro.event.ValnoTro;
import com.valnotro.event.dao.EventRemoteDAO;
import com.valnotro.event.dao.EventRemoteDAOWSImpl;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.SystemException;

/**
 * Sends video purchase events to the ValnoTro servers.
 */

public class PurchaseManager {
	
	/**
	 * Every purchase is charged this fixed cost; callers cannot pass a different price.
	 */
	private static final int DEFAULT_VIDEO_COST_IN_COINS = 5;
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static PurchaseManager instance = null;
	private String mDeviceId = null;
	private String mPkgName = null;
	private String mAppName = null;
	private EventRemoteDAO dao = null;

	private PurchaseManager(Context context){
		
		dao = new EventRemoteDAOWSImpl(context);

		// Identity fields are read once here, so later changes in ValnoTro are not seen by this
		// singleton.
		ValnoTro valnoTro = ValnoTro.getInstance(context.getApplicationContext());
		mDeviceId = valnoTro.getDeviceId();
		mPkgName = valnoTro.getPackageName();
		mAppName = valnoTro.getAppName();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot build two instances. The context
	 * passed after the first call is ignored.
	 */
	public static synchronized PurchaseManager getInstance(Context context) throws ApplicationException{
		if (instance == null){
			instance = new PurchaseManager(context);
		}
		return instance;
	}
	
	
	/**
	 * Uses the ValnoTro servers to purchase a video on the specified channel. 
	 * @param videoId					the external id of the video we want to purchase
	 * @param indexInChannel			the position of the video in its channel
	 * @param channelName				holds the name of the channel this video resides in
	 * @param childId					the child to whom this event belongs
	 * @return							the result returned by the purchase call
	 * @throws ApplicationException		
	 * @throws SystemException
	 * @throws CommunicationException
	 * @throws ServerErrorException
	 * @throws AuthorizationException
	 */
	public int purchaseVideo(String videoId, int indexInChannel, String channelName, String childId) throws SystemException, ApplicationException, CommunicationException, ServerErrorException, AuthorizationException{
		PurchaseVideoEvent pEvent = new PurchaseVideoEvent();
		pEvent.setPackageName(mPkgName);
		pEvent.setApplicationName(mAppName);
		pEvent.setUserId(mDeviceId);
		
		pEvent.setChannelName(channelName);
		pEvent.setVideoExternalId(videoId);
		pEvent.setChildId(childId);
		pEvent.setCost(DEFAULT_VIDEO_COST_IN_COINS);
		// The video id field carries the channel position as text, for example 3 becomes "3"; the
		// external id goes in a separate field.
		pEvent.setVideoId(Integer.toString(indexInChannel));
		return dao.sendPurchaseEvent(pEvent);
	}
	
}
