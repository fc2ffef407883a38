/*
 * Checks the offline event queue: a session sent to EventService while the network is down is
 * stored in the local event database, and a later connectivity broadcast makes the service send
 * what is due. The helpers drive the service with intents and idle the background loopers, so that
 * assertions read a settled database through EventDAOLocalDbImpl. The second test swaps in other
 * credentials so that every send is refused. It then resets the stored try-after time by hand to
 * walk the retry schedule.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.valnotro.event.dao.EventDAO;
import com.valnotro.event.dao.EventDAOLocalDbImpl;
import com.valnotro.security.SecurityConfig;

import zok.android.numbers.ServiceHost;

public class OfflineQueueTest extends EventTestCase {

	/** Ends a played session of the child while offline: it is stored. */
	private void storeSessionOffline(String childId) throws Exception {
		// The network info returned here is handed back to setNetwork once the event is stored.
		NetworkInfo network = goOffline();
		SessionEvent session = new SessionEvent();
		session.setChildId(childId);
		session.setUserId(play.getDeviceId());
		session.setPackageName("zok.android.numbers");
		session.setApplicationName("Numbers");
		session.setStartDate(new Date());
		session.setEndDate(new Date());
		session.setDuration(4000);
		// The session travels as the "event" extra of an END_APP_LAUNCH_ACTION intent addressed to
		// EventService.
		app.startService(new Intent(EventService.END_APP_LAUNCH_ACTION).setClass(app, EventService.class).putExtra("event", session));
		waitFor("the service", () -> true);
		// Idling the background loopers makes sure the event is stored before the network is set
		// back.
		ServiceHost.idleBackgroundLoopers();
		setNetwork(network);
	}

	/** The network comes back: the connectivity receiver asks the service to send what is due. */
	private void networkReturns() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the service", () -> true);
		ServiceHost.idleBackgroundLoopers();
	}

	/** try count and try-after of the stored events */
	private List<long[]> stored() {
		// A DAO is opened and closed on every call, because waitFor conditions call this method
		// repeatedly.
		EventDAO dao = new EventDAOLocalDbImpl(app).open();
		List<long[]> rows = new ArrayList<long[]>();
		Cursor c = dao.fetchAllEvents();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			rows.add(new long[] { c.getLong(0), c.getLong(14), c.getLong(15) });
		}
		c.close();
		dao.close();
		return rows;
	}

	@Test
	public void storedEventsAreSentWhenTheNetworkReturns() throws Exception {
		storeSessionOffline("11");
		storeSessionOffline("12");
		assertEquals(2, stored().size());

		networkReturns();
		// Both stored sessions, for children 11 and 12, reach the server and the queue empties;
		// the first one keeps the 4000 ms duration set when it was stored.
		waitFor("the stored sessions", () -> server.received("session_ses").size() == 2);
		waitFor("the emptied queue", () -> stored().isEmpty());
		assertEquals("4000", server.received("session_ses").get(0).get("session_length_ses"));
	}

	@Test
	public void refusedEventsBackOffAndAreDroppedAfterTheFourthTry() throws Exception {
		// Child 99 does not belong to this account, so its refusal drops the event on the first
		// try instead of scheduling a retry.
		storeSessionOffline("99");
		networkReturns();
		// code 2 (not this account's child): not worth retrying
		waitFor("the dropped event", () -> stored().isEmpty());

		storeSessionOffline("11");
		// From here on the server refuses these credentials, so the stored event for child 11
		// stays queued and its try count rises.
		SecurityConfig.getInstance(app).setAccessInfo("tok-stolen", "sec-stolen");
		// Expected wait after each of tries 1 to 3, in seconds: 300 (5 min), 10800 (3 h) and 32400
		// (9 h).
		long[] expectedDelays = { 300, 3 * 3600, 9 * 3600 };
		for (int attempt = 1; attempt <= 3; attempt++) {
			final int tries = attempt;
			networkReturns();
			waitFor("try " + tries, () -> stored().get(0)[1] == tries);
			// (try-after − now) / 1000 gives seconds; for example, after try 2 this is about
			// 10800, and the check accepts anything within 60 s either side.
			long delay = (stored().get(0)[2] - new Date().getTime()) / 1000;
			assertTrue("retry in " + delay + " s", Math.abs(delay - expectedDelays[attempt - 1]) < 60);
			// time passes until the retry is due
			EventDAO dao = new EventDAOLocalDbImpl(app).open();
			// Keeping the count but writing try-after 0 makes the retry due at once, so the next
			// broadcast tries again without a wait of hours.
			dao.updateTryInfo(String.valueOf(stored().get(0)[0]), tries, 0);
			dao.close();
		}
		// The fourth refusal removes the event instead of scheduling a further delay, and no try
		// ever reached the session endpoint.
		networkReturns();
		waitFor("the event given up", () -> stored().isEmpty());
		assertEquals(0, server.received("session_ses").size());
	}
}
