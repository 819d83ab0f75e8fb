/*
 * Tests push messaging under Robolectric. FirebaseMessagingServiceX takes a new token, and
 * HomeActivity uploads it with the language and the chosen criteria when SyncPushNotification is
 * set, then clears the flag. Changing the PushNotification setting or getting a new token sets the
 * flag again. The second test posts a notification from a RemoteMessage that carries a MAC, and
 * opening it must either focus that device on the home screen or show a not-found alert.
 */
package com.beltaria.airmentorx;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.fcm.FirebaseMessagingServiceX;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.UUID;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messaging: the registration token and criteria upload, and a received notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void tokenAndChosenCriteriaAreUploadedOncePerChange() throws Exception {
		install(true);
		// A random token ties the server's request lines to this test alone.
		String token = "push-" + UUID.randomUUID();
		Robolectric.buildService(FirebaseMessagingServiceX.class).create().get().onNewToken(token);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());

		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(100);
		// The upload is done when the language is stored and the sync flag is cleared.
		waitFor("token upload", () -> "en".equals(settings.getString("PushNotificationLang", null))
				&& !settings.getBoolean("SyncPushNotification", true));
		// An extra resume with nothing changed must not upload again; the count of two below
		// proves it.
		home.pause().resume();
		idle(100);

		ActivityController<A2PreferenceActivity> screen = Robolectric.buildActivity(A2PreferenceActivity.class).setup();
		clickPreference(screen.get(), "PushNotification");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(0); // the list dialog closes, and stores the choice, through the looper
		assertEquals("1", settings.getString("PushNotification", null));
		screen.pause().stop().destroy();
		// The changed criteria set the flag, which stays set until the home screen next resumes.
		assertTrue(settings.getBoolean("SyncPushNotification", false));
		home.pause().resume();
		idle(100);
		waitFor("criteria upload", () -> !settings.getBoolean("SyncPushNotification", true));

		// Walks this token's requests in order: the first must carry criteria 0 and the second
		// criteria 1.
		int mine = 0;
		for (String line : serverRequests("pushNotification/setToken.php"))
			if (line.contains("notification_token=" + token)) {
				assertTrue(line, line.contains("language_code=en"));
				assertTrue(line, line.contains(mine == 0 ? "criteria=0" : "criteria=1"));
				mine++;
			}
		assertEquals(2, mine);

		// a new token is uploaded again, though the language has not changed since the last upload
		String renewed = "push-" + UUID.randomUUID();
		Robolectric.buildService(FirebaseMessagingServiceX.class).create().get().onNewToken(renewed);
		home.pause().resume();
		idle(100);
		waitFor("new token upload", () -> !settings.getBoolean("SyncPushNotification", true));
		// The new token is sent exactly once, even though the language has not changed.
		assertEquals(1, serverRequests("notification_token=" + renewed).length);
	}

	@Test
	public void notificationOpensHomeAtItsDeviceOrSaysNotFound() throws Exception {
		install(false);
		bind("C0:FF:EE:00:05:03", IOTBeltaRia2S.class, "Alpha");
		bind("C0:FF:EE:00:05:04", IOTBeltaRia2S.class, "Beta");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(100);
		drawFrame(home.get());
		// With two devices bound, the first one is focused at start.
		assertEquals("Alpha", text(home.get(), R.id.tvDeviceName));

		open(home, push("C0:FF:EE:00:05:04", "Air quality", "Beta needs fresh air"));
		assertEquals("Beta", text(home.get(), R.id.tvDeviceName));

		// A MAC that no device has must give the not-found alert rather than change the focus.
		open(home, push("C0:FF:EE:00:05:99", "Air quality", "Unknown"));
		assertEquals(home.get().getString(R.string.home_device_not_found), alert(home.get()));
	}

	/** Hands the message to the push service and returns the intent of the notification it posted. */
	private static Intent push(String mac, String title, String body) throws Exception {
		// The MAC travels in the message's data map, which is how the notification is later tied
		// to a device.
		Robolectric.buildService(FirebaseMessagingServiceX.class).create().get()
				.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("mac", mac), title, body));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = null;
		// The notification is found by its body text; if several match, the last one wins.
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (body.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
				posted = n;
		assertEquals(title, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the content intent stands in for a tap, and the intent it starts is captured
		// next.
		posted.contentIntent.send();
		Intent started = nextStarted();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** HomeActivity is single-top and already shown, so the intent comes through onNewIntent. */
	private static void open(ActivityController<HomeActivity> home, Intent intent) {
		// Pausing before newIntent and resuming after mirrors how a single-top activity receives
		// an intent while shown.
		home.pause().newIntent(intent).resume();
		idle(100);
		drawFrame(home.get());
	}
}
