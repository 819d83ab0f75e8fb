package com.beltaria.util;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The manufacturer-specific data of a BLE advertisement. The raw record is a run of AD structures
 * (length, type, data); type 0xFF holds a little-endian company id followed by the value.
 */
public class ScanRecord {

	private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

	private SparseArray<byte[]> manufacturerSpecificData;

	private ScanRecord(SparseArray<byte[]> manufacturerSpecificData) {
		this.manufacturerSpecificData = manufacturerSpecificData;
	}

	/**
	 * Company id -> value without the id. Never null.
	 */
	public SparseArray<byte[]> getManufacturerSpecificData() {
		return manufacturerSpecificData;
	}

	/**
	 * Splits the record into its AD structures. A zero length ends the record; a structure
	 * running past the end stops parsing and keeps what was read before it.
	 */
	public static ScanRecord parseFromBytes(byte[] scanRecord) {
		SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
		if (scanRecord == null) {
			return new ScanRecord(manufacturerData);
		}
		int currentPos = 0;
		while (currentPos < scanRecord.length) {
			// The length byte counts the type byte plus the data, not itself.
			int length = scanRecord[currentPos++] & 0xFF;
			if (length == 0) {
				break;
			}
			// For example, length 5 read at position 10 needs bytes 10 to 14.
			if (currentPos + length > scanRecord.length) {
				break;
			}
			int dataLength = length - 1;
			int fieldType = scanRecord[currentPos] & 0xFF;
			int dataPos = currentPos + 1;
			// At least two data bytes are needed for the company id. With exactly two, the value
			// is empty.
			if (fieldType == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
				// Low byte first: bytes 0x34, 0x12 give id 0x1234.
				int manufacturerId = ((scanRecord[dataPos + 1] & 0xFF) << 8) | (scanRecord[dataPos] & 0xFF);
				byte[] value = Arrays.copyOfRange(scanRecord, dataPos + 2, dataPos + dataLength);
				// A repeated company id keeps the value of the last such structure.
				manufacturerData.put(manufacturerId, value);
			}
			// Steps over the type and data to the next length byte.
			currentPos += length;
		}
		return new ScanRecord(manufacturerData);
	}
}
