/*
 * Shows a full-screen list of up to six player entries and returns the tapped player's id as the
 * activity result. The entries come from the shared config, with an optional guest entry placed
 * first. onCreate loads the local config and may show an error dialog, launch device registration
 * or start a background config download. It then picks a density bucket and builds the layout in
 * setupUI, which places the entries through addPlayerFlipperViews. When registration returns,
 * onActivityResult removes the entries by their fixed ids, reloads the list and adds them again. A
 * prompt sound plays on start while mShouldPlaySound is true; onPause saves that flag to shared
 * preferences and onCreate reads it back.
 */
package com.valnotro.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotro.config.DownloadConfigTask;
import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.util.AppUtils;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.StringUtils;
import com.valnotro.util.UserUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiColor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen that lets the user pick which player is playing.
 */
public class PlayerSelectionActivity extends Activity {
	private final String TAG = "PlayerSelectionActivity";

	/**
	 * Name of the private SharedPreferences file that keeps the sound flag between launches.
	 */
	public static final String PLAYER_SELECTION_USER_SETTINGS_FILENAME = "playerSelectionUserSettings";
	/**
	 * Key under which mShouldPlaySound is stored in that preferences file.
	 */
	public static final String SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY = "mShouldPlaySound";
	/**
	 * Joined with the density bucket and ".png" to form the back button asset name, for example
	 * "back_button_hdpi.png".
	 */
	private static final String BACK_BUTTON_IMAGE_NAME_PREFIX = "back_button_";

	private static final String TAP_YOUR_NAME = "TAP YOUR NAME";
	/**
	 * Asset file that onStart plays through playSelectPlayerSoundIfAppropriate.
	 */
	public static final String SELECT_PLAYER_SOUND = "press_name_to_start.mp3";
	// defaults

	private static final int DEFAULT_FLIPPER_WIDTH = 220;
	/**
	 * Entry sizes in unscaled units; they are multiplied by mUnitScale before use, so at hdpi
	 * 220x70 becomes 330x105 pixels.
	 */
	private static final int DEFAULT_FLIPPER_HEIGHT = 70;

	/**
	 * Side of the square back button before scaling by mUnitScale.
	 */
	private static final int DEFAULT_BUTTON_SIZE = 40;

	/**
	 * Cap on the list size, which also matches the six slots of the position tables and view ids;
	 * when a guest is added, only five configured children fit.
	 */
	private static final int MAX_NUM_PLAYERS = 6;

	/**
	 * Id of the root layout, so onActivityResult can find it again with findViewById.
	 */
	private final int mBackgroundViewId = 1001;

	// have to predetermine view ids, so we can recreate the view after
	// launching another activity and it's view as the activity gets busy
	private final int[] mPlayerFlipperViewIds = new int[] { 2001, 2002, 2003,
			2004, 2005, 2006 };

	/**
	 * True when the prompt sound should play on the next start; set false once playback begins or
	 * while registration is pending.
	 */
	private boolean mShouldPlaySound = true;

	private YogiConfig mYogiConfig;

	public static YogiChild[] mChildrenImages;

	/**
	 * Entries in display order, rebuilt in place by loadPlayerList.
	 */
	private List<YogiChild> mPlayerList;

	// intent that client can pass in with a "true" to this key to add guest
	// player to the list
	public static final String ADD_GUEST_PLAYER_INTENT_KEY = "GuestPlayer";
	/**
	 * Read from the intent in onCreate, defaulting to true when the extra is absent.
	 */
	private boolean mAddGuestPlayer;
	public static final String REQUIRES_USER_REGISTRATION_INTENT_KEY = "requiresUserRegistrationKey";

	/**
	 * Dialog ids handled by onCreateDialog.
	 */
	private static final int DIALOG_ID_SDCARD_NOT_WRITABLE = 2;

	private static final int DIALOG_ID_NETWORK_NEEDED = 3;
	/**
	 * Milliseconds onCreate blocks the UI thread after starting the config download.
	 */
	private static final long TIME_WAITING_FOR_CONFIG = 100;

	/**
	 * Own subclass so the back button has a distinct type.
	 */
	public static class PlayerSelectionBackButton extends ImageButton {

		public PlayerSelectionBackButton(Context context) {
			super(context);
		}
	}

