/*
 * Checks the per-level best scores of the selected child. Checkpoints sent through ValnoTro update
 * the locally stored scores. The config refreshed from the server is merged with them, and the
 * result is read back through the page hook. The second test drives ScoreDAO directly: its empty
 * state, one saved score, and a batch inserted over it.
 */
package com.valnotro.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.valnotro.event.dao.DAOFactory;
import com.valnotro.event.dao.ScoreDAO;
import com.valnotro.util.YogiJsHooks;

public class ScoresTest extends EventTestCase {

	/** level -> "max_success/max_completion" of the selected child, as the page hook answers */
	private static String scores(Activity page) throws Exception {
		// Builds a compact string such as "11: 2=100/60 3=100/50" from the hook's JSON. Levels 0
		// to 9 are listed in ascending order whatever order the array has, and levels outside that
		// range are left out.
		JSONObject child = new JSONObject(new YogiJsHooks(page).getSelectedChild());
		JSONArray levels = child.getJSONArray("scores");
		StringBuilder sb = new StringBuilder(child.getInt("id") + ":");
		for (int level = 0; level < 10; level++) {
			for (int i = 0; i < levels.length(); i++) {
				JSONObject s = levels.getJSONObject(i);
				if (s.getInt("level") == level) {
					sb.append(" ").append(level).append("=").append(s.getInt("max_success")).append("/").append(s.getInt("max_completion"));
				}
			}
		}
		return sb.toString();
	}

	private void checkpoint(int success, int level, int completion) throws Exception {
		// The count is taken before sending, so the wait ends only when exactly one more event_evt
		// call has arrived.
		int before = server.received("event_evt").size();
		play.registerEvent(game, success, level, completion);
		waitFor("the checkpoint", () -> server.received("event_evt").size() == before + 1);
		waitFor("the local score", () -> true);
	}

	@Test
	public void bestRatesAreKeptAndMergedWithTheConfig() throws Exception {
		new YogiJsHooks(game).refreshConfigSync();
		play.setChild(ANNA, game);
		// Before any checkpoint, level 2 = 100/60 comes only from the server config.
		assertEquals("11: 2=100/60", scores(game));

		// After a success at level 2 with completion 50, the expected string gains 3=100/50.
		// Neither of the two failures changes any maximum.
		checkpoint(ValnoTro.SUCCESS, 2, 50);
		checkpoint(ValnoTro.FAILURE, 2, 90);
		checkpoint(ValnoTro.FAILURE, 1, 20);
		waitFor("three local scores", () -> scores(game).equals("11: 2=100/60 3=100/50"));

		// the parent center changes the scores; the config comes back within a minute of the local ones
		server.setChildValue(11, "scores", new JSONObject()
				.put("zok.android.numbers", new JSONArray()
						.put(new JSONObject().put("level", 3).put("max_success", 100).put("max_completion", 40))
						.put(new JSONObject().put("level", 5).put("max_success", 80).put("max_completion", 100))));
		new YogiJsHooks(game).refreshConfigSync();
		// The merge is per level. Level 3 keeps the local 50 over the server's 40, level 5
		// (80/100) exists only on the server and is added, and level 2 stays 100/60.
		assertEquals("11: 2=100/60 3=100/50 5=80/100", scores(game));
	}

	@Test
	public void theScoreStoreTellsItIsEmptyAndTakesABatchOverAStoredScore() throws Exception {
		ScoreDAO dao = DAOFactory.getScoreDAO(app);
		assertFalse(dao.hasScores());
		assertNull(dao.getLastUpdatedTime());
		Score stored = new Score();
		stored.setChildId("11");
		stored.setLevel(2);
		stored.setCompletionRate(60);
		stored.setSuccessRate(100);
		dao.saveScore(stored);
		assertTrue(dao.hasScores());
		// With scores stored only for child 11, excluding that child leaves no last-updated time.
		assertNull(dao.getLastUpdatedTimeExceptForChild("11"));

		ScoresHolder batch = new ScoresHolder();
		batch.addScore("11", 2, 80, 100);
		batch.addScore("11", 3, 40, 0);
		dao.insertScores(batch);
		// The batch's level 2 value of 80 replaces the stored 60 rather than being refused as a
		// duplicate, and level 3 is added with 40.
		assertEquals(Integer.valueOf(80), dao.getAllScores().getScoreInfoForLevel("11", 2).getMaxCompletion());
		assertEquals(Integer.valueOf(40), dao.getAllScores().getScoreInfoForLevel("11", 3).getMaxCompletion());
		dao.close();
	}
}
