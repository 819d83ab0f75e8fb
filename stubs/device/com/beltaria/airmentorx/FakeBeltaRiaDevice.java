// Stand-in for the air sensors and purifiers (Bluetooth LE devices), on Robolectric's Bluetooth shadows; see the class comment.
package com.beltaria.airmentorx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTDevice;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device stand-in: one air sensor or purifier of the given IOTDevice class, built on Robolectric's
 * Bluetooth shadows. It advertises under the first name that class accepts, with manufacturer data made
 * from the readings the run sets (block 1 and block 2 in turn; the status record for a purifier), and
 * answers a GATT connection with the services, reads, command replies, Wi-Fi packets and firmware-upgrade
 * steps that IOTDevice and its subclasses expect. Nothing is fixed: readings and answers come from the run.
 */
public class FakeBeltaRiaDevice {

	public static final UUID SENSOR = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
	public static final UUID DATA = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
	public static final UUID CONFIG = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
	public static final UUID WIRELESS = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464");
	public static final int SSID = 0x12, PASSWORD = 0x22, TOKEN = 0x42, SERVER = 0x82;
	private static final int[] FAN_BITS = {0, 0x08, 0x10, 0x20, 0x40, 0x80, 0x04};

	public final Class<? extends IOTDevice> type;
	public final String mac;
	private final BluetoothDevice device;
	private final boolean purifier, wifi, hcho;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Double> readings = new HashMap<>();
	private int rssi = -60;
	private boolean block2 = true;

	private String firmwareVersion, modelName;
	private byte[] wifiMac = new byte[6];
	private String wifiVersion = "", wifiProfile = "", acceptedPassword;
	private int wifiStatus;
	private Boolean calibrationOk;
	private int[] otaSteps = {};
	private Integer upgradeStatus;
	private boolean upgradeService = true;
	private UUID unanswered;
	private boolean refusing;
	private int imageLength;
	private static final long ANSWER_DELAY = 100;
	private long lastAnswer;

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private final List<byte[]> commands = new ArrayList<>();
	private final Map<Integer, StringBuilder> parts = new HashMap<>();
	private final Map<Integer, String> texts = new HashMap<>();
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	private final Runnable advertiser = new Runnable() {
		@Override
		public void run() {
			advertise();
			handler.postDelayed(this, period);
		}
	};
	private long period;