	private MediaPlayer mMediaPlayer;
	/**
	 * Effective density divided by 160, for example 1.5 at hdpi and 2.0 at xhdpi; every pixel size
	 * here is scaled by it.
	 */
	private float mUnitScale;
	private int mEffectiveDensity;
	/**
	 * Bucket name such as "hdpi", used to pick density-specific image assets.
	 */
	private String mDensityExtension;
	/**
	 * Pixel sizes derived in onCreate from 5 and 10 times mUnitScale.
	 */
	private int mBorderWidth;
	private int mBoxMargin;
	private PlayerSelectionBackButton mBackButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		YLog.d(TAG, "onCreate()");
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		// The guest entry is on unless the caller passes false.
		mAddGuestPlayer = getIntent().getBooleanExtra(
				ADD_GUEST_PLAYER_INTENT_KEY, true);
		boolean askedToRegister = false;
		try {
			mYogiConfig = YogiConfig.getInstance(this.getApplicationContext());
			try {
				// A failed local refresh is only logged, and the screen continues with whatever
				// the config already holds.
				mYogiConfig.refreshFromLocalConfig();
			} catch (SystemException sye) {
				YLog.e(TAG, "error loading local config", sye);
			}
		}

		catch (StorageException e) {
			YLog.e(TAG, "issue with external storage, failed to load config");
			Notifier.sendSDCardUnavailableNotification(this);
			// Config load failures end the screen at once with ANONYMOUS_USER_RESULT, before any
			// UI is built.
			setResult(ANONYMOUS_USER_RESULT);
			finish();
			return;
		} catch (ApplicationException e) {
			YLog.e(TAG, "application setup error, failed to load config");
			Notifier.sendApplicationSetupIssueNotification(this);
			setResult(ANONYMOUS_USER_RESULT);
			finish();
			return;
		}

		SharedPreferences settings = this.getSharedPreferences(
				PLAYER_SELECTION_USER_SETTINGS_FILENAME, MODE_PRIVATE);
		// Restores the flag that onPause saved, defaulting to true on first use.
		mShouldPlaySound = settings.getBoolean(
				SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY, true);

