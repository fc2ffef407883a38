/*
 * Robolectric tests of the offer wall end to end against the test case's local server: the logon
 * that initWithConfig sends, show opening the three-tab screen, paged list tabs and their failure
 * alert, accepting offers from the detail screen and finding them in the status tab, and user
 * credit queries with cancellation. Each test checks the requests the server recorded alongside
 * what the screens show.
 */
package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.valnotro.event.ValnoTro;

import unnamed.RemoteImageView;
import zok.android.numbers.AppTestCase;

public class OfferWallTest extends AppTestCase {

	private Activity game;

	@Before
	public void freshOfferWall() throws Exception {
		// PPYOffers and both managers keep static state, so each test starts uninitialised, with
		// fresh manager instances and an empty cache; otherwise an earlier test's config or
		// pending queries would leak in.
		setStatic("com.jalvedex.offer.PPYOffers", "config", null);
		setStatic("unnamed.RequestManager", "sInstance", null);
		setStatic("unnamed.QueryManager", "sInstance", null);
		PPYOffers.cache.clear();
		// A plain activity plays the game's part as the caller of PPYOffers.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void init(String apiKey) throws Exception {
		// The count before the call lets the wait below see exactly one new logon, even after
		// earlier logons in the same test.
		int logons = server.received("offers/logon").size();
		PPYOffers.initWithConfig(game, () -> apiKey);
		// With a null key no logon is awaited; the first test shows that show then still refuses
		// to start the wall.
		if (apiKey != null) {
			waitFor("the logon", () -> server.received("offers/logon").size() == logons + 1);
			assertEquals(apiKey, server.received("offers/logon").get(logons).get("api_key"));
		}
	}

