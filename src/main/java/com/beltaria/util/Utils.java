package com.beltaria.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.beltaria.airmentorx.R;
import com.beltaria.data.AQXCondition;
import com.beltaria.services.BeltariaService;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Shared helpers: byte and date formats, unit conversion, and the air-quality bands. A band map
 * goes from the lower bound of each band to its value and iterates in ascending key order.
 */
public class Utils {

	public static final Charset UTF8_CHARSET = BeltariaService.UTF8_CHARSET;

	/** ISO-8601 with zone, e.g. 2020-01-01T00:00:00Z or 2020-01-01T08:00:00+08:00. Formats in UTC. */
	public static DateFormat ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

	/** Local date and time. */
	public static DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** Date and time in UTC. */
	public static DateFormat datetimeFormat_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	static {
		// Set once here. datetimeFormat keeps the device's default zone.
		ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		datetimeFormat_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static Random random = new Random();

	/**
	 * Big-endian unsigned 16-bit value at offset.
	 */
	public static long getUnsignedShort(byte[] buf, int offset) {
		return AQXCondition.getUnsignedShort(buf, offset);
	}

	public static int getUnsignedByte(byte[] buf, int offset) {
		// The mask gives 0..255 instead of Java's signed -128..127. For example, 0xF0 reads as
		// 240, not -16.
		return buf[offset] & 0xFF;
	}

	/**
	 * Hex dump for logs, two upper-case digits per byte separated by spaces. Null gives "".
	 */
	public static String byte2String(byte[] data) {
		if (data == null) {
			return "";
		}
		return byte2String(data, 0, data.length);
	}

	/**
	 * Hex of data[from..to), the end index excluded; one byte gives e.g. "0A".
	 */
	public static String byte2String(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		if (data == null) {
			return "";
		}
		// A to past the end is cut at the array's length, and from >= to gives "".
		for (int i = from; i < to && i < data.length; i++) {
			if (i > from) {
				sb.append(' ');
			}
			// Masked first so a negative byte prints as two digits, e.g. -1 as FF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static double temperatureC2F(double c) {
		// For example, 25 °C gives 77 °F.
		return c * 1.8 + 32;
	}

	public static float convertDpToPixel(float dp, Context context) {
		// 160 dpi is the baseline where 1 dp is 1 px. For example, 4 dp at 480 dpi gives 12 px.
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * A random opaque colour.
	 */
	public static int randomColor() {
		// nextInt(0x1000000) picks any 24-bit RGB value, and the OR sets full alpha.
		return 0xFF000000 | random.nextInt(0x1000000);
	}

	//******************************************************************************************
	// Band helpers
	//******************************************************************************************

	/**
	 * Band lower bound -> colour, in ascending key order. A colour list shorter than the bounds
	 * repeats its last colour.
	 */
	private static Map<Integer, Integer> getStandard(Context context, int[] keys, int colorsId) {
		// The TreeMap keeps keys ascending whatever order the resource lists them in.
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		TypedArray colors = context.getResources().obtainTypedArray(colorsId);
		int count = colors.length();
		for (int i = 0; i < keys.length; i++) {
			// With 3 colours and 5 keys, the fourth and fifth keys both take colour index 2.
			map.put(keys[i], colors.getColor(Math.min(i, count - 1), 0));
		}
		colors.recycle();
		return map;
	}

	/**
	 * Index of the band holding value: the last bound not above it, or the first band when value
	 * is below every bound.
	 */
	private static int getBandIndex(int[] keys, float value) {
		int index = 0;
		for (int i = 0; i < keys.length; i++) {
			// Keys must be ascending, because the scan stops at the first bound above value. With
			// bounds 0, 50, 100, value 75 gives index 1 and value -5 gives 0.
			if (keys[i] > value) {
				break;
			}
			index = i;
		}
		return index;
	}

	private static String getStatus(Context context, int keysId, int labelsId, float value) {
		Resources res = context.getResources();
		String[] labels = res.getStringArray(labelsId);
		int index = getBandIndex(res.getIntArray(keysId), value);
		// With fewer labels than bands, the upper bands share the last label.
		return labels[Math.min(index, labels.length - 1)];
	}

	/**
	 * A rounded shape in the colour of the band holding value.
	 */
	private static Drawable getStatusDrawable(Context context, int keysId, int colorsId, float value) {
		Resources res = context.getResources();
		TypedArray colors = res.obtainTypedArray(colorsId);
		int index = getBandIndex(res.getIntArray(keysId), value);
		int color = colors.getColor(Math.min(index, colors.length() - 1), 0);
		colors.recycle();
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// The 4 dp corner radius is converted with the screen density.
		drawable.setCornerRadius(convertDpToPixel(4, context));
		return drawable;
	}

	/**
	 * The one-hour average advice of the band holding value: a format taking the value text and
	 * the unit text (two %s), or null when the band needs no advice.
	 */
	private static String getAvgStatus(Context context, int keysId, int formatsId, float value) {
		Resources res = context.getResources();
		String[] formats = res.getStringArray(formatsId);
		int index = getBandIndex(res.getIntArray(keysId), value);
		String format = formats[Math.min(index, formats.length - 1)];
		// An empty entry in the array means the band has no advice.
		if (format == null || format.length() == 0) {
			return null;
		}
		return format;
	}

	//******************************************************************************************
	// Standards (band lower bound -> colour)
	//******************************************************************************************

	public static Map<Integer, Integer> getAQIStandard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.standard_value_aqi), R.array.utils_aqi_colors);
	}

