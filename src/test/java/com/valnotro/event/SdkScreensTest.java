/*
 * Drives the SDK's screens as Robolectric activities: the reward screen, the coin animation and
 * the assessment page. Each test finds the WebView in the window and checks the URL it loaded. It
 * then calls the page's JavaScript hooks or WebViewClient directly and watches what reaches the
 * test server through EventService. A reward must be confirmed with clear_reward exactly once,
 * whichever way its screen is left.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valnotro.util.YogiAssesment;

public class SdkScreensTest extends EventTestCase {

	/**
	 * Depth-first search for the first WebView under a view group; returns null when there is
	 * none.
	 */
	private static WebView webView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof WebView) {
				return (WebView) group.getChildAt(i);
			}
			if (group.getChildAt(i) instanceof ViewGroup && webView((ViewGroup) group.getChildAt(i)) != null) {
				return webView((ViewGroup) group.getChildAt(i));
			}
		}
		return null;
	}

	@Test
	public void rewardScreenShowsTheRewardConfirmsItOnceAndClosesOnThePagesOk() throws Exception {
		play.setChild(ANNA, game);
		Reward reward = new Reward();
		reward.setId("r-11-1");
		reward.setChildId("11");
		reward.setType("sticker");
		reward.setValue("gold star");
		reward.setAudioUrl("");
		reward.setApplicationName("Numbers");
		reward.setApplicationUrl("market://details?id=zok.android.numbers");
		ActivityController<RewardDisplayActivity> controller = Robolectric.buildActivity(RewardDisplayActivity.class,
				new Intent(app, RewardDisplayActivity.class).putExtra("reward", reward)).setup();
		RewardDisplayActivity screen = controller.get();
		WebView page = webView((ViewGroup) screen.getWindow().getDecorView());
		// The loaded URL carries the reward's fields as query parameters, including the market
		// link escaped as appUrl.
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("/child/rewards/showreward.php", url.getPath());
		assertEquals("r-11-1", url.getQueryParameter("id"));
		assertEquals("gold star", url.getQueryParameter("value"));
		assertEquals("market://details?id=zok.android.numbers", url.getQueryParameter("appUrl"));

		// After a pause and a resume, the reward is confirmed to the server with its id and child
		// id 11.
		controller.pause().resume();
		waitFor("the confirmation", () -> server.received("clear_reward").size() == 1);
		Map<String, String> confirmation = server.received("clear_reward").get(0);
		assertEquals("r-11-1", confirmation.get("id_rwd"));
		assertEquals("11", confirmation.get("child_id_ses"));

		Object rewardHooks = shadowOf(page).getJavascriptInterface("RewardsJSHooks");
		// closeOK is the page's OK button. It finishes the screen, and even after the service and
		// its loopers have run, the count stays at 1, so closing does not confirm the reward a
		// second time.
		callHook(rewardHooks, "closeOK");
		assertTrue(screen.isFinishing());
		waitFor("the service", () -> true);
		zok.android.numbers.ServiceHost.idleBackgroundLoopers();
		assertEquals(1, server.received("clear_reward").size());
	}

	@Test
	public void rewardsWithoutSoundOpenAndEachIsConfirmedAfterTheBackButton() throws Exception {
		play.setChild(ANNA, game);
		for (String id : new String[] { "r-11-2", "r-11-3" }) {
			Reward reward = new Reward();
			reward.setId(id);
			reward.setChildId("11");
			reward.setType("sticker");
			reward.setValue("gold star");
			ActivityController<RewardDisplayActivity> controller = Robolectric.buildActivity(RewardDisplayActivity.class,
					new Intent(app, RewardDisplayActivity.class).putExtra("reward", reward)).setup();
			// A reward with no audio URL still gives the page an audioUrl parameter, which is
			// empty.
			assertEquals("", Uri.parse(shadowOf(webView((ViewGroup) controller.get().getWindow().getDecorView()))
					.getLastLoadedUrl()).getQueryParameter("audioUrl"));
			// Leaving by Back and destroying the screen still confirms each reward, and the
			// confirmations arrive in the order the rewards were shown.
			controller.get().onBackPressed();
			controller.pause().stop().destroy();
		}
		waitFor("both confirmations", () -> server.received("clear_reward").size() == 2);
		assertEquals("r-11-3", server.received("clear_reward").get(1).get("id_rwd"));
	}

	@Test
	public void coinScreenAnimatesAndClosesItself() throws Exception {
		YogiCoinStatus coins = Robolectric.buildActivity(YogiCoinStatus.class).setup().get();
		// The layout is the first child of the content frame, and its first view's background is
		// the five-frame coin animation.
		ViewGroup layout = (ViewGroup) ((ViewGroup) coins.findViewById(android.R.id.content)).getChildAt(0);
		AnimationDrawable animation = (AnimationDrawable) layout.getChildAt(0).getBackground();
		assertEquals(5, animation.getNumberOfFrames());
		assertFalse(coins.isFinishing());
		// The test never finishes this screen, so the screen closes itself after a while, and
		// waitFor allows for that.
		waitFor("the coin screen to close", () -> coins.isFinishing());
	}

	@Test
	public void assessmentSendsTheAnswersThroughTheServiceAndClosesWithoutQuestions() throws Exception {
		play.setChild(ANNA, game);
		YogiAssesment quiz = Robolectric.buildActivity(YogiAssesment.class, new Intent(app, YogiAssesment.class)
				.putExtra("app_name", "Numbers").putExtra("package_name", "zok.android.numbers").putExtra("chapter_num", "3"))
				.setup().get();
		WebView page = webView((ViewGroup) quiz.getWindow().getDecorView());
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("/child/questions/questions.php", url.getPath());
		assertEquals("11", url.getQueryParameter("currentProfileId"));
		assertEquals("3", url.getQueryParameter("chapterNum"));

		// The page's hook can only send through the bound EventService; until binding completes,
		// mREventService is null.
		waitFor("the binding", () -> quiz.mREventService != null);
		Object comprehension = shadowOf(page).getJavascriptInterface("YogiComprehension");
		// The server receives these arguments as num_level_evt 4, level_played_evt 2 and
		// completion_rate_evt "75.0".
		callHook(comprehension, "registerEvent", ValnoTro.SUCCESS, 4, 1, 75);
		Map<String, String> sent = server.await("event_evt", 1, 5000).get(0);
		assertEquals("4", sent.get("num_level_evt"));
		assertEquals("2", sent.get("level_played_evt"));
		assertEquals("75.0", sent.get("completion_rate_evt"));

		// Navigating to noquestion.php on the server is taken over by the client and finishes the
		// screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getUrl() + "/child/questions/noquestion.php"));
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void assessmentKeepsOtherSitesOutOfItsPageAndWakesItOnResume() throws Exception {
		ActivityController<YogiAssesment> controller = Robolectric.buildActivity(YogiAssesment.class, new Intent(app, YogiAssesment.class)
				.putExtra("app_name", "Numbers").putExtra("package_name", "zok.android.numbers").putExtra("chapter_num", "3")).setup();
		WebView page = webView((ViewGroup) controller.get().getWindow().getDecorView());
		// A link to another site is kept out of the WebView: the page stays on questions.php, and
		// an ACTION_VIEW intent opens the link outside the app.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/game"));
		assertEquals("/child/questions/questions.php", Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
		Intent opened = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://elsewhere.example/game", opened.getDataString());

		// Pages on the test server are also intercepted, but the client loads them into the same
		// WebView itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getUrl() + "/child/questions/next.php"));
		assertEquals(server.getUrl() + "/child/questions/next.php", shadowOf(page).getLastLoadedUrl());

		// Resuming the activity also resumes its WebView.
		controller.pause().resume();
		assertTrue(shadowOf(page).wasOnResumeCalled());
	}
}
