/*
 * Models one BLE air-quality monitor on top of IOTBeltaRia2, adding a formaldehyde (hcho) reading
 * and its sensor state to the readings the base class keeps. Readings arrive three ways: binary
 * BLE packets through putBinary, cloud JSON through parseRemoteData (used only while BLE is off
 * and the cloud tick is newer), and the app's own JSON snapshot, which getValueJSON writes and
 * fromValueJSON reads back with the same keys. A packed status word is split by parseSensorStatus
 * into two-bit states per sensor, which updateSensorView uses to hide a warning HCHO value.
 * Recommendations come from a one-hour database average per data type (supportRecommend) and from
 * suggestion text naming the pollutant with the highest normalized score.
 */
package com.beltaria.devices;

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
import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.data.ChartProvider;
import com.beltaria.ui.WheelView;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTBeltaRia2S extends IOTBeltaRia2 implements ChartProvider {
	private final static String TAG = "IOTAirMentor2";


	private final static Logger LOG = LoggerFactory.getLogger(TAG);
	/**
	 * Advertised BLE names this class accepts; supportDeviceType compares each whole name,
	 * ignoring case.
	 */
	private final static String[] NAMELIST = {"Air Mentor 2S","8099-AF"};


	/**
	 * Returns true only when bleDeviceName equals one of NAMELIST's entries ignoring case, so "air
	 * mentor 2s" matches but "Air Mentor 2S Pro" does not; a null name matches nothing and yields
	 * false.
	 */
	public static boolean supportDeviceType(String bleDeviceName, byte[] scanRecord){
		showLog("supportDeviceType name:" + bleDeviceName);
		for (int i = 0; i < NAMELIST.length; i++) {
			if (NAMELIST[i].equalsIgnoreCase(bleDeviceName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Assigns the inherited service, data and config UUIDs and the sensor layout, and turns off
	 * temperature calibration for this model.
	 */
	public IOTBeltaRia2S() {
		Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
		Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
		Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");

		Sensor_Layout = R.layout.item_sensor_beltaria_2s;

		needTempCalibrate = false;
	}

	@Override
	protected boolean initDevice() {
		if (!super.initDevice())
			return false;

		return true;
	}

	@Override
	protected void initDone(){
		super.initDone();
	}

	/**
	 * Serializes the current readings, the three tick fields and the raw status word; each put has
	 * its own try, so one failing key still leaves the others in the string that fromValueJSON
	 * later reads.
	 */
	@Override
	public String getValueJSON(){
		JSONObject jsonValue = new JSONObject();
		try {
			jsonValue.put("iaq", iaq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("pm25", pm25);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("pm100", pm100);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("co2", co2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("tvoc", tvoc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("hcho", hcho);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("temperature", temperature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("humidity", humidity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Ticks are stored as already held in memory, so fromValueJSON reads them back without
		// rescaling.
		try {
			jsonValue.put("tick", tick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("bleTick", bleTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonValue.put("internetTick", internetTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			jsonValue.put("sensorStatus", sensorStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonValue.toString();
	}

	@Override
	public void parseRemoteData(JSONObject jsonObject){
		try {
			// The cloud tick is scaled by 1000 before comparing with bleTick, for example 1200
			// becomes 1,200,000. A missing or non-numeric "tick" throws here, the outer catch
			// swallows it, and no field changes.
			internetTick = jsonObject.getLong("tick") * 1000;
			try{
				// Cloud data is dropped while BLE is enabled or when it is not newer than the last
				// BLE reading. With bleTick 1,500,000, a cloud tick of 1200 (1,200,000) is
				// ignored.
				if(isBLEEnable() || internetTick <= bleTick)
					return;
				else
					tick = internetTick;

				if(tick > 0)
					setDataReady(true);

				// Each pollutant sits in its own try, so an unparsable value such as "n/a" keeps
				// that field's old value without stopping the fields after it.
				try {
					if(jsonObject.has("iaq")){
						String iaqString = jsonObject.getString("iaq");
						if(iaqString != null && iaqString.length() > 0)
							iaq = Float.parseFloat(iaqString);
					}

				} catch (Exception e) {
				}

				try {
					if(jsonObject.has("co2")){
						String CO2 = jsonObject.getString("co2");
						if(CO2 != null && CO2.length() > 0)
							co2 = Float.parseFloat(CO2);
					}
				} catch (Exception e) {
				}

				try {
					if(jsonObject.has("pm25")){
						String PM25 = jsonObject.getString("pm25");
						if(PM25 != null && PM25.length() > 0)
							pm25 = Float.parseFloat(PM25);
					}
				} catch (Exception e) {
				}

				try {
					if(jsonObject.has("pm100")){
						String PM100 = jsonObject.getString("pm100");
						if(PM100 != null && PM100.length() > 0)
							pm100 = Float.parseFloat(PM100);
					}
				} catch (Exception e) {
				}

				try {
					if(jsonObject.has("tvoc")){
						String TVOC = jsonObject.getString("tvoc");
						if(TVOC != null && TVOC.length() > 0)
							tvoc = Float.parseFloat(TVOC);
					}
				} catch (Exception e) {
				}

				try {
					if(jsonObject.has("hcho")){
						String HCHO = jsonObject.getString("hcho");
						if(HCHO != null && HCHO.length() > 0)
							hcho = Float.parseFloat(HCHO);
					}
				} catch (Exception e) {
				}

				// Cloud keys here are "temp", "hum" and "status", unlike the "temperature",
				// "humidity" and "sensorStatus" keys of the snapshot JSON. These three blocks have
				// no own try, so a bad temperature skips humidity and status through the enclosing
				// catch.
				if(jsonObject.has("temp")){
					String temp = jsonObject.getString("temp");
					if(temp != null && temp.length() > 0)
						temperature = Float.parseFloat(temp);
				}

				if(jsonObject.has("hum")){
					String hum = jsonObject.getString("hum");
					if(hum != null && hum.length() > 0)
						humidity = Float.parseFloat(hum);
				}

				// Decodes the status word only after it is stored, because parseSensorStatus reads
				// the sensorStatus field.
				if(jsonObject.has("status")) {
					String status = jsonObject.getString("status");
					if (status != null && status.length() > 0) {
						sensorStatus = Long.parseLong(status);
						parseSensorStatus();
					}
				}

			} catch (Exception e) {
			}

		}catch (Exception e){

		}
	}

	@Override
	public void fromValueJSON(String valueJSON){
		// A null snapshot is ignored; any other unparsable text is caught below and leaves every
		// field unchanged.
		if(valueJSON == null)
			return;

		// All keys share one try, so a key holding a non-number stops the keys after it while
		// earlier ones stay applied.
		try {
			JSONObject jsonObject = new JSONObject(valueJSON);
			if(jsonObject.has("iaq")){
				iaq = (float)jsonObject.getDouble("iaq");
			}
			if(jsonObject.has("pm25")){
				pm25 = (float)jsonObject.getDouble("pm25");
			}
			if(jsonObject.has("pm100")){
				pm100 = (float)jsonObject.getDouble("pm100");
			}
			if(jsonObject.has("co2")){
				co2 = (float)jsonObject.getDouble("co2");
			}
			if(jsonObject.has("tvoc")){
				tvoc = (float)jsonObject.getDouble("tvoc");
			}
			if(jsonObject.has("hcho")){
				hcho = (float)jsonObject.getDouble("hcho");
			}
			if(jsonObject.has("temperature")){
				temperature = (float)jsonObject.getDouble("temperature");
			}
			if(jsonObject.has("humidity")){
				humidity = (float)jsonObject.getDouble("humidity");
			}
			if(jsonObject.has("tick")){
				tick = jsonObject.getLong("tick");
			}
			if(jsonObject.has("bleTick")){
				bleTick = jsonObject.getLong("bleTick");
			}
			if(jsonObject.has("internetTick")){
				internetTick = jsonObject.getLong("internetTick");
			}

			// The raw status word is decoded again so the per-sensor states match the restored
			// value.
			if(jsonObject.has("sensorStatus")){
				sensorStatus = jsonObject.getLong("sensorStatus");
				parseSensorStatus();
			}

			// Data counts as ready only when the restored tick is positive, so a snapshot without
			// "tick" on a fresh object keeps it not ready.
			if(tick > 0)
				setDataReady(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateViewTag(Context context) {
		// Only a WheelView child tag is updated; any other tag, or none, leaves the view
		// untouched.
		if (viewTag == null || !(viewTag instanceof WheelView.WheelViewChild))
			return;

		WheelView.WheelViewChild viewChild = (WheelView.WheelViewChild)viewTag;
		viewChild.setValue(getIAQ());
		viewChild.setDrawable(getIAQDrawable());
		// The wheel entry is enabled only with ready data and at least one live link, BLE or
		// internet.
		viewChild.setEnabled(isDataReady() && (isBLEEnable() || isInternetEnable()));
	}

	/**
	 * Stores and returns chart state as given, for the chart provider.
	 */
	@Override
	public void setState(JSONObject state) {
		this.chartState = state;
	}

	@Override
	public JSONObject getState() {
		return this.chartState;
	}

	/**
	 * Lists the chartable types; AQI is left out here although databaseColumn maps it.
	 */
	@Override
	public ArrayList<DataType> getSupportDataType() {
		ArrayList<DataType> types = new ArrayList<DataType>();
		types.add(DataType.PM25);
		types.add(DataType.PM100);
		types.add(DataType.CO2);
		types.add(DataType.TVOC);
		types.add(DataType.HCHO);
		types.add(DataType.TEMPERATURE);
		types.add(DataType.HUMIDITY);

		return types;
	}

	@Override
	public DataRange getMinDataRange(){
		return DataRange.HOUR;
	}

	/**
	 * Maps each data type to its tblAQXHistory column; TVOC reads "voc" and HCHO reads "so2".
	 * Types missing from this map make supportRecommend return false.
	 */
	static Map<DataType, String> databaseColumn = new HashMap<DataType, String>();

	static{
		databaseColumn.put(DataType.AQI, "iaq");
		databaseColumn.put(DataType.CO2, "co2");
		databaseColumn.put(DataType.PM25, "pm25");
		databaseColumn.put(DataType.PM100, "pm100");
		databaseColumn.put(DataType.TVOC, "voc");
		databaseColumn.put(DataType.HCHO, "so2");
		databaseColumn.put(DataType.TEMPERATURE, "temperature");
		databaseColumn.put(DataType.HUMIDITY, "humidity");
	}

	@Override
	public boolean supportRecommend(final Context context, final DataType type, final RecommendCallback callback){
		// Returns false at once for unmapped types; otherwise it starts an asynchronous query and
		// returns true before any result exists.
		if(!databaseColumn.containsKey(type))
			return false;

		final String column = databaseColumn.get(type);

		List<String> arrayColumns = new ArrayList<String>();

		arrayColumns.add("macAddress");
		arrayColumns.add("MAX(tick) AS lastestMeatureDatetime");
		arrayColumns.add(String.format("AVG(%s) AS %s", column, column));

		List<String> arrayWhere = new ArrayList<String>();
		// Rows whose column holds -1 are skipped; the -1 is bound as the first argument.
		String where = String.format("(%s <> ? OR %s <> null)", column, column);
		arrayWhere.add("-1");

		where += " AND macAddress=?";
		arrayWhere.add(getMac());

		where += " AND tick>=?";
		showLog("refreshAvgStatus:" + column);
		// The lower tick bound is the current time in seconds minus 3600, so at 10,000 s only rows
		// with tick 6,400 or later count, giving a one-hour average.
		arrayWhere.add(String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 - 1 * 60 * 60));

		// Groups by macAddress with a "0,20" limit; since the MAC is also filtered, at most one
		// averaged row is expected.
		A2DatabaseHelper.asyncQuery(context, "tblAQXHistory",
				arrayColumns.toArray(new String[arrayColumns.size()]),
				where, arrayWhere.toArray(new String[arrayWhere.size()]), "macAddress", null, null,
				"0,20", new A2DatabaseHelper.AsyncQueryCallback() {
					@Override
					public void success(JSONArray jsonArray) {
						String avgStatus = null;
						float avgValue = -1.0f;
						String avgDisplay = "";
						String avgUnit = "";
						String topic = "";

						// With an empty result the callback is never called, so callers get no
						// answer in that case.
						if (jsonArray.length() > 0) {
							try {
								avgValue = (float) jsonArray.getJSONObject(0)
										.getDouble(column);
								Log.d(TAG, "refreshAvgStatus:" + String.valueOf(avgValue));

								// Each branch sets the status text, unit, display string and topic
								// for its type. AQI is mapped but has no branch, so it reaches the
								// callback with a null status, empty display, unit and topic, plus
								// the raw average.
								if (type == DataType.PM100) {
									avgStatus = Utils.getPM100AvgStatus(context, avgValue);
									avgUnit = context.getString(R.string.aqx_condition_unit_pm);
									avgDisplay = String.format("%d", Math.round(avgValue));
									topic = "PM100";
								} else if (type == DataType.CO2) {
									avgStatus = Utils.getCO2AvgStatus(context, avgValue);
									avgUnit = context.getString(R.string.aqx_condition_unit_ppm);
									// When the user prefers mg/m3 over ppm, the average is
									// converted with ppm2mgm before display and before being
									// passed to the callback.
									boolean ppmUnit = HomeActivity.getSensorUnit(type);
									if (!ppmUnit) {
										avgUnit = context
												.getString(R.string.aqx_condition_unit_mgm);
										avgValue = ppm2mgm(type, avgValue);
									}
									avgDisplay = String.format("%d", Math.round(avgValue));
									topic = "CO2";
								} else if (type == DataType.HUMIDITY) {
									avgStatus = Utils.getHumidityAvgStatus(context, avgValue);
									avgUnit = context
											.getString(R.string.aqx_condition_unit_percentage);
									avgDisplay = String.format("%d", Math.round(avgValue));
									topic = "Humidity";
								} else if (type == DataType.TEMPERATURE) {
									avgStatus = Utils.getTemperatureAvgStatus(context, avgValue);
									avgUnit = context
											.getString(R.string.aqx_condition_unit_temperature);
									if (HomeActivity.isUnitF()) {
										avgUnit = context
												.getString(R.string.aqx_condition_unit_temperature_f);
										avgValue = (float) Utils.temperatureC2F(avgValue);
									}
									avgDisplay = String.format("%d", Math.round(avgValue));
									topic = "Temperature";
								} else if (type == DataType.PM25) {
									avgStatus = Utils.getPM25AvgStatus(context, avgValue);
									avgUnit = context.getString(R.string.aqx_condition_unit_pm);
									avgDisplay = String.format("%d", Math.round(avgValue));
									topic = "PM25";
								} else if (type == DataType.TVOC) {
									avgUnit = context.getString(R.string.aqx_condition_unit_ppm);
									boolean ppmUnit = HomeActivity.getSensorUnit(type);
									avgStatus = Utils.getVOCAvgStatus(context, avgValue);
									if (!ppmUnit) {
										avgUnit = context
												.getString(R.string.aqx_condition_unit_mgm);
										avgValue = ppm2mgm(type, avgValue);
									}
									// TVOC and HCHO averages are shown divided by 1000 with three
									// decimals, so 45 shows as "0.045".
									avgDisplay = String.format("%.3f",
											avgValue / 1000.0f);
									topic = "VOC";
								} else if (type == DataType.HCHO) {
									avgUnit = context.getString(R.string.aqx_condition_unit_ppm);
									boolean ppmUnit = HomeActivity.getSensorUnit(type);
									avgStatus = Utils.getHCHOAvgStatus(context, avgValue);
									if (!ppmUnit) {
										avgUnit = context
												.getString(R.string.aqx_condition_unit_mgm);
										avgValue = ppm2mgm(type, avgValue);
									}
									avgDisplay = String.format("%.3f",
											avgValue / 1000.0f);
									topic = "HCHO";
								}

								if(callback != null)
									callback.callback(avgStatus, avgValue, avgDisplay, avgUnit, topic);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void failure() {
						showLog("query failed");
						// A failed query reports -1 with null status, unit and topic, which
						// success never sends for a mapped type with data.
						if(callback != null)
							callback.callback(null, -1.0f, "", null, null);
					}
				});

		return true;
	}

	@Override
	public void setEventCallback(EventCallback callback){
		eventCallback = callback;
	}

	@Override
	public void sensorCalibrate(String calibrateType, SensorCalibrateCallback callback){
		// Only "CO2" (any case) sends a command; a null calibrateType throws before the callback
		// is stored.
		if(calibrateType.equalsIgnoreCase("CO2")) {	//Calibration CO2

			showLog("co2Calibration");
			// Builds a 20-byte command: byte 0 is 0x0a, bytes 1 to 9 are zero, byte 10 is 0x04,
			// and bytes 11 to 19 keep ByteBuffer's zero fill. After the puts the position stands
			// at 11.
			ByteBuffer codeBuffer = ByteBuffer.allocate(20);
			codeBuffer.order(ByteOrder.BIG_ENDIAN);
			codeBuffer.put((byte)0x0a);
			for (int i = 0; i < 9; i++)
				codeBuffer.put((byte)0);
			codeBuffer.put((byte)0x04);
			writeDeviceCommand(codeBuffer, "co2Calibration");
		}

		// The callback is stored for every calibrateType, even when no command was sent.
		sensorCalibrateCallback = callback;
	}

	@Override
	public ViewGroup getSensorView(Context context, SensorViewListener sensorViewListener){
		// The view is built once and cached in sensorView; later calls return the same instance
		// and ignore the new listener.
		if(sensorView == null){
			sensorView = super.getSensorView(context, sensorViewListener);
			if(sensorView == null)
				return null;

			LayoutInflater inflater= LayoutInflater.from(context);
			int width = Math.round(context.getResources().getDimension(R.dimen.sensor_layout_width));
			int height = Math.round(context.getResources().getDimension(R.dimen.sensor_layout_height_2row));
			RelativeLayout.LayoutParams sensorLayoutParams = new RelativeLayout.LayoutParams(width, height);
			sensorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			// Adds an HCHO tile using the two-row layout with ppm as its starting unit;
			// updateSensorView later corrects the unit and fills the values.
			insertSensorView(inflater, "HCHO", sensorView, sensorLayoutParams, R.layout.item_sensor_type1_2row, R.id.layoutHCHO, R.string.aqx_condition_data_hcho, R.string.aqx_condition_unit_ppm, DataType.HCHO, sensorViewListener);
		}

		return sensorView;
	}

	@Override
	public void updateSensorView(Context context){
		super.updateSensorView(context);
		// The unit label follows the user's HCHO setting: ppm by default, mg/m3 when the setting
		// is off.
		String hchoUnit = context.getResources().getString(R.string.aqx_condition_unit_ppm);
		boolean ppmUnit = HomeActivity.getSensorUnit(DataType.HCHO);
		if(!ppmUnit)
			hchoUnit = context.getResources().getString(R.string.aqx_condition_unit_mgm);

		// Each HCHO element is looked up in mapView by key and skipped when absent, so this is
		// harmless before the tile exists.
		if(mapView.containsKey("HCHO_unit"))
			((TextView)mapView.get("HCHO_unit")).setText(hchoUnit);

		if(mapView.containsKey("HCHO_value")) {
			TextView valueView = (TextView)mapView.get("HCHO_value");
			valueView.setText(getHCHODisplay(context, false, ppmUnit));
			valueView.setVisibility(View.VISIBLE);
			// The value stays in the layout but is hidden while HCHO is WARNING_UP or SENSOR_FAIL
			// and warningAnimation is set.
			if ((sensorHCHO == SensorState.WARNING_UP.getValue() || sensorHCHO == SensorState.SENSOR_FAIL.getValue()) && warningAnimation) {
				valueView.setVisibility(View.INVISIBLE);
			}
		}
		if(mapView.containsKey("HCHO_status")){
			TextView statusView = (TextView)mapView.get("HCHO_status");
			statusView.setText(Utils.getHCHOStatus(context, hcho));
			statusView.setVisibility(View.VISIBLE);
		}
		if(mapView.containsKey("HCHO_viewStatus")){
			mapView.get("HCHO_viewStatus").setBackground(Utils.getHCHOStatusDrawable(context, hcho));
		}
	}

	/**
	 * Formats hcho divided by 1000 to three decimals, converting to mg/m3 first when ppmVal is
	 * false; with color set, the text is wrapped in an HTML font tag.
	 */
	public String getHCHODisplay(Context context, boolean color, boolean ppmVal){
		float val = hcho;
		if(!ppmVal)
			val = ppm2mgm(DataType.HCHO, hcho);
		String result = String.format("%.3f", val / 1000.0f);
		if(!color)
			return result;
		if(hchoColor == null)
			hchoColor = Utils.getHCHOStandard(context);
		String plainText = new String(result);
		// The loop stops at the first threshold above the raw hcho and keeps the color of the last
		// entry passed. With keys 0, 50 and 100 in ascending order and hcho 60, the key-50 color
		// wins; if the first key already exceeds hcho, the plain text is returned.
		for(Map.Entry<Integer, Integer> entry : hchoColor.entrySet()) {
			if(entry.getKey() > hcho) {
				break;
			}
			// Alpha is masked off so the color prints as six hex digits, and the number text is
			// HTML-escaped.
			result = String.format("<font color=\"#%06X\">%s</font>", Integer.valueOf(entry.getValue() & 0x00ffffff), Html.escapeHtml(plainText));
		}
		return result;
	}

	@Override
	public boolean putBinary(Context context,  byte[] data){
		boolean result = super.putBinary(context, data);

		Map<Integer, byte[]> map = getMapBinary();
		// HCHO comes from the binary block with key 1, as an unsigned 16-bit value at byte offset
		// 10; blocks shorter than 12 bytes leave hcho unchanged.
		if(map.containsKey(1)){
			byte[] adc = map.get(1);
			if(adc.length >= 12)
				hcho = Utils.getUnsignedShort(adc, 10);
		}
		return result;
	}

	@Override
	protected void parseSensorStatus(){
		// -1 marks an unknown status, and it keeps the per-sensor states as they were.
		if(sensorStatus == -1)
			return;

		// Each sensor takes two bits, from bit 0 up: CO2, PM2.5, PM10, temperature, humidity, VOC,
		// HCHO. For example, 0x1004 gives PM2.5 = 1, HCHO = 1 and the rest 0.
		sensorCO2 = (byte)(sensorStatus & 0x3);
		sensorPM25 = (byte)((sensorStatus >> 2) & 0x3);
		sensorPM100 = (byte)((sensorStatus >> 4) & 0x3);
		sensorTemperature = (byte)((sensorStatus >> 6) & 0x3);
		sensorHumidity = (byte)((sensorStatus >> 8) & 0x3);
		sensorVOC = (byte)((sensorStatus >> 10) & 0x3);
		sensorHCHO = (byte)((sensorStatus >> 12) & 0x3);

		showLog(getMac() + "--sensorStatus:" + String.valueOf(sensorStatus));
	}

	@Override
	public String getSuggestionString(Context context) {
		// showMore is reset on each call, so it reflects only the current iaq.
		showMore = false;
		String topic = "";
		iaqRecommend = Utils.getAQIRecommend(context);
		if(showRecommendMore == null)
			showRecommendMore = Utils.getAQIRecommendDialog(context);
		String body = "";
		// Picks the text of the last recommendation threshold not above iaq, or an empty body when
		// iaq is below every threshold.
		if(iaqRecommend.size() > 0){
			for(Map.Entry<Integer, String> entry : iaqRecommend.entrySet()){
				if(entry.getKey() > iaq)
					break;
				body = entry.getValue();
			}
		}
		// The longer text is used when any threshold at or below iaq has a positive flag.
		for(Map.Entry<Integer, Integer> entry : showRecommendMore.entrySet()){
			if(entry.getKey() > iaq){
				break;
			}else{
				if(entry.getValue() > 0)
					showMore = true;
			}
		}

		if(showMore == false)
			return body;

		// Resource arrays are loaded once and cached in fields; the length checks tolerate text
		// arrays shorter than the threshold array.
		if(stand_value == null)
			stand_value = context.getResources().getIntArray(R.array.standard_value_aqi);
		if(stand_string == null)
			stand_string = context.getResources().getStringArray(R.array.recommend_string_aqi);
		if(effect_string == null)
			effect_string = context.getResources().getStringArray(R.array.effect_string_aqi);

		int count = stand_value.length;
		String effect = "";
		String recommend = "";
		for(int i = 0; i < count; i++){
			if(stand_value[i] > iaq)
				break;
			if(stand_string.length > i)
				recommend = stand_string[i];
			if(effect_string.length > i)
				effect = effect_string[i];
		}

		if(co2Color == null)
			co2Color = Utils.getCO2Standard(context);
		if(pm25Color == null)
			pm25Color = Utils.getPM25Standard(context);
		if(pm100Color == null)
			pm100Color = Utils.getPM100Standard(context);
		if(tvocColor == null)
			tvocColor = Utils.getVOCStandard(context);
		if(hchoColor == null)
			hchoColor = Utils.getHCHOStandard(context);

		// Each pollutant is scored against its own color standard so they can be compared on one
		// scale.
		float coScore = Utils.getNormalizeValue(co2Color, co2);
		float pm25Score = Utils.getNormalizeValue(pm25Color, pm25);
		float pm100Score = Utils.getNormalizeValue(pm100Color, pm100);
		float vocScore = Utils.getNormalizeValue(tvocColor, tvoc);
		float hchoScore = Utils.getNormalizeValue(hchoColor, hcho);

		// The highest score names the responsible pollutant. Comparisons are strict, so ties go to
		// the earlier one in CO2, PM2.5, PM10, VOC, HCHO order; scores 0.4, 0.7, 0.7 for CO2,
		// PM2.5 and PM10 pick PM2.5.
		mRecommendTopic = "CO2";
		float maxScore = coScore;

		if(pm25Score > maxScore) {
			mRecommendTopic = "PM25";
			maxScore = pm25Score;
		}
		if(pm100Score > maxScore) {
			mRecommendTopic = "PM100";
			maxScore = pm100Score;
		}
		if(vocScore > maxScore) {
			mRecommendTopic = "VOC";
			maxScore = vocScore;
		}
		if(hchoScore > maxScore) {
			mRecommendTopic = "HCHO";
		}

		if(mRecommendTopic.equalsIgnoreCase("CO2"))
			topic = context.getString(R.string.responsible_pollutant_co2);
		else if(mRecommendTopic.equalsIgnoreCase("PM25"))
			topic = context.getString(R.string.responsible_pollutant_pm25);
		else if(mRecommendTopic.equalsIgnoreCase("PM100"))
			topic = context.getString(R.string.responsible_pollutant_pm100);
		else if(mRecommendTopic.equalsIgnoreCase("VOC"))
			topic = context.getString(R.string.responsible_pollutant_voc);
		else if(mRecommendTopic.equalsIgnoreCase("HCHO"))
			topic = context.getString(R.string.responsible_pollutant_hcho);

		// The format fills recommendation, pollutant and effect in that order.
		String mainString = context.getString(R.string.air_condition_string_formatter);
		if(mainString != null)
			body = String.format(mainString, recommend, topic, effect);
		else
			body = String.format("%s, %s. \r\n%s", recommend, topic, effect);

		return body;
	}

	@Override
	public String getDefaultDeviceName(Context context){
		return "Air Mentor 2S";
	}

	@Override
	public boolean needAccessToken(){
		return true;
	}

	/**
	 * Loaded on first use by getHCHODisplay or getSuggestionString and shared by every instance.
	 */
	protected static Map<Integer, Integer> hchoColor = null;

	/**
	 * Raw HCHO value; display code divides it by 1000.
	 */
	protected float hcho;

	JSONObject chartState = null;

	/**
	 * Stays SENSOR_OFF until a status word is decoded.
	 */
	protected byte sensorHCHO = SensorState.SENSOR_OFF.getValue();
}
