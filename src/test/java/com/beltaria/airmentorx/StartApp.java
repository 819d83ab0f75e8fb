/*
 * Each one-second step checks for a newly started intent with a component and builds that activity
 * in place of the current one. Earlier screens are not torn down. Intents with no component are
 * skipped.
 */
package com.beltaria.airmentorx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.beltaria.devices.IOTBeltaRia2S;

import java.io.FileOutputStream;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static com.beltaria.airmentorx.DeviceTestSupport.bluetoothOn;

/**
 * The start (README: mvn -B test -Pstart): with one stand-in device bound and advertising, launches
 * HomeActivity as the launcher does, follows the screens it starts, lets the main looper run, prints
 * the texts on screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.beltaria")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is started explicitly, since this class sets no rule that would start it.
		CloudServerRule.ensureStarted();
		bluetoothOn();
		FakeBeltaRiaDevice device = new FakeBeltaRiaDevice(IOTBeltaRia2S.class, "C0:FF:EE:00:00:01").set("co2", 650).set("pm25", 12)
				.set("pm10", 20).set("tvoc", 150).set("hcho", 20).set("temperature", 24).set("humidity", 45).set("iaq", 40).set("sensorStatus", 0x1555);
		bind(device.mac, device.type, "Living room");
		device.startAdvertising(1000);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		for (int i = 0; i < 10; i++) {
			idle(1000);
			Intent next = nextStarted();
			// A step with no started intent, or one without a component, keeps the current screen.
			if (next == null || next.getComponent() == null)
				continue;
			// The class comes from the intent's component name, so the cast goes unchecked; a name
			// that is not an Activity would fail here.
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
		// A frame is drawn first, so the decor view has the size used for the bitmap.
		drawFrame(screen);
		idle(500);
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
