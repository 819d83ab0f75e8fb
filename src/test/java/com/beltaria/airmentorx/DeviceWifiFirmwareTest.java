/*
 * Drives the device settings screen through firmware upgrades and Wi-Fi setup. Each test builds a
 * FakeBeltaRiaDevice, binds it under a room name, opens its settings and clicks a preference. It
 * then steps the main looper with untilAlert until an alert appears, and checks the alert text,
 * the progress seen on the way and what the device received or stored. Values the app fetched from
 * the cloud rule, such as firmware versions and access tokens, are fetched again with https and
 * compared.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static com.beltaria.airmentorx.DeviceTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware upgrade and Wi-Fi setup from the device settings screen, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltaria")
public class DeviceWifiFirmwareTest {

	/**
	 * JUnit builds this rule for each test instance, and the tests query it at the same URLs the
	 * app calls.
	 */
	@Rule
	public final CloudServerRule server = new CloudServerRule();

	@Before
	public void setUp() {
		// Besides the BLE feature, adapter and location, this moves the looper clock to the wall
		// clock, because device ticks start at -1 and would otherwise look fresh.
		bluetoothOn();
	}

	@Test
	public void firmwareUpgradeUpdatesTheWifiModuleThenFlashesTheCheckedImageWithProgress() throws Exception {
		// The Wi-Fi module starts at 2.0.0. The progress asserted at the end is
		// "check_wifi_upgrade 40" and "80", then "transfer 100".
		FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:07:01").firmware("1.0.5", "BeltaRiaX")
				.wifi("0A:1B:2C:3D:4E:5F", "2.0.0", 2, "HomeNet").wifiOta(40, 80, 100).startAdvertising(1000);
		bind(device.mac, device.type, "Bedroom");
		DevicePreferenceActivity settings = openSettings(device);
		assertTrue(device.isConnected());
		clickPreference(settings, "UpdateNow");
		untilAlert(settings);
		// The confirmation names both offered versions, 1.1.0 for the firmware and 2.1.0 for the
		// Wi-Fi module, before anything is sent.
		assertTrue(alert(settings), alert(settings).contains("1.1.0") && alert(settings).contains("2.1.0"));

		acceptAlert(settings);
		// This second wait runs the whole upgrade and collects each distinct progress step until
		// the success alert.
		List<String> progress = untilAlert(settings);
		assertEquals(settings.getString(R.string.preference_device_upgrade_success), alert(settings));
		// This reads the version list the app used and takes the BeltaRiaX entry. Its crc32,
		// written as 0x plus eight lowercase hex digits, must match the bytes the device received,
		// so the device holds exactly the offered image.
		JSONObject model = new JSONObject(https("https://www.vendor.example/iotService/sensorA2/service/firmware/version.php", null, null))
				.getJSONObject("firmware").getJSONObject("BeltaRiaX");
		CRC32 crc = new CRC32();
		crc.update(device.image());
		assertEquals(model.getString("crc32"), String.format("0x%08x", crc.getValue()));
		// Each entry is the message, a space and the progress. containsAll ignores order and any
		// other steps.
		assertTrue(progress.toString(), progress.containsAll(Arrays.asList(settings.getString(R.string.check_wifi_upgrade) + " 40",
				settings.getString(R.string.check_wifi_upgrade) + " 80", settings.getString(R.string.preference_device_upgrade_message_transfer) + " 100")));
	}

	@Test
	public void firmwareCheckWithTheCurrentOrANewerVersionSaysSoAndShowsIt() throws Exception {
		// the server offers 1.0.8; 1.0.10 is newer by its numbers, though not as text
		for (String version : new String[] {"1.0.8", "1.0.10"}) {
			// Each pass uses its own MAC, so the second pass never meets the device bound in the
			// first.
			FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, version.equals("1.0.8") ? "C0:FF:EE:00:07:02" : "C0:FF:EE:00:07:06")
					.firmware(version, "BeltaRiaPro").startAdvertising(1000);
			bind(device.mac, device.type, "Office");
			DevicePreferenceActivity settings = openSettings(device);
			assertTrue(device.isConnected());
			clickPreference(settings, "UpdateNow");
			untilAlert(settings);
			// No confirmation is shown: the alert is just the formatted current version, the
			// latest-version text and CRLF.
			assertEquals(settings.getString(R.string.preference_device_version_formatter, version) + settings.getString(R.string.preference_device_latest_version) + "\r\n",
					alert(settings));
			// An empty image shows that nothing was flashed.
			assertEquals(0, device.image().length);
		}
	}

	@Test
	public void upgradeFailuresOfTheDeviceShowTheirTextAtOnce() throws Exception {
		// One device answers the upgrade with status 3 and the other has no upgrade service.
		// texts[i] holds the alert expected for devices[i].
		FakeBeltaRiaDevice refusing = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:07:03").firmware("1.0.5", "BeltaRiaPro")
				.upgradeStatus(3).startAdvertising(1000);
		FakeBeltaRiaDevice fixed = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:07:04").firmware("1.0.5", "BeltaRiaPro")
				.withoutUpgradeService().startAdvertising(1000);
		bind(refusing.mac, refusing.type, "Office");
		bind(fixed.mac, fixed.type, "Attic");
		int[] texts = {R.string.preference_device_upgrade_verify_failed, R.string.preference_device_upgrade_no_ota};
		FakeBeltaRiaDevice[] devices = {refusing, fixed};
		for (int i = 0; i < devices.length; i++) {
			DevicePreferenceActivity settings = openSettings(devices[i]);
			assertTrue(devices[i].isConnected());
			clickPreference(settings, "UpdateNow");
			untilAlert(settings);
			// Accepting the confirmation starts the upgrade, and the second wait then catches the
			// failure text.
			acceptAlert(settings);
			untilAlert(settings);
			assertEquals(settings.getString(texts[i]), alert(settings));
		}
	}

	@Test
	public void debugModeUpgradesFromALocalOtaFileAndChangesTheDeviceClass() throws Exception {
		// The test writes the local OTA file to external storage below, and this permission is
		// granted before the screen is built.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Ten taps on the about image turn on debug mode, shown by the version suffix.
		for (int i = 0; i < 10; i++) {
			about.findViewById(R.id.imageView_about).performClick();
		}
		assertTrue(text(about, R.id.about_version).endsWith("(DEBUG MODE)"));
		// The seed 7 gives the same 300 bytes on every run, and the device must end up with
		// exactly these bytes.
		byte[] image = new byte[300];
		new Random(7).nextBytes(image);
		File file = new File(Environment.getExternalStorageDirectory(), "office-1.2.0.ota.bin");
		Files.write(file.toPath(), image);
		FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:07:05").firmware("1.0.5", "BeltaRiaPro").startAdvertising(1000);
		bind(device.mac, device.type, "Office");

		DevicePreferenceActivity settings = openSettings(device);
		assertTrue(device.isConnected());
		clickPreference(settings, "UpdateNow");
		// In debug mode the click asks about a local file at once, so no looper stepping is needed
		// before this check.
		assertEquals("Choose local ota file?", alert(settings));
		acceptAlert(settings);
		idle(100);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The chooser lists file names, so the test clicks the index of its own file.
		chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(file.getName()));
		idle(100);
		assertTrue(alert(settings), alert(settings).contains(settings.getString(R.string.upgrade_version_to, file.getName())));
		acceptAlert(settings);
		idle(100);
		untilAlert(settings);
		assertEquals(settings.getString(R.string.preference_device_upgrade_success), alert(settings));
		assertArrayEquals(image, device.image());

		// Changing the type to "X sensor" stores the IOTBeltaRia2 class name, flags the Wi-Fi
		// config for pushing to the server and closes the screen.
		clickPreference(settings, "DeviceType");
		ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		types.clickOnItem(Arrays.asList(types.getItems()).indexOf("X sensor"));
		idle(100);
		assertEquals(IOTBeltaRia2.class.getCanonicalName(), devicePrefs(device.mac).getString("deviceClass", null));
		assertTrue(devicePrefs(device.mac).getBoolean("needPushWifiCong2Server", false));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void wifiSetupFromTheNewDevicePromptWritesSsidPasswordAndDeviceTokenAndReportsSuccess() throws Exception {
		// The returned account is used below to ask the server for the device's token.
		String account = signIn();
		phoneOnWifi("HomeNet");
		FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRia2S.class, "C0:FF:EE:00:07:11").firmware("1.1.0", "BeltaRiaXS")
				.wifiPassword("s3cret-pass").startAdvertising(1000);
		bind(device.mac, device.type, "Kitchen");
		// A newDevice action with a MAC makes the home screen prompt for Wi-Fi setup. Accepting it
		// starts settings with triggerWifiSetting set.
		HomeActivity home = startHome(new Intent(app(), HomeActivity.class).putExtra("macAddress", device.mac).putExtra("action", "newDevice"));
		assertEquals(home.getString(R.string.home_request_wifi_setting), alert(home));
		acceptAlert(home);
		Intent intent = nextStarted();
		assertTrue(intent.getBooleanExtra("triggerWifiSetting", false));

		// Opened with that intent, the screen shows the Wi-Fi dialog by itself, so
		// enterWifiPassword finds it without a click.
		DevicePreferenceActivity settings = openSettings(intent);
		assertTrue(device.isConnected());
		// The dialog's SSID comes from the connection that phoneOnWifi set up.
		assertEquals("HomeNet", enterWifiPassword(settings, "s3cret-pass"));
		waitFor("the device's reply", () -> alert(settings) != null);
		assertEquals(settings.getString(R.string.wifi_connection_done), alert(settings));
		assertEquals("HomeNet", device.received(FakeBeltaRiaDevice.SSID));
		assertEquals("s3cret-pass", device.received(FakeBeltaRiaDevice.PASSWORD));
		// The token the server gives for this MAC and account must equal the one written to the
		// device.
		String token = new JSONObject(https("https://www.sensorhub.example/iotService/beltariaA2/service/beltaria/getToken.php",
				"mac=" + device.mac, account)).getJSONObject("data").getString("accessToken");
		assertEquals(token, device.received(FakeBeltaRiaDevice.TOKEN));
	}

	@Test
	public void wifiSetupAsksToSignInFirstAndShowsTheFailureForARefusedPassword() throws Exception {
		phoneOnWifi("HomeNet");
		FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:07:12").firmware("1.1.0", "BeltaRiaX")
				.wifiPassword("s3cret-pass").startAdvertising(1000);
		bind(device.mac, device.type, "Hall");
		// The controller is kept so the screen can be paused and resumed after signing in.
		ActivityController<DevicePreferenceActivity> controller = Robolectric.buildActivity(DevicePreferenceActivity.class, settingsIntent(device)).setup();
		idle(3000);
		// Without a signed-in account, the Wi-Fi preference starts ProfileActivity with login set
		// instead of showing the dialog.
		clickPreference(controller.get(), "WifiSetting");
		Intent login = nextStarted();
		assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("login", false));

		signIn();
		// After the pause and resume the Wi-Fi dialog is showing, which enterWifiPassword needs.
		controller.pause().resume();
		idle(500);
		enterWifiPassword(controller.get(), "wrong-pass");
		waitFor("the device's reply", () -> alert(controller.get()) != null);
		// The device expects s3cret-pass, so wrong-pass ends in the timeout text, even though the
		// device still received the wrong password.
		assertEquals(controller.get().getString(R.string.wifi_connection_timeout), alert(controller.get()));
		assertEquals("wrong-pass", device.received(FakeBeltaRiaDevice.PASSWORD));
	}

	/** Types the password into the Wi-Fi dialog the screen shows and confirms it; returns the SSID the dialog showed. */
	static String enterWifiPassword(DevicePreferenceActivity settings, String password) {
		// findFragmentByTag gives null when no such fragment is shown, and then getDialog throws
		// NullPointerException.
		Dialog dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		String ssid = ((EditText) dialog.findViewById(R.id.editTextSSID)).getText().toString();
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		// The SSID is read before the click, since confirming may close the dialog.
		dialog.findViewById(R.id.button_ok).performClick();
		return ssid;
	}

	/**
	 * Runs the main looper one task at a time until the screen shows an alert (at most 20 s), and returns
	 * the progress dialog's message and progress each time they changed.
	 */
	static List<String> untilAlert(DevicePreferenceActivity settings) throws InterruptedException {
		List<String> progress = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline uses System.nanoTime, real time, because the loop moves the looper clock
		// itself. The loop stops as soon as an alert is shown.
		for (long end = System.nanoTime() + 20_000_000_000L; alert(settings) == null && System.nanoTime() < end; ) {
			// A zero here is read as nothing queued. A task is run only when its time has come.
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next > 0 && next <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
			} else {
				// The real sleep gives other threads time to answer. Advancing the clock by 5 ms
				// makes delayed tasks due: one scheduled 100 ms ahead runs after 20 idle rounds.
				Thread.sleep(5);
				ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			}
			// The latest dialog is sampled after every step, and only changes are kept, so the
			// steps 40, 40, 80 give two entries.
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown instanceof ProgressDialog && shown.isShowing()) {
				String step = shadowOf((ProgressDialog) shown).getMessage() + " " + ((ProgressDialog) shown).getProgress();
				if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(step))
					progress.add(step);
			}
		}
		// On time-out the failure lists the progress that was seen.
		assertTrue("no alert after " + progress, alert(settings) != null);
		return progress;
	}
}
