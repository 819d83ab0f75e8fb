/*
 * Decodes the Bluetooth packets of an Air Mentor Pro sensor into CO2, PM2.5, PM10, TVOC,
 * temperature, humidity and IAQ readings, and turns those readings into display text, JSON,
 * recommendation sentences and sensor tiles. putBinary is the entry point: it reads the raw
 * packets the superclass stores under keys 1 and 2 and fills the fields that every display, JSON
 * and view method reads later. Colour threshold maps are loaded lazily into static fields, so all
 * instances share them. CO2 calibration works in two steps: sensorCalibrate writes a command and
 * keeps the callback, and the GATT callback installed in initDone reports the result when a data
 * characteristic is read.
 */
package com.beltaria.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.HomeActivity;
import com.beltaria.airmentorx.R;
import com.beltaria.data.ChartProvider;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Air Mentor Pro
 * 
 */
public class IOTBeltaRiaPro extends IOTBeltaRia {
	private final static String TAG = "IOTBeltaRiaPro";
	private final static Logger LOG = LoggerFactory.getLogger(TAG);
	private final static String[] NAMELIST = { "Air Mentor Pro" };
	/**
	 * Threshold-to-colour maps loaded on first use from Utils and shared by every instance; null
	 * means not loaded yet.
	 */
	static Map<Integer, Integer> co2Color = null;
	static Map<Integer, Integer> pm25Color = null;
	/**
	 * Counter bumped by each constructor call, so the first instance gets uid 1, the next 2, and
	 * so on; hashCode returns uid.
	 */
	static int UNIQUE_ID = 0;
	int uid;

	/************************************************************************
	 * Sensor Variables
	 ************************************************************************/
	protected float co2;
	protected float pm25;
	/**
	 * When true, putBinary corrects temperature by the device offset byte and rescales humidity to
	 * match; nothing in this class sets it to false.
	 */
	protected boolean needTempCalibrate = true;
	protected long sensorStatus = -1L;

	/************************************************************************
	 * Sensor status
	 ************************************************************************/
	protected byte sensorCO2 = SensorState.SENSOR_OFF.getValue();
	/**
	 * Both sensors stay SENSOR_OFF until a key-1 packet arrives, and isWarnUp and updateSensorView
	 * compare against these states.
	 */
	protected byte sensorPM25 = SensorState.SENSOR_OFF.getValue();

	public IOTBeltaRiaPro() {
		Sensor_Layout = R.layout.item_sensor_beltaria_pro;
		uid = ++UNIQUE_ID;
	}

