/*
 * Checks push notifications through the push library's PushManager, as set up by
 * PushUtils.enableUA. Registration associates the push id with the device on the server. Each
 * delivered push is shown as a notification and reported, and opening one reports the open and
 * starts the given activity. The helpers read the server's "push" calls and keep those for one
 * action path. The second test covers a tracking call with nothing to launch and a consumer key
 * that the server refuses.
 */
package com.valnotro.notification.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.urbanairship.push.PushManager;
import com.valnotro.event.ValnoTro;
import com.valnotro.user.PlayerSelectionActivity;

import zok.android.numbers.AppTestCase;
import zok.android.numbers.ServiceHost;

public class PushTest extends AppTestCase {

	/**
	 * Waits until more than index calls exist for the action, then returns the one at that index;
	 * with index 1 this waits for two calls.
	 */
	private Map<String, String> pushCall(String action, int index) throws Exception {
		waitFor(action, () -> calls(action).size() > index);
		return calls(action).get(index);
	}

	private List<Map<String, String>> calls(String action) {
		List<Map<String, String>> calls = server.received("push");
		// Keeps only the calls whose action path matches exactly.
		calls.removeIf(call -> !call.get("action").equals(action));
		return calls;
	}

	private Map<String, String> report(String pushId) {
		// Reports can arrive in either order, so each one is found by its push id; get fails the
		// test when none matches.
		return calls("/messages/add").stream().filter(call -> pushId.equals(call.get("vendorNotificationId"))).findFirst().get();
	}

	private static Map<String, String> extras(String notificationId, String batchId) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("notificationId", notificationId);
		extras.put("batchId", batchId);
		return extras;
	}

	@Test
	public void pushesAreShownReportedAndOpened() throws Exception {
		PushUtils.enableUA(app, PlayerSelectionActivity.class);
		// enableUA tags the registration with exactly two tags: "1.0" and the device brand.
		assertEquals(new HashSet<String>(Arrays.asList("1.0", Build.BRAND)), PushManager.shared().getPreferences().getTags());

		PushManager.shared().deliverRegistration("apid-42");
		Map<String, String> association = pushCall("/associations/add", 0);
		assertEquals("apid-42", association.get("notificationId"));
		assertEquals("ua", association.get("vendor"));
		// The association ties the push id to ValnoTro's device id under the vendor "ua".
		assertEquals(ValnoTro.getInstance(app).getDeviceId(), association.get("device"));

		PushManager.shared().deliverPush("push-1", "Anna earned a star", extras("n-7", "b-1"));
		PushManager.shared().deliverPush("push-2", "Ben has a new video", extras("n-8", "b-1"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(2, shown.size());
		// each push is reported from its own thread: the two reports may arrive in either order
		pushCall("/messages/add", 1);
		Map<String, String> received = report("push-1");
		assertEquals("Anna earned a star", received.get("content"));
		assertEquals("push-1", received.get("vendorNotificationId"));
		// Each report carries the push text, the push id, and the notificationId and batchId
		// extras as they were sent.
		assertEquals("b-1", received.get("batchId"));
		assertEquals("n-8", report("push-2").get("notificationId"));

		// The order of the shown notifications is not assumed; the one whose ticker text starts
		// with that name is picked.
		Notification anna = shown.get(0).tickerText.toString().startsWith("Anna") ? shown.get(0) : shown.get(1);
		// The notification's title is the app name, not the message text.
		assertEquals("Numbers", shadowOf(anna).getContentTitle().toString());
		shadowOf(app).clearNextStartedActivities();
		// Sending the content intent acts like a tap. It reports the open at
		// /messages/<notificationId>/update with the push id and starts the activity class that
		// was passed to enableUA.
		anna.contentIntent.send();
		Map<String, String> opened = pushCall("/messages/n-7/update", 0);
		assertEquals("push-1", opened.get("vendorNotificationId"));
		assertEquals(PlayerSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushWithoutLaunchIntentOrRefusedCallIsOnlyLogged() throws Exception {
		// A tracking start that carries only a notification id launches no activity.
		host.service(NotificationTrackingService.class).onStartCommand(
				new Intent(app, NotificationTrackingService.class).putExtra("notificationId", "n-9"), 0, 1);
		ServiceHost.idleBackgroundLoopers();
		assertNull(shadowOf(app).getNextStartedActivity());

		// an app the platform doesn't know: the server refuses the calls
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("valnotro.consumerKey", "not-signed-up");
		PushUtils.enableUA(app, PlayerSelectionActivity.class);
		PushManager.shared().deliverRegistration("apid-43");
		PushManager.shared().deliverPush("push-3", "Hello", extras("n-10", "b-2"));
		waitFor("the refused calls", () -> server.received("push").size() == 2);
		assertEquals("401", server.received("push").get(0).get("status"));
		assertEquals("401", server.received("push").get(1).get("status"));
	}
}
