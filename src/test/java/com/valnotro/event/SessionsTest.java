/*
 * Checks how EventService builds a play session from starts and ends of user activity. Active time
 * adds up only between each start and its end, and the session is sent when it closes. A session
 * closes on a change of child, after 60 s without a new start, on endUserSession, on the service's
 * destruction, on another child's start intent, or at shutdown. When offline, the closed session
 * is stored instead of sent.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.valnotro.event.dao.EventDAO;
import com.valnotro.event.dao.EventDAOLocalDbImpl;

import zok.android.numbers.ServiceHost;

public class SessionsTest extends EventTestCase {

	/**
	 * One start/end pair lasting about ms. The service's intents are then processed and the
	 * background loopers idled, so the end is recorded before the next step.
	 */
	private void playFor(long ms) throws Exception {
		play.startUserActivity(game);
		Thread.sleep(ms);
		play.endUserActivity(game);
		waitFor("the service", () -> true);
		ServiceHost.idleBackgroundLoopers();
	}

	@Test
	public void sessionWithActiveTimeIsSentWhenItCloses() throws Exception {
		play.setChild(ANNA, game);
		playFor(300);
		playFor(200);
		play.setChild(BEN, game);
		// Selecting the other child closes the first child's session, whose two activities add up
		// to at least 500 ms.
		waitFor("Anna's session", () -> server.received("session_ses").size() == 1);
		Map<String, String> anna = server.received("session_ses").get(0);
		assertEquals("11", anna.get("child_id_ses"));
		assertEquals("Numbers", anna.get("app_name_ses"));
		long active = Long.parseLong(anna.get("session_length_ses"));
		assertTrue("active ms " + active, active >= 500 && active < 3000);

		// no new start within 60 s after the last end closes the session
		playFor(100);
		// Advancing the main looper by 61 s, one more than the 60 s limit, fires the close without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor("Ben's session", () -> server.received("session_ses").size() == 2);
		assertEquals("12", server.received("session_ses").get(1).get("child_id_ses"));
	}

	@Test
	public void endingTheSessionDuringAnActivityAddsOnlyThatActivitysTime() throws Exception {
		play.setChild(ANNA, game);
		playFor(500);
		play.startUserActivity(game);
		Thread.sleep(300);
		// Ending here adds only the running activity's 300 ms to the 500 ms already counted,
		// giving 800 to under 1300.
		ValnoTro.endUserSession(game);
		waitFor("the service", () -> true);
		long active = Long.parseLong(server.await("session_ses", 1, 5000).get(0).get("session_length_ses"));
		// counting the first activity twice would give 1300 or more
		assertTrue("active ms " + active, active >= 800 && active < 1300);
	}

	@Test
	public void aServiceStoppedBetweenActivitiesClosesTheSessionAtItsLastEnd() throws Exception {
		play.setChild(ANNA, game);
		playFor(300);
		Thread.sleep(600);
		// The service is destroyed 600 ms after the last end, so adding those 600 ms would push
		// the total past 800.
		host.service(EventService.class).onDestroy();
		long active = Long.parseLong(server.await("session_ses", 1, 5000).get(0).get("session_length_ses"));
		// the time since the last end is not play
		assertTrue("active ms " + active, active >= 300 && active < 800);
	}

	@Test
	public void anotherChildsStartClosesTheSession() throws Exception {
		play.setChild(ANNA, game);
		playFor(100);
		StartUserActivityEvent start = new StartUserActivityEvent();
		start.setChildId("12");
		start.setUserId(play.getDeviceId());
		start.setStartDate(new Date());
		start.setEndDate(new Date());
		// A START_USER_ACTIV_ACTION intent for child 12 on the same device ends child 11's open
		// session, and that session is the one the server receives.
		app.startService(new Intent(EventService.START_USER_ACTIV_ACTION).setClass(app, EventService.class).putExtra("event", start));
		waitFor("the service", () -> true);
		List<Map<String, String>> sessions = server.await("session_ses", 1, 5000);
		assertEquals("11", sessions.get(0).get("child_id_ses"));
	}

	@Test
	public void offlineTheSessionClosedAtShutdownIsStored() throws Exception {
		play.setChild(ANNA, game);
		playFor(100);
		goOffline();
		// The shutdown broadcast closes the open session, and with no network the session goes
		// into the local event database.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		waitFor("the service", () -> true);
		ServiceHost.idleBackgroundLoopers();

		EventDAO dao = new EventDAOLocalDbImpl(app).open();
		Cursor stored = dao.fetchAllEvents();
		assertEquals(1, stored.getCount());
		stored.moveToFirst();
		// In the row, column 1 is the event type, 7 the child id and 14 the try count, which is
		// "0" for a session never sent.
		assertEquals(EventDAO.TYPE_SESSION, stored.getString(1));
		assertEquals("11", stored.getString(7));
		assertEquals("0", stored.getString(14));
		stored.close();
		dao.close();
		assertEquals(0, server.received("session_ses").size());
	}
}