	public static Map<Integer, Integer> getPM25Standard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_pm25), R.array.utils_colors_pm25);
	}

	public static Map<Integer, Integer> getPM100Standard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_pm100), R.array.utils_colors_pm100);
	}

	public static Map<Integer, Integer> getCO2Standard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_co2), R.array.utils_colors_co2);
	}

	public static Map<Integer, Integer> getVOCStandard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_voc), R.array.utils_colors_voc);
	}

	public static Map<Integer, Integer> getHCHOStandard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_hcho), R.array.utils_colors_hcho);
	}

	public static Map<Integer, Integer> getTemperatureStandard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_temperature), R.array.utils_colors_temperature);
	}

	public static Map<Integer, Integer> getHumidityStandard(Context context) {
		return getStandard(context, context.getResources().getIntArray(R.array.utils_standard_humidity), R.array.utils_colors_humidity);
	}

	/**
	 * The gas (TVOC) scale; it shares IOTBeltaRia.tvocColor with getVOCStandard, so it is the same.
	 */
	public static Map<Integer, Integer> getGasStandard(Context context) {
		return getVOCStandard(context);
	}

	//******************************************************************************************
	// AQI maps, keyed by R.array.standard_value_aqi
	//******************************************************************************************

	public static Map<Integer, String> getAQIStatus(Context context) {
		return getAQITexts(context, R.array.utils_aqi_status);
	}

	public static Map<Integer, String> getAQIRecommend(Context context) {
		return getAQITexts(context, R.array.utils_aqi_recommend);
	}

	/**
	 * Band -> the text of that band in the string array textsId.
	 */
	private static Map<Integer, String> getAQITexts(Context context, int textsId) {
		Resources res = context.getResources();
		int[] keys = res.getIntArray(R.array.standard_value_aqi);
		String[] texts = res.getStringArray(textsId);
		Map<Integer, String> map = new TreeMap<Integer, String>();
		for (int i = 0; i < keys.length; i++) {
			// With fewer texts than bands, the upper bands share the last text.
			map.put(keys[i], texts[Math.min(i, texts.length - 1)]);
		}
		return map;
	}

	/**
	 * Band -> 1 when the recommendation comes with details, else 0.
	 */
	public static Map<Integer, Integer> getAQIRecommendDialog(Context context) {
		Resources res = context.getResources();
		int[] keys = res.getIntArray(R.array.standard_value_aqi);
		int[] flags = res.getIntArray(R.array.utils_aqi_recommend_dialog);
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for (int i = 0; i < keys.length; i++) {
			// With fewer flags than bands, the upper bands share the last flag.
			map.put(keys[i], flags[Math.min(i, flags.length - 1)]);
		}
		return map;
	}

	/**
	 * Band -> drawable resource id of the device image.
	 */
	public static Map<Integer, Integer> getAQIDrawable(Context context) {
		Resources res = context.getResources();
		int[] keys = res.getIntArray(R.array.standard_value_aqi);
		TypedArray drawables = res.obtainTypedArray(R.array.utils_aqi_drawables);
		int count = drawables.length();
		Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for (int i = 0; i < keys.length; i++) {
			// An entry that is not a resource falls back to the offline image.
			map.put(keys[i], drawables.getResourceId(Math.min(i, count - 1), R.drawable.beltaria_x_offline));
		}
		drawables.recycle();
		return map;
	}

	/**
	 * Image per fan level: index n-1 for level n.
	 */
	public static ArrayList<Drawable> getAirPurifierDrawable(Context context) {
		ArrayList<Drawable> list = new ArrayList<Drawable>();
		// The fixed first image is level 1 at index 0, so the array supplies level 2 onward.
		list.add(context.getDrawable(R.drawable.airpurifier_1));
		TypedArray drawables = context.getResources().obtainTypedArray(R.array.utils_airpurifier_drawables);
		for (int i = 0; i < drawables.length(); i++) {
			list.add(drawables.getDrawable(i));
		}
		drawables.recycle();
		return list;
	}

	/**
	 * Position of value on its standard, comparable across pollutants: the band index plus the
	 * fraction of the band passed (the last band takes the width of the one before it).
	 */
	public static float getNormalizeValue(Map<Integer, Integer> standard, float value) {
		if (standard == null || standard.size() == 0) {
			// With no standard, the raw value is returned unscaled.
			return value;
		}
		// Copied into a TreeMap so that any Map type yields ascending keys.
		Integer[] keys = new TreeMap<Integer, Integer>(standard).keySet().toArray(new Integer[0]);
		int n = keys.length;
		if (n == 1) {
			// With one bound there is no band width, so only the offset from it is returned.
			return value - keys[0];
		}
		int index = 0;
		for (int i = 0; i < n; i++) {
			if (keys[i] > value) {
				break;
			}
			index = i;
		}
		int low = keys[index];
		// With keys 0, 12, 35, 55, value 20 gives index 1 and width 23, so 1 + 8/23 ≈ 1.35. Value
		// 70 lies in the last band, which takes width 20, so 3 + 15/20 = 3.75. A value below the
		// first key gives a negative result.
		int width = (index < n - 1) ? keys[index + 1] - low : low - keys[index - 1];
		return index + (value - low) / width;
	}

	//******************************************************************************************
	// Status text and background per sensor
	//******************************************************************************************

	public static String getPM25Status(Context context, float value) {
		return getStatus(context, R.array.utils_standard_pm25, R.array.utils_status_pm25, value);
	}

	public static String getPM100Status(Context context, float value) {
		return getStatus(context, R.array.utils_standard_pm100, R.array.utils_status_pm100, value);
	}

	public static String getCO2Status(Context context, float value) {
		return getStatus(context, R.array.utils_standard_co2, R.array.utils_status_co2, value);
	}

	public static String getVOCStatus(Context context, float value) {
		return getStatus(context, R.array.utils_standard_voc, R.array.utils_status_voc, value);
	}

	public static String getHCHOStatus(Context context, float value) {
		return getStatus(context, R.array.utils_standard_hcho, R.array.utils_status_hcho, value);
	}

	public static String getTemperatureStatus(Context context, float value) {
		return getStatus(context, R.array.utils_standard_temperature, R.array.utils_status_temperature, value);
	}

	public static String getHumidityStatus(Context context, float value) {
		return getStatus(context, R.array.utils_standard_humidity, R.array.utils_status_humidity, value);
	}

	public static String getGasStatus(Context context, float value) {
		return getVOCStatus(context, value);
	}

	public static Drawable getPM25StatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_pm25, R.array.utils_colors_pm25, value);
	}

	public static Drawable getPM100StatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_pm100, R.array.utils_colors_pm100, value);
	}

	public static Drawable getCO2StatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_co2, R.array.utils_colors_co2, value);
	}

	public static Drawable getVOCStatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_voc, R.array.utils_colors_voc, value);
	}

	public static Drawable getHCHOStatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_hcho, R.array.utils_colors_hcho, value);
	}

	public static Drawable getTemperatureStatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_temperature, R.array.utils_colors_temperature, value);
	}

	public static Drawable getHumidityStatusDrawable(Context context, float value) {
		return getStatusDrawable(context, R.array.utils_standard_humidity, R.array.utils_colors_humidity, value);
	}

	public static Drawable getGasStatusDrawable(Context context, float value) {
		return getVOCStatusDrawable(context, value);
	}

	//******************************************************************************************
	// One-hour average advice (format with two %s: value, unit; null = none)
	//******************************************************************************************

	public static String getPM25AvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_pm25, R.array.utils_avg_status_pm25, value);
	}

	public static String getPM100AvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_pm100, R.array.utils_avg_status_pm100, value);
	}

	public static String getCO2AvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_co2, R.array.utils_avg_status_co2, value);
	}

	public static String getVOCAvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_voc, R.array.utils_avg_status_voc, value);
	}

	public static String getHCHOAvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_hcho, R.array.utils_avg_status_hcho, value);
	}

	public static String getTemperatureAvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_temperature, R.array.utils_avg_status_temperature, value);
	}

	public static String getHumidityAvgStatus(Context context, float value) {
		return getAvgStatus(context, R.array.utils_standard_humidity, R.array.utils_avg_status_humidity, value);
	}
}
