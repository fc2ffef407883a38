/*
 * Exercises YogiJsHooks, the object that pages call into, on a plain activity. It covers the sound
 * pool, marketplace launching per device and build, sharing with a preferred app order, voice
 * recording and upload, the hooks that open the SDK's screens, and the Notifier's notices.
 * openPage builds a fresh activity and hooks before each test. The listener it passes records each
 * marketplace identifier, so tests can count store launches. Store and sharing apps are registered
 * in the shadow package manager before a hook runs, and each started intent is read back from the
 * activity's shadow in order.
 */
package com.valnotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.ComponentName;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import com.valnotro.config.YogiChild;
import com.valnotro.event.ValnoTro;
import com.valnotro.media.MessageRecorder;
import com.valnotro.share.YogiShareButton;
import com.valnotro.user.ChildWorldActivity;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.user.YogiUserRegActivity;

import zok.android.numbers.AppTestCase;

public class PageHooksTest extends AppTestCase {

	private Activity page;
	/**
	 * Filled by the listener's onLaunchedMarketPlace; it stays empty when no store was opened.
	 */
	private final List<String> launchedStores = new ArrayList<String>();
	private YogiJsHooks hooks;

	@Before
	public void openPage() {
		page = Robolectric.buildActivity(Activity.class).setup().get();
		hooks = new YogiJsHooks(page, new WebEventListener() {
			public void onDeviceRegistration() {
			}

			public void onClose(int statusCode) {
			}

			public void onLaunchedMarketPlace(String identifier) {
				launchedStores.add(identifier);
			}
		});
	}

	private static SoundPool soundPool() throws Exception {
		// mSoundPool is a static field, hence f.get(null); the same pool serves every YogiJsHooks
		// instance.
		Field f = YogiJsHooks.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		return (SoundPool) f.get(null);
	}

	@Test
	public void soundsLoadPlayStopAndStaySilentWhilePaused() throws Exception {
		// Before initSoundPool, loadSound returns 0.
		assertEquals(0, hooks.loadSound("no_such_sound", 1));
		hooks.initSoundPool(4);
		// After initSoundPool(4), a load gives a positive sound id, and playing it gives a
		// positive stream id.
		int clap = hooks.loadSound("/sdcard/Valnotro/clap.ogg", 1);
		assertTrue(clap > 0);
		assertTrue(hooks.playSound(clap, 1f, 1f, 1, 0, 1f) > 0);
		assertTrue(shadowOf(soundPool()).wasPathPlayed("/sdcard/Valnotro/clap.ogg"));
		assertTrue(hooks.stopSound(clap));

		shadowOf(soundPool()).clearPlayed();
		// While paused, playSound returns -1 and nothing reaches the pool; both resume and the
		// autoPause/autoResume pair clear the pause.
		hooks.autoPause();
		assertTrue(hooks.isPaused());
		assertEquals(-1, hooks.playSound(clap, 1f, 1f, 1, 0, 1f));
		assertFalse(shadowOf(soundPool()).wasPathPlayed("/sdcard/Valnotro/clap.ogg"));
		hooks.resume();
		assertTrue(hooks.playSound(clap, 1f, 1f, 1, 0, 1f) > 0);
		hooks.autoPause();
		hooks.autoResume();
		assertFalse(hooks.isPaused());
	}

	/** A store app that opens the given kind of link. */
	private void installStore(String scheme, String host, String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null scheme or host leaves that part out of the filter, so the filter matches by
		// action alone.
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (host != null) {
			filter.addDataAuthority(host, null);
		}
		// The component's package is store.<scheme>, or store.nook when no scheme is given.
		ComponentName store = new ComponentName("store." + (scheme == null ? "nook" : scheme), "store.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
	}

	@Test
	public void marketplaceOpensTheStorePageOfTheDevicesStore() throws Exception {
		// checkActivities makes the shadow app refuse intents that no registered activity handles,
		// so the first launch finds no store.
		shadowOf(app).checkActivities(true);
		hooks.launchMarketPlace("zok.android.letters");
		assertTrue("no store app: nothing opens", launchedStores.isEmpty());

		installStore("market", null, Intent.ACTION_VIEW);
		hooks.launchMarketPlace("zok.android.letters");
		assertEquals("market://details?id=zok.android.letters", shadowOf(page).getNextStartedActivity().getDataString());
		assertEquals("zok.android.letters", launchedStores.get(0));

		// Changing the build brand switches the hook to the action shown, with the package in
		// product_details_ean instead of a data URL.
		ShadowBuild.setBrand("nook");
		installStore(null, null, "com.bn.sdk.shop.details");
		hooks.launchMarketPlace("zok.android.shapes");
		Intent nook = shadowOf(page).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", nook.getAction());
		assertEquals("zok.android.shapes", nook.getStringExtra("product_details_ean"));
	}

	@Test
	public void amazonBuildsOpenAmazonsStoreOrTheKindlesMarket() throws Exception {
		// Setting the marketplace meta-data of the app's own package switches the hook to the web
		// store URL shown.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("marketplace", "amazon");
		hooks.launchMarketPlace("zok.android.letters");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=zok.android.letters",
				shadowOf(page).getNextStartedActivity().getDataString());

		// This build model overrides that meta-data and goes back to the market scheme; both
		// launches reach the listener, hence a count of 2.
		ShadowBuild.setModel("Kindle Fire");
		hooks.launchMarketPlace("zok.android.letters");
		assertEquals("market://details?id=zok.android.letters", shadowOf(page).getNextStartedActivity().getDataString());
		assertEquals(2, launchedStores.size());
	}

