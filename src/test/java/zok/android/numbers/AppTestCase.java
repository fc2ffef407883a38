package zok.android.numbers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandIn;
import standin.StandInServer;

/**
 * Base of the app's tests: a device with an SD card, the stand-in server with fresh data, the
 * SDK's settings pointing at it, and the app's process-wide singletons as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** static fields that live as long as the app's process */
	private static final String[][] PROCESS_STATE = {
		{ "com.valnotro.event.ValnoTro", "instance" },
		{ "com.valnotro.config.YogiConfig", "instance" },
		{ "com.valnotro.security.SecurityConfig", "instance" },
		{ "com.valnotro.event.ScoreManager", "instance" },
		{ "com.valnotro.util.ImageCacheManager", "instance" },
		{ "com.valnotro.video.VideoConfigManager", "instance" },
		{ "com.valnotro.share.ShareUtil", "instance" },
		{ "com.valnotro.commerce.PurchaseManager", "instance" },
		{ "com.valnotro.util.AppUtils", "marketplace" },
		{ "com.valnotro.util.AppUtils", "mAppSoundState" },
		{ "com.valnotro.util.YogiJsHooks", "mSoundPool" },
		{ "com.valnotro.notification.ua.UAManager", "instance" },
		{ "com.urbanairship.UAirship", "sShared" },
		{ "com.urbanairship.push.PushManager", "sShared" },
	};

	protected StandInServer server;
	protected Application app;
	protected ServiceHost host;

	@Before
	public void setUpDeviceAndServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandIn.setUp();
		server.reset();
		for (String[] field : PROCESS_STATE) {
			setStatic(field[0], field[1], null);
		}
		setStatic("com.valnotro.util.DeviceUtils", "mCachedDeviceId", "");
		// the device plays any sound it is given, in a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app);
	}

	/**
	 * Takes the device offline.
	 * @return the network it had, to come back online with setNetwork
	 */
	protected NetworkInfo goOffline() {
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		setNetwork(null);
		return network;
	}

	protected void setNetwork(NetworkInfo network) {
		shadowOf(connectivity()).setActiveNetworkInfo(network);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected static void setStatic(String className, String fieldName, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(fieldName);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs the main looper and the started services, as the host does, until the condition holds;
	 * background threads may bring it.
	 */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			host.deliverStartedServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Calls a page's JavaScript hook by name, as the web view's bridge does. */
	protected static Object callHook(Object hooks, String name, Object... args) throws Exception {
		for (java.lang.reflect.Method m : hooks.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(hooks, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The texts of the visible text views under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
