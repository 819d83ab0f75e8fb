package com.beltaria.airmentorx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.beltaria.data.ChartProvider;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.BeltaRiaChart;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History pages of a signed-in, server-backed device on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryChartTest {

	/**
	 * This is null until the chart holds a series for MAC, so callers use it as a readiness check.
	 */
	private static LongSparseArray<Double> chartData(DeviceHistoryPage page) {
		BeltaRiaChart.AirPlanChartSeries series = ((BeltaRiaChart) page.getChart()).getSeries(MAC);
		return series == null ? null : series.getData();
	}

	/** A touch as the pager hands it to the chart, at x and half the chart's height. */
	private static void touch(BeltaRiaChart chart, int action, long time, float x) {
		// Down time 0 is shared by all the touches of one gesture.
		chart.onCustomizeTouchEvent(MotionEvent.obtain(0, time, action, x, chart.getHeight() / 2f, 0));
	}

	/** The home screen focused on the signed-in account's server-backed device MAC, bound as the given class. */
	private static ActivityController<HomeActivity> home(Class<?> deviceClass) throws Exception {
		install(true);
		bind(MAC, deviceClass, "Bedroom");
		sync(MAC);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app(), HomeActivity.class).putExtra("macAddress", MAC)).setup();
		final HomeActivity home = controller.get();
		idle(100);
		// query.php tells the device's history start; then the first frame focuses the device
		waitFor("historyFrom from query.php", () -> devicePrefs(MAC).getLong("historyFrom", -1) > 0);
		drawFrame(home);
		waitFor("the focused device", () -> home.currentDevice != null);
		idle(400);
		return controller;
	}

	/** The recommendation line of the TVOC page, the fourth history page of both classes. */
	private static TextView tvocRecommendation(HomeActivity home) {
		ViewGroup content = (ViewGroup) home.findViewById(R.id.content);
		// Child 0 is not a history page, so index 4 is the fourth history page. The bound of 7
		// clicks stops an endless loop if that page is never reached.
		for (int i = 0; i < 7 && content.indexOfChild(home.currentPage) < 4; i++)
			home.findViewById(R.id.ivNext).performClick();
		final TextView recommend = (TextView) home.currentPage.findViewById(R.id.device_chart_recommend);
		waitFor("the recommendation", () -> recommend.getVisibility() == View.VISIBLE);
		return recommend;
	}

	@Test
	public void historyPagesChartServerReadingsRangeTabsAndMoreLink() throws Exception {
		final HomeActivity home = home(IOTBeltaRia2.class).get();
		ViewGroup content = (ViewGroup) home.findViewById(R.id.content);
		// There is one page plus one history page per supported data type.
		assertEquals(1 + new IOTBeltaRia2().getSupportDataType().size(), content.getChildCount());

		home.findViewById(R.id.ivNext).performClick();
		final DeviceHistoryPage pm25 = (DeviceHistoryPage) content.getChildAt(1);
		assertSame(pm25, home.currentPage);
		assertEquals("PM2.5", ((TextView) pm25.findViewById(R.id.device_chart_title_label)).getText().toString());
		waitFor("the day chart", () -> chartData(pm25) != null);
		// a week of readings every 10 minutes came from history.php into tblAQXHistory
		assertTrue(Integer.parseInt(column("SELECT COUNT(*) FROM tblAQXHistory WHERE macAddress=?", MAC).get(0)) >= 7 * 144);
		LongSparseArray<Double> day = chartData(pm25);
		assertTrue(day.size() > 24);
		// Day range buckets are 3600 s apart. The hour range uses 900 s buckets.
		assertEquals(3600, day.keyAt(1) - day.keyAt(0));
		for (int i = 0; i < day.size(); i++)
			assertTrue(day.valueAt(i) == Double.MIN_VALUE || (day.valueAt(i) >= 9 && day.valueAt(i) <= 31));

		CheckedTextView hour = (CheckedTextView) pm25.findViewById(R.id.beltaria_chart_range_hour);
		hour.performClick();
		assertTrue(hour.isChecked());
		waitFor("the hour chart", () -> chartData(pm25) != null && chartData(pm25).size() > 1);
		assertEquals(900, chartData(pm25).keyAt(1) - chartData(pm25).keyAt(0));

		// the TVOC page: its last-hour average is above the good level, with a "more" link
		TextView recommend = tvocRecommendation(home);
		assertEquals(4, content.indexOfChild(home.currentPage));
		assertTrue(recommend.getText().toString().startsWith("TVOC averaged"));
		Spanned text = (Spanned) recommend.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(recommend);
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("VOC", more.getStringExtra("recommendTopic"));
		// An average above 200 matches the "above the good level" text.
		assertTrue(more.getIntExtra("avgValue", 0) > 200);
	}

	@Test
	public void tvocAverageInMgmKeepsTheStatusOfItsPpmValue() throws Exception {
		// With false here the line is shown in mg/m³, as the pattern below expects.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("VOCUnit", false).commit();
		ActivityController<HomeActivity> controller = home(IOTBeltaRia2S.class);
		String line = tvocRecommendation(controller.get()).getText().toString();
		assertTrue(line, line.matches("TVOC averaged [0-9.]+ mg/m³ over the last hour, above the good level\\..*"));
		// HomeActivity keeps the units in static fields: back to the defaults for the tests after this one
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		controller.pause().resume();
	}

	@Test
	public void emptyServerHistoryWithoutLocalRowsIsAskedFor60DaysEarlierEachTime() throws Exception {
		String token = install(true);
		// on the server for the account but nothing uploaded: its history is empty, and historyFrom stays unset
		String mac = "C0:FF:EE:00:A2:07";
		saveOnServer(token, mac, "y", "BeltaRiaX", "Hall");
		// the shared client, recording the start of each history request and sending the first three
		final List<Long> starts = new ArrayList<Long>();
		Field shared = BeltariaService.class.getDeclaredField("mAsyncHttpClient");
		shared.setAccessible(true);
		Object client = shared.get(null);
		// The fourth request is recorded but not sent, which ends the chain. The wait below
		// therefore needs four starts.
		shared.set(null, new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
				// If start= is missing, replaceAll returns the whole string and parseLong throws.
				starts.add(Long.parseLong(params.toString().replaceAll(".*start=(\\d+).*", "$1")));
				return starts.size() <= 3 ? super.post(url, params, handler) : null;
			}
		});
		try {
			IOTBeltaRia2 device = new IOTBeltaRia2();
			device.setMac(mac);
			long now = System.currentTimeMillis();
			device.fromValueJSON("{\"internetTick\":" + now + "}");
			device.getHistory(app(), token, ChartProvider.DataType.PM25, now / 1000, false, null);
			waitFor("history.php", () -> starts.size() > 3);
		} finally {
			// The static client is restored even on failure, so later tests use the real one.
			shared.set(null, client);
		}
		// Starts are in seconds: 60 * 86400 = 5,184,000 s between consecutive requests.
		long days60 = 60 * 86400;
		assertEquals(Arrays.asList(starts.get(0), starts.get(0) - days60, starts.get(0) - 2 * days60, starts.get(0) - 3 * days60), starts);
	}

	@Test
	public void chartFillsGapsSelectsTheNewestTimeAndTapsOnlyTheColumnsShownAfterScrolling() {
		// the chart as page_history_chart holds it: 48 hourly columns, newest first, one gap at column 1
		BeltaRiaChart chart = new BeltaRiaChart(Robolectric.buildActivity(Activity.class).setup().get(), null);
		long[] x = new long[48];
		BeltaRiaChart.AirPlanChartSeries series = new BeltaRiaChart.AirPlanChartSeries();
		for (int i = 0; i < x.length; i++) {
			// Newest first and 3600 s apart, for example x[47] = 1700000000 - 169200 = 1699830800.
			x[i] = 1700000000L - i * 3600;
			if (i != 1)
				series.add(x[i], 10.0 + i);
		}
		series.setFillPreviousData(true);
		chart.putSeries(MAC, series);
		chart.setLabelYValues(new double[] { 0, 50, 100 });
		chart.setLabelXValues(x);
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 320);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		chart.draw(canvas);
		long newestEnd = chart.getCurrentPosition();

		// the gap takes the nearest older sample; the newest column's own time selects it
		chart.setCurrentFocus(x[1]);
		// Older means a higher index, so the gap at x[1] takes x[2]'s 12.0.
		assertEquals(12.0, chart.getCurrentFocus().getYValues().get(MAC), 0);
		assertEquals(x[0], chart.setSelectedDatetime(x[0]).getX());

		// dragged right to the oldest end, a tap at the right edge picks the column drawn there
		touch(chart, MotionEvent.ACTION_DOWN, 0, 10);
		for (int i = 1; i <= 10; i++)
			touch(chart, MotionEvent.ACTION_MOVE, i * 20, 10 + i * 46);
		touch(chart, MotionEvent.ACTION_UP, 220, 470);
		idle(500);
		chart.draw(canvas);
		touch(chart, MotionEvent.ACTION_DOWN, 1000, 460);
		touch(chart, MotionEvent.ACTION_UP, 1050, 460);
		idle(100);
		// After the drag, the column drawn at x = 460 is x[24].
		assertEquals(x[24], chart.getCurrentFocus().getX());

		// asked for the newest column, it scrolls back to the newest end and no further
		chart.setCurrentPosition((int) x[0]);
		chart.draw(canvas);
		// The position must equal the one read after the first draws, not past the newest end.
		assertEquals(newestEnd, chart.getCurrentPosition());
	}
}
