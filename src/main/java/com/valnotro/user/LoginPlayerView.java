/*
 * Image button that starts PlayerSelectionActivity for a result, tagged with this button's name as
 * its origin. The result goes to the activity passed to setActivity, or else to the view's context
 * cast to Activity.
 */
package com.valnotro.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class LoginPlayerView extends ImageButton {

	public static final String BUTTON_NAME = "YogiPlayerSelectionButton";
	/**
	 * The request code that the receiving activity's onActivityResult sees for this selection.
	 */
	public static final int INTENT_LOGIN_PLAYER = 2;
	
	private Activity mActivity = null;
	
	public LoginPlayerView(Context context, AttributeSet attrs) {
		super(context,attrs);
		setOnClickListener(defaultListener);
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	private OnClickListener defaultListener = new OnClickListener() {
		public void onClick(View v) {
			Context ctx = getContext();
			Intent i = new Intent(ctx, PlayerSelectionActivity.class);
			Activity act = mActivity == null ? (Activity) ctx : mActivity;
			i.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, BUTTON_NAME);
			act.startActivityForResult(i, INTENT_LOGIN_PLAYER);
		}
	};
	
	/**
	 * Sets the activity that starts the player selection.
	 * When not set, the view's context is used as the activity.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

}
