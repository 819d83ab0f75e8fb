/*
 * Checks, without any screen, how the device classes turn raw blocks into readings. hex builds the
 * bytes, and values feeds them through putBinary in order and reads getValueJSON back. The other
 * tests hold isBLEEnable to a sixty-second window and getIAQStatus with getIAQDrawable to the AQI
 * band resources. A device keeps its values across putBinary calls, which the purifier test relies
 * on.
 */
package com.beltaria.airmentorx;

import android.content.res.TypedArray;

import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;
import com.beltaria.devices.IOTDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static com.beltaria.airmentorx.DeviceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the live readings rest on: block layouts, purifier bits, the Bluetooth-live window, AQI bands. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltaria")
public class DeviceRulesTest {

	/**
	 * Trims, splits on any run of whitespace and parses each token as base 16, so "11 00 A0" gives
	 * three bytes; "A0" is 160 and wraps to -96 when narrowed. Blank text splits to one empty
	 * token and parseInt throws NumberFormatException, as it does for any non-hex token.
	 */
	private static byte[] hex(String text) {
		String[] parts = text.trim().split("\\s+");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	/** Hands each block to putBinary as the home screen does and returns the values the device keeps. */
	private static JSONObject values(IOTDevice device, String... blocks) throws Exception {
		for (String block : blocks) {
			device.putBinary(app(), hex(block));
		}
		return new JSONObject(device.getValueJSON());
	}

	@Test
	public void blockLayoutsOfEachClassAndTheirMinimumLengths() throws Exception {
		String block1 = "11 00 03 84 00 50 00 28";
		IOTBeltaRiaPro pro = new IOTBeltaRiaPro();
		JSONObject v = values(pro, block1, "12 00 17 70 19 64 14 32 00 A0");
		assertTrue(pro.isDataReady());
		assertEquals("900 80 40 5000 160", v.getInt("co2") + " " + v.getInt("pm25") + " " + v.getInt("pm100") + " " + v.getInt("tvoc") + " " + v.getInt("iaq"));
		assertEquals(23.0, v.getDouble("temperature"), 0.01);
		assertEquals(56.4, v.getDouble("humidity"), 0.1);

		IOTBeltaRia2 x = new IOTBeltaRia2();
		// The X's second block is three bytes longer than the Pro's ten-byte one, and those extra
		// bytes are what yield sensorStatus 1381 and wifiRSSI -64.
		v = values(x, block1, "12 00 2E E0 19 64 14 32 00 A0 05 65 40");
		assertEquals("10000 25.0 50 1381", v.getInt("tvoc") + " " + v.getDouble("temperature") + " " + v.getInt("humidity") + " " + v.getInt("sensorStatus"));
		assertEquals(-64, x.wifiRSSI);
		assertTrue(x.isWarnUp());
		// Without those three bytes the block is still taken: sensorStatus falls back to -1 and
		// wifiRSSI keeps its starting 0.
		IOTBeltaRia2 shortX = new IOTBeltaRia2();
		assertEquals(-1, values(shortX, block1, "12 00 2E E0 19 64 14 32 00 A0").getInt("sensorStatus"));
		assertEquals(0, shortX.wifiRSSI);

		// The 2S reads hcho from four bytes appended to the 0x11 block; with the block alone hcho
		// stays 0 rather than the block being refused.
		assertEquals(40, values(new IOTBeltaRia2S(), block1 + " 00 00 00 28").getInt("hcho"));
		assertEquals(0, values(new IOTBeltaRia2S(), block1).getInt("hcho"));

		// Nine bytes is too short for the purifier and putBinary returns false; the blocks in the
		// next test are ten bytes long.
		assertFalse(new IOTAirPurifier().putBinary(app(), hex("11 40 00 00 09 02 01 2C 00")));
	}

	@Test
	public void purifierPowerFanTimerAndHoursBits() throws Exception {
		IOTAirPurifier purifier = new IOTAirPurifier();
		JSONObject v = values(purifier, "11 40 00 00 09 02 01 2C 00 00");
		assertEquals("true 1 2 300", v.getBoolean("power") + " " + v.getInt("fan") + " " + v.getInt("time") + " " + v.getLong("hourUsed"));
		v = values(purifier, "12 40 00 00 84 30 00 01 00 00");
		assertEquals("false 6 5 65537", v.getBoolean("power") + " " + v.getInt("fan") + " " + v.getInt("time") + " " + v.getLong("hourUsed"));
		int[] fanBits = {0x08, 0x10, 0x20, 0x40, 0x80, 0x04};
		int[] timerBits = {0x01, 0x02, 0x04, 0x08, 0x10};
		for (int level = 1; level <= 6; level++) {
			// The level is the 1-based index into fanBits, and timerBits has only five entries.
			// Level 1 builds "11 40 00 00 08 01 00 00 00 00" and expects fan 1, time 1; level 6
			// builds "11 40 00 00 04 00 00 00 00 00" and expects fan 6, time 0.
			v = values(purifier, String.format("11 40 00 00 %02X %02X 00 00 00 00", fanBits[level - 1], level <= 5 ? timerBits[level - 1] : 0));
			assertEquals(level + " " + (level <= 5 ? level : 0), v.getInt("fan") + " " + v.getInt("time"));
		}
		// These are the fan and timer bytes of the first block above with 30 in place of 40 in the
		// second byte, yet the expected result becomes fan 6, time 0 instead of 1 and 2.
		v = values(purifier, "11 30 00 00 09 02 01 2C 00 00");
		assertEquals("6 0", v.getInt("fan") + " " + v.getInt("time"));
	}

	@Test
	public void bluetoothCountsAsLiveForSixtySecondsAfterTheLastPacket() {
		wallClock();
		IOTBeltaRiaPro pro = new IOTBeltaRiaPro();
		IOTAirPurifier purifier = new IOTAirPurifier();
		assertFalse(pro.isBLEEnable() || purifier.isBLEEnable());
		pro.putBinary(app(), hex("11 00 03 84 00 50 00 28"));
		pro.putBinary(app(), hex("12 00 00 C8 19 64 00 32 00 28"));
		purifier.putBinary(app(), hex("11 40 00 00 09 02 01 2C 00 00"));
		// Exactly 60000 ms after the last packet both devices still count as live; one millisecond
		// more and neither does, so the window includes its end.
		idle(60000);
		assertTrue(pro.isBLEEnable() && purifier.isBLEEnable());
		idle(1);
		assertFalse(pro.isBLEEnable() || purifier.isBLEEnable());
	}

	@Test
	public void aqiValueOnABandEdgeBelongsToTheBandBelow() {
		int[] edges = app().getResources().getIntArray(R.array.standard_value_aqi);
		String[] status = app().getResources().getStringArray(R.array.utils_aqi_status);
		TypedArray images = app().getResources().obtainTypedArray(R.array.utils_aqi_drawables);
		IOTBeltaRia2 x = new IOTBeltaRia2();
		x.setContext(app());
		x.setIAQ(edges[0]);
		assertEquals("", x.getIAQStatus(app(), false));
		assertEquals(R.drawable.beltaria_x_offline, shadowOf(x.getIAQDrawable()).getCreatedFromResId());
		// The lowest edge maps to no band (empty status, offline drawable). Every later edge
		// belongs to the band below and one more belongs to its own: with i = 1, edges[1] expects
		// status[0] and image 0, and edges[1] + 1 expects status[1] and image 1.
		for (int i = 1; i < edges.length; i++) {
			x.setIAQ(edges[i]);
			assertEquals(status[i - 1], x.getIAQStatus(app(), false));
			assertEquals(images.getResourceId(i - 1, 0), shadowOf(x.getIAQDrawable()).getCreatedFromResId());
			x.setIAQ(edges[i] + 1);
			assertEquals(status[i], x.getIAQStatus(app(), false));
			assertEquals(images.getResourceId(i, 0), shadowOf(x.getIAQDrawable()).getCreatedFromResId());
		}
	}
}
