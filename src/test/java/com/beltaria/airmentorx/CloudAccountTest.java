package com.beltaria.airmentorx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.UUID;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, device registration and the server device sync, against the cloud service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

	/**
	 * JUnit applies the rule around each test method of this class.
	 */
	@Rule
	public final CloudServerRule server = new CloudServerRule();

	/**
	 * setup() takes the screen through create, start and resume. The login extra is true for the
	 * sign-in flow and false for the profile page of an account that is already signed in.
	 */
	private ProfileActivity profile(boolean login) {
		return Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class).putExtra("login", login)).setup().get();
	}

	/**
	 * The shadow records whether the screen calls setWebContentsDebuggingEnabled, and with which
	 * value.
	 */
	@Test
	@Config(shadows = WebViewDebugging.class)
	public void signInThroughPortalStoresAccountClearsOobeAndFinishes() throws Exception {
		JSONObject account = demoAccount();
		String page = https(PORTAL + "login.php",
				"email=" + account.getString("email") + "&password=" + account.getString("password"), null);

		// The field is static and outlives a test, so it is reset here; null means no call was
		// seen.
		WebViewDebugging.enabled = null;
		ProfileActivity profile = profile(true);
		// the app is not a debuggable build: its sign-in page is not open to remote debugging
		assertNull(WebViewDebugging.enabled);
		WebView view = profile.wvProfile;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Loading profile.php, then login.php, and finishing login.php must leave the screen open.
		// Only the bridge address that follows a portal page completes the sign-in.
		client.onPageStarted(view, PORTAL + "profile.php", null);
		client.onPageStarted(view, PORTAL + "login.php", null);
		client.onPageFinished(view, PORTAL + "login.php");
		assertFalse(profile.isFinishing());
		// bridge() pulls the href out of the page and turns &amp; back into &.
		client.onPageStarted(view, bridge(page), null);

		SharedPreferences stored = prefs("Account");
		assertEquals(account.getString("accessToken"), stored.getString("accessToken", null));
		assertEquals(account.getString("email"), stored.getString("email", null));
		assertEquals(account.getString("name"), stored.getString("name", null));
		assertEquals(account.getString("status"), stored.getString("status", null));
		assertFalse(prefs("BeltaRiaX").getBoolean("OOBE", true));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void signOutFromProfilePageForgetsAccountAndUnbindsDevices() throws Exception {
		String token = signIn();
		SharedPreferences device = bind("C0:FF:EE:00:B4:01", IOTBeltaRia2.class, "Desk");
		// The token goes in the accessToken header, so the page served is the signed-in profile,
		// whose bridge link signs out.
		String page = https(PORTAL + "profile.php", null, token);

		ProfileActivity profile = profile(false);
		WebViewClient client = shadowOf(profile.wvProfile).getWebViewClient();
		client.onPageStarted(profile.wvProfile, PORTAL + "profile.php", null);
		client.onPageStarted(profile.wvProfile, bridge(page), null);

		assertNull(prefs("Account").getString("accessToken", null));
		assertFalse(device.getBoolean("bind", true));
		assertFalse(profile.isFinishing());
		// After signing out, the screen stays open and the WebView is back on profile.php.
		assertEquals(PORTAL + "profile.php", shadowOf(profile.wvProfile).getLastLoadedUrl());
	}

	@Test
	public void bridgeAddressCountsOnlyAfterPortalPageAndSignedInProfileEndsLogin() throws Exception {
		String bridge = bridge(https(PORTAL + "login.php",
				"email=" + demoAccount().getString("email") + "&password=" + demoAccount().getString("password"), null));
		ProfileActivity profile = profile(true);
		WebViewClient client = shadowOf(profile.wvProfile).getWebViewClient();
		// The last page started is not under PORTAL, so the bridge address after it must store
		// nothing and must not finish the screen.
		client.onPageStarted(profile.wvProfile, "https://www.sensorhub.example/", null);
		client.onPageStarted(profile.wvProfile, bridge, null);
		assertNull(prefs("Account").getString("accessToken", null));
		assertFalse(profile.isFinishing());

		// Reaching profile.php ends the login flow, clearing OOBE and finishing the screen, even
		// though no account was stored here.
		client.onPageStarted(profile.wvProfile, PORTAL + "profile.php", null);
		client.onPageFinished(profile.wvProfile, PORTAL + "profile.php");
		assertFalse(prefs("BeltaRiaX").getBoolean("OOBE", true));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void syncDeviceRegistersBoundDeviceWithTypeAndName() throws Exception {
		String token = signIn();
		// The random name keeps a record left on the server under this MAC from some other run
		// from passing the name check.
		String mac = "C0:FF:EE:00:B4:02", name = "Hall " + UUID.randomUUID();
		bind(mac, IOTBeltaRia2S.class, name);
		// sync() waits until the app clears needPushWifiCong2Server, which marks the push as done.
		sync(mac);

		JSONObject listed = serverDevices(token, mac).getJSONObject(0);
		assertEquals(mac, listed.getString("mac"));
		assertEquals("Y", listed.getString("status"));
		// The IOTBeltaRia2S class is listed as BeltaRiaXS. The server reports the status in upper
		// case even though saveOnServer sends lower case.
		assertEquals("BeltaRiaXS", listed.getString("deviceType"));
		assertEquals(name, listed.getString("name"));
	}

	@Test
	public void syncDeviceOfUnboundDeviceDropsItOnServer() throws Exception {
		String token = signIn();
		String mac = "C0:FF:EE:00:B4:03";
		saveOnServer(token, mac, "y", "BeltaRiaX", "Spare");
		// The device is local with bind false, so the sync sends a drop for a record the server
		// still has as y.
		bind(mac, IOTBeltaRia2.class, "Spare").edit().putBoolean("bind", false).commit();
		sync(mac);
		assertEquals("N", serverDevices(token, mac).getJSONObject(0).getString("status"));
	}

	@Test
	public void homeAddsServerDevicesWithRemoteReadingsAndUnbindsDropped() throws Exception {
		String token = signIn();
		// The home screen's scan and its outdoor station need location permission and a GPS
		// provider turned on.
		allowLocation();
		JSONArray readings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/readings.json")), StandardCharsets.UTF_8)).getJSONArray("devices");
		String kept = readings.getJSONObject(0).getString("mac"), dropped = readings.getJSONObject(1).getString("mac");
		saveOnServer(token, kept, "y", "BeltaRiaX", "Living room");
		saveOnServer(token, dropped, "y", "BeltaRiaXS", "Bedroom");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor("query.php", () -> home.devices.containsKey(kept) && home.devices.containsKey(dropped));
		assertFalse(home.isFinishing());

		IOTBeltaRia2 device = (IOTBeltaRia2) home.devices.get(kept);
		WheelView.WheelViewChild child = (WheelView.WheelViewChild) device.getViewTag();
		assertEquals("Living room", child.getName());
		assertTrue(device.isDataReady() && device.isInternetEnable());
		JSONArray samples = readings.getJSONObject(0).getJSONArray("samples");
		// The check passes if the device's values match any one sample in the file. IAQ and PM2.5
		// are compared as doubles, and temperature only after casting to float.
		boolean fromFile = false;
		for (int i = 0; i < samples.length(); i++) {
			JSONObject s = samples.getJSONObject(i);
			fromFile |= s.getDouble("iaq") == device.getIAQ() && s.getDouble("pm25") == device.getPM25() && (float) s.getDouble("temp") == device.getTemperature();
		}
		assertTrue("remote readings " + device.getValueJSON(), fromFile);
		// The wheel child's value is the device's IAQ, compared with a delta of 0.
		assertEquals(device.getIAQ(), child.getValue(), 0);
		assertTrue(devicePrefs(kept).getBoolean("bind", false));

		// focusing the device on the wheel shows its cloud state
		WheelView wheel = (WheelView) home.findViewById(R.id.wheelHome);
		wheel.setCurrentFocus(child);
		// Math.max keeps each side at least 1 pixel, because createBitmap rejects a zero size and
		// the wheel may not have been laid out yet. Drawing is what gives the focused child its
		// state.
		wheel.draw(new Canvas(Bitmap.createBitmap(Math.max(wheel.getWidth(), 1), Math.max(wheel.getHeight(), 1), Bitmap.Config.ARGB_8888)));
		shadowOf(home.getMainLooper()).idle();
		ImageView cloud = (ImageView) home.findViewById(R.id.ivInternet);
		// getCreatedFromResId shows which drawable resource the cloud icon was set from.
		assertEquals(R.drawable.cloud_status_on, shadowOf(cloud.getDrawable()).getCreatedFromResId());

		// the server drops the second device; the refresh button's query unbinds it
		saveOnServer(token, dropped, "n", "BeltaRiaXS", "Bedroom");
		((ViewGroup) home.findViewById(R.id.title_function)).getChildAt(0).performClick();
		// Only the server's change to n takes the device off the home screen and clears its bind
		// flag. The kept device stays.
		waitFor("query.php", () -> !home.devices.containsKey(dropped));
		assertFalse(devicePrefs(dropped).getBoolean("bind", true));
		assertTrue(home.devices.containsKey(kept));
	}

	@Test
	public void homePushesPendingLocalChangeInsteadOfTakingServerDevice() throws Exception {
		String token = signIn();
		String mac = "C0:FF:EE:00:B4:04";
		saveOnServer(token, mac, "y", "BeltaRiaX", "Attic");
		// unbound here while offline: the server still lists it, the change waits to be pushed
		SharedPreferences device = devicePrefs(mac);
		// bind is false with a push pending, while the server still lists the device as y.
		device.edit().putBoolean("bind", false).putBoolean("needPushWifiCong2Server", true).apply();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home pushes the local unbind rather than binding the device again from the server list.
		// The server record ends up N and the device stays off the home screen.
		waitFor("device.php", () -> !device.getBoolean("needPushWifiCong2Server", true));
		assertFalse(home.devices.containsKey(mac));
		assertFalse(device.getBoolean("bind", true));
		assertEquals("N", serverDevices(token, mac).getJSONObject(0).getString("status"));
	}

	@Test
	public void uploadRowsKeepADecimalPointOnACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Germany writes decimals with a comma. The expected strings use a dot, with six decimals
		// for coordinates and two for PM2.5, so the conversions must not format with the default
		// locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			JSONObject row = new JSONObject().put("macAddress", MAC).put("_id", 1).put("latitude", 52.52).put("longitude", 13.405).put("pm25", 12.5);
			assertEquals("52.520000", BeltariaService.toConnectStatusJSON(row).getString("latitude"));
			assertEquals("13.405000", BeltariaService.toRecordJSON(row).getString("Longitude"));
			assertEquals("12.50", BeltariaService.toRecordJSON(row).getString("PM25"));
			assertEquals("12.50", BeltariaService.toUserEventJSON(row).getString("pm25"));
		} finally {
			// The original default is restored in finally, so later tests run in the locale they
			// started with.
			Locale.setDefault(locale);
		}
	}
}
