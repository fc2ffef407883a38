package com.valnotro.event;

import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the record of the user's best results for each level.
 */

public class ScoresHolder {
	// we keep a reference to the level total. Be sure to set it correctly or
	// you'll get trouble with the progression rate
	public int levelTotal;
	/**
	 * Map from child id to a map from level to that level's best rates.
	 */
	private Map<String, Map<Integer, ScoreInfo>> scoresByChild;
	public static String TAG = "Scores";

	public ScoresHolder() {
		// key: String for childId (could be numeric as well)
		scoresByChild = new HashMap<String, Map<Integer, ScoreInfo>>();
	}

	// the score is the product of completion rate and success rate
	public static Integer calculateScore(Integer successRate,
			Integer completionRate) {
		// Example: success 80 times completion 50 gives 4000. Large rates can overflow int.
		return successRate * completionRate;
	}

	public void addScores(ScoresHolder scores) {
		Set<Map.Entry<String, Map<Integer, ScoreInfo>>> entries = scores
				.getEntries();
		for (Map.Entry<String, Map<Integer, ScoreInfo>> e : entries) {
			String childId = e.getKey();
			Map<Integer, ScoreInfo> scoresForChild = e.getValue();
			Set<Map.Entry<Integer, ScoreInfo>> scoreEntries = scoresForChild
					.entrySet();
			for (Map.Entry<Integer, ScoreInfo> se : scoreEntries) {
				// Each entry passes through addScore, so when two sources hold the same level the
				// better rates stay.
				addScore(childId, se.getKey(), se.getValue().getMaxCompletion(),
						se.getValue().getMaxSuccess());
			}
		}
	}

	/**
	 * Add the specified score to the current object. If a previous, better score had
	 * been entered, it will be kept. 
	 * @param childId
	 * @param level
	 * @param newCompletionRateInt
	 * @param newSuccessRateInt
	 * @return
	 */
	public AddScoreResult addScore(String childId, Integer level,Integer newCompletionRateInt, Integer newSuccessRateInt) {
		AddScoreResult result = new AddScoreResult();
		int newSuccessRate = newSuccessRateInt;
		int newCompletionRate = newCompletionRateInt;
		// Computed before the null check, so a null rate throws here even when the child id or
		// level is null.
		Integer newScoreInt = calculateScore(newSuccessRateInt,newCompletionRateInt);
		if (childId == null || level == null) {
			YLog.e(TAG, "addScore: one element is null, can't add");
			return result;
		}
		// level not null
		Map<Integer, ScoreInfo> scoresForChild = scoresByChild.get(childId);
		if (scoresForChild != null) {
			ScoreInfo scoreInfoForLevel = scoresForChild.get(level);
			if (scoreInfoForLevel != null) {
				// we already have an existing score for that level
				Integer currentScore = scoreInfoForLevel.getScore();
				int currentCompletionRate = scoreInfoForLevel.getMaxCompletion();
				int currentSuccessRate = scoreInfoForLevel.getMaxSuccess();
				// the success rate is considered to be more important
				if (newSuccessRate > currentSuccessRate) {
					// better success rate, keep the improved rate
					scoreInfoForLevel.setRates(newSuccessRate, newCompletionRate);
					result.isScoreInfoUpdated = true;
				} else if (newSuccessRate == currentSuccessRate) {
					// we want the score to be an increment in success or
					// completion rate
					if (newCompletionRate > currentCompletionRate) {
						// same success rate, better completion rate
						scoreInfoForLevel.setMaxCompletion(newCompletionRate);
						result.isScoreInfoUpdated = true;
					}
				}
				// Whether the score increased is judged on the product against the old stored
				// score, apart from whether the rates were replaced.
				if (newScoreInt.compareTo(currentScore) > 0) {
					// yield a coin only if the score went up
					result.hasScoreIncreased = true;
				}
			} else {
				//no previous entry for this level, new score is automatically
				//an improvement
				ScoreInfo newScoreInfo = new ScoreInfo(newCompletionRate,newSuccessRate);
				scoresForChild.put(level, newScoreInfo);
				result.isScoreInfoUpdated = true;
				// A first entry counts as an increase only if its score is above zero, for example
				// when neither rate is 0.
				if (newScoreInt.intValue() > 0) {
					result.hasScoreIncreased = true;
				} else {
					result.hasScoreIncreased = false;
				}
			}

		} else {
			// this is the first score entered
			Map<Integer, ScoreInfo> firstScoreForChild = new HashMap<Integer, ScoreInfo>();
			ScoreInfo newScoreInfo = new ScoreInfo(newCompletionRate,
					newSuccessRate);
			firstScoreForChild.put(level, newScoreInfo);
			scoresByChild.put(childId, firstScoreForChild);
			result.isScoreInfoUpdated = true;
			if (newScoreInt.intValue() > 0) {
				result.hasScoreIncreased = true;
			} else {
				result.hasScoreIncreased = false;
			}
		}
		return result;
	}

