/*
 * Drives the settings screen of one bound device. A FakeBeltaRiaDevice advertises, connects and
 * records the commands written to it, and openSettings brings the screen up. row reads a
 * preference back as "title | summary", or null when the key is not shown. Choices are checked in
 * the last command sent, in the device's prefs and on screen. Tests that sign in talk to the cloud
 * server that CloudServerRule starts, and waitFor holds until a request to the named endpoint has
 * had the given effect.
 */
package com.beltaria.airmentorx;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;
import com.beltaria.devices.IOTDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static com.beltaria.airmentorx.DeviceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen of a bound device: connection, light and sound, rename, remove, calibration, demo mode. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltaria")
public class DeviceSettingsTest {

	/**
	 * before() calls ensureStarted for each test; that routes the app's requests through one
	 * thread and starts the server only when nothing listens on loopback port 443, so one server
	 * serves every test.
	 */
	@Rule
	public final CloudServerRule server = new CloudServerRule();

	@Before
	public void setUp() {
		bluetoothOn();
	}

	/**
	 * The newest command is the last list entry; with no command sent yet, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static byte[] lastCommand(FakeBeltaRiaDevice device) {
		return device.commands().get(device.commands().size() - 1);
	}

	/** Picks the entry at that place in the list preference's dialog. */
	private static void choose(Activity settings, String key, int entry) {
		clickPreference(settings, key);
		// entry is the 0-based position in the dialog's item list; idle(100) lets the write to the
		// device and the stored value follow the click.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		idle(100);
	}

	@Test
	public void connectsWhenSeenAndShowsStatusFirmwareAndModel() {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:70:01").firmware("1.0.5", "BeltaRia X")
				.wifi("0A:1B:2C:3D:4E:5F", "2.1.0-b12", 2, "Home").startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		assertTrue(dev.isConnected());
		// The connection row joins the bound name and the mac with the link state; the model and
		// firmware read from the device are also stored in its prefs, and the firmware row adds
		// the Wi-Fi version.
		assertEquals("Office | " + dev.mac + "(connected)", row(settings, "ConnectionStatus"));
		assertEquals("Model | BeltaRia X", row(settings, "ModelName"));
		assertEquals("Firmware update | 1.0.5, Wi-Fi 2.1.0-b12", row(settings, "UpdateNow"));
		assertEquals("1.0.5", devicePrefs(dev.mac).getString("FirmwareVersion", null));
		assertEquals("BeltaRia X", devicePrefs(dev.mac).getString("ModelName", null));
	}

