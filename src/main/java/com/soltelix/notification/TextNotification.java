/*
 * Shows a notification as an alert dialog with a title, a message, an OK button that opens a URI
 * and a cancel button. show() checks the shown record first and writes it before building the
 * dialog, so each id is shown at most once across runs. Accepting the dialog and showing it are
 * both logged as analytics events that include the id.
 */
package com.soltelix.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TextNotification extends Notification {

	private String mId;
	private String mTitle;
	private String mDescription;
	private String mOkButtonText;
	private String mCancelButtonText;
	private Uri mUri;

	public TextNotification(String id, JSONObject data) {
		mId = id;
		// The first missing key leaves that field and all later ones null; for example, a missing
		// "ok_button" also leaves the cancel text null.
		try {
			mTitle = data.getString("title");
			mDescription = data.getString("text");
			JSONObject okButton = data.getJSONObject("ok_button");
			mUri = Uri.parse(okButton.getString("action"));
			mOkButtonText = okButton.getString("text");
			mCancelButtonText = data.getJSONObject("cancel_button").getString("text");
		} catch (JSONException e) {
		}
	}
	
	@Override
	public String toString() {
		return "Notification | Id:"+mId+" Title:"+mTitle+" Description:"+mDescription+" Uri:"+mUri+" OkText:"+mOkButtonText+" CancelText:"+mCancelButtonText;
	}

	@Override
	public void show(final Context context) {
		if (!isNotificationAlreadyShown(context, getId())) {
			// The record is written before display, so the dialog is not shown again even if it is
			// dismissed without a choice.
			markNotificationAsShown(context);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			alert.setTitle(mTitle);
			alert.setMessage(mDescription);

			alert.setPositiveButton(mOkButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FlurryAgent.onEvent("Notification #"+mId+" was accepted");
					context.startActivity(new Intent(Intent.ACTION_VIEW, mUri));
				}
			});

			// A null listener means cancel just dismisses the dialog, with no event logged.
			alert.setNegativeButton(mCancelButtonText, null);

			AlertDialog dialog = alert.create();
			dialog.show();
			FlurryAgent.onEvent("Notification #"+mId+" was shown");
		}
	}

	@Override
	public String getType() {
		return "text";
	}

	@Override
	public String getId() {
		return mId;
	}
}
