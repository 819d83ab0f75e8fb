/*
 * Runs a Bluetooth LE advertisement scan that restarts itself, and passes received records to the
 * caller on a handler bound to the main looper. resumeScan checks location permission and location
 * services (API 21 and up only) and that Bluetooth is on, then posts scanSwitch. scanSwitch starts
 * the scan and, while toggleScan holds, stops and restarts it on short timers; stopScan cancels
 * all of this. Both scan callbacks wrap each result in a RecordRunnlable posted to the handler,
 * which filters repeated records per device and calls the data and RSSI callbacks. The bScanSwitch
 * flag (scanning wanted) and bScanMode (scan believed active) are shared by these paths, and
 * timeoutData restarts the scan when no record has arrived for TIMEOUT_DATACHECKER milliseconds.
 */
package com.beltaria.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.beltaria.airmentorx.R;
import com.beltaria.ui.GeneralActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to manage BLE broadcast.
 */
public class BroadcastUtils {
    /** Interface of broadcast scan callback. */
    public interface BroadcastScanCallback {
        /**
         * serialNo is the device's Bluetooth address string, deviceName is whatever
         * BluetoothDevice.getName returns (it may be null), and bytes is the raw advertisement
         * record.
         */
        void callback(String serialNo, String deviceName, byte[] bytes);
    }

    /** Interface of RSSI callback. */
    public interface RSSIUpdatedCallback {
        /**
         * Called for every accepted record, including repeats whose bytes did not change, so
         * signal strength keeps updating while the data callback stays quiet.
         */
        void callback(String serialNo, int rssi);
    }

    /**
     * One scan result, captured on the scanner's callback thread and processed later when the
     * handler runs it, so every field read and callback call below happens on the main looper.
     */
    class RecordRunnlable implements Runnable {
        BluetoothDevice device;
        long time;
        byte[] scanRecord;
        int rssi;

        RecordRunnlable(BluetoothDevice device, byte[] scanRecord, int rssi) {
            this.device = device;
            time = Calendar.getInstance().getTimeInMillis();
            this.scanRecord = scanRecord;
            this.rssi = rssi;
        }

        public void run() {
            // A record still queued at stopScan, or arriving after it, is dropped.
            if (!bScanSwitch) {
                return;
            }

            // Any record, even one dropped below, proves the scan is alive, so the restart
            // watchdog is pushed back a full TIMEOUT_DATACHECKER (300000 ms, five minutes).
            handler.removeCallbacks(timeoutData);
            handler.postDelayed(timeoutData, TIMEOUT_DATACHECKER);

            if (device.getAddress() == null || device.getAddress().length() == 0) {
                return;
            }

            // receivedMac is cleared each time scanSwitch starts a scan, so the first address
            // heard twice within one scan session turns toggling off. Removing the pending
            // scanSwitch lets the current scan run on without being stopped. The value is saved
            // under "toggleScan" so later instances start with toggling off.
            if (toggleScan && receivedMac.contains(device.getAddress())) {
                toggleScan = false;

                handler.removeCallbacks(scanSwitch);

                SharedPreferences prefs = context.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("toggleScan", toggleScan);
                editor.apply();
            }

            if (!receivedMac.contains(device.getAddress())) {
                receivedMac.add(device.getAddress());
            }

            String serialNo = device.getAddress();
            String deviceName = device.getName();

            // A record whose bytes equal the last stored record for the same address only reports
            // RSSI. For example, two identical advertisements from one device give one data
            // callback and two RSSI callbacks.
            if (ingoreDuplicate) {
                if (mapLastRecord.containsKey(serialNo) &&
                        Arrays.equals(mapLastRecord.get(serialNo), scanRecord)) {

                    if (rssiUpdated != null) {
                        rssiUpdated.callback(serialNo, rssi);
                    }

                    return;
                }
            }
            // Stored even when duplicates are not ignored, so the map always holds the latest
            // record per address.
            mapLastRecord.put(serialNo, scanRecord);

            if (callback != null) {
                callback.callback(serialNo, deviceName, scanRecord);
            }

            if (rssiUpdated != null) {
                rssiUpdated.callback(serialNo, rssi);
            }
        }
    }


