package zok.android.numbers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valnotro.config.YogiChild;
import com.valnotro.event.EventService;
import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;

import zok.android.numbers.AppTestCase;

public class ValnoTroActivityTest extends AppTestCase {

	/** a game's task screen: it only gives its level */
	public static class CountingTask extends ValnoTroActivity {
		@Override
		protected int getValnoTroLevel() {
			return 2;
		}
	}

	@Test
	public void runsOfFirstAnswersAreReportedAndTheOpenRunIsHandedBack() throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		host.service(EventService.class);
		ValnoTro.getInstance(app).setChild(new YogiChild(11, 5, null, "Anna", null), app);
		ActivityController<CountingTask> controller = Robolectric.buildActivity(CountingTask.class).setup();
		CountingTask task = controller.get();

		task.onCorrectAnswer(false);
		task.onCorrectAnswer(false);
		task.onCorrectAnswer(true);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		task.onIncorrectAnswer();
		task.onIncorrectAnswer();
		task.onCorrectAnswer(false);
		waitFor("the run of correct answers", () -> server.received("event_evt").size() == 1);
		Map<String, String> success = server.received("event_evt").get(0);
		assertEquals("100.0", success.get("success_rate_evt"));
		assertEquals("30.0", success.get("completion_rate_evt"));
		assertEquals("3", success.get("level_played_evt"));

		task.onIncorrectAnswer();
		task.onCorrectAnswer(false);
		task.onCorrectAnswer(false);
		waitFor("the run of incorrect answers", () -> server.received("event_evt").size() == 2);
		assertEquals("0.0", server.received("event_evt").get(1).get("success_rate_evt"));
		assertEquals("20.0", server.received("event_evt").get(1).get("completion_rate_evt"));

		controller.pause();
		task.onBackPressed();
		assertTrue(task.isFinishing());
		assertEquals(5, shadowOf(task).getResultCode());
		Intent open = shadowOf(task).getResultIntent();
		assertEquals(100, open.getIntExtra("eventType", -1));
		assertEquals(1, open.getIntExtra("answersCount", -1));
		assertEquals(2, open.getIntExtra("level", -1));

		// resumed and paused: the screen's play is one session of the child
		ValnoTro.endUserSession(task);
		waitFor("the session", () -> server.received("session_ses").size() == 1);
		assertEquals("11", server.received("session_ses").get(0).get("child_id_ses"));
	}
}
