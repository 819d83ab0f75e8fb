package com.beltaria.util;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.beltaria.data.AQXCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on in Utils, ScanRecord and AQXCondition. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bandsChangeAtTheirLowerBound() {
		Map<Integer, Integer> pm25 = Utils.getPM25Standard(context);
		// The keys are the band lower bounds in ascending order.
		assertEquals(Arrays.asList(0, 41, 151, 300), new ArrayList<Integer>(pm25.keySet()));
		// A value at a lower bound falls in the band that starts there: 40 is Good, 41 is
		// Moderate.
		assertEquals("Good", Utils.getPM25Status(context, 40));
		assertEquals("Moderate", Utils.getPM25Status(context, 41));
		assertNotEquals(pm25.get(0), pm25.get(41));
		// below the first bound the first band holds
		assertEquals("Very cold", Utils.getTemperatureStatus(context, -20));
		// a band without advice gives none; the others are formats of value and unit
		assertNull(Utils.getPM25AvgStatus(context, 40));
		assertTrue(String.format(Utils.getPM25AvgStatus(context, 41), "45", "ug").contains("45 ug"));
		// The normalized value is the band index plus the fraction through the band. 41 gives 1 +
		// 0, and 96 gives 1 + (96 − 41) / (151 − 41) = 1.5.
		assertEquals(1f, Utils.getNormalizeValue(pm25, 41), 0.001f);
		assertEquals(1.5f, Utils.getNormalizeValue(pm25, 96), 0.001f);
	}

	@Test
	public void scanRecordSplitsManufacturerBlocksAndStopsAtAMalformedOne() {
		// Each structure is a length byte, then a type byte, then data; the length counts the type
		// byte and the data. In type 0xFF, the first two data bytes are the company id, low byte
		// first.
		byte[] raw = {
				2, 0x01, 0x06,                         // flags
				5, (byte) 0xFF, 0x34, 0x12, 0x11, 0x22, // company 0x1234
				4, (byte) 0xFF, 0x78, 0x56, 0x12,       // company 0x5678
				9, (byte) 0xFF, 0x01, 0x00, 0x13        // runs past the end
		};
		SparseArray<byte[]> blocks = ScanRecord.parseFromBytes(raw).getManufacturerSpecificData();
		// The block claiming 9 bytes runs past the end, so parsing stops there and keeps the two
		// blocks before it.
		assertEquals(2, blocks.size());
		assertArrayEquals(new byte[]{0x11, 0x22}, blocks.get(0x1234));
		assertArrayEquals(new byte[]{0x12}, blocks.get(0x5678));
		// A lone length byte with nothing after it gives no blocks.
		assertEquals(0, ScanRecord.parseFromBytes(new byte[]{7}).getManufacturerSpecificData().size());
	}

	@Test
	public void aDeviceReadingGoesInAnIntentWithoutFileDescriptors() {
		// the system refuses to start a component with an Intent that reports file descriptors
		assertFalse(new Intent().putExtra("reading", AQXCondition.parseFromDevice(new byte[18])).hasFileDescriptors());
	}
}