	@Test
	public void connectsPastAnUnansweredReadAndKeepsTheLinkWhenConnectIsCalledAgain() throws Exception {
		// The firmware version read is never answered, yet 30 s later the link is up and the model
		// was read, so connecting does not stall on that read.
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:70:81").firmware("1.0.5", "Pro")
				.unanswered(IOTDevice.Device_FirmwareVersion_UUID).startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		idle(30000);
		assertEquals("Office | " + dev.mac + "(connected)", row(settings, "ConnectionStatus"));
		assertEquals("Model | Pro", row(settings, "ModelName"));

		// the system reports the link that is up
		shadowOf((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE))
				.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dev.gatt().getDevice());
		// device is a private field of DevicePreferenceFragment, read by reflection so that
		// connect is called on the object the screen uses.
		Field field = DevicePreferenceFragment.class.getDeclaredField("device");
		field.setAccessible(true);
		IOTDevice device = (IOTDevice) field.get(settings.devicePreferenceFragment);
		// With the system listing a connected GATT link, a second connect returns
		// RET_ALREADY_CONNECTED, and a second later the link and the status row are unchanged.
		assertEquals(IOTDevice.RET_ALREADY_CONNECTED, device.connect(settings, settings.devicePreferenceFragment));
		idle(1000);
		assertTrue(dev.isConnected());
		assertEquals("Office | " + dev.mac + "(connected)", row(settings, "ConnectionStatus"));
	}

	@Test
	public void aRefusedConnectionAttemptIsClosed() {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:70:91").refuseConnection().startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		// When the refused device stops advertising, its GATT object is closed and the row shows
		// disconnected.
		dev.stopAdvertising();
		idle(100);
		assertTrue(shadowOf(dev.gatt()).isClosed());
		assertEquals("Office | " + dev.mac + "(disconnected)", row(settings, "ConnectionStatus"));
	}

	@Test
	public void lightAndSoundChoicesAreSentAndStored() {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:70:11").firmware("1.0.5", "Pro").startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);

		// As the asserts pair them, each command checked in this class has a first byte equal to
		// the offset of its value byte: 0x0b with byte 11, 0x0d with 13, 0x0a with 10 for
		// calibration, and 14 with 14 for sleep. Light entry 1 is stored as "5" and shown as Dim.
		choose(settings, "LightLevel", 1);
		assertEquals("0b 05", String.format("%02x %02x", lastCommand(dev)[0], lastCommand(dev)[11]));
		assertEquals("5", devicePrefs(dev.mac).getString("LightLevel", null));
		assertEquals("Light level | Dim", row(settings, "LightLevel"));

		choose(settings, "SoundNotification", 1);
		assertEquals("0d 01", String.format("%02x %02x", lastCommand(dev)[0], lastCommand(dev)[13]));
		assertEquals("1", devicePrefs(dev.mac).getString("SoundNotification", null));
		assertEquals("Alert sound | On", row(settings, "SoundNotification"));
	}

	@Test
	public void sleepWindowWrittenOnConnectAfterMidnightCountsTheMinutesSinceItsStart() {
		// the phone's clock reads 01:30, inside the stored sleep window 20:00-08:00
		TimeZone zone = TimeZone.getDefault();
		// Picks a fixed offset that makes local time 01:30: shift is 90 minus the UTC minute of
		// day, mod 1440. At 23:00 UTC, 90 - 1380 = -1290 becomes 150, an offset of +2:30. At 10:00
		// UTC, 90 - 600 becomes 930, which is over 720 and so becomes -510, giving -8:30 and
		// keeping the offset within twelve hours.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int shift = Math.floorMod(90 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 1440);
		TimeZone.setDefault(new SimpleTimeZone((shift > 720 ? shift - 1440 : shift) * 60000, "01:30"));
		try {
			FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:70:81").firmware("1.0.5", "Pro").startAdvertising(1000);
			// bind returns the device's prefs, used here to turn sleepMode on before the screen
			// connects.
			bind(dev.mac, dev.type, "Office").edit().putBoolean("sleepMode", true).commit();
			openSettings(dev);
			ByteBuffer sleep = null;
			// Keeps the last command whose first byte is 14; with none, sleep stays null and the
			// next line throws NullPointerException.
			for (byte[] command : dev.commands())
				if (command[0] == 14)
					sleep = ByteBuffer.wrap(command);
			// mode 2: on, window open; then minutes since 20:00 (5.5 h, the run may pass a minute or two) and the length
			assertEquals(2, sleep.get(14));
			// 20:00 to 01:30 is 330 minutes, and 20:00 to 08:00 is 720.
			assertTrue("start " + sleep.getShort(15), sleep.getShort(15) >= 330 && sleep.getShort(15) <= 335);
			assertEquals(720, sleep.getShort(17));
		} finally {
			// The default zone is restored in finally so later tests do not run at 01:30.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void renameShowsOnScreenAndWheelAndReachesTheServer() throws Exception {
		// signIn returns the account's token, used below to read the server's records.
		String token = signIn();
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:70:21").firmware("1.0.5", "BeltaRia X").startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		clickPreference(settings, "Rename");
		fillDialog(settings, R.id.textview_device_alias, "Nursery", R.id.device_alias_save);
		assertTrue(row(settings, "ConnectionStatus").startsWith("Nursery | "));

		// The default of true makes a missing key keep the wait going; the flag turns false once
		// the device has been pushed to the server.
		waitFor("device.php", () -> !devicePrefs(dev.mac).getBoolean("needPushWifiCong2Server", true));
		JSONObject stored = serverDevices(token, dev.mac).getJSONObject(0);
		assertEquals("Nursery Y BeltaRiaX", stored.getString("name") + " " + stored.getString("status") + " " + stored.getString("deviceType"));
		// the shared server may list devices of earlier tests for the account too
		List<String> wheel = wheelNames(startHome(null));
		assertTrue(wheel.toString(), wheel.contains("Nursery") && !wheel.contains("Office"));
	}

	@Test
	public void removeUnbindsTellsTheServerAndLeavesWheelAndDeviceCenter() throws Exception {
		String token = signIn();
		FakeBeltaRiaDevice kept = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:70:31").startAdvertising(1000);
		FakeBeltaRiaDevice gone = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:70:32").firmware("1.0.5", "BeltaRia X").startAdvertising(1000);
		bind(kept.mac, kept.type, "Hall");
		bind(gone.mac, gone.type, "Attic");
		// gone is registered on the server first, so the removal has a record to mark.
		saveOnServer(token, gone.mac, "y", "BeltaRiaX", "Attic");
		DevicePreferenceActivity settings = openSettings(gone);
		clickPreference(settings, "UnbindDevice");
		assertEquals(settings.getString(R.string.preference_device_unbind_waring_message), alert(settings));
		// After the warning is accepted, the screen finishes only once device.php answers; by then
		// the device is unbound locally, marked N on the server, and gone from both the wheel and
		// the device center.
		acceptAlert(settings);

		waitFor("device.php", settings::isFinishing);
		assertFalse(devicePrefs(gone.mac).getBoolean("bind", true));
		assertEquals("N", serverDevices(token, gone.mac).getJSONObject(0).getString("status"));
		List<String> wheel = wheelNames(startHome(null));
		assertTrue(wheel.toString(), wheel.contains("Hall") && !wheel.contains("Attic"));
		View list = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get().findViewById(R.id.device_center_list);
		List<String> rows = titles((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0));
		assertTrue(rows.toString(), rows.contains("Hall") && !rows.contains("Attic"));
	}

	@Test
	public void sixQuickTapsOnModelOpenCalibrationWhichReportsTheDeviceReplyAndSetsTheServerAddress() {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRia2S.class, "C0:FF:EE:00:70:41").firmware("1.0.5", "BeltaRia XS")
				.calibration(true).startAdvertising(1000);
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		// CO2Calibrate is hidden until six quick taps on the model row; 600 ms later it shows,
		// while the 2S still has no HCHOCalibrate row.
		assertNull(row(settings, "CO2Calibrate"));
		for (int i = 0; i < 6; i++) {
			clickPreference(settings, "ModelName");
		}
		idle(600);
		assertNull(row(settings, "HCHOCalibrate"));

		clickPreference(settings, "CO2Calibrate");
		acceptAlert(settings);
		// Accepting sends command 0x0a with 4 at byte 10. The row reads Calibrating… until the
		// device replies, then done, or failed once calibration(false) is set.
		assertEquals("0a 04", String.format("%02x %02x", lastCommand(dev)[0], lastCommand(dev)[10]));
		assertEquals("Calibrate CO2 | Calibrating…", row(settings, "CO2Calibrate"));
		idle(1000);
		assertEquals("Calibrate CO2 | Calibration done", row(settings, "CO2Calibrate"));
		dev.calibration(false);
		clickPreference(settings, "CO2Calibrate");
		acceptAlert(settings);
		idle(1000);
		assertEquals("Calibrate CO2 | Calibration failed", row(settings, "CO2Calibrate"));

		// The server address dialog reuses the alias field and save button; a second later the
		// address is what the device received under FakeBeltaRiaDevice.SERVER.
		clickPreference(settings, "TargetServerLocation");
		String address = "www.sensorhub.example/iotService/beltariaA2/service/sensorValue.php";
		fillDialog(settings, R.id.textview_device_alias, address, R.id.device_alias_save);
		idle(1000);
		assertEquals(address, dev.received(FakeBeltaRiaDevice.SERVER));
	}

	@Test
	@Config(shadows = WebViewDebugging.class)
	public void demoModeOpensTheWidgetPageWhenTheServerHasReadingsElseAsksForWifi() throws Exception {
		FakeBeltaRiaDevice silent = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:70:51");
		FakeBeltaRiaDevice online = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:A2:02");
		bind(silent.mac, silent.type, "Lounge");
		// signed out, the query is answered at once and the screen asks for Wi-Fi instead of waiting on
		DevicePreferenceActivity signedOut = openSettings(silent);
		clickPreference(signedOut, "DemoMode");
		assertEquals(signedOut.getString(R.string.home_request_wifi_setting), alert(signedOut));

		String token = signIn();
		// online is bound only after sign-in, and both devices are saved on the server as y.
		bind(online.mac, online.type, "Lounge");
		for (FakeBeltaRiaDevice dev : Arrays.asList(silent, online))
			saveOnServer(token, dev.mac, "y", "BeltaRiaX", "Lounge");
		// the home screen, which the settings screen is opened from, takes the units from the settings
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("TemperatureUnit", false).putBoolean("CO2Unit", false).commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		DevicePreferenceActivity asking = openSettings(silent);
		clickPreference(asking, "DemoMode");
		String ask = asking.getString(R.string.home_request_wifi_setting);
		// silent gets the Wi-Fi prompt once query.php answers; online, with readings on the
		// server, starts DisplayModeActivity with its mac and the settings screen finishes.
		waitFor("query.php", () -> ask.equals(alert(asking)));

		DevicePreferenceActivity settings = openSettings(online);
		clickPreference(settings, "DemoMode");
		waitFor("query.php", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(DisplayModeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(online.mac, intent.getStringExtra("macAddress"));
		assertTrue(settings.isFinishing());

		// Cleared before the activity is built, so a non-null value afterwards can only come from
		// this screen.
		WebViewDebugging.enabled = null;
		DisplayModeActivity display = Robolectric.buildActivity(DisplayModeActivity.class, intent).setup().get();
		// the app is not a debuggable build: the page and its token header are not open to remote debugging
		assertNull(WebViewDebugging.enabled);
		String url = shadowOf(display.wvWebView).getLastLoadedUrl();
		assertEquals("https://www.vendor-cloud.example/iotCloud/html/deviceWidgetView.php"
				+ "?unit={\"TVOC\":\"ppm\",\"CO2\":\"mgm\",\"HCHO\":\"ppm\",\"Temperature\":\"F\"}&language=en&", url);
		Map<String, String> headers = shadowOf(display.wvWebView).getLastAdditionalHttpHeaders();
		// The page is loaded with the account token and the device mac as extra headers.
		assertEquals(token + " " + online.mac, headers.get("token") + " " + headers.get("mac"));
		display.findViewById(R.id.button_exit).performClick();
		assertTrue(display.isFinishing());

		// HomeActivity keeps the units in static fields: back to the defaults for the tests after this one
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		home.pause().resume();
	}

	@Test
	public void unseenDeviceAlertsAfterAMinuteOkRetriesAndUnansweredCalibrationFailsAfterTwoMinutes() {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRia2S.class, "C0:FF:EE:00:70:61").firmware("1.0.5", "BeltaRia XS");
		bind(dev.mac, dev.type, "Office");
		DevicePreferenceActivity settings = openSettings(dev);
		// With the device not advertising, the not-found alert comes between 56 and 58 s after
		// opening, and the status shows disconnected.
		idle(56000);
		assertNull(alert(settings));
		idle(2000);
		assertEquals(settings.getString(R.string.device_blue_not_found), alert(settings));
		assertEquals("Office | " + dev.mac + "(disconnected)", row(settings, "ConnectionStatus"));
		// Advertising starts before OK is pressed, so the retry that OK starts finds the device
		// within 3 s.
		dev.startAdvertising(1000);
		acceptAlert(settings);
		idle(3000);
		assertTrue(dev.isConnected());

		for (int i = 0; i < 6; i++) {
			clickPreference(settings, "ModelName");
		}
		idle(600);
		clickPreference(settings, "CO2Calibrate");
		acceptAlert(settings);
		// Without calibration set the device gives no reply: the row still reads Calibrating… at
		// 119 s and turns to failed at 120 s.
		idle(119000);
		assertEquals("Calibrate CO2 | Calibrating…", row(settings, "CO2Calibrate"));
		idle(1000);
		assertEquals("Calibrate CO2 | Calibration failed", row(settings, "CO2Calibrate"));
	}

	@Test
	public void removeKeepsTheDeviceWhenTheServerRefusesAndIsLocalOnlyWithoutAccount() throws Exception {
		FakeBeltaRiaDevice dev = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:70:71");
		bind(dev.mac, dev.type, "Office");
		// An access token the server does not know makes the removal request fail: the unavailable
		// alert shows, the device stays bound and the screen stays open.
		prefs("Account").edit().putString("accessToken", "unknown-token").commit();
		DevicePreferenceActivity refusing = openSettings(dev);
		clickPreference(refusing, "UnbindDevice");
		acceptAlert(refusing);
		String refused = refusing.getString(R.string.server_notwork_unavailable);
		waitFor("device.php", () -> refused.equals(alert(refusing)));
		assertTrue(devicePrefs(dev.mac).getBoolean("bind", false));
		assertFalse(refusing.isFinishing());

		// With no account stored, the removal is local only: the screen finishes at once, with no
		// waitFor, and bind turns false.
		prefs("Account").edit().clear().commit();
		DevicePreferenceActivity settings = openSettings(dev);
		clickPreference(settings, "UnbindDevice");
		acceptAlert(settings);
		assertTrue(settings.isFinishing());
		assertFalse(devicePrefs(dev.mac).getBoolean("bind", true));
	}
}
