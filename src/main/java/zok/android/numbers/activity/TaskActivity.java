package zok.android.numbers.activity;

import android.app.Activity;
import android.os.Handler;

/**
 * Base of the game's task screens: counts the answers given to the current task, and moves on to
 * the next task once the answer is correct.
 */
public abstract class TaskActivity extends Activity {

	private static final long NEXT_TASK_DELAY = 1000;
	private static final String TOTAL_LEVELS_KEY = "valnotro.totalLevels";

	/** answers given to the current task so far: 0 until its first answer */
	protected int mTaskAnswersCount;

	/**
	 * Bound to the looper of the thread that creates the activity, so its posts run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	protected void onCorrectAnswer(boolean showNextTaskAfterDelay) {
		mTaskAnswersCount++;
		if (showNextTaskAfterDelay) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startNextTask();
				}
			}, NEXT_TASK_DELAY);
		} else {
			startNextTask();
		}
	}

	protected void onIncorrectAnswer() {
		mTaskAnswersCount++;
	}

	private void startNextTask() {
		// The count of answers starts again at 0 for each task.
		mTaskAnswersCount = 0;
	}

	/**
	 * @return true when the game declares its levels to ValnoTro, which the SDK needs to report them
	 */
	protected boolean isValnoTroAvailable() {
		// getIdentifier gives 0 when the app defines no integer resource with that name.
		return getResources().getIdentifier(TOTAL_LEVELS_KEY, "integer", getPackageName()) != 0;
	}
}
