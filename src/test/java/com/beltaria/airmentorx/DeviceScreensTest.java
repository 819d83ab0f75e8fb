/*
 * Runs the app's screens under Robolectric against FakeBeltaRiaDevice objects that are given
 * readings, a signal strength and an advertising period, then checks views, saved preferences and
 * started intents. bind stores a device as bound under its mac with a class and name, and
 * startHome and buildActivity bring screens up. idle lets the given milliseconds of scans and
 * timers pass, and nextStarted takes the intent a click launched. Tests that need devices bind
 * their own, each with a distinct mac, before building the screens that read them.
 */
package com.beltaria.airmentorx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;
import com.beltaria.devices.IOTDevice;
import com.beltaria.ui.FontFitTextView;
import com.beltaria.ui.ViewPagerScrollController;
import com.beltaria.ui.WheelView;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static com.beltaria.airmentorx.DeviceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device, live readings on the home screen, the drawer and toolbar, and the device center. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltaria")
public class DeviceScreensTest {

	@Before
	public void setUp() {
		bluetoothOn();
	}

	/**
	 * Finds the sensor's layout under parent, then the textValue view inside it; a layout missing
	 * from parent, or one without textValue, throws NullPointerException.
	 */
	private static String text(View parent, int layout) {
		return ((TextView) parent.findViewById(layout).findViewById(R.id.textValue)).getText().toString();
	}

