package com.valnotro.event;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.dao.EventDAO;
import com.valnotro.event.dao.EventDAOLocalDbImpl;
import com.valnotro.event.dao.EventRecord;
import com.valnotro.event.dao.EventRemoteDAO;
import com.valnotro.event.dao.EventRemoteDAOWSImpl;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.YLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously register events with the remote server.
 * 
 * <p>The methods in this service all receive an {@link Intent} that
 * describes the event that should be saved.
 * </p>
 * 
 */
public class EventService extends Service {
	
	/**
	 * Event for starting user activities
	 */
	public static final String START_USER_ACTIV_ACTION = "com.valnotro.event.START_USER_ACTIV_ACTION";

	/**
	 * Event for ending user activities
	 */
	public static final String END_USER_ACTIV_ACTION = "com.valnotro.event.END_USER_ACTIV_ACTION";
	
	/**
	 * Event for closing a session
	 */
	public static final String END_SESSION_ACTION = "com.valnotro.event.END_SESSION_ACTION";
	
	/**
	 * Event for launching ending an app 
	 */
	public static final String END_APP_LAUNCH_ACTION = "com.valnotro.event.END_APP_LAUNCH_ACTION";

	/**
	 * Event for refreshing access info
	 */
	public static final String REFRESHED_ACCESS_INFO_ACTION = "com.valnotro.event.REFRESHED_ACCESSINFO_ACTION";

	/**
	 * Event for received reward notification by user
	 */
	public static final String REWARD_NOTIFICATION_RECEIVED_ACTION = "com.valnotro.event.REWARD_NOTIFICATION_RECEIVED_ACTION";
	
	public static final String SEND_ALL_EVENTS_ACTION = "com.valnotro.event.SEND_ALL_EVENTS";

	/** used as a key when retrieving an event from the intent extras */
	public static final String EVENT_KEY = "event";


	public final static int REGISTER_EVENT_ERROR = -1;
	public final static int REGISTER_EVENT_ANONYMOUS_USER = -2;


	public static final int MSG_QUIT_LOOPER = 7;

	private static final String TAG = "EventService";

	/**
	 * no event
	 */
	public final static int NO_EVENT = -1;

	private static final long WAIT_IF_FAIL_FIRST_TRY = 300;

	private static final int MAX_SEND_EVENT_ERRORS = 3;

	private static final long TIME_BEF_CLOSE_SESSION = 60000;

	private static final int MAX_TRY_COUNT = 4;

	private static final int ACTION_MSG = 5;

	private static final long SERVICE_TIMEOUT = 1000 * 60 * 5;

	private static final int SERVICE_TIMEOUT_MSG = 4;
	

	private String mName;

	private boolean mRedelivery;

	private volatile Looper mServiceLooper;

	private volatile ServiceHandler mServiceHandler;
	
	private volatile CheckpointEventHandler mCheckpointEventHandler;

	private volatile Looper mCheckpointEventLooper;

	private EventDAO dao;

	private EventRemoteDAO rDao;

	private boolean serviceInitialized=false;

	private Handler mSessionTimeoutHandler;

	private Map<String, Queue<Reward>> mRewardQueues=null;

	List<Event> userActivityEvents = new ArrayList<Event>();

	int lastStartActivityIndex = -1;

	int lastEndActivityIndex = -1;

	String lastChildId = null;

	private long lastUserActivityStartTime=0;

	private long actualSessionDuration = 0;

	public EventService() {
		super();
	}

	/**
	 * Creates the service.
	 *
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public EventService(String name) {
		super();
		mName = name;
	}

	/**
	 * Sets intent redelivery preferences.  Usually called from the constructor
	 * with your preferred semantics.
	 *
	 * <p>If enabled is true,
	 * {@link #onStartCommand(Intent, int, int)} will return
	 * {@link Service#START_REDELIVER_INTENT}, so if this process dies before
	 * {@link #onHandleIntent(Intent)} returns, the process will be restarted
	 * and the intent redelivered.  If multiple Intents have been sent, only
	 * the most recent one is guaranteed to be redelivered.
	 *
	 * <p>If enabled is false (the default),
	 * {@link #onStartCommand(Intent, int, int)} will return
	 * {@link Service#START_NOT_STICKY}, and if the process dies, the Intent
	 * dies along with it.
	 */
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	@Override
	public void onCreate() {
		YLog.d(TAG, "onCreate()");
		super.onCreate();
		serviceInitialized=false;
		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		this.dao = new EventDAOLocalDbImpl(this);

		try {
			dao.open();
		} catch (SQLException e) {
			YLog.e(TAG, "SQLException in service onCreate()", e);
			return;
		}

		this.rDao = new EventRemoteDAOWSImpl(this);
		mRewardQueues = new ConcurrentHashMap<String,Queue<Reward>>();

		new SendEventsTask().execute();


		// Created on the main thread, so closeSessionCheckTask runs there and hands its work to an
		// AsyncTask so it does not block that thread.
		mSessionTimeoutHandler = new Handler();
		
		HandlerThread checkpointHandlerThread = new HandlerThread("sendEvent");
		checkpointHandlerThread.start();
		
		mCheckpointEventLooper = checkpointHandlerThread.getLooper();
		
		mCheckpointEventHandler = new CheckpointEventHandler(mCheckpointEventLooper);
		
		serviceInitialized=true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage(ACTION_MSG);
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);

