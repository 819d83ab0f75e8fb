package com.beltaria.airmentorx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.ui.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth side of the device tests' setup (the rest is in AppTestSupport): Bluetooth on, the home wheel, the
 * device screens. The test classes run with {@code @Config(instrumentedPackages = "com.beltaria")}, so that the
 * app's System.currentTimeMillis follows the looper clock (live windows, list time-outs).
 */
final class DeviceTestSupport {

	private DeviceTestSupport() {
	}

	/** Moves the looper clock to the wall clock: devices count ticks from -1, which a clock near 0 would read as fresh. */
	static void wallClock() {
		// Without this the clock sits near 0, so a device's tick of -1 would read as fresh and
		// live windows and list time-outs would never expire.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	/** The wall clock, and what a BLE scan needs: the LE feature, an enabled adapter, location allowed and on. */
	static void bluetoothOn() {
		wallClock();
		// Each of these is a separate condition for a BLE scan, so none of them can be dropped.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(FakeBeltaRiaDevice.adapter()).setEnabled(true);
		allowLocation();
	}

	/** The phone on a connected Wi-Fi network with that SSID, as ConnectivityManager and WifiManager report it. */
	static void phoneOnWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only networks that the shadow already lists as Wi-Fi are given this connected info. If
		// no Wi-Fi network is listed, nothing is added.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		for (Network network : cm.getAllNetworks()) {
			if (cm.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
				shadowOf(cm).addNetwork(network, wifi);
			}
		}
		// WifiManager reports the SSID separately from ConnectivityManager, so both are set.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Drags the home wheel left by that many places (a place is the focused child's width, 0.625 of the wheel). */
	static void turnWheel(HomeActivity home, int places) {
		View wheel = home.findViewById(R.id.wheelHome);
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		// Ten moves of one tenth each. For example, on a 480 px wheel one place is 480 * 0.625 =
		// 300 px, so each step is 30 px.
		float x = at[0] + wheel.getWidth() / 2f, y = at[1] + wheel.getHeight() / 2f, step = places * wheel.getWidth() * 0.625f / 10;
		View window = home.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The moves are 20 ms apart, so the drag lasts 200 ms in total.
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
		}
		// held still before letting go, so the wheel settles on the nearest place instead of flinging on
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x - 10 * step, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
		drawFrame(home);
		// The settle animation runs on the looper and needs this idle time before the focus can be
		// read.
		idle(500);
	}

	/** Opens the home screen (with the intent, if one is given), lets bound devices be seen and draws a frame. */
	static HomeActivity startHome(Intent intent) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// The frame is drawn only after the scan window, so the wheel lays out with the devices
		// that were found.
		idle(3000);
		drawFrame(home);
		idle(500);
		return home;
	}

	/** The device's settings screen as the device center opens it. */
	static Intent settingsIntent(FakeBeltaRiaDevice device) {
		return new Intent(app(), DevicePreferenceActivity.class).putExtra("macAddress", device.mac);
	}

	static DevicePreferenceActivity openSettings(FakeBeltaRiaDevice device) {
		return openSettings(settingsIntent(device));
	}

	/** Opens the device's settings screen with that intent and lets it find and connect the device. */
	static DevicePreferenceActivity openSettings(Intent intent) {
		DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class, intent).setup().get();
		idle(3000);
		return settings;
	}

	/** The names of the home wheel's devices, in wheel order. */
	static List<String> wheelNames(HomeActivity home) throws ReflectiveOperationException {
		// This reads a private field by its name. If that field is renamed, this throws
		// NoSuchFieldException.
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
			// Every row must hold an android.R.id.title TextView. A row without one throws here.
			titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return titles;
	}
}
