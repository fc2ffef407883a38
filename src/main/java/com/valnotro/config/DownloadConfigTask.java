/*
 * Runs YogiConfig.refreshConfig off the UI thread. Only when that call reports that a different
 * server config was stored does it ask ScoreManager to refresh scores. A connection timeout is
 * logged, a missing network raises a notification through the activity, and the other caught
 * failures end the work quietly. onPostExecute cancels the finished task.
 */
package com.valnotro.config;

import android.app.Activity;
import android.os.AsyncTask;

import com.valnotro.event.ScoreManager;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.Notifier;
import com.valnotro.util.YLog;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Refreshes the YogiConfig from the server in the background and refreshes scores when the config changed.
 */
public class DownloadConfigTask extends AsyncTask<Void, Integer, Long> {
	
	private static final String TAG = "DownloadConfigTask";
	
	YogiConfig mConfigInstance = null;
	Activity mActivity = null;

	public DownloadConfigTask(Activity activity) throws StorageException, ApplicationException {
		// Getting the singleton here means a failure to build the config is thrown from this
		// constructor, before the task is started.
		mConfigInstance = YogiConfig.getInstance(activity.getApplicationContext());
		mActivity = activity;
	}
	
	@Override
	protected Long doInBackground(Void... urls) {
		try {
			boolean serverConfigIsDifferent = mConfigInstance.refreshConfig();
			if (serverConfigIsDifferent){
				ScoreManager.getInstance(mActivity.getApplicationContext()).refreshScores(false);
			}
		} catch (ConnectTimeoutException e){
			YLog.e(TAG, "connection timeout getting config", e);
		} catch (NetworkUnavailableException e) {
			Notifier.sendNetworkNeededNotification(mActivity);
		} catch (SystemException e){
		} catch (StorageException e) {	
		} catch (ApplicationException applicationException) {
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		cancel(true);
	}
}
