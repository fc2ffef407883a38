/*
 * Shows OK-only alerts and keeps each one in a static list, so dismissAll can close the ones still
 * showing and then empty the list. Both methods lock the class, so the list is never changed while
 * it is walked.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The offer wall's alerts; the screens dismiss the ones still open when they stop.
 */
public class DialogUtils {

	private static final List<Dialog> sShown = new ArrayList<Dialog>();

	public static synchronized Dialog showAlert(Context context, int icon, String title, String message) {
		Dialog alert = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
		sShown.add(alert);
		return alert;
	}

	public static synchronized void dismissAll() {
		for (Dialog dialog : sShown) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		sShown.clear();
	}
}
