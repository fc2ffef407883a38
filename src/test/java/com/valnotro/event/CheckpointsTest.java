/*
 * Robolectric tests of ValnoTro's event reporting from the game: a registered result goes to the
 * server as an event_evt request, a first score opens the coin screen and a later success the
 * reward screen, a bound screen reports through its service while a guest's score stays on the
 * device, and a service binding that never connects is released.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.valnotro.event.dao.DAOFactory;

import zok.android.numbers.ServiceHost;

public class CheckpointsTest extends EventTestCase {

	private Intent nextScreen(Activity activity) throws Exception {
		// A one-element array, because the lambda can't assign a local; it keeps the intent the
		// wait found.
		Intent[] started = new Intent[1];
		waitFor("a screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void checkpointIsSentAndTheRewardComesBackOnTheNextSuccess() throws Exception {
		play.setChild(ANNA, game);
		play.registerEvent(game, ValnoTro.SUCCESS, 2, 80);
		waitFor("the checkpoint", () -> server.received("event_evt").size() == 1);
		Map<String, String> sent = server.received("event_evt").get(0);
		assertEquals("11", sent.get("child_id_evt"));
		// Level index 2 is sent as 3, a success as a success rate of 100.0 and the completion of
		// 80 as 80.0.
		assertEquals("3", sent.get("level_played_evt"));
		assertEquals("6", sent.get("num_level_evt"));
		assertEquals("100.0", sent.get("success_rate_evt"));
		assertEquals("80.0", sent.get("completion_rate_evt"));
		assertEquals("zok.android.numbers", sent.get("app_id"));
		// a first score for the level: the coin screen
		assertEquals(YogiCoinStatus.class.getName(), nextScreen(game).getComponent().getClassName());
		ServiceHost.idleBackgroundLoopers();

		// A failure is reported too, with a success rate of 0.0.
		play.registerEvent(game, ValnoTro.FAILURE, 2, 90);
		waitFor("the failure", () -> server.received("event_evt").size() == 2);
		assertEquals("0.0", server.received("event_evt").get(1).get("success_rate_evt"));

		play.registerEvent(game, ValnoTro.SUCCESS, 4, 100);
		// The third event, a success, brings the reward screen with the reward as a parcelable
		// extra.
		Intent rewardScreen = nextScreen(game);
		assertEquals(RewardDisplayActivity.class.getName(), rewardScreen.getComponent().getClassName());
		Reward reward = rewardScreen.getParcelableExtra("reward");
		assertEquals("r-11-1", reward.getId());
		assertEquals("gold star", reward.getValue());
		assertEquals(3, server.received("event_evt").size());
	}

	@Test
	public void boundScreenSendsThroughTheServiceAndGuestStaysLocal() throws Exception {
		play.setChild(BEN, game);
		YogiManagedActivity screen = Robolectric.buildActivity(YogiManagedActivity.class).setup().get();
		// The event service connects asynchronously, so the test waits for the binding before
		// registering.
		waitFor("the binding", () -> screen.mREventService != null);
		screen.registerEvent(ValnoTro.SUCCESS, 0, 50);
		Map<String, String> sent = server.await("event_evt", 1, 5000).get(0);
		assertEquals("12", sent.get("child_id_evt"));
		assertEquals("1", sent.get("level_played_evt"));
		assertEquals(YogiCoinStatus.class.getName(), nextScreen(screen).getComponent().getClassName());

		// Once the player is anonymous, the score is kept locally under child "-1" at level 6,
		// index 5 plus one, with no request sent and no screen opened.
		play.setAnonymousPlayer(game);
		screen.registerEvent(ValnoTro.SUCCESS, 5, 70);
		ScoreInfo guestScore = DAOFactory.getScoreDAO(app).getAllScores().getScoreInfoForLevel("-1", 6);
		assertEquals(Integer.valueOf(70), guestScore.getMaxCompletion());
		ServiceHost.idleBackgroundLoopers();
		assertEquals(1, server.received("event_evt").size());
		assertTrue(shadowOf(screen).getNextStartedActivity() == null);
	}

	@Test
	public void aBindingThatTimesOutIsLetGo() throws Exception {
		play.setChild(ANNA, game);
		// the main looper stands still, so the connection never arrives
		play.registerEvent(game, ValnoTro.SUCCESS, 2, 80);
		// Polls every 50 ms for up to 6 seconds until the pending connection has been unbound.
		long end = System.currentTimeMillis() + 6000;
		while (shadowOf(app).getUnboundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
