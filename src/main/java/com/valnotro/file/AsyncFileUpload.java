/*
 * Collects form fields and content URIs. doUploadFile then runs an AsyncTask that reads each URI
 * fully into memory, builds one multipart entity with the file parts first and the text parts
 * after, and posts it with the SDK's User-Agent. The task yields true only for HTTP 200;
 * onPostExecute then calls the activity's uploadComplete on the UI thread, and failures are only
 * logged. All parts must be added before doUploadFile, because the task reads the lists from a
 * background thread.
 */
package com.valnotro.file;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the pictures chosen on the registration page, with the form fields that go with them,
 * as one multipart form posted off the main thread. Once the server took them, the activity's
 * uploadComplete() runs on the UI thread.
 */
public class AsyncFileUpload {

	private static final String TAG = "AsyncFileUpload";

	private final YogiUserRegActivity mActivity;
	private final String mUrl;
	/**
	 * Each entry is {name, value}, sent as a UTF-8 text/plain part.
	 */
	private final List<String[]> mParts = new ArrayList<String[]>();
	/**
	 * Each entry is {part name, Uri, ContentResolver}, cast back in that order in doInBackground.
	 */
	private final List<Object[]> mFileParts = new ArrayList<Object[]>();

	public AsyncFileUpload(YogiUserRegActivity activity, String url) {
		mActivity = activity;
		mUrl = url;
	}

	public void addFilePart(String name, Uri fileUri, ContentResolver resolver) {
		mFileParts.add(new Object[] { name, fileUri, resolver });
	}

	public void addPart(String name, String value) {
		mParts.add(new String[] { name, value });
	}

	public void doUploadFile() {
		new UploadTask().execute();
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				MultipartEntityBuilder form = MultipartEntityBuilder.create();
				for (Object[] file : mFileParts) {
					Uri uri = (Uri) file[1];
					byte[] content = read(((ContentResolver) file[2]).openInputStream(uri));
					// The URI's last path segment becomes the part's file name, and the bytes are
					// sent as application/octet-stream.
					form.addBinaryBody((String) file[0], content, ContentType.DEFAULT_BINARY, uri.getLastPathSegment());
				}
				for (String[] part : mParts) {
					form.addTextBody(part[0], part[1], ContentType.create("text/plain", "UTF-8"));
				}
				HttpPost post = new HttpPost(mUrl);
				post.addHeader("User-Agent", WebUtils.getUserAgent(mActivity));
				post.setEntity(form.build());
				HttpResponse resp = client.execute(post);
				// The body is read before the status check so it can be logged whatever the
				// outcome.
				String response = EntityUtils.toString(resp.getEntity());
				YLog.d(TAG, "upload answer " + resp.getStatusLine() + ": " + response);
				return resp.getStatusLine().getStatusCode() == 200;
			} catch (IOException e) {
				YLog.e(TAG, "unable to upload files", e);
				return false;
			} finally {
				// Shutting down the connection manager releases the client's connections on
				// success and on failure alike.
				client.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			if (uploaded) {
				mActivity.uploadComplete();
			}
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and closes it even when a read fails. A null
	 * stream, which openInputStream can return, becomes an IOException, so the whole upload fails
	 * rather than sending a part without content.
	 */
	private static byte[] read(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("file can't be opened");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
