/*
 * Builds its layout in code and walks the user through Record, Stop and Send by enabling one
 * button at a time, so each recorder call follows the one before it. Without a microphone all
 * three buttons stay disabled, and no recorder or click listener is created. Send uploads the
 * recording under the child id, with the device id from ValnoTro, and then closes the screen.
 */
package com.valnotro.media;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.DeviceUtils;

/**
 * Screen where a parent records a voice message for a child (int extra "childid") and sends it:
 * Record, Stop, then Send uploads the recording for that child.
 */
public class MessageRecorder extends Activity {

	private static final String MESSAGE_REWARD_TYPE = "message";

	private YogiMediaRecorder mRecorder;
	private int mChildId;
	private TextView mStatusView;
	private Button mRecordButton;
	private Button mStopButton;
	private Button mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra falls back to ValnoTro.ANONYMOUS_PLAYER.
		mChildId = getIntent().getIntExtra("childid", ValnoTro.ANONYMOUS_PLAYER);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		mStatusView = new TextView(this);
		mRecordButton = new Button(this);
		mRecordButton.setText("Record");
		mStopButton = new Button(this);
		mStopButton.setText("Stop");
		mSendButton = new Button(this);
		mSendButton.setText("Send");
		layout.addView(mStatusView);
		layout.addView(mRecordButton);
		layout.addView(mStopButton);
		layout.addView(mSendButton);
		setContentView(layout);

		// Stop and Send start disabled, so Record is the only possible first step.
		mStopButton.setEnabled(false);
		mSendButton.setEnabled(false);
		if (!DeviceUtils.hasMicrophone(this)) {
			mStatusView.setText("This device has no microphone");
			mRecordButton.setEnabled(false);
			return;
		}
		mStatusView.setText("Record a message");
		mRecorder = new YogiMediaRecorder(this);

		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRecorder.startRecording();
				mStatusView.setText("Recording...");
				mRecordButton.setEnabled(false);
				mStopButton.setEnabled(true);
			}
		});
		mStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRecorder.stopRecording();
				mStatusView.setText("Message recorded");
				mStopButton.setEnabled(false);
				mSendButton.setEnabled(true);
			}
		});
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String deviceId = ValnoTro.getInstance(MessageRecorder.this).getDeviceId();
				// The int child id is sent as text, and the type is "message"; empty strings are
				// passed for the two other text arguments.
				mRecorder.uploadRecording(String.valueOf(mChildId), "", MESSAGE_REWARD_TYPE, "", deviceId);
				// The screen closes as soon as uploadRecording returns.
				finish();
			}
		});
	}
}
