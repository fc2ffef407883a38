/*
 * Robolectric tests of NotificationManager reading its feed from the URL in the feed property: a
 * text notification shown in a dialog at most once, a malformed or unreachable feed yielding
 * nothing, an image promo on its own screen with its sizing and answers, and a promo skipped while
 * its app is installed. Each check waits for the fetched notification to change, so checks in a
 * row alternate between a notification and none.
 */
package com.soltelix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;
import zok.android.numbers.AppTestCase;
import zok.android.numbers.R;

public class NotificationFeedTest extends AppTestCase {

	private Activity game;
	/**
	 * getInstance's manager; its current notification is cleared through reflection before each
	 * test, so an earlier result can't satisfy a test's first check.
	 */
	private final NotificationManager feed = NotificationManager.getInstance();

	@Before
	public void openGame() throws Exception {
		Field current = NotificationManager.class.getDeclaredField("mNotification");
		current.setAccessible(true);
		current.set(feed, null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void useFeed(String url) {
		System.setProperty(StandIn.FEED_URL_PROPERTY, url);
	}

	/** Checks the feed and waits until the fetched notification differs from the current one. */
	private Notification check() throws Exception {
		Notification before = feed.getNotification();
		feed.checkNotification(game);
		// The wait ends only on a different object, so two checks in a row that both yield null
		// would not end it; the tests put a feed with a notification between such checks.
		waitFor("the feed", () -> feed.getNotification() != before);
		return feed.getNotification();
	}

	@Test
	public void textNotificationIsShownOnceAndItsOkOpensTheLink() throws Exception {
		useFeed(server.getUrl() + "/feed/notification.json");
		assertTrue(check() instanceof TextNotification);
		feed.showNotifacation(game);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Numbers 2 is out", shadowOf(dialog).getTitle().toString());
		assertEquals("More counting games for your child.", shadowOf(dialog).getMessage().toString());
		assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens the feed's store link; idling the main looper lets any work
		// posted by the click run before the started activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=zok.android.numbers2", shadowOf(game).getNextStartedActivity().getDataString());

		// A notification already shown opens no second dialog, and the next fetch of the same feed
		// returns null.
		feed.showNotifacation(game);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertNull("already shown", check());

		// A different feed brings a new notification that can be shown.
		useFeed(server.getUrl() + "/feed/update.json");
		assertNotNull(check());
		feed.showNotifacation(game);
		assertEquals("New levels", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void malformedOrUnreachableFeedShowsNothing() throws Exception {
		// Each failing feed follows a working one, so the change to null can be seen.
		useFeed(server.getUrl() + "/feed/update.json");
		assertNotNull(check());
		useFeed(server.getUrl() + "/feed/malformed.json");
		assertNull(check());
		useFeed(server.getUrl() + "/feed/update.json");
		assertNotNull(check());
		// The fetch fails at this address, after which show has nothing to display and no dialog
		// appears.
		useFeed("http://127.0.0.1:9/feed/notification.json");
		assertNull(check());
		feed.showNotifacation(game);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private ImageNotificationActivity openPromo() throws Exception {
		// A promo opens ImageNotificationActivity rather than a dialog; the looper is idled so the
		// start is recorded.
		feed.showNotifacation(game);
		shadowOf(Looper.getMainLooper()).idle();
		Intent promo = shadowOf(game).getNextStartedActivity();
		assertEquals(ImageNotificationActivity.class.getName(), promo.getComponent().getClassName());
		return Robolectric.buildActivity(ImageNotificationActivity.class, promo).setup().get();
	}

	@Test
	public void promoScreenShowsTheBackgroundAndRemembersTheAnswer() throws Exception {
		useFeed(server.getUrl() + "/feed/promo.json");
		assertTrue(check() instanceof ImageNotification);
		// The promo's image is fetched during the check, before any screen opens.
		assertEquals("promo.png", server.received("images").get(0).get("name"));

		ImageNotificationActivity promo = openPromo();
		View root = promo.findViewById(R.id.root);
		assertEquals(684, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
		DisplayMetrics screen = promo.getResources().getDisplayMetrics();
		// The 684 by 444 image is scaled to fit 80% of the screen with its proportions kept: on a
		// 480 by 800 screen the factor is min(0.702, 1.802) × 0.8 = 0.561, giving a width of 384.
		float factor = Math.min(screen.widthPixels / 684f, screen.heightPixels / 444f) * 0.8f;
		assertEquals(Math.round(684 * factor), root.getLayoutParams().width);
		// centred on the screen
		View content = promo.findViewById(android.R.id.content);
		// Root's offset within the content, through its parent, must equal half the space left on
		// each axis.
		assertEquals((content.getWidth() - root.getWidth()) / 2, root.getLeft() + ((View) root.getParent()).getLeft());
		assertEquals((content.getHeight() - root.getHeight()) / 2, root.getTop() + ((View) root.getParent()).getTop());
		// Back is consumed and leaves the screen open; only an answer closes it.
		assertTrue(promo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(promo.isFinishing());
		promo.findViewById(R.id.later_button).performClick();
		assertTrue(promo.isFinishing());

		// later: it comes back
		assertTrue(check() instanceof ImageNotification);
		assertEquals(2, server.received("images").size());
		ImageNotificationActivity again = openPromo();
		again.findViewById(R.id.yes_button).performClick();
		assertTrue(again.isFinishing());
		assertEquals("market://details?id=zok.android.letters.free", shadowOf(again).getNextStartedActivity().getDataString());
		// "Yes" opens the promoted app's store page and stores false under the promo's preference
		// key, which reads true while absent.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("image_notification_promo-1", true));

		// declined for good: neither shown nor fetched again
		assertNull(check());
		assertEquals(2, server.received("images").size());
	}

	@Test
	public void promoOfAnInstalledAppIsNeitherFetchedNorShown() throws Exception {
		// Robolectric's package manager reports zok.android.letters as installed for this test.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "zok.android.letters";
		shadowOf(app.getPackageManager()).installPackage(installed);
		useFeed(server.getUrl() + "/feed/update.json");
		assertNotNull(check());
		useFeed(server.getUrl() + "/feed/promo.json");
		// With that package installed the promo check yields null and its image is never
		// requested.
		assertNull(check());
		assertEquals(0, server.received("images").size());

		// "no, thanks" is also for good
		shadowOf(app.getPackageManager()).deletePackage("zok.android.letters");
		// Once the package is removed the promo comes back.
		assertNotNull(check());
		openPromo().findViewById(R.id.no_button).performClick();
		useFeed(server.getUrl() + "/feed/update.json");
		// This check only puts a notification in place, so the next null can be detected.
		check();
		useFeed(server.getUrl() + "/feed/promo.json");
		assertNull(check());
	}
}
