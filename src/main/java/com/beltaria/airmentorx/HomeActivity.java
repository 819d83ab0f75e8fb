/*
 * Runs the app's home screen, which shows the user's air-quality devices on a wheel and the
 * selected device's sensors and history chart pages in a vertical pager. onResume reads unit and
 * account preferences, then posts runnableRefreshDevice. That runnable rebuilds the shared
 * `devices` map from saved preferences, resumes BLE scanning, loads cached values and, when signed
 * in, starts the repeating server query in remoteDeviceRunnlable. BLE advertisements, the server
 * query and the outdoor sync all write into the device objects and redraw through refreshDeviceUI
 * when their device is `currentDevice`. onPause stops scanning, cancels every posted runnable and
 * writes each non-outdoor device's values back to its preferences.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.ChartProvider;
import com.beltaria.data.ChartProvider.DataType;
import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTDevice;
import com.beltaria.devices.IOTOutdoor;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.ui.NavigationView;
import com.beltaria.ui.ScrollViewPager;
import com.beltaria.ui.WheelView;
import com.beltaria.ui.WheelView.WheelViewChild;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.BroadcastUtils.BroadcastScanCallback;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends GeneralActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * 1 * 60 * 1000 = 60000 ms. The server query callback re-posts remoteDeviceRunnlable with this
     * delay, but only while the activity is alive and at least one device remains.
     */
    private static int REMOTE_REFRESH_TIMER       = 1 * 60  * 1000;      // Try to query remote server per 1 minutes
    /**
     * refreshDeviceUI re-posts runnableRefreshDeviceUI with this delay each time it draws a
     * device, so the shown device is redrawn at least every 60000 ms even when no new data
     * arrives.
     */
    private static int DEVICE_UI_REFRESH_TIMEOUT  = 1 * 60  * 1000;     // Refresh the device UI per 1 minutes


    /**
     * Static so other classes can read it through isUnitF(). onResume sets it to the negation of
     * the "TemperatureUnit" preference, so that preference's default of true gives false here.
     */
    private static boolean isUnitF          = false;
    /**
     * Static per-type unit flags read through getSensorUnit. onCreate seeds CO2, TVOC and HCHO
     * with true, and onResume overwrites those three from preferences.
     */
    private static Map<DataType, Boolean> unitMapping =  new HashMap<DataType, Boolean>();

    public static boolean isUnitF() {
        return isUnitF;
    }

    /**
     * Returns the stored flag for a type in the map and true for any other type; TEMPERATURE, for
     * example, is never put in the map, so it always yields true here.
     */
    public static boolean getSensorUnit(DataType type) {
        if (unitMapping.containsKey(type)) {
            return unitMapping.get(type);
        }
        return true;
    }

    private ViewGroup mScrollContent;
    private ScrollView mScrollView;
    private ScrollViewPager mPager;

    /**
     * Maps each data type to the history page appended for the current device. updateSensorLayout
     * clears and refills it, sensorViewListener reads it to jump to a page, and onResume reads it
     * to switch units.
     */
    private Map<DataType, ViewGroup> historyPage = new HashMap<DataType, ViewGroup>();

    private View pageControls       = null;
    private View pageUp             = null;
    private View pageDown           = null;
    private View pageHome           = null;
    private View ivPageMore         = null;

    private ImageView ivBLE;
    private ImageView ivInternet;

    private ImageView ivSetting;

    /**
     * Filled once in onCreate, from the package's versionName, or with "Unknown Version" when the
     * lookup fails. Because it is static and checked for null, later onCreate calls in the same
     * process skip the lookup.
     */
    public static String APP_VERSION = null;   // Read from the package version name


    @Override
    protected void onResume() {

        // The order matters: units and account are read first, the first-run check may finish the
        // activity before any refresh is posted, and only then are unit changes pushed into
        // history pages.
        super.onResume();
        isAlive = true;


        // Collects whether any unit flag changed since the last resume, so history pages are
        // switched to new units only when something actually changed.
        boolean needRefresh = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored value is true when the temperature unit is not Fahrenheit, hence the
        // negation; a change from the previous static value marks a refresh.
        boolean tmpUnit = !( preferences.getBoolean("TemperatureUnit", true) );
        if (isUnitF != tmpUnit) {
            isUnitF = tmpUnit;
            needRefresh = true;
        }
        tmpUnit = preferences.getBoolean("CO2Unit", true);
        // onCreate has already put an entry for this key, so the lookup has a value to compare. A
        // preference that differs from it replaces the entry and marks a refresh; the same pattern
        // follows for TVOC and HCHO.
        if ( unitMapping.get(DataType.CO2) != tmpUnit ) {
            unitMapping.put(DataType.CO2, tmpUnit);
            needRefresh = true;
        }
        tmpUnit = preferences.getBoolean("VOCUnit", true);
        if ( unitMapping.get(DataType.TVOC) != tmpUnit ) {
            unitMapping.put(DataType.TVOC, tmpUnit);
            needRefresh = true;
        }
        tmpUnit = preferences.getBoolean("HCHOUnit", true);
        if ( unitMapping.get(DataType.HCHO) != tmpUnit ) {
            unitMapping.put(DataType.HCHO, tmpUnit);
            needRefresh = true;
        }

        // Both email and name must be present for the header to show a signed-in account. The
        // token read here is what runnableRefreshDevice, updateSensorLayout and the server query
        // use; null means not signed in.
        SharedPreferences sharedPrefAccount = getSharedPreferences("Account", Context.MODE_MULTI_PROCESS);
        String email = sharedPrefAccount.getString("email", null);
        String name = sharedPrefAccount.getString("name", null);

        accessToken = sharedPrefAccount.getString("accessToken", null);

        // When either field is missing, the header shows the not-signed-in text and the toolbar
        // refresh button is hidden, because a server query needs a token.
        if (email == null || name == null) {
            if (ivProfile != null)
                ivProfile.setImageResource(R.mipmap.ic_launcher);
            if (tvName != null)
                tvName.setText(R.string.account_non_auth);
            if (tvEmail != null)
                tvEmail.setText("");
            if (imageViewRefresh != null)
                imageViewRefresh.setVisibility(View.GONE);
        } else {
            if (ivProfile != null)
                ivProfile.setImageResource(R.mipmap.ic_launcher);
            if (tvName != null)
                tvName.setText(name);
            if (tvEmail != null)
                tvEmail.setText(email);
            if (imageViewRefresh != null)
                imageViewRefresh.setVisibility(View.VISIBLE);
        }

        LOG.info("HomeActivity:onResume");

        // When the resource is empty, the code derives the code from the current locale. For
        // example, "en_US" becomes "en-us". The value is only logged here.
        String langCode = getResources().getString(R.string.language_code);

        if (langCode == null || langCode.length() == 0) {
            langCode = getResources().getConfiguration().locale.toString();
            langCode = langCode.toLowerCase();
            langCode = langCode.replace("_","-");
        }

        logHelper(Log.INFO, "langCode:" + langCode);

        // The "OOBE" flag defaults to true, so on a first run the code opens OOBEActivity and this
        // activity finishes. The return stops runnableRefreshDevice from being posted.
        // runnableRefreshDevice sets the flag back to true when the user is not signed in and has
        // no devices.
        SharedPreferences sharedPrefs = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);

        if (sharedPrefs.getBoolean("OOBE", true)) {

            Intent intent = new Intent(this.mContext, OOBEActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mContext.startActivity(intent);

            finish();
            return;
        }

        // Update device location and values

        handler.postDelayed(runnableRefreshDevice, 100);

        // Only the four unit-bearing types are told. Each existing page re-reads its unit through
        // changeUnit, but only the visible page redraws now; the others pick up the unit when
        // shown.
        if (needRefresh) {

            if (historyPage.containsKey(DataType.TEMPERATURE)) {
                DeviceHistoryPage page = (DeviceHistoryPage) historyPage.get(DataType.TEMPERATURE);
                page.changeUnit();
                if (currentPage == page) {
                    page.refreshUI();
                }
            }
            if (historyPage.containsKey(DataType.CO2)) {
                DeviceHistoryPage page = (DeviceHistoryPage) historyPage.get(DataType.CO2);
                page.changeUnit();
                if (currentPage == page) {
                    page.refreshUI();
                }
            }
            if (historyPage.containsKey(DataType.TVOC)) {
                DeviceHistoryPage page = (DeviceHistoryPage) historyPage.get(DataType.TVOC);
                page.changeUnit();
                if (currentPage == page) {
                    page.refreshUI();
                }
            }
            if (historyPage.containsKey(DataType.HCHO)) {
                DeviceHistoryPage page = (DeviceHistoryPage) historyPage.get(DataType.HCHO);
                page.changeUnit();
                if (currentPage == page) {
                    page.refreshUI();
                }
            }

        }

        // Resumes the history page that was visible before the pause and hands its chart the
        // pager's touch events again, since onPause paused it without clearing currentPage.
        if (currentPage != null) {
            currentPage.onResume();
            mPager.addTouchDispatcher(currentPage.getChart());
        }

    }

    @Override
    protected void onPause() {

        // The scan is stopped and isAlive is cleared first, so the broadcast callback,
        // outdoorGPSRunnable and the server query callback all stop acting on results that arrive
        // after this point.
        broadcastUtils.stopScan();
        isAlive = false;
        LOG.info("HomeActivity:onPause");


        // Every periodic runnable is removed so that none of them fires while paused, and an
        // outdoor sync still running re-arms none. onResume starts the chain again through
        // runnableRefreshDevice.
        outdoorSyncRound++;
        handler.removeCallbacks(runnableRefreshDevice);
        handler.removeCallbacks(remoteDeviceRunnlable);
        handler.removeCallbacks(runnableRefreshOutdoor);
        handler.removeCallbacks(outdoorGPSRunnable);
        handler.removeCallbacks(runnableRefreshDeviceUI);
        handler.removeCallbacks(runnableSensorView);
        handler.removeCallbacks(runnableUpdateSensorLayout);

        // Update cache value
        for (Map.Entry<String, IOTDevice> entry : devices.entrySet()) {
            // The outdoor device is skipped because its data persists as "OutdoorObject" in the
            // "BeltaRiaX" preferences. Every other device writes its value JSON to "values" in its
            // own "DEVICE_<key>" file, which runnableRefreshDevice reads back as a cache. A null
            // JSON is skipped, so no empty entry is written.
            IOTDevice device = entry.getValue();
            if (device instanceof IOTOutdoor)
                continue;
            if (device != null) {

                String valueJSON = device.getValueJSON();
                if (valueJSON == null)
                    continue;

                Editor editor = getSharedPreferences("DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS).edit();

                editor.putString("values", device.getValueJSON());
                editor.apply();

            }

        }

        // The listener is unregistered and dropped, so the next enableOutdoorGPS call builds a
        // fresh one. The LocationManager and lastKnownLocation are kept across pauses.
        if (ll != null && lm != null) {
            try {
                lm.removeUpdates(ll);
            } catch (SecurityException e) {
                // Permission Ask Failure
            }
            ll = null;
        }


        // The page is paused but not cleared, so onResume can resume the same page and reattach
        // its chart.
        if (currentPage != null) {
            currentPage.onPause();
        }

        super.onPause();

    }

    // Update the sensor view, keep updating while the device warms up
    private void updateSensorView() {
        // While an IOTBeltaRia reports isWarnUp, this re-posts itself every 1000 ms. It removes
        // any pending copy first, so at most one is queued. The loop ends once warm-up is over or
        // the current device is no longer an IOTBeltaRia.
        if (currentDevice != null) {
            currentDevice.updateSensorView(mContext);
            if (currentDevice instanceof IOTBeltaRia) {
                if (((IOTBeltaRia) currentDevice).isWarnUp()) {
                    // Keep Updating
                    handler.removeCallbacks(runnableSensorView);
                    handler.postDelayed(runnableSensorView, 1000);
                }
            }
        }
    }


    /**
     * BroadcastUtils calls this for each advertisement it sees. Results are ignored while paused
     * and for addresses that are not keys of `devices`, so an advertisement only counts when its
     * address string matches a key exactly.
     */
    BroadcastScanCallback broadcastCallback = new BroadcastScanCallback() {

        @Override
        public void callback(String deviceAddr, String deviceName, byte[] scanBytes) {

            if (!isAlive) {
                return;
            }

            if (devices.containsKey(deviceAddr)) {

                IOTDevice device = devices.get(deviceAddr);

                Log.d(TAG, String.format("BroadcastCallback:%s, Value: %s", deviceAddr, Utils.byte2String(scanBytes)));

                // Each manufacturer-specific data block in the scan record is offered to the
                // device. An accepted block updates the wheel entry once the device has data
                // ready. If the device is on screen, the UI is redrawn once per block, whether or
                // not the block was accepted.
                SparseArray<byte[]> manufacturerSpecificData = ScanRecord.parseFromBytes(scanBytes).getManufacturerSpecificData();
                int size = manufacturerSpecificData.size();

                for(int i=0; i<size; i++) {

                    byte[] binary = manufacturerSpecificData.get( manufacturerSpecificData.keyAt(i) );

                    if (device.putBinary(getApplicationContext(), binary)) {
                        if (device.isDataReady())
                            device.updateViewTag(mContext);
                    }

                    if (currentDevice == device) {
                        refreshDeviceUI(false);
                    }

                }

            }


        }
    };


    /**
     * Created by runnableRefreshDevice when the "EnableOutdoor" preference is on, and stored in
     * `devices` under the key "Outdoor". It is set back to null when the preference is turned off.
     */
    IOTOutdoor iotOutdoor = null;
    /** Counts the pauses; an outdoor sync begun before the latest pause re-arms no refresh. */
    int outdoorSyncRound = 0;

    /**
     * Posted 10 seconds after each runnableRefreshDevice run with outdoor enabled. The pause
     * counter is captured before the asynchronous sync starts, so the callback can tell whether a
     * pause happened in between.
     */
    Runnable runnableRefreshOutdoor = new Runnable() {
        @Override
        public void run() {

            if (iotOutdoor == null)
                return;

            final int round = outdoorSyncRound;
            iotOutdoor.syncServer(mContext, new IOTOutdoor.SyncCallback() {
                @Override
                public void done(JSONObject outdoorJSONObject) {

                    // This re-arms the full device refresh 10 minutes later, whether or not the
                    // sync returned data. That is what keeps the outdoor sync repeating. A sync
                    // that was running when the screen paused re-arms nothing: paused, nothing
                    // refreshes, and onResume starts the chain again.
                    if (round == outdoorSyncRound)
                        handler.postDelayed(runnableRefreshDevice, 10*60*1000);

                    // Only a non-null result is saved, under the same two keys that
                    // runnableRefreshDevice reads back. This keeps the next rebuild from
                    // overwriting fresh data with an older cache. outdoorGPSRunnable saves its
                    // result the same way.
                    if (outdoorJSONObject != null) {
                        Editor editor = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS).edit();
                        editor.putString("OutdoorName", iotOutdoor.getName());
                        editor.putString("OutdoorObject", outdoorJSONObject.toString());

                        editor.apply();

                        iotOutdoor.updateViewTag(mContext);

                        if (currentDevice == iotOutdoor) {
                            refreshDeviceUI(false);
                        }
                    }

                }
            });

        }
    };

    /**
     * Periodic redraw. refreshDeviceUI re-posts this runnable itself, so the cycle continues every
     * DEVICE_UI_REFRESH_TIMEOUT until no device is selected or the activity pauses.
     */
    Runnable runnableRefreshDeviceUI = new Runnable() {
        @Override
        public void run() {

            refreshDeviceUI(false);
        }
    };

    Runnable runnableSensorView = new Runnable() {
        @Override
        public void run() {

            updateSensorView();

        }
    };

    /**
     * Reconciles the device list with saved state, then updates the UI. In order, it sets up the
     * outdoor device, walks the saved BLE addresses, validates currentDevice, resumes scanning,
     * loads cached values, starts the server query or the first-run flow, sorts the wheel, handles
     * a pending intent, and redraws.
     */
    Runnable runnableRefreshDevice = new Runnable() {
        @Override
        public void run() {

            // Outdoor Device
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Both preferences default to false, so neither the outdoor device nor its location
            // updates exist until the user enables them.
            boolean enableOutdoor = sharedPrefs.getBoolean("EnableOutdoor", false);

            boolean enableOutdoorGPS = sharedPrefs.getBoolean("EnableOutdoorGPS", false);

            if (enableOutdoor) {

                if (iotOutdoor == null) { // Create Outdoor Object if enable first time
                    iotOutdoor = new IOTOutdoor();
                    SharedPreferences sharedPrefBeltaria = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
                    iotOutdoor.setName(sharedPrefBeltaria.getString("OutdoorName", ""));

                    // The new wheel entry starts disabled with a value of Float.MIN_VALUE, the
                    // same initial state the BLE and server paths give their devices;
                    // updateViewTag later fills it in.
                    WheelView.WheelViewChild viewTag = wvDevices.createChildView(0, iotOutdoor.getName());
                    viewTag.setTag(iotOutdoor);
                    viewTag.setEnabled(false);
                    viewTag.setValue(Float.MIN_VALUE);
                    iotOutdoor.setViewTag(mContext, viewTag);

                    devices.put("Outdoor", iotOutdoor);

                    // Seeds the new object from the cached outdoor JSON, which defaults to "{}"
                    // when none is stored. Any parse failure is ignored, so a bad cache leaves the
                    // object without values instead of stopping the refresh.
                    try {
                        iotOutdoor.parseRemoteData(new JSONObject(sharedPrefBeltaria.getString("OutdoorObject", "{}")));
                    } catch (Exception e) {

                    }

                } else {

                    // For an existing object, the name and cached data are re-read on each run, so
                    // data saved by the sync and GPS callbacks is applied again. The map entry is
                    // put back under the same key.
                    SharedPreferences sharedPrefBeltaria = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);

                    iotOutdoor.setName(sharedPrefBeltaria.getString("OutdoorName", ""));

                    try {
                        iotOutdoor.parseRemoteData(new JSONObject(sharedPrefBeltaria.getString("OutdoorObject", "{}")));
                    } catch (Exception e) {

                    }
                    devices.put("Outdoor", iotOutdoor);
                }
                // Let the outdoor device sync itself with the server
                handler.postDelayed(runnableRefreshOutdoor, 10000);

                // Location updates start only when both outdoor preferences are on. Because this
                // runs on every refresh, enableOutdoorGPS is called again each time.
                if (enableOutdoorGPS) {
                    enableOutdoorGPS();
                }

                iotOutdoor.updateViewTag(mContext);

                if (currentDevice == iotOutdoor)
                    refreshDeviceUI(false);

            } else if (iotOutdoor != null) {

                // Turning outdoor off removes its wheel entry, its map entry and the reference.
                // Its cached name and data stay in preferences, so turning it back on restores the
                // last known values.
                wvDevices.deletChildView((WheelViewChild) iotOutdoor.getViewTag(), null);
                devices.remove("Outdoor");
                iotOutdoor = null;

            }

            // The "BleAddresses" string set lists every saved device address. A null set means
            // none were saved, so the loop is skipped and only the outdoor device can be present.
            Set<String> macStrings = getSharedPreferences("A2Sensors", Context.MODE_MULTI_PROCESS).getStringSet("BleAddresses", null);

            if (macStrings != null) {

                for(String macAddress : macStrings) {

                    // Upper-casing makes the map keys consistent for addresses saved in any case;
                    // "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF". The same upper-case form
                    // names the "DEVICE_" preference file.
                    macAddress = macAddress.toUpperCase();

                    SharedPreferences devicePrefs = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);

                    // Called for every saved address before the bind check, so it also runs for
                    // addresses that are then dropped below.
                    DeviceCenterActivity.syncDevice(mContext, macAddress);
                    logHelper(Log.INFO, "runnableRefreshDevice:" + macAddress);

                    // An address whose "bind" flag is false or missing loses any device object and
                    // wheel entry it had. The address itself stays in the saved set, so it is
                    // checked again on every refresh.
                    if (devicePrefs == null || !devicePrefs.getBoolean("bind", false)) {

                        if (devices.containsKey(macAddress)) {

                            IOTDevice device = devices.get(macAddress);

                            if (device.getViewTag() != null)
                                wvDevices.deletChildView((WheelViewChild) device.getViewTag(), null);

                            devices.remove(macAddress);
                        }

                        continue;

                    }

                    // A new device is instantiated by reflection from its stored "deviceClass". A
                    // missing class name or a failed instantiation skips the address for this run
                    // only; the next refresh tries again.
                    if (!devices.containsKey(macAddress)) {

                        String className = devicePrefs.getString("deviceClass", null);
                        if (className == null) {
                            logHelper(Log.ERROR, "no className:" + macAddress);
                            continue;
                        }

                        IOTDevice device = null;

                        try {
                            Class<?> klass = Class.forName(className);
                            device = (IOTDevice) klass.newInstance();
                            device.setContext(mContext);
                        } catch (Exception e) {
                            logHelper(Log.ERROR, "Class not found" + e.toString());
                            continue;
                        }

                        if (device == null) {
                            logHelper(Log.ERROR, "Class not found");
                            continue;
                        }

                        device.setMac(macAddress);

                        // The wheel entry is created with whatever name the device has at this
                        // point. The stored name is applied just below and pushed to the wheel
                        // entry at the end of the loop body.
                        WheelViewChild viewTag = wvDevices.createChildView(device.getName());
                        viewTag.setTag(device);
                        viewTag.setEnabled(false);
                        viewTag.setValue(Float.MIN_VALUE);
                        device.setViewTag(mContext, viewTag);

                        if (device instanceof IOTBeltaRia2)
                            viewTag.setDrawable(getDrawable(R.drawable.beltaria_x_1));

                        devices.put(macAddress, device);

                    }

                    // Update device name
                    IOTDevice device = devices.get(macAddress);

                    // Runs for new and existing devices alike. The item order, which defaults to
                    // -1, drives performSort. historyFrom, which also defaults to -1, is what
                    // updateSensorLayout checks, treating values of zero or less as no history
                    // available.
                    device.setItemOrder(devicePrefs.getInt("itemOrder", -1));

                    device.setName( devicePrefs.getString("name", "") );

                    if (device instanceof IOTBeltaRia2)
                        ((IOTBeltaRia2) device).setHistoryFrom( devicePrefs.getLong("historyFrom", -1) );

                    ((WheelViewChild)device.getViewTag()).setName( device.getName() );

                }

            }


            // The selected device is looked for by identity among the current map values. If it
            // has been removed, the selection is cleared and the pager returns home. That jump is
            // posted, so it runs after this refresh finishes.
            if (currentDevice != null) {

                boolean found = false;
                for (Map.Entry<String, IOTDevice> entry : devices.entrySet()) {
                    IOTDevice device = entry.getValue();
                    if (currentDevice == device) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    currentDevice = null;
                    handler.post(new Runnable() {
                        public void run() {
                            onHomeClicked.onClick(null);
                        }
                    });
                }

            }

            // Scanning resumes only when at least one device exists and the phone supports BLE. A
            // NEED_PERMISSION result ends the whole run here, skipping the cache load, the account
            // sync, sorting, intent handling and the final redraw.
            if (devices.size() > 0) {

                if (BroadcastUtils.supportBluetoothLE(mContext)) {

                    int ret = broadcastUtils.resumeScan();

                    if (ret == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION)
                        return;

                    // ignoreBLE limits the request to enable Bluetooth to once per activity
                    // instance; onCreate resets it. The toast shows the literal text in the call.
                    if (ret == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE && !ignoreBLE) {

                        Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();

                        // Ask to enable Bluetooth

                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                        startActivityForResult(enableBtIntent, 1);

                        ignoreBLE = true;

                    }

                }

            }

            // Loads cached values for every map entry. For the "Outdoor" key this reads
            // "DEVICE_Outdoor", which onPause never writes. A JSON error is logged and leaves that
            // device's values as they were.
            for (Map.Entry<String, IOTDevice> entry : devices.entrySet()) {

                SharedPreferences devicePrefs = getSharedPreferences("DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS);

                if (devicePrefs.contains("values")) {
                    try {
                        IOTDevice device = entry.getValue();
                        device.fromValueJSON(devicePrefs.getString("values", null));
                        device.updateViewTag(mContext);
                    } catch (Exception e) {
                        logHelper(Log.ERROR, "jsonException:" + e.toString());
                    }
                }

            }

            // Re-reads the stored name of every non-outdoor device, including devices the server
            // query added with server-side names, so the wheel sort below uses the saved names.
            for (Map.Entry<String, IOTDevice> entry : devices.entrySet()) {

                if (entry.getValue() instanceof IOTOutdoor)
                    continue;

                SharedPreferences devicePrefs = getSharedPreferences("DEVICE_" + entry.getKey(), Context.MODE_MULTI_PROCESS);
                entry.getValue().setName( devicePrefs.getString("name", "") );
            }



            // When signed in, settings are synced and the server query restarts now. Removing any
            // pending copy first keeps a single query chain running.
            if (accessToken != null) {

                BeltariaService.syncSettings(mContext, accessToken);

                // remote check
                handler.removeCallbacks(remoteDeviceRunnlable);
                handler.post(remoteDeviceRunnlable);

            } else {

                // When not signed in and no device exists, a user who had finished setup is sent
                // back through OOBEActivity. The flag is set to true first, so the next onResume
                // redirects as well.
                if (devices.size() == 0) {

                    SharedPreferences sharedPrefnActivity = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);

                    boolean isOOBE = sharedPrefnActivity.getBoolean("OOBE", true);

                    if (!isOOBE) {

                        Editor editor = sharedPrefnActivity.edit();

                        editor.putBoolean("OOBE", true);
                        editor.apply();

                        Intent intent = new Intent(mContext, OOBEActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        finish();
                        return;
                    }

                }
            }

            // Sorts after every add and remove above, so the wheel order reflects this run's final
            // device set.
            performSort();

            // Handle onNewIntent
            if (intentDevice != null) {
                // intentDevice comes from onNewIntent and is handled once, then cleared below. The
                // lookup uses the exact key, so it succeeds only if the intent's address string
                // matches a map key character for character.
                logHelper(Log.INFO, "intentDevice:" + intentDevice);
                if (devices.containsKey(intentDevice)) {
                    //show device default value
                    if (onHomeClicked != null)
                        onHomeClicked.onClick(null);

                    IOTDevice device = devices.get(intentDevice);

                    Object viewTag = device.getViewTag();
                    if (viewTag instanceof WheelViewChild) {
                        wvDevices.setCurrentFocus((WheelViewChild) viewTag);
                    }

                    // The "newDevice" action, compared without case, offers an IOTBeltaRia2 its
                    // Wi-Fi setup. It opens DevicePreferenceActivity with "triggerWifiSetting"
                    // set.
                    if (intentAction != null && intentAction.equalsIgnoreCase("newDevice")) {
                        if (device instanceof IOTBeltaRia2) {
                            // request wifi setting
                            showAlertDialog(R.string.home_request_wifi_setting, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();

                                    Intent intent = new Intent(getApplicationContext(), DevicePreferenceActivity.class);
                                    intent.putExtra("macAddress", device.getMac());
                                    intent.putExtra("triggerWifiSetting", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();
                                }
                            });
                        }
                    }
                } else {
                    showAlertDialog(R.string.home_device_not_found, null , null);
                }
                intentAction = null;
                intentDevice = null;
            }

            // Finishes with a redraw without animation, so the sensor layout is not rebuilt here;
            // only values and labels change.
            refreshDeviceUI(false);

            updateSensorView();

        }

    };

    /**
     * These three fields are shared by enableOutdoorGPS, the listener it creates,
     * outdoorGPSRunnable and onPause.
     */
    LocationManager lm = null;
    LocationListener ll = null;

    Location lastKnownLocation = null;

    /**
     * Sends the last accepted location to the outdoor device and saves a non-null result, the same
     * way the outdoor sync does. It does nothing while paused or when no location has been
     * accepted yet.
     */
    Runnable outdoorGPSRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isAlive) {
                return;
            }

            if (lastKnownLocation == null) {
                return;
            }

            logHelper(Log.INFO, "outdoorGPSRunnable:" + lastKnownLocation.toString());

            iotOutdoor.updateLocation(mContext, lastKnownLocation, new IOTOutdoor.SyncCallback() {

                @Override
                public void done(JSONObject outdoorJSONObject) {

                    if (outdoorJSONObject != null) {
                        Editor editor = getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS).edit();
                        editor.putString("OutdoorName", iotOutdoor.getName());
                        editor.putString("OutdoorObject", outdoorJSONObject.toString());

                        editor.apply();

                        iotOutdoor.updateViewTag(mContext);

                        if (currentDevice == iotOutdoor) {
                            refreshDeviceUI(false);
                        }
                    }

                }
            });

        }
    };

    /**
     * Set once the enable-Bluetooth request has been shown. It stays set until onCreate runs
     * again, so later refreshes do not repeat the request.
     */
    private boolean ignoreBLE = false;

    private BroadcastUtils broadcastUtils;

    /**
     * Needs coarse-location permission and at least one enabled provider, either GPS or network;
     * otherwise it logs and returns without registering. The listener is created only when ll is
     * null, which is after construction or after onPause has cleared it.
     */
    private void enableOutdoorGPS() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            logHelper(Log.ERROR, "enableOutdoorGPS:No Permission");
            return;
        }

        if (lm == null) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        boolean gpsIsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkIsEnable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsIsEnable && !networkIsEnable) {

            logHelper(Log.ERROR, "enableOutdoorGPS: Location Service is disable");
            return;

        }

        if (ll == null) {
            ll = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    logHelper(Log.INFO, "onLocationChanged:" + location.toString());
                    // Only react when moved more than 3000 meters

                    if (lastKnownLocation == null || location.distanceTo(lastKnownLocation) > 3000) {

                        // A fix is accepted only when none was accepted before or when it lies
                        // more than 3000 m from the last accepted one. For example, a move of 2500
                        // m is ignored. An accepted fix posts outdoorGPSRunnable 500 ms later.
                        lastKnownLocation = location;

                        handler.postDelayed(outdoorGPSRunnable, 500);

                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

            };
        }

        //
        //  update every 5 minutes or 60 meters
        //
        if(gpsIsEnable) {
            try {
                // 300000 ms is 5 minutes and 60 is metres. When no fix is held yet, the provider's
                // last known location seeds one. GPS is tried before network, so a GPS fix wins
                // when both providers have one.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 60, ll);
                if (lastKnownLocation == null) {
                    lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (SecurityException e) {
                // Permission Ask Failure
                logHelper(Log.ERROR, "requestLocationUpdates(GPS_PROVIDER):" + e.toString());
            }
        }

        if (networkIsEnable) {
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 60, ll);
                if (lastKnownLocation == null) {
                    lastKnownLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                // Permission Ask Failure
                logHelper(Log.ERROR, "requestLocationUpdates(NETWORK_PROVIDER):" + e.toString());
            }
        }

        // Because lastKnownLocation survives pauses and repeated calls, every call that ends with
        // a known fix posts outdoorGPSRunnable, including the call made on each device refresh.
        if (lastKnownLocation != null) {
            handler.postDelayed(outdoorGPSRunnable, 500);
        }

    }

    /**
     * The device whose details are on screen. Null means the empty home view. changeDeviceUI sets
     * it, and runnableRefreshDevice clears it when the device leaves the map.
     */
    IOTDevice currentDevice = null;

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and only leaves the activity when the drawer
        // is already closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    //  refreshDeviceUI
    //
    ////////////////////////////////////////////////////////////////////////////


    private void changeDeviceUI(IOTDevice device) {

        // Selecting the device already shown only redraws its values. A different device takes the
        // animated path, which rebuilds the sensor layout and history pages 300 ms later.
        if (currentDevice == device) {
            refreshDeviceUI(false);
        } else {
            currentDevice = device;
            refreshDeviceUI(true);
        }
    }

    /**
     * Cancels the pending periodic redraw at entry and re-posts it at the end, so one copy stays
     * queued. The null-device path returns early without re-posting, so periodic redraws stop
     * until a device is selected again.
     */
    private void refreshDeviceUI(boolean useAnimation) {

        handler.removeCallbacks(runnableRefreshDeviceUI);

        if (currentDevice == null) {

            if (tvDeviceName != null)
                tvDeviceName.setText("");

            if (tvIAQStatus != null)
                tvIAQStatus.setText("");

            if (tvUpdatedTime != null)
                tvUpdatedTime.setText("");

            if (containerSensors != null)
                containerSensors.removeAllViews();

            // With no device selected, any visible history page is paused and forgotten before its
            // view is removed below.
            if (currentPage != null) {
                currentPage.onPause();
                currentPage = null;
            }

            layoutRecommend.setVisibility(View.INVISIBLE);
            imageViewRecommend.setVisibility(View.GONE);
            imageViewQuality.setVisibility(View.GONE);
            imageViewClimate.setVisibility(View.GONE);

            // Child 0 is kept and every later child is removed. With three children, for example,
            // removeViews(1, 2) leaves only child 0; with one child the count is zero and nothing
            // is removed.
            mScrollContent.removeViews(1, mScrollContent.getChildCount() - 1);

            return;
        }


        if (tvDeviceName != null)
            tvDeviceName.setText(currentDevice.getName());

        setTitle(currentDevice.getName());

        if (tvIAQStatus != null) {
            if (currentDevice instanceof IOTBeltaRia)
                tvIAQStatus.setText(((IOTBeltaRia)currentDevice).getIAQStatus(mContext, false));
            else if (currentDevice instanceof IOTAirPurifier)
                tvIAQStatus.setText("");
        }

        if (tvUpdatedTime != null) {

            String updateTimeString = "";
            // The update time appears only when the device has data; otherwise the text is empty
            // and shown in the disabled color.
            if (currentDevice.isDataReady()) {

                // The update time turns grey when the device has no live link. Outdoor always
                // counts as linked. Other devices count as linked when BLE is on, and an
                // BeltaRia2 also when its internet link is on.
                updateTimeString = formatterUpdatedDatetime + formatterDatetime.format(currentDevice.getDataDate());

                boolean isEnable = currentDevice instanceof IOTOutdoor;

                if (!isEnable)
                    isEnable = currentDevice.isBLEEnable();

                if (!isEnable && currentDevice instanceof IOTBeltaRia2)
                    isEnable = ((IOTBeltaRia2) currentDevice).isInternetEnable();

                if (!isEnable)
                    tvUpdatedTime.setTextColor(disableColor);
                else
                    tvUpdatedTime.setTextColor(enableColor2);

            } else {
                tvUpdatedTime.setTextColor(disableColor);
            }


            tvUpdatedTime.setText(updateTimeString);

        }


        if (currentDevice instanceof IOTOutdoor) {
            if (ivInternet != null)
                ivInternet.setVisibility(View.GONE);
        } else if (currentDevice instanceof IOTBeltaRia2) {
            if (ivInternet != null)
                ivInternet.setVisibility(View.VISIBLE);

            // The cloud icon shows as on only when the device reports its internet link and the
            // user is signed in, since the server data needs a token.
            if (((IOTBeltaRia2) currentDevice).isInternetEnable() && accessToken != null) {
                ivInternet.setImageDrawable(drawableInternetOn);
            } else {
                ivInternet.setImageDrawable(drawableInternetOff);
            }

        } else {
            if (ivInternet != null)
                ivInternet.setVisibility(View.GONE);
        }



        // The BLE icon is hidden for the outdoor device, which has no Bluetooth link. For the
        // others it reflects isBLEEnable on every redraw.
        if (currentDevice instanceof IOTOutdoor) {
            if (ivBLE.getVisibility() == View.VISIBLE)
                ivBLE.setVisibility(View.GONE);
        } else {
            if (ivBLE.getVisibility() != View.VISIBLE)
                ivBLE.setVisibility(View.VISIBLE);

            if (currentDevice.isBLEEnable()) {
                ivBLE.setImageDrawable(drawableBLEOn);
            } else {
                ivBLE.setImageDrawable(drawableBLEOff);
            }
        }

        if (ivSetting.getVisibility() != View.VISIBLE)
            ivSetting.setVisibility(View.VISIBLE);


           // The recommendation row is shown only for IOTBeltaRia devices. The outdoor device and
           // other types hide the icons and make the layout invisible, which still keeps its
           // space.
           if (currentDevice instanceof IOTOutdoor) {
                imageViewRecommend.setVisibility(View.GONE);
                imageViewQuality.setVisibility(View.GONE);
                imageViewClimate.setVisibility(View.GONE);
                layoutRecommend.setVisibility(View.INVISIBLE);
            } else if (currentDevice instanceof IOTBeltaRia) {
                IOTBeltaRia beltaRiaDevice = (IOTBeltaRia) currentDevice;

                imageViewRecommend.setVisibility(View.VISIBLE);
                imageViewQuality.setVisibility(View.VISIBLE);
                imageViewClimate.setVisibility(View.VISIBLE);
                layoutRecommend.setVisibility(View.VISIBLE);


                // Its return value is unused here; it is called before getShowRecommend and the
                // drawable getters are read, in the same order that onRecommendTopicClicked uses.
                beltaRiaDevice.getSuggestionString(mContext);

                if (beltaRiaDevice.getShowRecommend()) {
                    imageViewRecommend.setImageResource(R.drawable.recommend);
                } else {
                    imageViewRecommend.setImageResource(R.drawable.recommend_none);
                }

                imageViewQuality.setImageResource(beltaRiaDevice.getRecommendTopicDrawable());
                imageViewClimate.setImageResource(beltaRiaDevice.getClimateDrawable());

            } else {
                imageViewRecommend.setVisibility(View.GONE);
                imageViewQuality.setVisibility(View.GONE);
                imageViewClimate.setVisibility(View.GONE);
                layoutRecommend.setVisibility(View.INVISIBLE);
            }

        // The animated path replaces any pending layout rebuild with one 300 ms away. The plain
        // path only updates the existing sensor view, so the layout and history pages are rebuilt
        // only when the device changes.
        if (useAnimation) {

            // Rebuild the sensor layout after a short delay
            handler.removeCallbacks(runnableUpdateSensorLayout);
            handler.postDelayed(runnableUpdateSensorLayout, 300);

        } else {
            updateSensorView();
        }

        handler.postDelayed(runnableRefreshDeviceUI, DEVICE_UI_REFRESH_TIMEOUT);

    }

    /**
     * Wraps updateSensorLayout so refreshDeviceUI can delay and cancel the rebuild through the
     * handler.
     */
    Runnable runnableUpdateSensorLayout = new Runnable() {
        @Override
        public void run() {

            updateSensorLayout();

        }
    };


    /**
     * Rebuilds the sensor view from currentDevice and replaces every pager page after the first. A
     * device that is not a ChartProvider gets a placeholder page with its button hidden. A
     * provider that needs a token the user lacks gets a sign-in page. One with no history start
     * gets a Wi-Fi setup page. Otherwise it gets one chart page per supported type.
     */
    private void updateSensorLayout() {

        if (containerSensors != null) {
            containerSensors.removeAllViews();
            ViewGroup sensorView = currentDevice.getSensorView(mContext, sensorViewListener);

            if (sensorView != null)
                containerSensors.addView(sensorView);

            updateSensorView();
        }

        mScrollContent.removeViews(1, mScrollContent.getChildCount() - 1);
        // The page map follows the views: a device that gets no charts keeps no earlier pages.
        historyPage.clear();

        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (currentDevice instanceof ChartProvider) {
            ChartProvider chartProv = (ChartProvider) currentDevice;

            // An empty token counts the same as a missing one. This branch returns right after
            // adding the sign-in page, so no chart pages are built.
            if (chartProv.needAccessToken() && ( accessToken == null || accessToken.length() == 0 ) ) {

                if (inflater != null) {

                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.page_history_not_support, null, false);

                    TextView tvContent = (TextView)relativeLayout.findViewById(R.id.textViewContent);
                    tvContent.setText(R.string.home_need_auth);

                    Button buttonGotoDeviceSetting = (Button) relativeLayout.findViewById(R.id.buttonGotoDeviceSetting);
                    if (buttonGotoDeviceSetting != null) {
                        buttonGotoDeviceSetting.setText(R.string.account_non_auth);
                        buttonGotoDeviceSetting.setVisibility(View.VISIBLE);
                        buttonGotoDeviceSetting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                showProfileActivity();

                            }
                        });

                    }

                    mScrollContent.addView(relativeLayout);

                }
                return;
            }
            // A history start of zero or less, including the -1 default read from preferences,
            // means there is no history to chart yet, so the user is sent to Wi-Fi setup for the
            // current device.
            if (chartProv.getHistoryFrom() <= 0) {

                if (inflater != null) {

                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.page_history_not_support, null, false);

                    TextView tvContent = (TextView)relativeLayout.findViewById(R.id.textViewContent);
                    tvContent.setText(R.string.home_need_wifi_setting);

                    Button buttonGotoDeviceSetting = (Button) relativeLayout.findViewById(R.id.buttonGotoDeviceSetting);
                    if (buttonGotoDeviceSetting != null) {
                        buttonGotoDeviceSetting.setVisibility(View.VISIBLE);
                        buttonGotoDeviceSetting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(getApplicationContext(), DevicePreferenceActivity.class);
                                intent.putExtra("macAddress", currentDevice.getMac());
                                intent.putExtra("triggerWifiSetting", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        });

                    }

                    mScrollContent.addView(relativeLayout);

                }
            } else {

                // One page is added for each supported data type.
                for (DataType dataType : chartProv.getSupportDataType()) {
                    appendHistoryView(dataType);
                }
            }

        } else {
            if (inflater != null) {

                RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.page_history_not_support, null, false);

                relativeLayout.findViewById(R.id.buttonGotoDeviceSetting).setVisibility(View.INVISIBLE);

                mScrollContent.addView(relativeLayout);
            }
        }

    }

    /**
     * Appends one chart page after the existing pages, so the page order follows the order of
     * getSupportDataType. The page is also registered in historyPage under its type.
     */
    private void appendHistoryView(DataType dataType)
    {
        DeviceHistoryPage page = new DeviceHistoryPage(mContext);

        // This cast assumes every ChartProvider shown here is an IOTBeltaRia2.
        page.setPageType(this, (IOTBeltaRia2)currentDevice, dataType, accessToken);

        mScrollContent.addView(page);

        historyPage.put(dataType, page);

    }

    /**
     * Tapping a sensor in the sensor view jumps the pager to that type's chart page. Types without
     * a page, such as on the placeholder layouts, do nothing.
     */
    IOTDevice.SensorViewListener sensorViewListener = new IOTDevice.SensorViewListener() {
        @Override
        public void onClick(DataType dataType) {

            if (historyPage.containsKey(dataType)) {
                DeviceHistoryPage page = (DeviceHistoryPage) historyPage.get(dataType);
                mPager.snapToPage(page);
            }

        }
    };

    /**
     * Opens the account screen; both the navigation header name and the sign-in page button use
     * it.
     */
    private void showProfileActivity()
    {
        startActivity(ProfileActivity.class);
    }

    /**
     * Launches through the application context, which is not an activity, so
     * FLAG_ACTIVITY_NEW_TASK is required for the start to succeed.
     */
    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(getApplicationContext(), cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }


    // Outdoor first, then by item order, then by name
    private void performSort() {

        if (wvDevices == null)
            return;

        wvDevices.performSort(new Comparator<WheelViewChild>() {
            @Override
            public int compare(WheelViewChild lhs, WheelViewChild rhs) {

                // The outdoor entry always compares as smaller, so it sorts first. Otherwise the
                // item order decides: 2 against 5 gives -3, so 2 comes first, and the default -1
                // sorts before 0. Equal orders fall back to names compared without case, so
                // "alpha" precedes "Beta".
                if (lhs.getTag() instanceof IOTOutdoor)
                    return -1;

                if (rhs.getTag() instanceof IOTOutdoor)
                    return 1;

                if (lhs.getTag() instanceof IOTDevice && rhs.getTag() instanceof IOTDevice) {

                    IOTDevice lhsDevice = (IOTDevice) lhs.getTag();
                    IOTDevice rhsDevice = (IOTDevice) rhs.getTag();

                    if (lhsDevice.getItemOrder() == rhsDevice.getItemOrder())
                        return lhsDevice.getName().compareToIgnoreCase(rhsDevice.getName());

                    return lhsDevice.getItemOrder() - rhsDevice.getItemOrder();
                }

                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

    }

    /**
     * Queries the server for the account's devices, adds newly bound ones, unbinds dropped ones,
     * updates names, history start and sensor data, then re-posts itself after
     * REMOTE_REFRESH_TIMER. It does nothing without a token or while paused.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {

            if (accessToken == null) {
                LOG.error("remoteDeviceRunnlable no accessToken");
                return;
            }

            if (!isAlive)
                return;

            // The flag and the spinning refresh icon both stay on until the callback runs; the
            // refresh button checks the flag to avoid starting a second query.
            isQueryingDevice = true;

            if (imageViewRefresh != null) {
                RotateAnimation anim = new RotateAnimation(0.0f, 360f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(2000);

                imageViewRefresh.startAnimation(anim);
            }

            BeltariaService.queryDevice(getApplicationContext(), accessToken, null, new BeltariaService.ServiceCallback() {
                @Override
                public void onCommandDone(int httpStatus, String msg) {

                    isQueryingDevice = false;
                    if (imageViewRefresh != null)
                        imageViewRefresh.clearAnimation();

                    if (httpStatus == 200) {

                        boolean needSync = false;

                        try {

                            JSONObject rootObject = new JSONObject(msg);
                            String retString = rootObject.getString("ret");

                            // A response other than "RET_OK" is only logged. Control still reaches
                            // the tag update and rescheduling below, so the query is retried on
                            // the normal timer.
                            if (!retString.equalsIgnoreCase("RET_OK")) {
                                Log.e(TAG, "queryDevice Error:" + msg);
                                LOG.error("queryDevice Error:" + msg);
                            } else {

                                JSONArray deviceArray = rootObject.getJSONArray("data");
                                int length = deviceArray.length();

                                for (int i = 0; i< length; i++) {

                                    JSONObject deviceObject = deviceArray.getJSONObject(i);

                                    try {

                                        String macString    = deviceObject.getString("mac");
                                        String statusString = deviceObject.getString("status");

                                        String deviceTypeString = deviceObject.getString("deviceType");

                                        // Entries with an empty mac, status or device type are
                                        // skipped. A missing key throws instead, and the
                                        // per-device catch below skips that entry.
                                        if (macString.length() == 0 || statusString.length() == 0 || deviceTypeString.length() == 0 ) //
                                            continue;

                                        SharedPreferences deviceSP = getSharedPreferences( "DEVICE_"+macString, Context.MODE_MULTI_PROCESS );

                                        // While this flag is set, the device is synced and skipped
                                        // for the whole round, including status handling and value
                                        // updates.
                                        if (deviceSP != null && deviceSP.getBoolean("needPushWifiCong2Server", false)) {
                                            logHelper(Log.INFO, "");
                                            DeviceCenterActivity.syncDevice(mContext, macString);
                                            continue;
                                        }

                                        // A status of "Y", in any case, adds a device not yet in
                                        // the map. Any other status unbinds and removes a device
                                        // that is in the map.
                                        if (statusString.equalsIgnoreCase("Y")) {

                                            if( !devices.containsKey(macString)) {

                                                // Any attempt to add a device asks for a rescan afterwards
                                                needSync = true;

                                                String className = DeviceCenterActivity.deviceTypeToClassName(deviceTypeString);

                                                IOTDevice device = null;

                                                try {
                                                    Class<?> klass = Class.forName(className);
                                                    device = (IOTDevice) klass.newInstance();
                                                    device.setContext(mContext);
                                                } catch (Exception e) {
                                                    logHelper(Log.ERROR, "Class not found" + e.toString());
                                                    continue;
                                                }

                                                if (device == null) {
                                                    logHelper(Log.ERROR, "Class not found" + deviceTypeString);
                                                    continue;
                                                }

                                                SharedPreferences sharedPrefnForDeviceMAC = getSharedPreferences("A2Sensors", Context.MODE_MULTI_PROCESS);

                                                // The server's mac string is added to the saved
                                                // address set if absent. editor.clear() wipes every
                                                // other key in the "A2Sensors" file before the set
                                                // is written back, so this file holds only this key
                                                // afterwards.
                                                Set<String> macStrings = sharedPrefnForDeviceMAC.getStringSet("BleAddresses", new HashSet<String>());

                                                macString = deviceObject.getString("mac");

                                                if (!macStrings.contains( macString )) {
                                                    macStrings.add(macString);

                                                    SharedPreferences.Editor editor = sharedPrefnForDeviceMAC.edit();

                                                    editor.clear();
                                                    editor.putStringSet("BleAddresses", macStrings);
                                                    editor.apply();
                                                }

                                                SharedPreferences devicePrefs = getSharedPreferences( "DEVICE_"+macString, Context.MODE_MULTI_PROCESS );
                                                SharedPreferences.Editor editor = devicePrefs.edit();

                                                // Name precedence is the server's name, then the
                                                // name already stored, then the device type's
                                                // default name. Saving "bind" and "deviceClass" lets
                                                // runnableRefreshDevice recreate the device on later
                                                // refreshes.
                                                String name = devicePrefs.getString( "name", device.getDefaultDeviceName(mContext) );

                                                if (deviceObject.has("name"))
                                                    name = deviceObject.getString("name");

                                                editor.putString("name", name);
                                                editor.putBoolean("bind", true);
                                                editor.putString("deviceClass", className);

                                                editor.apply();

                                                devicePrefs = getSharedPreferences( "DEVICE_"+macString, Context.MODE_MULTI_PROCESS );

                                                // The mac is kept exactly as the server sent it,
                                                // without upper-casing, and that form becomes the
                                                // map key and the "DEVICE_" file name.
                                                device.setMac(macString);
                                                device.setName( devicePrefs.getString("name", "") );

                                                WheelViewChild viewTag = wvDevices.createChildView(device.getName());
                                                viewTag.setTag(device);
                                                viewTag.setEnabled(false);
                                                viewTag.setValue(Float.MIN_VALUE);
                                                device.setViewTag(mContext, viewTag);


                                                if (device instanceof IOTBeltaRia2)
                                                    viewTag.setDrawable(getDrawable(R.drawable.beltaria_x_1));

                                                devices.put(macString, device);

                                            }



                                        } else {

                                            // The device is unbound in its preferences before it
                                            // is removed, so runnableRefreshDevice drops it too
                                            // instead of recreating it from the saved address.
                                            if (!statusString.equalsIgnoreCase("Y") && devices.containsKey(deviceObject.getString("mac"))) {

                                                SharedPreferences devicePrefs = getSharedPreferences( "DEVICE_"+deviceObject.getString("mac"), Context.MODE_MULTI_PROCESS );
                                                SharedPreferences.Editor editor = devicePrefs.edit();
                                                editor.putBoolean("bind", false);
                                                editor.apply();

                                                IOTDevice device = devices.get(deviceObject.getString("mac"));

                                                wvDevices.deletChildView((WheelViewChild) device.getViewTag(), null);
                                                devices.remove(deviceObject.getString("mac"));

                                            }

                                        }

                                        // Update name, history start and sensor values of a known device

                                        macString = deviceObject.getString("mac");

                                        // This runs for known devices and for the device just
                                        // added. The name and history start are written only when
                                        // they differ from the in-memory values. Sensor data is
                                        // parsed on every response for IOTBeltaRia2 devices.
                                        if (devices.containsKey(macString)) {
                                            IOTDevice ioteDevice = devices.get(macString);



                                            boolean needSave = false;
                                            SharedPreferences devicePrefs = getSharedPreferences( "DEVICE_"+macString, Context.MODE_MULTI_PROCESS );
                                            SharedPreferences.Editor editor = devicePrefs.edit();

                                            if (deviceObject.has("name")) {
                                                String newName = deviceObject.getString("name");
                                                if (!newName.equals(ioteDevice.getName())) {
                                                    needSave = true;
                                                    editor.putString("name", newName);
                                                    ioteDevice.setName(newName);
                                                }
                                            }

                                            if (deviceObject.has("historyFrom") && ioteDevice instanceof IOTBeltaRia2) {

                                                Long historyFrom = deviceObject.getLong("historyFrom");

                                                if (historyFrom != ((IOTBeltaRia2) ioteDevice).getHistoryFrom()) {
                                                    needSave = true;
                                                    editor.putLong("historyFrom", historyFrom);
                                                    ((IOTBeltaRia2) ioteDevice).setHistoryFrom(historyFrom);
                                                }

                                            }

                                            if (deviceObject.has("sensors") && ioteDevice instanceof IOTBeltaRia2) {
                                                ((IOTBeltaRia2) ioteDevice).parseRemoteData(deviceObject.getJSONObject("sensors"));
                                            }

                                            // Preferences are written at most once per device, and
                                            // only when the name or history start changed.
                                            if (needSave) {
                                                editor.apply();
                                            }

                                            if (currentDevice == ioteDevice)
                                                refreshDeviceUI(false);


                                        }


                                    } catch (Exception e) {
                                        // Skip this device
                                    }


                                }

                                // After adding at least one device, scanning is resumed if it is
                                // not already running, with the same enable-Bluetooth request as
                                // the refresh. A NEED_PERMISSION result returns from the callback,
                                // skipping the sort, the tag updates and the next scheduled query.
                                if (needSync && devices.size() > 0) {

                                    if ( !broadcastUtils.isScanning() ) {

                                        int ret = broadcastUtils.resumeScan();

                                        if (ret == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION)
                                            return;

                                        if (ret == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE && !ignoreBLE) {
                                            Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();

                                            // Ask to enable Bluetooth

                                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                                            startActivityForResult(enableBtIntent, 1);

                                            ignoreBLE = true;

                                        }
                                    }
                                    performSort();
                                }

                            }
                        } catch (Exception e) {

                            Log.e(TAG, "queryDevice Error:" + e.toString());
                            LOG.error("queryDevice Error:" + e.toString());

                        }
                    } else {

                        Log.e(TAG, "queryDevice Error:" + String.valueOf(httpStatus));
                        LOG.error("queryDevice Error:" + String.valueOf(httpStatus));

                        // triggerRefresh is set only by the refresh button, so the network error
                        // dialog appears only for user-started queries. It is reset after every
                        // response.
                        if (triggerRefresh) {
                            showAlertDialog(R.string.server_notwork_unavailable, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();
                                }
                            }, null);
                        }

                    }

                    triggerRefresh = false;

                    // If the activity paused while the query was running, the callback stops here,
                    // and the query chain is not re-armed until runnableRefreshDevice starts it
                    // again.
                    if (!isAlive) {
                        return;
                    }

                    for (Map.Entry<String, IOTDevice> entry : devices.entrySet()) {
                        entry.getValue().updateViewTag(mContext);
                    }

                    // With no devices left, the user is offered the add-device screen. Both
                    // choices finish this activity and no further query is posted. Otherwise the
                    // next query runs in 60000 ms.
                    if (devices.size() == 0) {
                        showAlertDialog(R.string.home_no_device,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), DeviceNewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(intent);
                                        finish();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                    } else {
                        handler.postDelayed(remoteDeviceRunnlable, REMOTE_REFRESH_TIMER);
                    }
                }
            });

        }
    };

    /**
     * True from the start of a server query until its callback. The refresh button returns early
     * while it is set, after setting triggerRefresh.
     */
    boolean isQueryingDevice = false;
    private ImageView imageViewRefresh = null;

    /**
     * Keyed by device address, as read from preferences or from the server, or by "Outdoor" for
     * the outdoor device. Each value is shown on the wheel through its view tag.
     */
    Map<String, IOTDevice> devices = new HashMap<String, IOTDevice>();

    private WheelView wvDevices;
    private RelativeLayout containerSensors;
    private TextView tvDeviceName;

    /**
     * Formats the device's data time as year/month/day with 24-hour time. refreshDeviceUI prefixes
     * it with the value_updated_formatter string.
     */
    SimpleDateFormat formatterDatetime   = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private TextView tvUpdatedTime;

    private TextView tvIAQStatus;

    String formatterUpdatedDatetime;

    /**
     * Loaded in onCreate. refreshDeviceUI greys the update time with disableColor and uses
     * enableColor2 for a linked device.
     */
    int disableColor;
    int enableColor;
    int enableColor2;


    private ImageView imageViewRecommend;

    private ImageView imageViewQuality, imageViewClimate;

    private View layoutRecommend;

    Drawable drawableBLEOn;
    Drawable drawableBLEOff;

    Drawable drawableInternetOn;
    Drawable drawableInternetOff;


    /**
     * The history page now visible in the pager, or null on the home page. The page-change
     * listener sets and clears it, and onPause and onResume pause and resume it.
     */
    public DeviceHistoryPage currentPage = null;

    ImageView ivProfile;


    TextView tvName;
    TextView tvEmail;

    /**
     * Copied from the "Account" preferences on each resume. Null means not signed in, which
     * disables server queries and token-gated charts.
     */
    String accessToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Seeds unitMapping before onResume compares against it, and creates broadcastUtils before
        // the first runnableRefreshDevice can resume scanning.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        unitMapping.put(DataType.CO2, true);       // CO2, TVOC, HCHO
        unitMapping.put(DataType.TVOC, true);
        unitMapping.put(DataType.HCHO, true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        actionBar = getSupportActionBar();

        ivSetting = new ImageView(this);
        ivSetting.setImageResource(R.drawable.device_setting_home);
        ivSetting.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        imageViewRefresh = new ImageView(this);
        imageViewRefresh.setImageResource(R.drawable.button_refresh);
        imageViewRefresh.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Replaces the title with a custom view, hides its back button and appends the refresh and
        // settings buttons built above.
        if (actionBar != null) {

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setCustomView(R.layout.title_bar_activity);

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.activity_title_background));
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setIcon(R.color.transparent);

            View backButton = actionBar.getCustomView().findViewById(R.id.title_button_back);
            backButton.setVisibility(View.GONE);

            appendFunctionButton(imageViewRefresh);
            appendFunctionButton(ivSetting);
        }

        // The header views are looked up once. onResume later fills them from the account
        // preferences.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // NavigationView Head
        if (navigationView != null) {

            View headerView = navigationView.getHeaderView(0);

            if (headerView != null) {
                tvName = (TextView) headerView.findViewById(R.id.textViewAccount);
                tvEmail = (TextView) headerView.findViewById(R.id.textViewEmail);
                ivProfile = (ImageView) headerView.findViewById(R.id.imageViewProfile);
            }


            if (tvName != null) {
                tvName.setText(R.string.account_non_auth);
                tvName.setClickable(true);
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showProfileActivity();

                    }
                });
            }

        }


        mScrollView = (ScrollView) findViewById(R.id.content_home);
        mScrollContent = (ViewGroup) findViewById(R.id.content);

        ivInternet  = (ImageView) findViewById(R.id.ivInternet);
        ivBLE = (ImageView) findViewById(R.id.ivBLE);
        // The link icons and settings button stay hidden until refreshDeviceUI draws a selected
        // device.
        ivInternet.setVisibility(View.INVISIBLE);
        ivBLE.setVisibility(View.INVISIBLE);
        ivSetting.setVisibility(View.INVISIBLE);

        imageViewRecommend  = (ImageView) findViewById(R.id.imageViewRecommend);
        imageViewQuality    = (ImageView) findViewById(R.id.imageViewQuality);
        imageViewClimate    = (ImageView) findViewById(R.id.imageViewClimate);

        layoutRecommend = findViewById(R.id.layoutRecommend);

        imageViewRecommend.setVisibility(View.GONE);
        imageViewQuality.setVisibility(View.GONE);
        imageViewClimate.setVisibility(View.GONE);
        layoutRecommend.setVisibility(View.INVISIBLE);

        imageViewRecommend.setOnClickListener(onRecommendClicked);
        imageViewQuality.setOnClickListener(onRecommendTopicClicked);
        imageViewClimate.setOnClickListener(onClimateClicked);




        tvDeviceName    = (TextView) findViewById(R.id.tvDeviceName);
        tvIAQStatus     = (TextView) findViewById(R.id.tvIAQStatus);
        tvUpdatedTime = (TextView) findViewById(R.id.tvUpdatedTime);

        wvDevices = (WheelView) findViewById(R.id.wheelHome);
            containerSensors = (RelativeLayout) findViewById(R.id.containerSensors);

        // The pager pages through the scroll content, with child 0 as the home page. Touches go to
        // the wheel until a chart page is shown.
        mPager = new ScrollViewPager(mScrollView, mScrollContent);
        mPager.addTouchDispatcher(wvDevices);

        mPager.setOnPageChangeListener(new ScrollViewPager.PageCallback() {
                                            // Leaving a chart page pauses it and clears
                                            // currentPage. Entering one resumes it and sends
                                            // touches to its chart; any other page sends touches
                                            // to the wheel. The page controls are then updated for
                                            // the new index.
                                            public void onPageChanged(int index, View page) {

                                                logHelper(Log.INFO, "ScrollViewPager page index:" + String.valueOf(index));

                                                if (currentPage != null) {
                                                    dismissProgressDialog();
                                                    currentPage.onPause();
                                                    currentPage = null;
                                                }

                                                if (page instanceof DeviceHistoryPage) {
                                                    DeviceHistoryPage deviceHistoryPage = (DeviceHistoryPage) page;
                                                    deviceHistoryPage.onResume();
                                                    currentPage = deviceHistoryPage;

                                                    mPager.addTouchDispatcher(currentPage.getChart());
                                                } else {
                                                    mPager.addTouchDispatcher(wvDevices);
                                                }

                                                refreshPager(index);

                                            }
                                        }
        );

        if (tvDeviceName != null) {
            tvDeviceName.setText("");
        }


        // Each wheel child's tag is the IOTDevice set when the child was created, so a tap selects
        // that device.
        wvDevices.setOnItemClickListener(new WheelView.OnItemClickListener() {
            public void onItemClick(View view, WheelViewChild item) {

                changeDeviceUI((IOTDevice) item.getTag());

            }
        });


        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The outdoor device opens the app preferences. Every other device opens its own
                // preferences by address. With no selection the button does nothing.
                if (currentDevice != null) {
                    if (currentDevice instanceof IOTOutdoor) {
                        startActivity(A2PreferenceActivity.class);

                    } else {
                        Intent intent = new Intent(getApplicationContext(), DevicePreferenceActivity.class);
                        intent.putExtra("macAddress", currentDevice.getMac());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            }
        });

        // triggerRefresh is set before the busy check, so a query already running still reports
        // network errors with a dialog. Otherwise any queued query is replaced by one that runs
        // now.
        if (imageViewRefresh!=null) {
            imageViewRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (accessToken == null) {
                        imageViewRefresh.setVisibility(View.GONE);
                    }

                    triggerRefresh = true;

                    if (isQueryingDevice)
                        return;

                    handler.removeCallbacks(remoteDeviceRunnlable);
                    handler.post(remoteDeviceRunnlable);
                }
            });
        }

        ignoreBLE = false;

        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);

        // **************
        // get key hash
        // **************
        Log.i(TAG, "hash key:getPackageInfo");
        try {

            // Each signing certificate is digested with SHA and Base64 encoded. Flag 0 is
            // Base64.DEFAULT, which ends the text with a line break. The result is only logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.beltaria.airmentorx", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashkey = new String(Base64.encode(md.digest(), 0));
                logHelper(Log.INFO, "hash key:"+hashkey);
            }

        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        drawableBLEOn = getResources().getDrawable(R.drawable.ble_status_on);
        drawableBLEOff = getResources().getDrawable(R.drawable.ble_status_off);

        drawableInternetOn = getResources().getDrawable(R.drawable.cloud_status_on);
        drawableInternetOff = getResources().getDrawable(R.drawable.cloud_status_off);

        formatterUpdatedDatetime = getResources().getString(R.string.value_updated_formatter);

        disableColor = getResources().getColor(R.color.default_activity_disable_text_color);
        enableColor  = getResources().getColor(R.color.default_activity_text_color);
        enableColor2 = getResources().getColor(R.color.home_label);

        if (APP_VERSION == null) {

            APP_VERSION = "Unknown Version";
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                APP_VERSION = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            logHelper(Log.INFO, "APP version:" + APP_VERSION);
        }

        BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());


        // The launch intent goes through onNewIntent, so its device extras are handled by the
        // first runnableRefreshDevice exactly like a later intent.
        Intent intent = getIntent();
        if (intent != null) {
            logHelper(Log.DEBUG, "onNewIntent - onCreate:" + intent);
            onNewIntent(intent);
        }

        pageControls = findViewById(R.id.layoutPageControls);
        pageUp   = findViewById(R.id.ivPrevious);
        pageDown = findViewById(R.id.ivNext);
        pageHome = findViewById(R.id.ivHome);

        // The page controls start hidden; refreshPager shows them once the pager leaves page 0.
        if (pageControls != null)
            pageControls.setVisibility(View.INVISIBLE);
        pageHome.setOnClickListener(onHomeClicked);
        pageDown.setOnClickListener(onPagedownClicked);
        pageUp.setOnClickListener(onPageupClicked);

        ivPageMore = findViewById(R.id.ivPageMore);
        if (ivPageMore != null) {
            ivPageMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Jumps straight to the first page after home, which is the first chart or
                    // placeholder page.
                    if (mPager != null)
                        mPager.snapToPage(1);

                }
            });
        }



    }



    /**
     * Returns the pager to the home page. runnableRefreshDevice also calls it when the selected
     * device disappears and before focusing a device named by an intent.
     */
    View.OnClickListener onHomeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPager.snapToPage(0, 400f);
        }
    };

    /**
     * Moves one page relative to the pager's current page; refreshPager hides the next button on
     * the last page.
     */
    View.OnClickListener onPagedownClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPager.snapToPage(mPager.getCurrentPage() + 1);
        }
    };

    View.OnClickListener onPageupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPager.snapToPage(mPager.getCurrentPage() - 1);
        }
    };

    /**
     * Index 0 hides the controls. On other pages the next button is hidden on the last page; with
     * three pages, for example, index 2 hides it. The previous button is never hidden here.
     */
    private void refreshPager(int index) {
        if (pageControls == null)
            return;
        if (index <= 0) {
            pageControls.setVisibility(View.INVISIBLE);
        } else {
            pageControls.setVisibility(View.VISIBLE);

            if (pageDown != null) {
                if (index >= mPager.getPageCount() - 1) {
                    pageDown.setVisibility(View.INVISIBLE);
                } else {
                    pageDown.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only IOTBeltaRia devices have suggestions. When getShowRecommend is true, the dialog opens
     * RecommendActivity with the device's value JSON and address; otherwise it offers the
     * knowledge center.
     */
    private View.OnClickListener onRecommendClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if ( currentDevice == null || !(currentDevice instanceof IOTBeltaRia) )
                return;

            final IOTBeltaRia beltaRiaDevice = (IOTBeltaRia) currentDevice;

            String suggestion = beltaRiaDevice.getSuggestionString(mContext);

            if (beltaRiaDevice.getShowRecommend()) {

                showAlertDialog(suggestion,
                        getResources().getString(R.string.category_goto_detail), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dismissDialog();

                                Intent intent = new Intent(HomeActivity.this, RecommendActivity.class);
                                intent.putExtra("values", beltaRiaDevice.getValueJSON());
                                intent.putExtra("macAddress", beltaRiaDevice.getMac());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, getResources().getString(R.string.button_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });
            } else {
                showAlertDialog(suggestion,
                        getResources().getString(R.string.menu_item_knowledge_center), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                startActivity(KnowledgeCenterActivity.class);

                                dismissDialog();
                            }
                        }, null, null);
            }
        }
    };

    /**
     * getSuggestionString is called before getRecommendTopic, as in refreshDeviceUI, and its
     * return value is unused.
     */
    private View.OnClickListener onRecommendTopicClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if ( currentDevice == null || !(currentDevice instanceof IOTBeltaRia) )
                return;

            final IOTBeltaRia beltaRiaDevice = (IOTBeltaRia) currentDevice;

            beltaRiaDevice.getSuggestionString(mContext);

            showRecommend(beltaRiaDevice.getRecommendTopic());

        }
    };

    private View.OnClickListener onClimateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( currentDevice == null || !(currentDevice instanceof IOTBeltaRia) )
                return;

            final IOTBeltaRia beltaRiaDevice = (IOTBeltaRia) currentDevice;
            showRecommend(beltaRiaDevice.getClimateTopic());
        }
    };

    /**
     * A null or empty key opens nothing; any other key is passed to RecommendActivity as
     * "recommendTopic".
     */
    public void showRecommend(String textKey)
    {
        if (textKey==null || textKey.length() ==0)
            return;

        Intent intent = new Intent(this, RecommendActivity.class);
        intent.putExtra("recommendTopic", textKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    //Menu
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each known item opens its screen. The drawer closes and true is returned for every item,
        // including ids not matched here.
        if (id == R.id.menu_device_center) {

            startActivity(DeviceCenterActivity.class);

        } else if (id == R.id.menu_profile) {

            showProfileActivity();

        } else if (id == R.id.menu_knowledge_center) {

            startActivity(KnowledgeCenterActivity.class);

        } else if (id == R.id.menu_settings) {

            startActivity(A2PreferenceActivity.class);


        } else if (id == R.id.menu_product) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.product_web_site)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);


        } else if (id == R.id.menu_about) {

            startActivity(AboutActivity.class);

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Set by the refresh button and cleared after each query response. It decides whether a failed
     * query shows a dialog.
     */
    boolean triggerRefresh = false;

    /**
     * Set by onNewIntent and read by runnableRefreshDevice, which focuses that device, acts on the
     * action, then clears both fields.
     */
    String intentDevice = null;
    String intentAction = null;

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent. When both keys are present, "mac"
        // overrides "macAddress". The bundle checks read the same extras again, so they give the
        // same result.
        setIntent(intent);

        logHelper(Log.DEBUG, "onNewIntent");

        if (intent.hasExtra("macAddress"))
            intentDevice = intent.getStringExtra("macAddress");

        if (intent.hasExtra("mac"))
            intentDevice = intent.getStringExtra("mac");

        if (intent.hasExtra("action"))
            intentAction = intent.getStringExtra("action");

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            if (bundle.containsKey("macAddress"))
                intentDevice = bundle.getString("macAddress");

            if (intent.hasExtra("mac"))
                intentDevice = intent.getStringExtra("mac");

            if (bundle.containsKey("action"))
                intentAction = bundle.getString("action");
        }

        logHelper(Log.DEBUG, "onNewIntent:" + intentDevice);

    }

}