    private static final String TAG = "BroadcastUtils";
    private static final Logger LOG = LoggerFactory.getLogger(BroadcastUtils.class);

    // Return values of resumeScan()
    public static final int RESUME_SCAN_OK = 0;
    public static final int RESUME_SCAN_NEED_ENABLE_BLE = 1;
    public static final int RESUME_SCAN_NEED_PERMISSION = 2;

    public static final int REQUEST_ASK_LOCATION_PERMISSIONS = 3000;

    public static final int TIMEOUT_DATACHECKER = 300000;

    public static int DeviceSearchTimeout = 10000;

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback leScanCallback;
    /**
     * Set once by the constructor; may be null, in which case records are still tracked but nobody
     * is told.
     */
    BroadcastScanCallback callback = null;
    RSSIUpdatedCallback rssiUpdated = null;
    /**
     * Last record bytes per device address, compared by content with Arrays.equals.
     */
    Map<String, byte[]> mapLastRecord = new HashMap<>();

    private Handler handler;

    /**
     * True while a scan is believed active. On API 21 and up it stays false after startScan until
     * the first result arrives, so isScanning reports false for a scan that has not yet heard
     * anything.
     */
    private boolean bScanMode;

    /**
     * True from resumeScan until stopScan. scanSwitch and RecordRunnlable check it so that work
     * still queued after a stop does nothing.
     */
    private boolean bScanSwitch = false;

    /**
     * When true, scanning is cycled off and on after results arrive. It is loaded from preferences
     * in the constructor and can only be turned off here.
     */
    private Boolean toggleScan = true;

