package com.beltaria.airmentorx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the tests: the app installed and signed in as the app does it, devices bound, a bounded
 * wait that runs the main looper, a frame drawn, settings rows and dialogs, the cloud service stand-in, and
 * readers of what is on screen or stored. The Bluetooth side is in DeviceTestSupport.
 */
public class AppTestSupport {

	public static final String PORTAL = "https://www.device-portal.example/iotService/portalA2/html/";
	/** A device with readings in stubs/server/data/readings.json. */
	public static final String MAC = "C0:FF:EE:00:A2:01";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's preferences file of that name (the app opens them MODE_MULTI_PROCESS; Robolectric gives one object for every mode). */
	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	public static SharedPreferences devicePrefs(String mac) {
		return prefs("DEVICE_" + mac);
	}

	/** The demo account of the stand-in's data file: email, password, name, status, accessToken. */
	public static JSONObject demoAccount() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/accounts.json")), StandardCharsets.UTF_8)).getJSONObject(0);
	}

	/**
	 * A fresh install past the first-run screen, with the cloud stand-in up; signed in, returns the token.
	 * A2DatabaseHelper keeps the database of the first application it saw in a static field, which
	 * outlives a test; it is let go so that this test's application opens its own.
	 */
	public static String install(boolean signedIn) throws Exception {
		// A2DatabaseHelper keeps mDatabase in a static field, so set() takes null as its target;
		// the next getR2Database then opens against this test's application.
		Field database = A2DatabaseHelper.class.getDeclaredField("mDatabase");
		database.setAccessible(true);
		database.set(null, null);
		CloudServerRule.ensureStarted();
		// With OOBE false, launching an activity skips the first-run screen. bind and signIn set
		// it again so that each works when called on its own.
		prefs("BeltaRiaX").edit().putBoolean("OOBE", false).commit();
		return signedIn ? signIn() : null;
	}

	/** The demo account as ProfileActivity stores it after a sign-in, with the first run done; returns its token. */
	public static String signIn() throws Exception {
		JSONObject a = demoAccount();
		prefs("Account").edit().putString("email", a.getString("email")).putString("name", a.getString("name"))
				.putString("status", a.getString("status")).putString("accessToken", a.getString("accessToken")).commit();
		prefs("BeltaRiaX").edit().putBoolean("OOBE", false).commit();
		return a.getString("accessToken");
	}

	/**
	 * A device bound as DeviceNewActivity stores it, with the first run done and its wheel order (itemOrder) the
	 * order of binding; returns its preferences. The server hears of it only through sync.
	 */
	public static SharedPreferences bind(String mac, Class<?> deviceClass, String name) {
		// The set is copied because the set that getStringSet returns must not be changed in
		// place. The copy is then written back whole.
		Set<String> macs = new HashSet<String>(prefs("A2Sensors").getStringSet("BleAddresses", new HashSet<String>()));
		// The count is read before the add, so a new device's order is 0-based in binding order.
		// With two devices bound, a third gets itemOrder 2. Binding a MAC that is already listed
		// leaves the count the same and writes that count as its order.
		int order = macs.size();
		macs.add(mac);
		prefs("A2Sensors").edit().putStringSet("BleAddresses", macs).commit();
		devicePrefs(mac).edit().putString("name", name).putBoolean("bind", true).putString("deviceClass", deviceClass.getCanonicalName())
				.putInt("itemOrder", order).commit();
		prefs("BeltaRiaX").edit().putBoolean("OOBE", false).commit();
		return devicePrefs(mac);
	}

	/** Tells the server the device's binding as the app does after a change (needPushWifiCong2Server, DeviceCenterActivity.syncDevice), waiting for the reply. */
	public static void sync(String mac) {
		// The flag is raised first so that its clearing marks the reply. The check below reads a
		// missing flag as true, so a device with no flag keeps the wait going until it times out.
		devicePrefs(mac).edit().putBoolean("needPushWifiCong2Server", true).commit();
		DeviceCenterActivity.syncDevice(app(), mac);
		waitFor("device.php", () -> !devicePrefs(mac).getBoolean("needPushWifiCong2Server", true));
	}

	/** Location permission granted and location on with the GPS provider (what BroadcastUtils.resumeScan and the outdoor station need). */
	public static LocationManager allowLocation() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/** Runs the main looper, its clock moving on by that much (0: only what is due). */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done holds, up to 20 s, its clock moving on 100 ms a step (HTTP replies and device answers come on it). */
	public static void waitFor(String what, BooleanSupplier done) {
		// There are 200 steps of 100 ms, so the looper clock moves at most 20 s. The park adds
		// about as much real time, which lets replies on other threads reach the main looper.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle(100);
			LockSupport.parkNanos(100_000_000L);
		}
		// This runs whatever became due after the last check, so the final check and the caller
		// see the settled state. It also runs when done held from the start.
		idle(0);
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/** Draws one frame of the activity's window, as the screen does (the device wheel takes its focus while drawing). */
	public static void drawFrame(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size. A window that has not been laid out has
		// width or height 0, and createBitmap rejects that. Callers pass an activity that is
		// already set up and shown.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(0);
	}

	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Taps the settings row with that key, as the preference list does. */
	public static void clickPreference(Activity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The match is by identity: the adapter's items are the Preference objects themselves,
			// so the key is resolved once and compared by reference.
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle(0);
				return;
			}
		}
		// A missing row fails the test, so a typo in the key cannot pass as a click that did
		// nothing.
		throw new AssertionError("no preference row " + key);
	}

	/** What the settings row with that key shows: "title | summary", drawn as the preference list draws it; null without the row. */
	public static String row(Activity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				View row = list.getAdapter().getView(i, null, list);
				TextView summary = (TextView) row.findViewById(android.R.id.summary);
				// A hidden summary yields "Title | ", with an empty right side and not null.
				return ((TextView) row.findViewById(android.R.id.title)).getText() + " | " + (summary.getVisibility() == View.VISIBLE ? summary.getText() : "");
			}
		}
		return null;
	}

	/** The text of the screen's alert while it shows, else null. */
	public static String alert(GeneralActivity screen) {
		Dialog dialog = screen.getAlertDialog();
		return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString() : null;
	}

	/** Presses OK in the screen's alert. */
	public static void acceptAlert(GeneralActivity screen) {
		screen.getAlertDialog().findViewById(R.id.dialog_button_accept).performClick();
		idle(0);
	}

	/** Types the text into the shown dialog fragment's field and presses its button. */
	public static void fillDialog(Activity activity, int field, String text, int button) {
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		((TextView) dialog.findViewById(field)).setText(text);
		dialog.findViewById(button).performClick();
		idle(0);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Value and unit of one reading in the home screen's sensor panel. */
	public static String sensor(Activity activity, int layoutId) {
		View layout = activity.findViewById(R.id.containerSensors).findViewById(layoutId);
		String unit = ((TextView) layout.findViewById(R.id.textUnit)).getText().toString();
		// The trim drops the joining space when the unit is empty. For example, "12" and "" give
		// "12", not "12 ".
		return (((TextView) layout.findViewById(R.id.textValue)).getText() + " " + unit).trim();
	}

	/** The texts of all TextViews under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The first column of each row the query gives, as text. */
	public static List<String> column(String sql, String... args) {
		Cursor c = A2DatabaseHelper.getR2Database(app()).getReadableDatabase().rawQuery(sql, args);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	/** Registers (status y) or drops (n) a device of the account on the server, through BeltariaService. */
	public static void saveOnServer(String token, String mac, String status, String type, String name) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		params.put("deviceType", type);
		params.put("name", name);
		// The one-element array lets the callback lambda hand its result out. A null value means
		// no reply yet.
		final String[] reply = { null };
		BeltariaService.saveDeviceParam(app(), token, mac, params, (code, body) -> reply[0] = code + " " + body);
		waitFor("device.php", () -> reply[0] != null);
		// The reply reads "code body". For example, "200 {...RET_OK...}" passes, while a 200 whose
		// body lacks RET_OK fails and shows the reply.
		assertTrue(reply[0], reply[0].startsWith("200") && reply[0].contains("RET_OK"));
	}

	/** The account's devices as query.php lists them, through BeltariaService. */
	public static JSONArray serverDevices(String token, String mac) throws Exception {
		final String[] reply = { null };
		// A non-200 reply is stored as just its code, such as "500". The JSON parse below then
		// throws on it, so the test fails there.
		BeltariaService.queryDevice(app(), token, mac, (code, body) -> reply[0] = code == 200 ? body : "" + code);
		waitFor("query.php", () -> reply[0] != null);
		return new JSONObject(reply[0]).getJSONArray("data");
	}

	/** The lines the cloud stand-in logged for requests to that path (it logs each request's parameters). */
	public static String[] serverRequests(String path) throws Exception {
		// The log is looked for beside the trust store file that the javax.net.ssl.trustStore
		// property names. Without that property, new File(null) throws.
		File log = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.log");
		return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream().filter(l -> l.contains(path)).toArray(String[]::new);
	}

	/** A plain HTTPS request (a form POST when form is not null) to the stand-in, body as text. */
	public static String https(String url, String form, String accessToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects not followed, a 3xx reply's own body is returned. A 4xx or 5xx reply
		// makes getInputStream throw.
		c.setInstanceFollowRedirects(false);
		if (accessToken != null)
			c.setRequestProperty("accessToken", accessToken);
		if (form != null) {
			// Turning on output makes the request a POST with the form as its body. Without a
			// form, the request is a GET.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A WebView shadow that keeps what WebView.setWebContentsDebuggingEnabled was last given (Robolectric's drops it); null: not called. */
	@Implements(WebView.class)
	public static class WebViewDebugging extends ShadowWebView {
		/**
		 * The field is static, so it outlives a test. A test sets it to null before the code under
		 * test runs.
		 */
		public static Boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean on) {
			enabled = on;
		}
	}

	/** The app://beltariaX address a portal page links to. */
	public static String bridge(String page) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(app://[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}
}
