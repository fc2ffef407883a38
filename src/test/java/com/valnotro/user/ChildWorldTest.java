/*
 * Checks ChildWorldActivity. It starts player selection for a result, then starts the selected
 * child's rewards page in ChildWorldWebViewActivity for a result, and finishes when that page
 * returns. A cancelled selection finishes it at once. Without network, it shows a toast in
 * onCreate and finishes before starting anything.
 */
package com.valnotro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.valnotro.config.YogiChild;
import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;

import zok.android.numbers.AppTestCase;

public class ChildWorldTest extends AppTestCase {

	@Test
	public void selectedChildGoesToItsRewardsWorld() throws Exception {
		// Credentials are stored here because this class extends AppTestCase directly.
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		ChildWorldActivity world = Robolectric.buildActivity(ChildWorldActivity.class).setup().get();

		ShadowActivity.IntentForResult selection = shadowOf(world).getNextStartedActivityForResult();
		assertEquals(PlayerSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());
		// Selection requires a registered user and no guest player, and origin is
		// YogiRewardsButton when the starting intent gives none.
		assertTrue(selection.intent.getBooleanExtra("requiresUserRegistrationKey", false));
		assertFalse(selection.intent.getBooleanExtra("GuestPlayer", true));
		assertEquals("YogiRewardsButton", selection.intent.getStringExtra("origin"));

		// the player selection picks Ben, as a tap would
		PlayerSelectionActivity players = Robolectric.buildActivity(PlayerSelectionActivity.class, selection.intent).setup().get();
		// setChild makes the pick current, and the result returns the same id 12 under child_id.
		ValnoTro.getInstance(app).setChild(new YogiChild(12, 7, null, "Ben", null), players);
		shadowOf(world).receiveResult(selection.intent, Activity.RESULT_OK, new Intent().putExtra("child_id", 12));

		ShadowActivity.IntentForResult page = shadowOf(world).getNextStartedActivityForResult();
		assertEquals(ChildWorldWebViewActivity.class.getName(), page.intent.getComponent().getClassName());
		assertEquals(12, page.intent.getIntExtra("childid", 0));
		String deviceId = ValnoTro.getInstance(app).getDeviceId();
		// goToUrl is built from the server URL, the device id as name_dev and the child id as
		// currentProfileId.
		assertEquals(server.getUrl() + "/child/rewards/child_rewards.php?name_dev=" + deviceId + "&currentProfileId=12",
				page.intent.getStringExtra("goToUrl"));

		ChildWorldWebViewActivity webPage = Robolectric.buildActivity(ChildWorldWebViewActivity.class, page.intent).setup().get();
		// The loaded URL also carries id_chd, equal to the child id, and zoom is turned off on the
		// WebView.
		Uri loaded = Uri.parse(shadowOf(webPage.mWebView).getLastLoadedUrl());
		assertEquals("/child/rewards/child_rewards.php", loaded.getPath());
		assertEquals("12", loaded.getQueryParameter("currentProfileId"));
		assertEquals("12", loaded.getQueryParameter("id_chd"));
		assertFalse(webPage.mWebView.getSettings().supportZoom());

		// An OK result from the page, with no data, finishes the world screen.
		shadowOf(world).receiveResult(page.intent, Activity.RESULT_OK, null);
		assertTrue(world.isFinishing());
	}

	@Test
	public void cancelledSelectionClosesTheWorld() {
		ChildWorldActivity world = Robolectric.buildActivity(ChildWorldActivity.class,
				new Intent(app, ChildWorldActivity.class).putExtra("origin", "YogiMyStuffButton")).setup().get();
		ShadowActivity.IntentForResult selection = shadowOf(world).getNextStartedActivityForResult();
		// An origin given in the starting intent is passed on to the selection unchanged.
		assertEquals("YogiMyStuffButton", selection.intent.getStringExtra("origin"));
		shadowOf(world).receiveResult(selection.intent, Activity.RESULT_CANCELED, null);
		assertTrue(world.isFinishing());
		assertNull(shadowOf(world).getNextStartedActivityForResult());
	}

	@Test
	public void offlineTheWorldSaysSoAndCloses() {
		goOffline();
		// Only create is run, since the offline check in onCreate already finishes the screen,
		// shows the toast and starts no activity.
		ChildWorldActivity world = Robolectric.buildActivity(ChildWorldActivity.class).create().get();
		assertTrue(world.isFinishing());
		assertEquals("Sorry, this requires internet access", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(world).getNextStartedActivity());
	}
}