		// The storage, network and registration checks run only on a fresh start; a recreated
		// activity goes straight to loading the list.
		if (savedInstanceState == null) {
			if (DeviceUtils.hasUnwritableSDCard()) {
				YLog.e(TAG, "has sd card but can't write on it");
				mShouldPlaySound = false;
				// Returning here skips setupUI, so only the error dialog is shown.
				showDialog(DIALOG_ID_SDCARD_NOT_WRITABLE);
				return;
			}

			boolean requiresUserRegistration = getIntent().getBooleanExtra(
					REQUIRES_USER_REGISTRATION_INTENT_KEY, false);
			YLog.d(TAG, REQUIRES_USER_REGISTRATION_INTENT_KEY + "="
					+ requiresUserRegistration);
			// Without a guest entry the user can only play as a registered child, so registration
			// is forced.
			if (!mAddGuestPlayer) {
				requiresUserRegistration = true;
			}
			if (NetworkUtils.isOnline(this)) {
				try {
					SecurityConfig securityConfig = SecurityConfig
							.getInstance(this);
					if (!securityConfig.hasAccessInfo()) {
						YLog.d(TAG,
								"can't find access token info, asking to register device");
						// Registration starts when it is required or when the user has not turned
						// off the registration prompt.
						if (requiresUserRegistration
								|| !UserUtils
										.isUserRegistrationOnPlayDisabled(this)) {

							// make sure sound doesn't play, because we're
							// launching the registration activity and it will
							// be
							// confusing for the user
							mShouldPlaySound = false;
							registerDevice();
							// Keeps an empty list from finishing the screen below;
							// onActivityResult reloads the list when registration returns.
							askedToRegister = true;
						} else {
							YLog.d(TAG,
									"user has selected to not be asked to register again and registration is not required, skipping reg");
						}
					} else {
						// download config in background in UI thread
						try {
							new DownloadConfigTask(this).execute();
							// The sleep runs on the UI thread, and loadPlayerList below reads
							// whatever the config holds once it ends.
							Thread.sleep(TIME_WAITING_FOR_CONFIG);
						} catch (Exception e) {
							YLog.e(TAG, "unable to download config in background", e);
						}
					}
				} catch (ApplicationException e) {
					YLog.e(TAG, "application error getting security config", e);
					finish();
					return;
				} catch (StorageException se) {
					// means user probably just hasn't registered with this
					// app yet.
				} catch (IOException e) {
					YLog.e(TAG, "error getting access info:", e);
					finish();
					return;
				}
			} else {
				// not online
				if (mYogiConfig.isEmpty()) {
					// no guest player since there's no info at all saved
					// don't show this dialog if we're going to add a guest
					// player since
					// that's what would actually happen.
					YLog.d(TAG,
							"not online and no local config, only guest play allowed");
					// Offline with an empty config and no guest leaves nothing to pick, so the
					// dialog is shown and the UI is never built.
					if (!mAddGuestPlayer) {
						showDialog(DIALOG_ID_NETWORK_NEEDED);
						setResult(Activity.RESULT_CANCELED);
						return;
					}
				}
			}

		}
		loadPlayerList();
		// when registration was started, the list is reloaded once it returns
		if (!askedToRegister
				&& (mPlayerList == null || mPlayerList.isEmpty())) {
			// An empty list without a pending registration means there is no one to select, so the
			// screen closes as cancelled.
			YLog.w(TAG,
					"list of children we got from config is empty, shouldn't happen except in unusual cases like auth error");
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			// With registration pending and an empty list, setupUI still runs;
			// addPlayerFlipperViews just adds no entries.
			DisplayMetrics dm = DeviceUtils.getDisplayMetrics(this);
			Configuration config = getResources().getConfiguration();
			int screenLayout = config.screenLayout;

			// The first matching branch wins, on either the exact dpi or the screen-size bits. For
			// example, a 480 dpi phone with a normal screen lands in mdpi with a scale of 1.0. If
			// nothing matches, the raw dpi is kept with the xhdpi assets.
			mEffectiveDensity = dm.densityDpi;
			mDensityExtension = "xhdpi";
			if ((dm.densityDpi == DisplayMetrics.DENSITY_XHIGH) || ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
				mDensityExtension = "xhdpi";
				mEffectiveDensity = DisplayMetrics.DENSITY_XHIGH;
			} else if ((dm.densityDpi == DisplayMetrics.DENSITY_HIGH)
					|| ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
				mDensityExtension = "hdpi";
				mEffectiveDensity = DisplayMetrics.DENSITY_HIGH;
			} else if ((dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
					|| ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
				mDensityExtension = "mdpi";
				mEffectiveDensity = DisplayMetrics.DENSITY_MEDIUM;
			} else if ((dm.densityDpi == DisplayMetrics.DENSITY_LOW)
					|| ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
				mDensityExtension = "ldpi";
				mEffectiveDensity = DisplayMetrics.DENSITY_LOW;
			}
			mUnitScale = mEffectiveDensity / 160f;

			mBoxMargin = 10;
			mBorderWidth = 5;
			// Compound assignment truncates to int: at hdpi the margin is 10*1.5=15 and the border
			// is 5*1.5=7.5, stored as 7.
			mBoxMargin *= mUnitScale;
			mBorderWidth *= mUnitScale;
			setupUI();
		}
	}

	/**
	 * Clears and refills the same list: guest first when enabled, then configured children in
	 * config order until six entries in all. For example, a guest plus eight children yields the
	 * guest and the first five children.
	 */
	private void loadPlayerList() {
		if (mPlayerList == null) {
			mPlayerList = new ArrayList<YogiChild>();
		} else {
			mPlayerList.clear();
		}

		if (mAddGuestPlayer) {
			mPlayerList.add(YogiChild.getAnonymousPlayer());
		}
		int maxNumPlayers = MAX_NUM_PLAYERS;
		if (mAddGuestPlayer) {
			maxNumPlayers--;
		}
		List<YogiChild> children = mYogiConfig.getChildren();
		if (children != null) {
			Iterator<YogiChild> itr = children.iterator();
			int k = 0;
			while (itr.hasNext() && k < maxNumPlayers) {
				YogiChild child = itr.next();
				mPlayerList.add(child);
				k++;
			}
		}
	}