		//start a delayed message to check if the service should be stopped.
		mServiceHandler.removeMessages(SERVICE_TIMEOUT_MSG);
		Message timeoutMsg = mServiceHandler.obtainMessage(SERVICE_TIMEOUT_MSG);
		timeoutMsg.arg1 = startId;
		mServiceHandler.sendMessageDelayed(timeoutMsg, SERVICE_TIMEOUT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		YLog.d(TAG, "onStartCommand");

		// When onCreate failed to open the database, the DAOs and handlers are not all set up, so
		// this request is not queued.
		if(!serviceInitialized){
			YLog.e(TAG, "service initialization had failed, stopping service");
			stopSelfResult(startId);
		}else{
			onStart(intent, startId);
		}
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		YLog.d(TAG,"onDestroy()");
		if (mServiceLooper != null) {
			mServiceLooper.quit();
		}
		
		// The checkpoint looper is told to quit with a queued message, not quit directly, so
		// checkpoint events queued before it are still handled first.
		if(mCheckpointEventHandler !=null){
			Message msg = mCheckpointEventHandler.obtainMessage();
			msg.what = MSG_QUIT_LOOPER;
			mCheckpointEventHandler.sendMessage(msg);
		}
		
		// Cleared before cleanup. Checkpoint work after this finds no queue map, and
		// getChildRewardQueue returns null, so rewards are not queued.
		if(mRewardQueues!=null){
			mRewardQueues.clear();
		}
		mRewardQueues=null;
		if(dao!=null){
			dao.close();
		}

		if(serviceInitialized){
			YLog.d(TAG, "starting service cleanup task");
			new ServiceCleanupTask().execute();
		}
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * this service, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	private void onHandleIntent(Intent intent) {
		YLog.d(TAG, "onHandleIntent()");
		String action = intent.getAction();

		if(action !=null){
			YLog.d(TAG, action);
		}

		if (SEND_ALL_EVENTS_ACTION.equals(action)){
			try{
				sendEvents(dao, rDao);
			}catch(ApplicationException e){
				YLog.e(TAG,"error sending events",e);
			}
		}else if(START_USER_ACTIV_ACTION.equals(action)){

			Event evt=intent.getParcelableExtra(EVENT_KEY);
			String actChildId=evt.getChildId();

			// A START from a different child first closes the previous child's session, so one
			// session never mixes children. On the first event lastChildId is null, so this also
			// runs then, and with no END recorded it only resets state.
			if(!actChildId.equals(lastChildId)){
				YLog.d(TAG,"child id changed, close previous session");
				closeSessionUntilLastEnd(dao, rDao);
			}
			addToSessionActivities(evt);
			mSessionTimeoutHandler.removeCallbacks(closeSessionCheckTask);
		}else if(END_USER_ACTIV_ACTION.equals(action)){
			Event evt=intent.getParcelableExtra(EVENT_KEY);
			addToSessionActivities(evt);
			mSessionTimeoutHandler.removeCallbacks(closeSessionCheckTask);
			// After an END, the session closes if no new START comes within TIME_BEF_CLOSE_SESSION
			// (60 s). The START branch above cancels this check.
			mSessionTimeoutHandler.postDelayed(closeSessionCheckTask, TIME_BEF_CLOSE_SESSION);
		}else if(END_SESSION_ACTION.equals(action)){

			forceCloseSession();

		}else if(REFRESHED_ACCESS_INFO_ACTION.equals(action)){
			try{
				YLog.d(TAG, "received REFRESHED_ACCESS_INFO_ACTION");
				SecurityConfig.getInstance(this).clearCache();

				if(!SecurityConfig.getInstance(this).hasAccessInfo()){
					YLog.d(TAG,"no access info, clearing rewards queue");
					mRewardQueues.clear();
				}
			}catch(ApplicationException e){
				YLog.e(TAG,"error getting SecurityConfig instance",e);
			} catch (StorageException e) {
				YLog.e(TAG,"error retrieving access info",e);
			} catch (IOException e) {
				YLog.e(TAG,"error retrieving access info",e);
			}
		}else if(END_APP_LAUNCH_ACTION.equals(action)){

			Event evt=intent.getParcelableExtra(EVENT_KEY);
			try {
				storeEvent(evt, dao, rDao);
			} catch (ApplicationException e) {
				YLog.e(TAG, "Could not save event: " + evt.getApplicationName());
				e.printStackTrace();
			}
		}else if(REWARD_NOTIFICATION_RECEIVED_ACTION.equals(action)){
			YLog.d(TAG,"reward notification received event action");
			Event evt=intent.getParcelableExtra(EVENT_KEY);
			try{
				rDao.sendEvent(evt);
			}catch(Exception e){
				YLog.e(TAG,"unable to successfully send reward notification received event to server", e);
			}
		}
	}

	synchronized private void forceCloseSession() {
		// A START later than the last END means an activity is still open, so its end is taken as
		// now. Otherwise the session is closed at the last END.
		if(lastStartActivityIndex> lastEndActivityIndex){
			forceCloseOpenedSession(dao, rDao);
		}else{
			closeSessionUntilLastEnd(dao, rDao);
		}
	}

	private void storeEvent(Event evt, EventDAO evtDao, EventRemoteDAO evtRDao) throws ApplicationException{
		if(!NetworkUtils.isOnline(this)){
			long tryAfter=new Date().getTime();
			// Offline events are stored with a try count of 0 and a tryAfter of now, so the next
			// sendEvents picks them up at once, with no backoff.
			evtDao.saveEvent(evt, 0, tryAfter);
		}else{
			try {
				evtRDao.sendEvent(evt);
			} catch (SystemException e) {
				persistEventOnError(evt, evtDao, e);
			} catch (CommunicationException e) {
				persistEventOnError(evt, evtDao, e);
			} catch(ServerErrorException e){
				if(isRetryUseful(e)){
					persistEventOnError(evt, evtDao, e);
				}
			}catch(AuthorizationException e){
				YLog.e(TAG,"sendEvents():issues with access keys", e);
				//we were not able to get an authorized session
				//keep the event locally for now
				persistEventOnError(evt, evtDao, e);
			}
		}
	}
	
	/**
	 * Processes a {@link CheckpointEvent}. 
	 * Saves the events on the server, adds any valid reward to the list of pending rewards.
	 * @param evt the event to process
	 * @param rEvtDao the evt dao to use for remote storage
	 * @throws ApplicationException if the event could not be stored locally
	 */
	private void processCheckpointEvent(CheckpointEvent evt, EventRemoteDAO rEvtDao)
	throws ApplicationException {
		
		Reward rew = storeCheckPointEvent(evt, rEvtDao);

		Queue<Reward> childRewQueue = getChildRewardQueue(evt.getChildId());
		//there is a reward and a queue for this player
		if(rew!=null && childRewQueue !=null){
			long now = new Date().getTime();
			// Longevity is in seconds. For example, a longevity of 30 expires the reward 30,000 ms
			// after now.
			rew.setExpiration(rew.getLongevity()*1000+now);
			
			
			// Locks the queue because rewards are added on the checkpoint thread while
			// registerEvent polls on a binder thread.
			synchronized (childRewQueue){
				YLog.d(TAG,"adding reward to the queue");
				boolean added = childRewQueue.offer(rew);
				if(!added){
					YLog.e(TAG, "unable to add reward to the queue");
				}
			}
		}
	}
	
	private Queue<Reward> getChildRewardQueue(String childId){
		Queue<Reward> childRewardQueue=null;
		if(mRewardQueues!=null){
		 childRewardQueue=mRewardQueues.get(childId);
		
		if(childRewardQueue==null){
			childRewardQueue = new LinkedList<Reward>();
			// a queue that another thread added first is the one used
			Queue<Reward> earlierQueue = mRewardQueues.putIfAbsent(childId, childRewardQueue);
			if(earlierQueue!=null){
				childRewardQueue=earlierQueue;
			}
		}
		
		}
		return childRewardQueue;
	}
	
	private Reward storeCheckPointEvent(CheckpointEvent evt, EventRemoteDAO rEvtDao)
	throws ApplicationException {
		
		Reward reward=null;
		if(!NetworkUtils.isOnline(this)){
			long tryAfter = new Date().getTime();
			EventDAO evtDao = new EventDAOLocalDbImpl(this);
			evtDao.open();
			try{
			evtDao.saveEvent(evt, 0, tryAfter);
			}finally{
				evtDao.close();
			}
		}else{
			try {
				reward=rEvtDao.sendCheckPointEvent(evt);
			} catch (SystemException e) {
				persistEventOnError(evt, e);
			} catch (CommunicationException e) {
				persistEventOnError(evt, e);
			} catch(ServerErrorException e){
				if(isRetryUseful(e)){
					persistEventOnError(evt, e);
				}
			}catch(AuthorizationException e){
				YLog.e(TAG,"sendEvents():issues with access keys", e);
				//we were not able to get an authorized session
				//keep the event locally for now
				persistEventOnError(evt, e);
			}
		}
		return reward;
	}

	
	private void processCheckpointEventAsync(CheckpointEvent evt) throws ApplicationException {
		Message msg = mCheckpointEventHandler.obtainMessage();
		msg.obj = evt;
		msg.what= CheckpointEventHandler.MSG_EVENT;
		mCheckpointEventHandler.sendMessage(msg);
	}


	private void persistEventOnError(Event evt, Exception e) throws ApplicationException {
		EventDAO evtDao = new EventDAOLocalDbImpl(EventService.this);
		evtDao.open();
		try {
		persistEventOnError(evt, evtDao, e);
		}finally{
			evtDao.close();
		}
	}

	private void persistEventOnError(Event evt, EventDAO evtDao, Exception e) throws ApplicationException {
		YLog.e(TAG,"unable to successfully store event on server, storing it locally",e);
		// WAIT_IF_FAIL_FIRST_TRY is in seconds, so the first retry is 300 * 1000 ms = 5 minutes
		// from now. The event is saved with a try count of 1.
		long tryAfter=new Date().getTime()+WAIT_IF_FAIL_FIRST_TRY*1000l;
		evtDao.saveEvent(evt, 1, tryAfter);
	}



	synchronized private void closeSessionUntilLastEnd(EventDAO evtDao, EventRemoteDAO eRemoteDao){

		if(lastEndActivityIndex == NO_EVENT) {
			
			YLog.d(TAG, "closeSessionUntilLastEnd():no end event, no session to close");
			resetActivitiesState();
		
		} else {

			StartUserActivityEvent fStartEvt = getFirstStartActivityEvent();
			if(fStartEvt==null){
				YLog.d(TAG,"closeSessionUntilLastEnd(): no start event, exit");
				resetActivitiesState();
			} else {

				EndUserActivityEvent lEndEvt = (EndUserActivityEvent) userActivityEvents.get(lastEndActivityIndex);

				SessionEvent sEvt = new SessionEvent();
				sEvt.setUserId(fStartEvt.getUserId());
				sEvt.setChildId(fStartEvt.getChildId());
				Date evtStart = fStartEvt.getStartDate();
				Date evtEnd = lEndEvt.getEndDate();
				// A session whose last END is before its first START is thrown away, not sent.
				if(evtEnd!=null && evtEnd.before(evtStart)){
					YLog.e(TAG,"closeSessionUntilLastEnd(): error: end before start time");
					resetActivitiesState();
				}else{
					sEvt.setStartDate(evtStart);
					sEvt.setEndDate(evtEnd);
					sEvt.setPackageName(fStartEvt.getPackageName());
					sEvt.setApplicationName(fStartEvt.getApplicationName());
					sEvt.setDuration(actualSessionDuration);

					try {
						storeEvent(sEvt, evtDao, eRemoteDao);
					} catch (ApplicationException e) {
						YLog.e(TAG, "closeSessionUntilLastEnd(): unable to save event",e);
					}
					resetActivitiesState();
				}
			}
		}
	}

	synchronized private void forceCloseOpenedSession(EventDAO evtDao, EventRemoteDAO evtRDao ) {

		StartUserActivityEvent fStartEvt = getFirstStartActivityEvent();

		if(fStartEvt==null){
			YLog.w(TAG,"forceCloseOpenedSession(): no start event found, no session to close");
			resetActivitiesState();
		}else{

			SessionEvent sEvt = new SessionEvent();
			sEvt.setUserId(fStartEvt.getUserId());
			sEvt.setChildId(fStartEvt.getChildId());
			sEvt.setStartDate(fStartEvt.getStartDate());
			Date now = new Date();
			sEvt.setEndDate(now);
			sEvt.setPackageName(fStartEvt.getPackageName());
			sEvt.setApplicationName(fStartEvt.getApplicationName());
			// Adds the still open activity, from its own START to now, to the durations already accumulated.
			sEvt.setDuration(actualSessionDuration + (now.getTime()-lastUserActivityStartTime));

			try {
				storeEvent(sEvt, evtDao, evtRDao);
			} catch (ApplicationException e) {
				YLog.e(TAG, "forceCloseOpenedSession():unable to save event",e);
			}
			resetActivitiesState();
		}
	}



	private void resetActivitiesState() {
		userActivityEvents.clear();
		actualSessionDuration = 0;
		lastEndActivityIndex = NO_EVENT;
		lastStartActivityIndex = NO_EVENT;
		mSessionTimeoutHandler.removeCallbacks(closeSessionCheckTask);
	}

	private StartUserActivityEvent getFirstStartActivityEvent(){
		StartUserActivityEvent event=null;
		for(int i=0;i<userActivityEvents.size();i++){
			Event evt=userActivityEvents.get(i);
			if(evt instanceof StartUserActivityEvent){
				event=(StartUserActivityEvent)evt;
				break;
			}
		}
		return event;
	}

	/**
	 * Adds a user activity event to the current session, keeping track of the
	 * last start and end indexes and of the accumulated session duration.
	 * @param evt the start or end user activity event
	 */
	synchronized private void addToSessionActivities(Event evt) {

		// An END is kept only if it follows an open START. A second END in a row, or an END with
		// no START, is dropped, so the indexes always alternate.
		if(evt instanceof EndUserActivityEvent){
			if(lastEndActivityIndex>lastStartActivityIndex){
				YLog.w(TAG,"addToSessionActivity(), processing end activity: last user activity was END already, don't add");
				return;
			}else{
				if(lastStartActivityIndex==NO_EVENT){
					YLog.w(TAG,"addToSessionActivity(), processing end activity: didn't find any previous start event, not adding this event");
					return;
				}
			}
		}
		if(evt instanceof StartUserActivityEvent){
			// Two STARTs in a row: the earlier one is removed and the newer one kept. Removing the
			// last element leaves the indexes of earlier events unchanged.
			if(lastEndActivityIndex<lastStartActivityIndex){
				YLog.w(TAG,"addToSessionActivity(), last user activity was START already, remove it, add this new one");
				userActivityEvents.remove(lastStartActivityIndex);
			}
		}

		int prevNumEvents = userActivityEvents.size();
		userActivityEvents.add(evt);
		if(evt instanceof StartUserActivityEvent){
			lastStartActivityIndex=prevNumEvents;
			lastUserActivityStartTime=evt.getStartDate().getTime();
			lastChildId = evt.getChildId();
		}
		if(evt instanceof EndUserActivityEvent){
			lastEndActivityIndex=prevNumEvents;
			// Adds the span from the latest START to this END. For example, START at 10,000 ms and
			// END at 70,000 ms add 60,000 ms to the session duration.
			actualSessionDuration+=evt.getEndDate().getTime()-lastUserActivityStartTime;
		}
	}

	/**
	 * Synchronized because onHandleIntent, SendEventsTask and ServiceCleanupTask can all call this
	 * from different threads. Each caller passes its own DAO pair.
	 */
	synchronized private void sendEvents(EventDAO evtDao, EventRemoteDAO eRemoteDao) throws ApplicationException{

		int errorCount=0;

		if(!NetworkUtils.isOnline(this)){
			YLog.d(TAG, "sendEvents(): can't send events, not online");
		}else{
			long now = new Date().getTime();
			Cursor cur=null;
			try {
				cur = evtDao.findEventsWhereTryAfterIsBefore(now);
				int numEvents=cur.getCount();
				YLog.d(TAG, "there are "+numEvents+" events that we should try to send in the local db"); 
				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					// Stops after MAX_SEND_EVENT_ERRORS (3) system or application errors.
					// Communication and authorization errors stop the loop on the first failure,
					// since later events would fail the same way.
					if(errorCount>=MAX_SEND_EVENT_ERRORS){
						YLog.e(TAG,"sendEvents():too many error sending events. give up");
						break;
					}

					EventRecord evtRecord = getEventFromCursor(cur);
					Event evt = evtRecord.getEvent();
					try {
						eRemoteDao.sendEvent(evt);
						// The local row is deleted only after sendEvent returns, so an event that
						// fails to send stays in the database.
						evtDao.deleteEvent(evt.getId());
					} catch (SystemException e) {
						YLog.e(TAG,"sendEvents():error sending event " + evt.getId(), e);
						errorCount++;
						updateTryInfo(evtDao, evtRecord);
					} catch(ApplicationException e){
						YLog.e(TAG,"sendEvents():error sending event " + evt.getId(), e);
						evtDao.deleteEvent(evt.getId());
						errorCount++;
					} catch (CommunicationException e) {
						//stop trying if there's a communication error
						YLog.e(TAG,"sendEvents():communication issue, stopping", e);
						updateTryInfo(evtDao, evtRecord);
						break;
					}catch(ServerErrorException e){
						if(isRetryUseful(e)){
							updateTryInfo(evtDao, evtRecord);
						}else{
							evtDao.deleteEvent(evt.getId());
						}
					}catch(AuthorizationException e){
						//stop trying if there's a authorization error
						YLog.e(TAG,"sendEvents():issues with access keys, stopping", e);
						updateTryInfo(evtDao, evtRecord);
						break;
					}
					cur.moveToNext();
				}
			}finally{
				if(cur!=null){
					cur.close();
				}
			}
		}
	}

