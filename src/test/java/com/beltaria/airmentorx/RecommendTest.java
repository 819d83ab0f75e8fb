/*
 * Tests RecommendActivity through its two kinds of intent: a device MAC with its values, or a
 * topic name with an average value. It also tests how HomeActivity's climate icon picks a topic.
 * The values helper passes JSON through IOTBeltaRia2, so the extras match what the device class
 * writes. open waits for the activity's own knowledge sync before anything is checked.
 */
package com.beltaria.airmentorx;

import android.content.Intent;
import android.view.View;

import com.beltaria.devices.IOTBeltaRia2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recommendations for a device's readings or a topic, and the home screen's climate topic. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	/**
	 * Parsing and writing back makes the string exactly what a real device would store, with any
	 * unset fields filled in by the class.
	 */
	private static String values(String json) {
		IOTBeltaRia2 device = new IOTBeltaRia2();
		device.fromValueJSON(json);
		return device.getValueJSON();
	}

	private static RecommendActivity open(Intent intent) {
		final RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
		// the activity syncs the knowledge center itself and redraws from what was stored
		waitFor("knowledge sync and topic", () -> prefs("GLOBAL").contains("knowledgeCenter")
				&& texts(recommend.findViewById(R.id.recommended_topic)).size() > 0);
		return recommend;
	}

	@Test
	public void deviceValuesShowAdviceDocumentAndEventsForItsTopic() throws Exception {
		install(false);
		// The device must be bound, or the activity finishes at once, as the unbound test shows.
		bind(MAC, IOTBeltaRia2.class, "Bedroom");
		// what HomeActivity's recommendation dialog sends: CO2 is the pollutant furthest past its standard
		RecommendActivity recommend = open(new Intent(app(), RecommendActivity.class).putExtra("macAddress", MAC)
				.putExtra("values", values("{\"iaq\":160,\"co2\":2500,\"pm25\":10,\"pm100\":20,\"tvoc\":100,\"temperature\":24,\"humidity\":50,\"tick\":1}")));
		assertEquals("Carbon dioxide", texts(recommend.findViewById(R.id.recommended_topic)).get(0));
		// the three event lists are queried after the document, each on its own
		List<String> titles = Arrays.asList("Air conditioning", "Run the purifier", "Nature", "Open the windows", "Plants", "Boston fern", "English ivy");
		// containsAll ignores order, since the event lists load separately and can finish in any
		// order.
		waitFor("events " + titles, () -> texts(recommend.findViewById(R.id.recommended_events)).containsAll(titles));
	}

	@Test
	public void climateTopicBelowStandardOffersOnlyEventsScoredAgainstIt() throws Exception {
		install(false);
		// the stored events all raise humidity (humidityScore > 0): none fits a room drier than the standard
		RecommendActivity recommend = open(new Intent(app(), RecommendActivity.class)
				.putExtra("recommendTopic", "Humidity").putExtra("avgValue", 30));
		assertEquals("Humidity", texts(recommend.findViewById(R.id.recommended_topic)).get(0));
		// Running the looper lets the pending event queries finish, so an empty list means none
		// matched and not that none loaded yet.
		idle(0);
		assertEquals(0, texts(recommend.findViewById(R.id.recommended_events)).size());
	}

	@Test
	public void unboundDeviceFinishesWithoutCrash() throws Exception {
		install(false);
		// The MAC was never bound in this test, so the activity has no device to recommend for.
		ActivityController<RecommendActivity> controller = Robolectric.buildActivity(RecommendActivity.class,
				new Intent(app(), RecommendActivity.class).putExtra("macAddress", MAC).putExtra("values", values("{\"iaq\":160}"))).setup();
		// The activity finishes during setup, and the rest of the lifecycle below must still run
		// without throwing.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void homeClimateIconOpensTheTopicOfTheBandOutOfRange() throws Exception {
		install(false);
		// Temperature is in range and humidity is not, so the icon should pick Humidity.
		bind(MAC, IOTBeltaRia2.class, "Bedroom").edit().putString("values", values("{\"iaq\":40,\"temperature\":24,\"humidity\":30,\"tick\":1}")).commit();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app(), HomeActivity.class).putExtra("macAddress", MAC)).setup().get();
		idle(100);
		drawFrame(home);
		waitFor("the focused device", () -> home.currentDevice != null);
		View climate = home.findViewById(R.id.imageViewClimate);
		climate.performClick();
		assertEquals("Humidity", shadowOf(home).getNextStartedActivity().getStringExtra("recommendTopic"));

		// Overwriting the values swaps which reading is out of range: now temperature is, and
		// humidity is not.
		home.currentDevice.fromValueJSON(values("{\"temperature\":35,\"humidity\":50}"));
		climate.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Temperature", next.getStringExtra("recommendTopic"));
	}
}
