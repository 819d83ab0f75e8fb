package com.beltaria.airmentorx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.ui.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for the device tests: Bluetooth and location on, devices bound, the main looper run. The
 * test classes run with {@code @Config(instrumentedPackages = "com.beltaria")}, so that the app's
 * System.currentTimeMillis follows the looper clock (live windows, list time-outs).
 */
final class DeviceTestSupport {

	private DeviceTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Moves the looper clock to the wall clock: devices count ticks from -1, which a clock near 0 would read as fresh. */
	static void wallClock() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	/** The wall clock, and what a BLE scan needs: the LE feature, an enabled adapter, coarse location granted and a provider on. */
	static void bluetoothOn() {
		wallClock();
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(FakeBeltaRiaDevice.adapter()).setEnabled(true);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The phone on a connected Wi-Fi network with that SSID, as ConnectivityManager and WifiManager report it. */
	static void phoneOnWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		for (Network network : cm.getAllNetworks()) {
			if (cm.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
				shadowOf(cm).addNetwork(network, wifi);
			}
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Binds the device as DeviceNewActivity does, with a name and a wheel order, and ends the first run. */
	static void bind(FakeBeltaRiaDevice device, String name, int order) {
		SharedPreferences sensors = app().getSharedPreferences("A2Sensors", Context.MODE_PRIVATE);
		Set<String> addresses = new HashSet<>(sensors.getStringSet("BleAddresses", new HashSet<String>()));
		addresses.add(device.mac);
		sensors.edit().putStringSet("BleAddresses", addresses).commit();
		app().getSharedPreferences("DEVICE_" + device.mac, Context.MODE_PRIVATE).edit().putBoolean("bind", true)
				.putString("deviceClass", device.type.getCanonicalName()).putString("name", name).putInt("itemOrder", order).commit();
		app().getSharedPreferences("BeltaRiaX", Context.MODE_PRIVATE).edit().putBoolean("OOBE", false).commit();
	}

	static SharedPreferences devicePrefs(String mac) {
		return app().getSharedPreferences("DEVICE_" + mac, Context.MODE_PRIVATE);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws the activity's window once, as a frame would (the home wheel picks its focus when drawn). */
	static void drawFrame(Activity activity) {
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(500);
	}

	/** Drags the home wheel left by that many places (a place is the focused child's width, 0.625 of the wheel). */
	static void turnWheel(HomeActivity home, int places) {
		View wheel = home.findViewById(R.id.wheelHome);
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		float x = at[0] + wheel.getWidth() / 2f, y = at[1] + wheel.getHeight() / 2f, step = places * wheel.getWidth() * 0.625f / 10;
		View window = home.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
		}
		// held still before letting go, so the wheel settles on the nearest place instead of flinging on
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x - 10 * step, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
		drawFrame(home);
	}

	/** Opens the home screen (with the intent, if one is given), lets bound devices be seen and draws a frame. */
	static HomeActivity startHome(Intent intent) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		idle(3000);
		drawFrame(home);
		return home;
	}

	/** Opens the device's settings screen as the device center does and lets it find and connect the device. */
	static DevicePreferenceActivity openSettings(FakeBeltaRiaDevice device) {
		DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class,
				new Intent(app(), DevicePreferenceActivity.class).putExtra("macAddress", device.mac)).setup().get();
		idle(3000);
		return settings;
	}

	/** The names of the home wheel's devices, in wheel order. */
	static List<String> wheelNames(HomeActivity home) throws ReflectiveOperationException {
		Field children = WheelView.class.getDeclaredField("mWheelViewChilds");
		children.setAccessible(true);
		List<String> names = new ArrayList<>();
		for (Object child : (List<?>) children.get(home.findViewById(R.id.wheelHome))) {
			names.add(((WheelView.WheelViewChild) child).getName());
		}
		return names;
	}

	/** The titles of the device center's rows (the drag list's row views), top to bottom. */
	static List<String> titles(ViewGroup rows) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return titles;
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