	/**
	 * Matches the advertised name against NAMELIST exactly, ignoring case; a null name gives false
	 * because equalsIgnoreCase(null) is false.
	 */
	public static boolean supportDeviceType(String name, byte[] scanRecord) {
		Log.d(TAG, "supportDeviceType name:" + name);
		final int length = NAMELIST.length;
		for (int i = 0; i < length; i++) {
			if (NAMELIST[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/************************************************************************
	 * set raw data from BLE packet
	 ***********************************************************************/
	@Override
	public boolean putBinary(Context context, byte[] data) {
		// The superclass call runs first so that getMapBinary holds the newest packet before the
		// fields below are decoded from it.
		boolean rtn = super.putBinary(context, data);
		Map<Integer, byte[]> map = getMapBinary();
		if (map.containsKey(1)) {
			data = map.get(1);
			// Key-1 packet layout: unsigned 16-bit CO2 at offset 2, PM2.5 at offset 4 and PM10 at
			// offset 6.
			co2 = Utils.getUnsignedShort(data, 2);
			sensorCO2 = SensorState.SENSOR_READY.getValue();
			pm25 = Utils.getUnsignedShort(data, 4);
			sensorPM25 = SensorState.SENSOR_READY.getValue();
			pm100 = Utils.getUnsignedShort(data, 6);
			sensorPM100 = SensorState.SENSOR_READY.getValue();
			if (data.length >= 15) {
				byte status = data[14];
			}
		}
		if (map.containsKey(2)) {
			data = map.get(2);
			// Key-2 packet layout: unsigned TVOC at offset 2, raw temperature at offset 4, a
			// signed offset byte at 6, a signed humidity byte at 7 and IAQ at offset 8.
			tvoc = Utils.getUnsignedShort(data, 2);
			sensorVOC = SensorState.SENSOR_READY.getValue();
			float tmpTemperature = Utils.getUnsignedShort(data, 4);
			float tmpHumidity = data[7];
			// Raw value minus 4000, scaled by 0.01: a raw 6550 becomes (6550 - 4000) * 0.01 = 25.5
			// degrees.
			tmpTemperature = (tmpTemperature - 4000) * 0.01f;
			float offsetTemperature = data[6];
			if (needTempCalibrate) {
				// The offset byte is in tenths of a degree: with 25.5 and an offset of 20, t1 =
				// 25.5 - 2.0 = 23.5.
				final float t1 = tmpTemperature - 0.1f * offsetTemperature;
				final Float h0 = (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1
						* tmpTemperature
						/ (CALIBRATE_HUMIDITY_CONST_2 + tmpTemperature));
				final Float h1 = (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1
						* t1 / (CALIBRATE_HUMIDITY_CONST_2 + t1));
				// Humidity is scaled by the ratio of the two exponential terms, computed at the
				// measured and the corrected temperature, so the relative-humidity reading follows
				// the shifted temperature.
				Float rh1 = tmpHumidity * ((h0) / (h1));
				temperature = t1;
				humidity = rh1;
			} else {
				temperature = tmpTemperature;
				humidity = tmpHumidity;
			}
			sensorTemperature = SensorState.SENSOR_READY.getValue();
			sensorHumidity = SensorState.SENSOR_READY.getValue();
			iaq = Utils.getUnsignedShort(data, 8);
			// The clamp runs after IAQ is read and only caps tvoc, so stored TVOC never exceeds
			// GAS_MAX_VALUE.
			if (tvoc > GAS_MAX_VALUE) {
				tvoc = GAS_MAX_VALUE;
			}
		}
		// Data becomes ready only once both packet kinds are in the map; one kind alone does not
		// set the ready flag.
		if (map.containsKey(1) && map.containsKey(2)) {
			setDataReady(true);
			bleTick = System.currentTimeMillis();
			tick = bleTick;
		}
		// Once ready, whether from a packet or from fromValueJSON, every later call restamps both
		// ticks with the current time, even if only one key is present.
		if (isDataReady()) {
			bleTick = System.currentTimeMillis();
			tick = bleTick;
		}
		return rtn;
	}

	public float getCO2() {
		return co2;
	}

	public void setCO2(float co2) {
		this.co2 = co2;
	}

	public float getPM25() {
		return pm25;
	}

	public void setPM25(float pm25) {
		this.pm25 = pm25;
	}

	/************************************************************************
	 * a better way is use R.string to return human readable text, so user may
	 * have different language display
	 ***********************************************************************/
	@Override
	public String getValueString() {
		// Builds its text from the raw bytes rather than the fields, and applies the temperature
		// and humidity correction whether or not needTempCalibrate is set.
		StringBuffer sb = new StringBuffer();
		Map<Integer, byte[]> map = getMapBinary();
		if (map.containsKey(1)) {
			byte[] data = map.get(1);
			sb.append(String.format("CO2: %d", Utils.getUnsignedShort(data, 2)));
			sb.append(String
					.format(",PM2.5: %d", Utils.getUnsignedShort(data, 4)));
			sb.append(String
					.format(",PM10: %d", Utils.getUnsignedShort(data, 6)));
			sb.append("\r\n");
		}
		if (map.containsKey(2)) {
			byte[] data = map.get(2);
			float tmpTvoc = Utils.getUnsignedShort(data, 2);
			float tmpTemperature = Utils.getUnsignedShort(data, 4);
			float tmpHumidity = data[7];
			float offsetTemperature = data[6];
			tmpTemperature = (tmpTemperature - 4000) * 0.01f;
			final float t1 = tmpTemperature - 0.1f * offsetTemperature;
			final Float h0 = (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1
					* tmpTemperature
					/ (CALIBRATE_HUMIDITY_CONST_2 + tmpTemperature));
			final Float h1 = (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * t1
					/ (CALIBRATE_HUMIDITY_CONST_2 + t1));
			Float rh1 = tmpHumidity * ((h0) / (h1));
			sb.append(String.format("TVOC: %.0f",
					tmpTvoc > GAS_MAX_VALUE ? GAS_MAX_VALUE : tmpTvoc));
			sb.append(String.format(",Temperature: %.1f", t1));
			sb.append(String.format(",Humidity: %.0f", rh1));
			sb.append(String.format(",IAQ: %d", Utils.getUnsignedShort(data, 8)));
			sb.append("\r\n");
		}
		return sb.toString();
	}

	public String getPM25Display(Context context, boolean withColor) {
		float pmValue = pm25;
		// The bounds test uses the unrounded value: 0.6 would round to "1", but shows "<1"; 1500
		// shows ">1000".
		String text = String.valueOf(Math.round(pmValue));
		if (pm25 < 1) {
			text = "<1";
		}
		if (pm25 > 1000) {
			text = ">1000";
		}
		if (withColor) {
			if (pm25Color == null) {
				pm25Color = Utils.getPM25Standard(context);
			}
			final String unEscaped = new String(text);
			// Each entry whose key is at or below pm25 rewraps the unescaped text in that entry's
			// colour, so the last such entry wins; the first key above pm25 ends the loop. The
			// loop treats the keys as ascending thresholds, and the mask keeps only the RGB bits
			// for the six-digit hex.
			for (Map.Entry<Integer, Integer> entry : pm25Color.entrySet()) {
				if (entry.getKey() > pm25) {
					return text;
				}
				text = String
						.format("<font color=\"#%06X\">%s</font>",
								entry.getValue().intValue()
										& 0xFFFFFF, Html.escapeHtml(unEscaped));
			}
		}
		return text;
	}

	public String getCO2Display(Context context, boolean withColor,
			boolean displayPPM) {
		float gas = co2;
		// The converted value is computed even when ppm is displayed, because the non-ppm branch
		// uses it.
		float ppm2mgm = ppm2mgm(ChartProvider.DataType.CO2, gas);
		final String unEscaped;
		String text = String.valueOf(Math.round(displayPPM ? gas : ppm2mgm));
		if (withColor) {
			// Above 10000 ppm the number is replaced by a capped label, either ">10000" or the
			// mg/m3 equivalent of 10000 ppm, before any colouring.
			if (co2 > 10000) {
				if (displayPPM) {
					text = ">10000";
				} else {
					ppm2mgm = ppm2mgm(ChartProvider.DataType.CO2, 10000f);
					text = String.format(">%d", Math.round(ppm2mgm));
				}
			}
			if (co2Color == null) {
				co2Color = Utils.getCO2Standard(context);
			}

			unEscaped = new String(text);
			for (Map.Entry<Integer, Integer> entry : co2Color.entrySet()) {
				if (entry.getKey() > co2) {
					return text;
				}
				text = String
						.format("<font color=\"#%06X\">%s</font>",
								entry.getValue().intValue()
										& 0xFFFFFF, Html.escapeHtml(unEscaped));
			}
		} else {
			// Applies the same 10000 ppm cap as the coloured branch, without the colour markup.
			if (co2 > 10000) {
				if (displayPPM) {
					text = ">10000";
				} else {
					ppm2mgm = ppm2mgm(ChartProvider.DataType.CO2, 10000f);
					text = String.format(">%d", Math.round(ppm2mgm));
				}
			}
		}
		return text;
	}

	@Override
	public String getValueJSON() {
		JSONObject json = new JSONObject();
		// Each key has its own try block, so one failed put still lets the other keys be written.
		try {
			json.put("iaq", iaq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("pm25", pm25);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("pm100", pm100);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("co2", co2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("tvoc", tvoc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("temperature", temperature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("humidity", humidity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("tick", tick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("bleTick", bleTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void fromValueJSON(String json) {
		// A null string leaves every field unchanged; only keys present in the JSON overwrite
		// fields, and a parse error stops after the fields already assigned.
		if (json == null)
			return;
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.has("iaq")) {
				iaq = ((float) jsonObj.getDouble("iaq"));
			}
			if (jsonObj.has("pm25")) {
				pm25 = ((float) jsonObj.getDouble("pm25"));
			}
			if (jsonObj.has("pm100")) {
				pm100 = ((float) jsonObj.getDouble("pm100"));
			}
			if (jsonObj.has("co2")) {
				co2 = ((float) jsonObj.getDouble("co2"));
			}
			if (jsonObj.has("tvoc")) {
				tvoc = ((float) jsonObj.getDouble("tvoc"));
			}
			if (jsonObj.has("temperature")) {
				temperature = ((float) jsonObj.getDouble("temperature"));
			}
			if (jsonObj.has("humidity")) {
				humidity = ((float) jsonObj.getDouble("humidity"));
			}
			if (jsonObj.has("tick")) {
				tick = jsonObj.getLong("tick");
			}
			if (jsonObj.has("bleTick")) {
				bleTick = jsonObj.getLong("bleTick");
			}
			// Any positive restored tick marks the data ready, which lets putBinary keep
			// refreshing the ticks from then on.
			if(tick > 0 ){
				setDataReady(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * recommendation string
	 * @param context
	 * @return
	 */
	@Override
	public String getSuggestionString(Context context) {
		// showMore is reset on each call and is set only if the dialog map has a positive value at
		// some threshold up to iaq.
		showMore = false;
		String core = "";
		// The recommendation map is reloaded on every call, but the dialog map is cached once in
		// showRecommendMore.
		iaqRecommend = Utils.getAQIRecommend(context);
		if (showRecommendMore == null) {
			showRecommendMore = Utils.getAQIRecommendDialog(context);
		}
		if (iaqRecommend.size() > 0) {
			// core ends as the text of the last threshold at or below iaq; if the first key
			// already exceeds iaq, core stays empty.
			for (Map.Entry<Integer, String> entry : iaqRecommend.entrySet()) {
				if (entry.getKey() > iaq) {
					break;
				}
				core = entry.getValue();
			}
		}
		for (Map.Entry<Integer, Integer> entry : showRecommendMore.entrySet()) {
			if (entry.getKey() > iaq) {
				break;
			}
			if (entry.getValue() > 0) {
				showMore = true;
			}
		}
		// With no positive dialog flag in range, only the short recommendation is returned and the
		// detailed sentence is skipped.
		if (!showMore) {
			return core;
		}

		String status = "", effect = "", topic = "";
		if (stand_value == null) {
			stand_value = context.getResources().getIntArray(
					R.array.standard_value_aqi);
		}
		if (stand_string == null) {
			stand_string = context.getResources().getStringArray(
					R.array.recommend_string_aqi);
		}
		if (effect_string == null) {
			effect_string = context.getResources().getStringArray(
					R.array.effect_string_aqi);
		}
		// The standard array is walked in ascending order. status and effect keep the last
		// entry whose threshold is at or below iaq, and the lengths are checked because the string
		// arrays may be shorter.
		final int length = stand_value.length;
		for (int i = 0; i < length; i++) {
			if (stand_value[i] > iaq) {
				break;
			} else {
				if (stand_string.length > i) {
					status = stand_string[i];
				}
				if (effect_string.length > i) {
					effect = effect_string[i];
				}
			}
		}
		if (co2Color == null) {
			co2Color = Utils.getCO2Standard(context);
		}
		if (pm25Color == null) {
			pm25Color = Utils.getPM25Standard(context);
		}
		if (pm100Color == null) {
			pm100Color = Utils.getPM100Standard(context);
		}
		if (tvocColor == null) {
			tvocColor = Utils.getVOCStandard(context);
		}
		// Each pollutant is normalised against its own colour scale so that values in different
		// units can be compared.
		float nCO2 = Utils.getNormalizeValue(co2Color, co2);
		float nPM25 = Utils.getNormalizeValue(pm25Color, pm25);
		float nPM100 = Utils.getNormalizeValue(pm100Color, pm100);
		float nTVOC = Utils.getNormalizeValue(tvocColor, tvoc);
		mRecommendTopic = "CO2";
		float max = nCO2;
		// The comparisons are strict, so on a tie the earlier pollutant keeps the topic, and CO2
		// wins if all are equal.
		if (nPM25 > max) {
			max = nPM25;
			mRecommendTopic = "PM25";
		}
		if (nPM100 > max) {
			max = nPM100;
			mRecommendTopic = "PM100";
		}
		if (nTVOC > max) {
			max = nTVOC;
			mRecommendTopic = "VOC";
		}
		if (mRecommendTopic.equalsIgnoreCase("CO2")) {
			topic = context.getString(R.string.responsible_pollutant_co2);
		} else if (mRecommendTopic.equalsIgnoreCase("PM25")) {
			topic = context.getString(R.string.responsible_pollutant_pm25);
		}
		if (mRecommendTopic.equalsIgnoreCase("PM100")) {
			topic = context.getString(R.string.responsible_pollutant_pm100);
		}
		if (mRecommendTopic.equalsIgnoreCase("VOC")) {
			topic = context.getString(R.string.responsible_pollutant_voc);
		}
		// The format string takes status, topic and effect in that order; the literal pattern is
		// used only if the resource comes back null.
		final String formate = context.getString(R.string.air_condition_string_formatter);
		if (formate != null) {
			return String.format(formate, status, topic, effect);
		} else {
			return String.format("%s, %s. \r\n%s", status, topic, effect);
		}

	}

	@Override
	public int hashCode() {
		return uid;
	}

	@Override
	public ViewGroup getSensorView(Context context, SensorViewListener listener) {
		// The view is built once per instance and reused; a null from the superclass is passed
		// back without adding tiles.
		if (sensorView != null) {
			return sensorView;
		}
		sensorView = super.getSensorView(context, listener);
		if (sensorView == null) {
			return sensorView;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		// Both tiles share one set of layout parameters, sized from dimension resources and
		// centred in their parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(context
				.getResources().getDimension(R.dimen.sensor_layout_width)),
				Math.round(context.getResources().getDimension(
						R.dimen.sensor_layout_height)));
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		insertSensorView(inflater, "PM25", sensorView, params,
				R.layout.item_sensor_type1, R.id.layoutPM25,
				R.string.aqx_condition_data_pm25, 
				R.string.aqx_condition_unit_pm, ChartProvider.DataType.PM25, listener);
		insertSensorView(inflater, "CO2", sensorView, params,
				R.layout.item_sensor_type1, R.id.layoutCO2,
				R.string.aqx_condition_data_co2, 
				R.string.aqx_condition_unit_ppm, ChartProvider.DataType.CO2, listener);
		return sensorView;
	}

	@Override
	public void updateSensorView(Context context) {
		super.updateSensorView(context);
		TextView textView;
		// mapView keys follow "<name>_value", "_status", "_viewStatus" and "_unit"; each update is
		// skipped when its view is absent.
		if (mapView.containsKey("PM25_value")) {
			textView = (TextView) mapView.get("PM25_value");
			textView.setText(getPM25Display(context, false));
			textView.setVisibility(View.VISIBLE);
			// When warningAnimation is on and the sensor is warming up or failed, the value is
			// hidden after being made visible, which makes the number blink across repeated
			// updates.
			if (sensorPM25 == SensorState.WARNING_UP.getValue()
					|| sensorPM25 == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		if (mapView.containsKey("PM25_status")) {
			textView = (TextView) mapView.get("PM25_status");
			textView.setText(Utils.getPM25Status(context, pm25));
			textView.setVisibility(View.VISIBLE);
		}
		if (mapView.containsKey("PM25_viewStatus")) {
			mapView.get("PM25_viewStatus").setBackground(
					Utils.getPM25StatusDrawable(context, pm25));
		}
		String unit = context.getResources().getString(
				R.string.aqx_condition_unit_ppm);
		// The unit text and the value both follow the user's unit choice for CO2: ppm, or mg/m3
		// when ppm is off.
		boolean displayPPM = HomeActivity.getSensorUnit(ChartProvider.DataType.CO2);
		if (!displayPPM) {
			unit = context.getResources().getString(
					R.string.aqx_condition_unit_mgm);
		}
		if (mapView.containsKey("CO2_unit")) {
			((TextView) mapView.get("CO2_unit")).setText(unit);
		}
		if (mapView.containsKey("CO2_value")) {
			textView = (TextView) mapView.get("CO2_value");
			textView.setText(getCO2Display(context, false, displayPPM));
			textView.setVisibility(View.VISIBLE);
			if (sensorCO2 == SensorState.WARNING_UP.getValue()
					|| sensorCO2 == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		// TVOC shows ppb by default, or mg/m3 when the ppm setting for TVOC is off.
		unit = context.getResources().getString(R.string.aqx_condition_unit_ppb);
		displayPPM = HomeActivity.getSensorUnit(ChartProvider.DataType.TVOC);
		if (!displayPPM) {
			unit = context.getResources().getString(
					R.string.aqx_condition_unit_mgm);
		}
		if (mapView.containsKey("TVOC_unit")) {
			((TextView) mapView.get("TVOC_unit")).setText(unit);
		}
		if (mapView.containsKey("TVOC_value")) {
			textView = (TextView) mapView.get("TVOC_value");
			textView.setText(getTVOCDisplay(context, false, displayPPM));
			textView.setVisibility(View.VISIBLE);
			if (sensorVOC == SensorState.WARNING_UP.getValue()
					|| sensorVOC == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}

		if (mapView.containsKey("CO2_status")) {
			textView = (TextView) mapView.get("CO2_status");
			textView.setText(Utils.getCO2Status(context, co2));
			textView.setVisibility(View.VISIBLE);
		}
		if (mapView.containsKey("CO2_viewStatus")) {
			mapView.get("CO2_viewStatus").setBackground(
					Utils.getCO2StatusDrawable(context, co2));
		}
		if (mapView.containsKey("TVOC_status")) {
			textView = (TextView) mapView.get("TVOC_status");
			textView.setText(Utils.getVOCStatus(context, tvoc));
			textView.setVisibility(View.VISIBLE);
		}
		if (mapView.containsKey("TVOC_viewStatus")) {
			mapView.get("TVOC_viewStatus").setBackground(
					Utils.getVOCStatusDrawable(context, tvoc));
		}
	}

	SensorCalibrateCallback sensorCalibrateCallback = null;

	@Override
	public void sensorCalibrate(String name, SensorCalibrateCallback callback) {
		// Only the name "CO2" is acted on; any other name sends nothing and keeps no callback, and
		// a null name throws.
		if (name.equalsIgnoreCase("CO2")) {
			showLog("co2Calibration");
			// The 20-byte command has 0x0A at index 0, zeros at 1 to 9, 0x04 at index 10, and
			// allocate's zero fill after that.
			ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
			bb.put((byte) 0x0A);
			for (int i = 1; i < 10; i++) {
				bb.put((byte) 0);
			}
			bb.put((byte) 0x4);
			writeDeviceCommand(bb, "co2Calibration");
			// The callback is kept for the characteristic-read handler in initDone, which reports
			// the outcome.
			sensorCalibrateCallback = callback;
		}
	}

	@Override
	protected void initDone() {
		// The callback is registered before super.initDone() runs, and the GattQueue is posted
		// only afterwards.
		setGattCallbackTrans(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (characteristic
							.getUuid()
							.toString()
							.equalsIgnoreCase(
									IOTBeltaRiaPro.this.Sensor_Data_UUID
											.toString())) {
						byte[] data = characteristic.getValue();
						IOTDevice.showLog("Sensor_Data_UUID :"
								+ Utils.byte2String(data));
						// Only reads of the sensor data characteristic with at least 18 bytes are
						// checked: byte 17 equal to 0x0A reports CO2 calibration success, 0x0B
						// reports failure, and any other value reports nothing.
						if (data.length >= 18) {
							if (data[17] == 0x0A
									&& sensorCalibrateCallback != null) {
								sensorCalibrateCallback.calibrateDone("CO2",
										true);
							}
							if (data[17] == 0x0B
									&& sensorCalibrateCallback != null) {
								sensorCalibrateCallback.calibrateDone("CO2",
										false);
							}
						}
					}
				}
			}
		});
		super.initDone();
		handler.post(new IOTDevice.GattQueue(this, handler));
	}

	@Override
	public boolean isWarnUp() {
		// The superclass result comes first; PM2.5 and then CO2 are checked only if it is false,
		// and either one in the warm-up or fail state makes the result true.
		boolean rtn = super.isWarnUp();
		if (!rtn) {
			if (sensorPM25 == SensorState.WARNING_UP.getValue()
					|| sensorPM25 == SensorState.SENSOR_FAIL.getValue()) {
				rtn = true;
			}
		}
		if (!rtn) {
			if (sensorCO2 == SensorState.WARNING_UP.getValue()
					|| sensorCO2 == SensorState.SENSOR_FAIL.getValue()) {
				rtn = true;
			}
		}
		return rtn;
	}

	@Override
	public String getTVOCDisplay(Context context, boolean withColor,
			boolean displayPPM) {
		float gas = tvoc;
		// TVOC is held in ppb, so it is divided by 1000 into ppm before conversion: 250 becomes
		// 0.25 ppm, and the mg/m3 result is shown to three decimals.
		float ppm2mgm = ppm2mgm(ChartProvider.DataType.TVOC, (float) (gas / 1000.0));
		final String unEscaped;
		String text = displayPPM ? String.valueOf(Math.round(gas)) : String.format("%.3f", ppm2mgm);
		if (withColor) {
			if (tvocColor == null) {
				tvocColor = Utils.getVOCStandard(context);
			}
			unEscaped = new String(text);
			// Colouring works as in the PM2.5 display: the last threshold at or below tvoc sets
			// the colour.
			for (Map.Entry<Integer, Integer> entry : tvocColor.entrySet()) {
				if (entry.getKey() > tvoc) {
					return text;
				}
				text = String
						.format("<font color=\"#%06X\">%s</font>",
								entry.getValue().intValue()
										& 0xFFFFFF, Html.escapeHtml(unEscaped));
			}
		}
		return text;
	}

	@Override
	public String getCalibrationSupport() {
		// A comma-terminated list of the sensor names that sensorCalibrate accepts.
		return "CO2,";
	}

	@Override
	public String getDefaultDeviceName(Context context) {
		return "Air Mentor Pro";
	}

}