	public FakeBeltaRiaDevice(Class<? extends IOTDevice> type, String mac) {
		this.type = type;
		this.mac = mac.toUpperCase();
		purifier = type == IOTAirPurifier.class;
		wifi = IOTBeltaRia2.class.isAssignableFrom(type);
		hcho = type == IOTBeltaRia2S.class;
		device = adapter().getRemoteDevice(this.mac);
		shadowOf(device).setName(advertisedName(type));
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	/** The first advertised name the class accepts (its NAMELIST). */
	public static String advertisedName(Class<?> type) {
		try {
			Field names = type.getDeclaredField("NAMELIST");
			names.setAccessible(true);
			return ((String[]) names.get(null))[0];
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}

	static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// ---------------------------------------------------------------- advertising

	/**
	 * Sets a reading: co2, pm25, pm10, tvoc (raw), hcho, temperature (°C), tempOffset (0.1 °C), humidity,
	 * iaq, sensorStatus (2 bits a sensor), wifiRssi (magnitude), deviceStatus (high nibble of byte 0,
	 * default 1 = free); purifier: power (0/1), fan (0-6), timer (0-5), hours.
	 */
	public FakeBeltaRiaDevice set(String reading, double value) {
		readings.put(reading, value);
		return this;
	}

	public FakeBeltaRiaDevice rssi(int rssi) {
		this.rssi = rssi;
		return this;
	}

	private int get(String reading) {
		return (int) Math.round(readings.getOrDefault(reading, 0.0));
	}

	/** The manufacturer-specific payload of block 1 or 2 (company id left out), as putBinary reads it. */
	private byte[] block(int n) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write((readings.containsKey("deviceStatus") ? get("deviceStatus") : 1) << 4 | n);
		if (purifier) {
			int hours = get("hours"), timer = get("timer");
			b.write(0x40);
			u16(b, 0);
			b.write((get("power") & 1) | FAN_BITS[get("fan")]);
			b.write((timer > 0 ? 1 << (timer - 1) : 0) | (hours > 0xFFFF ? 0x20 : 0));
			u16(b, hours);
			u16(b, 0);
		} else if (n == 1) {
			b.write(0);
			u16(b, get("co2"));
			u16(b, get("pm25"));
			u16(b, get("pm10"));
			if (hcho) {
				u16(b, 0);
				u16(b, get("hcho"));
			}
		} else {
			b.write(0);
			u16(b, get("tvoc"));
			u16(b, (int) Math.round((readings.getOrDefault("temperature", 0.0) + 40) * 100));
			b.write(get("tempOffset"));
			b.write(get("humidity"));
			u16(b, get("iaq"));
			if (wifi) {
				u16(b, get("sensorStatus"));
				b.write(get("wifiRssi"));
			}
		}
		return b.toByteArray();
	}

	private static void u16(ByteArrayOutputStream b, int v) {
		b.write(v >> 8);
		b.write(v);
	}

	/** Sends one advertisement (block 1 and block 2 in turn) to every running LE scan. */
	public FakeBeltaRiaDevice advertise() {
		block2 = !block2;
		byte[] payload = block(block2 ? 2 : 1);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		raw.write(2);
		raw.write(0x01);
		raw.write(0x06);
		raw.write(payload.length + 3);
		raw.write(0xFF);
		raw.write(0xFF);
		raw.write(0xFF);
		raw.write(payload, 0, payload.length);
		ScanResult result;
		try {
			result = new ScanResult(device, (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
					.invoke(null, (Object) raw.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
		if (scanner != null) {
			for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
		return this;
	}

	/** Advertises now and then every periodMs on the main looper, until stopAdvertising. */
	public FakeBeltaRiaDevice startAdvertising(long periodMs) {
		period = periodMs;
		handler.removeCallbacks(advertiser);
		handler.post(advertiser);
		return this;
	}

	public FakeBeltaRiaDevice stopAdvertising() {
		handler.removeCallbacks(advertiser);
		return this;
	}

	// ---------------------------------------------------------------- GATT answers

	/** Device Information: 0x2A26 firmware revision and 0x2A24 model; without it the service is left out. */
	public FakeBeltaRiaDevice firmware(String version, String model) {
		firmwareVersion = version;
		modelName = model;
		return this;
	}

	/** Wi-Fi module: MAC (six bytes "0A:1B:..."), 9-character version, status (2 = online), stored profile. */
	public FakeBeltaRiaDevice wifi(String macAddress, String version, int status, String profile) {
		String[] octets = macAddress.split(":");
		for (int i = 0; i < 6; i++) {
			wifiMac[i] = (byte) Integer.parseInt(octets[i], 16);
		}
		wifiVersion = version;
		wifiStatus = status;
		wifiProfile = profile;
		return this;
	}

	/** The Wi-Fi password the module accepts (null: any), answered as connecting, then connected; a refused one as a wrong password. */
	public FakeBeltaRiaDevice wifiPassword(String accepted) {
		acceptedPassword = accepted;
		return this;
	}

	/** Answer to the CO2 calibration command: true ok, false failed, null no answer. */
	public FakeBeltaRiaDevice calibration(Boolean ok) {
		calibrationOk = ok;
		return this;
	}

	/** Progress packets sent after the Wi-Fi OTA request, one an answer delay after the other (-1 = failure). */
	public FakeBeltaRiaDevice wifiOta(int... progress) {
		otaSteps = progress;
		return this;
	}

	/** Status byte for the upgrade verify step; null answers 0 when the CRC32 and length match, else 3. */
	public FakeBeltaRiaDevice upgradeStatus(Integer status) {
		upgradeStatus = status;
		return this;
	}

	/** Leaves the firmware-upgrade service out, as on a device that cannot be upgraded over the air. */
	public FakeBeltaRiaDevice withoutUpgradeService() {
		upgradeService = false;
		return this;
	}

	/** Leaves reads of that characteristic unanswered, as a device that misses a request. */
	public FakeBeltaRiaDevice unanswered(UUID characteristic) {
		unanswered = characteristic;
		return this;
	}

	/** Lets every connection attempt fail, as the stack reports it for a device that does not take the link (GATT_ERROR 133). */
	public FakeBeltaRiaDevice refuseConnection() {
		refusing = true;
		return this;
	}

	/** The 20-byte commands written to the Config characteristic, in order. */
	public List<byte[]> commands() {
		return commands;
	}

	/** The last complete text sent with SSID, PASSWORD, TOKEN or SERVER; null if none. */
	public String received(int opcode) {
		return texts.get(opcode);
	}

	/** The firmware image bytes written to the upgrade data characteristic. */
	public byte[] image() {
		return image.toByteArray();
	}

	public BluetoothGatt gatt() {
		return gatt;
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** The device drops the link. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(mac);
	}

	/** Sends a notification of the characteristic with this value. */
	public void sendNotification(UUID characteristic, byte[] value) {
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
			if (ch != null) {
				ch.setValue(value);
				app.onCharacteristicChanged(gatt, ch);
				return;
			}
		}
	}

	private void connected(BluetoothGatt g) {
		gatt = g;
		app = shadowOf(g).getGattCallback();
		if (refusing) {
			BluetoothGattCallback callback = app;
			handler.post(() -> callback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
			return;
		}
		shadowOf(g).setGattCallback(new Link());
		BluetoothGattService sensor = new BluetoothGattService(SENSOR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		add(g, sensor, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
		add(g, sensor, CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
		if (wifi) {
			add(g, sensor, WIRELESS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
		}
		if (!purifier) {
			shadowOf(g).addDiscoverableService(sensor);
		}
		if (firmwareVersion != null) {
			BluetoothGattService info = new BluetoothGattService(IOTDevice.Device_Service_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			add(g, info, IOTDevice.Device_FirmwareVersion_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(firmwareVersion);
			add(g, info, IOTDevice.Device_ModelName_UUID, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(modelName);
			shadowOf(g).addDiscoverableService(info);
		}
		if (upgradeService) {
			BluetoothGattService upgrade = new BluetoothGattService(IOTDevice.Upgrade_Service_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			add(g, upgrade, IOTDevice.Upgrade_ControlPoint_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
			add(g, upgrade, IOTDevice.Upgrade_Data_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
			shadowOf(g).addDiscoverableService(upgrade);
		}
		handler.post(() -> shadowOf(g).notifyConnection(mac));
	}

	private static BluetoothGattCharacteristic add(BluetoothGatt g, BluetoothGattService service, UUID uuid, int properties, boolean cccd) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (cccd) {
			ch.addDescriptor(new BluetoothGattDescriptor(IOTDevice.Sensor_Descriptor_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
			shadowOf(g).allowCharacteristicNotification(ch);
		}
		service.addCharacteristic(ch);
		return ch;
	}

	/**
	 * Sends the notification an answer delay after the previous one at the earliest: the app reads the
	 * characteristic's value in a posted task, so two notifications at once would see only the last value.
	 */
	private void later(UUID characteristic, byte[] value) {
		lastAnswer = Math.max(SystemClock.uptimeMillis(), lastAnswer) + ANSWER_DELAY;
		handler.postAtTime(() -> sendNotification(characteristic, value), lastAnswer);
	}

	private static byte[] packet(int type, byte[] head) {
		byte[] p = new byte[20];
		System.arraycopy(head, 0, p, 0, Math.min(head.length, 15));
		p[15] = (byte) type;
		return p;
	}

	/** Answers a 20-byte command written to Config. */
	private void command(byte[] v) {
		commands.add(v.clone());
		int op = v[0] & 0xFF;
		if (op == 0x0A && v[10] == 4 && calibrationOk != null) {
			byte[] data = new byte[20];
			data[17] = (byte) (calibrationOk ? 0x0A : 0x0B);
			later(DATA, data);
		} else if (op == 0x62 && v[1] == 1) {
			byte[] info = packet(0x07, wifiMac);
			System.arraycopy(String.format("%-9.9s", wifiVersion).getBytes(StandardCharsets.US_ASCII), 0, info, 6, 9);
			info[16] = (byte) wifiStatus;
			later(WIRELESS, info);
		} else if (op == 0x62 && v[1] == 2) {
			byte[] text = wifiProfile.getBytes(StandardCharsets.US_ASCII);
			int pos = 0, chunk = 0;
			do {
				int n = Math.min(17, text.length - pos);
				byte[] p = packet(0x08, new byte[0]);
				p[0] = (byte) (pos + n >= text.length ? 31 : chunk++);
				p[1] = (byte) n;
				System.arraycopy(text, pos, p, 2, Math.min(13, n));
				System.arraycopy(text, pos + Math.min(13, n), p, 16, n - Math.min(13, n));
				pos += n;
				later(WIRELESS, p);
			} while (pos < text.length);
		} else if (op == 0x52) {
			for (int i = 0; i < otaSteps.length; i++) {
				later(WIRELESS, packet(0x09, new byte[] {(byte) otaSteps[i]}));
			}
		} else if (op == SSID || op == PASSWORD || op == TOKEN || op == SERVER) {
			int total = v[1] & 0xFF;
			StringBuilder sb = parts.computeIfAbsent(op, k -> new StringBuilder());
			sb.append(new String(v, 2, Math.min(18, total - sb.length()), StandardCharsets.US_ASCII));
			if (sb.length() >= total) {
				texts.put(op, parts.remove(op).toString());
				if (op == TOKEN) {
					boolean ok = acceptedPassword == null || acceptedPassword.equals(texts.get(PASSWORD));
					if (ok) {
						wifiProfile = texts.get(SSID);
						wifiStatus = 2;
						later(WIRELESS, packet(0x06, new byte[] {1, 0, 'A', 'T', 'A', 'S', 0}));
					}
					later(WIRELESS, packet(0x06, new byte[] {(byte) (ok ? 2 : 1), 1, 'A', 'T', 'A', 'S', 0}));
				}
			}
		}
	}

	/** Status notification for an upgrade control-point write, or null for none. */
	private Integer upgradeAnswer(byte[] v) {
		switch (v[0]) {
			case IOTDevice.WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD:
				image.reset();
				return 0;
			case IOTDevice.WS_UPGRADE_COMMAND_DOWNLOAD:
				imageLength = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
				return 0;
			case IOTDevice.WS_UPGRADE_COMMAND_VERIFY:
				if (upgradeStatus != null) {
					return upgradeStatus;
				}
				CRC32 crc = new CRC32();
				crc.update(image.toByteArray());
				long sent = (v[1] & 0xFFL) | (v[2] & 0xFFL) << 8 | (v[3] & 0xFFL) << 16 | (v[4] & 0xFFL) << 24;
				return crc.getValue() == sent && image.size() == imageLength ? 0 : 3;
			default:
				return null;
		}
	}

	/** Stands between the shadow GATT and the app's callback and plays the device's part. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			if (ch.getUuid().equals(unanswered)) {
				return;
			}
			app.onCharacteristicRead(g, ch, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			byte[] v = ch.getValue();
			UUID uuid = ch.getUuid();
			if (uuid.equals(IOTDevice.Upgrade_ControlPoint_UUID)) {
				// the status goes out before the write is acknowledged, as the upgrade steps need
				Integer answer = upgradeAnswer(v);
				if (answer != null) {
					sendNotification(uuid, new byte[] {answer.byteValue()});
				}
			} else if (uuid.equals(IOTDevice.Upgrade_Data_UUID)) {
				image.write(v, 0, v.length);
			}
			app.onCharacteristicWrite(g, ch, status);
			if (uuid.equals(CONFIG)) {
				command(v);
			}
		}
	}
}
