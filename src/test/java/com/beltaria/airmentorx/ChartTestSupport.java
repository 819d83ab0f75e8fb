package com.beltaria.airmentorx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.data.A2DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the history chart, knowledge center and recommendation tests: a fresh install
 * signed in with the cloud stand-in's demo account, a device bound and registered as the app does
 * it, a bounded wait that runs the main looper, and a few readers of what is on screen or stored.
 */
public class ChartTestSupport {

	public static final String TOKEN = "demo-token-5f2c9a7e41b3";
	/** A device with readings in stubs/server/data/readings.json. */
	public static final String MAC = "C0:FF:EE:00:A2:01";

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * A fresh install past the first-run screen. A2DatabaseHelper keeps the database of the first
	 * application it saw in a static field, which outlives a test; it is let go so that this
	 * test's application opens its own.
	 */
	public static void install(boolean signedIn) throws Exception {
		Field database = A2DatabaseHelper.class.getDeclaredField("mDatabase");
		database.setAccessible(true);
		database.set(null, null);
		CloudServerRule.ensureStarted();
		prefs("BeltaRiaX").edit().putBoolean("OOBE", false).commit();
		if (signedIn)
			prefs("Account").edit().putString("email", "demo@sensorhub.example").putString("name", "Demo User")
					.putString("accessToken", TOKEN).commit();
	}

	/** Binds mac as DeviceNewActivity does; signed in, registers it through DeviceCenterActivity.syncDevice. */
	public static void bind(final String mac, Class<?> deviceClass) {
		Set<String> macs = new HashSet<String>(prefs("A2Sensors").getStringSet("BleAddresses", new HashSet<String>()));
		macs.add(mac);
		prefs("A2Sensors").edit().putStringSet("BleAddresses", macs).commit();
		prefs("DEVICE_" + mac).edit().putString("name", "Bedroom").putBoolean("bind", true)
				.putString("deviceClass", deviceClass.getName()).putBoolean("needPushWifiCong2Server", true).commit();
		if (prefs("Account").contains("accessToken")) {
			DeviceCenterActivity.syncDevice(app(), mac);
			waitFor(() -> !prefs("DEVICE_" + mac).getBoolean("needPushWifiCong2Server", true));
		}
	}

	/** Runs the main looper (its clock standing still) until done holds, for up to 20 s. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached in 20 s", done.getAsBoolean());
	}

	/** Draws one frame of the activity's window, as the screen does (the device wheel takes its focus while drawing). */
	public static void draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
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
}
