package unnamed;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner a list tab shows while a page loads.
 */
public class LoadingView extends ProgressBar {

	public LoadingView(Context context) {
		super(context);
		// Spins without a progress value because the page's load time isn't known.
		setIndeterminate(true);
	}
}
