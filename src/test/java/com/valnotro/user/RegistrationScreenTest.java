/*
 * Checks the web-based registration screen, YogiUserRegActivity, through the shadow of its
 * WebView. It covers which URL the screen loads and which query values it adds. It also checks how
 * the ValnoTro and ValnoTroInternal JavaScript hooks store access info and close the screen.
 * Further tests cover how its WebViewClient and WebChromeClient handle finish links, file
 * choosers, geolocation and video, and what happens offline or on a timeout. Each test opens its
 * own activity and reads results from that activity's shadow.
 */
package com.valnotro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;
import com.valnotro.util.YogiJsHooks;

import zok.android.numbers.AppTestCase;

public class RegistrationScreenTest extends AppTestCase {

	private YogiUserRegActivity open(Intent intent) {
		return Robolectric.buildActivity(YogiUserRegActivity.class, intent).setup().get();
	}

	private static String loadedUrl(YogiUserRegActivity activity) {
		// The last URL passed to loadUrl, including the javascript: URLs the screen pushes into
		// the page.
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	private static Object hooks(YogiUserRegActivity activity, String name) {
		// Returns the object the screen registered under that JavaScript interface name; callers
		// cast it or call its methods by reflection through callHook.
		return shadowOf(activity.mWebView).getJavascriptInterface(name);
	}

	@Test
	public void discoverPageCarriesDeviceScreenAppOriginAndChild() {
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class)
				.putExtra("origin", "YogiParentButton").putExtra("childid", 11));