	/** Messaging apps on the device, as the share intent finds them. */
	private void installSharingApps(String... packages) {
		// Each ResolveInfo is registered against a text/plain ACTION_SEND intent, the query the
		// share hook resolves.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		for (String pkg : packages) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new android.content.pm.ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, info);
		}
	}

	@Test
	public void shareOffersMessagingAppsFacebookAndTwitterFirst() throws Exception {
		installSharingApps("com.whatsapp", "com.twitter.android", "com.dropbox.android", "com.facebook.katana", "com.google.android.gm");
		// share takes a subject, a message text, two null arguments and a link.
		hooks.share("Look", "My child counts to ten", null, null, "http://apps.example/numbers");

		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's main intent targets the one installed package that is not among the
		// preferred ones.
		Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.google.android.gm", last.getPackage());
		android.os.Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Three preferred apps go into EXTRA_INITIAL_INTENTS in a fixed order, not install order,
		// and the third installed package appears in neither place.
		assertEquals(3, first.length);
		assertEquals("com.facebook.katana", ((Intent) first[0]).getPackage());
		// The first preferred app gets only the link as its text and the second gets the message
		// text; the subject goes on the main intent.
		assertEquals("http://apps.example/numbers", ((Intent) first[0]).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.twitter.android", ((Intent) first[1]).getPackage());
		assertEquals("My child counts to ten", ((Intent) first[1]).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.whatsapp", ((Intent) first[2]).getPackage());
		assertEquals("Look", last.getStringExtra(Intent.EXTRA_SUBJECT));

		// the game's share button shares the app with the default subject and text
		new YogiShareButton(page, Robolectric.buildAttributeSet().build()).performClick();
		Intent byButton = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Numbers, a counting game", byButton.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Numbers helps my child learn numbers. Have a look:  \n"
				+ "http://apps.share.example/applications/info/zok.android.numbers/app?sharedfrom=zok.android.numbers",
				byButton.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void voiceMessagesAreRecordedAndUploadedForTheChild() throws Exception {
		// Selects child 12, so the recording hooks know which child they work for.
		ValnoTro.getInstance(page).setChild(new YogiChild(12, 7, null, "Ben", null), page);
		hooks.startRecording();
		// Without the microphone feature, recording produces nothing and uploadRecording returns
		// false.
		assertFalse("no microphone, nothing to upload", hooks.uploadRecording("12", "counting", "voice", "well done"));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// The hook records to this file; the test writes the bytes itself, so the uploaded size is
		// known.
		File recording = new File(Environment.getExternalStorageDirectory(), "Valnotro/tmp-yogirecording.3gp");
		hooks.startRecording();
		// Writing 2048 bytes between start and stop gives the file a size that the server reports
		// back as userfile.
		write(recording, 2048);
		hooks.stopRecording();
		assertTrue(hooks.uploadRecording("12", "counting", "voice", "well done"));
		// The upload posts the file with childId, coreSkill, rewardType and rewardValue from the
		// hook's arguments, plus the device id.
		Map<String, String> upload = server.await("/developer_access/reward_upload.php", 1, 5000).get(0);
		assertEquals("2048", upload.get("userfile"));
		assertEquals("12", upload.get("childId"));
		assertEquals("counting", upload.get("coreSkill"));
		assertEquals("voice", upload.get("rewardType"));
		assertEquals("well done", upload.get("rewardValue"));
		assertEquals(ValnoTro.getInstance(page).getDeviceId(), upload.get("name_dev"));

		// the parent's message screen, opened for the selected child
		hooks.initateRecordIntent();
		Intent recorderIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageRecorder.class.getName(), recorderIntent.getComponent().getClassName());
		// The recorder screen is opened with the selected child's id, 12.
		assertEquals(12, recorderIntent.getIntExtra("childid", 0));
		MessageRecorder recorder = Robolectric.buildActivity(MessageRecorder.class, recorderIntent).setup().get();
		// Buttons are found by their text; the file is rewritten to 4096 bytes between Record and
		// Stop, and the second upload must carry that size.
		clickButton(recorder, "Record");
		write(recording, 4096);
		clickButton(recorder, "Stop");
		clickButton(recorder, "Send");
		assertTrue(recorder.isFinishing());
		Map<String, String> message = server.await("/developer_access/reward_upload.php", 2, 5000).get(1);
		assertEquals("4096", message.get("userfile"));
		assertEquals("12", message.get("childId"));
	}

	private static void write(File file, int size) throws Exception {
		// Creates the Valnotro folder if needed, then fills the file with zero bytes.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	private static void clickButton(Activity activity, String text) {
		// Searches one level below the first child of the content view and clicks the first button
		// with that text; no match throws.
		android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof Button && text.equals(((Button) layout.getChildAt(i)).getText().toString())) {
				layout.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void hooksOpenTheSdksScreens() throws Exception {
		hooks.parentDashboard();
		Intent dashboard = shadowOf(page).getNextStartedActivity();
		assertEquals(YogiUserRegActivity.class.getName(), dashboard.getComponent().getClassName());
		// parentDashboard sends the same discover URL as the parent button.
		assertEquals(server.getUrl() + "/parent/discover/discover.php?name_dev=" + ValnoTro.getInstance(page).getDeviceId(),
				dashboard.getStringExtra("goToUrl"));

		hooks.childRewards();
		Intent rewards = shadowOf(page).getNextStartedActivity();
		assertEquals(ChildWorldActivity.class.getName(), rewards.getComponent().getClassName());
		assertEquals("YogiRewardsButton", rewards.getStringExtra("origin"));

		hooks.loginUser();
		ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(PlayerSelectionActivity.class.getName(), login.intent.getComponent().getClassName());
		// loginUser uses request code 1 for the player selection.
		assertEquals(1, login.requestCode);

		hooks.LaunchAssesmentActivity("4");
		Intent quiz = shadowOf(page).getNextStartedActivity();
		assertEquals(YogiAssesment.class.getName(), quiz.getComponent().getClassName());
		assertEquals("4", quiz.getStringExtra("chapter_num"));
		// The quiz screen also receives the app's name and package from the hooks.
		assertEquals("Numbers", quiz.getStringExtra("app_name"));
		assertEquals("zok.android.numbers", quiz.getStringExtra("package_name"));

		assertFalse(hooks.isUserRegistrationOnPlayDisabled());
		hooks.disableUserRegistrationOnPlay(true);
		assertTrue(hooks.isUserRegistrationOnPlayDisabled());
		// without access info, the player selection no longer asks for a registration
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(PlayerSelectionActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noticesNotifyToastAndAlert() throws Exception {
		Notifier.sendNetworkNeededNotification(page);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The network notice is posted with id 4 and opens the Wi-Fi settings when tapped.
		Notification notice = shadowOf(nm).getNotification(4);
		assertEquals("Network access needed", notice.tickerText.toString());
		assertEquals("No network connectivity", shadowOf(notice).getContentTitle().toString());
		assertEquals("Please turn on network", shadowOf(notice).getContentText().toString());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(notice.contentIntent).getSavedIntent().getAction());

		Notifier.sendSDCardUnavailableNotification(page);
		// The SD card and setup notices appear as toasts, not notifications.
		assertEquals("Unable to open child selection. Please check if the device can access the SD card", ShadowToast.getTextOfLatestToast());
		Notifier.sendApplicationSetupIssueNotification(page);
		assertEquals("Error, please try restarting your application", ShadowToast.getTextOfLatestToast());

		AlertDialog alert = (AlertDialog) Notifier.createAlertDialog(page, Notifier.APPLICATION_ERROR_TITLE, Notifier.SDCARD_NOT_WRITABLE_MSG);
		TextView message = alert.findViewById(android.R.id.message);
		// The alert's message is centred both horizontally and vertically.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, message.getGravity());
		assertFalse(page.isFinishing());
		// The positive button finishes the activity that owns the alert, once the main looper has
		// run.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}
}
