package zok.android.numbers.activity;

import android.content.Intent;
import android.util.Log;

import com.valnotro.event.ValnoTro;

/**
 * Tracks runs of same-kind first answers per task and reports each finished run as one ValnoTro
 * event: type 100 for a correct run, 0 for an incorrect run.
 */
public abstract class ValnoTroActivity extends TaskActivity {

    static int RESULT_SEND_DATA = 5;
	
	private int mCorrectAnswersCounter;
	private int mIncorrectAnswersCounter;

    protected abstract int getValnoTroLevel();

	@Override
	protected void onResume() {
		// Activity start is reported before the superclass resumes, and only when ValnoTro is
		// available.
		if( isValnoTroAvailable() ) {
			ValnoTro.getInstance( this ).startUserActivity( this );
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if( isValnoTroAvailable() ) {
			ValnoTro.getInstance( this ).endUserActivity( this );
		}
		super.onPause();
	}

	@Override
	protected void onCorrectAnswer( boolean showNextTaskAfterDelay ) {
		// Only a task's first answer counts, so retries after a wrong answer never change the
		// counters.
		if( mTaskAnswersCount == 0 ) {

			// A run of incorrect answers ends: report it as a failure
			if( mCorrectAnswersCounter == 0 && mIncorrectAnswersCounter > 0 ) {
                sendReport( ValnoTro.FAILURE, mIncorrectAnswersCounter );
                mIncorrectAnswersCounter = 0;
			}
			mCorrectAnswersCounter++;
		}
		super.onCorrectAnswer( showNextTaskAfterDelay );
	}

	@Override
	protected void onIncorrectAnswer() {

		if( mTaskAnswersCount == 0 ) {

			// A run of correct answers ends: report it as a success
			if( mIncorrectAnswersCounter == 0 && mCorrectAnswersCounter > 0 ) {
                sendReport( ValnoTro.SUCCESS, mCorrectAnswersCounter );
                mCorrectAnswersCounter = 0;
			}
			mIncorrectAnswersCounter++;
		}
		super.onIncorrectAnswer();
	}

	@Override
	public void onBackPressed() {
		// A run still open when leaving is handed to the caller as a result instead of being
		// reported here.
		if( mIncorrectAnswersCounter == 0 && mCorrectAnswersCounter > 0 ) {
            setResult( ValnoTro.SUCCESS, mCorrectAnswersCounter );
			mCorrectAnswersCounter = 0;
		}
		else if( mCorrectAnswersCounter == 0 && mIncorrectAnswersCounter > 0 ) {
            setResult( ValnoTro.FAILURE, mIncorrectAnswersCounter );
			mIncorrectAnswersCounter = 0;
		}
		super.onBackPressed();
	}

    private void setResult( int eventType, int answersCount ) {
        Intent i = new Intent();

        i.putExtra("eventType", eventType)
         .putExtra("answersCount", answersCount)
         .putExtra( "level", getValnoTroLevel() );

        setResult( RESULT_SEND_DATA, i );
    }

	private void sendReport( int eventType, int answersCount ) {
		
		if( !isValnoTroAvailable() ) {
			return;
		}
		// Ten points per answer in the run, capped at 100: a run of 4 scores 40, a run of 12
		// scores 100.
		int score = Math.min( 100, answersCount * 10 );
		
		Log.d( getClass().getSimpleName(), "!!!!!!!!!!!!!!!!! ValnoTro level:" + getValnoTroLevel() + ",eventType: " + (eventType == ValnoTro.SUCCESS ? ValnoTro.SUCCESS_STRING : ValnoTro.FAILURE_STRING) + ", score: " + score );

        ValnoTro.getInstance( this ).registerEvent( this, eventType, getValnoTroLevel(), score );
    }
}
