/*
 * Wraps one Bluetooth LE peripheral, addressed by MAC, on Android's GATT API. connect opens the
 * link, the system callback walks the discovered services, and initDevice turns on notifications
 * for the sensor data characteristic and queues reads of the firmware version and model name.
 * Every GATT operation goes through one queue: callers append GattCommand entries to
 * gattsCommandQueue, GattQueue issues one at a time on the main-looper handler, and each GATT
 * answer calls commandDone to free currentCommand and repost the runner, with a 30 s timeout
 * freeing a stuck slot. connect must run first, since it stores the context and creates the
 * handler that every posted step needs. GattDeviceUpgrade runs a firmware-upgrade state machine
 * over a control-point and a data characteristic and reports progress through broadcast Intents.
 * Read values are cached in memory and in per-MAC SharedPreferences, and the class also keeps
 * list-item and sensor-view bookkeeping for the UI.
 */
package com.beltaria.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.R;
import com.beltaria.data.ChartProvider;
import com.beltaria.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTDevice {
	/**
	 * Null until setMac runs; connect refuses a null or empty value, and the same string names the
	 * SharedPreferences file and is what the static equals compares.
	 */
	private String mac;
	/**
	 * Filled from the model-name characteristic read in onCharacteristicRead, trimmed, and saved
	 * under the "ModelName" property.
	 */
	private String modelName;
	/**
	 * Filled from the firmware-version characteristic read in onCharacteristicRead, trimmed, and
	 * saved under the "FirmwareVersion" property.
	 */
	private String fwVersion;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		// Trimming and upper-casing keep one spelling per device, so " aa:bb:cc:dd:ee:ff " becomes
		// "AA:BB:CC:DD:EE:FF" and always maps to the same "DEVICE_" preference file; a null
		// argument throws NullPointerException at trim.
		this.mac = mac.trim().toUpperCase();
	}

	public String getModelName() {
		return modelName;
	}

	public String getFWVersion() {
		return fwVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Used both as the logcat tag and as the slf4j logger name; LOG is built from it once at class
	 * load, so reassigning TAG later changes only the logcat tag.
	 */
	public static String TAG = "IOTDevice";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    //Callback for IO
    public interface IOTDeviceCallback {

		//debug callback  
		void displayDebug(String data);

		//device state change
		void onConnectStateChanged(IOTDevice device);
        
		/**
		 * Called with the keys "FirmwareVersion" or "ModelName" and the value just read; the
		 * firmware call is posted to the handler, while the model-name call is made directly on
		 * the GATT callback thread.
		 */
		void statusChange(String type, String result);
	}

	/**
	 * The int values travel as the "UpgradeState" extra of progress broadcasts. A normal upgrade
	 * walks PREPARE, READY_DESCRIPTOR, READY, TRANSFER, VERIFY, VERIFIED, DONE; an abort walks
	 * ABORD, ABORDSEND, DONE.
	 */
	public enum FirmwareUpgradeState {
		CHECKVERSION(-2),
		DOWNLOD_FIRMWARE(-1),
		PREPARE(0),
		READY_DESCRIPTOR(1),
		READY(2),
		DOWNLOAD(3),
		TRANSFER(4),
		VERIFY(5),
		VERIFIED(6),
		DONE(7),
		ABORD(8),
		ABORDSEND(9);
		private final int value;

		private FirmwareUpgradeState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * Read only in the ABORDSEND step: TIMEOUT or LOST_CONNECTION turn the reported result into
	 * LOST_CONNECTION, anything else (including null) reports USER_ABORD.
	 */
	public enum FirmwareAbordCause {
		USER(0),
		TIMEOUT(1),
		LOST_CONNECTION(2);
		private final int value;

		private FirmwareAbordCause(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * Writes each message twice, to logcat at info level and to the slf4j logger.
	 */
	protected static void showLog(String msg) {
        Log.i(IOTDevice.TAG, msg);
		LOG.info(msg);
	}

	/**
	 * Builds a log label by testing the bits in the order written and appending each matching
	 * constant name followed by a comma; zero gives an empty string. Only the service-discovery
	 * logging calls it.
	 */
	private static String gattProperty2String(int property) {
		String desc = "";

		if ((property & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
			desc += "PERMISSION_READ,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
			desc += "PERMISSION_READ_ENCRYPTED,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
			desc += "PERMISSION_READ_ENCRYPTED_MITM,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
			desc += "PERMISSION_WRITE,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
			desc += "PERMISSION_WRITE_ENCRYPTED,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
			desc += "PERMISSION_WRITE_ENCRYPTED_MITM,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
			desc += "PERMISSION_WRITE_SIGNED,";
		}
		if ((property & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
			desc += "PERMISSION_WRITE_SIGNED_MITM,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
			desc += "PROPERTY_BROADCAST,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
			desc += "PROPERTY_EXTENDED_PROPS,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			desc += "PROPERTY_INDICATE,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			desc += "PROPERTY_NOTIFY,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
			desc += "PROPERTY_READ,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
			desc += "PROPERTY_SIGNED_WRITE,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
			desc += "PROPERTY_WRITE,";
		}
		if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			desc += "PROPERTY_WRITE_NO_RESPONSE,";
		}
		return desc;
	}

	/**
	 * Same scheme as gattProperty2String but limited to the eight descriptor permission flags;
	 * used only to log descriptors during discovery.
	 */
	private static String gattPermission2String(int permission) {
		String desc = "";

		if ((permission & BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
			desc += "PERMISSION_READ,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
			desc += "PERMISSION_READ_ENCRYPTED,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
			desc += "PERMISSION_READ_ENCRYPTED_MITM,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
			desc += "PERMISSION_WRITE,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
			desc += "PERMISSION_WRITE_ENCRYPTED,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
			desc += "PERMISSION_WRITE_ENCRYPTED_MITM,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
			desc += "PERMISSION_WRITE_SIGNED,";
		}
		if ((permission & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
			desc += "PERMISSION_WRITE_SIGNED_MITM,";
		}
		return desc;
	}

	/**
	 * Holds the latest packet per slot, where the slot is the low four bits of the packet's first
	 * byte, so there are at most 16 entries and a newer packet replaces an older one in the same
	 * slot.
	 */
	private Map<Integer, byte[]> mapBinary = new HashMap();

	public Map<Integer, byte[]> getMapBinary() {
		return mapBinary;
	}

	/**
	 * The key comes from binary[0] & 0x0f, so a first byte of 0x23 lands in slot 3; an empty array
	 * throws ArrayIndexOutOfBoundsException. The array itself is stored, not a copy, and the
	 * result is always true.
	 */
	public boolean putBinary(Context c, byte[] binary) {
		mapBinary.put(binary[0] & 0x0f, binary);
		return true;
    }

	/**
	 * Plain flag changed only through setDataReady; nothing in the connection flow sets it.
	 */
	private boolean dataReady = false;

	public boolean isDataReady() {
		return dataReady;
	}

	public void setDataReady(boolean in) {
		dataReady = in;
	}

	/**
	 * The constructor starts it at -200 until setRSSI stores a reading.
	 */
	public int rssi;

	public int getRSSI() {
		return rssi;
	}

	public void setRSSI(int in) {
		rssi = in;
	}

	/**
	 * Set by connect or setContext; saveProperties, getProperty and every upgrade broadcast read
	 * it.
	 */
	protected Context context;
    /**
     * Built once in the constructor and handed to every connectGatt call, so all links of this
     * object report to the same callback.
     */
    private BluetoothGattCallback gattCallback;
    /**
     * Created on the main looper in each connect; before the first connect it is null, so
     * commandDone, initDone, executeCommand and disconnectWithError must not be called before
     * then.
     */
    protected Handler handler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice remoteDevice;
    /**
     * Holds BluetoothProfile STATE_* values; CONNECTING covers both link setup and the init queue,
     * and only initDone moves it to CONNECTED.
     */
    private int currentConnectionStatus;
    /**
     * Owner notified about state changes, debug text and read values; every call site checks it
     * for null.
     */
    IOTDeviceCallback callback = null;

    /**
     * Return codes of connect: RET_OK also covers a connection already in progress,
     * RET_ALREADY_CONNECTED means the system already reports a GATT link to this MAC.
     */
    public static int RET_OK = 0;
    public static int RET_ALREADY_CONNECTED = 1;
    public static int RET_NO_ADAPTOR = 2;
    public static int RET_INVALID_PARAM = -1;

    
    /**
     * Sets the no-link defaults and builds the GATT callback; no Bluetooth work starts until
     * connect.
     */
    public IOTDevice() {
		mac = null ;
		rssi = -200;
		isClosed = false;
		gattsCommandQueue = new ArrayList();
        currentCommand = null;
        deviceGatt = null;
        gattCallbackTrans = null;
        callback = null;
        currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTED;
        
        // The system calls these methods on its own binder thread, so owner notifications and
        // service discovery are posted to the handler, while queue bookkeeping is done in place.
        gattCallback = new BluetoothGattCallback() {
    		@Override
    		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A success-status connect after disconnect set isClosed is not wanted: the gatt
                // is stored only so disconnect can close it, and nothing else happens.
                if (status == 0 && newState == BluetoothProfile.STATE_CONNECTED) {
					if (isClosed) {
						deviceGatt = gatt;
						showLog(mac + "isClosed true");
						disconnect();
						return;
					}
				}
				try {
					// Every state change resets the sensor state byte to 0.
					deviceState = 0;
					BluetoothDevice device = gatt.getDevice();
					if (device != null) {
						Log.i(TAG, String.format("onConnectionStateChange: %s -- status:%d,newState:%d",
								device.getAddress(), Integer.valueOf(status), Integer.valueOf(newState)));
					}
					// Any state change drops queued commands, the in-flight slot and cached
					// properties, so nothing meant for an earlier link is sent on this one.
					clearCommand();

                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {

                        if (deviceGatt != null && deviceGatt != gatt) {
                            disconnect();
                        }
                        // Stays CONNECTING through discovery and the init reads; initDone sets
                        // CONNECTED once the INIT_DONE marker comes out of the queue.
                        currentConnectionStatus = BluetoothProfile.STATE_CONNECTING;
                        deviceGatt = gatt;
                        // Long.MIN_VALUE marks the code as not yet received on this link.
                        sensitivityCode = Long.MIN_VALUE;
						// Discovery is started from the handler after the owner hears of the new
						// state; exceptions from either call are swallowed.
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (callback != null) {
                                        callback.onConnectStateChanged(IOTDevice.this);
                                    }
                                    deviceGatt.discoverServices();
                                } catch (Exception e) {
                                    // Ignore some exception
                                }
                            }
                        });
                        // Any upgrade object from a previous link is dropped, so startUpgrade can
                        // begin a fresh one.
                        gattDeviceUpgrade = null;
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// Marks the link down first so disconnect's posted step sees no status
						// change from this value and the explicit post below is what tells the
						// owner.
						currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTED;
						// The gatt is stored first, as above, so that a failed attempt is closed too.
						deviceGatt = gatt;
                        disconnect();
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (callback != null) {
                                        callback.onConnectStateChanged(IOTDevice.this);
                                    }
                                } catch (Exception e) {
                                    // Ignore some exception
                                }
                            }
                        });
                        gattDeviceUpgrade = null;
                    } else {
						// Covers connect results with a failure status and intermediate states:
						// the gatt is stored and then closed through disconnect.
						deviceGatt = gatt;
						disconnect();
					}
                } catch (Exception e) {
                    // Exceptions here are logged and dropped; the link state stays whatever was
                    // set before the throw.
                    Log.i(TAG, String.format("onConnectionStateChange exception--%s.", e.toString()));
                    return;
                }
			}

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                try {
                    BluetoothDevice device = gatt.getDevice();
					if (device != null) {
						Log.i(TAG, String.format("onServicesDiscovered: %s -- status:%d",
								device.getAddress(), Integer.valueOf(status)));
					}
					// On success the whole service, characteristic and descriptor tree is written
					// to the log before init starts.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						List<BluetoothGattService> services = gatt.getServices();
                        int serviceCount = services.size();

                        for (int i = 0; i < serviceCount; i++) {
                            BluetoothGattService service = services.get(i);
                            showLog(String.format("BluetoothGattService:%s(%d)", service.getUuid().toString(), service.getType()));
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            int characteristicCount = characteristics.size();
                            for (int j = 0; j < characteristicCount; j++) {
                                BluetoothGattCharacteristic characteristic = characteristics.get(j);
                                int property = characteristic.getProperties();
                                showLog(String.format("GattCharacteristic:%s(%s)", characteristic.getUuid().toString(), gattProperty2String(property)));
                                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                                int descriptorCount = descriptors.size();
                                for (int k = 0; k < descriptorCount; k++) {
                                    BluetoothGattDescriptor descriptor = descriptors.get(k);
                                    int permission = descriptor.getPermissions();
                                    showLog(String.format("BluetoothGattDescriptor:%s(%s)", descriptor.getUuid().toString(), gattPermission2String(permission)));
                                }
                            }
                        }

                        // initDevice runs on the handler 300 ms after discovery, not on the binder
                        // thread; an exception from it is swallowed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initDevice();
                                } catch (Exception e) {
                                    // Ignore some exception
								}
							}
                        }, 300);
                    }
                    else {
						// On a failed discovery, disconnect captures DISCONNECTING and its posted
						// step notifies on reaching DISCONNECTED, and the post below notifies
						// again, so the owner is told twice.
						currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTING;
                        disconnect();
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (callback != null) {
                                        callback.onConnectStateChanged(IOTDevice.this);
                                    }
                                } catch (Exception e) {
                                    // Ignore some exception
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.i(TAG, String.format("onServicesDiscovered exception--%s.", e.toString()));
                    return;
                }
			}

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                // Device-information values are told apart by comparing UUID strings ignoring
                // case; the manufacturer name is only logged.
                if (status == BluetoothGatt.GATT_SUCCESS) {
					showLog("onCharacteristicRead:" + characteristic.getUuid().toString());
					if (characteristic.getUuid().toString().equalsIgnoreCase(Device_Manufacturer_UUID.toString())) {
						showLog("manufacturer:" + characteristic.getStringValue(0));
					} else if (characteristic.getUuid().toString().equalsIgnoreCase(Device_FirmwareVersion_UUID.toString())) {
						fwVersion = characteristic.getStringValue(0);
						if (fwVersion != null)
							fwVersion = fwVersion.trim();
						showLog("version:" + fwVersion);
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
									callback.statusChange("FirmwareVersion", fwVersion);
							}
                        });

						// Persists the value and caches it in deviceProperties; with an unchanged
						// value only the in-memory map is written.
						saveProperties("FirmwareVersion", fwVersion);
					} else if (characteristic.getUuid().toString().equalsIgnoreCase(Device_ModelName_UUID.toString())) {
						modelName = characteristic.getStringValue(0);
						if (modelName != null)
							modelName = modelName.trim();
						showLog("model name:" + modelName);
						if (callback != null)
							callback.statusChange("ModelName", modelName);
						saveProperties("ModelName", modelName);
					}
                } else {
                    showLog(String.format("onCharacteristicRead read failed--%d", status));
				}
				// Registered listeners get each read on the handler thread, and the status handed
				// on is always GATT_SUCCESS, whatever this read returned.
				if (gattCallbackTrans != null) {
					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gattCallbackTrans != null) {
								for (BluetoothGattCallback callback : gattCallbackTrans) {
									callback.onCharacteristicRead(gatt, characteristic,
											BluetoothGatt.GATT_SUCCESS);
								}
                            }
                        }
                    });
                }

                // Called on success and failure alike, so a failed read still frees the slot and
                // lets the queue move on.
                commandDone(characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    showLog("onCharacteristicWrite:" + characteristic.getUuid().toString());
                } else {
                    showLog(String.format("onCharacteristicWrite failed--%d", status));
                }

                // A finished write to the upgrade data characteristic is what drives the transfer:
                // processUpgrade runs the next step, which in TRANSFER posts the sender of the
                // next 20-byte chunk.
                if (characteristic.getUuid().toString().equalsIgnoreCase(Upgrade_Data_UUID.toString()) == true) {
                    showLog("BluetoothGattCallback: onCharacteristicWrite." + Utils.byte2String(characteristic.getValue()));
                    if (gattDeviceUpgrade != null) {
                        gattDeviceUpgrade.processUpgrade(gatt);
                    }
                }
                // Frees the slot for this write whatever its status and reposts the queue runner.
                commandDone(characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                showLog("BluetoothGattCallback:onCharacteristicChanged.");
                showLog(String.format("GattCharacteristic:%s, %s, %s",
						gatt.getDevice().getAddress(),
						characteristic.getService().getUuid().toString(),
						characteristic.getUuid().toString()));

                // Notifications from the upgrade control point are the device's answers to upgrade
                // commands; processUpgrade stores the value as the response and advances the state
                // machine.
                if (characteristic.getUuid().toString().equalsIgnoreCase(Upgrade_ControlPoint_UUID.toString())) {
                    if (gattDeviceUpgrade != null) {
                        gattDeviceUpgrade.processUpgrade(characteristic);
                    }
				}
				// Listeners receive notifications through onCharacteristicRead with GATT_SUCCESS,
				// not through onCharacteristicChanged. Notifications do not call commandDone,
				// since they answer no queued command.
				if (gattCallbackTrans != null) {
					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gattCallbackTrans != null) {
								for (BluetoothGattCallback callback : gattCallbackTrans) {
									callback.onCharacteristicRead(gatt, characteristic,
											BluetoothGatt.GATT_SUCCESS);
								}
                            }
                        }
                    });
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    showLog("onDescriptorRead:" + descriptor.getUuid().toString());
                } else {
                    showLog(String.format("onDescriptorRead read failed--%d", status));
                }
                // Frees the slot and reposts the runner whatever the read status.
                commandDone(descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                showLog("BluetoothGattCallback: onDescriptorWrite." + descriptor.getUuid().toString() + "," + characteristic.getUuid().toString() + ":" + String.valueOf(status));
                // Completing the control point's notification-descriptor write moves the upgrade
                // from READY_DESCRIPTOR on, which sends the prepare-download opcode.
                if (characteristic != null && characteristic.getUuid().toString().equalsIgnoreCase(Upgrade_ControlPoint_UUID.toString())) {
                    if (gattDeviceUpgrade != null) {
                        gattDeviceUpgrade.processUpgrade(gatt);
                    }
                }
                // Frees the slot for this descriptor write and reposts the runner.
                commandDone(descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            }
        };    		
	}	
	
    public String getDefaultDeviceName(Context context) {
        return "";
    }
    
    /**
     * Order matters: the MAC is checked, then the in-progress case, then context, adapter and
     * device lookup, a system-level link check, closing any old gatt, and finally connectGatt. The
     * result of the attempt arrives later in gattCallback.onConnectionStateChange.
     */
    public int connect(Context context, IOTDeviceCallback callback) {
    	Log.d(TAG, "IotDevice.connect");
		this.context = context;
		this.callback = callback;
		if (mac == null || mac.length() == 0) {
			return RET_INVALID_PARAM;
		}
		// When already connected, the owner is told again, but execution falls through and
		// reconnects unless the system reports the GATT link.
		if (currentConnectionStatus == BluetoothProfile.STATE_CONNECTED && callback != null) {
			callback.onConnectStateChanged(this);
		}
		// An attempt already in progress is not restarted; the owner is told again and RET_OK is
		// returned.
		if (currentConnectionStatus == BluetoothProfile.STATE_CONNECTING) {
			if (callback != null) {
				callback.onConnectStateChanged(this);
			}
			return RET_OK;
		}
		if (context == null) {
			return RET_INVALID_PARAM;
		}
		// A new handler per connect, always on the main looper, so runnables posted through an
		// older handler still run on the same thread.
		handler = new Handler(context.getMainLooper());
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter == null) {
			return RET_NO_ADAPTOR;
		}
		// An invalid address is reported as an invalid parameter
		try {
			remoteDevice = mBluetoothAdapter.getRemoteDevice(mac);
		} catch (Exception e) {
			return RET_INVALID_PARAM;
		}

		if (remoteDevice == null) {
			return RET_NO_ADAPTOR;
		}

		// When the system already holds a GATT link to this device, no state is changed and
		// RET_ALREADY_CONNECTED is returned.
		if (mBluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			return RET_ALREADY_CONNECTED;
		}

		// Any earlier gatt is closed before a new one is opened.
		if (deviceGatt != null) {
			disconnect();
		}

		currentConnectionStatus = BluetoothProfile.STATE_CONNECTING;
		// autoConnect false makes this a direct connection attempt.
		remoteDevice.connectGatt(context, false, gattCallback);       
		// Cleared after connectGatt so that a later success callback is treated as wanted.
		isClosed = false;
		if (callback != null) {
			callback.onConnectStateChanged(this);
		}
		return RET_OK;
    }
    
    public int getConnectionState() {
    	return currentConnectionStatus;
    }

    /**
     * Opens the "DEVICE_" + mac preference file lazily and needs a non-null context. The file is
     * written only when the stored value differs ignoring case: stored "v1.2" and new "V1.2" skips
     * the write, yet the map holds "V1.2". A null value gives putString null, which removes the
     * key.
     */
    protected void saveProperties(String key, String value) {
        if (devicePreferences == null) {
            devicePreferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        }
        if (devicePreferences != null && devicePreferences.getString(key, "").equalsIgnoreCase(value) == false) {
            SharedPreferences.Editor preferenceEditor = devicePreferences.edit();
            preferenceEditor.putString(key, value);
            preferenceEditor.apply();
		}

		deviceProperties.put(key, value);
    }

	/**
	 * Hands out the live map, so callers see later updates and clearCommand's clearing.
	 */
	public Map<String, String> getProperties() {
		return deviceProperties;
	}

	/**
	 * Memory first, then preferences: a key found only in preferences is copied into the map and
	 * returned; a key found in neither gives "" and is not cached.
	 */
	public String getProperty(String key) {
		if (deviceProperties.containsKey(key)) {
			return deviceProperties.get(key);
		}

		if (devicePreferences == null) {
            devicePreferences = context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
        }
        if (devicePreferences.contains(key) == false) {
            return "";
        }
		deviceProperties.put(key, devicePreferences.getString(key, ""));
		return deviceProperties.get(key);

	}

	/**
	 * With a handler the close runs later on the handler thread; the status captured now decides
	 * whether the owner is told. Called while CONNECTED, the step moves to DISCONNECTED and
	 * notifies; called while already DISCONNECTED, it stays silent. Before any connect it closes
	 * inline without notifying.
	 */
	public void disconnect() {
        final int finalStatus = currentConnectionStatus;
		isClosed = true;
        if (handler != null) {
            
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTED;
                    if (deviceGatt != null) {
						// disconnect and close are guarded separately so a throw from one still
						// lets the other run; nulling deviceGatt stops GattQueue and the read and
						// write helpers.
						try {
							deviceGatt.disconnect();
						} catch (Exception e) {
						}
						try {							 
							deviceGatt.close();
						} catch (Exception e) {
						}
                        deviceGatt = null;
                    }
                    
                    if (callback != null && finalStatus != currentConnectionStatus) {
                        callback.onConnectStateChanged(IOTDevice.this);
                    }
                }
            });
        } else {
            currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTED;
            if (deviceGatt != null) {
				try {
					deviceGatt.disconnect();
				} catch (Exception e) {
				}
				try {
					deviceGatt.close();
				} catch (Exception e) {
				}

				deviceGatt = null;
            }
        }
    }
    
    
    /**
     * Looks up a method named refresh on the gatt object by reflection and returns its boolean
     * result; any failure of lookup or call is logged and gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
    	try {
    		Method refresh = gatt.getClass().getMethod("refresh");
    		if (refresh != null) {
    			return ((Boolean) refresh.invoke(gatt)).booleanValue();
    		}
    	}
    	catch (Exception e) {
    		Log.e(IOTDevice.TAG, "An exception occured while refreshing device");
    	}
    	return false;
    }
	
    /**
     * Posts disconnect, then the error text to displayDebug, then a state notification, in that
     * order on the handler.
     */
    protected void disconnectWithError(final String error) {
    	handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                	disconnect();
                	if (callback != null) {
                		callback.displayDebug(error);
                	}
                	if (callback != null) {
                		callback.onConnectStateChanged(IOTDevice.this);
                	}
                } catch (Exception e) {
                    // Ignore some exception
                }
            }
        });
    }

    /**
     * These three are instance fields and not final, so initDevice and writeDeviceCommand use
     * whatever values the object holds; a null service UUID skips the initDevice checks.
     */
    protected UUID Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
    protected UUID Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
    protected UUID Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
    /**
     * Device Information service and its characteristics, written as 16-bit ids in the Bluetooth
     * base UUID.
     */
    public static final UUID Device_Service_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID Device_Manufacturer_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID Device_ModelName_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID Device_FirmwareVersion_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
	public static final UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * turns on notifications for both the sensor data and the upgrade control point.
     */
    public static final UUID Sensor_Descriptor_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID Upgrade_Service_UUID = UUID.fromString("9E5D1E47-5C13-43A0-8635-82AD38A1386F");
    public static final UUID Upgrade_ControlPoint_UUID = UUID.fromString("E3DD50BF-F7A7-4E99-838E-570A086C666B");
    public static final UUID Upgrade_Data_UUID = UUID.fromString("92E86C7A-D961-4091-B74F-2409E72EFE36");

	public static final int ADAPTOR_SCAN_TIMEOUT = 3000;
	public static final int ADAPTOR_RESCAN_TIMEOUT = 1000;
	/**
	 * Sixty seconds in milliseconds; isBLEEnable treats a last tick older than this as stale.
	 */
	public static final int BLE_DATA_OVERDUE = 60 * 1000;

	/**
	 * READ, WRITE and WRITE_DESCRIPTOR are sent to the device; INIT_DONE is a local marker that
	 * triggers initDone; GattQueue has no branch for COMMAND_DONE, so such an entry is removed and
	 * skipped.
	 */
	public enum GattCommandState {
        READ,
        WRITE,
        WRITE_DESCRIPTOR,
        INIT_DONE,
        COMMAND_DONE
    }

	/**
	 * commandDone reposts the queue runner after this delay.
	 */
	private static final long DELAY_GATT_COMMAND = 0;

	/**
	 * Wait of 30 s for a GATT answer before the command is given up and the queue runner is
	 * posted again.
	 */
	private static long FORGIVE_DELAY_TIME = 30000;

	/**
	 * characteristic holds a BluetoothGattCharacteristic for READ and WRITE and a
	 * BluetoothGattDescriptor for WRITE_DESCRIPTOR. handler and runnable are filled only when the
	 * command is issued and let commandDone cancel its timeout.
	 */
	protected static class GattCommand {
        GattCommandState command;
        Object characteristic;
        byte[] data;
        String action;
        Handler handler;
        Runnable runnable;
        GattCommand (GattCommandState command, Object characteristic) {
            this.command = command;
            this.characteristic = characteristic;
            action = "";
        }
        GattCommand (GattCommandState command, Object characteristic, byte[] data) {
            this.command = command;
            this.characteristic = characteristic;
            action = "";
            this.data = data;
        }

		GattCommand (GattCommandState command, Object characteristic, String action) {
            this.command = command;
            this.characteristic = characteristic;
            this.action = action;
        }
        GattCommand (GattCommandState command, Object characteristic, byte[] data, String action) {
            this.command = command;
            this.characteristic = characteristic;
            this.action = action;
            this.data = data;
        }
    }
    
    /**
     * Opcodes sent as the first byte of control-point writes; the upgrade steps send
     * PREPARE_DOWNLOAD, DOWNLOAD, VERIFY and ABORT.
     */
    public static final byte WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD = 0x01;
    public static final byte WS_UPGRADE_COMMAND_DOWNLOAD = 0x02;
    public static final byte WS_UPGRADE_COMMAND_VERIFY = 0x03;
    public static final byte WS_UPGRADE_COMMAND_FINISH = 0x04;
    public static final byte WS_UPGRADE_COMMAND_GET_STATUS = 0x05;
    public static final byte WS_UPGRADE_COMMAND_CLEAR_STATUS = 0x06;
    public static final byte WS_UPGRADE_COMMAND_ABORT = 0x07;

    /**
     * Status codes read from the first byte of a control-point notification; OK and MORE_DATA let
     * the upgrade go on, any other ends it.
     */
    public static final byte WS_UPGRADE_STATUS_OK = 0x00;
    public static final byte WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND = 0x01;
    public static final byte WS_UPGRADE_STATUS_ILLEGAL_STATE = 0x02;
    public static final byte WS_UPGRADE_STATUS_VERIFICATION_FAILED = 0x03;
    public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE = 0x05;
    public static final byte WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE = 0x06;
    public static final byte WS_UPGRADE_STATUS_MORE_DATA = 0x07;
    public static final byte WS_UPGRADE_STATUS_INVALID_VERSION = 0x08;

	/**
	 * Current link, or null; disconnect nulls it, and GattQueue, the read helpers and the write
	 * helpers do nothing while it is null.
	 */
	protected BluetoothGatt deviceGatt = null;
	/**
	 * When false, initDevice skips the sensor service checks and the notification setup and goes
	 * straight to the reads.
	 */
	protected boolean checkSericeUUID = true;
	
	/**
	 * Set by disconnect and cleared after connectGatt; while true, a late successful connect is
	 * closed at once.
	 */
	public boolean isClosed = false;
	/**
	 * FIFO: GattQueue always takes index 0 next.
	 */
	public List<GattCommand> gattsCommandQueue = new ArrayList<GattCommand>();
    /**
     * The one in-flight command; while non-null the runner issues nothing.
     */
    public GattCommand currentCommand = null;
    /**
     * Created on first registration; null means no listeners receive reads or notifications.
     */
    protected ArrayList<BluetoothGattCallback> gattCallbackTrans = null;
    
    /**
     * Queues, in order, the notification-descriptor write, the firmware read, the model read and
     * an INIT_DONE marker, then starts the runner. The marker is taken only once the slot is free
     * again, so initDone fires after the earlier commands finished or timed out. Returns false
     * when the sensor service, data characteristic or descriptor is missing.
     */
    protected boolean initDevice() {
		if (checkSericeUUID != false && Sensor_Service_UUID != null) {
			BluetoothGattService serviceSensor = deviceGatt.getService(Sensor_Service_UUID);
			// The service lookup fails: an error disconnect is posted, the status moves to
			// DISCONNECTING at once, and refreshDeviceCache is called on the gatt.
			if (serviceSensor == null) {
				showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID");
                disconnectWithError("BluetoothGattCallback:onServicesDiscovered, Cannot find service UUID");
                currentConnectionStatus = BluetoothProfile.STATE_DISCONNECTING;
                refreshDeviceCache(deviceGatt);
                return false;
			}

			if (Sensor_Data_UUID != null) {
				BluetoothGattCharacteristic characteristicNoti = serviceSensor.getCharacteristic(Sensor_Data_UUID);
				if (characteristicNoti == null) {
					showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
                    disconnectWithError("BluetoothGattCallback:onServicesDiscovered, Cannot find data UUID(Not plan air sensor)");
                    return false;
				}

				BluetoothGattDescriptor descriptor = characteristicNoti.getDescriptor(Sensor_Descriptor_UUID);
				// A missing descriptor returns false without disconnecting, so the device stays
				// CONNECTING and none of the reads are queued.
				if (descriptor == null) {
					showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
					return false;
				}

				// A failed local notification switch is only logged; the descriptor write still
				// goes out.
				if (deviceGatt.setCharacteristicNotification(characteristicNoti, true) == false) {
					showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
				}
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				writeDescriptor(descriptor);
			}
		}

		readFirmwareVersion();
        readModelName();
		gattsCommandQueue.add(new GattCommand(GattCommandState.INIT_DONE, null, ""));
        handler.post((new GattQueue(this, handler)));
        return true;
    }
	
	/**
	 * Runner posted to the handler; it holds the device and the handler so each step can post
	 * further runners and timeouts on the same thread.
	 */
	static class GattQueue implements Runnable {
		IOTDevice device;
        Handler handler;

		GattQueue(IOTDevice device, Handler handler) {
			this.device = device;
            this.handler = handler;
		}

        @Override
        public void run() {            
            // Without a device, a queue or a live link the runner returns and leaves the queue as
            // it is.
            if (device == null) {
                return;
            }
            if (device.gattsCommandQueue == null) {
                return;
            }
            if (device.deviceGatt == null) {
                return;
            }

            boolean success = false;
            try {
                // Pops from the head while the slot is free; an INIT_DONE marker is handled in
                // place and the loop goes on, so it fires right after the command before it has
                // finished.
                while (device.gattsCommandQueue.size() > 0 && device.currentCommand == null) {
                    boolean issued = false;
                    device.currentCommand = device.gattsCommandQueue.get(0);
            		device.gattsCommandQueue.remove(device.currentCommand);
            		showLog("device.currentCommand.command:" + device.currentCommand.command + "," + device.currentCommand.action);
            		if (device.currentCommand.command == GattCommandState.INIT_DONE) {
            			device.initDone();
            			device.currentCommand = null;
            			continue;
                    }
                    
                    if (device.currentCommand == null) {                        
                        issued = false;
                    } else if (device.currentCommand.characteristic == null) {                        
                        return;
                    } else if (device.currentCommand.command == GattCommandState.WRITE) {
                        showLog("GattQueue: WRITE ... " + ((BluetoothGattCharacteristic) device.currentCommand.characteristic).getUuid().toString() + "," + device.currentCommand.action);
                        if (device.currentCommand.data == null) {
                            showLog("GattQueue: WRITE ... DATA EMPTY");
                            return;
                        }
                        showLog("GattQueue: WRITE ... " + Utils.byte2String(device.currentCommand.data));
                        ((BluetoothGattCharacteristic) device.currentCommand.characteristic).setValue(device.currentCommand.data);
                        success = device.deviceGatt.writeCharacteristic((BluetoothGattCharacteristic) device.currentCommand.characteristic);
                        issued = true;
                    } else if (device.currentCommand.command == GattCommandState.READ) {
                        showLog("GattQueue: READ  ... " + ((BluetoothGattCharacteristic) device.currentCommand.characteristic).getUuid().toString());
                        success = device.deviceGatt.readCharacteristic((BluetoothGattCharacteristic) device.currentCommand.characteristic);
                        issued = true;
                    } else if (device.currentCommand.command == GattCommandState.WRITE_DESCRIPTOR) {
                        showLog("GattQueue: WriteDescriptor ... " + ((BluetoothGattDescriptor) device.currentCommand.characteristic).getUuid().toString());
                        success = device.deviceGatt.writeDescriptor((BluetoothGattDescriptor) device.currentCommand.characteristic);
                        issued = true;
                    } else if (device.currentCommand.command == GattCommandState.WRITE_DESCRIPTOR) {
                        showLog("GattQueue: WriteDescriptor ... " + ((BluetoothGattDescriptor) device.currentCommand.characteristic).getUuid().toString());
                        success = device.deviceGatt.writeDescriptor((BluetoothGattDescriptor) device.currentCommand.characteristic);
                        issued = true;
                    }
                    
                    // After one GATT operation is issued the runner returns; the next command
                    // waits for commandDone or the timeout below.
                    if (issued) {
                        GattCommand command = device.currentCommand;
                        if (handler != null && command != null) {
                            // Give the command up and re-run the queue if it gets no answer in time
                            command.runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Identity check: a timeout for an old command does nothing to
                                    // a newer one that already took the slot, and then only
                                    // reposts the runner.
                                    if (device.currentCommand == command) {
                                        device.currentCommand = null;
                                    }
                                    handler.post(new GattQueue(device, handler));
								}
                            };

                            command.handler = handler;

							// FORGIVE_DELAY_TIME is 30000 ms; commandDone removes this runnable
							// when the matching answer comes first.
							handler.postDelayed(command.runnable, FORGIVE_DELAY_TIME);
						}

						// When the stack refuses to start the operation the link is closed.
						if (!success) {
							device.disconnect();
                        }
                        return;
                    }
                    // Reached only for entries that issued nothing, such as COMMAND_DONE; the slot
                    // is freed and the loop moves on.
                    device.currentCommand = null;
                }	
			} catch (Exception e) {
				// Exceptions from a step, such as a cast failure when the target type does not
				// match the command, are logged and end this run.
				showLog("GattQueue run Exception:" + e.toString());
			}
        }
    }

    /**
     * Builds a Date from tick; with the default -1 it is one millisecond before the epoch.
     */
    public Date getDataDate() {
        Date date = new Date();
        date.setTime(tick);
        return date;
     }
	 
	/**
	 * Two nulls are equal, one null is not; otherwise the MACs are compared ignoring case, and a
	 * device whose mac is null throws NullPointerException.
	 */
	static public boolean equals(IOTDevice first, IOTDevice second) {
		if (first == null && second == null)
			return true;
		if (first == null || second == null)
			return false;
		return first.mac.equalsIgnoreCase(second.mac) ? true : false;
	}

	/**
	 * Only enqueues the read; the caller or a later commandDone has to run the queue, as
	 * initDevice does by posting GattQueue.
	 */
	public void readFirmwareVersion() {
		showLog("readFirmwareVersion");
		if (deviceGatt == null) {
            showLog("readFirmwareVersion: No bluetoothGatt");
            return;
		}

		BluetoothGattService serviceDevice = deviceGatt.getService(Device_Service_UUID);
		if (serviceDevice == null) {
            showLog("readFirmwareVersion: No service");
            return;
		}
		BluetoothGattCharacteristic characteristicDevice = serviceDevice.getCharacteristic(Device_FirmwareVersion_UUID);
		if (characteristicDevice == null) {
            showLog("readFirmwareVersion: No characteristic");
            return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristicDevice, null, "readFirmwareVersion"));
	}
	
	/**
	 * Enqueues only; the manufacturer name that comes back is logged in onCharacteristicRead and
	 * not stored.
	 */
	public void readManufacturer() {
		showLog("readManufacturer");
		if (deviceGatt == null) {
            showLog("readManufacturer: No bluetoothGatt");
            return;
		}

		BluetoothGattService serviceDevice = deviceGatt.getService(Device_Service_UUID);
		if (serviceDevice == null) {
            showLog("readManufacturer: No service");
            return;
		}
		BluetoothGattCharacteristic characteristicDevice = serviceDevice.getCharacteristic(Device_Manufacturer_UUID);
		if (characteristicDevice == null) {
            showLog("readManufacturer: No characteristic");
            return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristicDevice, null, "readManufacturer"));
	}
	
	/**
	 * Enqueues only; the answer sets modelName and the "ModelName" property.
	 */
	public void readModelName() {
		showLog("readModelName");
		if (deviceGatt == null) {
            showLog("readModelName: No bluetoothGatt");
            return;
		}

		BluetoothGattService serviceDevice = deviceGatt.getService(Device_Service_UUID);
		if (serviceDevice == null) {
            showLog("readModelName: No service");
            return;
		}
		BluetoothGattCharacteristic characteristicDevice = serviceDevice.getCharacteristic(Device_ModelName_UUID);
		if (characteristicDevice == null) {
            showLog("readModelName: No characteristic");
            return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristicDevice, null, "readModelName"));
	}
	
	/**
	 * Sends b.array(), the whole backing array regardless of position and limit: a 4-byte buffer
	 * with 2 bytes put still sends 4. The buffer needs an accessible array, and action labels the
	 * command in queue logs.
	 */
	public void writeDeviceCommand(ByteBuffer b, String action) {
		showLog("writeDeviceCommand: " + b);
		if (b == null) {
            showLog("writeDeviceCommand:No byteBuffer");
            return;
		}
		if (deviceGatt == null) {
            showLog("writeDeviceCommand:No bluetoothGatt");
            return;
		}

		BluetoothGattService serviceSensor = deviceGatt.getService(Sensor_Service_UUID);
		if (serviceSensor == null) {
            showLog("writeDeviceCommand:No service");
            return;
		}
		BluetoothGattCharacteristic characteristicSensor = serviceSensor.getCharacteristic(Sensor_Config_UUID);
		if (characteristicSensor == null) {
            showLog("writeDeviceCommand:No characteristic");
            return;
		}

		gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, characteristicSensor, b.array(), action));
    }

    /**
     * Same target and checks as the labelled overload; the command keeps an empty action.
     */
    public void writeDeviceCommand(ByteBuffer b) {
        showLog("writeDeviceCommand: " + b);
        if (b == null) {
            showLog("writeDeviceCommand:No byteBuffer");
            return;
        }
        if (deviceGatt == null) {
            showLog("writeDeviceCommand:No bluetoothGatt");
            return;
        }
        
        BluetoothGattService serviceSensor = deviceGatt.getService(Sensor_Service_UUID);
        if (serviceSensor == null) {
            showLog("writeDeviceCommand:No service");
            return;
        }
        BluetoothGattCharacteristic characteristicSensor = serviceSensor.getCharacteristic(Sensor_Config_UUID);
        if (characteristicSensor == null) {
            showLog("writeDeviceCommand:No characteristic");
            return;
        }
        
        gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, characteristicSensor, b.array()));
    }
    
    /**
     * No service lookup: the characteristic must belong to the current link. The array is stored
     * in the command and set on the characteristic only when the runner issues it.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) {
            showLog("writeCharacteristic :No byteBuffer");
            return;
        }
        if (deviceGatt == null) {
            showLog("writeCharacteristic :No bluetoothGatt");
            return;
        }
        showLog("writeCharacteristic: " + deviceGatt.getDevice().getAddress());
        gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE, characteristic, value));
    }
    
    /**
     * The descriptor's value must be set before queuing, as initDevice and the PREPARE step do
     * with ENABLE_NOTIFICATION_VALUE.
     */
    public void writeDescriptor(BluetoothGattDescriptor dh) {
        if (deviceGatt == null) {
            showLog("writeDescriptor :No bluetoothGatt");
            return;
        }
        showLog("writeDescriptor: " + deviceGatt.getDevice().getAddress());
        gattsCommandQueue.add(new GattCommand(GattCommandState.WRITE_DESCRIPTOR, dh));
	}

	/**
	 * Inner class, so it works directly on the outer deviceGatt, handler, queue and
	 * gattDeviceUpgrade field; startUpgrade creates one at a time.
	 */
	public class GattDeviceUpgrade {
        FileInputStream firewareFile;
        /**
         * startUpgrade's (short) cast keeps the low 16 bits of the file length, so a 40000-byte
         * file is stored as -25536.
         */
        Short firewareFileLength;
        /**
         * Bytes already read and queued; the transfer ends when this equals the stored length.
         */
        int firewareFileProcess;
        int retryCount;
		/**
		 * Running CRC-32 over every byte read from the file; the VERIFY step sends its low four
		 * bytes.
		 */
		CRC32 crc32;
		FirmwareUpgradeState firmwareUpgradeState;
		FirmwareAbordCause firmwareAbordCause;
		BluetoothGattService upgradeService;
        BluetoothGattCharacteristic upgradeControlPoint;
		BluetoothGattCharacteristic upgradeData;
		Context context;
		/**
		 * Chunk size for data writes: each transfer step reads and sends at most 20 bytes.
		 */
		byte[] firewareBuffer = new byte[20];

		GattDeviceUpgrade(FileInputStream file, Short length, Context c) {
			firewareFile = file;
			firewareFileLength = length;
			context  = c;
			firewareFileProcess = 0;
			retryCount = 0;
			// Every upgrade starts at PREPARE; the first processUpgrade call enables notifications
			// on the control point.
			firmwareUpgradeState = FirmwareUpgradeState.PREPARE;
			crc32 = new CRC32();
		}

		/**
		 * Looks up the upgrade service and both of its characteristics on the current link; false
		 * when the link or any of the three is missing.
		 */
		public boolean init() {
			if (deviceGatt == null) {
				showLog("upgradeFireware bluetoothGatt");
				return false;
			}

			upgradeService = deviceGatt.getService(Upgrade_Service_UUID);
			if (upgradeService == null) {
				showLog("upgradeFireware:No service");
				return false;
			}
            upgradeControlPoint = upgradeService.getCharacteristic(Upgrade_ControlPoint_UUID);
            if (upgradeControlPoint == null) {
            	showLog("upgradeFireware:No upgradeControlPoint");
                return false;
            }
            upgradeData = upgradeService.getCharacteristic(Upgrade_Data_UUID);
            if (upgradeData == null) {
            	showLog("upgradeFireware:No upgradeData");
                return false;
            }
			return true;
		}

		/**
		 * Last control-point notification value; processUpgrade examines its first byte on every
		 * step, including steps started by write completions, until a new notification replaces
		 * it.
		 */
		byte[] response = null;

		/**
		 * Entry point from write and descriptor-write completions: runs one step, then drops the
		 * pending timeout once the state is VERIFIED, ABORD, ABORDSEND or DONE, leaving
		 * gattDeviceUpgrade set.
		 */
		public void processUpgrade(BluetoothGatt gatt) {
			if (!processUpgrade(handler)) {
				showLog(String.format("processUpgrade---processUpgrade failed (%d)", getUpgradeState().getValue()));
			}
			if (gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED
					|| gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORD
					|| gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORDSEND
					|| gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.DONE) {
				gattDeviceUpgrade.remove(handler);
			}
		}

		//
		// Upgrade
		//
		static final long TANSFTER_TIMEOUT = 50;
		/**
		 * Fires UPGARDE_TIMEOUT (20 s) after a step unless the next step removes it. In PREPARE,
		 * READY_DESCRIPTOR, READY or the abort states it reports DONE with LOST_CONNECTION, closes
		 * the file and drops the upgrade; in later states it marks the cause TIMEOUT and cancels,
		 * which queues the abort opcode. Both paths end with disconnect.
		 */
		Runnable upgradeTimeout = new Runnable() {
			public void run() {
                if (firmwareUpgradeState == FirmwareUpgradeState.PREPARE
                        || firmwareUpgradeState == FirmwareUpgradeState.READY_DESCRIPTOR
                        || firmwareUpgradeState == FirmwareUpgradeState.READY
                        || firmwareUpgradeState == FirmwareUpgradeState.ABORD
                        || firmwareUpgradeState == FirmwareUpgradeState.ABORDSEND) {
					remove(handler);
					Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
					intent.putExtra("macAddress", mac);
					intent.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
					intent.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					if (context != null) {
						try {
							context.sendBroadcast(intent);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}
					try {
						firewareFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					gattDeviceUpgrade = null;
				} else {
					firmwareAbordCause = FirmwareAbordCause.TIMEOUT;
					cancel(handler);
				}
				disconnect();
			}
		};

        /**
         * Runs one upgrade step. A failing response ends it; otherwise the current state queues
         * its command and moves on. Steps that queued a GATT operation fall through to the common
         * tail; steps that finish or hand off return early. The result is false only without a
         * live link.
         */
        public boolean processUpgrade(Handler handler) {
            if (deviceGatt == null || deviceGatt.getDevice() == null) {
                return false;
            }
            // Removing the old timeout first gives each step its own fresh 20 s window.
            handler.removeCallbacks(upgradeTimeout);

            Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
            intent.putExtra("macAddress", deviceGatt.getDevice().getAddress());
            intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
            intent.putExtra("UpgradeProgress", 0);

            if (response != null && response.length > 0) {
                showLog(String.format("processUpgrade %d-%d", firmwareUpgradeState.getValue(), response[0]));
                // Maps the failing status to a result: UNSUPPORTED_COMMAND gives NO_DC;
                // VERIFICATION_FAILED, INVALID_IMAGE or INVALID_IMAGE_SIZE give VERIFY_FAILED; any
                // other, such as ILLEGAL_STATE 0x02, keeps INTERNAL_ERROR. The state becomes DONE
                // and no timeout is armed.
                if (response[0] != WS_UPGRADE_STATUS_OK && response[0] != WS_UPGRADE_STATUS_MORE_DATA)
                {
                    try {
                        firewareFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    firmwareUpgradeState = FirmwareUpgradeState.DONE;
                    intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
                    intent.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());
                    if (response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
                        intent.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
                    } else if (response[0] == WS_UPGRADE_STATUS_UNSUPPORTED_COMMAND) {
                        intent.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_DC.getValue());
                    } else if (response[0] == WS_UPGRADE_STATUS_VERIFICATION_FAILED
                            || response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE
                            || response[0] == WS_UPGRADE_STATUS_INVALID_IMAGE_SIZE) {
                        intent.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
                    }
                    intent.putExtra("UpgradeProgress", 100);
					if (context != null) {
						try {
							context.sendBroadcast(intent);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}

					return true;
                }
            }

            // Turns on control-point notifications locally and queues the descriptor write; its
            // completion in onDescriptorWrite runs the READY_DESCRIPTOR step. A missing descriptor
            // or a refused local switch ends the upgrade with LOST_CONNECTION.
            if (firmwareUpgradeState == FirmwareUpgradeState.PREPARE) {
                showLog("UPGRADE :PREPARE");
                BluetoothGattDescriptor ud = upgradeControlPoint.getDescriptor(Sensor_Descriptor_UUID);
                if (ud == null) {
                    showLog("UPGRADE :No descriptor");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
                    intent.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
                    intent.putExtra("UpgradeProgress", 0);
					if (context != null) {
						try {
							context.sendBroadcast(intent);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}

                    return true;
                }
				if (deviceGatt.setCharacteristicNotification(upgradeControlPoint, true) == false) {
					showLog("UPGRADE:  setCharacteristicNotification failed");
					firmwareUpgradeState = FirmwareUpgradeState.DONE;
					intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
					intent.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
					intent.putExtra("UpgradeProgress", 0);
					if (context != null) {
						try {
							context.sendBroadcast(intent);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}

                    return true;
                }

                ByteBuffer b = ByteBuffer.allocate(2);
                b.order(ByteOrder.BIG_ENDIAN);
                b.putShort((short) 0x0003);
                ud.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gattsCommandQueue.add(
                        new GattCommand(GattCommandState.WRITE_DESCRIPTOR, ud));
                firmwareUpgradeState = FirmwareUpgradeState.READY_DESCRIPTOR;
            } else if (firmwareUpgradeState == FirmwareUpgradeState.READY_DESCRIPTOR) {
                showLog("UPGRADE :READY_DESCRIPTOR");

                ByteBuffer b = ByteBuffer.allocate(1);
                b.put(WS_UPGRADE_COMMAND_PREPARE_DOWNLOAD);
                writeCharacteristic(upgradeControlPoint, b.array());
                firmwareUpgradeState = FirmwareUpgradeState.READY;
            } else if (firmwareUpgradeState == FirmwareUpgradeState.READY) {
                showLog("UPGRADE :READY-SET LENGTH");
                // Three bytes, opcode then length little-endian: a 1000-byte image (0x03E8) gives
                // 02 E8 03. The device's answer moves the machine into the chunk transfer.
                ByteBuffer b = ByteBuffer.allocate(3);
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.put(WS_UPGRADE_COMMAND_DOWNLOAD);
                b.putShort(firewareFileLength);
                writeCharacteristic(upgradeControlPoint, b.array());
                firmwareUpgradeState = FirmwareUpgradeState.TRANSFER;
            } else if (firmwareUpgradeState == FirmwareUpgradeState.TRANSFER) {
                showLog("UPGRADE :TRANSFER");

                handler.post(mTransferFireware);
                return true;
            } else if (firmwareUpgradeState == FirmwareUpgradeState.VERIFY) {
                showLog("UPGRADE :VERIFY");
                ByteBuffer b = ByteBuffer.allocate(5);
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.put(WS_UPGRADE_COMMAND_VERIFY);

                ByteBuffer l = ByteBuffer.allocate(8);
                l.order(ByteOrder.LITTLE_ENDIAN);
                l.putLong(crc32.getValue());
                byte[] arrayL = l.array();

                b.put(arrayL[0]);
                b.put(arrayL[1]);
                b.put(arrayL[2]);
                b.put(arrayL[3]);
                writeCharacteristic(upgradeControlPoint, b.array());
                firmwareUpgradeState = FirmwareUpgradeState.VERIFIED;

				intent.putExtra("UpgradeProgress", 100);
			} else if (firmwareUpgradeState == FirmwareUpgradeState.VERIFIED) {
				if (firewareFile != null) {
					try {
						firewareFile.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
                firmwareUpgradeState = FirmwareUpgradeState.DONE;
                intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				if (response != null && response.length > 0 && response[0] == WS_UPGRADE_STATUS_OK) {
					intent.putExtra("UpgradeResult", FirmwareUpgradeResult.SUCCESS.getValue());
					handler.postDelayed(new Runnable() {
                        public void run() {
                            disconnect();
						}
					}, 1000);
				} else {
					intent.putExtra("UpgradeResult", FirmwareUpgradeResult.VERIFY_FAILED.getValue());
				}
				intent.putExtra("UpgradeProgress", 100);
				if (context != null) {
					try {
						context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}

				return true;
			} else if (firmwareUpgradeState == FirmwareUpgradeState.ABORD) {
				ByteBuffer b = ByteBuffer.allocate(1);
				b.put(WS_UPGRADE_COMMAND_ABORT);
				writeCharacteristic(upgradeControlPoint, b.array());
				firmwareUpgradeState = FirmwareUpgradeState.ABORDSEND;
			} else if (firmwareUpgradeState == FirmwareUpgradeState.ABORDSEND) {
				if (firewareFile != null) {
					try {
						firewareFile.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				firmwareUpgradeState = FirmwareUpgradeState.DONE;
				intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
				intent.putExtra("UpgradeResult", FirmwareUpgradeResult.USER_ABORD.getValue());
				if (firmwareAbordCause == FirmwareAbordCause.TIMEOUT || firmwareAbordCause == FirmwareAbordCause.LOST_CONNECTION)
					intent.putExtra("UpgradeResult", FirmwareUpgradeResult.LOST_CONNECTION.getValue());
				intent.putExtra("UpgradeProgress", 100);
				if (context != null) {
					try {
						context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}

				return true;
			}
		
			// Common tail for PREPARE, READY_DESCRIPTOR, READY, VERIFY and ABORD: start the queue,
			// broadcast the step, and arm a fresh 20 s timeout.
			handler.post(new GattQueue(IOTDevice.this, handler));
			if (context != null) {
				try {
					context.sendBroadcast(intent);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
			handler.postDelayed(upgradeTimeout, UPGARDE_TIMEOUT);
			return true;
		}
		
		public FirmwareUpgradeState getUpgradeState() {
			return firmwareUpgradeState;
		}

		/**
		 * Forces ABORD and runs one step at once, which queues the abort opcode and moves to
		 * ABORDSEND.
		 */
		public void cancel(Handler handler) {
			firmwareUpgradeState = FirmwareUpgradeState.ABORD;

			processUpgrade(handler);
		}

		/**
		 * Only removes the pending timeout; the state and the file are left as they are.
		 */
		public void remove(Handler handler) {
			handler.removeCallbacks(upgradeTimeout);
		}

		/**
		 * Notification path: stores the value as the response and runs a step; in the end states
		 * the timeout is removed and gattDeviceUpgrade is nulled, so startUpgrade can begin again.
		 * An empty value throws at data[0].
		 */
		public void processUpgrade(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();			
            showLog(String.format("processUpgrade---response (%d)", data[0]));
            gattDeviceUpgrade.response = data;

            if (!gattDeviceUpgrade.processUpgrade(handler)) {
                showLog(String.format("processUpgrade---processUpgrade failed (%d)", gattDeviceUpgrade.getUpgradeState().getValue()));
            }
            if (gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.VERIFIED
                    || gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORD
                    || gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.ABORDSEND
                    || gattDeviceUpgrade.getUpgradeState() == FirmwareUpgradeState.DONE) {
                gattDeviceUpgrade.remove(handler);
                gattDeviceUpgrade = null;
            }
		}

		/**
		 * Each run either finishes the transfer or sends one chunk. For a 45-byte image the chunks
		 * are 20, 20 and 5 bytes with progress 44, 88 and 100; the next run finds 45 equal to the
		 * length and switches to VERIFY.
		 */
		public Runnable mTransferFireware = new Runnable() {
            @Override
            public void run() {
                if (deviceGatt == null || deviceGatt.getDevice() == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction("com.beltaria.device.progressfirewareupgrade");
                intent.putExtra("macAddress", deviceGatt.getDevice().getAddress());
                intent.putExtra("UpgradeState", firmwareUpgradeState.getValue());
                intent.putExtra("UpgradeProgress", 0);

                // Once every byte has been read, VERIFY runs directly from here and any queued
                // repeat of this runnable is removed.
                if (firewareFileProcess == firewareFileLength.intValue()) {
                    firmwareUpgradeState = FirmwareUpgradeState.VERIFY;
                    processUpgrade(handler);
                    handler.removeCallbacks(mTransferFireware);

                    return;
                }

                try {
                    // Reads into the shared 20-byte buffer and adds exactly the bytes read to the
                    // counter and the CRC.
                    int read = firewareFile.read(firewareBuffer);
                    firewareFileProcess += (short) read;
                    crc32.update(firewareBuffer, 0, read);

                    showLog("UPGRADE :TRANSFER---" + String.format("%d/%d", firewareFileProcess, firewareFileLength.intValue()));
                    // A full chunk sends the buffer itself; a short final chunk is copied into an
                    // array of its exact length so no stale bytes from the previous chunk go out.
                    if (read == firewareBuffer.length) {
                        writeCharacteristic(upgradeData, firewareBuffer);
                    } else {
                        byte[] temp = new byte[read];

                        for (int i = 0; i < read; i++) {
                            temp[i] = firewareBuffer[i];
                        }
                        writeCharacteristic(upgradeData, temp);
                    }

                    // Integer percent: 40 bytes sent of 45 gives 4000 / 45 = 88.
                    int progress = (int) Math.floor(firewareFileProcess * 100 / firewareFileLength.shortValue());
                    intent.putExtra("UpgradeProgress", progress);
                } catch (IOException e) {
                    showLog("UPGRADE :Read file failed" + e.toString());
                }
				if (context != null) {
					try {
						context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}

                // Arms the step timeout; the next step, started by the data write's completion,
                // removes it again.
                handler.postDelayed(upgradeTimeout, UPGARDE_TIMEOUT);
            }
        };
	}

	/**
	 * The int values travel as the "UpgradeResult" extra of progress broadcasts.
	 */
	public enum FirmwareUpgradeResult {
		SUCCESS(0),
		NETWORK_NOT_AVAILABLE(1),
		NO_NEW_VERSION(2),
		DOWNLOAD_FAILED(3),
		USER_ABORD(4),
		VERIFY_FAILED(5),
		LOST_CONNECTION(6),
		CURRENT_VERSION(7),
        NO_OTA_SERVICE(8),
        LATSTET_VERSION(9),
        INTERNAL_ERROR(10),
        NO_DC(11);

        private final int value;
        private FirmwareUpgradeResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
	};

	/**
	 * Matches the finished target's UUID against the in-flight command's. On a match the timeout
	 * is cancelled and the slot freed; on a mismatch, such as a model-name answer while a firmware
	 * read is pending, the slot stays busy. Either way the runner is reposted, so every GATT
	 * answer gives the queue another chance to advance.
	 */
	public void commandDone(Object done, int status) {
        try {
            if (currentCommand != null) {
                String pendingUuid = "";
                String doneUuid = "";
                if (currentCommand.command == GattCommandState.WRITE
                        || currentCommand.command == GattCommandState.READ) {
                    pendingUuid = ((BluetoothGattCharacteristic) currentCommand.characteristic).
                            getUuid().toString();
                } else if (currentCommand.command == GattCommandState.WRITE_DESCRIPTOR) {
                    pendingUuid = ((BluetoothGattDescriptor) currentCommand.characteristic).
                            getUuid().toString();
                }

                if (done instanceof BluetoothGattCharacteristic) {
                    doneUuid = ((BluetoothGattCharacteristic) done).getUuid().toString();
                } else if (done instanceof BluetoothGattDescriptor) {
                    doneUuid = ((BluetoothGattDescriptor) done).getUuid().toString();
                }

                // Commands are told apart only by UUID, which is enough because just one is in
                // flight at a time.
                if (pendingUuid.equalsIgnoreCase(doneUuid) == true) {
                    if (currentCommand != null)if (currentCommand.runnable != null) if (currentCommand.handler != null) {
							currentCommand.handler.removeCallbacks(currentCommand.runnable);
							showLog(
									"GattQueue commandDone:" + currentCommand.action + "," + String.valueOf(status));
					}
                    currentCommand = null;
                } else
                    showLog("Command not find:" + doneUuid);
			}
		} catch (Exception e) {
			showLog("commandDone Exception:" + e.toString());
		}

		// DELAY_GATT_COMMAND is 0, so the runner runs on the handler's next turn; handler must
		// already exist.
		handler.postDelayed(new GattQueue(this, handler), DELAY_GATT_COMMAND);
    }
       
	/**
	 * The one running upgrade; while non-null startUpgrade refuses to begin another.
	 */
	private GattDeviceUpgrade gattDeviceUpgrade = null;
	
   /**
    * Per-step upgrade timeout in milliseconds, 20 s.
    */
   private static long UPGARDE_TIMEOUT = 20 * 1000;
	
	/**
	 * Called by the runner on the handler thread when the INIT_DONE marker comes out; the state is
	 * set at once and the owner is told in a later post.
	 */
	protected void initDone() {
        currentConnectionStatus = BluetoothProfile.STATE_CONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                    	callback.onConnectStateChanged(IOTDevice.this);
                    }
                } catch (Exception e) {
                    // Ignore some exception
                }
            }
        });
    }

	/**
	 * Also drops cached properties, so getProperty falls back to preferences. A dropped command's
	 * timeout still fires later, finds another or no command in the slot, and only reposts the
	 * runner.
	 */
	public void clearCommand() {
        currentCommand = null;
        gattsCommandQueue.clear();
        deviceProperties.clear();
    }
    
	/**
	 * Starts the runner; needed after read or write helpers when no GATT answer is pending to
	 * trigger commandDone.
	 */
	public void executeCommand() {
    	handler.post((new GattQueue(this, handler)));
    }
	
    private static long MAX_RETRY_COUNT = 3;
	private Map<String, String> deviceProperties = new HashMap();

	protected String name;

	protected SharedPreferences devicePreferences = null;

    private boolean readyForDetect = false;

    /**
     * Null or missing files and a failed init report DONE at once (INTERNAL_ERROR or
     * NO_OTA_SERVICE), as does a file that cannot be opened; a running upgrade makes the call a
     * silent no-op. Needs a non-null context and a handler from connect.
     */
    public void startUpgrade(File file) {
		try {
			if (file == null) {
				Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
				intent.putExtra("macAddress", mac);
				intent.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
                intent.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());
				context.sendBroadcast(intent);
				return;
			}
			showLog("upgradeFireware: " + file.getAbsolutePath());
			if (file.exists() == false) {
				showLog("file not existed");
				Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
				intent.putExtra("macAddress", mac);
				intent.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
				intent.putExtra("UpgradeResult", FirmwareUpgradeResult.INTERNAL_ERROR.getValue());
				context.sendBroadcast(intent);
				return;
			}
			
			if (gattDeviceUpgrade != null) {
				showLog("Already in processing");
				return;
			}
			
	        gattDeviceUpgrade = new GattDeviceUpgrade(new FileInputStream(file), (short) file.length(), context);
	        if (gattDeviceUpgrade.init() == false) {
	        	try {
	        		gattDeviceUpgrade.firewareFile.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        	gattDeviceUpgrade = null;
	        	showLog("GattDeviceUpgrade init failed");
	        	Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
	        	intent.putExtra("macAddress", mac);
	        	intent.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
	        	intent.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
	        	context.sendBroadcast(intent);
	        	return;
	        }
	        // Runs the PREPARE step; from then on GATT answers and notifications drive the
	        // machine.
	        gattDeviceUpgrade.processUpgrade(handler);

		} catch (FileNotFoundException e) {
			gattDeviceUpgrade = null;
			showLog("FileNotFoundException:" + e.toString());
			e.printStackTrace();
			Intent intent = new Intent("com.beltaria.device.progressfirewareupgrade");
			intent.putExtra("macAddress", mac);
        	intent.putExtra("UpgradeState", FirmwareUpgradeState.DONE.getValue());
        	intent.putExtra("UpgradeResult", FirmwareUpgradeResult.NO_OTA_SERVICE.getValue());
        	context.sendBroadcast(intent);
		}

     	
	}
	
    public boolean isReadyForDetect() {
        return readyForDetect;
    }

    /**
     * Reset to 0 on every connection state change and returned by getSensorState.
     */
    private byte deviceState = 0;
    /**
     * Long.MIN_VALUE until a code is stored; reset on each successful connect.
     */
    private long sensitivityCode = Long.MIN_VALUE;

    public byte getSensorState() {
        return deviceState;
    }

    public long getSensitivityCode() {
        return sensitivityCode;
    }

	/**
	 * Appends without checking duplicates, so a listener added twice gets every forwarded event
	 * twice.
	 */
	protected void setGattCallbackTrans(BluetoothGattCallback callback) {
        if (gattCallbackTrans == null) {
            gattCallbackTrans = new ArrayList<BluetoothGattCallback>();
        }

        gattCallbackTrans.add(callback);
    }

	protected View viewTag;

	public View getViewTag() {
		return viewTag;
	}

	/**
	 * Stores only the view; the context argument is not used here.
	 */
	public void setViewTag(Context context, View v) {
		viewTag = v;
	}

    public void updateViewTag(Context context) {
    }

    public void updateSensorView(Context context) {
    	
    }
    
    
	public void setItemId(int id) {
		itemId = id;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemOrder(int order) {
		itemOrder = order;
	}

	public int getItemOrder() {
		return itemOrder;
	}

	int itemId;
	int itemOrder;

	private boolean enable = false;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Time of the last BLE data in epoch milliseconds, -1 until setBleTick is called.
	 */
	protected long bleTick = -1;

	/**
	 * True when the last tick is at most 60 s old. With the default -1 the gap is roughly the
	 * current epoch time, so the result is false; a tick 30 s ago gives true, and a tick in the
	 * future gives a negative gap and true.
	 */
	public boolean isBLEEnable() {
		long gap = System.currentTimeMillis() - bleTick;
		if (gap > BLE_DATA_OVERDUE) {
			return false;
		}

		return true;
	}

	public long getBleTick() {
		return bleTick;
	}

	public void setBleTick(long tick) {
		bleTick = tick;
	}

	/**
	 * Gives a JSON object holding only bleTick, such as {"bleTick":-1} before any data arrived.
	 */
	public String getValueJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put("bleTick", bleTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}	

	public void fromValueJSON(String jsonString) {

	}
		
	public String getCalibrationSupport() {
		return "";
	}

	public interface SensorCalibrateCallback {
		public void calibrateDone(String type, boolean isOK);
	}

	public void sensorCalibrate(String type, SensorCalibrateCallback callback) {
		
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Epoch milliseconds that getDataDate turns into a Date; -1 until assigned.
	 */
	protected long tick = -1;

	public interface SensorViewListener {
		void onClick(ChartProvider.DataType type);
	}

	/**
	 * Returns sensorView as stored; neither argument is consulted here.
	 */
	public ViewGroup getSensorView(Context context, SensorViewListener listener) {
		return sensorView;
	}

	ViewGroup sensorView = null;
	/**
	 * Per-sensor views by key: the item under the bare key, its parts under key + "_title",
	 * "_unit", "_value", "_status", "_image" and "_viewStatus", so a key of "temp" files the value
	 * under "temp_value".
	 */
	Map<String, View> mapView = new HashMap();

	protected int Sensor_Layout = -1;

	/**
	 * Inflates one sensor item into the RelativeLayout found by viewGroupId, registers its parts
	 * in mapView, and sets placeholders: title and unit from resources when the id is above zero,
	 * value "--", status and image invisible. Any failure is logged, and entries already stored
	 * stay in mapView.
	 */
	protected void insertSensorView(LayoutInflater inflater, String key, ViewGroup container, RelativeLayout.LayoutParams params,
			int layout, int viewGroupId, int titleRes, int unitRes, ChartProvider.DataType type, final SensorViewListener listener) {
		try {
			// Inflating with a null root and no attachment means the layout root's own XML layout
			// params are not applied; the caller's params are given to addView instead.
			ViewGroup item = (ViewGroup) inflater.inflate(layout, null, false);
			RelativeLayout layoutSensor = (RelativeLayout) container.findViewById(viewGroupId);
			layoutSensor.addView(item, params);
			TextView title = (TextView) item.findViewById(R.id.textTitle);
			TextView unit = (TextView) item.findViewById(R.id.textUnit);
			TextView status = (TextView) item.findViewById(R.id.textStatus);
			TextView value = (TextView) item.findViewById(R.id.textValue);
			View image = item.findViewById(R.id.imageView);
			View viewStatus = item.findViewById(R.id.status_bg);
			if (title != null) {
				if (titleRes > 0)
					title.setText(titleRes);
				else
					title.setText("");

				mapView.put(key + "_title", title);
			}

			if (unit != null) {
				if (unitRes > 0)
					unit.setText(unitRes);
				else
					unit.setText("");

				mapView.put(key + "_unit", unit);
			}

			if (value != null) {
				value.setText("--");
				mapView.put(key + "_value", value);
			}

			if (status != null) {
				status.setVisibility(View.INVISIBLE);
				mapView.put(key + "_status", status);
			}

			if (image != null) {
				image.setVisibility(View.INVISIBLE);
				mapView.put(key + "_image", image);
			}

			if (viewStatus != null) {
				mapView.put(key + "_viewStatus", viewStatus);
			}

			mapView.put(key, item);

			// A listener makes the whole item clickable and reports the item's data type on click.
			if (listener != null) {
				item.setClickable(true);
				item.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onClick(type);
					}
				});
			}
		} catch (Exception e) {
			showLog("Layout " + key + "fail->" + e.toString());
		}

	}

}