	private boolean isRetryUseful(ServerErrorException e) {
		int errorCode = e.getErrorCode();
		boolean retry;
		switch(errorCode){
		case -1: 
			retry=true;
			break;
		case 1: 
			retry=true;
			break;
		case 3: 
			retry=true;
			break;
		case 4: 
			retry=true;
			break;
		case 102: 
			// Codes 102 and 300 are treated as authorization failures: they refresh access info,
			// may delete the activation, and are still kept for retry.
			handleAuthorizationError();
			retry=true;
			break;
		case 300: 
			handleAuthorizationError();
			retry=true;
			break;
		default:
			//probably an internal client side error
			retry=false;
			break;
		}
		if(retry){
			YLog.d(TAG, "worth retrying later");
		}else{
			YLog.d(TAG, "not worth retrying");
		}
		return retry;
	}

	private void handleAuthorizationError() {
		try {
			SecurityConfig secConfig = SecurityConfig.getInstance(this);
			boolean hasAccessCacheChanged = secConfig.refreshCache();
			if(!hasAccessCacheChanged){
				YLog.d(TAG, "access info cache has not changed after refresh from local");
				if(!secConfig.hasAccessInfo()){
					//delete activation so that we bind again at next start
					YogiConfig.getInstance(this).deleteConfig();
				}else{
					//Hum... this case shouldn't be possible, but just in case...
					//lets start activation fresh
					YogiConfig.getInstance(this).deleteConfig();
					secConfig.deleteAccessInfo();
				}
			}
		} catch (Exception e) {
			YLog.e(TAG,"unable to handle auth error",e);
		}
	}

