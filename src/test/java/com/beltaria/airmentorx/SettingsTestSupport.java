package com.beltaria.airmentorx;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the settings, outdoor-station, unit and push tests. */
class SettingsTestSupport {

	static final String DEMO_TOKEN = "demo-token-5f2c9a7e41b3";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Onboarding done; with a token, signed in as the stand-in's demo account. */
	static void onboarded(boolean signedIn) {
		prefs("BeltaRiaX").edit().putBoolean("OOBE", false).commit();
		if (signedIn)
			prefs("Account").edit().putString("email", "demo@sensorhub.example").putString("name", "Demo User")
					.putString("accessToken", DEMO_TOKEN).commit();
	}

	/** A bound device as DeviceNewActivity leaves it, with cached readings (DEVICE_<mac>/values). */
	static void bindDevice(String mac, String deviceClass, String name, long historyFrom, String values) {
		SharedPreferences sensors = prefs("A2Sensors");
		HashSet<String> macs = new HashSet<String>(sensors.getStringSet("BleAddresses", new HashSet<String>()));
		macs.add(mac);
		sensors.edit().putStringSet("BleAddresses", macs).commit();
		SharedPreferences.Editor device = prefs("DEVICE_" + mac).edit().putBoolean("bind", true)
				.putString("deviceClass", deviceClass).putString("name", name).putString("values", values);
		if (historyFrom > 0)
			device.putLong("historyFrom", historyFrom);
		device.commit();
	}

	/** Location permission granted and the GPS provider on. */
	static LocationManager allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/** Taps the settings row with that key, as the preference list does. */
	static void clickPreference(Activity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference row " + key);
	}

	/** What the settings row with that key shows: "title | summary", drawn as the preference list draws it. */
	static String row(Activity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				View row = list.getAdapter().getView(i, null, list);
				TextView summary = (TextView) row.findViewById(android.R.id.summary);
				return ((TextView) row.findViewById(android.R.id.title)).getText() + " | " + (summary.getVisibility() == View.VISIBLE ? summary.getText() : "");
			}
		}
		return null;
	}

	/** The message of the app's alert dialog if it is showing, else null. */
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_content);
		return message != null && dialog.isShowing() ? message.getText().toString() : null;
	}

	/** Presses OK in the app's alert dialog. */
	static void acceptAlert() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the shown dialog fragment's field and presses its button. */
	static void fillDialog(Activity activity, int field, String text, int button) {
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		((TextView) dialog.findViewById(field)).setText(text);
		dialog.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, at most 20 s (HTTP replies come on it). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Lets the main looper's clock run on, firing what the app posted with a delay. */
	static void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Draws the screen once, as the display does (the device wheel picks its focus while drawing). */
	static void showFrame(Activity activity) {
		activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Value and unit of one reading in the home screen's sensor panel. */
	static String sensor(Activity activity, int layoutId) {
		View layout = activity.findViewById(R.id.containerSensors).findViewById(layoutId);
		String unit = ((TextView) layout.findViewById(R.id.textUnit)).getText().toString();
		return (((TextView) layout.findViewById(R.id.textValue)).getText() + " " + unit).trim();
	}

	/** The lines the cloud stand-in logged for requests to that path (it logs each request's parameters). */
	static String[] serverRequests(String path) throws Exception {
		File log = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.log");
		return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream().filter(l -> l.contains(path)).toArray(String[]::new);
	}
}
