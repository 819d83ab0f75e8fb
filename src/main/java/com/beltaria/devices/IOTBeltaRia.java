/*
 * Models one BLE air-quality sensor as an IOTDevice. putBinary lets the superclass store incoming
 * packets in a map keyed by block number, then decodes block 1 (PM10 and a power-plug bit) and
 * block 2 (TVOC, temperature, humidity, IAQ) into float fields. Once both blocks are present, the
 * device is marked data-ready and its tick timestamps are refreshed; getValueJSON and
 * fromValueJSON save and restore the same fields. Display and suggestion methods turn those fields
 * into text, optionally coloured HTML, using threshold maps from Utils cached in static fields
 * shared by all instances. Command methods build 20-byte big-endian buffers and send them through
 * writeDeviceCommand.
 */
package com.beltaria.devices;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.HomeActivity;
import com.beltaria.airmentorx.R;
import com.beltaria.data.ChartProvider;
import com.beltaria.ui.WheelView;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTBeltaRia extends IOTDevice {
	
	private static final String TAG = "IOTBeltaRiaDevice";
	private static final Logger LOG = LoggerFactory.getLogger(TAG);
	
	/**
	 * Byte codes kept in the sensor* fields; WARNING_UP or SENSOR_FAIL makes that sensor's value
	 * blink in updateSensorView and makes isWarnUp return true.
	 */
	public enum SensorState {
		SENSOR_OFF((byte)0x00), 
		WARNING_UP((byte)0x02), 
		SENSOR_FAIL((byte)0x03), 
		SENSOR_READY((byte)0x01);
	    
		private final byte state;
		
		SensorState (byte value) {
	        state = value;
	    }
	    
		public byte getValue() {
			return state;
	    }
	}
	
	public static final String LightLevel = "10";
	
	/**
	 * Default sleep window, 20:00 to 08:00, as separate hour and minute values.
	 */
	public static final int SleepFromHour = 20;
	public static final int SleepFromMinute = 0;
	public static final int SleepFinishHour = 8;
	public static final int SleepFinishMinute = 0;
	
	public static final float GAS_SCALE = 3.6f;	//multiply by 3.6
	/**
	 * Both TVOC decode paths clamp the scaled TVOC to this ceiling.
	 */
	public static final float GAS_MAX_VALUE = 5000.0f;
	
	private static final String[] NAMELIST = {"Air Mentor"};
	/**
	 * Constants of the form exp(c1*T/(c2+T)), a saturation vapour pressure curve; humidity is
	 * rescaled by the ratio of this curve at the raw and corrected temperatures.
	 */
	public static Float CALIBRATE_HUMIDITY_CONST_1 = 17.62f;
	public static Float CALIBRATE_HUMIDITY_CONST_2 = 243.12f;
	
	/**
	 * 1000*60*5 ms is 300000 ms, five minutes.
	 */
	public static final int INTERNET_DATA_OVERDUE = 1000 * 60 * 5;
	
	public static SimpleDateFormat MEASURE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Static caches shared by every instance: iaqStatus and iaqRecommend are reloaded on each call
	 * that uses them, and the others are loaded only while still null.
	 */
	protected static Map<Integer,String> iaqStatus = null;
	protected static Map<Integer,String> iaqRecommend = null;
	protected static Map<Integer, Integer> iaqColor = null;
	protected static Map<Integer, Integer> pm100Color = null;
	protected static Map<Integer, Integer> tvocColor = null;
	protected static int[] stand_value = null;
	protected static String[] stand_string = null;
	protected static String[] effect_string = null;
	protected static Map<Integer,Integer> showRecommendMore = null;
	
	/**
	 * Case-insensitive match against NAMELIST; the data argument is not read, and a null name
	 * matches nothing because equalsIgnoreCase(null) is false.
	 */
	public static boolean supportDeviceType(String name, byte[] data) {
		Log.d(TAG, "supportDeviceType name:" + name);
		for (int i = 0, len = NAMELIST.length; i < len; i++) {
			if (NAMELIST[i].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a text summary straight from the raw blocks, one CRLF-terminated line per block
	 * present; an empty map gives an empty string.
	 */
	public String getValueString() {
		StringBuffer sbBuff = new StringBuffer();
		Map<Integer, byte[]> mapBinary = this.getMapBinary();
		// block 1: CO2 / PM2.5 / PM10
		if (mapBinary.containsKey(1)) {

			byte[] data = mapBinary.get(1);
			// Each reading is an unsigned 16-bit value at byte offsets 2, 4 and 6 of the block.
			sbBuff.append(String.format("CO2: %d", Utils.getUnsignedShort(data, 2)));
			sbBuff.append(String.format(",PM2.5: %d", Utils.getUnsignedShort(data, 4)));
			sbBuff.append(String.format(",PM10: %d", Utils.getUnsignedShort(data, 6)));
			sbBuff.append("\r\n");
		}

		// block 2: TVOC / temperature / humidity / IAQ
		if (mapBinary.containsKey(2)) {
			byte[] data = mapBinary.get(2);
			float voc3 = Utils.getUnsignedShort(data, 2);
			float temp3 = 0;
			float humi3 = 0;

			temp3 = Utils.getUnsignedShort(data, 4);
			// Raw temperature is hundredths of a degree offset by 4000, so a raw 6500 gives
			// (6500-4000)*0.01 = 25.00.
			temp3 = (temp3 - 4000) * 0.01f;

			// data[6] is a signed tenths-of-a-degree correction and data[7] a signed humidity
			// multiplier; ov3 = 20 turns 25.0 into a calTemp of 23.0.
			byte ov3 = data[6];
			int inc3 = data[7];
			
			float calTemp = 0;
			
			calTemp = temp3 - (ov3*0.1f);
		
			// g and h evaluate the curve at the raw and corrected temperatures; for 25.0 and 23.0,
			// g=1.6429 and h=1.5228, the ratio is exp(0.1201)=1.1276, and with inc3 = 45 humidity
			// is about 50.7.
			Float g = CALIBRATE_HUMIDITY_CONST_1
					* Float.valueOf(temp3)
					/ (CALIBRATE_HUMIDITY_CONST_2 + Float
							.valueOf(temp3));
			humi3 = (float) Math.exp(g);
		
			Float h = CALIBRATE_HUMIDITY_CONST_1
					* Float.valueOf(calTemp)
					/ (CALIBRATE_HUMIDITY_CONST_2 + Float
							.valueOf(calTemp));
			humi3 = humi3
					/ (float) Math.exp(h);
			humi3 = humi3 * inc3;

			// TVOC is scaled by 3.6 only when the high nibble of data[1] is 0x10; for example, 500
			// becomes 1800, while 1500 becomes 5400 and is then capped at 5000.
			if ((data[1]&0xF0) == 0x10) {
				voc3 = (float) (voc3 * 3.6);
			}
			
			if (voc3 > GAS_MAX_VALUE) {
				voc3 = GAS_MAX_VALUE;
			}
			
			
			sbBuff.append(String.format("TVOC: %.0f", voc3));
			sbBuff.append(String.format(",Temperature: %.1f", calTemp));
			sbBuff.append(String.format(",Humidity: %.0f", humi3));
			// IAQ is the unsigned 16-bit value at offset 8, printed unscaled.
			sbBuff.append(String.format(",IAQ: %d", Utils.getUnsignedShort(data, 8)));
			sbBuff.append("\r\n");
		}

		return sbBuff.toString();
	}
	
	/**
	 * Taken from bit 7 of byte 14 of block 1; a shorter block leaves the previous value unchanged.
	 */
	private boolean isPowerPlug = false;
	@Override
	public boolean putBinary(Context context, byte[] data) {
		
		// The superclass stores the packet and its result is returned unchanged; decoding below
		// reads whatever blocks the map holds, so each call decodes every block present, not only
		// the new one.
		boolean ret = super.putBinary(context, data);
		
		Map<Integer, byte[]> mapBinary = this.getMapBinary();
		if (mapBinary.containsKey(1))
		{
			byte[] deviceData = mapBinary.get(1);
			pm100 = Utils.getUnsignedShort(deviceData, 6);
			// Presence of block 1 alone marks the PM10 sensor ready; no status byte is read.
			sensorPM100 = SensorState.SENSOR_READY.getValue();
			if (deviceData.length >= 15) {
				isPowerPlug = (((deviceData[14] >> 7) & 1) == 1);
			}
		}
		if (mapBinary.containsKey(2)) {
			byte[] deviceData = mapBinary.get(2);
			tvoc = Utils.getUnsignedShort(deviceData, 2);
			sensorVOC = SensorState.SENSOR_READY.getValue();
			float temperature3 = 0;
			float humidity3 = 0;

			// Same decode as getValueString: the corrected temperature, not the raw one, is stored
			// in the temperature field, and humidity is inc * exp(g)/exp(h).
			temperature3 = Utils.getUnsignedShort(deviceData, 4);
			temperature3 = (temperature3 - 4000) * 0.01f;

			byte offset_temp3 = deviceData[6];
			int increase_humi3 = deviceData[7];

			float tempCal = 0;

			Float g = CALIBRATE_HUMIDITY_CONST_1
					* Float.valueOf(temperature3)
					/ (CALIBRATE_HUMIDITY_CONST_2 + Float
							.valueOf(temperature3));

			tempCal = temperature3 - (offset_temp3 * 0.1f);

			Float h = CALIBRATE_HUMIDITY_CONST_1
					* Float.valueOf(tempCal)
					/ (CALIBRATE_HUMIDITY_CONST_2 + Float
							.valueOf(tempCal));
			humidity3 = (float) Math.exp(g) / (float) Math.exp(h);
			humidity3 = humidity3 * increase_humi3;

			temperature = tempCal;
			humidity = humidity3;

			iaq = Utils.getUnsignedShort(deviceData, 8);
			// Here the raw TVOC is always multiplied by 3.6 and then clamped to GAS_MAX_VALUE,
			// e.g. 1500 gives 5400, stored as 5000.
			tvoc = (float) (tvoc * 3.6);
			if (tvoc > GAS_MAX_VALUE) {
				tvoc = GAS_MAX_VALUE;
			}
			sensorTemperature = SensorState.SENSOR_READY.getValue();
			sensorHumidity = SensorState.SENSOR_READY.getValue();
		}

		// Data becomes ready only after both blocks have been seen; from then on every call
		// refreshes both timestamps, including when readiness was set by fromValueJSON.
		if (mapBinary.containsKey(1) && mapBinary.containsKey(2)) {
			setDataReady(true);
			bleTick = System.currentTimeMillis();
			tick = bleTick;
		} 
		if (isDataReady()) {
			bleTick = System.currentTimeMillis();
			tick = bleTick;
		}
		return ret;
	}
	
	/**
	 * Latest decoded or restored readings in display units, read by the display, JSON and
	 * suggestion methods.
	 */
	protected float pm100;
	protected float tvoc;
	protected float temperature;
	protected float humidity;
	protected float iaq;
	
	public float getPM100() {
		return pm100;
	}
	
	public void setPM100(float pm100) {
		this.pm100 = pm100; 
	}
	
	public float getTVOC() {
		return tvoc;
	}
	
	public void setTVOC(float tvoc) {
		this.tvoc = tvoc;
	}
	
	public float getTemperature() {
		return temperature;
	}
	
	public void setTemperature(float temp) {
		this.temperature = temp;
	}
	
	public float getHumidity() {
		return humidity;
	}
	
	public void setHumidity(float humi) {
		this.humidity = humi;
	}
	
	public float getIAQ() {
		return iaq;
	}
	
	public void setIAQ(float iaq) {
		this.iaq = iaq;
	}
	
	/**
	 * Walks the status map in its iteration order and keeps the value of the last key below iaq,
	 * so ascending keys 0, 50, 100 with iaq 75 pick the entry for 50; with iaq 0 the first key
	 * stops the loop and the result is empty.
	 */
	public String getIAQStatus(Context context, boolean needHTML) {
		String iaqValue = "";
		String iaqValueHtml = "";
		Map.Entry<Integer,String> entry;
		// Reloaded on every call; the colour map is loaded only when HTML is requested, and only
		// then is it read below.
		iaqStatus = Utils.getAQIStatus(context);
		if (needHTML) {
			iaqColor = Utils.getAQIStandard(context);
		}
		if (iaqStatus.size() > 0) {
			for(Iterator<Map.Entry<Integer, String>> iterator = iaqStatus.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				if (entry != null) {
					if (entry.getKey().intValue() >= iaq) {
						break;
					}
					iaqValue = entry.getValue();
				}
			}
		}
		iaqValueHtml = new String(iaqValue);
		if (needHTML && iaqColor.size() > 0) {
			for(Iterator<Map.Entry<Integer, Integer>> iterator = iaqColor.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer,Integer> theColor = iterator.next();
				if (theColor != null) {
					if (theColor.getKey().intValue() < iaq) {
						// The colour of the last key below iaq wraps the status text; masking with
						// 0xFFFFFF drops alpha, so 0xFF00FF00 prints as #00FF00.
						iaqValueHtml = String.format("<font color=\"#%06X\">%s</font>", theColor.getValue() & 0xFFFFFF, iaqValue);		
					} else {
						break;
					}
				}
			}
		}
		return iaqValueHtml;
	}
	
	/**
	 * Command layout: byte 0 holds 11, bytes 1-10 are zero, and the value sits at index 11; the
	 * rest of the 20 bytes stay zero from allocate.
	 */
	public void changeLightLevel(byte value) {
		Log.d(TAG, "changeLightLevel");
		LOG.info("changeLightLevel:" + String.valueOf(value));
		ByteBuffer byte_buffer = ByteBuffer.allocate(20);
		byte_buffer.order(ByteOrder.BIG_ENDIAN);
		byte_buffer.put((byte) 11);
		for (int i = 1; i < 11; i++)
			byte_buffer.put((byte) 0);
		byte_buffer.put(value);
		writeDeviceCommand(byte_buffer, "changeLightLevel");
	}
	
	/**
	 * Same layout with command 13 and the value at index 13.
	 */
	public void changeSoundNotificationAlert(byte value) {
		Log.d(TAG, "changeSoundNotificationAlert");
		LOG.info("changeSoundNotificationAlert:" + String.valueOf(value));
		ByteBuffer byte_buffer = ByteBuffer.allocate(20);
		byte_buffer.order(ByteOrder.BIG_ENDIAN);
		byte_buffer.put((byte) 13);
		for (int i = 1; i < 13; i++)
			byte_buffer.put((byte) 0);
		byte_buffer.put(value);
		writeDeviceCommand(byte_buffer, "changeLightLevel");
	}
	
	/**
	 * Rounds PM10 for display and shows values below 1 as "<1" and above 1000 as ">1000".
	 */
	public String getPM100Display(Context context, boolean needHTML) {
		String pm100String = String.valueOf(Math.round(pm100));
		if (pm100 < 1) {
			pm100String = "<1";
		} else if(pm100 > 1000) {
			pm100String = ">1000";
		}
		if (needHTML) {
			if (pm100Color == null) {
				pm100Color = Utils.getPM100Standard(context);
			}
			String pm100StringPure = new String(pm100String);
			// Uses the colour of the last threshold at or below pm100; the text is HTML-escaped
			// because "<1" contains a markup character.
			for(Iterator<Map.Entry<Integer, Integer>> iterator = pm100Color.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer,Integer> theColor = iterator.next();
				if (theColor != null) {
					if (theColor.getKey().intValue() > pm100) {
						break;
					}
					pm100String = String.format("<font color=\"#%06X\">%s</font>", theColor.getValue() & 0xFFFFFF, Html.escapeHtml(pm100StringPure));
				}
			}
		}
		return pm100String;	
	}
	
	/**
	 * Rounds TVOC and, when HTML is requested, colours it with the same last-threshold-at-or-below
	 * rule as PM10.
	 */
	public String getTVOCDisplay(Context context, boolean needHTML, boolean needThousandSeparate) {
		String tvocString = String.valueOf(Math.round(tvoc));
		if (needHTML) {
			if (tvocColor == null) {
				// Loaded here from getVOCStandard only while the shared static is null;
				// getSuggestionString fills the same field from getGasStandard, so whichever runs
				// first decides the table for all instances.
				tvocColor = Utils.getVOCStandard(context);
			}
			String tvocStringPure = new String(tvocString);
			for(Iterator<Map.Entry<Integer, Integer>> iterator = tvocColor.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer,Integer> theColor = iterator.next();
				if (theColor != null) {
					if (theColor.getKey().intValue() > tvoc) {
						break;
					}
					tvocString = String.format("<font color=\"#%06X\">%s</font>", theColor.getValue() & 0xFFFFFF, Html.escapeHtml(tvocStringPure));
				}
			}
		}
		return tvocString;	
	}
	
	public String getHumidityDisplay() {
		// Math.round on the float gives an int, so 50.74 shows as "51".
		String humidityString = String.valueOf(Math.round(humidity));
		return humidityString;
	}
	
	public String getTempDisplay(boolean isUintF) {
		String tempString = String.valueOf(Math.round(temperature));
		if (isUintF) {
			// Fahrenheit is C*1.8+32, rounded: 23.0 gives 73.4, shown as "73".
			tempString = String.valueOf(Math.round(temperature*1.8+32));
		}
		return tempString;
	}
	
	/**
	 * Each put has its own try, so a failure on one key still lets the later keys be written; the
	 * ticks are included so fromValueJSON can restore readiness.
	 */
	@Override
	public String getValueJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("iaq", iaq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("pm100", pm100);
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
	
	/**
	 * Null input is ignored; missing keys leave their fields as they were, and a parse error keeps
	 * any fields set before it.
	 */
	@Override
	public void fromValueJSON(String value) {
		if (value == null) {
			return ;
		}
		try {
			JSONObject json = new JSONObject(value);
			if (json.has("iaq")) {
				iaq = (float) json.getDouble("iaq");
			}
			if (json.has("pm100")) {
				pm100 = (float) json.getDouble("pm100");
			}
			if (json.has("tvoc")) {
				tvoc = (float) json.getDouble("tvoc");
			}
			if(json.has("temperature")) {
				temperature = (float) json.getDouble("temperature");
			}
			if (json.has("humidity")) {
				humidity = (float) json.getDouble("humidity");
			}
			if (json.has("tick")) {
				tick = json.getLong("tick");
			}
			if (json.has("bleTick")) {
				bleTick = json.getLong("bleTick");
			}
			
			// A restored positive tick counts as ready data, so putBinary then keeps refreshing
			// timestamps even before both blocks arrive again.
			if (this.tick > 0) {
				setDataReady(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set only by getSuggestionString, so getShowRecommend and getRecommendTopicDrawable reflect
	 * the last call to it.
	 */
	boolean showMore = false;
	protected byte sensorPM100 = SensorState.SENSOR_OFF.getValue();
	protected byte sensorTemperature = SensorState.SENSOR_OFF.getValue();
	protected byte sensorHumidity = SensorState.SENSOR_OFF.getValue();
	protected byte sensorVOC = SensorState.SENSOR_OFF.getValue();
	
	public boolean getShowRecommend() {
		return showMore;
	}
	
	String mRecommendTopic = "PM100";
	/**
	 * Picks the recommendation of the last key at or below iaq, sets showMore if any dialog entry
	 * at or below iaq has a positive value, and in that case replaces the text with a formatted
	 * status, responsible pollutant and effect.
	 */
	public String getSuggestionString(Context context) {
		showMore = false;
		String iaqValue = "";
		Map.Entry<Integer,String> entry;
		iaqRecommend = Utils.getAQIRecommend(context);
		if (showRecommendMore == null) {
			showRecommendMore = Utils.getAQIRecommendDialog(context);
		}
		if (iaqRecommend.size() > 0) {
			for(Iterator<Map.Entry<Integer, String>> iterator = iaqRecommend.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				if (entry != null) {
					if (entry.getKey().intValue() > iaq) {
						break;
					}
					iaqValue = entry.getValue();
				}
			}
		}
		
		if (showRecommendMore.size() > 0) {
			for(Iterator<Map.Entry<Integer, Integer>> iterator = showRecommendMore.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer,Integer> bshow = iterator.next();
				if (bshow != null) {
					if (bshow.getKey().intValue() > iaq) {
						break;
					}
					if (bshow.getValue().intValue() > 0) {
						showMore = true;
					}
				}
			}
		}
		
		if (showMore) {
			if (stand_value == null) {
				stand_value = context.getResources().getIntArray(R.array.standard_value_aqi);
			}
			
			if (stand_string == null) {
				stand_string = context.getResources().getStringArray(R.array.recommend_string_aqi);
			}
			
			if (effect_string == null) {
				effect_string = context.getResources().getStringArray(R.array.effect_string_aqi);
			}
			
			String status = "";
			String effect = "";
			// Uses the same threshold rule over the resource arrays: stand_value {0,50,100} with
			// iaq 75 stops at index 2 and uses index 1; shorter string arrays keep their last
			// value that fits.
			for (int i = 0, len = stand_value.length; i < len; i++) {
				if (stand_value[i] > iaq) {
					break;
				}
				if (stand_string.length > i) {
					status = stand_string[i];
				}
				
				if (effect_string.length > i) {
					effect = effect_string[i];
				}
			}
			String format = context.getString(R.string.air_condition_string_formatter);
			
			
			String topic = "";
			
			{
				if (pm100Color == null) {
					pm100Color = Utils.getPM100Standard(context);
				}
				if (tvocColor == null) {
					tvocColor = Utils.getGasStandard(context);
				}
				// The topic defaults to PM100 and switches to VOC only when the normalised TVOC is
				// strictly greater than the normalised PM10, so ties stay PM100.
				float pm100Value = Utils.getNormalizeValue(pm100Color, this.pm100);
				float tvocValue = Utils.getNormalizeValue(tvocColor, this.tvoc);
				{
					mRecommendTopic = "PM100";
					if (pm100Value > pm100Value) {
						mRecommendTopic = "PM100";
					}
					if (tvocValue > pm100Value) {
						mRecommendTopic = "VOC";
					}
				}
				
			
			}
			
			// Maps the topic key to its localised pollutant name; an unrecognised key leaves the
			// topic empty.
			if (mRecommendTopic.equalsIgnoreCase("CO2")) {
				topic = context.getString(R.string.responsible_pollutant_co2);
			} else  if (mRecommendTopic.equalsIgnoreCase("PM25")) {
				topic = context.getString(R.string.responsible_pollutant_pm25);
			}
			
			if (mRecommendTopic.equalsIgnoreCase("PM100")) {
				topic = context.getString(R.string.responsible_pollutant_pm100);
			}
			
			if (mRecommendTopic.equalsIgnoreCase("VOC")) {
				topic = context.getString(R.string.responsible_pollutant_voc);
			}
			
			// The resource format takes status, topic and effect in that order; the literal
			// pattern is used only if getString returns null.
			if (format != null) {
				iaqValue = String.format(format, status, topic, effect);
			} else {
				iaqValue = String.format("%s, %s. \r\n%s", status, topic, effect);
			}
			return iaqValue;
		}
		
		// Without showMore, the plain recommendation text is returned, which may be empty.
		return iaqValue;
	}
	
	public String getRecommendTopic() {
		return mRecommendTopic;
	}
	
	/**
	 * Returns false and sends nothing unless connected. Command 3 carries an inverted flag at
	 * index 3: 0 turns power saving on and 1 turns it off.
	 */
	public boolean changePowerSaving(boolean isON) {
		showLog("changePowerSaving");
		if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			return false;
		}
		ByteBuffer byte_buffer = ByteBuffer.allocate(20);
		byte_buffer.order(ByteOrder.BIG_ENDIAN);
		byte_buffer.put((byte)3);

		for (int i = 1; i < 3; i++)
		byte_buffer.put((byte)0);
		
		if(isON){
			byte_buffer.put((byte)0);
		}else{
			byte_buffer.put((byte)1);
		}
		writeDeviceCommand(byte_buffer, "changePowerSaving");
		
		return true;
	}
	
	public boolean changeSleepMode(boolean isON, boolean enableSensorOff, int timeHour, int timeMin, int endHour, int endMin) {
		showLog("changeSleepMode");
		
		if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			return false;
		}
		
		Calendar cal = Calendar.getInstance();
		
		long seconds = 0;
		long interval = 0;
		// Despite the names, these are minutes since midnight; 20:00 becomes 1200.
		long startSeconds = (timeHour * 60) + timeMin;
		long endSeconds = (endHour * 60) + endMin;
		long timeNow = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
		
		// Window length wraps past midnight: 20:00 to 08:00 gives 480-1200 = -720, plus 1440,
		// which is 720.
		interval = endSeconds - startSeconds;
		if (interval < 0) {
			interval += 24*60;
		}
		
		boolean isNow = false;
		// Equal start and end match neither branch, so isNow stays false and the interval is 0.
		if (startSeconds < endSeconds) {
			if ((timeNow >= startSeconds) && (timeNow < endSeconds)) {
				isNow = true;
			}
		}
		
		if (startSeconds > endSeconds) {
			if ((timeNow >= startSeconds) || (timeNow < endSeconds)) {
				isNow = true;
			}
		}
		
		// Minutes from now until the window opens. When the window is already open the minutes
		// elapsed since the start are sent instead, counted across midnight, e.g. start 1200 at
		// 21:30 (1290) gives 90 and at 01:00 (60) gives 300.
		seconds = startSeconds - timeNow;
		
		if (isNow) {
			seconds = (timeNow - startSeconds + 24*60) % (24*60);
		} else {
			// Outside the window a negative wait wraps to the next day: window 1200-1380 at 23:30
			// (1410) gives -210+1440 = 1230.
			if (seconds < 0) {
				seconds += 24*60;
			}
		}
		return changeSleepMode(isON, isNow, enableSensorOff, seconds, interval);
	}
	
	/**
	 * Mode byte is 1 for on and 0 for off, becomes 2 when on and already inside the window, and
	 * gets 0x10 added for sensor-off, so on plus now plus sensor-off sends 0x12.
	 */
	public boolean changeSleepMode(boolean isON, boolean startNow, boolean enableSensorOff, long seconds, long interval) {
	
		long timeStart = seconds;
		long timeFinish = interval;
		int isSleepMode = isON ? 1 : 0;
		
			if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
				return false;
			}
			
			showLog("changeSleepMode");
			ByteBuffer byte_buffer = ByteBuffer.allocate(20);

			byte_buffer.order(ByteOrder.BIG_ENDIAN);
			// Command 14: the mode goes at index 14, then the start offset at 15-16 and the
			// interval at 17-18 as big-endian shorts, so 720 is sent as 0x02D0.
			byte_buffer.put((byte)14);

			for (int i = 1; i < 14; i++)
				byte_buffer.put((byte)0);
			if (isON && startNow) {
				isSleepMode = 2;
			}
			if (enableSensorOff) {
				isSleepMode |= 0x10;
			}
			byte_buffer.put((byte) isSleepMode);
			
			byte_buffer.putShort((short)timeStart);
			byte_buffer.putShort((short)timeFinish);
			
			writeDeviceCommand(byte_buffer, "changeSleepMode");
		
		return true;
	}
	
	/**
	 * Each new instance takes the next value of the static counter, and hashCode returns it, so
	 * instances hash distinctly.
	 */
	int uid;
	static int UNIQUE_ID = 0;
	@Override
	public int hashCode() {
		return uid;
	}
	
	public IOTBeltaRia() {
		super();
		uid = ++UNIQUE_ID;
		
		// Sets inherited fields naming the BLE service and data/config characteristics, plus the
		// layout that getSensorView inflates.
		Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
		Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
		Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
		
		Sensor_Layout = R.layout.item_sensor_beltaria_std;
	}
	
	/**
	 * Inflates the tile view once and caches it in sensorView; if inflation fails, the current
	 * value (null on first use) is returned, so a later call tries again.
	 */
	@Override
	public ViewGroup getSensorView(Context context, SensorViewListener listener) {
		if (sensorView == null) {
			ViewGroup tempRoot = null;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (inflater == null) {
				return sensorView;
			}
			tempRoot = (ViewGroup) inflater.inflate(Sensor_Layout, null, false);
			if (tempRoot == null) {
				return sensorView;
			}
			RelativeLayout.LayoutParams marginLayoutParams = new RelativeLayout.LayoutParams(Math.round(context.getResources().getDimension(R.dimen.sensor_layout_width)), Math.round(context.getResources().getDimension(R.dimen.sensor_layout_height)));
			marginLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// The four tiles share one set of centred layout params; temperature and humidity pass
			// -1 for the title resource.
			insertSensorView(inflater, "PM100", tempRoot, marginLayoutParams, R.layout.item_sensor_type1, R.id.layoutPM10, R.string.aqx_condition_data_pm100, R.string.aqx_condition_unit_pm, ChartProvider.DataType.PM100, listener);
			insertSensorView(inflater, "TVOC", tempRoot, marginLayoutParams, R.layout.item_sensor_type1, R.id.layoutTVOC, R.string.aqx_condition_data_voc, R.string.aqx_condition_unit_ppb, ChartProvider.DataType.TVOC, listener);
			insertSensorView(inflater, "Temperature", tempRoot, marginLayoutParams, R.layout.item_sensor_type2, R.id.layoutTemp, -1, R.string.aqx_condition_unit_temperature, ChartProvider.DataType.TEMPERATURE, listener);
			insertSensorView(inflater, "Humidity", tempRoot, marginLayoutParams, R.layout.item_sensor_type2, R.id.layoutHumidity, -1, R.string.aqx_condition_unit_percentage, ChartProvider.DataType.HUMIDITY, listener);
	
			// Icons are set only for image views that mapView holds.
			if (mapView.containsKey("Temperature_image")) {
				ImageView imageView = (ImageView)mapView.get("Temperature_image");
				imageView.setImageResource(R.drawable.sensor_temp);
				imageView.setVisibility(View.VISIBLE);
			}

			if (mapView.containsKey("Humidity_image")) {
				ImageView imageView = (ImageView)mapView.get("Humidity_image");
				imageView.setImageResource(R.drawable.sensor_humidity);
				imageView.setVisibility(View.VISIBLE);
			}
			
			if (tempRoot != null) {
				sensorView = tempRoot;
			}
		} 
		return sensorView; 
	}
	
	protected boolean warningAnimation = false;
	protected int textColor;
	protected int textColorWarn;
	/**
	 * Flipping warningAnimation on each call makes values of warning or failed sensors alternate
	 * between visible and invisible across successive refreshes; only views present in mapView are
	 * touched.
	 */
	@Override
	public void updateSensorView(Context context) {
		warningAnimation = !warningAnimation;
		textColor = context.getResources().getColor(R.color.home_container_text);
		textColorWarn = context.getResources().getColor(R.color.home_container_text_warning);
		
		if (mapView.containsKey("PM100_value")) {
			TextView textView = (TextView)mapView.get("PM100_value");
			// Plain text only: needHTML is false here, so no colour markup reaches the TextView.
			textView.setText(getPM100Display(context, false));
			textView.setVisibility(View.VISIBLE);
			if (sensorPM100 == SensorState.WARNING_UP.getValue() || sensorPM100 == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		if (mapView.containsKey("PM100_status")) {
			TextView textView = (TextView)mapView.get("PM100_status");
			textView.setText(Utils.getPM100Status(context, this.pm100));
			textView.setVisibility(View.VISIBLE);
		}
		
		if (mapView.containsKey("PM100_viewStatus")) {
			View textView = mapView.get("PM100_viewStatus");
			textView.setBackground(Utils.getPM100StatusDrawable(context, this.pm100));
		}
		
		String ppbUnitString = context.getResources().getString(R.string.aqx_condition_unit_ppb);
		
		if (mapView.containsKey("TVOC_unit")) {
			TextView textView = (TextView)mapView.get("TVOC_unit");
			textView.setText(ppbUnitString);
		}
		
		if (mapView.containsKey("TVOC_value")) {
			TextView textView = (TextView)mapView.get("TVOC_value");
			textView.setText(getTVOCDisplay(context, false, true));
			textView.setVisibility(View.VISIBLE);
			if (sensorVOC == SensorState.WARNING_UP.getValue() || sensorVOC == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		if (mapView.containsKey("TVOC_status")) {
			TextView textView = (TextView)mapView.get("TVOC_status");
			textView.setText(Utils.getGasStatus(context, this.tvoc));
			textView.setVisibility(View.VISIBLE);
		}
		
		if (mapView.containsKey("TVOC_viewStatus")) {
			View textView = mapView.get("TVOC_viewStatus");
			textView.setBackground(Utils.getGasStatusDrawable(context, this.tvoc));
		}
		
		if (mapView.containsKey("Temperature_value")) {
			TextView textView = (TextView)mapView.get("Temperature_value");
			textView.setText(getTempDisplay(HomeActivity.isUnitF()));
			textView.setVisibility(View.VISIBLE);
			if (sensorTemperature == SensorState.WARNING_UP.getValue() || sensorTemperature == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		String tempUnitString = context.getResources().getString(R.string.aqx_condition_unit_temperature);
		// The unit label follows the same global Fahrenheit flag as the value above.
		if (HomeActivity.isUnitF()) {
			tempUnitString = context.getResources().getString(R.string.aqx_condition_unit_temperature_f);
		}
		
		if (mapView.containsKey("Temperature_unit")) {
			TextView textView = (TextView)mapView.get("Temperature_unit");
			textView.setText(tempUnitString);
		}
		
		if (mapView.containsKey("Temperature_status")) {
			TextView textView = (TextView)mapView.get("Temperature_status");
			textView.setText(Utils.getTemperatureStatus(context, this.temperature));
			textView.setVisibility(View.VISIBLE);
		}
		
		if (mapView.containsKey("Temperature_viewStatus")) {
			View textView = mapView.get("Temperature_viewStatus");
			textView.setBackground(Utils.getTemperatureStatusDrawable(context, this.temperature));
		}
		
		
		if (mapView.containsKey("Humidity_value")) {
			TextView textView = (TextView)mapView.get("Humidity_value");
			textView.setText(getHumidityDisplay());
			textView.setVisibility(View.VISIBLE);
			if (sensorHumidity == SensorState.WARNING_UP.getValue() || sensorHumidity == SensorState.SENSOR_FAIL.getValue()) {
				if (warningAnimation) {
					textView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		if (mapView.containsKey("Humidity_status")) {
			TextView textView = (TextView)mapView.get("Humidity_status");
			textView.setText(Utils.getHumidityStatus(context, this.humidity));
			textView.setVisibility(View.VISIBLE);
		}
		
		if (mapView.containsKey("Humidity_viewStatus")) {
			View textView = mapView.get("Humidity_viewStatus");
			textView.setBackground(Utils.getHumidityStatusDrawable(context, this.humidity));
		}
	}
	
	public boolean isPowerPlug() {
		return isPowerPlug;
	}
	
	/**
	 * Only WheelViewChild tags are updated; the wheel shows IAQ and is enabled only when data is
	 * ready and BLE is enabled.
	 */
	@Override
	public void updateViewTag(Context context) {
		if (viewTag == null || !(viewTag instanceof WheelView.WheelViewChild)) {
			return;
		}
		
		WheelView.WheelViewChild vTag = (WheelView.WheelViewChild)viewTag;
		vTag.setValue(this.getIAQ());
		vTag.setEnabled(isDataReady() && isBLEEnable());
	}
	
	/**
	 * Returns the good drawable unless the last getSuggestionString call set showMore; PM topics
	 * map to the purifier image and CO2 or VOC to the open-window image.
	 */
	public int getRecommendTopicDrawable() {
		int air_mentor_recommend_topic_drawable = R.drawable.recommend_good;
		if (showMore) {
			if (mRecommendTopic.equalsIgnoreCase("CO2")) {
				air_mentor_recommend_topic_drawable = R.drawable.recommend_openwindow;
			} else  if (mRecommendTopic.equalsIgnoreCase("PM25")) {
				air_mentor_recommend_topic_drawable = R.drawable.recommend_airpurfier;
			}
			
			if (mRecommendTopic.equalsIgnoreCase("PM100")) {
				air_mentor_recommend_topic_drawable = R.drawable.recommend_airpurfier;
			}
			
			if (mRecommendTopic.equalsIgnoreCase("VOC")) {
				air_mentor_recommend_topic_drawable = R.drawable.recommend_openwindow;
			}
		}
		
		return air_mentor_recommend_topic_drawable;
	}
	
	public int getClimateDrawable() {
		int lastId = R.drawable.recommend_good2;
		// Humidity is checked before temperature, and the bounds are exclusive, so humidity 35
		// with temperature 30 gives the humidifier, while 40-65 % and 22-28 °C give the default.
		if(humidity < 40.f){
    		lastId = R.drawable.recommend_humidifer;
    	}else if(humidity > 65.f){
    		lastId = R.drawable.recommend_dehumidifier;
    	}else if(temperature < 22.f){
    		lastId = R.drawable.recommend_heater;
    	}else if(temperature > 28.f){
    		lastId = R.drawable.recommend_aircondition;
    	}
		return lastId;
	}
	
	/**
	 * Uses the same order and bounds as getClimateDrawable; the local variable shadows the field,
	 * and null means both readings are in range.
	 */
	public String getClimateTopic() {
		String mRecommendTopic = null;
		if(humidity < 40.f){
			mRecommendTopic = "Humidity";
    	}else if(humidity > 65.f){
    		mRecommendTopic = "Humidity";
    	}else if(temperature < 22.f){
    		mRecommendTopic = "Temperature";
    	}else if(temperature > 28.f){
    		mRecommendTopic = "Temperature";
    	}
		return mRecommendTopic;
	}
	
	/**
	 * True when any of the four sensor states is WARNING_UP or SENSOR_FAIL.
	 */
	public boolean isWarnUp() {
		boolean ret = false;
		
		ret = sensorPM100 == SensorState.WARNING_UP.getValue() || sensorPM100 == SensorState.SENSOR_FAIL.getValue();
		ret = ret || (sensorVOC == SensorState.WARNING_UP.getValue() || sensorVOC == SensorState.SENSOR_FAIL.getValue());
		ret = ret || (sensorTemperature == SensorState.WARNING_UP.getValue() || sensorTemperature == SensorState.SENSOR_FAIL.getValue());
		ret = ret || (sensorHumidity == SensorState.WARNING_UP.getValue() || sensorHumidity == SensorState.SENSOR_FAIL.getValue());
		
		return ret;
	}
	
	
	/**
	 * Converts ppm to mg/m3 as ppm / 24.45 * molar mass; e.g. CO2 at 1000
	 * ppm gives 1000 / 24.45 * 44.01 ≈ 1800. Other types use the CO2 molar mass.
	 */
	public static float ppm2mgm(ChartProvider.DataType type, float ppm) {
		
		float val = 44.01f;
		if (type == ChartProvider.DataType.CO2) {
			val = 44.01f;
		} else if (type == ChartProvider.DataType.TVOC) {
			// TVOC and HCHO use their own constants, e.g. HCHO at 100 ppm gives 100/24.45*30.031 ≈
			// 122.8.
			val = 80f;
		} else if (type == ChartProvider.DataType.HCHO) {
			val = 30.031f;
		} 
		
		return (float) (ppm / 24.45 * val);
	}
	
	/**
	 * Returns the first and only NAMELIST entry, the same name supportDeviceType accepts.
	 */
	@Override
	public String getDefaultDeviceName(Context context) {
		return NAMELIST[0];
	}
}