	/**
	 * Returns the first non-expired pending reward of the event's child,
	 * if the event has a 100% success rate.
	 * @param event the checkpoint event
	 */
	protected Reward checkForPendingReward(CheckpointEvent event) {

		// A pending reward is handed out only for a success rate of exactly 100. Expired rewards
		// at the head of the queue are thrown away until a valid one is found or the queue is
		// empty.
		if(event.getSuccessRate()==100){

			Queue<Reward> childRewQueue = getChildRewardQueue(event.getChildId());

			// This polls before processCheckpointEventAsync has stored the reward for this same
			// event, so this call can only return rewards from earlier events.
			// Locked like the checkpoint thread's offer.
			synchronized (childRewQueue){
				Reward reward = childRewQueue.poll();

				while(reward!=null && reward.hasExpired()){
					reward = childRewQueue.poll();
				}
				return reward;
			}
		}else{
			return null;
		}
	}

	private EventRecord getEventFromCursor(Cursor cur) {

		EventRecord evtRecord=new EventRecord();


		Event evt=null;


		// Column order is fixed by the local schema: 0 id, 1 type, 2 app name, 3 package, 4
		// created, 5 start, 6 end, 7 child, 8 user, 9 duration, 10 to 13 checkpoint levels and
		// rates, 14 try count, 15 try after. Dates are stored as epoch-millisecond strings.
		String type = cur.getString(1);

		if(EventDAO.TYPE_SESSION.equals(type)){
			YLog.d(TAG, "found session event in database");
			evt=new SessionEvent();
			String duration = cur.getString(9);

			if(duration!=null){
				((SessionEvent)evt).setDuration(Long.parseLong(duration));
			}
		}else if(EventDAO.TYPE_CHECKPT.equals(type)){
			YLog.d(TAG, "found checkpoint event in database");
			evt = new CheckpointEvent();
			((CheckpointEvent) evt).setTotalLevel(Integer.valueOf(cur.getString(10)));

			((CheckpointEvent) evt).setCurrentLevel(Integer.valueOf(cur.getString(11)));

			((CheckpointEvent) evt).setSuccessRate(Double.parseDouble(cur.getString(12)));

			String completionRate = cur.getString(13);
			if(completionRate!=null){
				((CheckpointEvent) evt).setCompletionRate(Double.parseDouble(completionRate));
			}
		}

		// Any type other than "session" or "checkpoint" leaves evt null, and this line then
		// throws.
		String id=cur.getString(0);
		evt.setId(id);
		evt.setApplicationName(cur.getString(2));

		evt.setPackageName(cur.getString(3));

		String createdDate = cur.getString(4);
		if(createdDate!=null)
			evt.setCreatedDate(new Date(Long.valueOf(createdDate)));

		String startDate = cur.getString(5);

		if(startDate!=null)
			evt.setStartDate(new Date(Long.valueOf(startDate)));

		String endDate = cur.getString(6);
		if(endDate!=null)
			evt.setEndDate(new Date(Long.valueOf(endDate)));

		evt.setChildId(cur.getString(7));

		evt.setUserId(cur.getString(8));

		evtRecord.setEvent(evt);


		// A null try count is read as 0, so that record gets the full number of retries.
		String tryCount = cur.getString(14);
		int tryCountInt; 
		if(tryCount==null){
			tryCountInt = 0;
			YLog.e(TAG, "tryCount is null for event id "+id);
		}else{
			tryCountInt = Integer.valueOf(tryCount);
		}

		evtRecord.setTryCount(tryCountInt);

		String tryAfter = cur.getString(15);
		evtRecord.setRetryAfter(tryAfter!=null?Long.valueOf(tryAfter):0);

		return evtRecord;
	}

