/*
 * Records microphone audio into one fixed 3GP file on external storage and uploads that file, with
 * reward details, to the web service. setupRecorder configures a MediaRecorder, startRecording
 * prepares and starts it, and stopRecording stops, resets and releases it, then nulls the field so
 * the next start builds a fresh recorder. The output path is the shared state: each recording
 * overwrites the same file, a failed stop deletes it, and uploadRecording later reads whatever
 * file is there from a background AsyncTask.
 */
package com.valnotro.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import com.valnotro.util.Constants;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Records audio from the microphone to a temporary file and uploads it
 * 
 */
public class YogiMediaRecorder {

	private static final String LOG_TAG = "YogiMediaRecorder";
	private MediaRecorder mRecorder = null;
	private Context mCtx = null;
	/**
	 * A single fixed path, so a new recording replaces the previous one and an upload sends only
	 * the latest file.
	 */
	private String mTempOutputFile = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + YogiStorage.YOGI_URI + File.separator + "tmp-yogirecording.3gp";

	private static final String REWARD_UPLOAD_WS_VERSION = "1.0";

	public YogiMediaRecorder(Context ctx) {
		setupRecorder();
		// The application context is stored, and it outlives any activity that was passed in.
		mCtx = ctx.getApplicationContext();
	}

	private void setupRecorder() {

		YLog.d(LOG_TAG, "Setting up recorder");

		// A recorder is only created when none exists; after stopRecording nulls the field, this
		// builds a new one.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}

		// MediaRecorder accepts source, then format, then encoder, each only in certain states; on
		// an already configured recorder a setter throws IllegalStateException, which is logged
		// and skipped so the remaining steps still run.
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		} catch (IllegalStateException e) {
			YLog.d(LOG_TAG, "Failed to set audio source, may already be set");
		}

		try {
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		} catch (IllegalStateException e) {
			YLog.d(LOG_TAG, "Failed to set audio format, may already be set");
		}

		try {
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} catch (IllegalStateException e) {
			YLog.d(LOG_TAG, "Failed to set audio encoder, may already be set");
		}

		// Set after the format, as MediaRecorder requires, and set on every call so the recorder
		// always writes to the shared temp file.
		mRecorder.setOutputFile(mTempOutputFile);
	}

	public void startRecording() {
		YLog.d(LOG_TAG, "Entering startRecording");

		if (!DeviceUtils.hasMicrophone(mCtx)) {
			YLog.d(LOG_TAG, "this device does not have a microphone");
			return;
		}

		// Reconfigures the recorder, or builds a new one if a previous stopRecording released it
		// and left the field null.
		setupRecorder();

		try {
			// prepare must succeed before start; a failure in either goes to stopRecording.
			mRecorder.prepare();
			mRecorder.start();
			YLog.d(LOG_TAG, "Started recorder");
		} catch (IllegalStateException e) {
			YLog.d(LOG_TAG, "Failed to prepare recorder (State)");
			e.printStackTrace();
			// nothing records: the recorder is let go and no recording is left to upload
			stopRecording();
		} catch (IOException e) {
			YLog.d(LOG_TAG, "Failed to prepare recorder");
			e.printStackTrace();
			stopRecording();
		} catch (Exception e) {
			YLog.e(LOG_TAG, "error starting or preparing media recorder", e);
			stopRecording();
		}
	}

	public void stopRecording() {
		YLog.d(LOG_TAG, "Entering stopRecording");

		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// not started, or stopped right after the start: there is no recording
				YLog.e(LOG_TAG, "error stopping media recorder", e);
				// With the file gone, the upload task finds nothing and returns without sending.
				new File(mTempOutputFile).delete();
			}
			// reset then release frees the native recorder; nulling the field makes setupRecorder
			// create a new one next time.
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void uploadRecording(String childId, String coreSkillId, String rewardType,
			String rewardValue, String name_dev) {
		// Returns at once; the five values reach doInBackground as params[0] to params[4] in this
		// order, and the file is read when the task runs, not when this is called.
		new UploadRecordingTask().execute(childId, coreSkillId, rewardType, rewardValue, name_dev);
	}

	private class UploadRecordingTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);
			HttpPost httppost = null;
			try {
				// The version goes in as a URL-encoded query parameter; an IOException here,
				// including one from addExtraInfo, ends the task before any request is built.
				String url = SDKConfig.getWSServerUrl() + "/developer_access/reward_upload.php?" + Constants.URL_PARAM_WS_VERSION + "="
						+ URLEncoder.encode(REWARD_UPLOAD_WS_VERSION, "UTF8");
				url = WebUtils.addExtraInfo(mCtx, url);

				httppost = new HttpPost(url);
			} catch (IOException e) {
				YLog.e(LOG_TAG, "error with url in uploadRecordingTask");
				return null;
			}

			File file = new File(mTempOutputFile);
			// A missing file, such as one deleted after a failed stop, ends the task with nothing
			// sent.
			if (!file.exists()) {
				YLog.e(LOG_TAG, "no recording to upload");
				return null;
			}

			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file, "binary/octet-stream");
			mpEntity.addPart("userfile", cbFile);

			try {
				// Each text part is added in its own try, so a part that fails to encode is logged
				// and left out while the rest of the form is still sent.
				mpEntity.addPart("childId", new StringBody(params[0]));
			} catch (UnsupportedEncodingException e1) {
				YLog.d(LOG_TAG, "Failed to add childid");
				e1.printStackTrace();
			}

			try {
				mpEntity.addPart("coreSkill", new StringBody(params[1]));
			} catch (UnsupportedEncodingException e1) {
				YLog.d(LOG_TAG, "Failed to add coreskill");
				e1.printStackTrace();
			}

			try {
				mpEntity.addPart("rewardType", new StringBody(params[2]));
			} catch (UnsupportedEncodingException e1) {
				YLog.d(LOG_TAG, "Failed to add reward type");
				e1.printStackTrace();
			}

			try {
				mpEntity.addPart("rewardValue", new StringBody(params[3]));
			} catch (UnsupportedEncodingException e1) {
				YLog.d(LOG_TAG, "Failed to add reward value");
				e1.printStackTrace();
			}

			try {
				mpEntity.addPart("name_dev", new StringBody(params[4]));
			} catch (UnsupportedEncodingException e1) {
				YLog.d(LOG_TAG, "Failed to add name_dev");
				e1.printStackTrace();
			}
			httppost.setEntity(mpEntity);
			YLog.d(LOG_TAG, "Uploading file: " + httppost.getRequestLine());

			try {
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();

				YLog.d(LOG_TAG, "Response: " + response.getStatusLine());
				// The response body is only printed; the task returns null either way and passes
				// no result back to the caller.
				if (resEntity != null) {
					System.out.println(EntityUtils.toString(resEntity));
				}

				if (resEntity != null) {
					resEntity.consumeContent();
				}
			} catch (ClientProtocolException e) {
				YLog.d(LOG_TAG, "Failed to upload file");
				e.printStackTrace();
			} catch (IOException e) {
				YLog.d(LOG_TAG, "Failed to upload file");
				e.printStackTrace();
			}

			httpclient.getConnectionManager().shutdown();

			return null;
		}
	}

}