    // Device Scan Callback
    BluetoothAdapter.LeScanCallback leScanCallback4 = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Pre-Lollipop path: results are posted rather than handled inline so all state
            // changes happen on the handler's thread.
            handler.post(new RecordRunnlable(device, scanRecord, rssi));
        };

    };

    // Creates the scan callback used when OS >= LOLLIPOP (21)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createObjectForLollipop() {
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only the first result after a start sets bScanMode and, with toggling on,
                // replaces the 10 s scanSwitch timer with a 3 s one. For example, a first result
                // at t gives a stop at t+3 s and, via the 1 s repost in scanSwitch, a restart at
                // t+4 s.
                if (!bScanMode) {
                    bScanMode = true;
                    Log.d(TAG, "ScanMode true");
                    LOG.debug("ScanMode true");

                    if (toggleScan) {
                        handler.removeCallbacks(scanSwitch);
                        handler.postDelayed(scanSwitch, 3 * 1000);
                    }
                }

                try {
                    BluetoothDevice device = result.getDevice();
                    // Any exception while reading the result is logged and only that result is
                    // lost.
                    handler.post(new RecordRunnlable(device, result.getScanRecord().getBytes(), result.getRssi()));
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // bScanMode is set so stopScan's path treats the scan as active. stopScan also
                // clears bScanSwitch, so the delayed resumeScan is what turns scanning back on,
                // one second later.
                if(errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log.i(TAG, "onScanFailed:SCAN_FAILED_ALREADY_STARTED");
                    LOG.info("onScanFailed:SCAN_FAILED_ALREADY_STARTED");
                    bScanMode = true;
                    stopScan();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            resumeScan();
                        }
                    }, 1000);
                } else {
                    // No retry is posted here; the scanSwitch already scheduled 10 s after the
                    // start finds bScanMode false and starts the scan again.
                    bScanMode = false;
                    Log.e(TAG, "onScanFailed:" + String.valueOf(errorCode));
                    LOG.error("onScanFailed:" + String.valueOf(errorCode));
                }
            }
        };
    }

    /* Restarts scanning when no scan data has arrived within the timeout */
    private Runnable timeoutData = new Runnable() {
        // Full stop and resume rather than a plain restart, so permission, location and Bluetooth
        // checks run again and timers are reset.
        public void run() {
            stopScan();
            resumeScan();
        }
    };

    /* Thread callback for toggle scan function */
    private Runnable scanSwitch = new Runnable() {
        @Override
        public void run() {
            // Each run either starts a scan, stops one, or exits. Unless it returns early, it ends
            // by scheduling itself again: 1 s later when no scan is active, or 3 s later when one
            // is and toggling is on.
            try {
                Log.d(TAG, "scanSwitch:" + bScanMode);
                LOG.debug("scanSwitch:" + bScanMode);
                // Scanning is no longer wanted: stop any active scan and return without
                // rescheduling, which ends the cycle.
                if (!bScanSwitch) {
                    if (bScanMode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            bluetoothAdapter.getBluetoothLeScanner()
                                            .stopScan(leScanCallback);
                            bScanMode = false;
                        } else {
                            bluetoothAdapter
                                    .stopLeScan(leScanCallback4);
                            bScanMode = false;
                        }
                    }
                    return;

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!bScanMode) {
                            // A single empty filter matches every device; low-latency mode favours
                            // fast discovery.
                            ScanFilter.Builder builder = new ScanFilter.Builder();
                            ScanSettings.Builder buildersetting = new ScanSettings.Builder();
                            buildersetting.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            List<ScanFilter> listFilter = new ArrayList<>();
                            listFilter.add(builder.build());
                            Log.d(TAG, "call startScan");
                            LOG.debug("call startScan");
                            // Cleared at each start so the repeat check in RecordRunnlable only
                            // sees addresses from this session.
                            receivedMac.clear();
                            bluetoothAdapter.getBluetoothLeScanner()
                                    .startScan(listFilter,
                                            buildersetting.build(),
                                            leScanCallback);

                            // Retry point if no result arrives: after 10 s this runs again with
                            // bScanMode still false and issues another start.
                            handler.removeCallbacks(scanSwitch);
                            handler.postDelayed(scanSwitch, 10000);

                            handler.postDelayed(timeoutData, TIMEOUT_DATACHECKER);
                            return;

                        } else {
                            {
                                // With toggling off, an active scan is left running and scanSwitch
                                // is not rescheduled.
                                if (toggleScan == false)
                                    return;

                                bluetoothAdapter.getBluetoothLeScanner()
                                        .stopScan(leScanCallback);
                                bScanMode = false;
                            }
                        }
                    } else {
                        if (!bScanMode) {
                            Log.d(TAG, "call startLeScan");
                            LOG.debug("call startLeScan");
                            receivedMac.clear();
                            // startLeScan returns whether the scan began, so a failed start falls
                            // to the 1 s retry below.
                            bScanMode = bluetoothAdapter
                                    .startLeScan(leScanCallback4);
                            handler.postDelayed(timeoutData, TIMEOUT_DATACHECKER);

                        } else {
                            // Same as the Lollipop branch: with toggling off the active scan is
                            // left alone and no further run is scheduled.
                            if (toggleScan == false)
                                return;

                            bluetoothAdapter
                                    .stopLeScan(leScanCallback4);
                            bScanMode = false;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while starting or stopping is treated as not scanning, which leads
                // to the 1 s retry below.
                bScanMode = false;
            }

            if (!bScanMode) {
                handler.removeCallbacks(scanSwitch);
                handler.postDelayed(scanSwitch, 1 * 1000);

            } else {
                // Without toggling nothing is scheduled, so an active scan continues until
                // stopScan or timeoutData.
                if (toggleScan) {
                    handler.removeCallbacks(scanSwitch);
                    handler.postDelayed(scanSwitch, 3 * 1000);
                }

            }
        }
    };

    /** Is the scan result ignore duplicate. */
    private boolean ingoreDuplicate = true;
    /**
     * Addresses heard since the current scan started, kept in arrival order without repeats.
     */
    private List<String> receivedMac = new ArrayList<>();

    private GeneralActivity activity;

    /** Constructor, start here as activity is needed. */
    public BroadcastUtils(GeneralActivity activity, Context context, BroadcastScanCallback callback) {
        this.context = context;
        this.callback = callback;
        this.activity = activity;
        // Bound to the main looper, so all runnables and the public callbacks run on the main
        // thread.
        handler = new Handler(context.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createObjectForLollipop();
        }
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        SharedPreferences prefs = context.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
        // The field's default of true is used when the preference has never been written.
        toggleScan = prefs.getBoolean("toggleScan", toggleScan);
    }

    /** Whether the device supports Bluetooth LE broadcast. */
    public static boolean supportBluetoothLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Resume scan function. */
    public int resumeScan() {
        Log.d(TAG, "resumeScan start");
        LOG.debug("resumeScan start");
        bScanSwitch = true;
        bScanMode = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Location permission is checked only on API 21 and up; older versions skip straight
            // to the Bluetooth check.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "shouldShowRequestPermissionRationale");
                LOG.debug("shouldShowRequestPermissionRationale");
                // When an explanation should be shown, the request waits for the user to accept
                // the dialog; declining closes the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.d(TAG, "activity.showAlertDialog");
                    activity.showAlertDialog(R.string.dialog_permission_location_message,
                                             new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     Log.d(TAG, "requestPermissions");
                                                     LOG.debug("requestPermissions");
                                                     activity.dismissDialog();

                                                     ActivityCompat.requestPermissions(
                                                         activity,
                                                         new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                      Manifest.permission.ACCESS_FINE_LOCATION},
                                                         REQUEST_ASK_LOCATION_PERMISSIONS);
                                                 }
                                             },
                                             new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     activity.dismissDialog();
                                                     activity.finish();
                                                 }
                                             });
                }
                else {
                    Log.d(TAG, "requestPermissions");
                    LOG.debug("requestPermissions");

                    // Both coarse and fine location are requested with
                    // REQUEST_ASK_LOCATION_PERMISSIONS so the activity can match the result.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_ASK_LOCATION_PERMISSIONS);
                }

                // Scanning does not start here, even though bScanSwitch is already true; the
                // caller calls resumeScan again once permission is granted.
                return RESUME_SCAN_NEED_PERMISSION;
            }

            LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsFlag = false;
            // A provider check that throws counts as disabled; scanning needs at least one of GPS
            // or network location to be on.
            try { gpsFlag = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex) {}
            boolean networkFlag = false;
            try { networkFlag = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex) {}

            // if feature disabled
            if(!gpsFlag && !networkFlag) {
                Log.d(TAG, "no gps");
                LOG.debug("no gps");
                activity.showAlertDialog(R.string.dialog_turnon_location_message,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Log.d(TAG, "request gps");
                                                LOG.debug("request gps");
                                                activity.dismissDialog();

                                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activity.startActivity(intent);
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                activity.dismissDialog();
                                            }
                                        });

                // The same code as a missing permission, so callers cannot tell the two cases
                // apart by the return value.
                return RESUME_SCAN_NEED_PERMISSION;
            }
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Reported back rather than enabled here; enableBluetooth is the separate way to turn
        // Bluetooth on.
        if (!bluetoothAdapter.isEnabled()) {
            LOG.error("Bluetooth is disabled.");
            return RESUME_SCAN_NEED_ENABLE_BLE;
        }

        // Removing first keeps a single scanSwitch pending, so repeated calls do not start
        // parallel cycles.
        handler.removeCallbacks(scanSwitch);
        handler.post(scanSwitch);

        return RESUME_SCAN_OK;
    }

    /** Enable Bluetooth. */
    public void enableBluetooth() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Requests enabling without asking the user and returns at once; the adapter turns on
            // later.
            bluetoothAdapter.enable();
        }
    }

    /** Whether the device has enabled Bluetooth. */
    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /** Stop scanning. */
    public void stopScan() {
        Log.d(TAG, "stopScan");
        LOG.debug("stopScan");
        // Both timers are cancelled first so neither can restart scanning after this call.
        handler.removeCallbacks(scanSwitch);
        handler.removeCallbacks(timeoutData);
        bScanSwitch = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                // The scanner can be null when Bluetooth is off; that case and any exception from
                // stopping are ignored.
                if (scanner != null) {
                    scanner.stopScan(leScanCallback);
                }
            } catch (Exception ex) {
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback4);
        }
        // Cleared even if the stop call failed, so the next scanSwitch run treats scanning as
        // stopped.
        bScanMode = false;
    }

    /** Whether the device is scanning. */
    public boolean isScanning() {
        // On API 21 and up this is true only after the first result of the current scan.
        return bScanMode;
    }

    /** Set RSSI updating. */
    public void setRSSIUpdated(RSSIUpdatedCallback callback) {
        this.rssiUpdated = callback;
    }

    public void setInit() {
        // Only the flag is reset; timers, bScanSwitch and any running scan are left as they are.
        bScanMode = false;
    }
}