	private void updateTryInfo(EventDAO evtDao, EventRecord evtRecord) throws ApplicationException {

		String evtId = evtRecord.getEvent().getId();
		int currentTryCount = evtRecord.getTryCount();
		currentTryCount++;
		
		// Compared with ==, so a stored try count already above MAX_TRY_COUNT never hits this
		// branch and keeps getting rescheduled.
		if(currentTryCount==MAX_TRY_COUNT){
			YLog.i(TAG,"already tried to send this event "+MAX_TRY_COUNT+"times, giving up");
			int numDeleted=evtDao.deleteEvent(evtId);
			if(numDeleted!=1){
				YLog.e(TAG,"unable to delete event with id "+evtId);
			}else{
				YLog.d(TAG, "successfully deleted event id "+evtId);
			}
		}else{
			long newTryAfter = calculateNextTryTime(currentTryCount);
			YLog.d(TAG, "adding 1 to try count for this event: new count="+currentTryCount+" and tryAfter = "+new Date(newTryAfter).toGMTString());
			evtDao.updateTryInfo(evtId, currentTryCount, newTryAfter);
		}
	}

	/**
	 * 
	 * Calculates the next time we should retry sending this event.
	 * @param tryCount the number of previous trials.
	 * @return the time to try next in milliseconds from January 1, 1970 00:00:00.0 UTC
	 */
	private long calculateNextTryTime(int tryCount){
		
		long tryAfterDuration;
		if(tryCount==1){
			tryAfterDuration=WAIT_IF_FAIL_FIRST_TRY;
		}else{
			int powLimit=3;
			// ^ is bitwise XOR in Java, not a power, so this logged value is not the exponent used
			// below.
			YLog.d(TAG, "math="+(powLimit ^ Math.min(powLimit, tryCount-1)));
			//using an exponential backoff strategy: delay between retries is 1 hour * 3 (in power of the retry count (limited to 3))
			tryAfterDuration = (long)(3600*Math.pow(3, Math.min(powLimit, tryCount-1)));
		}
		YLog.d(TAG, "tryAfterDuration="+tryAfterDuration);
		long now = new Date().getTime();
		//tryAfterDuration is in seconds
		// now is using the following unit: milliseconds from January 1, 1970 00:00:00.0
		return now+tryAfterDuration*1000;
	}

