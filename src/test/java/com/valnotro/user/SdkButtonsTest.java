/*
 * Builds the SDK's views directly inside a plain host activity, with attributes given as a layout
 * would give them. Each test checks which screen a click starts and with which extras. The offline
 * case checks that the parent button shows only a toast and starts nothing.
 */
package com.valnotro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.valnotro.event.ValnoTro;

import zok.android.numbers.AppTestCase;

/** The SDK's buttons as a game's layout declares them: &lt;com.valnotro.user.YogiParentButton /&gt; ... */
public class SdkButtonsTest extends AppTestCase {

	/**
	 * A plain activity hosts the buttons; the intent from each click is read back from its shadow
	 * in start order.
	 */
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * An empty attribute set, so each button uses its default look.
	 */
	private final AttributeSet xmlAttributes = Robolectric.buildAttributeSet().build();

	@Test
	public void buttonsOpenParentCenterChildWorldAndPlayerSelection() {
		YogiParentButton parent = new YogiParentButton(game, xmlAttributes);
		assertNotNull(parent.getBackground());
		parent.performClick();
		Intent center = shadowOf(game).getNextStartedActivity();
		assertEquals(YogiUserRegActivity.class.getName(), center.getComponent().getClassName());
		// The parent button puts the discover URL with only name_dev into goToUrl and marks its
		// origin.
		assertEquals(server.getUrl() + "/parent/discover/discover.php?name_dev=" + ValnoTro.getInstance(app).getDeviceId(),
				center.getStringExtra("goToUrl"));
		assertEquals("YogiParentButton", center.getStringExtra("origin"));

		new YogiMyStuffButton(game, xmlAttributes).performClick();
		Intent world = shadowOf(game).getNextStartedActivity();
		assertEquals(ChildWorldActivity.class.getName(), world.getComponent().getClassName());
		assertEquals("YogiRewardsButton", world.getStringExtra("origin"));

		new LoginPlayerView(game, xmlAttributes).performClick();
		ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(PlayerSelectionActivity.class.getName(), login.intent.getComponent().getClassName());
		// The player view starts selection for result with request code 2, while the loginUser
		// hook uses 1.
		assertEquals(2, login.requestCode);
		assertEquals("YogiPlayerSelectionButton", login.intent.getStringExtra("origin"));
	}

	@Test
	public void parentButtonOfflineOnlySaysSo() {
		goOffline();
		new YogiParentButton(game, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@android:drawable/btn_star").build()).performClick();
		assertEquals("Sorry, this requires internet access", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
