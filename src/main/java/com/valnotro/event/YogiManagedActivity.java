/*
 * Base activity that reports session start and end to the ValnoTro singleton on resume and pause,
 * and holds a binding to EventService from onStart to onStop. The connection callbacks set
 * mREventService and mBound, and registerEvent passes that remote interface to ValnoTro, dropping
 * the event with a log line when no connection is up.
 */
package com.valnotro.event;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.valnotro.config.YogiChild;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.YLog;

public class YogiManagedActivity extends Activity {
	public IREventService mREventService;
	boolean mBound=false;
	private final String TAG = "YogiManagedActivity";
	/**
	 * Subclasses must change this before onResume runs for the change to affect the first session
	 * report.
	 */
	public boolean mTrackSessions=true; // by default the session will be tracked
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mTrackSessions){
			ValnoTro.getInstance(this).startUserActivity(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mTrackSessions){
			ValnoTro.getInstance(this).endUserActivity(this);
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the eventService
		Intent intent = new Intent(this, EventService.class);
		// Using this instance's string as the action makes its bind intent differ from those of
		// other instances, since intents compare equal by action among other things.
		intent.setAction(toString());
		
		// Binding is asynchronous: mBound stays false until onServiceConnected runs, so a
		// registerEvent call made right after onStart is dropped.
		bindService(intent, mConnection,Context.BIND_AUTO_CREATE);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		YLog.d(TAG,"unbinding from service:"+this.toString());
		// Unbind from the service
		unbindService(mConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * proxy for ValnoTro.getInstance(this).registerEvent()
	 * @param successRate
	 * @param currentLevel
	 * @param completionRate
	 */
	public void registerEvent(int successRate,int currentLevel,int completionRate){
		// mBound is reset when the service drops, until it is connected again.
		if (mBound){
			ValnoTro.getInstance(this).registerEvent(this,successRate, currentLevel, completionRate,mREventService);
		}else{
			YLog.e(TAG,"service not bound yet, can't register event");
		}
	}
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in the IREventService proxy; calls on it go to the service.
			mREventService = IREventService.Stub.asInterface(service);
			YLog.d(TAG,"connected to service:"+YogiManagedActivity.this.toString() + "connection: "+this.toString());
			mBound = true;
		}
		public void onServiceDisconnected(ComponentName className) {
			YLog.e(TAG,"Service has unexpectedly disconnected:"+this.toString());
			mREventService = null;
			mBound = false;
		}
	};
	
	/** 
	 * proxy for ValnoTro.getSelectedChild()
	 * @throws StorageException 
	 * @throws SystemException 
	 */
	public YogiChild getSelectedChild() throws StorageException, SystemException{
		return ValnoTro.getInstance(this).getSelectedChild(this);		
	}
}
