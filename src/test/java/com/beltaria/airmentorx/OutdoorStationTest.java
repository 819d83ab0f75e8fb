/*
 * Tests outdoor stations under Robolectric, with the LocationManager's updates simulated. Enabling
 * EnableOutdoor in the settings screen listens for a location and then either offers nearby
 * stations in a picker or takes the only one. The choice is stored in preferences that
 * HomeActivity and IOTOutdoor read later. Other tests check that location listeners go away when a
 * screen is paused or left, that IOTOutdoor.syncServer calls back once per call, and that a
 * history request with no reachable server still answers the chart callback.
 */
package com.beltaria.airmentorx;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.beltaria.data.ChartProvider;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTOutdoor;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.BeltaRiaChart;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The outdoor station: picked in the settings screen from the location fix, then followed on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorStationTest {

	@Test
	public void pickedStationIsShownFirstOnHomeWithReadingsAndHistory() throws Exception {
		install(false);
		LocationManager lm = allowLocation();
		ActivityController<A2PreferenceActivity> settings = Robolectric.buildActivity(A2PreferenceActivity.class).setup();
		// Enabling the preference makes the settings screen register for location updates, which
		// the next line then feeds.
		clickPreference(settings.get(), "EnableOutdoor");
		shadowOf(lm).simulateLocation(fix(51.507, -0.128));
		String title = app().getString(R.string.preference_outdoor_picker_title);
		// The dialog is matched by its title, so another alert shown in the meantime does not end
		// the wait.
		waitFor("station picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Riverside", "Old Town", "Hill Park"), names(picker));
		// Index 1 is the second name in the list above.
		shadowOf(picker).clickOnItem(1);
		// The enable flag is in the default preferences, while the station's name goes to the
		// BeltaRiaX file.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("EnableOutdoor", false));
		assertEquals("Old Town", prefs("BeltaRiaX").getString("OutdoorName", null));
		settings.pause().stop().destroy();

		bind("C0:FF:EE:00:05:01", IOTBeltaRia2S.class, "Alpha");
		ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = first.get();
		idle(100);
		drawFrame(home);
		// A device is bound, yet the chosen station is expected to be the first device shown.
		assertEquals("Old Town", text(home, R.id.tvDeviceName));
		idle(10000);
		// Old Town's PM2.5 samples; the other stations have none of these
		waitFor("readings from get.php", () -> Arrays.asList("19", "23", "16").contains(sensor(home, R.id.layoutPM25).split(" ")[0]));
		assertTrue(Arrays.asList("Good", "Moderate").contains(text(home, R.id.tvIAQStatus)));
		first.pause().stop().destroy();

		// the station's history start came with the readings, so the next start has its history pages
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(100);
		drawFrame(again);
		idle(300);
		ViewGroup pages = (ViewGroup) again.findViewById(R.id.content);
		// The second HomeActivity is expected to build its fixed page count now that history is
		// available.
		assertEquals(1 + 8, pages.getChildCount());
		// ivNext moves to the page at index 1, whose chart is then watched for the station's
		// series.
		again.findViewById(R.id.ivNext).performClick();
		BeltaRiaChart chart = (BeltaRiaChart) pages.getChildAt(1).findViewById(R.id.beltaria_chart);
		waitFor("history from history.php", () -> chart.getSeries("OUTDOOR_102") != null
				&& chart.getSeries("OUTDOOR_102").getData().size() > 0);
	}

	@Test
	public void singleNearbyStationIsTakenAndGpsFollowQueriesTheNearest() throws Exception {
		install(false);
		LocationManager lm = allowLocation();
		ActivityController<A2PreferenceActivity> settings = Robolectric.buildActivity(A2PreferenceActivity.class).setup();
		clickPreference(settings.get(), "EnableOutdoor");
		shadowOf(lm).simulateLocation(fix(53.4, -2.99));
		// With only one station near this location no picker appears, and the name is stored
		// directly.
		waitFor("the only station nearby", () -> "Harbour Point".equals(prefs("BeltaRiaX").getString("OutdoorName", null)));
		clickPreference(settings.get(), "EnableOutdoorGPS");
		settings.pause().stop().destroy();

		// The last known location is set far from the stored station, so following by GPS must
		// change the station once the query answers.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.52, -0.1));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(100);
		drawFrame(home);
		// At first the home screen shows the stored station, before any query has run.
		assertEquals("Harbour Point", text(home, R.id.tvDeviceName));
		idle(500);
		waitFor("station nearest to the phone from query.php", () -> "Old Town".equals(text(home, R.id.tvDeviceName)));
		// The nearer station is also saved, so it survives a restart.
		assertEquals("Old Town", prefs("BeltaRiaX").getString("OutdoorName", null));
	}

	@Test
	public void homePausedWhileTheStationSyncsStaysStillUntilResumed() throws Exception {
		install(false);
		LocationManager lm = allowLocation();
		// a station followed by GPS, as the settings screen stores it
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("EnableOutdoor", true).putBoolean("EnableOutdoorGPS", true).commit();
		// The stored object has only a name, so "condition" can appear in it only after the sync's
		// reply is saved.
		prefs("BeltaRiaX").edit().putString("OutdoorName", "Old Town").putString("OutdoorObject", "{\"Name\":\"Old Town\"}").commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(10100);
		// the refresh ran, then the station sync 10 s later: paused before its reply
		home.pause();
		waitFor("the sync's reply", () -> prefs("BeltaRiaX").getString("OutdoorObject", "").contains("condition"));
		// Eleven minutes of looper time pass while paused, so any timer that restarted location
		// updates would have fired by now.
		idle(11 * 60 * 1000);
		assertEquals("location updates while paused", 0, shadowOf(lm).getLocationUpdateListeners().size());
		home.resume();
		idle(100);
		// Resuming registers exactly one listener, not one per earlier resume.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void settingsLeftWhileWaitingForTheFixLetGoOfTheLocation() throws Exception {
		install(false);
		LocationManager lm = allowLocation();
		ActivityController<A2PreferenceActivity> settings = Robolectric.buildActivity(A2PreferenceActivity.class).setup();
		clickPreference(settings.get(), "EnableOutdoor");
		// The screen is left before any location arrives, and that must unregister its listener.
		settings.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		// a late fix reaches no one
		shadowOf(lm).simulateLocation(fix(51.507, -0.128));
		// Running the looper lets anything the late location posted execute, so a crash here fails
		// the test.
		idle(0);
	}

	@Test
	public void stationSyncAnswersOnceAndAlsoWhileTheReadingIsFresh() throws Exception {
		install(false);
		IOTOutdoor outdoor = new IOTOutdoor();
		// The context and name are set before syncing, since the sync uses both.
		outdoor.setContext(app());
		outdoor.setName("Old Town");
		List<JSONObject> answers = new ArrayList<JSONObject>();
		// answers::add records every callback value, null included, so repeats and null answers
		// can be counted.
		outdoor.syncServer(app(), answers::add);
		waitFor("get.php", () -> !answers.isEmpty());
		// Extra looper time lets a second callback from the same request show up before the count
		// is checked.
		idle(100);
		assertEquals(1, answers.size());
		assertNotNull(answers.get(0));
		// the reading is under an hour old: no request, but the home screen's refresh still hears back
		outdoor.syncServer(app(), answers::add);
		// The second call answers at once with null, so the list holds the first reply and then
		// null.
		assertEquals(Arrays.asList(answers.get(0), null), answers);
	}

	@Test
	public void historyRequestThatReachesNoServerStillAnswersTheChart() throws Exception {
		install(false);
		final IOTOutdoor outdoor = new IOTOutdoor();
		outdoor.setContext(app());
		outdoor.setName("Old Town");
		// A null callback is passed here; only the data being ready matters.
		outdoor.syncServer(app(), null);
		waitFor("get.php", outdoor::isDataReady);

		// the phone loses its connection: the shared client now goes through a proxy whose name does not resolve
		Field shared = BeltariaService.class.getDeclaredField("mAsyncHttpClient");
		shared.setAccessible(true);
		Object client = shared.get(null);
		AsyncHttpClient offline = new AsyncHttpClient();
		// Turning off retries makes the request fail after its one attempt.
		offline.setMaxRetriesAndTimeout(0, 0);
		// Names under the .invalid domain are reserved never to resolve, so every request through
		// this proxy fails.
		offline.setProxy("proxy.invalid", 8080);
		shared.set(null, offline);
		final List<String> calls = new ArrayList<String>();
		try {
			outdoor.getHistory(app(), null, ChartProvider.DataType.PM25, System.currentTimeMillis() / 1000, false, new ChartProvider.ChartDataCallback() {
				@Override
				public void showWaiting(boolean show) {
					calls.add("waiting " + show);
				}

				@Override
				public void callback(Map<String, BeltaRiaChart.AirPlanChartSeries> data, long first, long last, boolean noMore, boolean reset) {
					calls.add("data " + data);
				}
			});
			// The wait ends only when callback is reached with null data, which shows that failure
			// still answers the chart.
			waitFor("the chart's answer", () -> calls.contains("data null"));
		} finally {
			// The original client is put back even if the wait fails, so the offline one does not
			// outlive this test.
			shared.set(null, client);
		}
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The location is stamped with the current time rather than left at zero.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static List<String> names(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		return names;
	}
}