	/**
	 * Runs every intent on one worker thread, so session state (userActivityEvents, the last
	 * start/end indexes, the accumulated duration) is touched by one intent at a time.
	 */
	private final class ServiceHandler extends Handler {
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case(ACTION_MSG):{
				onHandleIntent((Intent)msg.obj);
				break;
			}
			case(SERVICE_TIMEOUT_MSG):{
				YLog.d(TAG, "no recent activity in service, requesting to stop it");
				stopSelfResult(msg.arg1);
				break;
			}
			default:{
				YLog.e(TAG,"handleMessage():unknown message type");
			}
			}
		}
	}
	
	private final class CheckpointEventHandler extends Handler {
		
		private EventRemoteDAO rEvtDao = new EventRemoteDAOWSImpl(EventService.this);

		public static final int MSG_EVENT = 5;

		public CheckpointEventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_QUIT_LOOPER){
				YLog.d(TAG, "checkPointHandler received quit msg, stopping looper");
				getLooper().quit();
				rEvtDao.close();
			}else{
				if(msg.what==MSG_EVENT){
					try {
						processCheckpointEvent((CheckpointEvent) msg.obj, rEvtDao);
					} catch (ApplicationException e) {
						YLog.e(TAG,"CheckpointEventHandler():error in handling message", e);
					}
				}
			}
		}
	}

	//======================================================================================
	//Threads 
	//=======================================================================================
	private Runnable closeSessionCheckTask=new Runnable() {

		@Override
		public void run() {
			YLog.d(TAG,"time is up, should persist previous session");
			new CloseSessionUntilLastEndTask().execute();
		}
	};

	private final class CloseSessionUntilLastEndTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			EventDAO evtDao = new EventDAOLocalDbImpl(EventService.this);
			try {
				evtDao.open();
			}catch (SQLException e) {
				YLog.e(TAG,"sql error in CloseSessionUntilLastEndTask:doInBackground",e);
				return null;
			}
			EventRemoteDAO evtRDao = new EventRemoteDAOWSImpl(EventService.this);
			try {
				closeSessionUntilLastEnd(evtDao, evtRDao);
			}finally{
				evtDao.close();
				evtRDao.close();
			}
			return null;
		}
	}

	private final class SendEventsTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			EventDAO evtDao = new EventDAOLocalDbImpl(EventService.this);
			try {
				evtDao.open();
			}catch (SQLException e) {
				YLog.e(TAG,"sql error", e);
				return null;
			}
			EventRemoteDAO evtRDao = new EventRemoteDAOWSImpl(EventService.this);
			try {
				sendEvents(evtDao, evtRDao);
			} catch (ApplicationException e) {

				YLog.e(TAG,"SendEventsTask:error sending events", e);
			}finally{
				evtDao.close();
				evtRDao.close();
			}
			return null;
		}
	}

	private final class ServiceCleanupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Closes the service-wide remote DAO here, on the background thread, not in onDestroy.
			rDao.close();
			
			EventDAO evtDao = new EventDAOLocalDbImpl(EventService.this);
			try {
				evtDao.open();
			} catch (SQLException e) {
				YLog.e(TAG,"sql exception in ServiceCleanUpTask.doInBackGround(), can't do cleanup work",e);
				return null;
			}
			EventRemoteDAO evtRDao = new EventRemoteDAOWSImpl(EventService.this);
			try {
				sendEvents(evtDao, evtRDao);
			} catch (ApplicationException e) {
				YLog.e(TAG,"ServiceCleanupTask:error sending events", e);
			}catch(IllegalStateException e){
				YLog.e(TAG,"ServiceCleanupTask:error sending events", e);
			}
			// Closes the session before the service goes away, after the stored events have been
			// sent: an open activity ends now, else the session ends at its last END.
			synchronized (EventService.this) {
				if(lastStartActivityIndex> lastEndActivityIndex){
					forceCloseOpenedSession(evtDao, evtRDao);
				}else{
					closeSessionUntilLastEnd(evtDao, evtRDao);
				}
			}
			evtDao.close();
			evtRDao.close();
			return null;
		}
	}

	//======================================================================================
	//Life Cycle control
	//======================================================================================

	@Override
	protected void finalize() throws Throwable {
		YLog.d(TAG, "finalize():"+toString());
		super.finalize();
	}

	@Override
	public IBinder onBind(Intent intent) {
		YLog.d(TAG, "onBind() "+intent.getAction());
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		YLog.d(TAG,"onUnBind() "+intent.getAction());
		return super.onUnbind(intent);
	}


	//=======================================================================
	//Entry points into the service from clients.
	//=======================================================================

	private IREventService.Stub mBinder = new IREventService.Stub() {

		@Override
		public Achievement registerEvent(CheckpointEvent event) throws RemoteException {
			Achievement achievement=new Achievement();
			YLog.d(TAG, "called registerEvent() on remote service");
			// Events from anonymous children are neither stored nor sent, and an empty Achievement
			// is still returned. A null return means the event could not be queued.
			if(!YogiChild.ANONYMOUS.equals(event.getChildId())){
				try{
					processCheckpointEventAsync(event);
					Reward reward = checkForPendingReward(event);

					if(reward!=null){
						YLog.d(TAG,"found a valid pending reward");
						achievement.setReward(reward);
					}
				}catch(ApplicationException e){
					YLog.e(TAG, "registerEvent(): unable to save event", e);
					achievement=null;
				}
			}else{
				YLog.d(TAG,"anonymous player, not persisting the event");
			}
			return achievement;
		}
	};
}
