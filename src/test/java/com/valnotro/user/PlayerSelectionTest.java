/*
 * Drives the player-selection screen under Robolectric against the test server from AppTestCase.
 * It covers the config fetch and save, a grid of at most six players, the guest tile, the back
 * button, offline start, a refused token and a child image that can't be loaded. Most tests first
 * call fetchConfig, which sets access info, opens the screen once and waits until the server has
 * seen a getconfig request and the config file exists. Later openings of the screen read that
 * file. Tests pass state to one another through SecurityConfig, that file and the server's request
 * log.
 */
package com.valnotro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;

import zok.android.numbers.AppTestCase;

public class PlayerSelectionTest extends AppTestCase {

	/**
	 * Builds the activity through setup, so it is created, started and resumed before the test
	 * sees it.
	 */
	private PlayerSelectionActivity open(Intent intent) {
		return Robolectric.buildActivity(PlayerSelectionActivity.class, intent).setup().get();
	}

	private File configFile() {
		// The saved config sits in the Valnotro folder of external storage, named by the device id
		// plus "_config"; the refused-token test checks that this file gets deleted.
		return new File(Environment.getExternalStorageDirectory(), "Valnotro/" + ValnoTro.getInstance(app).getDeviceId() + "_config");
	}

	/** A first start with access info fetches the config in the background and saves it. */
	private void fetchConfig(String token, String secret) throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo(token, secret);
		open(new Intent(app, PlayerSelectionActivity.class));
		// Waits up to 5000 ms for the first getconfig request; waitFor then polls, because the
		// file is written after the response arrives and not when open returns.
		server.await("getconfig", 1, 5000);
		waitFor("the saved config", () -> configFile().exists());
	}

	private static PlayerFlipperRelativeLayout flipper(Activity activity, String name) {
		// Scans the six view ids 2001 to 2006 for the flipper whose child has the given name; ids
		// with no view are skipped, and no match gives null.
		for (int id = 2001; id <= 2006; id++) {
			PlayerFlipperRelativeLayout flipper = activity.findViewById(id);
			if (flipper != null && name.equals(flipper.mChild.mChildName)) {
				return flipper;
			}
		}
		return null;
	}

	@Test
	public void configIsSavedThenShownAndTappedChildIsSelected() throws Exception {
		fetchConfig("tok-smith", "sec-smith");
		String saved = new String(Files.readAllBytes(configFile().toPath()));
		// The saved text must start with 32 lowercase hex characters, then three pipes, then the
		// JSON config; (?s) lets .* span newlines inside the JSON.
		assertTrue(saved, saved.matches("(?s)[0-9a-f]{32}\\|\\|\\|\\{\"children\":.*\"name_chd\":\"Anna\".*"));
		long savedAt = configFile().lastModified();

		PlayerSelectionActivity next = open(new Intent(app, PlayerSelectionActivity.class));
		// Texts come back in view order: the guest tile, the two children, then the prompt label.
		assertEquals(Arrays.asList("Guest Player", "Anna", "Ben", "TAP YOUR NAME"), texts(next.getWindow().getDecorView()));
		ImageView annaPicture = (ImageView) flipper(next, "Anna").getChildAt(0);
		assertNotNull(annaPicture.getDrawable());
		// The second opening makes a second getconfig request; the server answers 304, so the
		// file's modification time must not change.
		List<Map<String, String>> fetches = server.await("getconfig", 2, 5000);
		assertEquals("304", fetches.get(1).get("status"));
		assertEquals(savedAt, configFile().lastModified());

		flipper(next, "Anna").performClick();
		assertTrue(next.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
		// Tapping a child finishes the screen with RESULT_OK, returns child_id 11 in the result
		// intent and stores the same id as the current child.
		assertEquals(11, shadowOf(next).getResultIntent().getIntExtra("child_id", 0));
		assertEquals(11, ValnoTro.getInstance(app).getChildId());
	}

	@Test
	public void atMostSixPlayersAndBackCancels() throws Exception {
		fetchConfig("tok-jones", "sec-jones");
		PlayerSelectionActivity next = open(new Intent(app, PlayerSelectionActivity.class));
		List<String> texts = texts(next.getWindow().getDecorView());
		// Seven texts means the guest tile, five children and the prompt, so the screen stops at
		// six player tiles when the guest takes one of them.
		assertEquals(texts.toString(), 7, texts.size());
		assertTrue(texts.containsAll(Arrays.asList("Guest Player", "Cleo", "Dan", "Eve", "Finn", "Gus")));
		assertFalse(texts.contains("Hana"));

		// With the GuestPlayer extra false, the sixth tile goes to the child that was left out
		// before.
		PlayerSelectionActivity withoutGuest = open(new Intent(app, PlayerSelectionActivity.class).putExtra("GuestPlayer", false));
		assertTrue(texts(withoutGuest.getWindow().getDecorView()).contains("Hana"));

		findBackButton(next).performClick();
		assertTrue(next.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(next).getResultCode());
	}

	private static PlayerSelectionActivity.PlayerSelectionBackButton findBackButton(Activity activity) {
		// Looks only at the direct children of view 1001 and returns the first back button, or
		// null.
		android.view.ViewGroup root = activity.findViewById(1001);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof PlayerSelectionActivity.PlayerSelectionBackButton) {
				return (PlayerSelectionActivity.PlayerSelectionBackButton) root.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void offlineWithoutConfigOrGuestAsksForTheNetwork() {
		goOffline();
		// Only create runs, so the assertions see the state right after onCreate.
		PlayerSelectionActivity activity = Robolectric.buildActivity(PlayerSelectionActivity.class,
				new Intent(app, PlayerSelectionActivity.class).putExtra("GuestPlayer", false)).create().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network connectivity needed", shadowOf(dialog).getTitle().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The positive button finishes the screen, but only once the main looper has run its
		// queued work.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedAccessTokenClearsConfigAndAccessInfo() throws Exception {
		fetchConfig("tok-smith", "sec-smith");
		// Replaces the access info with a different token after the config was saved, so the fetch
		// made on the next opening is refused.
		SecurityConfig.getInstance(app).setAccessInfo("tok-stolen", "sec-stolen");

		open(new Intent(app, PlayerSelectionActivity.class));
		// On refusal, both the saved config and the stored accessinfo file must be gone.
		waitFor("the refused config", () -> !configFile().exists());
		assertFalse(SecurityConfig.getInstance(app).hasAccessInfo());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Valnotro/accessinfo").exists());
	}

	@Test
	public void aChildsImageThatCantBeHadLeavesTheOthersAndTheRefresh() throws Exception {
		// Points the first child's image_url at a path the server does not have, before the
		// refresh.
		server.setChildValue(11, "image_url", "/images/missing.png");
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		// refreshConfig still reports success; the missing image leaves that child's bitmap null
		// while the next child's bitmap still loads.
		assertTrue(YogiConfig.getInstance(app).refreshConfig());
		List<YogiChild> children = YogiConfig.getInstance(app).getChildren();
		assertEquals("Anna", children.get(0).mChildName);
		assertNull(children.get(0).mBitmap);
		assertNotNull(children.get(1).mBitmap);
	}
}