		Uri url = Uri.parse(loadedUrl(activity));
		// Without a goToUrl extra the screen loads the discover page, so everything before the '?'
		// must be that page on the test server.
		assertEquals(server.getUrl() + "/parent/discover/discover.php", url.toString().substring(0, url.toString().indexOf('?')));
		assertEquals(ValnoTro.getInstance(app).getDeviceId(), url.getQueryParameter("name_dev"));
		assertEquals("1.0", url.getQueryParameter("vsdk"));
		assertEquals("android", url.getQueryParameter("os"));
		// 160.0 and 320 are the density and pixel width of Robolectric's default device.
		assertEquals("160.0", url.getQueryParameter("devicedensity"));
		assertEquals("320", url.getQueryParameter("widthpixels"));
		assertEquals("zok.android.numbers", url.getQueryParameter("app_id"));
		assertEquals("YogiParentButton", url.getQueryParameter("origin"));
		assertEquals("11", url.getQueryParameter("id_chd"));
		// An unsigned load carries no OAuth signature.
		assertEquals(null, url.getQueryParameter("oauth_signature"));
	}

	@Test
	public void signedGoToUrlCarriesTheAccessToken() throws Exception {
		SecurityConfig.getInstance(app).setAccessInfo("tok-smith", "sec-smith");
		// The intent names ChildWorldWebViewActivity, but the controller builds
		// YogiUserRegActivity, so only the extras matter; sign makes the screen add OAuth values
		// while keeping the goToUrl path and its own tab value.
		YogiUserRegActivity activity = open(new Intent(app, ChildWorldWebViewActivity.class)
				.putExtra("goToUrl", server.getUrl() + "/parent/kids.php?tab=2").putExtra("sign", true));

		Uri url = Uri.parse(loadedUrl(activity));
		assertEquals("/parent/kids.php", url.getPath());
		assertEquals("2", url.getQueryParameter("tab"));
		assertEquals("tok-smith", url.getQueryParameter("oauth_token"));
		assertEquals("zok-numbers", url.getQueryParameter("oauth_consumer_key"));
		assertFalse(url.getQueryParameter("oauth_signature").isEmpty());
	}

	@Test
	public void pageHooksStoreAccessInfoAndCloseTheScreen() throws Exception {
		// With closeAfterAuth, setAuthInfo both stores the access info and finishes the screen
		// with RESULT_OK.
		YogiUserRegActivity closing = open(new Intent(app, YogiUserRegActivity.class).putExtra("closeAfterAuth", true));
		((YogiJsHooks) hooks(closing, "ValnoTro")).setAuthInfo("tok-smith", "sec-smith");
		assertTrue(SecurityConfig.getInstance(app).hasAccessInfo());
		assertTrue(closing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(closing).getResultCode());

		YogiUserRegActivity staying = open(new Intent(app, YogiUserRegActivity.class));
		YogiJsHooks hooks = (YogiJsHooks) hooks(staying, "ValnoTro");
		hooks.setAuthInfo("tok-jones", "sec-jones");
		// Without that extra, setAuthInfo only stores the token, and the screen stays open until a
		// close hook runs.
		assertFalse(staying.isFinishing());
		assertEquals("tok-jones", SecurityConfig.getInstance(app).getAccessToken());
		hooks.closeCanceled();
		assertTrue(staying.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(staying).getResultCode());

		YogiUserRegActivity confirmed = open(new Intent(app, YogiUserRegActivity.class));
		((YogiJsHooks) hooks(confirmed, "ValnoTro")).closeOK();
		assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());
	}

	@Test
	public void finishActivityLinkClosesWithItsResultCode() {
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class));
		WebView view = activity.mWebView;
		// An ordinary link is left to the WebView (false) and does not close the screen.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.getUrl() + "/parent/next.php"));
		assertFalse(activity.isFinishing());

		// A finish_activity link is consumed (true), and its resultCode query value, 7 here,
		// becomes the screen's result code.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.getUrl() + "/finish_activity?resultCode=7"));
		assertTrue(activity.isFinishing());
		assertEquals(7, shadowOf(activity).getResultCode());
	}

	@Test
	public void chosenPicturesAreUploadedThenShownOnThePage() throws Exception {
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class));
		// ValnoTroInternal is a second interface, and its methods are called by reflection through
		// callHook.
		Object internalHooks = hooks(activity, "ValnoTroInternal");
		File picture = new File(app.getCacheDir(), "anna-new.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// 1234 zero bytes, so the size the server records can be checked against a known
			// number.
			out.write(new byte[1234]);
		}

		// uploadFile with child number 1 and field pic_1 starts a chooser for result; handing back
		// the file makes the screen push a javascript: URL that fills the pic_1 field.
		callHook(internalHooks, "uploadFile", 1, "pic_1");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(loadedUrl(activity).startsWith("javascript:field=document.getElementsByName('pic_1')"));

		// Replacing the last loaded URL lets the later wait tell the upload's own javascript:
		// update apart from the one the chooser result caused.
		activity.mWebView.loadUrl("about:blank");
		Object submitted = callHook(internalHooks, "submitFileUploads");
		// With a file pending, submitFileUploads returns true; the server then sees pic_url_chd_1
		// with the file's size and name, childNums 1 and the device id.
		assertEquals(Boolean.TRUE, submitted);
		Map<String, String> upload = server.await("/developer_access/file_upload.php", 1, 5000).get(0);
		assertEquals("1234", upload.get("pic_url_chd_1"));
		assertEquals("anna-new.png", upload.get("pic_url_chd_1.filename"));
		assertEquals("1", upload.get("childNums"));
		assertEquals(ValnoTro.getInstance(app).getDeviceId(), upload.get("name_dev"));

		waitFor("the page's picture update", () -> loadedUrl(activity).startsWith("javascript:"));
		assertTrue(loadedUrl(activity).contains("field[0].src='" + Uri.fromFile(picture) + "'"));
		// A second call returns false because the queued upload has already been sent.
		assertEquals(Boolean.FALSE, callHook(internalHooks, "submitFileUploads"));
	}

	@Test
	public void offlineTheScreenSaysSoAndCloses() {
		goOffline();
		// the host stops a screen that finishes in onCreate there
		YogiUserRegActivity activity = Robolectric.buildActivity(YogiUserRegActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals("Sorry, this requires internet access", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageInfoGoesBeforeTheFragmentBesideLookAlikeKeys() {
		// A goToUrl that has its own query and a #top fragment.
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class)
				.putExtra("goToUrl", server.getUrl() + "/parent/kids.php?position=2#top"));
		Uri url = Uri.parse(loadedUrl(activity));
		// The added values must land in the query before the fragment, next to the page's own
		// position key, so the fragment stays top.
		assertEquals("top", url.getFragment());
		assertEquals("2", url.getQueryParameter("position"));
		assertEquals("android", url.getQueryParameter("os"));
		assertEquals("zok.android.numbers", url.getQueryParameter("app_id"));

		Uri bare = Uri.parse(loadedUrl(open(new Intent(app, YogiUserRegActivity.class)
				.putExtra("goToUrl", server.getUrl() + "/parent/kids.php?"))));
		assertEquals("1.0", bare.getQueryParameter("vsdk"));
	}

	@Test
	public void onlyThePlatformsPagesGetTheLocation() {
		WebChromeClient chrome = shadowOf(open(new Intent(app, YogiUserRegActivity.class)).mWebView).getWebChromeClient();
		final List<Boolean> allowed = new ArrayList<Boolean>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
		// Geolocation is allowed for the test server's origin and refused for any other, so the
		// callback records true and then false.
		chrome.onGeolocationPermissionsShowPrompt(server.getUrl(), callback);
		chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback);
		assertEquals(List.of(true, false), allowed);
	}

	@Test
	public void aCancelledChooserGivesThePageNoFileAndTheNextOneWorks() throws Exception {
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class));
		WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
		final List<Uri> received = new ArrayList<Uri>();
		// The page's callback only records what it receives, so a cancelled choice shows up as
		// null.
		ValueCallback<Uri> page = received::add;

		// openFileChooser is called by reflection; each call starts a chooser for result, and that
		// result goes to the callback passed in.
		callHook(chrome, "openFileChooser", page);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		callHook(chrome, "openFileChooser", page);
		Uri picture = Uri.parse("content://media/1");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
		// The cancelled first choice gives null, and the second choice still reaches the callback,
		// so a cancel leaves the screen ready for the next chooser.
		assertEquals(Arrays.asList(null, picture), received);
	}

	@Test
	public void videoLoadingShowsALargeSpinner() {
		WebChromeClient chrome = shadowOf(open(new Intent(app, YogiUserRegActivity.class)).mWebView).getWebChromeClient();
		// The progress view is a ViewGroup whose first child is the spinner, with a minimum width
		// of 76.
		ViewGroup progressView = (ViewGroup) chrome.getVideoLoadingProgressView();
		assertEquals(76, ((ProgressBar) progressView.getChildAt(0)).getMinWidth());
	}

	@Test
	public void aSlowPageShowsTheTimeoutDialogOnTheScreensThread() throws Exception {
		YogiUserRegActivity activity = open(new Intent(app, YogiUserRegActivity.class));
		// mTimeoutHandler is private, so it is read by reflection and given an empty message, as
		// if the timer had fired.
		Field field = YogiUserRegActivity.class.getDeclaredField("mTimeoutHandler");
		field.setAccessible(true);
		Handler timeout = (Handler) field.get(activity);
		timeout.sendEmptyMessage(0);
		// Draining only the handler's own looper comes first, to show the dialog is not shown
		// there.
		shadowOf(timeout.getLooper()).idle();
		// nothing is shown from the timer's own thread
		assertEquals(null, ShadowDialog.getLatestDialog());
		// The dialog appears only after the main looper runs, so the handler passes the work to
		// the screen's thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