	/**
	 * Returns the live entry set, so changes through it change this holder.
	 */
	public Set<Map.Entry<String, Map<Integer, ScoreInfo>>> getEntries() {
		return scoresByChild.entrySet();
	}

	/**
	 * retrieves a list of scores for all known children
	 */
	public List<Score> getScores() {
		List<Score> scoresList = new ArrayList<Score>();
		for (Map.Entry<String, Map<Integer, ScoreInfo>> scoresForChild : getEntries()) {
			String childId = scoresForChild.getKey();
			Map<Integer, ScoreInfo> scores = scoresForChild.getValue();
			for (Map.Entry<Integer, ScoreInfo> s : scores.entrySet()) {
				Score score = new Score();
				score.setChildId(childId);
				score.setLevel(s.getKey());
				score.setCompletionRate(s.getValue().getMaxCompletion());
				score.setSuccessRate(s.getValue().getMaxSuccess());
				scoresList.add(score);
			}
		}
		return scoresList;
	}

	/**
	 * retrieves the scores of a child, by level
	 * 
	 * @param childId
	 * @return the scores of the specified child. Can return null
	 *         if none was previously entered 
	 */
	public Map<Integer, ScoreInfo> getScores(String childId) {
		// Returns the stored map itself, not a copy.
		return scoresByChild.get(childId);
	}

	/**
	 * retrieves an existing score for a specific level
	 * 
	 * @param childId
	 * @param level
	 * @return info on the score of the specified child and level. Can return null
	 *         if none was previously entered 
	 */
	public ScoreInfo getScoreInfoForLevel(String childId, Integer level) {
		ScoreInfo scoreInfo = null;
		Map<Integer, ScoreInfo> scoreForChild = this.getScores(childId);
		if (scoreForChild != null) {
			scoreInfo = scoreForChild.get(level);
		}
		return scoreInfo;
	}

	public void put(String childId, Map<Integer, ScoreInfo> scoresForChild) {
		this.scoresByChild.put(childId, scoresForChild);
	}

	public float getProgressionRate(String childId) {
		float ret = 0;
		Map<Integer, ScoreInfo> scoresForChild = scoresByChild.get(childId);
		// Throws a NullPointerException if the child has no scores; callers add a score first.
		Set<Map.Entry<Integer, ScoreInfo>> scoreSet = scoresForChild.entrySet();
		int total = 0;
		for (Map.Entry<Integer, ScoreInfo> e : scoreSet) {
			total += e.getValue().getScore().intValue();
		}
		// Sum of level scores divided by levelTotal; with levelTotal at 0 a float division gives
		// Infinity or NaN. Example: scores 4000 and 6000 over 4 levels give 2500.0.
		ret = (float) total / levelTotal;
		return ret;
	}

	public int getLevelTotal() {
		return levelTotal;
	}

	public void setLevelTotal(int levelTotal) {
		this.levelTotal = levelTotal;
	}

	public static class AddScoreResult {
		/**
		 * Set when the product of success and completion for the level went up.
		 */
		boolean hasScoreIncreased = false;
		/**
		 * Set when the stored rates for the level changed and need saving.
		 */
		boolean isScoreInfoUpdated = false;
	}
}
