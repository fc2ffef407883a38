package com.valnotro.event;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.valnotro.config.YogiChild;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.AppUtils;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.YLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Java class defining the interface between the game and the ValnoTro software.
 * In charge of issuing event to the event service to be sent to the server
 *
 */
public final class ValnoTro {

	public static final int ANONYMOUS_PLAYER = -1;
	private static final String FIRST_LEVEL_KEY = "valnotro.firstLevel";
	private static final String TOTAL_LEVELS_KEY = "valnotro.totalLevels";
	public static final String TAG = "ValnoTro";
	
	
	/**
	 * Milliseconds.
	 */
	private static final long SERVICE_CONNECTION_TIMEOUT = 3000l;

	private static ValnoTro instance = null;
	
	public String mDeviceId = null;
	private int mChildId = -1;
	private YogiChild mChild = null;
	public String mAppName;
	public String mPackageName;
	private int mGameTotalLevels;
	private int mGameFirstLevel;
	
	private String mExtTrackedAppPackage=null;
	private String mExtTrackedAppName=null;
	private long mExtTrackedAppUsageDuration=0l;
	private Date mExtTrackedAppLaunchStartTime=null;
	private long mExtTrackedAppUserActivityStartedTime=0l;
	private AppState mExtTrackedAppState;
	
	public static final int FAILURE = 0;
	public static final int SUCCESS = 100;
	
	public static final String FAILURE_STRING = "Failure";
	public static final String SUCCESS_STRING = "Success";
	
