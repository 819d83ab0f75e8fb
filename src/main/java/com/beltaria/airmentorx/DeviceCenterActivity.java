/*
 * Shows bound devices stored in shared preferences as a drag-reorderable list, updates their
 * signal strength from Bluetooth LE scans, and opens device settings or the add-device screen. The
 * "A2Sensors" file holds the "BleAddresses" set, and each address has its own "DEVICE_<address>"
 * file with keys such as bind, name, itemOrder, deviceClass and needPushWifiCong2Server. onResume
 * rebuilds and sorts the list, then starts scanning and a Bluetooth state receiver. onPause stops
 * both and writes each row's current position back as itemOrder, so dragged order survives. Static
 * helpers unbind every device, convert between type strings and class names, and push one device's
 * bind state to the server.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;
import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.util.BroadcastUtils;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCenterActivity extends GeneralActivity implements BroadcastUtils.RSSIUpdatedCallback {

    private static final String TAG = "DeviceCenterActivity";

    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Clears only the bind flag of each listed address that is currently bound; the address set
     * and other per-device keys stay, and onResume skips unbound addresses, so the list then shows
     * empty.
     */
    public static void removeAllDevice(Context ctx) {
        SharedPreferences devices = ctx.getSharedPreferences("A2Sensors", Context.MODE_MULTI_PROCESS);
        Set<String> addresses = devices.getStringSet("BleAddresses", null);
        if (addresses != null) {
            Log.d(TAG, "address:" + String.valueOf(addresses));
            for (String item : addresses) {
                SharedPreferences device = ctx.getSharedPreferences("DEVICE_" + item, Context.MODE_MULTI_PROCESS);

                if (device != null && device.getBoolean("bind", false)) {
                    SharedPreferences.Editor editor = device.edit();
                    editor.putBoolean("bind", false);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Rebuilt from preferences on every resume; the RSSI callback, getItemId and onPause all walk
     * this list.
     */
    List<IOTDevice> devices = new ArrayList<>();
    private DragListView lvDevices;
    private Context context;
    Handler handler;
    boolean supportBLE;

    private BroadcastUtils broadcastUtils;
    private boolean isAlive;
    /**
     * Device whose settings screen is pending; gotoDeviceSetting sets it and clears it again once
     * the settings screen is launched.
     */
    private IOTDevice triggerSetting;

    private boolean debugMode = false;

    /**
     * Set when the user agrees to enable Bluetooth from the add button; the state receiver repeats
     * the add click when the adapter reports STATE_ON.
     */
    private boolean triggerNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_center);

        lvDevices = (DragListView) findViewById(R.id.device_center_list);

        context = getApplicationContext();

        handler = new Handler(getMainLooper());

        supportBLE = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Registering this activity as the RSSI listener routes signal updates into callback(mac,
        // rssi) below.
        broadcastUtils = new BroadcastUtils(DeviceCenterActivity.this, context, broadcastCallback);
        broadcastUtils.setRSSIUpdated(this);

        ivButtonNew = (ImageView) findViewById(R.id.device_center_add);
        if (ivButtonNew != null) {
            ivButtonNew.setClickable(true);
            ivButtonNew.setOnClickListener(onButtonNew);
        }

        debugMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debugMode", false);
        defaultDeviceName = getString(R.string.app_name);

    }

    String defaultDeviceName;

    /**
     * Without BLE it shows an alert and returns before launching; otherwise it opens
     * DevicePreferenceActivity for the device's MAC address and clears the pending target.
     */
    private void gotoDeviceSetting(IOTDevice trigger) {
        triggerSetting = trigger;
        if (!supportBLE) {
            showAlertDialog(
                    R.string.no_ble_support,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceCenterActivity.this.dismissDialog();
                        }
                    }, null);
            return;
        }

        if (triggerSetting != null) {
            Intent intent = new Intent(context, DevicePreferenceActivity.class);
            intent.putExtra("macAddress", triggerSetting.getMac());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Clearing the target stops later RSSI callbacks for the same MAC address from
            // reopening the settings screen.
            triggerSetting = null;
        }
    }

    /**
     * 顯示Airmentor
     */
    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;

        logHelper(Log.DEBUG, "onResume");

        if (supportBLE) {
            // Scanning and the state receiver start only with BLE support; onPause unregisters
            // inside a try because without BLE the receiver was never registered.
            broadcastUtils.resumeScan();

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.registerReceiver(mReceiver, filter);
        }

        // Emptying first keeps repeated resumes from adding the same devices again.
        devices.clear();

        // 初始化Airmentor

        SharedPreferences devicesPref = getSharedPreferences("A2Sensors", Context.MODE_MULTI_PROCESS);
        Set<String> addresses = devicesPref.getStringSet("BleAddresses", null);
        if (addresses != null) {
            Log.d(TAG, "address:" + String.valueOf(addresses));
            for (String item : addresses) {
                IOTDevice device = null;
                SharedPreferences pref = getSharedPreferences("DEVICE_" + item, Context.MODE_MULTI_PROCESS);
                if (pref != null && pref.getBoolean("bind", false)) {
                    // Addresses that differ only in letter case, such as "aa:bb" and "AA:BB",
                    // merge into one entry whose name comes from the later file read.
                    for (IOTDevice finds : devices) {
                        if (finds.getMac().equalsIgnoreCase(item)) {
                            device = finds;
                            break;
                        }
                    }

                    if (device == null) {
                        device = new IOTDevice();
                        device.setMac(item);
                        // The insertion index becomes the stable adapter id; itemOrder is -1 for a
                        // device whose position was never saved.
                        device.setItemId(devices.size());
                        device.setItemOrder(pref.getInt("itemOrder", -1));
                        devices.add(device);
                    }

                    device.setName(pref.getString("name", ""));
                }
            }
        }

        // Sorts by saved itemOrder ascending, then by name ignoring case, with empty names last.
        // Saved orders 2, 0 and -1 give the sequence -1, 0, 2, so never-saved devices come first.
        Collections.sort(devices, new Comparator<IOTDevice>() {
            @Override
            public int compare(IOTDevice a, IOTDevice b) {
                if (a.getItemOrder() != b.getItemOrder()) return a.getItemOrder() - b.getItemOrder();
                // An empty name sorts after any other; two empty names are equal.
                if (a.getName().isEmpty()) return b.getName().isEmpty() ? 0 : 1;
                if (b.getName().isEmpty()) return -1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        // A new adapter is built on each resume; rows drag by the sort handle or on long press,
        // vertically only.
        deviceAdapter = new BeltaRiaItemAdapter(devices, R.layout.item_device_center, R.id.item_sort_handler, true);
        lvDevices.setLayoutManager(new LinearLayoutManager(context));
        lvDevices.setAdapter(deviceAdapter, true);
        lvDevices.setCanDragHorizontally(false);
    }

    @Override
    protected void onPause() {
        isAlive = false;
        LOG.info("DeviceCenterR2:onPause");
        broadcastUtils.stopScan();
        try {
            this.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

        // Saves each device's current row position: a device dragged from row 2 to row 0 stores
        // itemOrder 0 and sorts first on the next resume.
        for (IOTDevice device : devices) {
            SharedPreferences pref = getSharedPreferences("DEVICE_" + device.getMac(), Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("itemOrder", deviceAdapter.getPositionForItem(device));
            editor.apply();
        }
        super.onPause();
    }

    /**
     * 接收Broadcast訊息
     */
    private BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {
        @Override
        public void callback(String mac, String msg, byte[] param) {

        }
    };

    ImageView ivButtonNew;
    /**
     * Add button: without BLE it shows an alert, with Bluetooth off it offers to enable it, and
     * otherwise it opens DeviceNewActivity.
     */
    private View.OnClickListener onButtonNew = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!supportBLE) {
                showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DeviceCenterActivity.this.dismissDialog();
                    }
                }, null);
            } else if (!broadcastUtils.isBluetoothEnabled()) {
                showAlertDialog(R.string.dialog_button_ble_permission_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        broadcastUtils.enableBluetooth();
                        // After enabling is requested, the add flow resumes in the state receiver
                        // at STATE_ON while a progress dialog waits.
                        triggerNew = true;
                        showProgressDialog(R.string.message_waiting_response);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceCenterActivity.this.dismissDialog();
                    }
                });
            } else {

                // Started through the application context, which as a non-activity context needs
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(getApplicationContext(), DeviceNewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

        }
    };

    /**
     * Finds the listed device with a matching MAC address, ignoring case, and stores its RSSI and
     * a timestamp. It redraws only that row. If the pending settings target matches, the settings
     * screen opens from here.
     */
    @Override
    public void callback(String mac, int rssi) {
        for (IOTDevice device : devices) {
            if (device.getMac().equalsIgnoreCase(mac)) {
                device.setRSSI(rssi);
                device.setBleTick(System.currentTimeMillis());

                deviceAdapter.notifyItemChanged(deviceAdapter.getPositionForItem(device));
                break;
            }
        }

        if (triggerSetting != null && triggerSetting.getMac().equalsIgnoreCase(mac)) {
            gotoDeviceSetting(triggerSetting);
        }
    }

    /**
     * Below API 23 the result is ignored. For the location request code, the activity finishes if
     * coarse location is still denied and resumes scanning if it is granted; other codes go to the
     * superclass.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (requestCode == BroadcastUtils.REQUEST_ASK_LOCATION_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    broadcastUtils.resumeScan();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Scanning stops while Bluetooth is off or changing state. Example: tap add with Bluetooth
     * off, agree, TURNING_ON stops the scan, then STATE_ON clicks add again and now opens
     * DeviceNewActivity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {


                    case BluetoothAdapter.STATE_OFF:
                        broadcastUtils.stopScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        broadcastUtils.stopScan();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // The flag is cleared before the click so the repeated add click cannot
                        // loop.
                        if (triggerNew) {
                            triggerNew = false;
                            ivButtonNew.performClick();
                        } else {
                            broadcastUtils.resumeScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        broadcastUtils.stopScan();
                        break;
                }
            }
        }
    };

    private BeltaRiaItemAdapter deviceAdapter = null;

    /**
     * Case-insensitive mapping from stored type string to device class name; null or an unknown
     * type gives null. classNameToDeviceType below maps the same five pairs back.
     */
    public static String deviceTypeToClassName(String deviceType) {
        if (deviceType == null) {
            return null;
        } else if (deviceType.equalsIgnoreCase("BeltaRiaPro")) {
            return IOTBeltaRiaPro.class.getCanonicalName();
        } else if (deviceType.equalsIgnoreCase("BeltaRia")) {
            return IOTBeltaRia.class.getCanonicalName();
        } else if (deviceType.equalsIgnoreCase("BeltaRiaX")) {
            return IOTBeltaRia2.class.getCanonicalName();
        } else if (deviceType.equalsIgnoreCase("BeltaRiaXS")) {
            return IOTBeltaRia2S.class.getCanonicalName();
        } else if (deviceType.equalsIgnoreCase("AirPurifier")) {
            return IOTAirPurifier.class.getCanonicalName();
        } else {
            return null;
        }
    }

    public static String classNameToDeviceType(String className) {

        if (className == null) {
            return null;
        } else if (className.equalsIgnoreCase(IOTBeltaRiaPro.class.getCanonicalName())) {
            return "BeltaRiaPro";
        } else if (className.equalsIgnoreCase(IOTBeltaRia.class.getCanonicalName())) {
            return "BeltaRia";
        } else if (className.equalsIgnoreCase(IOTBeltaRia2.class.getCanonicalName())) {
            return "BeltaRiaX";
        } else if (className.equalsIgnoreCase(IOTBeltaRia2S.class.getCanonicalName())) {
            return "BeltaRiaXS";
        } else if (className.equalsIgnoreCase(IOTAirPurifier.class.getCanonicalName())) {
            return "AirPurifier";
        } else {
            return null;
        }
    }

    /**
     * Returns early without an access token, without the pending "needPushWifiCong2Server" flag,
     * or without internet. Otherwise it posts the device's bind status, plus type and name when
     * bound. Only a 200 reply whose "ret" is OK clears the flag, so any other result leaves it set
     * for a later call.
     */
    public static void syncDevice(Context ctx, String address) {

        logHelper(Log.INFO, "syncDevice:" + address);

        SharedPreferences base = ctx.getSharedPreferences("Account", Context.MODE_MULTI_PROCESS);
        String accessToken = base.getString("accessToken", null);

        if (accessToken == null) return;

        final SharedPreferences device = ctx.getSharedPreferences("DEVICE_" + address, Context.MODE_MULTI_PROCESS);

        if (device == null) return;

        boolean save = device.getBoolean("needPushWifiCong2Server", false);

        logHelper(Log.INFO, "syncDevice:" + String.valueOf(save));

        if (!save) return;

        if (!BeltariaService.isConnectingToInternet(ctx)) {
            logHelper(Log.INFO, "isConnectingToInternet----No Connection");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();

        // Defaults to unbound; replaced with "y" below only when the device's bind flag is true.
        params.put("status", "n");

        if (device.getBoolean("bind", false)) {
            params.put("status", "y");

            // A missing deviceClass counts as the Pro class, giving type "BeltaRiaPro"; a missing
            // name falls back to that type string.
            String deviceType = classNameToDeviceType(device.getString("deviceClass", IOTBeltaRiaPro.class.getCanonicalName()));
            params.put("deviceType", deviceType);

            String deviceName = device.getString("name", deviceType);
            params.put("name", deviceName);
        }


        logHelper(Log.INFO, "saveDeviceParam:" + address);

        BeltariaService.saveDeviceParam(
                ctx,
                accessToken,
                address,
                params,
                new BeltariaService.ServiceCallback() {
                    @Override
                    public void onCommandDone(int status, String respData) {

                        // JSON parse errors are caught and logged, and the reply is logged as
                        // well; the pending flag stays set.
                        if (status == 200) {
                            try {
                                JSONObject doc = new JSONObject(respData);

                                if (doc.has("ret") && (doc.getString("ret")).equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                                    // Server accepted the device config; no further push needed
                                    SharedPreferences.Editor editor = device.edit();
                                    editor.putBoolean("needPushWifiCong2Server", false);
                                    editor.apply();

                                    return;
                                }

                            } catch (Exception e) {
                                logHelper(Log.ERROR, "saveDeviceParam Exception:" + e.toString());
                            }

                            logHelper(Log.ERROR, "saveDeviceParam doc:" + respData);
                        } else {
                            logHelper(Log.ERROR, "saveDeviceParam failed:" + String.valueOf(status));
                        }
                    }
                });
    }

    /**
     * Drag-list adapter for the device rows, built over the device list and configured with a
     * layout, a drag-handle id and a long-press drag option.
     */
    public class BeltaRiaItemAdapter extends DragItemAdapter<IOTDevice, BeltaRiaItemAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        BeltaRiaItemAdapter(List<IOTDevice> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // Stable ids come from getItemId, which returns each device's insertion-time id rather
            // than its row position.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            IOTDevice beltaria = mItemList.get(position);
            holder.title.setText(beltaria.getName());
            String mac = beltaria.getMac();
            if (holder.subtitle != null) {
                holder.subtitle.setText(mac);
            }

            // The BLE icon and RSSI text both depend on isBLEEnable; the RSSI text is blank when
            // it is false.
            if (holder.ivBLE != null) {
                if (beltaria.isBLEEnable()) {
                    holder.ivBLE.setImageResource(R.drawable.ble_status_on);
                } else {
                    holder.ivBLE.setImageResource(R.drawable.ble_status_off);
                }
            }

            if (holder.rssi != null) {
                if (beltaria.isBLEEnable()) {
                    holder.rssi.setText(String.valueOf(beltaria.getRSSI()));
                } else {
                    holder.rssi.setText("");
                }
            }

            // The row view carries its device as a tag so onItemClicked can recover it.
            holder.itemView.setTag(mItemList.get(position));
        }

        @Override
        public long getItemId(int id) {
            return devices.get(id).getItemId();
        }

        @Override
        public BeltaRiaItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        /**
         * The subtitle, BLE icon and RSSI views may be missing from a layout, which is why binding
         * checks them for null; the title is used without a check.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView ivSetting;
            ImageView ivBLE;
            TextView rssi;
            ImageView ivAOP;

            ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);
                title = (TextView) itemView.findViewById(android.R.id.title);
                subtitle = (TextView) itemView.findViewById(android.R.id.summary);

                ivSetting = (ImageView) itemView.findViewById(R.id.device_center_setting);

                ivBLE = (ImageView) itemView.findViewById(R.id.device_center_ble_status);
                rssi = (TextView) itemView.findViewById(R.id.device_rssi);
            }

            /**
             * A row tap opens that device's settings through gotoDeviceSetting.
             */
            @Override
            public void onItemClicked(View view) {
                IOTDevice triggerDevice = (IOTDevice) view.getTag();

                if (triggerDevice != null) {
                    DeviceCenterActivity.this.gotoDeviceSetting(triggerDevice);
                }
            }

            /**
             * Returning true consumes the long click without any other action.
             */
            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }
        }
    }
}
