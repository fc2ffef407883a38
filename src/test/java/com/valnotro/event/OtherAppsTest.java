/*
 * Checks sessions of other apps reported through ValnoTro. A launched app's time counts only while
 * user activity runs, and it is sent when the app ends. Directly reported sessions are sent with
 * their own child and duration. The second test makes sure that untracked or empty calls start no
 * service at all.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class OtherAppsTest extends EventTestCase {

	@Test
	public void launchedAppsActiveTimeIsSentWhenItEnds() throws Exception {
		play.setChild(ANNA, game);
		waitFor("the service", () -> true);
		play.appLaunched("zok.android.letters", "Letters");
		// Active time is 300 ms before the stop plus about 200 ms after the restart; the 300 ms
		// pause between them is not counted, so 500 to 800 ms passes.
		Thread.sleep(300);
		play.appUserActivityStopped();
		Thread.sleep(300);
		play.appUserActivityStarted();
		Thread.sleep(200);
		play.appEnded(game);
		waitFor("the session", () -> server.received("session_ses").size() == 1);
		Map<String, String> session = server.received("session_ses").get(0);
		assertEquals("zok.android.letters", session.get("app_id"));
		assertEquals("Letters", session.get("app_name_ses"));
		assertEquals("11", session.get("child_id_ses"));
		long active = Long.parseLong(session.get("session_length_ses"));
		assertTrue("active ms " + active, active >= 500 && active < 800);

		// A direct report keeps its own child id, 12, rather than the selected child 11, and sends
		// its 90000 ms unchanged.
		play.reportExternalAppSession(game, "zok.android.shapes", "Shapes", new Date(), "12", 90000);
		waitFor("the reported session", () -> server.received("session_ses").size() == 2);
		assertEquals("90000", server.received("session_ses").get(1).get("session_length_ses"));
		assertEquals("12", server.received("session_ses").get(1).get("child_id_ses"));
	}

	@Test
	public void untrackedOrEmptySessionsAreIgnored() throws Exception {
		shadowOf(game).clearStartedServices();
		// appEnded without appLaunched before it and appUserActivityStarted with nothing tracked
		// must start nothing. The same holds for reports with 0 ms, with child id "-1" or with a
		// null child.
		play.appEnded(game);
		play.appUserActivityStarted();
		play.reportExternalAppSession(game, "zok.android.shapes", "Shapes", new Date(), "12", 0);
		play.reportExternalAppSession(game, "zok.android.shapes", "Shapes", new Date(), "-1", 5000);
		play.reportExternalAppSession(game, "zok.android.shapes", "Shapes", new Date(), null, 5000);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
