package zok.android.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.valnotro.user.YogiUserRegActivity;

public class LauncherTest extends AppTestCase {

	@Test
	public void launcherShowsGuestAndAsksForRegistration() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		List<String> texts = texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("TAP YOUR NAME"));
		assertTrue(texts.toString(), texts.contains("Guest Player"));
		ShadowActivity.IntentForResult registration = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(YogiUserRegActivity.class.getName(), registration.intent.getComponent().getClassName());
		assertEquals(1, registration.requestCode);
	}
}