	private volatile boolean mBoundRegisterEvent = false;
	private volatile IREventService mREventServiceRegisterEvent;
    private ServiceConnection mConnectionRegisterEvent = new ServiceConnection() {

    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service.  We are communicating with our
    		// service through an IDL interface, so get a client-side
    		// representation of that from the raw service object.
    		mREventServiceRegisterEvent = IREventService.Stub.asInterface(service);
    		YLog.d(TAG, "connected to service:" + ValnoTro.this.toString() + "connection: " + toString());
    		mBoundRegisterEvent = true;
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected -- that is, its process crashed.
    		YLog.d(TAG, "Service has unexpectedly disconnected:" + toString());
    		mREventServiceRegisterEvent = null;
    	}
    };
    
    /**
     * INACTIVE_USER is the only state from which timing can start, and ACTIVE_USER is the only
     * state from which it can stop.
     */
    private enum AppState{
    	ACTIVE_USER,
    	INACTIVE_USER
    }
	
	private ValnoTro(){
		
	}
	
	private ValnoTro(Context gameContext){
		mDeviceId = DeviceUtils.getDeviceId(gameContext);
		mAppName = AppUtils.getApplicationLabel(gameContext);
		mPackageName = AppUtils.getPackageName(gameContext);
		
		Resources res = gameContext.getResources();
		// Both integers must exist in the game's resources under these names. getIdentifier
		// returns 0 when a name is missing, and getInteger(0) throws Resources.NotFoundException.
		int resId = res.getIdentifier(TOTAL_LEVELS_KEY, "integer", mPackageName);
		mGameTotalLevels = res.getInteger(resId);
		
		resId = res.getIdentifier(FIRST_LEVEL_KEY, "integer", mPackageName);
		mGameFirstLevel = res.getInteger(resId);
	}
	
	/**
	 * The first context passed in fixes the device id, the app name and the level settings. Later
	 * contexts are ignored.
	 */
	public synchronized static ValnoTro getInstance(Context appCtx) {
		if (instance == null) {
			instance = new ValnoTro(appCtx);
		}
		return instance;
	}

	public void setChild(YogiChild child, Context context) {
		if(child == null){
			YLog.d(TAG, "anonymous player selected");
		}
		// The previous session is ended only when the player identity changes: null to child,
		// child to null, or a different mChildId. Re-selecting the same child just refreshes the
		// stored object and keeps the session.
		if(mChild == null && child == null){
			//do nothing
		}else if(mChild == null || child == null || mChild.mChildId != child.mChildId){
			//different user, close previous user session
			YLog.d(TAG, "setChildId() called with new child id, end last user session");
			endUserSession(context);
			mChild = child;
			if(child!=null) {
				mChildId = child.mChildId;
			} else {
				// ANONYMOUS_PLAYER (-1) is the same value mChildId starts with, so an instance
				// that never had a child reports as anonymous.
				mChildId = ANONYMOUS_PLAYER;
			}
		}else{
			//same user, do nothing
			mChild = child;
		}
	}
	
	public void setAnonymousPlayer(Context context){
		// setChild only ends the previous session when the child actually changes
		setChild(null, context);
	}
	
	/**
	 * fetches latest scores from underlying database
	 * @return the selected child with its scores, or null if no child is selected
	 * @throws StorageException 
	 */
	public synchronized YogiChild getSelectedChild(Context ctx) throws StorageException, SystemException{
	  if(mChild == null) return null;
	    
	  int childId = mChild.mChildId;
	  Map<Integer, ScoreInfo> scores = null;
	  
	  try {
	    scores = ScoreManager.getInstance(ctx).getScores(String.valueOf(childId));
	  } catch(ApplicationException e) {
	    YLog.e(TAG, "application setup issue", e);
		}

	  // Returns a new YogiChild that carries only the id, the age and fresh scores. If fetching
	  // scores fails with ApplicationException, the child is still returned without scores.
	  YogiChild yChild = new YogiChild(childId, mChild.mAge, null, null, null);

	  if(scores != null) {
	    yChild.setScores(scores);
	  }

	  return yChild;
	}
	
	public int getChildId(){
		return mChildId;
	}

	/**
	 * @param context
	 */
	public void startUserActivity(Context context){
		reportUserActivityUpdate(context, EventService.START_USER_ACTIV_ACTION);
	}
	
	/**
	 * @param context
	 */
	public void endUserActivity(Context context){
		reportUserActivityUpdate(context, EventService.END_USER_ACTIV_ACTION);
	}
	
	/**
	 * Static, so it can end the session without the singleton. The actual handling happens in
	 * EventService.
	 */
	public static void endUserSession(Context context){
		Intent intent = new Intent(EventService.END_SESSION_ACTION);
		intent.setClass(context, EventService.class);
		context.startService(intent);
	}
	
	/**
	 * The game has jsut launched the external application.
	 * @param packageName the packageName of the application
	 * @param appName destination application name that ValnoTro uses to intercept application changes
	 */
	public void appLaunched(String packageName, String appName){
		YLog.d(TAG,"appLaunched():packageName=" + packageName);
		// Any app still being tracked is discarded without being reported. The reset also leaves
		// the state INACTIVE_USER, which lets the appUserActivityStarted call below start timing
		// immediately.
		resetAppTrackingState();
		mExtTrackedAppPackage = packageName;
		mExtTrackedAppName = appName;
		mExtTrackedAppLaunchStartTime = new Date();
		YLog.d(TAG,"app launch time=" + mExtTrackedAppLaunchStartTime.getTime() + ";" + mExtTrackedAppLaunchStartTime);
		appUserActivityStarted();
	}

	/**
	 * The external application user activity has just started
	 */
	public void appUserActivityStarted(){
		YLog.d(TAG,"appUserActivityStarted():" + mExtTrackedAppPackage);
		if(mExtTrackedAppLaunchStartTime == null){
			YLog.w(TAG,"appUserActivityStarted called but not currently keeping track of any app");
			return;
		}
		// Also rejects the state before any reset has happened, since mExtTrackedAppState starts
		// out null.
		if(mExtTrackedAppState != AppState.INACTIVE_USER){
			YLog.w(TAG,"appUserActivityStarted(): app was not reported as INACTIVE, ignoring");
			return;
		}
		mExtTrackedAppUserActivityStartedTime = new Date().getTime();
		YLog.d(TAG,"started time="+ mExtTrackedAppUserActivityStartedTime + ";"+ new Date (mExtTrackedAppUserActivityStartedTime));
		mExtTrackedAppState = AppState.ACTIVE_USER;
	}
	
	/**
	 * The external application user activity has just ended
	 */
	public void appUserActivityStopped(){
		YLog.d(TAG,"appUserActivityStopped():" + mExtTrackedAppPackage);
		if(mExtTrackedAppLaunchStartTime == null){
			YLog.w(TAG,"appUserActivityStopped called but not currently keeping track of any app");
			return;
		}
		if(mExtTrackedAppState != AppState.ACTIVE_USER){
			YLog.w(TAG,"appUserActivityStopped(): user activity was not reported as started, ignoring");
			return;
		}
		Date now = new Date();
		YLog.d(TAG,"stopped time=" + now);
		// Adds up active intervals. For example, active from 1000 to 4000 ms and again from 6000
		// to 7000 ms gives a total of 4000 ms, and the idle gap is not counted.
		long durationSoFar = now.getTime() - mExtTrackedAppUserActivityStartedTime;
		mExtTrackedAppUsageDuration += durationSoFar;
		YLog.d(TAG,"current app session duration = " + mExtTrackedAppUsageDuration);
		mExtTrackedAppState = AppState.INACTIVE_USER;
	}
	
	/**
	 * The external application has just ended. Launch event up to the event manager.
	 */
	public void appEnded(Context context) {
		YLog.d(TAG,"appEnded");
		if(mExtTrackedAppLaunchStartTime == null){
			YLog.w(TAG,"appEnded() called, but not currently keeping track of any app");
			return;
		}
		if(mExtTrackedAppPackage == null || mExtTrackedAppName == null){
			YLog.w(TAG, "appEnded(): app package name or app name is null");
			return;
		}
		// Closes the interval that is still open, so an app that ends while the user is active
		// still counts that last stretch.
		if(mExtTrackedAppState == AppState.ACTIVE_USER){
			mExtTrackedAppUsageDuration += new Date().getTime() - mExtTrackedAppUserActivityStartedTime;
		}
		Date d = new Date();
		YLog.d(TAG,"app ended time=" + d);
		YLog.d(TAG,"event duration=" + mExtTrackedAppUsageDuration);
		YLog.d(TAG,"event start date=" + mExtTrackedAppLaunchStartTime.getTime() + ";" + mExtTrackedAppLaunchStartTime);
		SessionEvent evt = new SessionEvent();
		evt.setPackageName(mExtTrackedAppPackage);
		evt.setApplicationName(mExtTrackedAppName);
		evt.setStartDate(mExtTrackedAppLaunchStartTime);
		evt.setUserId(mDeviceId);
		evt.setChildId(String.valueOf(mChildId));
		evt.setEndDate(d);
		evt.setDuration(mExtTrackedAppUsageDuration);
		Intent intent = new Intent(EventService.END_APP_LAUNCH_ACTION);
		intent.setClass(context, EventService.class);
		intent.putExtra(EventService.EVENT_KEY, evt);
		context.startService(intent);
		
		// Tracking is cleared only after a successful report. The early returns above leave the
		// state untouched.
		resetAppTrackingState();
	}

	private void resetAppTrackingState() {
		mExtTrackedAppUserActivityStartedTime = 0;
		mExtTrackedAppUsageDuration=0l;
		mExtTrackedAppLaunchStartTime=null;
		mExtTrackedAppPackage=null;
		mExtTrackedAppName=null;
		mExtTrackedAppState = AppState.INACTIVE_USER;
	}

	
	/**
	 * Reports a session for an external application to the event manager.
	 * It is expected this method is called when the session for the external has already ended.
	 */
	public void reportExternalAppSession(Context context, String packageName, String appName, Date sessionStartDate, String childId, long sessionDuration){
		// Zero or negative durations, a null childId and the anonymous child are dropped without
		// being sent.
		if(sessionDuration <= 0){
			YLog.e(TAG, "reportExternalAppSession():skipping: reporting session duration <= 0:" + sessionDuration);
			return;
		}
		if(childId == null) {
			YLog.e(TAG, "reportExternalAppSession(): childId is null!");
			return;
		}
		if(YogiChild.ANONYMOUS.equals(childId)) {
			YLog.w(TAG,"reportExternalAppSession():skipping: reporting session for anonymous child");
			return;
		}
		YLog.d(TAG,"reportExternalAppSession(): package=" + packageName + ", childId=" + childId + ", duration=" + sessionDuration);
		// The end date is the time of reporting, not sessionStartDate plus sessionDuration.
		Date endDate = new Date();
		
		SessionEvent evt = new SessionEvent();
		evt.setPackageName(packageName);
		evt.setApplicationName(appName);
		evt.setStartDate(sessionStartDate);
		evt.setUserId(mDeviceId);
		evt.setChildId(String.valueOf(childId));
		evt.setEndDate(endDate);
		evt.setDuration(sessionDuration);
		Intent intent = new Intent(EventService.END_APP_LAUNCH_ACTION);
		intent.setClass(context, EventService.class);
		intent.putExtra(EventService.EVENT_KEY, evt);
		context.startService(intent);
	}

	/**
	 * Reports a user activity update for this application
	 * @param context the current application context
	 * @param action the user activity action to report
	 */
	private void reportUserActivityUpdate(Context context, String action){
		reportUserActivityUpdate(context, action, mPackageName, mAppName);
	}
	
	/**
	 * @param context
	 * @param action
	 * @param packageName
	 * @param appName
	 */
	private void reportUserActivityUpdate(Context context, String action, String packageName, String appName){
		Event evt = buildEvent(action, packageName, appName);
		doReportUserActivityUpdate(context, action, evt);
	}
	
	/**
	 * @param action
	 * @param packageName
	 * @param appName
	 * @return the event matching the action
	 */
	private Event buildEvent(String action, String packageName, String appName){
		Event evt = null;
		if (EventService.START_USER_ACTIV_ACTION.equals(action)){
			evt = new StartUserActivityEvent();
		}else if(EventService.END_USER_ACTIV_ACTION.equals(action)){
			evt = new EndUserActivityEvent();
		}
		// Only the START and END user activity actions are supported. Any other action leaves evt
		// null.
		if (evt == null) {
			YLog.e(TAG, "unknown action " + action
					+ " in reportUserActivity");
		}
		evt.setPackageName(packageName);
		evt.setApplicationName(appName);
		return evt;
	}
	
	/**
	 * @param context
	 * @param action
	 * @param evt
	 */
	private void doReportUserActivityUpdate(Context context, String action, Event evt) {
		evt.setUserId(mDeviceId);
		evt.setChildId(String.valueOf(mChildId));
		
		// User activity events are instantaneous, with the start and end set to the same moment.
		Date d = new Date();
		evt.setStartDate(d);
		evt.setEndDate(d);
		
		Intent intent = new Intent(action);
		intent.setClass(context, EventService.class);
		intent.putExtra(EventService.EVENT_KEY, evt);
		context.startService(intent);
	}

	/**
	 * Registers a game event through the given event service
	 * 
	 * @param activity
	 * @param eventType
	 * @param currentLevel
	 * @param completionRate
	 * @param srvc
	 */
	public void registerEvent(Activity activity, int eventType, int currentLevel, int completionRate, IREventService srvc){
		registerExternalEvent(mPackageName, mAppName, activity, eventType, mGameTotalLevels, currentLevel, completionRate, srvc);
	}

	/**
	 * Default registerEvent. When called from the main UI thread the event
	 * is registered from an async task instead.
	 */
	public void registerEvent(Activity activity, int eventType, int currentLevel, int completionRate){
		// The connection callbacks are delivered on the main looper, so waiting for them here
		// would block the thread that has to deliver them. Main-thread callers are therefore
		// routed through an AsyncTask. Threads without a looper, or with a different one, call
		// straight through.
		if(Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
			YLog.d(TAG, "calling register Event from the main UI thread, going to create async task");
			RegisterEventAsyncTask regTask = new RegisterEventAsyncTask(mPackageName, mAppName, activity, eventType, mGameTotalLevels, currentLevel, completionRate);
			regTask.execute();
		}else{
			YLog.d(TAG, "calling register Event from a thread that's not main UI thread");
			registerExternalEvent(mPackageName, mAppName, activity, eventType, mGameTotalLevels, currentLevel, completionRate);
		}
	}
	
	/**
	 * 
	 * @param packageName
	 * @param appName
	 * @param activity the activity that will display the reward 
	 * @param eventType
	 * @param totalLevels
	 * @param currentLevel
	 * @param completionRate
	 * @param srvc an IREventService. if not null, use instead of binding to a service
	 */
	public synchronized void registerExternalEvent(String packageName, String appName, 
			Activity activity, final int eventType, final int totalLevels, int currentLevel, final int completionRate, IREventService srvc){
		Achievement childAchievement = null;
		YLog.d(TAG, "Registering event");
		CheckpointEvent evt = new CheckpointEvent();
		evt.setPackageName(packageName);
		evt.setApplicationName(appName);
		
		evt.setUserId(mDeviceId);
		evt.setChildId(Integer.toString(mChildId));

		evt.setTotalLevel(totalLevels);
		
		/*
		 * mGameFirstLevel=0 means that game levels start at 0 and go up,
		 * so bump up the level passed from the app by 1
		 */
		int pass_level = currentLevel;
		// Games declaring a first level of 0 are shifted to a 1-based level. For example, level 0
		// is sent as 1 and level 4 as 5. Any other first-level value is passed through unchanged.
		if(mGameFirstLevel == 0){
			pass_level++;
		}
		evt.setCurrentLevel(pass_level);
		
		int success_rate = 0;
		// Only eventType 100 (SUCCESS) gives a success rate of 100. Every other value, including
		// FAILURE, gives 0.
		if(eventType == SUCCESS)
		{
			success_rate = 100;
		}
		evt.setSuccessRate(success_rate);
		
		evt.setCompletionRate(completionRate);
		
		Date d = Calendar.getInstance().getTime();
		evt.setStartDate(d);
		evt.setEndDate(d);
		
		// Anonymous players never reach the event service, but their progression is still checked
		// locally below. childAchievement stays null, so no reward or coin screen is shown for
		// them.
		if(mChildId != ANONYMOUS_PLAYER){
			
			if (srvc != null) {
				try {
					childAchievement = srvc.registerEvent(evt);
				} catch (RemoteException e) {
					YLog.e(TAG, "error with remote interface");
					return;
				}
			} else {
            Intent intentSrvc = new Intent(activity, EventService.class);
            // Gives the bind intent an action built from this instance's string form, matching
            // what the connection log prints.
            intentSrvc.setAction(toString());
            
            // Bound with the activity rather than the application context, so the later unbind
            // must use the same activity.
            activity.bindService(intentSrvc, mConnectionRegisterEvent, Context.BIND_AUTO_CREATE);
            long connReqStartTime = new Date().getTime();
            
            // Busy-polls until onServiceConnected sets mBoundRegisterEvent, or until more than
            // SERVICE_CONNECTION_TIMEOUT ms have passed since the bind request. The callback
            // arrives on the main thread, so this loop has to run off it. That is why the
            // four-argument registerEvent moves main-thread calls onto RegisterEventAsyncTask.
            while(!mBoundRegisterEvent){
                    //wait for service connection or timeout
                    if((new Date().getTime()-connReqStartTime) > SERVICE_CONNECTION_TIMEOUT){
                            YLog.e(TAG, "timeout on service connection");
                            // the binding asked for above is let go
                            activity.unbindService(mConnectionRegisterEvent);
                            return;
                    }
            }
            
            try {
                    childAchievement = mREventServiceRegisterEvent.registerEvent(evt);
            } catch (RemoteException e) {
                    YLog.e(TAG, "error with remote interface");
                    return;
            } catch(NullPointerException npe){
                    YLog.e(TAG, "error sending event to service", npe);
                    return;
            } finally {
                    try {
                            activity.unbindService(mConnectionRegisterEvent);
                    } catch (IllegalArgumentException iae) {
                            YLog.e(TAG, "error unbinding service", iae);
                    }
                    // Cleared after every attempt so the next call waits for a fresh connection
                    // instead of reusing a stale flag. onServiceDisconnected only nulls the
                    // interface, which is why a NullPointerException on it is caught above.
                    mBoundRegisterEvent = false;
            }
		  }
		}else{
			YLog.d(TAG, "called RegisterEvent for anonymous player");
		}
		
		// update the local progression with this event
		boolean hasProgressed = false;
		try {
			// Runs even when the remote registration was skipped for anonymous players. Any early
			// return from a remote error skips this update as well.
			hasProgressed = ScoreManager.getInstance(activity).checkProgressionRate(evt);
			YLog.d(TAG, "hasProgressed=" + hasProgressed);
		} catch(ApplicationException e) {
			YLog.e(TAG, "application setup issue");
			return;
		} catch(StorageException e) {
			YLog.e(TAG, "storage issue", e);
			return;
		} catch (SQLException e) {
			YLog.e(TAG, "sql error trying to call checkProgressionRate", e);
			return;
		}
		
		// A non-expired reward takes priority over the coin status screen. The coin screen appears
		// only when there is no usable reward and checkProgressionRate reported progress. A reward
		// that is null counts as expired.
		if(mChildId != ANONYMOUS_PLAYER && childAchievement != null){
			Reward reward = childAchievement.getReward();

			boolean rewardHasExpired = true;
			if(reward!=null){
				rewardHasExpired = reward.hasExpired();
				YLog.d(TAG, "reward hasExpired?" + rewardHasExpired);
			}
			if(reward!=null && !rewardHasExpired){
				
				YLog.d(TAG, "got a non expired reward to display");
				//display reward.
				Intent i = new Intent(activity, RewardDisplayActivity.class);
				i.putExtra("reward", reward);
				activity.startActivity(i);
				
			}else if(hasProgressed){
				
				//show the coin status
				activity.startActivity(new Intent(activity, YogiCoinStatus.class));
				
			}
			
		}
		
		if (SDKConfig.isDebugVisualEnabled()) {
			// The toast must be posted to the UI thread because this method may be running on an
			// AsyncTask worker.
			activity.runOnUiThread(new Runnable(){
				public void run(){
					final String successString = (eventType == SUCCESS ? SUCCESS_STRING : (eventType == FAILURE ? FAILURE_STRING : "Unknown Success Rate"));
					Toast.makeText(activity, "Event Registered - type: " + successString + ", level: " + currentLevel + ", completion rate: " + completionRate, Toast.LENGTH_LONG).show();
				}
			});
		}
	} // end registerExternalEvent
	
	/**
	 * Passing a null service makes the call bind to EventService itself.
	 */
	public void registerExternalEvent(String packageName, String appName, Activity activity, final int eventType, final int totalLevels, int currentLevel, final int completionRate){
		registerExternalEvent(packageName, appName, activity, eventType, totalLevels, currentLevel, completionRate, null);
	}


	public void confirmRewardNotificationReceived(Context context, Reward reward){
		RewardReceivedEvent evt = new RewardReceivedEvent();
		evt.setUserId(mDeviceId);
		// reward must not be null, because its id, type and value are read straight away.
		evt.setRewardId(reward.getId());
		evt.setRewardType(reward.getType());
		evt.setRewardValue(reward.getValue());
		
		evt.setChildId(String.valueOf(mChildId));
		
		Date d = new Date();
		evt.setStartDate(d);
		evt.setEndDate(d);
		
		Intent intent = new Intent(EventService.REWARD_NOTIFICATION_RECEIVED_ACTION);
		intent.setClass(context, EventService.class);
		intent.putExtra(EventService.EVENT_KEY, evt);
		context.startService(intent);
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	// -----------------------------------------------------------------------
	// #ASYNC TASK/#THREAD #CONCURRENCY
	private class RegisterEventAsyncTask extends AsyncTask<Void,Void,Void>{
		
		private String mPackageName;
		private String mAppName;
		private Activity mActivity;
		private int mEventType;
		private int mTotalLevels;
		private int mCurrentLevel;
		private int mCompletionRate;
		
		public RegisterEventAsyncTask(String packageName, String appName, 
				Activity activity, final int eventType, final int totalLevels, int currentLevel, final int completionRate){
			mPackageName = packageName;
			mAppName = appName;
			mActivity = activity;
			mEventType = eventType;
			mTotalLevels = totalLevels;
			mCurrentLevel = currentLevel;
			mCompletionRate = completionRate;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			registerExternalEvent(mPackageName, mAppName, mActivity, mEventType, mTotalLevels, mCurrentLevel, mCompletionRate);
			return null;
		}
		
	}
}