	/**
	 * The view must be an ImageView holding a drawable; the id is the one Robolectric recorded
	 * when that drawable was created.
	 */
	private static int imageRes(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The colour of the AQI band the wheel child draws (WheelViewChild keeps it among its drawing parameters). */
	private static int indicatorColor(WheelView.WheelViewChild child) throws ReflectiveOperationException {
		// mParameters is private, so it is read by reflection; the colour sits in the map as a
		// Float, and Math.round turns it back into an int for comparison with a colour int.
		Field parameters = WheelView.WheelViewChild.class.getDeclaredField("mParameters");
		parameters.setAccessible(true);
		return Math.round(((Map<String, Float>) parameters.get(child)).get("indicator_color_1"));
	}

	@Test
	public void addDeviceListsAdvertisersBySignalDropsTheSilentOneAndBindsTheTappedOne() {
		// The near device has the stronger signal, -40 against -80, and is expected first in the
		// picker's list.
		FakeBeltaRiaDevice near = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:00:01").rssi(-40).startAdvertising(1000);
		FakeBeltaRiaDevice far = new FakeBeltaRiaDevice(IOTAirPurifier.class, "C0:FF:EE:00:00:02").rssi(-80).startAdvertising(1000);
		DeviceCenterActivity center = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
		center.findViewById(R.id.device_center_add).performClick();
		Intent intent = nextStarted();
		assertEquals(DeviceNewActivity.class.getName(), intent.getComponent().getClassName());

		DeviceNewActivity picker = Robolectric.buildActivity(DeviceNewActivity.class, intent).setup().get();
		idle(3000);
		ListView list = (ListView) picker.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(near.mac, ((IOTDevice) list.getAdapter().getItem(0)).getMac());
		assertEquals(far.mac, ((IOTDevice) list.getAdapter().getItem(1)).getMac());

		// Once far stops advertising, 40 s of silence is enough for it to leave the list, so the
		// one row left at position 0 is near.
		far.stopAdvertising();
		idle(40000);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The tap binds near: its prefs get bind, the class's canonical name, the advertised name
		// and the pending Wi-Fi push flag, and its mac joins BleAddresses in A2Sensors.
		String name = FakeBeltaRiaDevice.advertisedName(IOTBeltaRiaPro.class);
		SharedPreferences prefs = devicePrefs(near.mac);
		assertTrue(prefs.getBoolean("bind", false));
		assertEquals(IOTBeltaRiaPro.class.getCanonicalName(), prefs.getString("deviceClass", null));
		assertEquals(name, prefs.getString("name", null));
		assertTrue(prefs.getBoolean("needPushWifiCong2Server", false));
		assertTrue(prefs("A2Sensors").getStringSet("BleAddresses", null).contains(near.mac));
		assertTrue(picker.isFinishing());
		// The picker finishes and hands the mac to the home screen, which shows the bound name.
		Intent next = nextStarted();
		assertEquals(near.mac, next.getStringExtra("macAddress"));
		HomeActivity home = startHome(next);
		assertEquals(name, ((TextView) home.findViewById(R.id.tvDeviceName)).getText().toString());
	}

	@Test
	public void searchAgainGivesTheNewSearchItsFullMinuteBeforeSayingNothingWasFound() {
		DeviceNewActivity picker = Robolectric.buildActivity(DeviceNewActivity.class).setup().get();
		// After 30 s, the latest dialog's positive button starts the search again.
		idle(30000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 31 s on (61 s after opening, past where the first search's minute would end) there must
		// be no alert; the not-found alert appears only 30 s later, 61 s into the new search.
		idle(31000);
		assertNull(alert(picker));
		idle(30000);
		assertEquals(picker.getString(R.string.device_blue_not_found), alert(picker));
	}

	@Test
	public void homeShowsLiveReadingsOfEachClassAsTheWheelTurnsAndMarksASilentDevice() throws Exception {
		// Four classes are bound in this order: Office, Bedroom, Kitchen, Purifier. The wheel
		// starts on the first, and each turnWheel(home, 1) below moves one along.
		FakeBeltaRiaDevice pro = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:00:11").set("co2", 900).set("pm25", 80)
				.set("pm10", 40).set("tvoc", 200).set("temperature", 23).set("humidity", 30).set("iaq", 160).startAdvertising(1000);
		FakeBeltaRiaDevice x = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:00:12").set("co2", 650).set("pm25", 15)
				.set("temperature", 26).set("humidity", 50).set("iaq", 40).set("sensorStatus", 0x555).startAdvertising(1000);
		FakeBeltaRiaDevice xs = new FakeBeltaRiaDevice(IOTBeltaRia2S.class, "C0:FF:EE:00:00:13").set("hcho", 40).set("iaq", 60)
				.set("sensorStatus", 0x1555).startAdvertising(1000);
		FakeBeltaRiaDevice purifier = new FakeBeltaRiaDevice(IOTAirPurifier.class, "C0:FF:EE:00:00:14").set("power", 1).set("fan", 3)
				.set("timer", 2).set("hours", 300).startAdvertising(1000);
		bind(pro.mac, pro.type, "Office");
		bind(x.mac, x.type, "Bedroom");
		bind(xs.mac, xs.type, "Kitchen");
		bind(purifier.mac, purifier.type, "Purifier");
		HomeActivity home = startHome(null);
		View panel = home.findViewById(R.id.containerSensors);
		TextView updated = (TextView) home.findViewById(R.id.tvUpdatedTime);

		assertEquals("Office", ((TextView) home.findViewById(R.id.tvDeviceName)).getText().toString());
		assertEquals(Arrays.asList("900", "80", "40", "23", "30"), Arrays.asList(text(panel, R.id.layoutCO2), text(panel, R.id.layoutPM25),
				text(panel, R.id.layoutPM10), text(panel, R.id.layoutTemp), text(panel, R.id.layoutHumidity)));
		assertEquals("Unhealthy", ((TextView) home.findViewById(R.id.tvIAQStatus)).getText().toString());
		WheelView.WheelViewChild shown = ((WheelView) home.findViewById(R.id.wheelHome)).getCurrentFocus();
		assertEquals(160f, shown.getValue(), 0);
		// lowerEntry(160) takes the standard entry with the greatest key strictly below 160, so a
		// reading on a band edge gets the colour of the band below, the same rule DeviceRulesTest
		// checks for status and drawable.
		assertEquals(new TreeMap<>(Utils.getAQIStandard(home)).lowerEntry(160).getValue().intValue(), indicatorColor(shown));
		assertTrue(updated.getText().toString().startsWith(home.getString(R.string.value_updated_formatter)));
		assertEquals(home.enableColor2, updated.getCurrentTextColor());
		assertEquals(home.drawableBLEOn, ((ImageView) home.findViewById(R.id.ivBLE)).getDrawable());
		assertEquals(R.drawable.recommend, imageRes(home.findViewById(R.id.imageViewRecommend)));
		assertEquals(R.drawable.recommend_airpurfier, imageRes(home.findViewById(R.id.imageViewQuality)));
		assertEquals(R.drawable.recommend_humidifer, imageRes(home.findViewById(R.id.imageViewClimate)));

		turnWheel(home, 1);
		assertEquals("Bedroom", ((TextView) home.findViewById(R.id.tvDeviceName)).getText().toString());
		assertEquals("650", text(panel, R.id.layoutCO2));
		assertEquals("Good", ((TextView) home.findViewById(R.id.tvIAQStatus)).getText().toString());
		turnWheel(home, 1);
		// The 2S hcho of 40 is shown as 0.040, that is divided by 1000 with three decimals.
		assertEquals("0.040", text(panel, R.id.layoutHCHO));
		turnWheel(home, 1);
		assertEquals("Purifier", ((TextView) home.findViewById(R.id.tvDeviceName)).getText().toString());
		// The purifier panel shows power On, timer 2 as "2 hours" and the 300 hours used; of the
		// fan labels, level 3 (the one set) has the selected colour and level 4 does not.
		assertEquals(Arrays.asList("On", "2 hours", "300"), Arrays.asList(((TextView) panel.findViewById(R.id.textViewPower)).getText().toString(),
				((TextView) panel.findViewById(R.id.textViewTimer)).getText().toString(),
				((TextView) panel.findViewById(R.id.textViewTimeUsed)).getText().toString()));
		int selected = home.getColor(R.color.default_button_text);
		assertEquals(selected, ((TextView) panel.findViewById(R.id.textViewFan3)).getCurrentTextColor());
		assertTrue(selected != ((TextView) panel.findViewById(R.id.textViewFan4)).getCurrentTextColor());

		// With the purifier focused, 121 s without advertising turns the Bluetooth icon to its off
		// drawable and the updated-time text to the disabled colour.
		purifier.stopAdvertising();
		idle(121000);
		assertEquals(home.drawableBLEOff, ((ImageView) home.findViewById(R.id.ivBLE)).getDrawable());
		assertEquals(home.disableColor, updated.getCurrentTextColor());
	}

	@Test
	public void drawerItemsAndToolbarSettingsOpenTheirScreens() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("EnableOutdoor", true).commit();
		FakeBeltaRiaDevice pro = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:00:21").startAdvertising(1000);
		bind(pro.mac, pro.type, "Office");
		HomeActivity home = startHome(null);
		ViewGroup drawer = (ViewGroup) home.findViewById(R.id.nav_view);
		List<String> opened = new ArrayList<>();
		// Child 0 is not clicked. Each later child opens one screen, and an intent with no
		// component (the product web site) is recorded by its data string instead.
		for (int i = 1; i < drawer.getChildCount(); i++) {
			drawer.getChildAt(i).performClick();
			Intent next = nextStarted();
			opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString());
		}
		assertEquals(Arrays.asList(".DeviceCenterActivity", ".ProfileActivity", ".KnowledgeCenterActivity", ".A2PreferenceActivity",
				home.getString(R.string.product_web_site), ".AboutActivity"), opened);

		// The settings button is the second child of title_function. At the wheel's first entry it
		// opens the app settings; one turn on, it opens the bound Pro's device settings with its
		// mac.
		View settings = ((ViewGroup) home.findViewById(R.id.title_function)).getChildAt(1);
		settings.performClick();
		assertEquals(A2PreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
		turnWheel(home, 1);
		settings.performClick();
		Intent device = nextStarted();
		assertEquals(DevicePreferenceActivity.class.getName(), device.getComponent().getClassName());
		assertEquals(pro.mac, device.getStringExtra("macAddress"));
	}

	@Test
	public void deviceCenterListsSignalsSavesTheDraggedOrderForTheWheelAndOpensSettings() {
		// Only attic advertises, at -55. bedroom and cellar are bound but silent, so their rows
		// show an empty signal and the off status image.
		FakeBeltaRiaDevice attic = new FakeBeltaRiaDevice(IOTBeltaRiaPro.class, "C0:FF:EE:00:00:31").rssi(-55).startAdvertising(1000);
		FakeBeltaRiaDevice bedroom = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:00:32");
		FakeBeltaRiaDevice cellar = new FakeBeltaRiaDevice(IOTAirPurifier.class, "C0:FF:EE:00:00:33");
		bind(attic.mac, attic.type, "Attic");
		bind(bedroom.mac, bedroom.type, "Bedroom");
		bind(cellar.mac, cellar.type, "Cellar");
		ActivityController<DeviceCenterActivity> controller = Robolectric.buildActivity(DeviceCenterActivity.class).setup();
		idle(3000);
		View list = controller.get().findViewById(R.id.device_center_list);
		// The rows sit two levels down inside the list view.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0);
		assertEquals(Arrays.asList("Attic", "Bedroom", "Cellar"), titles(rows));
		assertEquals("-55", ((TextView) rows.getChildAt(0).findViewById(R.id.device_rssi)).getText().toString());
		assertEquals(R.drawable.ble_status_on, imageRes(rows.getChildAt(0).findViewById(R.id.device_center_ble_status)));
		assertEquals("", ((TextView) rows.getChildAt(1).findViewById(R.id.device_rssi)).getText().toString());
		assertEquals(R.drawable.ble_status_off, imageRes(rows.getChildAt(1).findViewById(R.id.device_center_ble_status)));

		// A long click on the first row's handle starts the drag; moving to the list's last pixel
		// row and lifting there puts Attic at the end.
		rows.getChildAt(0).findViewById(R.id.item_sort_handler).performLongClick();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, list.getHeight() - 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, list.getHeight() - 1, 0));
		assertEquals(Arrays.asList("Bedroom", "Cellar", "Attic"), titles(rows));
		// an advertisement still queued when the screen pauses does not start the scan again later
		attic.stopAdvertising().advertise();
		controller.pause();
		// Pausing saves each device's 0-based position in the dragged order as itemOrder; the
		// default of -1 makes a missing value fail the check.
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(devicePrefs(bedroom.mac).getInt("itemOrder", -1),
				devicePrefs(cellar.mac).getInt("itemOrder", -1), devicePrefs(attic.mac).getInt("itemOrder", -1)));
		// After waiting past BroadcastUtils.TIMEOUT_DATACHECKER plus 5 s, no scan callback may be
		// left registered on the adapter's LE scanner.
		idle(BroadcastUtils.TIMEOUT_DATACHECKER + 5000);
		assertTrue(shadowOf(FakeBeltaRiaDevice.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		// After resume the first row is Bedroom, so a tap opens its settings; the home screen
		// built afterwards also starts on Bedroom, so the wheel follows the saved order.
		controller.resume();
		rows.getChildAt(0).performClick();
		Intent settings = nextStarted();
		assertEquals(DevicePreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(bedroom.mac, settings.getStringExtra("macAddress"));
		assertEquals("Bedroom", ((TextView) startHome(null).findViewById(R.id.tvDeviceName)).getText().toString());
	}

	@Test
	public void unbindingADeviceBeforeTheFocusedLastOneKeepsThatOneInTheWheelsMiddle() throws Exception {
		bind("C0:FF:EE:00:00:51", IOTBeltaRiaPro.class, "Office");
		bind("C0:FF:EE:00:00:52", IOTBeltaRiaPro.class, "Bedroom");
		bind("C0:FF:EE:00:00:53", IOTBeltaRiaPro.class, "Kitchen");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		// drawFrame lays the wheel out once the devices are loaded; the centre hit test below
		// depends on its width and height.
		idle(3000);
		drawFrame(home);
		// Two turns from Office put the focus on Kitchen, the last of three.
		turnWheel(home, 2);
		assertEquals("Kitchen", ((TextView) home.findViewById(R.id.tvDeviceName)).getText().toString());

		// Office is unbound through its prefs alone, and pause then resume makes the home screen
		// read them again.
		devicePrefs("C0:FF:EE:00:00:51").edit().putBoolean("bind", false).commit();
		controller.pause().resume();
		idle(3000);
		drawFrame(home);
		WheelView wheel = (WheelView) home.findViewById(R.id.wheelHome);
		assertEquals(Arrays.asList("Bedroom", "Kitchen"), wheelNames(home));
		assertEquals("Kitchen", wheel.getCurrentFocus().getName());
		// The focused Kitchen child must cover the wheel's centre point, so it is still drawn in
		// the middle with one device fewer before it.
		assertTrue(wheel.getCurrentFocus().hitTest(new int[] { wheel.getWidth() / 2, wheel.getHeight() / 2 }));
	}

	@Test
	public void theWifiPromptAfterTheRecommendationOffersCancelNotTheRecommendationsClose() {
		FakeBeltaRiaDevice x = new FakeBeltaRiaDevice(IOTBeltaRia2.class, "C0:FF:EE:00:00:61").set("iaq", 160).startAdvertising(1000);
		bind(x.mac, x.type, "Bedroom");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		idle(3000);
		drawFrame(home);
		// decline is taken from the recommendation dialog. After the Wi-Fi prompt for a new
		// device, that same view must read Cancel, so the prompt reuses the view and has to reset
		// its label.
		home.findViewById(R.id.imageViewRecommend).performClick();
		TextView decline = (TextView) home.getAlertDialog().findViewById(R.id.dialog_button_decline);
		assertEquals(home.getString(R.string.button_close), decline.getText().toString());
		decline.performClick();

		// An intent with the mac and action newDevice, delivered through newIntent and then a
		// pause and resume, brings up the Wi-Fi prompt.
		controller.newIntent(new Intent(app(), HomeActivity.class).putExtra("macAddress", x.mac).putExtra("action", "newDevice"));
		controller.pause().resume();
		idle(3000);
		assertEquals(home.getString(R.string.home_request_wifi_setting), alert(home));
		assertEquals(home.getString(R.string.button_cancel), decline.getText().toString());
	}

	@Test
	public void fontFitTextKeepsItsSizeOnTheFirstMeasureAndThePagerScalesItsScrollDuration() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FontFitTextView label = new FontFitTextView(activity);
		float size = label.getTextSize();
		label.setText("Bedroom");
		label.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// The first measure at 400 by 100 must leave the text size as it was before setText.
		assertEquals(size, label.getTextSize(), 0);

		ViewPagerScrollController pager = new ViewPagerScrollController(activity);
		pager.setScrollDurationFactor(2);
		// ViewPager keeps its Scroller in the private mScroller field; with a factor of 2, a
		// scroll asked to take 250 ms runs 500 ms.
		Field field = ViewPager.class.getDeclaredField("mScroller");
		field.setAccessible(true);
		Scroller scroller = (Scroller) field.get(pager);
		scroller.startScroll(0, 0, 100, 0, 250);
		assertEquals(500, scroller.getDuration());
	}
}