	/**
	 * Depth-first search that returns the first view of the type in pre-order, the view itself
	 * included, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private ActivityController<OfferListActivity> openTab(int type) {
		// The "uesr_id" extra is the key the wall's own tab intents carry, as the first test
		// asserts; setup() takes the tab through create, start and resume.
		return Robolectric.buildActivity(OfferListActivity.class,
				new Intent(app, OfferListActivity.class).putExtra("type", type).putExtra("uesr_id", "user-1")).setup();
	}

	/** the texts of the list's rows */
	private List<String> rows(Activity tab) {
		// Each row is built afresh through the adapter with no view to reuse, so its texts come
		// from the data even for rows off screen.
		ListView list = find(tab.getWindow().getDecorView(), ListView.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	@Test
	public void initSendsTheLogonAndShowOpensTheThreeTabs() throws Exception {
		// show is called once before any init and once after init(null); neither may start an
		// activity, and the warning must be in the "Offers" log.
		PPYOffers.show(game, "user-1");
		init(null);
		PPYOffers.show(game, "user-1");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("Offers").toString().contains("Please don't forget to call initWithConfig first"));

		init("key-numbers");
		Map<String, String> logon = server.received("offers/logon").get(0);
		// The logon carries the standard request parameters: the ValnoTro device id, the package
		// as app_id and the API version.
		assertEquals(ValnoTro.getInstance(app).getDeviceId(), logon.get("device"));
		assertEquals("zok.android.numbers", logon.get("app_id"));
		assertEquals("0.5.1", logon.get("api_version"));

		PPYOffers.show(game, "user-1");
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertEquals("user-1", wall.getStringExtra("uesr_id"));
		OfferMainActivity main = Robolectric.buildActivity(OfferMainActivity.class, wall).setup().get();
		String[] labels = { "Apps", "Offers", "Status" };
		// Tabs are tagged tab1 to tab3 for types 0 to 2, and each tab's intent repeats the type
		// and the user.
		for (int type = 0; type < 3; type++) {
			TabHost.TabSpec tab = shadowOf(main.getTabHost()).getSpecByTag("tab" + (type + 1));
			assertEquals(labels[type], shadowOf(tab).getIndicatorLabel());
			assertTrue(shadowOf(tab).getIndicatorIcon() instanceof BitmapDrawable);
			assertEquals(type, shadowOf(tab).getContentAsIntent().getIntExtra("type", -1));
			assertEquals("user-1", shadowOf(tab).getContentAsIntent().getStringExtra("uesr_id"));
		}
	}

	@Test
	public void listTabLoadsPageByPageAndReloadsAfterAFailure() throws Exception {
		// The server refuses "key-unknown", so the first load fails, leaving an alert and an empty
		// list.
		init("key-unknown");
		ActivityController<OfferListActivity> controller = openTab(0);
		OfferListActivity apps = controller.get();
		waitFor("the failure warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Failed to load the apps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, rows(apps).size());

		init("key-numbers");
		// Pausing and resuming reloads the list, now with the valid key.
		controller.pause().resume();
		// Three rows: two apps and a trailing "More..." row that asks for the next page.
		waitFor("the first page", () -> rows(apps).size() == 3);
		assertEquals("[Letters|Learn the ABC|20, Shapes|Circles and squares|15, More...]", rows(apps).toString());
		List<String> texts = texts(apps.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Install an app and open it to earn gems"));
		ListView list = find(apps.getWindow().getDecorView(), ListView.class);
		// RemoteImageView loads off the main thread, so the wait polls until the first visible
		// row's icon has a drawable.
		waitFor("the row's icon", () -> list.getChildCount() > 0
				&& find(list.getChildAt(0), RemoteImageView.class).getDrawable() != null);
		assertEquals("icon_app.png", server.received("images").get(0).get("name"));

		// Clicking the "More..." row at position 2 replaces it with the next page's apps.
		list.performItemClick(null, 2, 2);
		waitFor("the second page", () -> rows(apps).toString().contains("Clock"));
		assertEquals("[Letters|Learn the ABC|20, Shapes|Circles and squares|15, Clock|Tell the time|50]", rows(apps).toString());
		// The third list request follows the failed load and page 0, so pages are numbered from 0.
		Map<String, String> second = server.received("offers/list").get(2);
		assertEquals("1", second.get("page"));
		assertEquals("user-1", second.get("user_id"));

		OfferListActivity offers = openTab(1).get();
		waitFor("the offers", () -> rows(offers).size() == 1);
		assertTrue(texts(offers.getWindow().getDecorView()).contains("Finish an offer to earn gems"));
	}

	private OfferDetailActivity openDetail(OfferListActivity tab, int position) throws Exception {
		ListView list = find(tab.getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, position, position);
		Intent detail = shadowOf(tab).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(OfferDetailActivity.class, detail).setup().get();
	}

	@Test
	public void acceptedOffersOpenTheirUrlAndJoinTheStatusTab() throws Exception {
		init("key-numbers");
		OfferListActivity apps = openTab(0).get();
		waitFor("the first page", () -> rows(apps).size() == 3);

		// Opening a detail screen shows a long toast.
		OfferDetailActivity letters = openDetail(apps, 0);
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		Button accept = find(letters.getWindow().getDecorView(), Button.class);
		assertEquals("Open in the store", accept.getText().toString());
		// Accepting a free app sends offers/accept with its offer key, hides the button and opens
		// the store link.
		accept.performClick();
		waitFor("the accepted offer", () -> accept.getVisibility() == View.GONE);
		assertEquals("app-1", server.received("offers/accept").get(0).get("offer_key"));
		assertEquals("market://details?id=zok.android.letters", shadowOf(letters).getNextStartedActivity().getDataString());
		assertEquals(Boolean.TRUE, PPYOffers.cache.get(0));
		assertEquals(Boolean.TRUE, PPYOffers.cache.get(2));

		ListView list = find(apps.getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, 2, 2);
		waitFor("the second page", () -> rows(apps).toString().contains("Clock"));
		OfferDetailActivity clock = openDetail(apps, 2);
		// The paid offer asks "Continue?" first, and no second accept reaches the server until the
		// positive button is pressed.
		find(clock.getWindow().getDecorView(), Button.class).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Continue?", shadowOf(confirm).getTitle().toString());
		assertEquals(1, server.received("offers/accept").size());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the paid offer", () -> server.received("offers/accept").size() == 2);

		OfferListActivity status = openTab(2).get();
		// The status tab lists the accepted offers as Ongoing plus a "More..." row; clicking that
		// row at position 2 brings in a completed one.
		waitFor("the user's offers", () -> rows(status).size() == 3);
		assertEquals("[Letters|Learn the ABC|Ongoing, Clock|Tell the time|Ongoing, More...]", rows(status).toString());
		find(status.getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
		waitFor("the completed offer", () -> rows(status).toString().contains("Survey|Five questions|Completed"));
	}

	@Test
	public void userCreditGoesToTheDelegateUnlessFailedOrCancelled() throws Exception {
		init("key-numbers");
		List<String> heard = new ArrayList<String>();
		PPYOfferQuery.UserCreditDelegate delegate = new PPYOfferQuery.UserCreditDelegate() {
			public void onUserCreditResponse(PPYOfferQuery q, String cur, int credit) {
				heard.add(credit + " " + cur);
			}

			public void onQueryFailed(PPYOfferQuery q) {
				heard.add("failed");
			}
		};
		PPYOffers.queryUserCredit("user-1", delegate);
		// Each query is awaited before the next, so the order heard is fixed: 40 gems for user-1,
		// then 5 gems for user-2.
		waitFor("the credit", () -> heard.size() == 1);
		PPYOffers.queryUserCredit("user-2", delegate);
		waitFor("the second credit", () -> heard.size() == 2);
		assertEquals("[40 gems, 5 gems]", heard.toString());

		PPYOffers.queryUserCredit("user-1", delegate);
		// Cancelling right after the call still lets the request reach the server; only its answer
		// is dropped.
		PPYOffers.cancelQueries();
		waitFor("the cancelled call", () -> server.received("offers/user_credit").size() == 3);
		// The sleep gives the background thread time to post the answer and idling the main looper
		// runs it, yet the delegate must still have heard only two answers.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard.size());

		// With the refused key the answer carries an error, so the delegate gets onQueryFailed,
		// not credit read from the defaults, which would be "0 null".
		init("key-unknown");
		PPYOffers.queryUserCredit("user-1", delegate);
		waitFor("the failure", () -> heard.size() == 3);
		assertEquals("failed", heard.get(2));
		assertFalse(heard.contains("0 null"));
	}
}
