/*
 * Robolectric tests of how HomeActivity formats sensor readings and history-page units. The first
 * test opens settings from the drawer, flips four unit switches and checks the home screen again
 * after a restart. The second test shows TVOC in ppb on the standard sensor and, with VOCUnit set
 * to false, in mg/m³ on the Pro. Each test binds devices with a stored JSON reading, builds
 * HomeActivity, lets it draw a frame and reads the text of its tiles. Both tests clear the default
 * preferences at the end.
 */
package com.beltaria.airmentorx;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The unit switches of the settings screen and what the home screen and its history pages show. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {

	@Test
	public void unitSwitchesChangeHomeReadingsAndHistoryPages() throws Exception {
		install(true);
		long now = System.currentTimeMillis();
		// historyFrom is in seconds, one day back (now / 1000 − 86400), while the ticks are in
		// milliseconds.
		bind("C0:FF:EE:00:05:02", IOTBeltaRia2S.class, "Office").edit().putLong("historyFrom", now / 1000 - 86400).putString("values",
				"{\"iaq\":40,\"pm25\":12,\"pm100\":20,\"co2\":800,\"tvoc\":250,\"hcho\":85,\"temperature\":25,\"humidity\":50,"
						+ "\"tick\":" + now + ",\"bleTick\":0,\"internetTick\":" + now + ",\"sensorStatus\":0}").commit();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		// Queued work runs before and after one drawn frame, so the tiles are filled when they are
		// read.
		idle(100);
		drawFrame(home);
		idle(300);
		assertEquals("Office", text(home, R.id.tvDeviceName));
		// tvoc 250 and hcho 85 are thousandths, so they show as 0.250 and 0.085 ppm; temperature
		// 25 shows as is.
		assertEquals(Arrays.asList("25 °C", "0.250 ppm", "0.085 ppm"), readings(home));
		// One label for each of the seven pages after the main page.
		assertEquals(Arrays.asList("µg/m³", "µg/m³", "ppm", "ppm", "ppm", "°C", "%"), historyUnits(home));

		clickText(home.findViewById(R.id.nav_view), home.getString(R.string.menu_settings));
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(A2PreferenceActivity.class.getName(), opened.getComponent().getClassName());
		// Home is paused and stopped as if settings covered it; it is restarted only after
		// settings is destroyed.
		controller.pause().stop();
		ActivityController<A2PreferenceActivity> settings = Robolectric.buildActivity(A2PreferenceActivity.class, opened).setup();
		// Each switch is clicked once, which flips it from its default.
		for (String key : new String[] { "TemperatureUnit", "CO2Unit", "VOCUnit", "HCHOUnit" })
			clickPreference(settings.get(), key);
		settings.pause().stop().destroy();

		// Resuming is where home picks up the new units: 25 °C becomes 25 × 9 / 5 + 32 = 77 °F.
		controller.restart().start().resume();
		idle(100);
		// ppm to mg/m³ as IOTBeltaRia.ppm2mgm does; TVOC and HCHO are held in thousandths
		assertEquals(Arrays.asList("77 °F", "0.818 mg/m³", "0.104 mg/m³"), readings(home));
		// The three ppm pages now read mg/m³, and the temperature page reads °F.
		assertEquals(Arrays.asList("µg/m³", "µg/m³", "mg/m³", "mg/m³", "mg/m³", "°F", "%"), historyUnits(home));

		// HomeActivity keeps the units in static fields: back to the defaults for the tests after this one
		PreferenceManager.getDefaultSharedPreferences(home).edit().clear().commit();
		// This second pause/resume cycle is what makes home read the cleared preferences.
		controller.pause().resume();
	}

	@Test
	public void tvocOfTheStandardSensorIsInPpbAndOfTheProInMgmWithItsDecimals() throws Exception {
		install(false);
		String values = "{\"iaq\":40,\"pm25\":12,\"pm100\":20,\"co2\":800,\"tvoc\":200,\"temperature\":25,\"humidity\":50,\"tick\":"
				+ System.currentTimeMillis() + ",\"bleTick\":0}";
		// Both devices get the same reading, tvoc 200, so only the model decides the unit.
		bind("C0:FF:EE:00:05:05", IOTBeltaRia.class, "Hall").edit().putString("values", values).commit();
		bind("C0:FF:EE:00:05:06", IOTBeltaRiaPro.class, "Study").edit().putString("values", values).commit();
		ActivityController<HomeActivity> hall = focused("C0:FF:EE:00:05:05");
		// On the standard sensor, 200 thousandths of a ppm show as a whole 200 ppb.
		assertEquals("200 ppb", sensor(hall.get(), R.id.layoutTVOC));
		hall.pause().stop().destroy();

		// false is the mg/m³ setting, the same state the first test reached with one click on the
		// VOCUnit switch.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("VOCUnit", false).commit();
		ActivityController<HomeActivity> study = focused("C0:FF:EE:00:05:06");
		// 0.2 ppm as IOTBeltaRia.ppm2mgm does
		assertEquals("0.654 mg/m³", sensor(study.get(), R.id.layoutTVOC));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		study.pause().resume();
	}

	/** The home screen focused on that bound device. */
	private static ActivityController<HomeActivity> focused(String mac) {
		// The macAddress extra picks the device to focus on when two are bound.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app(), HomeActivity.class).putExtra("macAddress", mac)).setup();
		idle(100);
		drawFrame(controller.get());
		idle(300);
		// This check fails fast if home focused the other bound device, before any tile is read.
		assertEquals(mac, controller.get().currentDevice.getMac());
		return controller;
	}

	private static List<String> readings(HomeActivity home) {
		return Arrays.asList(sensor(home, R.id.layoutTemp), sensor(home, R.id.layoutTVOC), sensor(home, R.id.layoutHCHO));
	}

	/** The unit label of each history page below the main page. */
	private static List<String> historyUnits(HomeActivity home) {
		// Child 0 is the main page, so the loop starts at 1.
		ViewGroup pages = (ViewGroup) home.findViewById(R.id.content);
		List<String> units = new ArrayList<String>();
		for (int i = 1; i < pages.getChildCount(); i++)
			units.add(((TextView) pages.getChildAt(i).findViewById(R.id.device_chart_title_unit)).getText().toString());
		return units;
	}

	/**
	 * Looks only at direct children, not deeper descendants; if no text matches, it throws
	 * AssertionError so the test fails with the missing label.
	 */
	private static void clickText(View root, String text) {
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof TextView && text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
				group.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no " + text);
	}
}