	/**
	 * Starts registration for a result, passing on the caller's origin extra, or
	 * LoginPlayerView.BUTTON_NAME when that extra is empty.
	 */
	public void registerDevice() {

		Intent intent = new Intent(this, YogiUserRegActivity.class);
		String origin = getIntent().getStringExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN);
		if (!StringUtils.isEmpty(origin)) {
			intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, origin);
		} else {
			intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, LoginPlayerView.BUTTON_NAME);
		}

		startActivityForResult(intent, INTENT_REGISTER_DEVICE);
	}

	public static final int INTENT_REGISTER_DEVICE = 1;
	public static final int ANONYMOUS_USER_RESULT = 4;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The entries are removed first and re-added at the end from whatever the list holds by
		// then, even when the screen is finishing.
		RelativeLayout rl = (RelativeLayout) findViewById(mBackgroundViewId);
		removePlayerFlipperViews(rl);
		// Only RESULT_OK for the registration request, or RESULT_CANCELED, reloads the list; any
		// other result code re-adds the current entries unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case INTENT_REGISTER_DEVICE:
				if (mYogiConfig.isEmpty() && !mAddGuestPlayer) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					loadPlayerList();
					mShouldPlaySound = true;
				}
				break;
			}
		} else {
			if (resultCode == Activity.RESULT_CANCELED) {
				// reload player list because we may have a logged in user now.
				if (mYogiConfig.isEmpty() && !mAddGuestPlayer) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					loadPlayerList();
					mShouldPlaySound = true;
				}
			}
		}
		addPlayerFlipperViews(rl);
	}

	@Override
	public void onBackPressed() {
		// Resetting the flag before leaving means onPause saves true, so the next launch plays the
		// prompt again.
		mShouldPlaySound = true;
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		playSelectPlayerSoundIfAppropriate();
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Saving here carries the flag across launches; commit writes synchronously before the
		// pause completes.
		SharedPreferences settings = getSharedPreferences(
				PLAYER_SELECTION_USER_SETTINGS_FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY,
				mShouldPlaySound);
		editor.commit();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Releases any player still preparing or playing, so no sound continues after the screen
		// is hidden.
		clearMediaPlayer();
		super.onStop();
	}

	private void clearMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Playback is asynchronous: the prepared callback starts the sound and clears the flag, so the
	 * prompt is not repeated on later starts until a selection or the back action sets it again.
	 * The completion callback releases the player.
	 */
	private void playSelectPlayerSoundIfAppropriate() {
		if (mShouldPlaySound && AppUtils.isSoundEnabled(this)) {
			try {
				mMediaPlayer = new MediaPlayer();
				AssetFileDescriptor afd = getAssets()
						.openFd(SELECT_PLAYER_SOUND);
				try {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed right after setDataSource, whether or not that call
					// succeeds.
					afd.close();
				}
				MediaPlayer.OnPreparedListener opl = new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mMediaPlayer.start();
						mShouldPlaySound = false;
					}

				};
				mMediaPlayer.setOnPreparedListener(opl);
				MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						clearMediaPlayer();
					}

				};
				mMediaPlayer.setOnCompletionListener(ocl);
				mMediaPlayer.prepareAsync();
			} catch (IOException e) {
				YLog.e(TAG, "error preparing Media player:" + e);
			}
		}
	}

	/**
	 * Builds the root layout from code: a transparent RelativeLayout, a white rounded box inset by
	 * mBoxMargin, and a turquoise box inset a further mBorderWidth, so a white ring of
	 * mBorderWidth shows around it. For example, an 800x480 frame with a margin of 15 and a border
	 * of 7 gives a 770x450 white box and a 756x436 turquoise box.
	 */
	private void setupUI() {
		// white on turquoise border background
		RelativeLayout rl = new RelativeLayout(this);
		rl.setId(mBackgroundViewId);
		LinearLayout.LayoutParams rlLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Alpha 0 keeps the root fully transparent over the translucent theme.
		rl.setBackgroundColor(Color.argb(0, 200, 200, 200));

		rl.setLayoutParams(rlLP);

		// Box Margins
		int backgroundHorizontalMargin = mBoxMargin;

		Rect outRect = new Rect();
		rl.getWindowVisibleDisplayFrame(outRect);

		int availableWidth = outRect.width();
		int availableHeight = outRect.height();

		// white background
		ImageView whiteBackground = new ImageView(this);
		RoundRectShape whiteRect = new RoundRectShape(new float[] { 10, 10, 10,
				10, 10, 10, 10, 10 }, null, null);
		ShapeDrawable whiteRectShape = new ShapeDrawable(whiteRect);
		whiteRectShape.getPaint().setColor(Color.WHITE);
		whiteBackground.setBackgroundDrawable(whiteRectShape);
		RelativeLayout.LayoutParams whiteBG_LP = new RelativeLayout.LayoutParams(
				(availableWidth - backgroundHorizontalMargin * 2),
				(availableHeight - backgroundHorizontalMargin * 2));
		whiteBG_LP.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		whiteBackground.setLayoutParams(whiteBG_LP);
		rl.addView(whiteBackground);

		// turquoise on white background
		ImageView turquoiseBackground = new ImageView(this);
		// Fixed id so the back button and the title can align to this box.
		int turquoiseViewId = 1000;
		turquoiseBackground.setId(turquoiseViewId);
		RoundRectShape turquoiseRect = new RoundRectShape(new float[] { 10, 10,
				10, 10, 10, 10, 10, 10 }, null, null);
		ShapeDrawable turquoiseRectShape = new ShapeDrawable(turquoiseRect);
		turquoiseRectShape.getPaint().setColor(YogiColor.YogiTurquoise);
		turquoiseBackground.setBackgroundDrawable(turquoiseRectShape);
		RelativeLayout.LayoutParams turquoiseBG_LP = new RelativeLayout.LayoutParams(
				(availableWidth - (mBorderWidth + backgroundHorizontalMargin)
						* 2),
				(availableHeight - (mBorderWidth + backgroundHorizontalMargin)
						* 2));
		turquoiseBG_LP.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		turquoiseBackground.setLayoutParams(turquoiseBG_LP);
		rl.addView(turquoiseBackground);

		// flippers
		addPlayerFlipperViews(rl);

		// back button
		String backImage = BACK_BUTTON_IMAGE_NAME_PREFIX + mDensityExtension
				+ ".png";
		mBackButton = new PlayerSelectionBackButton(this);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				mShouldPlaySound = true;
				finish();
			}
		});

		try {
			Drawable image = AppUtils.getAssetDrawable(this, backImage);
			mBackButton.setBackgroundDrawable(image);
		} catch (IOException e) {
			// When the density asset cannot be opened, a purple oval gradient replaces it.
			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, new int[] {
							Color.argb(248, 176, 147, 255),
							Color.argb(240, 94, 34, 255) });
			gradient.setShape(GradientDrawable.OVAL);

			mBackButton.setBackgroundDrawable(gradient);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (DEFAULT_BUTTON_SIZE * mUnitScale),
				(int) (DEFAULT_BUTTON_SIZE * mUnitScale));
		int viewid = turquoiseBackground.getId();
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, viewid);
		// Places the button inside the turquoise box, clear of its bottom-left corner.
		lp.leftMargin = (mBorderWidth * 2 + backgroundHorizontalMargin);
		lp.bottomMargin = (mBorderWidth * 2);
		mBackButton.setScaleType(ImageView.ScaleType.FIT_XY);
		mBackButton.setLayoutParams(lp);
		rl.addView(mBackButton);

		// tap your name text
		Typeface tf = Typeface.createFromAsset(getAssets(), "DuperOT-Bold.otf");
		TextView selectionTitle = new TextView(this);
		selectionTitle.setText(TAP_YOUR_NAME);
		// Scales with the display, for example 24*1.5=36 at hdpi.
		selectionTitle.setTextSize(24 * mUnitScale);
		selectionTitle.setTypeface(tf);

		selectionTitle.setTextColor(YogiColor.YogiOrange);
		RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLP.addRule(RelativeLayout.ALIGN_TOP, viewid);
		titleLP.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		titleLP.topMargin = mBorderWidth;

		selectionTitle.setLayoutParams(titleLP);
		rl.addView(selectionTitle);
		setContentView(rl);
	}

	/**
	 * Places one entry per list item using per-count tables indexed by size minus one. For
	 * example, with three entries at hdpi the start is 73*1.5=109 after truncation and the step is
	 * 67*1.5=100, so the tops are 109, 209 and 309.
	 */
	private void addPlayerFlipperViews(RelativeLayout rl) {
		int player_list_size = mPlayerList.size();
		if (player_list_size == 0) {
			return;
		}
		Rect outRect = new Rect();
		rl.getWindowVisibleDisplayFrame(outRect);
		int availableWidth = outRect.width();
		boolean inPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		int[] start_y = { 160, 100, 73, 89, 73, 73 };
		int[] y_distance = { 0, 92, 67, 77, 67, 57 };

		int flipper_width = DEFAULT_FLIPPER_WIDTH;
		int flipper_height = DEFAULT_FLIPPER_HEIGHT;
		int current_start_y = start_y[player_list_size - 1];
		current_start_y *= mUnitScale;
		int current_y_distance = y_distance[player_list_size - 1];
		current_y_distance *= mUnitScale;

		flipper_width *= mUnitScale;
		flipper_height *= mUnitScale;

		int last_position = player_list_size;
		for (int position = 0; position < last_position; position++) {
			// Entries alternate sides, with even positions drawn as right-facing.
			boolean isRightFlipper = position % 2 == 0;

			// In landscape with five or six entries, positions 3 and up flip their side.
			if (!inPortraitMode && player_list_size > 4 && position >= 3) {
				// put some flippers on both sides
				isRightFlipper = !isRightFlipper;
			}
			PlayerFlipperRelativeLayout flipper = new PlayerFlipperRelativeLayout(
					this, mPlayerList.get(position), isRightFlipper, mUnitScale,
					mDensityExtension);
			// Fixed ids let removePlayerFlipperViews find these views later.
			flipper.setId(mPlayerFlipperViewIds[position]);

			flipper.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("child_id",
							((PlayerFlipperRelativeLayout) v).mChild.mChildId);
					ValnoTro.getInstance(PlayerSelectionActivity.this).setChild(
							((PlayerFlipperRelativeLayout) v).mChild,
							PlayerSelectionActivity.this);
					setResult(RESULT_OK, intent);
					mShouldPlaySound = true;
					finish();
				}
			});
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					flipper_width, flipper_height);

			// In landscape with four or more entries there are two columns. The first ceil(n/2)
			// entries sit left of centre and the rest sit right, restarting from the top. For
			// example, with n=5 positions 0 to 2 go left, and positions 3 and 4 become rows 0 and
			// 1 on the right, shifted down by half an entry height so they sit between the left
			// rows.
			if (!inPortraitMode && player_list_size > 3) {
				// top margin offset multiplied by position value will work
				// below.
				// when trying to position the third and forth dynamically, the
				// positioning anchor
				// for each new set of 2 views will be the same, is why we use
				// position value/other checks
				int x_margin = (availableWidth >> 1) - flipper_width
						- mBorderWidth;

				// we're in land mode so the orientation will be the 'normal'
				// landscape mode.
				if (position >= Math.ceil(last_position / 2.0)) {
					// Right-side Views

					x_margin = (availableWidth >> 1) + mBorderWidth;
					int old_position = position - ((int) Math.ceil(last_position / 2.0));
					int half_flipper_size = 0;
					if (mPlayerList.size() == 5) {
						half_flipper_size = flipper_height / 2;
					}
					layoutParams.topMargin = old_position
							* current_y_distance + current_start_y
							+ half_flipper_size;
				} else {
					// first half of the views.
					layoutParams.topMargin = current_y_distance * position
							+ current_start_y;
				}

				layoutParams.leftMargin = x_margin;
			} else {

				// Otherwise all entries form a single centred column.
				layoutParams.topMargin = current_y_distance * position
						+ current_start_y;
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
						RelativeLayout.TRUE);

			}
			flipper.setLayoutParams(layoutParams);
			rl.addView(flipper);
		}
	}

	/**
	 * Checks all six fixed ids, so the call works however many entries were added.
	 */
	private void removePlayerFlipperViews(RelativeLayout rl) {
		for (int i = 0; i < mPlayerFlipperViewIds.length; i++) {
			View v = findViewById(mPlayerFlipperViewIds[i]);
			// only remove the used ones.
			if (v != null) {
				rl.removeView(v);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Builds the alert for each dialog id that onCreate can show; other ids go to the default
	 * handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ID_SDCARD_NOT_WRITABLE:
			dialog = Notifier
					.createAlertDialog(
							this,
							Notifier.APPLICATION_ERROR_TITLE,
							Notifier.SDCARD_NOT_WRITABLE_MSG);
			break;
		case DIALOG_ID_NETWORK_NEEDED:
			dialog = Notifier
					.createAlertDialog(this, Notifier.NETWORK_NEEDED_TITLE,
							"You need to be online and register to setup the players");
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
