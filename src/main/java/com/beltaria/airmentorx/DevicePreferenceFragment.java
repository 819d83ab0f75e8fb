/*
 * Settings screen for one Bluetooth sensor device, identified by the MAC address in the launching
 * intent, whose concrete IOTDevice class is created by name from that device's own
 * SharedPreferences file. When the device is not connected, onResume starts a BLE scan through
 * BroadcastUtils; matching advertisements reach callback(), which connects the device, and
 * onConnectStateChanged then pushes saved settings back or resumes a pending Wi-Fi setup or
 * upgrade. Firmware upgrade is a step machine held in upgradeStep and advanced by repeated
 * updateFirmware() calls from HTTP callbacks, dialogs, the Wi-Fi status callback and progress
 * broadcasts, with one handler timeout re-armed at each waiting step. Nested dialog fragments
 * collect a new name, a server location, a Wi-Fi password and sleep-mode hours, and report back
 * through callbacks or a static back-reference.
 */
package com.beltaria.airmentorx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.ui.ImageCheckBoxView;
import com.beltaria.ui.ImageSwitchPreference;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.FileChooser;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IOTDeviceCallback to hear connection, status and debug events from the device, and
 * BroadcastScanCallback to receive BLE advertisements from the scanner that onResume creates.
 */
public class DevicePreferenceFragment extends PreferenceFragment implements
        IOTDevice.IOTDeviceCallback, BroadcastUtils.BroadcastScanCallback {
    /**
     * Number of taps on the model-name row, each within 500 ms of the previous one, that arms a
     * forced Wi-Fi firmware upgrade; CALIBRATION_TRIGGER below works the same way and adds the
     * calibration group back to the screen.
     */
    public static final int FORCE_WIFI_UPGRADE_TRIGGER = 10;
    public static final int CALIBRATION_TRIGGER = 6;
    /**
     * One tag serves both the Android log and the name of the SLF4J logger, so both outputs of
     * logHelper can be filtered the same way.
     */
    private static String TAG = "DevicePreferenceFragment";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);
    /**
     * MAC of the device on screen, read from the intent in onCreate. It names the per-device
     * preferences file DEVICE_<mac>, and firmware progress broadcasts are ignored unless their
     * macAddress extra matches it case-insensitively.
     */
    String macAddress = "";
    /**
     * Set while progress broadcasts report a state other than DONE and cleared when DONE arrives.
     */
    boolean firmware_upgrading = false;

    /**
     * Milliseconds: 60 s for a scan, for each waiting firmware step and for a Wi-Fi profile reply;
     * calibration gets 120 s.
     */
    public static final int DEVICE_OPERATION_TIMEOUT = 60 * 1000;
    public static final int DEVICE_CALIBRATE_TIMEOUT = 120 * 1000;

    public static final int CHECK_FIRMWARE_TIMEOUT = 10;
    /**
     * Steps of the upgrade state machine. Only STOP has a negative value, which updateFirmware()
     * reads as not running; the order of work is set by explicit assignments to upgradeStep, not
     * by these numbers.
     */
    public enum FirmwareUpgradeSteps {
        STOP(-1),
        INIT(0),
        OTA_FILE_PICK(1),
        CHECK_BLE_VERSION(2),
        CHECK_WIFI_VERSION(3),
        CONFIRM_DIALOG(4),
        REQ_WIFI_UPGRADE(5),
        CHK_WIFI_UPGRADE(6),
        DOWNLOAD_BLE_FIRMWARE(7),
        REQ_BLE_UPGRADE(8),
        DONE(9);

        private final int value;
        FirmwareUpgradeSteps(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }
    /**
     * Current upgrade step, STOP when idle. Written by updateFirmware, the dialogs and file
     * chooser it opens, the Wi-Fi OTA progress callback and the progress broadcast;
     * finishFirmwareUpdate puts it back to STOP.
     */
    FirmwareUpgradeSteps upgradeStep = FirmwareUpgradeSteps.STOP;
    /**
     * Hosting activity, set in onResume only when it is a GeneralActivity; the dialog helpers
     * below do nothing while it is null.
     */
    GeneralActivity parent = null;

    /**
     * When true, a successful connection, or a resume while already connected, calls
     * updateFirmware instead of writing settings back.
     */
    boolean triggerFWUpdate = false;
    BroadcastUtils broadcastUtils = null;
    /**
     * Taken from the intent; when true, connecting or resuming opens the Wi-Fi setup flow, which
     * clears it when the user cancels, the setup fails or the profile is handed to the device.
     */
    boolean triggerWifiSetting = false;
    /**
     * Remembers that the login screen was already opened for a missing access token, so the next
     * attempt clears both flags and stops instead of opening login again.
     */
    boolean requestLogin = false;

    /**
     * Per-device file DEVICE_<mac>, opened in multi-process mode; holds deviceClass, name,
     * LightLevel, SoundNotification and the six sleep-mode fields that the summaries and
     * writeBackSettings read.
     */
    SharedPreferences devicePreference;
    private Dialog mAlertDialog = null;

    RenameDialog mRenameDialog;
    LocationDialog mServerLocationDialog;

    /**
     * Parallel resource arrays; updatePrefSummary finds the stored value in the values array and
     * shows the name at the same index.
     */
    String[] lightNames;
    String[] lightValues;
    String[] soundNotificationNames;
    String[] soundNotificationValues;
    private IOTDevice device;
    private Context context;
    private Handler handler;
    /**
     * Status taken from the masked first manufacturer-data byte of the latest advertisement;
     * tryConnectionDevice resets it to 16 before each scan, and the connection summary picks a
     * different text whenever it differs from 16.
     */
    private int deviceStatus = 16;
    /**
     * Set when the user agrees to switch Bluetooth on from the prompt, and consumed by the
     * STATE_ON broadcast to start connecting.
     */
    private boolean triggerConnect = false;

    /**
     * Image handed to the device for flashing: either the file picked in debug mode or, just
     * before flashing, the downloaded temporary file.
     */
    private File localOTAFile = null;
    /**
     * Downloaded image in the cache directory; deleted by finishFirmwareUpdate and after a failed
     * upgrade result.
     */
    private File tmpOTAFile = null;
    /**
     * Firmware description from the server, narrowed to the entry for this model when one exists;
     * the keys read are version, wifiVersion, downloadPath and crc32.
     */
    private JSONObject jsonOTAObject = null;

    private String wifiVersion = null;
    /**
     * Read from the Account preferences on each onResume; while null, unbinding is done only
     * locally and Wi-Fi setup first sends the user to login.
     */
    private String accessToken = null;
    /**
     * Device token fetched from the server once per Wi-Fi setup and passed with SSID and password
     * to setWifiProfile.
     */
    private String deviceToken = null;

    /**
     * Set by ten quick taps, or by opening the rename dialog in debug mode. It makes the confirm
     * dialog appear even with nothing newer, and requests a Wi-Fi OTA whatever the versions;
     * cleared once that request is sent.
     */
    private boolean forceWifiUpgradge = false;

    /**
     * Posted 60 s after a scan starts. If the device is still not connected it stops the scan and
     * shows a not-found alert whose OK button starts a fresh scan.
     */
    Runnable runnableScanTimeout = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.DEBUG, "runnableScanTimeout");
            if (getActivity() == null) return;
            if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) return;
            broadcastUtils.stopScan();

            showAlertDialog(R.string.device_blue_not_found, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    tryConnectionDevice();
                }
            }, null);

        }
    };

    /**
     * Re-armed at every step that waits on the network or the device. It fails the upgrade only
     * during those six steps, so a pending timeout does nothing while the confirm dialog is open
     * or after STOP.
     */
    Runnable runnableUpgradeTimeout = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.INFO, "runnableUpgradeTimeout:" + upgradeStep);
            if (upgradeStep == FirmwareUpgradeSteps.CHECK_BLE_VERSION
                    || upgradeStep == FirmwareUpgradeSteps.CHECK_WIFI_VERSION
                    || upgradeStep == FirmwareUpgradeSteps.REQ_WIFI_UPGRADE
                    || upgradeStep == FirmwareUpgradeSteps.CHK_WIFI_UPGRADE
                    || upgradeStep == FirmwareUpgradeSteps.DOWNLOAD_BLE_FIRMWARE
                    || upgradeStep == FirmwareUpgradeSteps.REQ_BLE_UPGRADE)
                finishFirmwareUpdate(false, getString(R.string.preference_device_ota_timeout));

        }
    };
    /**
     * Posted when the Wi-Fi profile is sent. If no reply comes within 60 s it resets the response
     * to UNKNOWN and offers a retry; OK clears only the password, so the flow asks for it again
     * but reuses the captured network and device token.
     */
    Runnable runnableSetProfileTimeout = new Runnable() {
        @Override
        public void run() {
            if (device instanceof IOTBeltaRia2) {
                ((IOTBeltaRia2)device).wifiProfileResponse = IOTBeltaRia2.WifiProfileResponse.UNKNOWN;
                showAlertDialog(R.string.wifi_connection_timeout, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wifiPassword = null;
                        gotoWifiSettingActivity();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                    }
                });

            }
        }
    };

    private boolean debugMode = false;

    /**
     * Writes each message to both the Android log and the SLF4J logger at the matching level,
     * VERBOSE going to trace; any other level, such as Log.ASSERT, is dropped.
     */
    static public void logHelper(int level, String message) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, message);
                LOG.trace(message);
                break;
            case Log.DEBUG:
                Log.d(TAG, message);
                LOG.debug(message);
                break;
            case Log.INFO:
                Log.i(TAG, message);
                LOG.info(message);
                break;
            case Log.WARN:
                Log.w(TAG, message);
                LOG.warn(message);
                break;
            case Log.ERROR:
                Log.e(TAG, message);
                LOG.error(message);
                break;
            default:
                break;
        }
    }

    /**
     * Registered in onCreate for IOTBeltaRia2 devices only. Each updated() call queries Wi-Fi info
     * again until the device reports a Wi-Fi version, then refreshes the two rows that show it.
     */
    IOTBeltaRia2.WifiStatusCallback wifiStatusCallback = new IOTBeltaRia2.WifiStatusCallback() {

        @Override
        public void updated() {
            if (device instanceof IOTBeltaRia2) {
                IOTBeltaRia2 dev = (IOTBeltaRia2)device;
                if (dev.getWifiVersion() == null) {
                    dev.queryWifiInfo();
                } else {
                    updatePrefSummary(findPreference("UpdateNow"));
                    updatePrefSummary(findPreference("WifiSetting"));
                }
            }
        }

        // Acts only in CHK_WIFI_UPGRADE. Each report re-arms the 60 s timeout, so a long Wi-Fi OTA
        // fails only when reports stop for a minute; the bar shows the device's otaProgress field
        // rather than the argument.
        @Override
        public void otaProgress(int percent) {
            if (device instanceof IOTBeltaRia2) {
                if (upgradeStep == FirmwareUpgradeSteps.CHK_WIFI_UPGRADE) {
                    if (device instanceof IOTBeltaRia2) {
                        IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                        handler.removeCallbacks(runnableUpgradeTimeout);
                        handler.postDelayed(runnableUpgradeTimeout, DEVICE_OPERATION_TIMEOUT);
                        showProgressDialog(R.string.check_wifi_upgrade, dev.otaProgress);

                        // For reports of 10, 55 and 100, the first two only redraw the bar; 100
                        // moves to DOWNLOAD_BLE_FIRMWARE and re-enters updateFirmware, while -1
                        // ends the upgrade with the internet message.
                        if (percent == 100) {
                            upgradeStep = FirmwareUpgradeSteps.DOWNLOAD_BLE_FIRMWARE;
                            updateFirmware();
                        }
                        if (percent == -1) {
                            finishFirmwareUpdate(false, getString(R.string.preference_wifi_ota_internet));
                        }
                    }
                }
            }
        }

        // Reads the result from the device's wifiProfileResponse field, not the argument. INIT
        // means no reply yet, so the profile timeout stays pending; any other value cancels it and
        // shows done or timeout.
        @Override
        public void wifiProfile(IOTBeltaRia2.WifiProfileResponse resp) {
            if (device instanceof IOTBeltaRia2) {
                IOTBeltaRia2 targetDevice = (IOTBeltaRia2) device;
                if (targetDevice.wifiProfileResponse != IOTBeltaRia2.WifiProfileResponse.INIT) {
                    handler.removeCallbacks(runnableSetProfileTimeout);
                    // On success the password is stored in Wifi_Settings under the unquoted SSID,
                    // which pre-fills the password dialog on the next setup for that network.
                    if (targetDevice.wifiProfileResponse == IOTBeltaRia2.WifiProfileResponse.OK) {
                        if (wifiInfo != null && wifiInfo != null) {
                            String ssid = removeDoubleQuotes(wifiInfo.getSSID());
                            SharedPreferences wifiPreference = getActivity().getSharedPreferences("Wifi_Settings", Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = wifiPreference.edit();
                            editor.putString(ssid, wifiPassword);
                            editor.apply();
                        }
                        showAlertDialog(R.string.wifi_connection_done, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog();
                            }
                        }, null);
                        targetDevice.wifiProfileResponse = IOTBeltaRia2.WifiProfileResponse.UNKNOWN;
                    } else {
                        showAlertDialog(R.string.wifi_connection_timeout, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissDialog();
                            }
                        }, null);
                        targetDevice.wifiProfileResponse = IOTBeltaRia2.WifiProfileResponse.UNKNOWN;
                    }
                }
            }
        }

    };

    /**
     * Registered in onResume for five actions and unregistered in uninit; handles rename, firmware
     * progress and Bluetooth adapter state.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The connection row's title shows the saved name, so a rename refreshes that row.
            if (action.equalsIgnoreCase("com.beltaria.device.rename")) {
                updatePrefSummary(findPreference("ConnectionStatus"));
            } else if (action.equalsIgnoreCase("com.beltaria.device.progressfirewareupgrade")) {
                logHelper(Log.DEBUG, "PROGRESS_FIREWARE_UPGRADE");

                // A missing state extra counts as CHECKVERSION, which is not DONE, so it marks an
                // upgrade as running.
                int upgradeState = intent.getIntExtra("UpgradeState", IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue());
                if (upgradeState != IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
                    firmware_upgrading = true;
                }
                int upgradeProgress = intent.getIntExtra("UpgradeProgress", 0);
                String macAddress = intent.getStringExtra("macAddress");

                if (!DevicePreferenceFragment.this.macAddress.equalsIgnoreCase(macAddress)) return;

                // Every progress broadcast for this device pushes the upgrade timeout 60 s further
                // out.
                handler.removeCallbacks(runnableUpgradeTimeout);
                handler.postDelayed(runnableUpgradeTimeout, DEVICE_OPERATION_TIMEOUT);


                // Starts from the prepare text, so states not listed below keep it as their
                // progress message.
                String msg = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
                if (upgradeState == IOTDevice.FirmwareUpgradeState.CHECKVERSION.getValue()) {
                    msg = getActivity().getString(R.string.preference_device_upgrade_message_checkversion);
                } else if (upgradeState == IOTDevice.FirmwareUpgradeState.DOWNLOD_FIRMWARE.getValue()) {
                    msg = getActivity().getString(R.string.preference_device_upgrade_message_downloading);
                } else if (upgradeState == IOTDevice.FirmwareUpgradeState.PREPARE.getValue()
                        || upgradeState == IOTDevice.FirmwareUpgradeState.READY_DESCRIPTOR.getValue()
                        || upgradeState == IOTDevice.FirmwareUpgradeState.DOWNLOAD.getValue()) {
                    msg = getActivity().getString(R.string.preference_device_upgrade_message_prepare);
                } else if (upgradeState == IOTDevice.FirmwareUpgradeState.TRANSFER.getValue()) {
                    msg = getActivity().getString(R.string.preference_device_upgrade_message_transfer);
                } else if (upgradeState == IOTDevice.FirmwareUpgradeState.VERIFY.getValue()
                        || upgradeState == IOTDevice.FirmwareUpgradeState.VERIFIED.getValue()) {
                    msg = getActivity().getString(R.string.preference_device_upgrade_message_verify);
                }

                logHelper(Log.DEBUG, msg + ":" + String.valueOf(upgradeProgress));
                showProgressDialog(msg, upgradeProgress);

                // DONE ends the device upgrade. A missing result extra counts as USER_ABORD, and
                // result codes not listed below keep the success text as their message.
                if (upgradeState == IOTDevice.FirmwareUpgradeState.DONE.getValue()) {
                    firmware_upgrading = false;
                    int upgradeResult = intent.getIntExtra("UpgradeResult", IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue());
                    msg = getActivity().getString(R.string.preference_device_upgrade_success);
                    // SUCCESS routes through the DONE step so updateFirmware shows the success
                    // dialog and finishFirmwareUpdate cleans up.
                    if (upgradeResult == IOTDevice.FirmwareUpgradeResult.SUCCESS.getValue()) {
                        upgradeStep = FirmwareUpgradeSteps.DONE;
                        updateFirmware();
                        return;
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.NETWORK_NOT_AVAILABLE.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_no_notwork);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.VERIFY_FAILED.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_verify_failed);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.USER_ABORD.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_user_abort);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.LOST_CONNECTION.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_lost_connect);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.NO_OTA_SERVICE.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_no_ota);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.CURRENT_VERSION.getValue()) {
                        // For CURRENT_VERSION the message is the stored firmware version, or the
                        // unknown-version text when none is stored; LATSTET_VERSION appends the
                        // latest-version text to it.
                        SharedPreferences savedDevicePreference = getActivity().getSharedPreferences("DEVICE_" + DevicePreferenceFragment.this.macAddress, Context.MODE_MULTI_PROCESS);
                        msg = savedDevicePreference.getString("FirmwareVersion", getActivity().getString(R.string.preference_device_version_unknown));
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.LATSTET_VERSION.getValue()) {
                        SharedPreferences savedDevicePreference = getActivity().getSharedPreferences("DEVICE_" + DevicePreferenceFragment.this.macAddress, Context.MODE_MULTI_PROCESS);
                        msg = savedDevicePreference.getString("FirmwareVersion", getActivity().getString(R.string.preference_device_version_unknown));
                        msg += getActivity().getString(R.string.preference_device_latest_version);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.INTERNAL_ERROR.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_internal_error);
                    } else if (upgradeResult == IOTDevice.FirmwareUpgradeResult.NO_DC.getValue()) {
                        msg = getActivity().getString(R.string.preference_device_upgrade_nodc);
                    }
                    Preference pref = findPreference("UpdateNow");
                    if (pref != null) {
                        pref.setSummary(msg);
                    }

                    // The downloaded image is no longer needed after a failed result; delete
                    // failures are ignored.
                    try {
                        if (tmpOTAFile != null && tmpOTAFile.exists()) {
                            tmpOTAFile.delete();
                        }
                    } catch (Exception ex) { }

                    finishFirmwareUpdate(false, msg);
                }
            }
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                logHelper(Log.INFO, "BluetoothAdapter.ACTION_STATE_CHANGED:" + String.valueOf(state));
                switch(state){
                    // If the adapter turns off while connected or connecting, the device is
                    // disconnected and 300 ms later tryConnectionDevice runs, which finds
                    // Bluetooth disabled and asks to enable it. Otherwise the scan and its
                    // progress dialog are closed.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                            device.disconnect();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryConnectionDevice();
                                }
                            }, 300);

                        } else {
                            broadcastUtils.stopScan();
                            dismissProgressDialog();
                        }
                        break;
                    // Reconnects only when the user switched Bluetooth on from this screen's
                    // prompt.
                    case BluetoothAdapter.STATE_ON:
                        if (triggerConnect) {
                            triggerConnect = false;
                            tryConnectionDevice();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };
    /**
     * Calibration group, kept in a field after onCreate removes it from the screen so the six-tap
     * trigger can add it back.
     */
    private PreferenceGroup sensorCalibrate;
    private int clickCount = 0;
    /**
     * Runs 500 ms after the last model-name tap. Six taps add the calibration group (when the
     * device reports any calibration support), ten arm the forced Wi-Fi upgrade; seven or eleven
     * do nothing. The count is then reset.
     */
    private Runnable clickResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (clickCount == CALIBRATION_TRIGGER) {
                if (device.getCalibrationSupport().length() > 0) {
                    getPreferenceScreen().addPreference(sensorCalibrate);
                }
                Toast.makeText(context, "Enable Calibration Function", Toast.LENGTH_SHORT).show();
            }
            if (clickCount == FORCE_WIFI_UPGRADE_TRIGGER) {
                forceWifiUpgradge = true;
                Toast.makeText(context, "Enable Wifi Force Upgrade", Toast.LENGTH_SHORT).show();
            }
            clickCount = 0;
        }
    };

    /**
     * In debug mode each refresh of the Wi-Fi row posts this again after 5 s, so the row keeps
     * refreshing until onPause removes it.
     */
    Runnable runnableRefreshWifiSetting = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.INFO, "runnableRefreshWifiSetting");
            updatePrefSummary(findPreference("WifiSetting"));
        }
    };

    /**
     * Network and password captured by the Wi-Fi setup flow; kept across its re-entrant calls and
     * reset when the Wi-Fi row is tapped.
     */
    WifiInfo wifiInfo = null;
    String wifiPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate:");
        addPreferencesFromResource(R.xml.preference_device);
        context = getActivity().getApplicationContext();

        lightNames = getActivity().getResources().getStringArray(R.array.preference_device_light_names);
        lightValues = getActivity().getResources().getStringArray(R.array.preference_device_light_values);
        soundNotificationNames = getActivity().getResources().getStringArray(R.array.preference_device_notification_names);
        soundNotificationValues = getActivity().getResources().getStringArray(R.array.preference_device_notification_values);

        Intent intent = getActivity().getIntent();
        if (intent == null) {
            getActivity().finish();
        }

        // Taken from the intent; every per-device preference below is keyed by it.
        macAddress = intent.getStringExtra("macAddress");
        devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        triggerWifiSetting = intent.getBooleanExtra("triggerWifiSetting", false);

        String className = devicePreference.getString("deviceClass", null);

        if (className == null) {
            logHelper(Log.ERROR, "no className:" + macAddress);
            if (getActivity() != null) getActivity().finish();
            return;
        } else {
            try {
                // The stored class must have a public no-argument constructor and implement
                // IOTDevice. On failure this returns with device null, and onResume then finishes
                // the activity.
                device =  (IOTDevice) Class.forName(className).newInstance();
                device.setContext(context);
            } catch (Exception ex) {
                logHelper(Log.ERROR, "Class not found"+ex.toString());
                return;
            }

        }
        device.setMac(macAddress);

        if (device instanceof IOTBeltaRia2) {
            IOTBeltaRia2 dev = (IOTBeltaRia2) device;
            dev.setWifiStatusCallback(wifiStatusCallback);
        }
        // Fills every row's summary once, before the rows are hidden or wired below.
        initSummary(this.getPreferenceScreen());

        Preference namePref = findPreference("Rename");
        namePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                if (mRenameDialog != null) {
                    mRenameDialog.dismiss();
                }
                // Any open rename dialog is dismissed first; the default name is the saved name,
                // or the MAC when none is saved.
                mRenameDialog = RenameDialog.newInstance(macAddress, devicePreference.getString("name", macAddress), DevicePreferenceFragment.this);
                mRenameDialog.show(getActivity().getFragmentManager(), "dialog");

                if (debugMode) {
                    forceWifiUpgradge = true;
                }
                return true;
            }
        });

        Preference connectPref = findPreference("ConnectionStatus");
        connectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Acts only when fully disconnected, so taps while connecting do not restart the
                // scan.
                if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    tryConnectionDevice();
                }
                return true;
            }
        });

        Preference lightPref = findPreference("LightLevel");
        lightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object object) {

                // The list value is parsed with Byte.parseByte, so it must be a decimal from -128
                // to 127. It is also saved in the per-device file, from which writeBackSettings
                // resends it after a reconnect; devices that are not IOTBeltaRia get nothing sent.
                if (device instanceof IOTBeltaRia) {
                    IOTBeltaRia mentor = (IOTBeltaRia) device;
                    String lightLevel = (String) object;
                    mentor.changeLightLevel(Byte.parseByte(lightLevel));
                    device.executeCommand();

                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putString("LightLevel", lightLevel);
                    editor.apply();

                    updatePrefSummary(preference);
                }
                return true;
            }
        });

        // The sleep-mode row is taken off the screen for every device class.
        ImageSwitchPreference sleepMode = (ImageSwitchPreference) findPreference("SleepMode");
        if (sleepMode != null) {
            PreferenceCategory category = (PreferenceCategory) findPreference("PreferenceDevice");
            if (category != null) {
                category.removePreference(sleepMode);
            }
        }
        Preference muteAlertPref = findPreference("SoundNotification");
        muteAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object object) {

                // Same pattern as the light level: parse to byte, send, save in the per-device
                // file, refresh the summary.
                if (device instanceof IOTBeltaRia) {
                    IOTBeltaRia mentor = (IOTBeltaRia) device;
                    String soundStatus = (String) object;
                    mentor.changeSoundNotificationAlert(Byte.parseByte(soundStatus));
                    device.executeCommand();

                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putString("SoundNotification", soundStatus);
                    editor.apply();

                    updatePrefSummary(preference);
                }
                return true;
            }
        });

        Preference unbindDevicePref = findPreference("UnbindDevice");
        unbindDevicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Confirmation goes through the parent's dialog; OK runs unbindDevice, cancel only
                // closes it.
                if (parent != null) parent.showAlertDialog(getString(R.string.preference_device_unbind_waring_message), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                        unbindDevice();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                    }
                });
                return true;
            }
        });

        // Only IOTBeltaRia2 keeps the Wi-Fi row. Tapping it clears token, network and password so
        // the setup flow starts from the beginning; other classes also lose the demo-mode row.
        if (device instanceof IOTBeltaRia2) {
            Preference wifiSettingPred = findPreference("WifiSetting");
            wifiSettingPred.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    deviceToken = null;
                    wifiInfo = null;
                    wifiPassword = null;
                    gotoWifiSettingActivity();
                    return true;
                }
            });

        } else {
            PreferenceCategory category = (PreferenceCategory) findPreference("DeviceStatus");
            Preference wifiSettingPred = findPreference("WifiSetting");
            if (wifiSettingPred != null && category != null) {
                category.removePreference(wifiSettingPred);
            }
            category = (PreferenceCategory) findPreference("PreferenceDevice");
            Preference p = findPreference("DemoMode");
            if (p != null && category != null) {
                category.removePreference(p);
            }
        }
        // Device classes other than IOTBeltaRia lose the whole device-settings category.
        if (!(device instanceof IOTBeltaRia)) {
            PreferenceCategory preferenceDevice = (PreferenceCategory) findPreference("PreferenceDevice");
            if (preferenceDevice != null) {
                if (preferenceDevice != null) {
                    getPreferenceScreen().removePreference(preferenceDevice);
                }
            }
        }
        Preference updateNowPred = findPreference("UpdateNow");
        updateNowPred.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Each tap restarts the upgrade machine from INIT.
                upgradeStep = FirmwareUpgradeSteps.INIT;
                updateFirmware();
                return true;
            }
        });

        Preference devicePred = findPreference("DeviceType");
        devicePred.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Switching type stores the new class name and closes the activity, so the next
            // opening builds the new class in onCreate. It returns false only when no class is
            // stored.
            public boolean onPreferenceChange(Preference preference, Object object) {
                String pref = (String) object;
                String oldClassName = devicePreference.getString("deviceClass", null);
                if (oldClassName == null) { return false; }
                String oldDeviceType = DeviceCenterActivity.classNameToDeviceType(oldClassName);
                if (!oldDeviceType.equalsIgnoreCase(pref)) {
                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putString("deviceClass", DeviceCenterActivity.deviceTypeToClassName(pref));
                    editor.putBoolean("needPushWifiCong2Server", true);
                    editor.apply();
                    getActivity().finish();
                }
                return true;
            }
        });

        sensorCalibrate = (PreferenceGroup)findPreference("SensorCalibrate");
        if (sensorCalibrate != null) {
            // Rows stay only if the support string contains the token with its trailing comma:
            // "CO2,HCHO," keeps both rows, while a bare "CO2" removes the CO2 row.
            String calibrationSupport = device.getCalibrationSupport();

            Preference pref = findPreference("CO2Calibrate");
            if (pref != null) {
               if (calibrationSupport.length() == 0 || calibrationSupport.indexOf("CO2,") < 0) {
                    sensorCalibrate.removePreference(pref);
                } else {
                   if (pref != null) {
                       pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                           public boolean onPreferenceClick(Preference preference) {
                               if (parent != null) parent.showAlertDialog(R.string.preference_device_co2_calibration_message, new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       if (parent != null) parent.dismissDialog();
                                       co2Calibration();
                                   }
                               }, new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       if (parent != null) parent.dismissDialog();
                                   }
                               });
                               return true;
                           }
                       });
                   }

               }
            }

            if (calibrationSupport.length() == 0 || calibrationSupport.indexOf("HCHO,") < 0) {
                pref = findPreference("HCHOCalibrate");
                sensorCalibrate.removePreference(pref);
            }

            // Opens the server-location dialog; returning false leaves the click to the
            // preference's default handling.
            pref = findPreference("TargetServerLocation");
            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (mServerLocationDialog != null) {
                            mServerLocationDialog.dismiss();
                        }
                        mServerLocationDialog = LocationDialog.newInstance(DevicePreferenceFragment.this);
                        mServerLocationDialog.show(getActivity().getFragmentManager(), "dialog");
                        return false;
                    }
                });
            }


            // The group is hidden until the six-tap trigger adds it back.
            getPreferenceScreen().removePreference(sensorCalibrate);
        }

        devicePred = findPreference("DeviceType");
        devicePred.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object object) {
                String pref = (String) object;
                String oldClassName = devicePreference.getString("deviceClass", null);
                if (oldClassName == null) { return false; }
                String oldDeviceType = DeviceCenterActivity.classNameToDeviceType(oldClassName);
                if (!oldDeviceType.equalsIgnoreCase(pref)) {
                    SharedPreferences.Editor editor = devicePreference.edit();
                    editor.putString("deviceClass", DeviceCenterActivity.deviceTypeToClassName(pref));
                    editor.putBoolean("needPushWifiCong2Server", true);
                    editor.apply();
                    getActivity().finish();
                }
                return true;
            }
        });
        Preference modelPref = findPreference("ModelName");
        modelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Taps count only while connected and hosted by a GeneralActivity. Each tap
                // restarts the 500 ms reset timer, so only an unbroken run of taps is counted.
                if (parent == null) return false;
                if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                    return false;
                }
                handler.removeCallbacks(clickResetRunnable);
                handler.postDelayed(clickResetRunnable, 500);
                clickCount++;

                if (debugMode) {
                    if (device instanceof IOTBeltaRia2) {
                        IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                        dev.queryWifiInfo();
                    }
                }
                return true;
            }
        });
        Preference demoMode = findPreference("DemoMode");
        if (demoMode != null) {
            demoMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showProgressDialog(R.string.message_waiting_response);
                    // Asks the server for the device's latest data; if the first entry has
                    // sensors.tick above 0 it opens the display-mode screen for this MAC and
                    // closes this one.
                    BeltariaService.queryDevice(context, accessToken, macAddress, new BeltariaService.ServiceCallback() {

                        @Override
                        public void onCommandDone(int statusCode, String response) {
                            dismissDialog();

                            if (statusCode == 200) {
                                try {
                                    JSONObject result = new JSONObject(response);
                                    if (result.has("data")) {
                                        JSONArray data = result.getJSONArray("data");
                                        if (data.length() >=1) {
                                            JSONObject info = data.getJSONObject(0);
                                            if (info.has("sensors")) {
                                                JSONObject sensors = info.getJSONObject("sensors");
                                                if (sensors.has("tick") && sensors.getLong("tick") > 0) {
                                                    // NEW_TASK is set because the activity is started
                                                    // from the application context.
                                                    Intent intent = new Intent(context, DisplayModeActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("macAddress", device.getMac());
                                                    context.startActivity(intent );
                                                    if (parent != null) parent.finish();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            // Reached for a non-200 status, missing fields, a tick of 0 or
                            // unreadable JSON, and asks the user to set up Wi-Fi.
                            showAlertDialog(R.string.home_request_wifi_setting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismissDialog();
                                }
                            }, null);
                        }
                    });
                    return true;
                }
            });
        }
        // The main-looper handler is created last; every runnable above is posted through it.
        handler = new Handler(this.getActivity().getMainLooper());
    }

    /**
     * Starts or restarts the scan for this device. It returns early when already connected and
     * always cancels the previous scan timeout first.
     */
    void tryConnectionDevice() {
        handler.removeCallbacks(runnableScanTimeout);
        if (getActivity() == null) return;
        if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) return;
        broadcastUtils.stopScan();
        // Missing BLE support only shows an alert; the code goes on to the enabled check.
        if (!BroadcastUtils.supportBluetoothLE(context)) {
            showAlertDialog(R.string.no_ble_support, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            }, null);
        }

        // With Bluetooth off the user is asked first; OK sets triggerConnect so the STATE_ON
        // broadcast resumes the connection once the adapter is up.
        if (!broadcastUtils.isBluetoothEnabled()) {
            showAlertDialog(R.string.dialog_button_ble_permission_content, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    triggerConnect = true;
                    broadcastUtils.enableBluetooth();
                    showConnecting();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });
        } else {
            // Resets the status before scanning, so the summary reflects only advertisements from
            // this scan, and arms the 60 s scan timeout.
            deviceStatus = 16;
            broadcastUtils.resumeScan();
            handler.postDelayed(runnableScanTimeout, DEVICE_OPERATION_TIMEOUT);
            showConnecting();
        }
    }
    /**
     * Marks the device unbound on the server with status n and its type when known, then clears
     * local state.
     */
    void unbindDevice() {
        Map<String, String> params = new HashMap<>();
        params.put("status", "n");
        String className = devicePreference.getString("deviceClass", null);
        String deviceType = null;
        if (className != null) {
            deviceType = DeviceCenterActivity.classNameToDeviceType(className);
        }

        if (deviceType != null) { params.put("deviceType", deviceType);}
        logHelper(Log.INFO, "unbindDevice:" + device.getMac());
        // Without an access token the server is skipped and only local state is cleared.
        if (accessToken != null) {
            showProgressDialog(R.string.message_waiting_response);
            BeltariaService.saveDeviceParam(context, accessToken, device.getMac(), params, new BeltariaService.ServiceCallback() {

                @Override
                public void onCommandDone(int statusCode, String response) {
                    if (parent == null) return;
                    dismissProgressDialog();

                    if (statusCode == 200) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only a ret field matching ServerRet.OK removes the device locally;
                            // any other outcome shows the network alert and leaves the device
                            // bound.
                            if (result.has("ret") && result.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                                removeDevice();
                                return;
                            }
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "saveDeviceParam Exception:" + ex.toString());
                        }

                        logHelper(Log.ERROR, "saveDeviceParam doc:" + response);

                    } else {

                        logHelper(Log.ERROR, "saveDeviceParam failed:" + String.valueOf(statusCode));
                    }
                    parent.showAlertDialog(R.string.server_notwork_unavailable, null, null);
                }
            });
        } else {
            removeDevice();
        }
    }

    /**
     * Marks the device disconnected and unbound, drops the cached values, sets historyFrom to -1,
     * then closes the activity; name and class stay in the file.
     */
    private void removeDevice() {

        SharedPreferences.Editor editor = devicePreference.edit();
        editor.putBoolean("connect", false);
        editor.putBoolean("bind", false);
        editor.remove("values");
        editor.putLong("historyFrom", -1);
        editor.apply();
        parent.finish();
    }
    /**
     * Opens the sleep-mode dialog; on save it requires a connection, sends the schedule and stores
     * it only if changeSleepMode accepts it.
     */
    protected void showSleepModeConfiguration() {

        SleepModeDialog.newInstance(macAddress, new SleepModeDialog.Callback() {

            @Override
            public void done(boolean enable, boolean light, int from_hour, int from_minute, int finish_hour, int finish_minute) {
                if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                    Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog(R.string.message_waiting_response);
                if (device instanceof IOTBeltaRia) {
                    IOTBeltaRia dev = (IOTBeltaRia) device;
                    // A false return shows the not-found toast and leaves the stored schedule
                    // unchanged.
                    if (dev.changeSleepMode(enable, light, from_hour, from_minute, finish_hour, finish_minute)) {
                        device.executeCommand();

                        dismissProgressDialog();

                        SharedPreferences.Editor editor = devicePreference.edit();
                        editor.putBoolean("sleepMode", enable);
                        editor.putBoolean("sleepLight", light);
                        editor.putInt("sleepFromHour", from_hour);
                        editor.putInt("sleepFromMinute", from_minute);
                        editor.putInt("sleepFinishHour", finish_hour);
                        editor.putInt("sleepFinishMinute", finish_minute);
                        editor.apply();
                        updatePrefSummary(findPreference("SleepMode"));
                    } else {
                        Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                    }
                }
            }
        }).show(getFragmentManager(), "dialog");


    }

    @Override
    public void onConnectStateChanged(IOTDevice dev) {
        updatePrefSummary(findPreference("ConnectionStatus"));
        if (dev.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            handler.removeCallbacks(runnableScanTimeout);
            dismissProgressDialog();
            if (triggerWifiSetting) {
                gotoWifiSettingActivity();
            } else if (triggerFWUpdate) {
                updateFirmware();
            } else {
                writeBackSettings();
                if (dev instanceof IOTBeltaRia2) {
                    IOTBeltaRia2 mentor = (IOTBeltaRia2) dev;
                    if (mentor.getWifiVersion() == null) {
                        mentor.queryWifiInfo();
                    }
                }
                handler.removeCallbacks(runnableCO2Timeout);
                updatePrefSummary(findPreference("ModelName"));
            }
        }
    }

    /**
     * Resends the stored light level, sleep schedule and sound setting after a connection, then
     * calls executeCommand once for all of them.
     */
    private void writeBackSettings() {
        if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            boolean needSync = false;

            if (device instanceof IOTBeltaRia) {
                IOTBeltaRia dev = (IOTBeltaRia) device;

                // Each setting has its own try, so an unparsable stored value skips only that
                // setting.
                try {
                    String lightLevel = devicePreference.getString("LightLevel", null);
                    if (lightLevel != null) {
                        dev.changeLightLevel(Byte.parseByte(lightLevel));
                        needSync = true;
                    }
                } catch (Exception ex) {
                }

                try {
                    // The sleep schedule is always sent, using the IOTBeltaRia defaults for fields
                    // never saved.
                    dev.changeSleepMode(devicePreference.getBoolean("sleepMode", false),
                            devicePreference.getBoolean("sleepLight", false),
                            devicePreference.getInt("sleepFromHour", IOTBeltaRia.SleepFromHour),
                            devicePreference.getInt("sleepFromMinute", IOTBeltaRia.SleepFromMinute),
                            devicePreference.getInt("sleepFinishHour", IOTBeltaRia.SleepFinishHour),
                            devicePreference.getInt("sleepFinishMinute", IOTBeltaRia.SleepFinishMinute));
                    needSync = true;
                } catch (Exception ex) {
                }

                try {
                    String soundStatus = devicePreference.getString("SoundNotification", null);
                    if (soundStatus != null) {
                        dev.changeSoundNotificationAlert(Byte.parseByte(soundStatus));
                        needSync = true;
                    }
                } catch (Exception ex) {
                }

            }

            if (needSync) { device.executeCommand(); }
        }
    }

    @Override
    public void displayDebug(String debugMessage) {
        logHelper(Log.DEBUG, debugMessage);
    }

    @Override
    public void statusChange(String key, String value) {
        Log.d(TAG, "statusChange:" + key + "->" + value);
        if (key.equalsIgnoreCase("FirmwareVersion")) {
            updatePrefSummary(findPreference("UpdateNow"));
        }
    }

    @Override
    public void callback(String mac, String name, byte[] scanRecord) {

        // When several manufacturer entries exist, the loop leaves the last entry's bytes, and
        // those are handed to putBinary.
        if (device.getMac().equalsIgnoreCase(mac)) {
            ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);

            SparseArray<byte[]> array = sr.getManufacturerSpecificData();
            int arraySize = array.size();
            byte[] customData = null;
            for (int i = 0; i < arraySize; i++) {
                customData = array.get(array.keyAt(i));
            }

            if (customData != null) {
                device.putBinary(context, customData);

            }
        }

        if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) return;
        if (device.getMac().equalsIgnoreCase(mac)) {
            ScanRecord sr = ScanRecord.parseFromBytes(scanRecord);

            SparseArray<byte[]> array = sr.getManufacturerSpecificData();
            int arraySize = array.size();
            // The first byte of the last entry is used. Because the byte is widened with its sign,
            // 0xA5 becomes -91, and the mask gives 0xA0, which is 160.
            byte status = 0;
            for (int i = 0; i < arraySize; i++) {
                status = array.get(array.keyAt(i))[0];
            }

            // the upper nibble of the first manufacturer data byte holds the device status
            deviceStatus = status & 0xf0;
            logHelper(Log.INFO, "deviceStatus:" + deviceStatus);
            // Connects only when fully disconnected, so repeated advertisements during a
            // connection attempt do not start a second one.
            if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                showConnecting();
                logHelper(Log.INFO, "call device.connect");
                device.connect(getActivity(), this);
            }

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes the list's default padding so rows reach the screen edges.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof GeneralActivity) {
            parent = (GeneralActivity)getActivity();
            context = parent.getApplicationContext();
        }
        // device is null when the class could not be created in onCreate; the screen closes.
        if (device == null) {
            if (parent != null) parent.finish();
            return;
        }

        // The scanner is created once and needs a GeneralActivity host.
        if (parent != null && broadcastUtils == null) {
            broadcastUtils = new BroadcastUtils(parent, parent.getApplicationContext(), this);
        }
        accessToken = parent.getSharedPreferences("Account", Context.MODE_MULTI_PROCESS).getString("accessToken", null);

        if (getActivity() != null) {
            registerDeviceReceiver(new IntentFilter("com.beltaria.device.rename"));
            registerDeviceReceiver(new IntentFilter("com.beltaria.device.connection"));
            registerDeviceReceiver(new IntentFilter("com.beltaria.device.progressfirewareupgrade"));
            registerDeviceReceiver(new IntentFilter("com.beltaria.device.versionchanged"));
            registerDeviceReceiver(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            tryConnectionDevice();
            // For a pending Wi-Fi setup or upgrade, cancelling the connect progress returns to the
            // device list instead of staying here.
            if (triggerWifiSetting || triggerFWUpdate)  {
                showProgressDialog(R.string.preference_device_try_to_connect);
                setOnProgressCancel(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(context, DeviceCenterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        } else {
            // Already connected: scanning resumes so advertisement data keeps arriving, and
            // pending work continues at once.
            broadcastUtils.resumeScan();
            if (triggerWifiSetting) {
                gotoWifiSettingActivity();
            }
            if (triggerFWUpdate) {
                updateFirmware();
            }
        }

        SharedPreferences savedDevicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        boolean needPushWifiConfig2Server = savedDevicePreference.getBoolean("needPushWifiCong2Server", false);
        if (needPushWifiConfig2Server) {
            logHelper(Log.INFO, "onResume:saveDevice");

        }

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Debug mode is read from the default preferences on each resume; when off, the
        // device-type row is removed.
        debugMode = defaultPreferences.getBoolean("debugMode", false);
        if (!debugMode) {
            PreferenceCategory category = (PreferenceCategory) findPreference("DeviceStatus");
            Preference preDeviceType = findPreference("DeviceType");
            if (preDeviceType != null && category != null) { category.removePreference(preDeviceType); }
        }

        View view = getView();
        if (view != null) {

            ListView lv = (ListView) view.findViewById(android.R.id.list);
            if(lv != null) {
                lv.setPadding(0, 0, 0, 0);
                lv.setDivider(null);
            }
        }

        // Summaries are refreshed on every resume to pick up changes made while paused.
        initSummary(this.getPreferenceScreen());
    }

    private void registerDeviceReceiver(IntentFilter filter) {
        // From Android 13 the receiver is registered as not exported, so other apps cannot send to
        // it; system broadcasts such as the adapter state change still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Shows a cancellable connect progress while not connected. Cancelling asks for confirmation:
     * OK stops the scan and disconnects, the other button restarts the scan and shows the progress
     * again.
     */
    public void showConnecting() {

        if (getActivity() == null) return;
        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            logHelper(Log.INFO, "deviceStatus:" + deviceStatus);

            showProgressDialog(R.string.preference_device_try_to_connect);
            setOnProgressCancel(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showAlertDialog(R.string.preference_device_try_to_connect_ignore, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handler.removeCallbacks(runnableScanTimeout);

                            broadcastUtils.stopScan();
                            device.disconnect();

                            dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissDialog();
                            if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                                broadcastUtils.stopScan();
                                broadcastUtils.resumeScan();

                                showConnecting();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {

        if (broadcastUtils != null) broadcastUtils.stopScan();
        if (handler != null && runnableScanTimeout != null) handler.removeCallbacks(runnableScanTimeout);
        if (handler != null && runnableCO2Timeout != null) handler.removeCallbacks(runnableCO2Timeout);
        if (handler != null && runnableHCHOTimeout != null) handler.removeCallbacks(runnableHCHOTimeout);
        if (handler != null && runnableUpgradeTimeout != null) handler.removeCallbacks(runnableUpgradeTimeout);
        if (handler != null && runnableSetProfileTimeout != null) handler.removeCallbacks(runnableSetProfileTimeout);
        try {
            if (handler != null && runnableRefreshWifiSetting != null) handler.removeCallbacks(runnableRefreshWifiSetting);
        } catch (Exception ex) {}

        super.onPause();
    }

    /**
     * Ends any upgrade: STOP makes later updateFirmware calls return at once. It cancels the
     * timeout, lets the screen sleep again, shows the message when given, drops the server data
     * and deletes the downloaded file.
     */
    private void finishFirmwareUpdate(boolean isSuccess, String message) {
        upgradeStep = FirmwareUpgradeSteps.STOP;
        handler.removeCallbacks(runnableUpgradeTimeout);
        if (parent != null) {
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (message != null) {
                parent.showAlertDialog(message, null, null);
            }
        }
        jsonOTAObject = null;
        if (tmpOTAFile != null) { try { tmpOTAFile.delete(); }  catch (Exception ex) {} }
    }
    /**
     * Performs the work of the current step and advances upgradeStep; steps that wait on a dialog,
     * a download or the device return and are resumed by their callbacks calling this again.
     */
    private void updateFirmware() {
        if (upgradeStep.getValue() < 0) return ;
        if (getActivity() == null) return;

        logHelper(Log.INFO, "updateFirmware:" + upgradeStep);

        // Keeps the screen on for the whole upgrade; finishFirmwareUpdate clears the flag.
        if (parent != null) parent.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // INIT clears all OTA state. Outside debug mode it moves to CHECK_BLE_VERSION and falls
        // through to that step in this same call.
        if (upgradeStep == FirmwareUpgradeSteps.INIT) {
            jsonOTAObject = null;
            localOTAFile = null;
            tmpOTAFile = null;

            // In debug mode the user picks between a local file and the server check, and each
            // button re-enters with the chosen step.
            if (debugMode) {
                if (parent != null) {
                    parent.showAlertDialog("Choose local ota file?", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            upgradeStep = FirmwareUpgradeSteps.OTA_FILE_PICK;
                            updateFirmware();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            upgradeStep = FirmwareUpgradeSteps.CHECK_BLE_VERSION;
                            updateFirmware();
                        }
                    });
                    return;
                }
            }
            upgradeStep = FirmwareUpgradeSteps.CHECK_BLE_VERSION;

            // Asks for Wi-Fi info now so the Wi-Fi version is known by the time the confirm dialog
            // is built.
            if (device instanceof IOTBeltaRia2) {
                IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                if (dev.getWifiVersion() == null) {
                    dev.queryWifiInfo();
                }
            }
        }

        // Shows a chooser for .ota.bin files; a selection stores the file and re-enters at
        // CONFIRM_DIALOG.
        if (upgradeStep == FirmwareUpgradeSteps.OTA_FILE_PICK) {
            FileChooser fileChooser = new FileChooser(getActivity(), false);
            fileChooser.setExtension(".ota.bin");
            fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    upgradeStep = FirmwareUpgradeSteps.CONFIRM_DIALOG;
                    localOTAFile = file;
                    updateFirmware();
                }
            });
            fileChooser.showDialog();
            // Set right after the chooser opens, so without a selection the machine sits at
            // CHECK_BLE_VERSION.
            upgradeStep = FirmwareUpgradeSteps.CHECK_BLE_VERSION;
        } else if (upgradeStep == FirmwareUpgradeSteps.CHECK_BLE_VERSION) {

            //BLE Version Compare
            if (parent != null) { parent.showProgressDialog(R.string.preference_device_upgrade_message_checkversion); }

            // Fetches the firmware description from a fixed service address; its reply moves to
            // CHECK_WIFI_VERSION or ends the upgrade.
            final String url = "https://www.vendor.example/iotService/sensorA2/service/firmware/version.php";
            logHelper(Log.INFO, "Get " + url.toString());
            BeltariaService.getServer(getActivity())
                .get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // A status other than 200 ends the upgrade with the unknown-version message.
                    if (statusCode != 200) {
                        logHelper(Log.ERROR, "statusCode:" + String.valueOf(statusCode));
                        finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                        return;
                    }
                    if (getActivity() == null) return;
                    try {
                        String s = new String(responseBody, Utils.UTF8_CHARSET);
                        logHelper(Log.DEBUG, "onSuccess:" + s);
                        JSONObject doc = new JSONObject(s);

                        // Keeps the firmware object, narrowed to the sub-object named after this
                        // model when one exists; otherwise the whole firmware object is used as
                        // the description.
                        jsonOTAObject = doc.getJSONObject("firmware");
                        if (jsonOTAObject.has(device.getModelName())) {
                            jsonOTAObject = jsonOTAObject.getJSONObject(device.getModelName());
                        }

                        upgradeStep = FirmwareUpgradeSteps.CHECK_WIFI_VERSION;
                        updateFirmware();

                    } catch (Exception ex) {
                        logHelper(Log.ERROR, "Exception:" + ex.toString());
                        finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                    }

                }

                // A failed request ends the upgrade with the no-network message, but only while a
                // host activity is attached.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    if (parent != null) {
                        finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_no_notwork));
                    }
                }
            });
        } else {

            // Every remaining step re-arms the 60 s upgrade timeout on entry.
            handler.removeCallbacks(runnableUpgradeTimeout);
            handler.postDelayed(runnableUpgradeTimeout, DEVICE_OPERATION_TIMEOUT);

            // There is no separate Wi-Fi check; the Wi-Fi version queried at INIT is compared
            // while building the confirm dialog.
            if (upgradeStep == FirmwareUpgradeSteps.CHECK_WIFI_VERSION) {
                upgradeStep = FirmwareUpgradeSteps.CONFIRM_DIALOG;
            }

            // Builds one message with the current and available firmware and Wi-Fi versions, then
            // either ends with it or asks to start.
            if (upgradeStep == FirmwareUpgradeSteps.CONFIRM_DIALOG) {
                dismissDialog();
                dismissProgressDialog();
                boolean upgradesAvailable = false;

                StringBuffer buffer = new StringBuffer();
                String toVersion = device.getFWVersion();

                buffer.append(getString(R.string.preference_device_version_formatter, toVersion));
                // A picked local file always counts as an upgrade, whatever its version.
                if (localOTAFile != null) {
                    upgradesAvailable = true;
                    buffer.append(getString(R.string.upgrade_version_to, localOTAFile.getName()));
                } else if (jsonOTAObject != null) {
                    try {
                        String vesion = jsonOTAObject.getString("version");
                        // A newer server version counts as an upgrade; with "2.0" against "1.9.9"
                        // the first parts give 2 > 1, so compareVersion is positive.
                        if (compareVersion(vesion, device.getFWVersion()) > 0) {
                            upgradesAvailable = true;
                            buffer.append(getString(R.string.upgrade_version_to, vesion));
                        } else {
                            buffer.append(getString(R.string.preference_device_latest_version));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logHelper(Log.ERROR, jsonOTAObject.toString());
                        buffer.append(getString(R.string.preference_device_latest_version));
                    }
                } else {
                    buffer.append(getString(R.string.preference_device_latest_version));
                }

                buffer.append("\r\n");

                String wifiVersion = null;
                if (device instanceof IOTBeltaRia2) {
                    IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                    wifiVersion = dev.getWifiVersion();

                    // Wi-Fi lines appear only once the device has reported a Wi-Fi version.
                    if (wifiVersion != null) {
                        buffer.append(getString(R.string.preference_device_wifi_version_formatter, wifiVersion));
                        if (jsonOTAObject != null && jsonOTAObject.has("wifiVersion")) {
                            try {
                                String vesion = jsonOTAObject.getString("wifiVersion");

                                if (compareVersion(vesion, wifiVersion) > 0) {
                                    // A newer Wi-Fi version counts only when the device's Wi-Fi
                                    // status is 2; other status values add the offline text
                                    // instead.
                                    if (dev.getWifiStatus() == 2) {
                                        upgradesAvailable = true;
                                        buffer.append(getString(R.string.upgrade_version_to, vesion));
                                    } else {
                                        buffer.append(getString(R.string.preference_device_wifi_offline));
                                    }
                                } else {
                                    buffer.append(getString(R.string.preference_device_latest_version));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                logHelper(Log.ERROR, jsonOTAObject.toString());
                                buffer.append(getString(R.string.preference_device_latest_version));
                            }
                        } else {
                            buffer.append(getString(R.string.preference_device_latest_version));
                        }

                        if (debugMode) {
                            if (device instanceof IOTBeltaRia2) {
                                IOTBeltaRia2 dev2 = (IOTBeltaRia2) device;
                                dev2.queryWifiInfo();
                            }
                        }
                    }
                }

                // With nothing newer and no forced upgrade the message is shown as the result and
                // the machine stops.
                if (!upgradesAvailable && !forceWifiUpgradge) {
                    finishFirmwareUpdate(true, buffer.toString());
                } else {
                    buffer.append("\r\n").append(getString(R.string.upgrade_start));

                    // OK continues at REQ_WIFI_UPGRADE; the other button only closes the dialog.
                    showAlertDialog(buffer.toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            upgradeStep = FirmwareUpgradeSteps.REQ_WIFI_UPGRADE;
                            updateFirmware();
                        }
                    } , new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissDialog();
                        }
                    });
                }
            } else {

                logHelper(Log.INFO, "updateFirmware:" + upgradeStep);

                // Defaults to the BLE download, and requests a Wi-Fi OTA only for IOTBeltaRia2
                // with Wi-Fi status 2 when forced, or when the server Wi-Fi version is newer. The
                // force flag is cleared once the request is sent.
                if (upgradeStep == FirmwareUpgradeSteps.REQ_WIFI_UPGRADE) {

                    upgradeStep = FirmwareUpgradeSteps.DOWNLOAD_BLE_FIRMWARE;
                    if (device instanceof IOTBeltaRia2) {
                        IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                        if (dev.getWifiStatus() == 2) {
                            String wifiVersion = dev.getWifiVersion();
                            // With no Wi-Fi version known, only the force flag can start a Wi-Fi
                            // OTA.
                            if (wifiVersion == null && forceWifiUpgradge) {
                                dev.requestOTAUpgrade();
                                upgradeStep = FirmwareUpgradeSteps.CHK_WIFI_UPGRADE;
                                forceWifiUpgradge = false;
                            }
                            if (wifiVersion != null && jsonOTAObject != null && jsonOTAObject.has("wifiVersion")) {
                                try {
                                    String vesion = jsonOTAObject.getString("wifiVersion");
                                    if (forceWifiUpgradge ||compareVersion(vesion, wifiVersion) > 0) {
                                        dev.requestOTAUpgrade();
                                        upgradeStep = FirmwareUpgradeSteps.CHK_WIFI_UPGRADE;
                                        forceWifiUpgradge = false;
                                    }
                                } catch (Exception ex) { }
                            }
                        }
                    }
                }
                // Waits for the Wi-Fi OTA: shows its progress and returns; otaProgress continues
                // at 100 or fails at -1.
                if (upgradeStep == FirmwareUpgradeSteps.CHK_WIFI_UPGRADE) {
                    if (device instanceof IOTBeltaRia2) {
                        IOTBeltaRia2 dev = (IOTBeltaRia2) device;
                        handler.removeCallbacks(runnableUpgradeTimeout);
                        handler.postDelayed(runnableUpgradeTimeout, DEVICE_OPERATION_TIMEOUT);
                        showProgressDialog(R.string.check_wifi_upgrade, dev.otaProgress);
                        return;
                    } else {
                        upgradeStep = FirmwareUpgradeSteps.DOWNLOAD_BLE_FIRMWARE;
                    }
                }
                logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
                // Downloads the BLE image only when the server version is newer than the device's
                // and a download path is given; otherwise it goes straight on to REQ_BLE_UPGRADE.
                if (upgradeStep == FirmwareUpgradeSteps.DOWNLOAD_BLE_FIRMWARE) {
                    if (jsonOTAObject != null) {
                        try {
                            String downloadPath = jsonOTAObject.getString("downloadPath");
                            if (compareVersion(jsonOTAObject.getString("version"), device.getFWVersion()) > 0 &&  downloadPath.length() > 0) {
                                showProgressDialog(R.string.preference_device_upgrade_message_downloading);
                                logHelper(Log.INFO, "Download OTA FILE:" + downloadPath);
                                BeltariaService.getServer(getActivity())
                                        .get(downloadPath, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                if (getActivity() == null) return;
                                                // The temporary file gets a fixed prefix and a UTC
                                                // timestamp suffix in the app's cache directory.
                                                File cacheDir = getActivity().getCacheDir();
                                                File tmpOTAFile = null;
                                                try {
                                                    tmpOTAFile = File.createTempFile("PlanAir_rom",
                                                        Utils.datetimeFormat_UTC.format(Calendar.getInstance().getTime()), cacheDir);

                                                    try (FileOutputStream os = new FileOutputStream(tmpOTAFile)) {
                                                        os.write(responseBody);
                                                    }
                                                    // The field is set only after the bytes were
                                                    // written, so a failed write leaves no half-written
                                                    // file for flashing.
                                                    DevicePreferenceFragment.this.tmpOTAFile = tmpOTAFile;
                                                } catch (IOException ex) {
                                                    logHelper(Log.ERROR, "Write file error." + ex.toString());
                                                    finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                                    return;
                                                }

                                                if (tmpOTAFile.exists()) {

                                                    CRC32 crc = null;
                                                    String downloadDataCRCCode = "";

                                                    // A missing crc32 key gives an empty code, and the
                                                    // checksum test is skipped.
                                                    try {
                                                        downloadDataCRCCode = jsonOTAObject.getString("crc32");
                                                    } catch (Exception e) {
                                                        downloadDataCRCCode = "";
                                                    }
                                                    if (downloadDataCRCCode.length() > 0) {
                                                        try (FileInputStream fis = new FileInputStream(tmpOTAFile)) {
                                                            crc = new CRC32();
                                                            // Reads the file in 64 KiB chunks to compute the
                                                            // CRC32 without loading it twice.
                                                            byte[] buffer = new byte[0x10000];
                                                            int numBytesRead = 0;
                                                            while ((numBytesRead=fis.read(buffer)) != -1) {
                                                                crc.update(buffer, 0, numBytesRead);
                                                            }
                                                            long code = crc.getValue();
                                                            String tmpStrCRCCode = Long.toHexString(code);
                                                            // Pads to eight hex digits so leading zeros match
                                                            // the server's form: 0x1A2B3C gives "1a2b3c", then
                                                            // "001a2b3c" and "0x001a2b3c", which equals
                                                            // "0x001A2B3C" ignoring case.
                                                            while (tmpStrCRCCode.length() < 8) {
                                                                tmpStrCRCCode = "0" + tmpStrCRCCode;
                                                            }
                                                            String fileDataCRC32Code = String.format("0x%s", tmpStrCRCCode);
                                                            logHelper(Log.INFO, "File RCR code is " + Long.toHexString(code));
                                                            logHelper(Log.INFO, "Server file CRC code is " + downloadDataCRCCode);
                                                            if (!fileDataCRC32Code.equalsIgnoreCase(downloadDataCRCCode)) {
                                                                logHelper(Log.ERROR, "CRC check error");
                                                                finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                                return;
                                                            }
                                                        } catch (Exception e) {
                                                            logHelper(Log.ERROR, "Read file error." + e.toString());
                                                            finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_verify_failed));
                                                            return;
                                                        }

                                                    }

                                                    upgradeStep = FirmwareUpgradeSteps.REQ_BLE_UPGRADE;
                                                    updateFirmware();
                                                }
                                            }

                                            @Override
                                            public void onProgress(long bytesWritten, long totalSize) {
                                                if (getActivity() == null) return;
                                                // Integer percent, truncated: 512000 of 2048000
                                                // bytes gives 25.
                                                int progress = (int)((100 * bytesWritten) / totalSize);
                                                showProgressDialog(R.string.preference_device_upgrade_message_downloading, progress);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                logHelper(Log.ERROR, "Download OTA file error." + String.valueOf(statusCode) + "," + error.toString());
                                                if (getActivity() == null) return;
                                                finishFirmwareUpdate(false, getString(R.string.preference_device_upgrade_internal_error));
                                            }
                                        });
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finishFirmwareUpdate(false, getString(R.string.preference_device_version_unknown));
                            return;
                        }
                    }
                    // Reached when there is no server data or nothing newer to download.
                    upgradeStep = FirmwareUpgradeSteps.REQ_BLE_UPGRADE;
                }

                logHelper(Log.INFO, "updateFirmware:" + upgradeStep);
                // A picked local file takes priority over the download. With a file, startUpgrade
                // begins the device transfer, whose progress and result come back as broadcasts;
                // with none, the step becomes DONE.
                if (upgradeStep == FirmwareUpgradeSteps.REQ_BLE_UPGRADE) {
                    if (localOTAFile == null && tmpOTAFile != null) {
                        showProgressDialog(R.string.preference_device_upgrade_message_prepare);
                        localOTAFile = tmpOTAFile;
                    }
                    if (localOTAFile != null) {
                        device.startUpgrade(localOTAFile);
                    } else {
                        upgradeStep = FirmwareUpgradeSteps.DONE;
                    }
                }

                // DONE is also reached from the progress broadcast on a successful device upgrade.
                if (upgradeStep == FirmwareUpgradeSteps.DONE) {
                    finishFirmwareUpdate(true, getString(R.string.preference_device_upgrade_success));
                }
            }
        }
    }


    /**
     * The dialog helpers below forward to the host activity and do nothing while it is null.
     */
    public void showAlertDialog(int messageId, View.OnClickListener buttonOK, View.OnClickListener buttonCancel) {
        if (parent != null) parent.showAlertDialog(messageId, buttonOK, buttonCancel);
    }
    public void dismissDialog() {
        if (parent != null) parent.dismissDialog();
    }
    public void showAlertDialog(String message, View.OnClickListener buttonOK, View.OnClickListener buttonCancel) {
        if (parent != null) parent.showAlertDialog(message, buttonOK, buttonCancel);
    }

    public void showProgressDialog(int resourceId) {
        if (parent != null) parent.showProgressDialog(resourceId);
    }
    public void setOnProgressCancel(DialogInterface.OnCancelListener listener) {
        if (parent != null) parent.setOnProgressCancel(listener);
    }
    public void showProgressDialog(int resourceId, int progress) {
        if (parent != null) parent.showProgressDialog(resourceId, progress);
    }
    public void showProgressDialog(String message) {
        if (parent != null) parent.showProgressDialog(message);
    }
    public void showProgressDialog(String message, int progress) {
        if (parent != null) parent.showProgressDialog(message, progress);
    }
    public void dismissProgressDialog() {
        if (parent != null) parent.dismissProgressDialog();
    }

    /**
     * Walks groups recursively and refreshes the summary of each leaf row.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    @Override
    public void onDestroy() {
        logHelper(Log.INFO, "onDestroy");

        uninit();
        super.onDestroy();
    }
    /**
     * Stops scanning, disconnects the device if not already disconnected, and unregisters the
     * receiver.
     */
    public void uninit() {
        logHelper(Log.INFO, "uninit");
        if (broadcastUtils != null) {
            broadcastUtils.stopScan();
        }
        if (device != null) {
            if (device.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                logHelper(Log.INFO, "disconnect BT");
                device.disconnect();
            }
        }
        if (getActivity() != null) {
            if (mReceiver!=null) {
                try {
                    getActivity().unregisterReceiver(mReceiver);
                    // Clearing the receiver field makes a second call skip unregistering.
                    mReceiver = null;
                } catch (Exception ex) {}
            }
        }

    }
    /**
     * Sets a row's summary from its type first, then from its key, so a key branch overwrites the
     * generic summary. Returns early while detached or for a null row.
     */
    private void updatePrefSummary(Preference p) {
        if(getActivity() == null) return;
        if (p == null) return;

        boolean isListPreference = p instanceof ListPreference;
        if (isListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Edit-text rows whose title contains password are shown masked.
            if (p.getTitle().toString().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
        if (p.getKey().equalsIgnoreCase("LightLevel")) {
            if (isListPreference) {
                ListPreference lightLevePreference = (ListPreference) p;
                // Falls back to "10" when nothing is stored, and the summary is the name whose
                // value matches. The loop stops at the shorter array, so a value past its end
                // leaves the entry summary set above.
                String lightLevel = devicePreference.getString("LightLevel", "10");

                lightLevePreference.setValue(lightLevel);

                int count = lightValues.length < lightNames.length ? lightValues.length: lightNames.length;
                for (int i = 0; i < count; i++) {
                    if (lightValues[i].equalsIgnoreCase(lightLevel)) {
                        lightLevePreference.setSummary(lightNames[i]);
                    }
                }
            }
        }
        if (p.getKey().equalsIgnoreCase("SoundNotification")) {
            if (isListPreference) {
                ListPreference muteAlertPref = (ListPreference) p;
                // Same lookup as the light level, with "0" as the fallback value.
                String muteAlert = devicePreference.getString("SoundNotification", "0");
                muteAlertPref.setValue(muteAlert);

                int count = soundNotificationValues.length < soundNotificationNames.length ? soundNotificationValues.length: soundNotificationNames.length;
                for (int i = 0; i < count; i++) {
                    if (soundNotificationValues[i].equalsIgnoreCase(muteAlert)) {
                        muteAlertPref.setSummary(soundNotificationNames[i]);
                    }
                }
            }
        }
        if (p.getKey().equalsIgnoreCase("ConnectionStatus")) {
            if (p instanceof Preference && devicePreference != null) {
                String deviceName = macAddress;
                String str;
                int connectionState = device.getConnectionState();

                // Setting rows are disabled first and enabled again only when connected.
                enableDeviceSetting(false);
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    str = deviceName + "(" + getActivity().getString(R.string.preference_device_connect) + ")";
                    enableDeviceSetting(true);
                } else {
                    // Disconnected text depends first on the scanned status, then on whether a
                    // connection attempt is under way.
                    if (deviceStatus != 16) {
                        str = deviceName + "(" + getActivity().getString(R.string.connect_exclusde) + ")";
                    } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                        str = deviceName + "(" + getActivity().getString(R.string.preference_device_try_to_connect) + ")";
                    } else {
                        str = deviceName + "(" + getActivity().getString(R.string.preference_device_disconnect) + ")";
                    }
                }
                // The title shows the saved name, or the MAC when none is saved.
                p.setTitle(devicePreference.getString("name", macAddress));
                p.setSummary(str);

            }
        }
        if (p.getKey().equalsIgnoreCase("SleepMode")) {
            if (p instanceof ImageSwitchPreference) {

                ImageSwitchPreference sleepMode = (ImageSwitchPreference) p;
                if (devicePreference == null) return;
                if (devicePreference.getBoolean("sleepMode", false) == true) {
                    sleepMode.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_on));

                    // The format receives four ints in order: start hour, start minute, end hour,
                    // end minute.
                    String time = String.format(getActivity().getString(R.string.device_setting_sleep_time_formatter),
                            devicePreference.getInt("sleepFromHour", IOTBeltaRia.SleepFromHour),
                            devicePreference.getInt("sleepFromMinute", IOTBeltaRia.SleepFromMinute),
                            devicePreference.getInt("sleepFinishHour", IOTBeltaRia.SleepFinishHour),
                            devicePreference.getInt("sleepFinishMinute", IOTBeltaRia.SleepFinishMinute));
                    sleepMode.setSummary(time);
                } else {
                    sleepMode.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
                    sleepMode.setSummary("");
                }
            }
        }

        if (p.getKey().equalsIgnoreCase("DeviceType")) {
            if (devicePreference == null) return;
            String className = devicePreference.getString("deviceClass", null);
            if (className == null) { return; }
            p.setSummary(DeviceCenterActivity.classNameToDeviceType(className));
        }
        if (p.getKey().equalsIgnoreCase("UpdateNow")) {
            // Shows the firmware version, with the Wi-Fi version after a label for IOTBeltaRia2
            // devices.
            String p_version = device.getFWVersion();

            if (device instanceof IOTBeltaRia2) {
                IOTBeltaRia2 d = (IOTBeltaRia2)device;
                p_version += getString(R.string.preference_wifi_version_pref) + d.getWifiVersion();
            }
            p.setSummary(p_version);
        }
        if (p.getKey().equalsIgnoreCase("WifiSetting")) {
            if (device instanceof IOTBeltaRia2) {
                IOTBeltaRia2 dev = (IOTBeltaRia2)device;
                // Shows the Wi-Fi MAC, with the profile name when the device reports one.
                String wifiSummary = dev.getWifiMac();
                String strProfile = device.getProperty("wifiProfile");

                if (strProfile != null) {
                    wifiSummary += String.format(getString(R.string.preference_device_wifi_profile_formatter), strProfile);
                }
                // Debug mode adds RSSI and Wi-Fi status and schedules a refresh 5 s later, which
                // repeats this branch.
                if (debugMode) {
                    wifiSummary += "\r\nRSSI:"+String.valueOf(dev.wifiRSSI);
                    wifiSummary += ",NetStatus:"+ String.valueOf(dev.getWifiStatus());

                    handler.removeCallbacks(runnableRefreshWifiSetting);
                    handler.postDelayed(runnableRefreshWifiSetting, 5 * 1000);
                }

                p.setSummary(wifiSummary);
            }
        }

        if (p.getKey().equalsIgnoreCase("ModelName")) {
            p.setSummary(device.getProperty("ModelName"));
        }

    }

    /**
     * Enables or disables the five device setting rows together, skipping rows not on the screen,
     * then refreshes the upgrade summary.
     */
    private void  enableDeviceSetting(boolean enable)  {
        enablePreference("SleepMode", enable);
        enablePreference("LightLevel", enable);
        enablePreference("SoundNotification", enable);
        enablePreference("UpdateNow", enable);
        enablePreference("WifiSetting", enable);

        updatePrefSummary(findPreference("UpdateNow"));
    }
    void enablePreference(String preId, boolean enable) {
        Preference p = findPreference(preId);
        if (p != null) {
            p.setEnabled(enable);
        }
    }

    /**
     * Saves the new name in the per-device file, flags the device for pushing to the server,
     * refreshes the connection row and asks the device list to sync this MAC.
     */
    private void updateDeviceName(String alias) {
        logHelper(Log.INFO, String.format("updateDeviceName %s (%s)", macAddress, alias));
        SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = devicePreference.edit();
        editor.putString("name", alias);
        editor.putBoolean("needPushWifiCong2Server", true);
        editor.apply();
        updatePrefSummary(findPreference("ConnectionStatus"));

        DeviceCenterActivity.syncDevice(parent, macAddress);

    }
    /**
     * Dialog for renaming the device. The static parent is set by each newInstance call, so a save
     * reaches the fragment that opened the most recent dialog.
     */
    public static class RenameDialog extends DialogFragment {

        static DevicePreferenceFragment parent = null;
        public static RenameDialog newInstance(String mac, String name, DevicePreferenceFragment p) {
            RenameDialog frag = new RenameDialog();
            Bundle args = new Bundle();
            args.putString("mac", mac);
            args.putString("defaultName", name);
            frag.setArguments(args);
            parent = p;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String mac = getArguments().getString("mac");
            String defaultName = getArguments().getString("defaultName");
            String name = null;
            // The saved name is read again here; an empty or missing one falls back to the default
            // passed in.
            SharedPreferences devicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);
            name = devicePreference.getString("name", "");

            if (name == null || name.length() == 0) {
                name = defaultName;
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null);
            final EditText inputData = (EditText) view.findViewById(R.id.textview_device_alias);

            Button buttonOK = (Button) view.findViewById(R.id.device_alias_save);
            buttonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String alias = inputData.getText().toString();
                    // An empty name only closes the dialog.
                    if (alias != null && alias.length() > 0) {
                        if (parent != null) {
                            parent.updateDeviceName(alias);
                        }
                    }
                    dismiss();
                }
            });

            inputData.setText(name);

            Dialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Dialog for entering a server location; like RenameDialog it reports to the fragment that
     * opened the most recent one.
     */
    public static class LocationDialog extends DialogFragment {

        static DevicePreferenceFragment parent = null;
        public static LocationDialog newInstance(DevicePreferenceFragment p) {
            LocationDialog frag = new LocationDialog();
            Bundle args = new Bundle();
            frag.setArguments(args);
            parent = p;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);
            final EditText inputData = (EditText) view.findViewById(R.id.textview_device_alias);
            Button buttonDefault = (Button)view.findViewById(R.id.checkDefault);
            buttonDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The default button fills the field with a fixed server location for the user
                    // to confirm.
                    inputData.setText("www.vendor.example/iotService/sensorA2/sensorValue.php");
                }
            });
            Button buttonOK = (Button) view.findViewById(R.id.device_alias_save);
            buttonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String alias = inputData.getText().toString();
                    if (alias != null && alias.length() > 0) {
                        if (parent != null) {
                            // setServerLocation casts the device to IOTBeltaRia2 and shows an
                            // error alert when the device rejects the value.
                            parent.setServerLocation(alias);
                        }
                    }
                    dismiss();
                }
            });

            Dialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            dialog = builder.create();
            inputData.requestFocus();
            return dialog;
        }
    }
    /**
     * True only in the Wi-Fi request, Wi-Fi progress and BLE flashing steps.
     */
    public boolean isBusy() {
        if (upgradeStep == FirmwareUpgradeSteps.REQ_WIFI_UPGRADE
                || upgradeStep == FirmwareUpgradeSteps.CHK_WIFI_UPGRADE
                || upgradeStep == FirmwareUpgradeSteps.REQ_BLE_UPGRADE) return true;
        return false;
    }

    /**
     * Re-entrant Wi-Fi setup: each call does the next missing piece (login, network, password,
     * device token) and either waits for a dialog or server reply that calls it again, or sends
     * the profile to the device.
     */
    public void gotoWifiSettingActivity() {
        logHelper(Log.INFO, "gotoWifiSettingActivity-warningDialog---");
        // A lost connection ends the flow at once.
        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            showAlertDialog(R.string.preference_device_upgrade_lost_connect, null, null);
            triggerWifiSetting = false;
            return;
        }

        triggerWifiSetting = true;
        // Without a token the first call opens login and sets requestLogin; a second call still
        // without a token clears both flags and stops.
        if (accessToken == null) {
            if (requestLogin) {
                requestLogin = false;
                triggerWifiSetting = false;
            } else {
                Intent intent = new Intent(parent, ProfileActivity.class);
                intent.putExtra("login", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.startActivity(intent);
                requestLogin = true;
            }
            return;
        }
        showProgressDialog(R.string.check_wifi_connection);
        // The current network is captured once per setup; the password is cleared with it so it
        // matches the network.
        if (wifiInfo == null) {
            wifiInfo = getWifiNetworkInfo();
            wifiPassword = null;
        }

        // With no connected Wi-Fi the user can open system Wi-Fi settings or cancel the setup.
        if (wifiInfo == null) {
            showAlertDialog(R.string.no_wifi_connection_description,  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS );
                    parent.startActivity(intent);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                    triggerWifiSetting = false;
                }
            });
        } else {
            logHelper(Log.INFO, "current connected wifi: " + wifiInfo.getSSID() + "," + String.valueOf(wifiInfo.getFrequency()));
            // Android reports the SSID inside double quotes; the bare name keys the saved
            // passwords.
            final String ssid = removeDoubleQuotes(wifiInfo.getSSID());

            if (wifiPassword == null) {
                // The password dialog is pre-filled with the password saved for this SSID, if any.
                WifiPassword.newInstance(ssid, getActivity().getSharedPreferences("Wifi_Settings", Context.MODE_MULTI_PROCESS).getString(ssid, null), false, new WifiPassword.Callback() {
                    @Override
                    public void done(String defaultPassword, String password, int retVal) {
                        dismissProgressDialog();
                        // Return -1 cancels the setup, 1 drops the network and opens Wi-Fi
                        // settings, and anything else stores the password and re-enters.
                        if (retVal == -1) triggerWifiSetting = false;
                        else if (retVal == 1) {
                            wifiInfo = null;
                            wifiPassword = null;
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            parent.startActivity(intent);
                        } else {
                            wifiPassword = password;
                            gotoWifiSettingActivity();
                        }

                    }
                }).show(getFragmentManager(), "dialog");
            } else {
                // The device token is fetched once; RET_OK with a non-empty token re-enters to
                // send the profile.
                if (deviceToken == null || deviceToken.length() == 0) {
                    showProgressDialog(R.string.message_waiting_response);
                    BeltariaService.getDeviceToken(parent, accessToken, macAddress, new BeltariaService.ServiceCallback() {

                        @Override
                        public void onCommandDone(int statusCode, String response) {
                            dismissProgressDialog();

                            if (statusCode == 200) {
                                try {
                                    JSONObject result = new JSONObject(response);
                                    String ret = result.getString("ret");

                                    if (ret.equalsIgnoreCase("RET_OK")) {
                                        JSONObject data = result.getJSONObject("data");
                                        deviceToken = data.getString("accessToken");

                                        if (deviceToken != null && deviceToken.length() > 0) {
                                            gotoWifiSettingActivity();
                                            return;
                                        }
                                    }
                                    else if (ret.equalsIgnoreCase("RET_UNAUTH")) {
                                        // RET_UNAUTH opens login and keeps triggerWifiSetting set
                                        // for the next attempt.
                                        Intent intent = new Intent(parent, ProfileActivity.class);
                                        intent.putExtra("login", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        parent.startActivity(intent);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    logHelper(Log.ERROR, "getDeviceToken:" + ex.toString() + ",Response:" + response);
                                }
                            } else {
                                logHelper(Log.ERROR, "getDeviceToken:" + String.valueOf(statusCode));
                            }

                            // Any other reply or status ends the setup with the network alert.
                            showAlertDialog(R.string.server_notwork_unavailable, null, null);
                            triggerWifiSetting = false;
                        }
                    });
                } else {
                    // Cleared before sending, so a reconnect while waiting does not start the
                    // setup again.
                    triggerWifiSetting = false;
                    if (!((IOTBeltaRia2)device).setWifiProfile(ssid, wifiPassword, deviceToken)) {
                        showAlertDialog(R.string.message_waiting_wifi_setting_error, null, null);
                        return;
                    }
                    showProgressDialog(R.string.wifi_connection_waiting);
                    // Waits up to 60 s for wifiProfile to report the device's reply.
                    handler.postDelayed(runnableSetProfileTimeout, DEVICE_OPERATION_TIMEOUT);
                }

            }
        }
    }

    /** Compares versions part by part, numeric parts by value, so 1.0.10 is newer than 1.0.9. */
    static int compareVersion(String a, String b) {
        // Splits on dots and compares part by part; returns a positive number when a is newer,
        // negative when older, 0 when equal.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            // Parts of 1 to 18 digits on both sides compare as numbers, so the parse cannot
            // overflow a long; other parts compare as text ignoring case, so "1.b" and "1.B" are
            // equal.
            int c = x[i].matches("\\d{1,18}") && y[i].matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareToIgnoreCase(y[i]);
            if (c != 0)
                return c;
        }
        // When one is a prefix of the other the longer is newer: "2.1.0" against "2.1" gives 3 - 2
        // = 1.
        return x.length - y.length;
    }

    /**
     * Null and strings of two or fewer characters give an empty string; otherwise one pair of
     * surrounding quotes is removed, if present.
     */
    private static String removeDoubleQuotes(String string) {
        if (string == null || string.length() <= 2) return "";
        if (string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length()-1);
        }
        return string;
    }
    /**
     * Returns the current Wi-Fi connection info, or null when the system services are unavailable
     * or no Wi-Fi network is connected.
     */
    private WifiInfo getWifiNetworkInfo() {

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) parent.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) parent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (connectivityManager == null || wifiManager == null) {
            logHelper(Log.ERROR, "Cannot get connectivityManager/wifiManager");
            return null;
        }

        NetworkInfo networkInfo = null;

        // From Android 6 the first Wi-Fi network among all networks is used; older versions ask
        // for the Wi-Fi type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkInfo = info;
                    break;
                }
            }
        } else {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (networkInfo == null) {
            logHelper(Log.INFO, "No wifi info");
            return null;
        }

        if (!networkInfo.isConnected()) {
            logHelper(Log.INFO, "Wifi no cannot:" + String.valueOf(networkInfo.isConnected()));
            return null;
        }

        WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        return wifiInfo;
    }

    private void setServerLocation(String location) {
        if (!((IOTBeltaRia2)device).setServerLocation(location)) {
            showAlertDialog(R.string.message_set_location_error, null, null);
        }
    }
    /**
     * Only CO2 results are handled. The row is updated only while disabled, that is while a
     * calibration is pending, so a reply after the timeout has re-enabled the row is ignored.
     */
    IOTDevice.SensorCalibrateCallback sensorCalibrateCallback = new IOTDevice.SensorCalibrateCallback() {

        @Override
        public void calibrateDone(String type, boolean isSuccess) {
            if (type.equalsIgnoreCase("CO2")) {
                handler.removeCallbacks(runnableCO2Timeout);

                Preference pref = findPreference("CO2Calibrate");
                if (!pref.isEnabled()) {
                    if (isSuccess)
                        pref.setSummary(getString(R.string.preference_title_device_calibration_success));
                    else
                        pref.setSummary(getString(R.string.preference_title_device_calibration_failed));
                    pref.setEnabled(true);
                }
            }

        }
    };
    /**
     * Fires 120 s after a CO2 calibration starts with no reply, marking it failed and re-enabling
     * the row.
     */
    Runnable runnableCO2Timeout = new Runnable() {
        @Override
        public void run() {
            Preference pref = findPreference("CO2Calibrate");
            if (pref != null) {
                pref.setSummary(getString(R.string.preference_title_device_calibration_failed));
                pref.setEnabled(true);
            }
        }
    };

    /**
     * Marks the HCHO row failed and re-enables it; onPause removes it if pending.
     */
    Runnable runnableHCHOTimeout = new Runnable() {
        @Override
        public void run() {
            Preference pref = findPreference("HCHOCalibrate");
            if (pref != null) {
                pref.setSummary(getString(R.string.preference_title_device_calibration_failed));
                pref.setEnabled(true);
            }
        }
    };

    /**
     * Requires a connection. The disabled row both shows progress and blocks a second start until
     * the result or timeout re-enables it.
     */
    private void co2Calibration() {
        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Preference pref = findPreference("CO2Calibrate");
        if (pref == null || pref.isEnabled() == false) return;
        pref.setSummary(getString(R.string.preference_title_device_calibration_start));
        pref.setEnabled(false);
        handler.postDelayed(runnableCO2Timeout, DEVICE_CALIBRATE_TIMEOUT);
        device.sensorCalibrate("CO2", sensorCalibrateCallback);
        device.executeCommand();
    }

    /**
     * Disables the HCHO row and asks the device to calibrate HCHO, reporting through the shared
     * calibration callback.
     */
    private void hchoCalibration() {
        if (device.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            Toast.makeText(context, getString(R.string.device_blue_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Preference pref = findPreference("HCHOCalibrate");
        if (pref == null || pref.isEnabled() == false) return;
        pref.setSummary(getString(R.string.preference_title_device_calibration_start));
        pref.setEnabled(false);
        handler.postDelayed(runnableCO2Timeout, DEVICE_CALIBRATE_TIMEOUT);
        device.sensorCalibrate("HCHO", sensorCalibrateCallback);
        device.executeCommand();
    }


    /**
     * Dialog asking for the Wi-Fi password of the current SSID; it reports through Callback with 0
     * for OK, 1 for changing network and -1 for cancel.
     */
    public static class WifiPassword extends DialogFragment {

        Callback mCallback;
        InputMethodManager imm;
        EditText editTextSSID;
        EditText editTextPassword;
        TextView textViewShowPassword;
        Button buttonOK;

        public void setCallback(Callback callback) {
            this.mCallback = callback;
        }
        /**
         * The callback is kept in a field, not in the arguments.
         */
        public static WifiPassword newInstance(String ssid, String defaultPassword, boolean enableChangeAP, Callback callback) {
            WifiPassword frag = new WifiPassword();
            Bundle args = new Bundle();
            args.putString("ssid", ssid);
            args.putString("password", defaultPassword);
            args.putBoolean("openWifi", enableChangeAP);
            frag.setArguments(args);
            frag.setCallback(callback);
            return frag;
        }

        public interface Callback {
            public void done(String defaultPassword, String newPassword, int returnValue);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String ssid = getArguments().getString("ssid");
            final String defaultPassword = getArguments().getString("password");

            final Activity activity = getActivity();
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_password, null);

            editTextSSID = (EditText) view.findViewById(R.id.editTextSSID);
            editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
            textViewShowPassword = (TextView) view.findViewById(R.id.textViewShowPassword);
            buttonOK = (Button) view.findViewById(R.id.button_ok);

            // The eye icon is a glyph from a font bundled in the app assets.
            Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fontello.ttf");
            textViewShowPassword.setTypeface(tf);

            // The password shows in clear only while the icon is pressed and is masked again on
            // release.
            textViewShowPassword.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // Changing the input type resets the cursor, so it is moved back to
                            // the end.
                            editTextPassword.setSelection(editTextPassword.getText().length());
                            return  true;
                        }
                        case MotionEvent.ACTION_UP: {
                            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            editTextPassword.setSelection(editTextPassword.getText().length());
                            return true;
                        }
                    }
                    return false;

                }
            });

            // Showing and hiding the keyboard is posted so it runs after the focus change has
            // settled.
            editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        editTextPassword.post(new Runnable() {
                            public void run() {
                                imm.showSoftInput(editTextPassword, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });

                    } else {
                        editTextPassword.post(new Runnable() {
                            public void run() {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        });
                    }
                }
            });
            editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                    final Activity activity = getActivity();
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The keyboard's Done action submits only a non-empty password; it is
                        // consumed either way.
                        if (editTextPassword.length() > 0) {
                            buttonOK.performClick();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

            });

            view.findViewById(R.id.button_change_ap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mCallback != null) mCallback.done(null, null, 1);
                }
            });
            view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mCallback != null) mCallback.done(null, null, -1);
                }
            });
            buttonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    // OK passes the pre-filled and the typed password with code 0.
                    if (mCallback != null) mCallback.done(defaultPassword, editTextPassword.getText().toString(), 0);
                }
            });

            editTextSSID.setText(ssid);
            if (defaultPassword != null) {
                editTextPassword.setText(defaultPassword);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);

            builder.setTitle(R.string.preference_title_wireless);

            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
            if (mCallback != null) mCallback.done(null, null, -1);
        }
    }

    /**
     * System services cached by getWifiNetworkInfo on first use.
     */
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Dialog that edits the sleep schedule with one time picker shared by two tabs, start and end,
     * and returns all values through Callback on save.
     */
    public static class SleepModeDialog extends DialogFragment {
        ImageCheckBoxView checkSleepMode;
        CheckBox checkEnableLight;
        CheckedTextView deviceSettingSleepFromTab;
        CheckedTextView deviceSettingSleepFinishTab;
        TimePicker timePicker;
        Button buttonSave;

        /**
         * Working copy of the schedule; the picker's values are written back into the tab being
         * left.
         */
        public int deviceSettingSleepFinishHour ;
        public int deviceSettingSleepFinishMinute ;
        public int deviceSettingSleepFromHour ;
        public int deviceSettingSleepFromMinute ;

        /**
         * Active tab: 0 before setup, -1 for the start time, 1 for the end time.
         */
        public int currentTimePicker = 0;

        SharedPreferences mDevicePreference;
        Callback mCallback;
        /**
         * Saves the picker into the tab being left, then loads the chosen tab's time and marks it.
         * Example: with 22:30 set on the start tab, tapping the end tab stores 22 and 30 as the
         * start and shows the stored end time.
         */
        public void timePickerTabChanged(int selectedTab) {
            final int selectedTabColor = getResources().getColor(R.color.beltaria_chart_range_selected);
            final int notSelectedTabColor  = getResources().getColor(R.color.beltaria_chart_range_not_selected);

            if (currentTimePicker == selectedTab) return;

            if (currentTimePicker == 1) {
                deviceSettingSleepFinishHour = timePicker.getCurrentHour();
                deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
            } else if (currentTimePicker == -1) {
                deviceSettingSleepFromHour = timePicker.getCurrentHour();
                deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
            }

            currentTimePicker = selectedTab;
            deviceSettingSleepFinishTab.setChecked(false);

            deviceSettingSleepFromTab.setChecked(false);
            deviceSettingSleepFinishTab.setTextColor(notSelectedTabColor);
            deviceSettingSleepFromTab.setTextColor(notSelectedTabColor);
            if (currentTimePicker == 1) {
                timePicker.setCurrentHour(deviceSettingSleepFinishHour );
                timePicker.setCurrentMinute(deviceSettingSleepFinishMinute );

                deviceSettingSleepFinishTab.setChecked(true);
                deviceSettingSleepFinishTab.setTextColor(selectedTabColor);
            } else if (currentTimePicker == -1) {
                timePicker.setCurrentHour(deviceSettingSleepFromHour );
                timePicker.setCurrentMinute(deviceSettingSleepFromMinute );

                deviceSettingSleepFromTab.setChecked(true);
                deviceSettingSleepFromTab.setTextColor(selectedTabColor);
            }
        }
        /**
         * Enables the light option, both tabs and the picker only while sleep mode is checked.
         */
        void enableSleepMode(boolean enable) {
            if (checkEnableLight != null) { checkEnableLight.setEnabled(enable); }
            if (deviceSettingSleepFromTab != null) { deviceSettingSleepFromTab.setEnabled(enable);}
            if (deviceSettingSleepFinishTab != null) {deviceSettingSleepFinishTab.setEnabled(enable);}
            if (timePicker != null) { timePicker.setEnabled(enable);}
        }

        public static SleepModeDialog newInstance(String mac, Callback callback) {
            SleepModeDialog frag = new SleepModeDialog();
            Bundle args = new Bundle();
            args.putString("mac", mac);
            frag.setArguments(args);
            frag.setCallback(callback);
            return frag;
        }

        public void setCallback(Callback callback) {
            this.mCallback = callback;
        }

        public interface Callback {
            public void done(boolean enable, boolean light, int from_hour, int from_minute, int finish_hour, int finish_minute);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String mac = getArguments().getString("mac");

            mDevicePreference = getActivity().getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_setting_sleep_mode_setting, null);
            if (mDevicePreference != null) {

                checkSleepMode = (ImageCheckBoxView) view.findViewById(R.id.device_sleep_mode);
                if (checkSleepMode != null) {checkSleepMode.setChecked(mDevicePreference.getBoolean("sleepMode", false));}

                checkEnableLight = (CheckBox) view.findViewById(R.id.device_sleep_mode_light);
                if (checkEnableLight != null) { checkEnableLight.setChecked(mDevicePreference.getBoolean("sleepLight", false)); }

                buttonSave = (Button) view.findViewById(R.id.device_setting_sleep_save);
                if (buttonSave != null) {
                    buttonSave.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Saves the picker into the active tab first, because values reach the
                            // fields only on a tab switch.
                            if (mCallback!=null) {
                                if (currentTimePicker == 1) {
                                    deviceSettingSleepFinishHour = timePicker.getCurrentHour();
                                    deviceSettingSleepFinishMinute = timePicker.getCurrentMinute();
                                } else if (currentTimePicker == -1) {
                                    deviceSettingSleepFromHour = timePicker.getCurrentHour();
                                    deviceSettingSleepFromMinute = timePicker.getCurrentMinute();
                                }

                                mCallback.done(checkSleepMode.isChecked(), checkEnableLight.isChecked(),
                                        deviceSettingSleepFromHour,
                                        deviceSettingSleepFromMinute,
                                        deviceSettingSleepFinishHour,
                                        deviceSettingSleepFinishMinute);
                            }
                            dismiss();
                        }
                    });
                }

                Button buttonDecline = (Button) view.findViewById(R.id.dialog_button_decline);
                if (buttonDecline != null) {
                    buttonDecline.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }

                // Loads the stored schedule, with the IOTBeltaRia defaults for fields never saved.
                deviceSettingSleepFromHour = mDevicePreference.getInt("sleepFromHour",IOTBeltaRia.SleepFromHour);
                deviceSettingSleepFromMinute = mDevicePreference.getInt("sleepFromMinute",IOTBeltaRia.SleepFromMinute);
                deviceSettingSleepFinishHour = mDevicePreference.getInt("sleepFinishHour",IOTBeltaRia.SleepFinishHour);
                deviceSettingSleepFinishMinute = mDevicePreference.getInt("sleepFinishMinute",IOTBeltaRia.SleepFinishMinute);

                timePicker = (TimePicker) view.findViewById(R.id.device_sleep_time_picker);

                deviceSettingSleepFromTab  = (CheckedTextView)view.findViewById(R.id.device_setting_sleep_from_tab);
                deviceSettingSleepFinishTab  = (CheckedTextView)view.findViewById(R.id.device_setting_sleep_finish_tab);

                if (timePicker != null) {timePicker.setIs24HourView(true);}
                if ( timePicker != null && deviceSettingSleepFromTab != null && deviceSettingSleepFinishTab != null ) {

                    deviceSettingSleepFromTab.setClickable(true);
                    deviceSettingSleepFromTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            timePickerTabChanged(-1);
                        }
                    });

                    deviceSettingSleepFinishTab.setClickable(true);
                    deviceSettingSleepFinishTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            timePickerTabChanged(1);
                        }
                    });
                    // Opens on the start tab; coming from tab 0, nothing is saved from the picker
                    // first.
                    timePickerTabChanged(-1);
                }
            }
            if (checkSleepMode != null) {
                checkSleepMode.setOnCheckedChangeListener(new ImageCheckBoxView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(View view, boolean isChecked) {
                        enableSleepMode(checkSleepMode.isChecked());
                    }
                });
            }

            // Applies the enabled state once for the checkbox's initial value.
            enableSleepMode(checkSleepMode.isChecked());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView( view);
            return builder.create();
        }
    }
}
