/*
 * Models one Bluetooth LE air-quality sensor on top of IOTBeltaRiaPro, adding Wi-Fi setup,
 * firmware-update progress and chart history. Commands go out as 20-byte frames built with
 * ByteBuffer and passed to writeDeviceCommand, and a GattQueue is then posted on the handler.
 * Replies from the Wi-Fi characteristic are decoded in putWifiStatus, which branches on byte 15.
 * Live readings arrive through putBinary (Bluetooth) or parseRemoteData (server JSON); the bleTick
 * and internetTick fields decide which source wins. For charts, getHistory and loadFromServer call
 * each other. Server history is saved into the local SQLite table, aggregated into time buckets,
 * cached in the history map, and turned into a series once memory covers the requested window.
 */
package com.beltaria.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.airmentorx.HomeActivity;
import com.beltaria.airmentorx.R;
import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.data.ChartProvider;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.BeltaRiaChart;
import com.beltaria.ui.WheelView;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timestamps in the history code are Unix seconds (date, historyFrom, localHistoryFrom/To, map
 * keys), while tick, bleTick and internetTick hold milliseconds; mixing the two is the main trap
 * when changing this class.
 */
public class IOTBeltaRia2 extends  IOTBeltaRiaPro implements ChartProvider{
    private static final String TAG = "IOTAirMentor2";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Device names this class accepts; supportDeviceType compares whole names, ignoring case, so
     * prefixes or suffixes do not match.
     */
    private final static String[] NAMELIST = new String[] { "Air Mentor 2", "Air Mentor A2", "8099-AP", "Air Guard", "AcerAMP" };

    //Wi-Fi
    public static UUID Sensor_Wireless_UUID = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464");
    /**
     * Length of one server history query window in milliseconds: 60 days (60 × 24 × 3600 × 1000).
     * It is divided by 1000 wherever it is applied to a date in seconds.
     */
    private static long QUERY_SERVER_PERIOD = 5184000000L;
    /**
     * Wi-Fi MAC as colon-separated hex, filled from a 0x07 info frame or by
     * setWifiMac/setWifiData.
     */
    String wifiMac = null;
    /**
     * Only set through setWifiData; no device frame writes it.
     */
    String wifiSSID = null;
    /**
     * Raw signed value of byte 16 of the last 0x07 info frame, also persisted as the "wifiStatus"
     * property.
     */
    int wifiStatus = 0;
    int wifiOTAStatus = 0;
    /**
     * Filled from byte 12 of sensor frame 0x02 as the negated unsigned byte, so a raw 60 becomes
     * -60.
     */
    public int wifiRSSI = 0;
    /**
     * Receives info updates, profile results and OTA progress from putWifiStatus; null means
     * events are dropped.
     */
    WifiStatusCallback wifiStatusCallback = null;
    /**
     * Millisecond time of the newest server reading, or -1 before any arrives; isInternetEnable
     * and getHistory both test it.
     */
    protected long internetTick = -1;
    /**
     * Nine bytes decoded from a 0x07 info frame; any zero padding inside those bytes stays in the
     * string.
     */
    private String wifiVersion = null;
    /**
     * State of the last Wi-Fi profile push: setWifiProfile sets INIT, and an ATAS response in
     * putWifiStatus moves it to OK or PASSWORD.
     */
    public static enum WifiProfileResponse {
        UNKNOWN,        //nothing
        INIT,           //wait connect
        OK,             //connect ok
        PASSWORD,       //password error
        NO_SSID,        //can not find ssid
        NO_INTERNET     //can not service
    }
    /**
     * Leaves INIT only through a 0x06 response frame whose command name starts with "ATAS".
     */
    public WifiProfileResponse wifiProfileResponse = WifiProfileResponse.UNKNOWN;
    /**
     * Selects the bucket size, the query window and the per-range cache map used by getHistory.
     */
    ChartProvider.DataRange historyRange = DataRange.DAY;
    /**
     * Earliest chart date in seconds; getHistory never fetches for dates before it, and the chart
     * callback is told when the data reaches it.
     */
    long historyFrom = -1;
    /**
     * Seconds range that the local database is known to hold for this device. It is -1 until read
     * lazily from SharedPreferences, and loadFromServer only ever widens it.
     */
    long localHistoryFrom = -1, localHistoryTo = -1;
    long localCount = -1;
    /**
     * Parses bucket labels such as "… 13:45:00". Parsing stops after the minute and its colon, so
     * the seconds are ignored. The result is in the default time zone, matching SQLite's
     * 'localtime' modifier.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:");
    /**
     * Per-range cache from bucket start (seconds) to one aggregated database row. Maps are created
     * on demand in getHistory and only ever added to.
     */
    protected Map<ChartProvider.DataRange, Map<Long, JSONObject>> history = new HashMap<>();
    DateFormat formatterTime = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    /**
     * Date of the last getHistory call that started a server load. It stops the same date from
     * triggering another load when loadFromServer calls back into getHistory; -1 means none is
     * pending.
     */
    long prevDatetime = -1;
    /**
     * Column in tblAQXHistory for each data type; supportRecommend rejects any type that has no
     * entry here.
     */
    static Map<DataType, String> databaseColumn = new HashMap<>();
    static {
        //define DB column
        databaseColumn.put(DataType.AQI, "iaq");
        databaseColumn.put(DataType.CO2, "co2");
        databaseColumn.put(DataType.PM25, "pm25");
        databaseColumn.put(DataType.PM100, "pm100");
        databaseColumn.put(DataType.TVOC, "voc");
        databaseColumn.put(DataType.TEMPERATURE, "temperature");
        databaseColumn.put(DataType.HUMIDITY, "humidity");
    }

    /**
     * Replaces the parent's service and characteristic UUIDs and its layout; these must be set
     * before initDevice looks them up.
     */
    public IOTBeltaRia2(){
        super();
        Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
        Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
        Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
        Sensor_Layout = R.layout.item_sensor_beltaria_pro;
        // With calibration off, putBinary stores the raw temperature and humidity unchanged.
        needTempCalibrate = false;
    }

    /**
     * Only the advertised name is checked; manufacturer_data is not read. A null name matches
     * nothing, because equalsIgnoreCase(null) returns false.
     */
    public static boolean supportDeviceType(String name, byte[] manufacturer_data){
        showLog("supportDeviceType name:"+name);
        for (String item : NAMELIST) {
            if (item.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }


    public String getWifiMac(){
        return wifiMac;
    }

    public void setWifiMac(String mac){
        wifiMac = mac;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }
    public String getWifiVersion(){
        return wifiVersion;
    }

    /**
     * The parent setup must succeed first. Then a missing sensor service fails the setup, while a
     * missing Wi-Fi characteristic only shows a toast and lets setup continue.
     */
    @Override
    protected boolean initDevice(){
        if (!super.initDevice())
            return false;

        if (Sensor_Service_UUID != null){
            BluetoothGattService bluetoothGattService = deviceGatt.getService(Sensor_Service_UUID);
            if (bluetoothGattService == null)
                return false;

            if (Sensor_Wireless_UUID != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(Sensor_Wireless_UUID);
                if (bluetoothGattCharacteristic == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find wifi UUID");
                    Toast.makeText(context, "Please upgrade the FW", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Sensor_Descriptor_UUID comes from the parent; without that descriptor
                    // notifications cannot be switched on, so setup fails here.
                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(Sensor_Descriptor_UUID);
                    if (descriptor == null) {
                        showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
                        return false;
                    } else {
                        // A failure of the local notification flag is only logged; the descriptor
                        // write below still goes out, because the peripheral sends notifications
                        // only after that write.
                        if (!deviceGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true)) {
                            showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
                        }
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        writeDescriptor(descriptor);
                    }
                }
            }
            // Runs whenever the service exists, even when the Wi-Fi characteristic was missing.
            queryWifiInfo();
        }

        return true;
    }

    /**
     * Installs a callback for characteristic reads before the parent finishes setup. It then
     * queues the profile and info queries and posts a GattQueue to process them.
     */
    @Override
    protected void initDone(){
        setGattCallbackTrans(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS){
                    // UUIDs are compared as strings, ignoring case.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Sensor_Wireless_UUID.toString())) {
                        final byte[] data = characteristic.getValue();
                        showLog("Sensor_Wireless_UUID :" + Utils.byte2String(data));
                        // Decoding is posted to the handler, so the Wi-Fi fields are changed on
                        // the handler's thread rather than the Bluetooth callback thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                putWifiStatus(data);
                            }
                        });
                    }else if (characteristic.getUuid().toString().equalsIgnoreCase(Sensor_Data_UUID.toString())){

                        final byte[] data = characteristic.getValue();
                        showLog("Sensor_Data_UUID :" + Utils.byte2String(data));
                        // Byte 17 of a data frame of at least 18 bytes reports CO2 calibration: 10
                        // means success, 11 means failure. Either is passed to the callback stored
                        // by sensorCalibrate.
                        if (data.length >= 18){
                            if (data[17] == 10 && sensorCalibrateCallback != null)
                                sensorCalibrateCallback.calibrateDone("CO2", true);
                            if (data[17] == 11 && sensorCalibrateCallback != null)
                                sensorCalibrateCallback.calibrateDone("CO2", false);
                        }
                    }
                }
            }
        });
        super.initDone();

        queryWifiProfile();
        queryWifiInfo();
        handler.post(new GattQueue(this, handler));
    }

    /**
     * Each missing piece (connection, service or characteristic) returns with only a log line.
     * Otherwise a READ command is added to the queue; its result reaches putWifiStatus through
     * onCharacteristicRead.
     */
    public void readWifiStatus(){
        showLog("readWifiStatus");
        if (deviceGatt == null){
            showLog("readWifiStatus: No bluetoothGatt");
            return;
        }

        BluetoothGattService service = deviceGatt.getService(Sensor_Service_UUID);
        if (service == null) {
            showLog("readWifiStatus: No service");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Sensor_Wireless_UUID);
        if (characteristic == null) {
            showLog("readWifiStatus: No characteristic");
            return;
        }
        // No GattQueue is posted here, unlike the write commands, so the read waits in
        // gattsCommandQueue.
        gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristic, null, "readWifiStatus"));
    }

    /**
     * Wi-Fi frames are 20 bytes, and byte 15 holds the frame type: 0x07 info, 0x06 command
     * response, 0x08 profile chunk, 0x09 OTA progress. Shorter frames and other types are ignored.
     */
    public void putWifiStatus(final byte[] data) {
        //{05 00 00 00  00 00 00 00  00 00 00 00  00 00 00 07  00 00 00 00  };
        if (data.length < 20)
            return;
        // Logs only the type byte (range 15 to 16).
        showLog("putWifiStatus:" + Utils.byte2String(data, 15, 16));
        if (data[15] == 0x07){
            showLog("wifiInfo :"+Utils.byte2String(data));

            StringBuffer mac = new StringBuffer();
            // Bytes 0 to 5 each become a trimmed hex pair, joined with colons, for example
            // "a0:b1:c2:d3:e4:f5".
            for (int posi = 0; posi < 6; posi++){
                mac.append(Utils.byte2String(data, posi, posi+1).trim());
                if (posi < 5)
                    mac.append(":");
            }
            String macString = mac.toString();
            // An all-zero MAC is only logged; it is still stored and persisted below.
            if (macString.equalsIgnoreCase("00:00:00:00:00:00"))
                showLog("Wifi MAC FAIL");
            wifiMac = macString;
            showLog("Wifi MAC:" + wifiMac);

            //bytes 6-14
            wifiVersion = new String(data, 6, 9, Utils.UTF8_CHARSET);
            showLog("Wifi Version:" + wifiVersion);

            // Kept as a signed byte, so raw values above 0x7F become negative.
            wifiStatus = data[16];
            // Persisted through the parent's saveProperties so the values are available without a
            // connection.
            saveProperties("wifiMac", macString);
            saveProperties("wifiVersion", wifiVersion);
            saveProperties("wifiStatus", String.valueOf(wifiStatus));
            if (wifiStatusCallback != null)
                wifiStatusCallback.updated();
        }else if (data[15] == 0x06){
            showLog("wifiResponse :"+Utils.byte2String(data));
            // Finds the command name, which starts at byte 2 and ends at the first zero byte or at
            // byte 14. Example: "ATAS" in bytes 2 to 5 with a zero at byte 6 gives len 6 and a
            // 4-character name.
            int len = 2;
            while (len < 15){
                if (data[len] == 0)
                    break;
                len ++;
            }
            String cmdType = new String(data, 2, len-2, Utils.UTF8_CHARSET);
            showLog("wifiResponse CMD:"+cmdType);

            // Handled only while a profile push is pending. [01 00 …] only logs and stays INIT;
            // [01 xx …] with xx non-zero gives PASSWORD; [02 01 …] gives OK; anything else gives
            // PASSWORD. The callback fires and the profile is queried again in every case.
            if (wifiProfileResponse == WifiProfileResponse.INIT && cmdType.startsWith("ATAS")){
                if (data[0] == 1){
                    if (data[1] == 0)
                        showLog("WIFI status connect");
                    else {
                        wifiProfileResponse = WifiProfileResponse.PASSWORD;
                    }
                }else if (data[0] == 2 && data[1] == 1){
                    wifiProfileResponse = WifiProfileResponse.OK;
                }else {
                    wifiProfileResponse = WifiProfileResponse.PASSWORD;
                }
                if (wifiStatusCallback != null)
                    wifiStatusCallback.wifiProfile(wifiProfileResponse);
                queryWifiProfile();
            }
        }else if (data[15] == 0x08){
            showLog("wifiProfile:" + Utils.byte2String(data));
            // Byte 1 is the payload length of this chunk. Up to 13 characters come from bytes 2 to
            // 14, and the rest, up to 4, from bytes 16 to 19, skipping the type byte. Example:
            // length 15 reads 13 characters, then 2 from bytes 16 and 17.
            int totalLength = data[1];

            String is = new String(data, 2, Math.min(13, totalLength));
            showLog("wifiProfile(Partial):"+is);
            totalLength -= is.length();
            // sbPofile must already have been created by queryWifiProfile; chunks are appended in
            // arrival order.
            sbPofile.append(is);

            if (totalLength > 0) {
                is = new String(data, 16, Math.min(4, totalLength));
                showLog("wifiProfile(Partial-2):" + is);
                sbPofile.append(is);
            }

            int partialNo = data[0];
            // Chunk number 31 marks the end. The joined profile is persisted and the buffer is
            // reset for the next query.
            if (partialNo == 31){
                showLog("wifiProfile(All):"+sbPofile.toString());
                saveProperties("wifiProfile", sbPofile.toString());
                sbPofile = new StringBuffer();
                if (wifiStatusCallback != null)
                    wifiStatusCallback.updated();
            }
        }else if (data[15] == 0x09){
            showLog("wifiOTA :"+ Utils.byte2String(data));
            // Byte 0 is a signed percentage. -1 (0xFF) is passed on at once without touching
            // otaProgress.
            int progress = data[0];
            if (progress == -1) {
                if (wifiStatusCallback != null)
                    wifiStatusCallback.otaProgress(progress);
                return;
            }
            // After progress has started, a 0 counts as completion. Lower values are dropped so
            // the reported progress never goes backwards. Example: at 87, a 0 reports 100, while a
            // later 50 is ignored.
            if (otaProgress > 0 && progress == 0)
                progress = 100;
            if (progress < otaProgress)
                return;
            otaProgress = progress;
            if (wifiStatusCallback != null)
                wifiStatusCallback.otaProgress(otaProgress);
        }
    }

    public int getWifiOTAStatus(){
        return wifiOTAStatus;
    }

    public int getWifiStatus(){
        return wifiStatus;
    }

    /**
     * The only writer of wifiSSID. Nothing is persisted or sent to the device.
     */
    public void setWifiData(String mac, String ssid){
        wifiMac = mac;
        wifiSSID = ssid;
    }

    public void setWifiStatusCallback(WifiStatusCallback callback){
        wifiStatusCallback = callback;
    }

    /**
     * Static cache shared by all instances, built from the first instance's context on first use.
     */
    static Map<Integer, Integer> iaqDrawable= null;
    public Drawable getIAQDrawable(){
        if (iaqDrawable == null){
            iaqDrawable = Utils.getAQIDrawable(context);
        }

        // Starts from the offline icon and keeps the value of the last entry, in iteration order,
        // whose key is below iaq. It stops at the first key ≥ iaq. Example: keys 0, 50, 100 with
        // iaq 75 gives key 50's drawable; iaq 0 stops at key 0 and keeps the offline icon.
        int resId = R.drawable.beltaria_x_offline;
        if (iaqDrawable.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : iaqDrawable.entrySet()) {
                if (entry.getKey() >= iaq)
                    break;
                resId = entry.getValue();
            }
        }

        return context.getDrawable(resId);
    }

    /**
     * INTERNET_DATA_OVERDUE comes from the parent. While internetTick is still -1, the difference
     * is roughly the current epoch milliseconds.
     */
    public boolean isInternetEnable(){
        return (System.currentTimeMillis() - internetTick) <= INTERNET_DATA_OVERDUE;
    }

    @Override
    public String getValueJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("iaq", iaq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("pm25", pm25);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("pm100", pm100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("co2", co2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("tvoc", tvoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("temperature", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("humidity", humidity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("tick", tick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("bleTick", bleTick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("internetTick", internetTick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("sensorStatus", sensorStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Reads a server reading whose "tick" is in seconds and converts it to milliseconds.
     * internetTick is always updated, but the values are applied only when Bluetooth is not live
     * and the server tick is newer than bleTick. A missing or bad "tick" aborts the whole method.
     */
    public void parseRemoteData(JSONObject jsonObject){
        String data;
        try {
            internetTick = jsonObject.getLong("tick");
            internetTick *= 1000L;
            if (isBLEEnable())
                return;

            // Both sides are milliseconds; equal ticks keep the Bluetooth values.
            if (internetTick <= bleTick)
                return;

            tick = internetTick;
            if (tick > 0)
                setDataReady(true);
        }catch (Exception e){
            return;
        }
        try {
            // Server fields arrive as strings and are parsed one by one; an empty string leaves
            // the current value as it is.
            if (jsonObject.has("iaq")) {
                data = jsonObject.getString("iaq");
                if (data != null && data.length() > 0)
                    iaq = Float.parseFloat(data);
            }
        }catch (Exception e){}
        try {
            if (jsonObject.has("co2")) {
                data = jsonObject.getString("co2");
                if (data != null && data.length() > 0)
                    co2 = Float.parseFloat(data);
            }
        }catch (Exception e){}
        try {
            if (jsonObject.has("pm25")) {
                data = jsonObject.getString("pm25");
                if (data != null && data.length() > 0)
                    pm25 = Float.parseFloat(data);
            }
        }catch (Exception e){}
        try {
            if (jsonObject.has("pm100")) {
                data = jsonObject.getString("pm100");
                if (data != null && data.length() > 0)
                    pm100 = Float.parseFloat(data);
            }
        }catch (Exception e){}
        try {
            if (jsonObject.has("tvoc")) {
                data = jsonObject.getString("tvoc");
                if (data != null && data.length() > 0)
                    tvoc = Float.parseFloat(data);
            }
        }catch (Exception e){}

        // "temp", "hum" and "status" share one try, so a bad temperature also skips humidity and
        // status. The server uses these shorter keys, unlike getValueJSON.
        try {
            if (jsonObject.has("temp")) {
                data = jsonObject.getString("temp");
                if (data != null && data.length() > 0)
                    temperature = Float.parseFloat(data);
            }

            if (jsonObject.has("hum")) {
                data = jsonObject.getString("hum");
                if (data != null && data.length() > 0)
                    humidity = Float.parseFloat(data);
            }

            if (jsonObject.has("status")) {
                data = jsonObject.getString("status");
                if (data != null && data.length() > 0) {
                    // Status bits are decoded right away so the per-sensor states match the new
                    // value.
                    sensorStatus = Long.parseLong(data);
                    parseSensorStatus();
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void fromValueJSON(String jsonString) {
        if (jsonString == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("iaq"))
                iaq = (float) jsonObject.getDouble("iaq");
            if (jsonObject.has("pm25"))
                pm25 = (float) jsonObject.getDouble("pm25");
            if (jsonObject.has("pm100"))
                pm100 = (float) jsonObject.getDouble("pm100");
            if (jsonObject.has("co2"))
                co2 = (float) jsonObject.getDouble("co2");
            if (jsonObject.has("tvoc"))
                tvoc = (float) jsonObject.getDouble("tvoc");
            if (jsonObject.has("temperature"))
                temperature = (float) jsonObject.getDouble("temperature");
            if (jsonObject.has("humidity"))
                humidity = (float) jsonObject.getDouble("humidity");
            if (jsonObject.has("tick"))
                tick = jsonObject.getLong("tick");
            if (jsonObject.has("bleTick"))
                bleTick = jsonObject.getLong("bleTick");
            if (jsonObject.has("internetTick"))
                internetTick = jsonObject.getLong("internetTick");
            if (jsonObject.has("sensorStatus")) {
                sensorStatus = jsonObject.getLong("sensorStatus");
                parseSensorStatus();
            }

            if (tick > 0)
                setDataReady(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Chart Provider
         */
    @Override
    public void setHistoryRange(final DataRange range){
        historyRange = range;
    }

    @Override
    public DataRange getHistoryRange(){
        return historyRange;
    }

    @Override
    public long getHistoryFrom(){
        return historyFrom;
    }
    @Override
    public void setHistoryFrom(long from){
        historyFrom = from;
    }

    /**
     * Expects seconds and changes the Calendar passed in; it only logs.
     */
    public void printTime(Calendar calendar, String tag, long time){
        calendar.setTimeInMillis(time * 1000);
        Log.d(TAG, "printTime:" + tag +"," + formatterTime.format(calendar.getTime()));
    }

    /**
     * Delivers chart data for date (seconds) through callback. It may first start a server load
     * (loadFromServer calls back here when done), then read aggregated rows from SQLite into the
     * history cache (the query callback calls back here), and finally build the series once the
     * cache covers the needed window.
     */
    @Override
    public void getHistory(Context context, String token, DataType type, long date, boolean ascent, final ChartDataCallback callback){
        Date requestDate = new Date();
        requestDate.setTime(date * 1000);
        showLog("getHistory:" + Utils.datetimeFormat_UTC.format(requestDate));

        Calendar calendar = Calendar.getInstance();
        printTime(calendar, "datetime", date);
        printTime(calendar, "historyFrom", historyFrom);


        // Without a token, the callback gets no data and the last argument true.
        if (needAccessToken() && (token == null || token.length() == 0)) {
            if (callback != null)
                callback.callback(null, -1, -1, false, true);
            return;
        }
        boolean nextCheck = true;
        // Local coverage is read from SharedPreferences only while either bound is still unknown
        // in memory.
        if (localHistoryFrom == -1 || localHistoryTo == -1){
            SharedPreferences preferences = context.getSharedPreferences("DEVICE_"+getMac(),  Context.MODE_MULTI_PROCESS);
            localHistoryFrom = preferences.getLong("localHistoryFrom", -1);
            localHistoryTo = preferences.getLong("localHistoryTo", -1);
        }
        printTime(calendar, "localHistoryFrom", localHistoryFrom);
        printTime(calendar, "localHistoryTo", localHistoryTo);

        // With no local coverage at all, a server load is wanted.
        boolean moreData = localHistoryFrom == -1 || localHistoryTo == -1;

        long now = System.currentTimeMillis();
        // If the newest local row is more than 10 minutes older than now, fetch newer data.
        // nextCheck false means the method still goes on to serve local data while the load runs.
        if (!moreData && ((now/1000)-localHistoryTo) > 10*60) {
            nextCheck = false;
            moreData = true;
        }
        // This overrides both cases above: no fetch when there is no server tick, or when the
        // newest server reading is less than 15 minutes past localHistoryTo. Example:
        // localHistoryTo = T and internetTick/1000 = T+600 gives 600 < 900, so there is no fetch.
        if ((internetTick/1000) <= 0 || ((internetTick/1000)-localHistoryTo) < 15 * 60) {
            showLog("No more data due to internetTick");
            moreData = false;
        }

        // Otherwise fetch older data when the requested date is at or before the local start and
        // the local start is still later than historyFrom. nextCheck true means return and wait
        // for the load to call back.
        if (!moreData)
            if (localHistoryFrom > historyFrom) {
                if (date <= localHistoryFrom){
                    moreData = true;
                    nextCheck = true;
                }
            }

        // Dates before historyFrom never fetch.
        if (date < historyFrom) {
            moreData = false;
            nextCheck = true;
        }

        // Stops the loop in which loadFromServer calls getHistory again with the same date.
        if (moreData && date == prevDatetime)//do not query the same date again
            moreData = false;

        if (moreData){
            loadFromServer(context, token, type, date, ascent, callback);
            prevDatetime = date;
            if (nextCheck)
                return;
        }
        // Reaching the local path clears the guard, so the same date may fetch again later.
        prevDatetime = -1;

        Map<Long, JSONObject> details;
        if (history.containsKey(historyRange))
            details = history.get(historyRange);
        else {
            details = new TreeMap<>();
            history.put(historyRange, details);
        }

        // Requested window around date. HOUR spans ±1 day, DAY ±3 days, WEEK ±21 days, MONTH ±90
        // days.
        long dataFrom = date;
        long dataTo = date;
        if (historyRange == DataRange.HOUR) {
            //one day before and after
            dataFrom -= 24 * 60 * 60;
            dataTo += 24 * 60 * 60;
        }else if (historyRange == DataRange.DAY) {
            //three days before and after
            dataFrom -= 3 * 24 * 60 * 60;
            dataTo += 3 * 24 * 60 * 60;
        }else if (historyRange == DataRange.WEEK) {
            //three weeks before and after
            dataFrom -= 3 * 7 * 24 * 60 * 60;
            dataTo += 3 * 7 * 24 * 60 * 60;
        }else if (historyRange == DataRange.MONTH) {
            //90 days before and after
            dataFrom -= 3 * 30 * 24 * 60 * 60;
            dataTo += 3 * 30 * 24 * 60 * 60;
        }

        //if request to much, cutoff
        printTime(calendar, "Database from", localHistoryFrom);
        printTime(calendar, "Database to", localHistoryTo);

        // The end is capped at the newest local row. For the four ranges below, dataFrom is then
        // recomputed back from that end, replacing the value just computed.
        if (dataTo > localHistoryTo)
            dataTo = localHistoryTo;

        // Example for DAY: if localHistoryTo = date + 86400, dataTo becomes date + 86400 and
        // dataFrom becomes dataTo − 518400, which is date − 432000 (before the clamp to
        // localHistoryFrom).
        if (historyRange == DataRange.HOUR) {
            //two days back
            dataFrom = dataTo - 2 * 24 * 60 * 60;
        }else if (historyRange == DataRange.DAY) {
            //six days back
            dataFrom = dataTo - 3 * 2 * 24 * 60 * 60;
        }else if (historyRange == DataRange.WEEK) {
            //six weeks back
            dataFrom = dataTo - 3 * 2 * 7 * 24 * 60 * 60;
        }else if (historyRange == DataRange.MONTH) {
            //180 days back
            dataFrom = dataTo - 3 * 2 * 30 * 24 * 60 * 60;
        }

        if (dataFrom < localHistoryFrom)
            dataFrom = localHistoryFrom;

        // Sentinels for an empty cache; they make the coverage test below report missing data.
        long fromData = Long.MAX_VALUE;
        long toData = Long.MIN_VALUE;

        if (details.size() > 0) {
            try {
                Set set = details.keySet();
                fromData = (long) Collections.min(set);
                toData = (long) Collections.max(set);
            } catch (Exception e) {
            }
        }

        printTime(calendar, "Memory from", fromData);
        printTime(calendar, "Memory to", toData);

        printTime(calendar, "Need from", dataFrom);
        printTime(calendar, "Need to", dataTo);

        // Bucket size in seconds: 15 minutes for HOUR, 1 hour for DAY and WEEK, 1 day for MONTH,
        // and 15 minutes for anything else.
        float delta = 60*60;
        if (historyRange == DataRange.HOUR)
            delta = 15*60;
        else if (historyRange == DataRange.DAY || historyRange == DataRange.WEEK)
            delta = 60*60;
        else if (historyRange == DataRange.MONTH)
            delta = 24*60*60;
        else
            delta = 15*60;

        // Coverage is compared in whole buckets. With an empty cache, Long.MAX_VALUE / delta casts
        // to Integer.MAX_VALUE, so currentFromIndex is larger than any needed index and a database
        // load follows.
        int currentFromIndex = (int) Math.floor(fromData / delta);
        int currentToIndex = (int) Math.floor(toData / delta);
        int fromDataIndex = (int) Math.floor(dataFrom / delta);
        int toDataIndex = (int) Math.floor(dataTo / delta);

        // MONTH compares local calendar days (year × 365 + day of year) instead of dividing
        // seconds, so day buckets line up with local midnight.
        if (historyRange == DataRange.MONTH) {
            calendar.setTimeInMillis(fromData * 1000);
            currentFromIndex = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(toData * 1000);
            currentToIndex = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTimeInMillis(dataFrom * 1000);
            fromDataIndex = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTimeInMillis(dataTo * 1000);
            toDataIndex = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.DAY_OF_YEAR);
        }

        // Loads from SQLite when the cache does not reach back to the needed start bucket or
        // forward to the needed end bucket; otherwise builds the chart from the cache.
        if (currentFromIndex > fromDataIndex || currentToIndex < toDataIndex) {
            // Row cap per query. The switch sets it to 64 quarter-hours for HOUR, 3×24−24 = 48
            // hours for DAY, 3×24×7−24×7 = 336 hours for WEEK, and 60 days for MONTH.
            int limit = 20;

            List<String> selectColums = new ArrayList<>();
            selectColums.add("macAddress");
            //跟據不同的設定，設定分組方式
            switch (historyRange){
                case HOUR:
                    // HOUR buckets are labelled with the minute floored to a quarter and grouped
                    // by quarter number. Example: minute 47 gives 47/15 = 3, so the label ends in
                    // ":45:00" and the group key ends in ":3".
                    selectColums.add("(strftime('%Y-%m-%d %H',tick, 'unixepoch', 'localtime') || ':' || (CAST(CAST(strftime('%M',tick, 'unixepoch', 'localtime') AS INTEGER)/15 AS INTEGER) * 15) ||':00') AS meatureDatetime");
                    selectColums.add("(strftime('%Y-%m-%d %H',tick, 'unixepoch', 'localtime') || ':' || CAST((CAST(strftime('%M',tick, 'unixepoch', 'localtime') AS INTEGER)/15) AS INTEGER)) AS meatureDatetimeForGroup");
                    limit = 64;
                    break;
                case DAY:
                    // DAY and WEEK group by local hour; MONTH (below) groups by local date with a
                    // midnight label.
                    selectColums.add("strftime('%Y-%m-%d %H:00:00',tick, 'unixepoch', 'localtime') AS meatureDatetime");
                    selectColums.add("strftime('%Y-%m-%d %H',tick, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
                    limit = 3 * 24 - 24;
                    break;
                case WEEK:
                    selectColums.add("strftime('%Y-%m-%d %H:00:00',tick, 'unixepoch', 'localtime') AS meatureDatetime");
                    selectColums.add("strftime('%Y-%m-%d %H',tick, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
                    limit = 3 * 24 * 7 - 24 * 7;
                    break;
                case MONTH:
                    selectColums.add("strftime('%Y-%m-%d 00:00:00',tick, 'unixepoch', 'localtime') AS meatureDatetime");
                    selectColums.add("strftime('%Y-%m-%d',tick, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
                    limit = 60;
                    break;
            }

            //aggregated columns
            selectColums.add("MAX(tick) AS lastestTick");
            // Every sensor column is averaged within its bucket; the cache keeps whole rows, so
            // any type can be charted later.
            selectColums.add(String.format("AVG(%s) AS %s", "pm100", "pm100"));
            selectColums.add(String.format("AVG(%s) AS %s", "pm25", "pm25"));
            selectColums.add(String.format("AVG(%s) AS %s", "co2", "co2"));
            selectColums.add(String.format("AVG(%s) AS %s", "temperature", "temperature"));
            selectColums.add(String.format("AVG(%s) AS %s", "humidity", "humidity"));
            selectColums.add(String.format("AVG(%s) AS %s", "voc", "voc"));
            selectColums.add(String.format("AVG(%s) AS %s", "no2", "no2"));
            selectColums.add(String.format("AVG(%s) AS %s", "so2", "so2"));
            selectColums.add(String.format("AVG(%s) AS %s", "co", "co"));
            selectColums.add(String.format("AVG(%s) AS %s", "o3", "o3"));

            List<String> where = new ArrayList<>();
            // The ? is bound to "-1". Rows whose pm25 is -1 or NULL are excluded, because any
            // comparison with NULL is not true in SQL.
            String sql = String.format("(%s <> ? OR %s <> null)", "pm25", "pm25");
            where.add("-1");

            // The device list holds only this device, which gives "AND (macAddress=? )" with its
            // MAC bound after the -1.
            List<String> devices = new ArrayList<>();
            devices.add(getMac());
            if (devices.size() > 0) {
                List<String> subSql = new ArrayList<>();
                subSql.add("macAddress=?");
                where.addAll(devices);

                if (subSql.size() > 0) {
                    int len = subSql.size();
                    sql += " AND (";
                    for (int posi = 0; posi < len; posi++) {
                        if (posi > 0)
                            sql += " OR ";
                        sql += subSql.get(posi);
                    }
                    sql += " )";
                }
            }

            // Queries the side that is missing. If the cache starts too late, take rows at or
            // before its first bucket; if the cache is empty, take rows from dataFrom on.
            // Otherwise, if it ends too early, take rows from its last bucket on. With "tick DESC"
            // and the limit, each query returns the newest matching buckets.
            if (fromData > dataFrom) {
                if (fromData < Long.MAX_VALUE) {
                    sql += " AND tick <= ?";
                    printTime(calendar, "printTime . Query <= currentFrom.", fromData);
                    where.add(String.valueOf(fromData));
                } else {
                    sql += " AND tick >= ?";
                    printTime(calendar, "printTime . Query >= fromData.", dataFrom);
                    where.add(String.valueOf(dataFrom));
                }
            } else {
                if (toData < dataTo) {
                    if (toData > Long.MIN_VALUE) {
                        sql += " AND tick >= ?";
                        printTime(calendar, "printTime . Query >= currentTo.", toData);
                        where.add(String.valueOf(toData));
                    } else {
                        sql += " AND tick <= ?";
                        printTime(calendar, "printTime . Query <= toData.", dataTo);
                        where.add(String.valueOf(dataTo));
                    }
                }
            }

            if (callback != null)
                callback.showWaiting(true);

            // Groups per device and bucket. The limit "0,N" means offset 0 and at most N rows.
            String sqlGroup = String.format("%s, %s", "macAddress", "meatureDatetimeForGroup");
            String sqlLimit = "0,"+String.valueOf(limit);
            String sqlTable = "tblAQXHistory";

            A2DatabaseHelper.asyncQuery(context, sqlTable, selectColums.toArray(new String[selectColums.size()]), sql, where.toArray(new String[where.size()]),
                    sqlGroup, null, "tick DESC", sqlLimit,
                    new A2DatabaseHelper.AsyncQueryCallback() {
                        @Override
                        public void success(JSONArray jsonArray) {
                            Map<Long, JSONObject> details;
                            // Rows go into the map of the range current when the reply arrives. If
                            // that map is absent, the caller is told there is no data.
                            if (history.containsKey(historyRange))
                                details = history.get(historyRange);
                            else {
                                if (callback != null)
                                    callback.callback(null, -1, -1, false, false);
                                details = null;
                            }

                            int count = jsonArray.length();
                            for (int posi = 0 ; posi < count ; posi ++){
                                try {
                                    JSONObject item = jsonArray.getJSONObject(posi);
                                    if (posi == 0)
                                        printTime(Calendar.getInstance(), "printTime - Get lastestTick:", item.getLong("lastestTick"));
                                    // Key is the bucket label parsed to seconds. Rows that fail to
                                    // parse are skipped on their own.
                                    details.put(formatter.parse(item.getString("meatureDatetime")).getTime()/1000, item);
                                } catch (Exception e) {
                                    continue;
                                }
                            }

                            // Any new rows send control back through getHistory to check coverage
                            // again; the loop ends when coverage is met or a query returns
                            // nothing.
                            if (count > 0){
                                getHistory(context, token, type, date, ascent, callback);
                            }
                        }

                        @Override
                        public void failure() {
                            if (callback != null)
                                callback.callback(null, -1, -1, false, false);
                        }
                    });
        }else {
            // The series runs from the smallest to the largest cached key in steps of interval, so
            // it spans the whole cache, not only dataFrom..dataTo.
            if (details.size() > 0) {
                try {
                    Set set = details.keySet();
                    long firstKey = (long) Collections.min(set);
                    long lastKey = (long) Collections.max(set);

                    BeltaRiaChart.AirPlanChartSeries series = new BeltaRiaChart.AirPlanChartSeries();
                    series.setName(getName());

                    int interval = 15 * 60;
                    if (historyRange == DataRange.HOUR)
                        interval = 15 * 60;
                    else if (historyRange == DataRange.DAY || historyRange == DataRange.WEEK)
                        interval = 60 * 60;
                    else if (historyRange == DataRange.MONTH)
                        interval = 24 * 60 * 60;

                    int first = (int) Math.floor(dataFrom / interval);
                    int last = (int) Math.floor(dataTo / interval);

                    for (long posi = firstKey; posi <= lastKey; posi += interval) {
                        // Double.MIN_VALUE (the smallest positive double) is what a bucket gets
                        // when it has no row or the chosen column cannot be read.
                        Double targetValue = Double.MIN_VALUE;
                        if (details.containsKey(posi)) {
                            JSONObject jsonObject = details.get(posi);
                            try {
                                switch (type) {
                                    case CO2:
                                        targetValue = jsonObject.getDouble("co2");
                                        break;
                                    case PM25:
                                        targetValue = jsonObject.getDouble("pm25");
                                        break;
                                    case PM100:
                                        targetValue = jsonObject.getDouble("pm100");
                                        break;
                                    case TVOC:
                                        targetValue = jsonObject.getDouble("voc");
                                        break;
                                    case TEMPERATURE:
                                        targetValue = jsonObject.getDouble("temperature");
                                        break;
                                    case HUMIDITY:
                                        targetValue = jsonObject.getDouble("humidity");
                                        break;
                                    case AQI:
                                        targetValue = jsonObject.getDouble("iaq");
                                        break;
                                    case NO2:
                                        targetValue = jsonObject.getDouble("no2");
                                        break;
                                    case SO2:
                                        targetValue = jsonObject.getDouble("so2");
                                        break;
                                    case HCHO:
                                        targetValue = jsonObject.getDouble("so2");
                                        break;
                                    case O3:
                                        targetValue = jsonObject.getDouble("o3");
                                        break;
                                    case CO:
                                        targetValue = jsonObject.getDouble("co");
                                        break;
                                    default:
                                        break;
                                }

                            } catch (Exception e) {
                            }
                        }
                        series.add(posi, targetValue);
                    }

                    Map<String, BeltaRiaChart.AirPlanChartSeries> result = new HashMap<>();
                    result.put(getMac(), series);
                    showLog("dataSize:" + String.valueOf(series.getData().size()));

                    // Arguments are the series keyed by MAC, the first and last bucket times, and
                    // whether the cache already reaches historyFrom.
                    callback.callback(result, firstKey, lastKey, firstKey <= historyFrom, false);
                } catch (Exception e) {
                    if (callback != null)
                        callback.callback(null, -1, -1, false, false);
                }
            }else{
                if (callback != null)
                    callback.callback(null, -1, -1, false, false);
            }
        }
    }

    /**
     * Allows one server request at a time. It is cleared as soon as the response callback runs,
     * whatever the result.
     */
    private boolean isLoadFromServer = false;
    /**
     * Start (seconds) of a server query that reached below the local data. The next older query
     * ends here, so a stretch that returned no rows is not asked for again.
     */
    private long localQueryFrom = -1;
    @Override
    public void loadFromServer(Context context, String token, final DataType type, final long datetime, final boolean ascent, final ChartProvider.ChartDataCallback callback){
        if (isLoadFromServer)
            return ;
        isLoadFromServer = true;

        if (callback != null)
            callback.showWaiting(true);
        showLog("loadFromServer:"+ String.valueOf(localHistoryFrom) + "-" + String.valueOf(localHistoryTo));
        Date dateFrom = new Date();
        Date dateTo = new Date();
        long currentTick = System.currentTimeMillis();
        // The newest server reading, when known, is used instead of the wall clock as the upper
        // end.
        if (internetTick > 0)
            currentTick = internetTick;
        // No local history: fetch the 60 days up to the requested date, or to the newest internet
        // tick (or now) when that is earlier.
        if (localHistoryFrom == -1 && localHistoryTo == -1){
            dateTo.setTime(Math.min(currentTick, datetime * 1000));
            dateFrom.setTime(dateTo.getTime() - QUERY_SERVER_PERIOD);
        }else {
            // A date after local coverage fetches from the local end up to currentTick. The
            // waiting indicator is turned off at once, so this refresh runs in the background.
            if (datetime > localHistoryTo) {
                dateFrom.setTime(localHistoryTo*1000);
                dateTo.setTime(currentTick);
                if (callback != null)
                    callback.showWaiting(false);
            } else if (datetime <= localHistoryFrom) {
                // A date at or before the local start fetches an older window. It ends at the
                // local start, or at localQueryFrom when that is earlier, and begins 60 days
                // before that end or at the date itself if that is earlier. A date inside coverage
                // takes neither branch, so both ends stay at the current time.
                long queryDateTo = localHistoryFrom * 1000L;
                if (localQueryFrom > 0 && localHistoryFrom > localQueryFrom)
                    queryDateTo = localQueryFrom * 1000;
                dateTo.setTime(queryDateTo);
                dateFrom.setTime(Math.min(datetime*1000, queryDateTo - QUERY_SERVER_PERIOD));
            }
        }
        showLog("queryHistory -- " + Utils.datetimeFormat_UTC.format(dateFrom) + "," + Utils.datetimeFormat_UTC.format(dateTo));



        // BeltariaService takes the window in seconds.
        BeltariaService.queryHistory(context, token, getMac(), dateFrom.getTime()/1000, dateTo.getTime()/1000, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int res, final String response) {
                // Cleared before any recursion so the next getHistory call can start another load.
                isLoadFromServer = false;
                if (res == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("history")) {
                            JSONArray historyArray = jsonObject.getJSONArray("history");
                            int historySize = historyArray.length();
                            // An empty window moves the request date back 60 days and retries
                            // through getHistory. Because the date has changed, the prevDatetime
                            // guard does not block it.
                            if (historySize == 0){
                                getHistory(context, token, type, datetime - QUERY_SERVER_PERIOD/1000, ascent, callback);
                                if (callback != null)
                                    callback.showWaiting(false);
                                return;
                            }else{
                                Calendar calendar = Calendar.getInstance();
                                // Only logs each returned tick.
                                for (int historyPosi = 0; historyPosi < historySize; historyPosi++) {
                                    JSONObject item = historyArray.getJSONObject(historyPosi);
                                    printTime(calendar, "printTime . Query <=from server", item.getLong("tick"));
                                }

                                showLog("R2DatabaseHelper.saveHistory." + String.valueOf(historyArray.length()));
                                // from and to are the tick range of the saved rows in seconds.
                                // Non-positive values leave the coverage bounds as they are.
                                A2DatabaseHelper.saveHistory(context, getMac(), historyArray, new A2DatabaseHelper.AsyncSaveHistoryCallback() {
                                    @Override
                                    public void success(int from, int to) {
                                        Calendar calendar = Calendar.getInstance();
                                        showLog("R2DatabaseHelper.saveHistory-success");
                                        // If there was no local data before, the waiting indicator
                                        // is shown again because getHistory will keep loading.
                                        if (localHistoryTo == -1 && callback != null)
                                            callback.showWaiting(true);

                                        if (localHistoryFrom == -1 || (dateFrom.getTime() / 1000) < localHistoryFrom)
                                            localQueryFrom= dateFrom.getTime() / 1000;

                                        if (from > 0 && to > 0) {
                                            boolean updated = false;
                                            SharedPreferences preferences = context.getSharedPreferences("DEVICE_" + getMac(),  Context.MODE_MULTI_PROCESS);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // Bounds only widen. updated is true only when the end
                                            // moved forward; the listener learns through
                                            // dataStoreUpdated whether newer data arrived.
                                            if (localHistoryFrom < 0 || from < localHistoryFrom){
                                                localHistoryFrom = from;
                                                printTime(calendar, "printTime . Query <=localHistoryFrom", localHistoryFrom);
                                                try{
                                                    editor.putLong("localHistoryFrom", localHistoryFrom);
                                                }catch (Exception e){}

                                            }
                                            if (localHistoryTo < 0 || to > localHistoryTo){
                                                localHistoryTo = to;
                                                printTime(calendar, "printTime . Query <=localHistoryTo", localHistoryTo);
                                                try {
                                                    editor.putLong("localHistoryTo", localHistoryTo);
                                                } catch (Exception e) { }

                                                updated = true;
                                            }
                                            // apply() persists asynchronously; the fields above
                                            // are already updated in memory.
                                            editor.apply();
                                            if (eventCallback != null)
                                                eventCallback.dataStoreUpdated(updated);
                                        }
                                        getHistory(context, token, type, datetime, ascent, callback);
                                    }

                                    @Override
                                    public void failure() {
                                        if (callback != null)
                                            callback.callback(null, -1, -1, false, false);
                                    }
                                });
                            }
                        } else {
                            // A reply without a "history" key still re-runs getHistory.
                            // prevDatetime equals datetime there, so no new load starts.
                            getHistory(context, token, type, datetime, ascent, callback);
                            if (callback != null)
                                callback.showWaiting(false);
                        }

                    } catch (Exception e) {
                        // A malformed reply reports with the last argument true, the same signal
                        // as a missing token.
                        showLog("BeltariaService.queryHistory failed with " + e.toString());
                        if (callback != null)
                            callback.callback(null, -1, -1, false, true);
                        return;
                    }

                } else {
                    showLog("BeltariaService.queryHistory failed with " + String.valueOf(res));
                    if (callback != null)
                        callback.callback(null, -1, -1, false, false);
                }

            }
        });
    }


    /**
     * Highest OTA percentage reported so far, used by putWifiStatus to keep progress from going
     * backwards.
     */
    public int otaProgress = 0;

    /**
     * The frame is 0x52 followed by nineteen zero bytes. otaProgress is reset after the frame is
     * queued, and the method always returns true.
     */
    public boolean requestOTAUpgrade(){
        showLog("requestOTAUpgrade");

        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put((byte)0x52);//R
        writeDeviceCommand(buf, "requestOTAUpgrade");
        handler.post(new GattQueue(this, handler));

        otaProgress = 0;
        return true;
    }

    /**
     * 0x62 followed by eighteen 0x01 bytes and one zero. queryWifiProfile sends the same shape
     * with 0x02 as the filler.
     */
    public boolean queryWifiInfo(){
        showLog("queryWifiInfo");


        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put((byte)0x62);//b
        for (int posi = 0 ; posi < 18 ; posi ++)
            buf.put((byte)0x01);
        writeDeviceCommand(buf, "queryWifiInfo");
        handler.post(new GattQueue(this, handler));
        return true;
    }

    /**
     * Collects 0x08 profile chunks. It is null until the first queryWifiProfile.
     */
    StringBuffer sbPofile = null;

    public boolean queryWifiProfile(){
        showLog("queryWifiProfile");

        // Reset before the query goes out, so chunks from an earlier, unfinished reply are
        // dropped.
        sbPofile = new StringBuffer();

        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put((byte)0x62);//b
        for (int posi = 0 ; posi < 18 ; posi ++)
            buf.put((byte)0x02);
        writeDeviceCommand(buf, "queryWifiProfile");
        handler.post(new GattQueue(this, handler));
        return true;
    }

    /**
     * Sends the SSID (type 0x12), password (0x22) and datenow (0x42) in 20-byte frames. Each frame
     * holds the type byte, the low 8 bits of the full length, and up to 18 payload bytes. Example:
     * a 25-byte SSID gives two frames of 18 and 7 bytes, both with length byte 25.
     */
    public boolean setWifiProfile(String ssid, String pass, String datenow){
        showLog("setWifiProfile:"+ssid);

        byte[] ssidBytes = null;
        byte[] passBytes = null;
        byte[] datenowBytes = null;

        // Characters outside US-ASCII become '?'. A null argument throws inside the try and
        // returns false.
        try{
            ssidBytes = ssid.getBytes(StandardCharsets.US_ASCII);
            passBytes = pass.getBytes(StandardCharsets.US_ASCII);
            datenowBytes = datenow.getBytes(StandardCharsets.US_ASCII);
        }catch (Exception e){
            showLog("getBytes failed:"+e.toString());
            return false;
        }

        int Totallength = ssidBytes.length;
        int posi = 0, toLength;
        // An empty SSID sends no frame at all, while an empty password below still sends one 0x22
        // frame with length 0.
        while (posi < Totallength){
            ByteBuffer buf1 = ByteBuffer.allocate(20);
            buf1.order(ByteOrder.BIG_ENDIAN);
            buf1.put((byte)0x12);
            buf1.put((byte)(Totallength & 0xff));
            toLength = Math.min(18, Totallength -posi);
            buf1.put(ssidBytes, posi, toLength);
            writeDeviceCommand(buf1, "SET SSID");
            posi += toLength;
        }

        Totallength = passBytes.length;
        if (Totallength == 0){
            ByteBuffer buf1 = ByteBuffer.allocate(20);
            buf1.order(ByteOrder.BIG_ENDIAN);
            buf1.put((byte) 0x22);
            buf1.put((byte)0x00);
            writeDeviceCommand(buf1, "SET Password");
        }else {

            posi = 0;
            while (posi < Totallength) {
                ByteBuffer buf2 = ByteBuffer.allocate(20);
                buf2.order(ByteOrder.BIG_ENDIAN);
                buf2.put((byte) 0x22);
                buf2.put((byte) (Totallength & 0xff));
                toLength = Math.min(18, Totallength - posi);
                buf2.put(passBytes, posi, toLength);
                writeDeviceCommand(buf2, "SET Password");
                posi += toLength;
            }
        }

        Totallength = datenowBytes.length;
        posi = 0;
        while (posi < Totallength){
            ByteBuffer buf3 = ByteBuffer.allocate(20);
            buf3.order(ByteOrder.BIG_ENDIAN);
            buf3.put((byte)0x42);
            buf3.put((byte)(Totallength & 0xff));
            toLength = Math.min(18, Totallength -posi);
            buf3.put(datenowBytes, posi, toLength);
            writeDeviceCommand(buf3, "SET Token");
            posi += toLength;
        }

        handler.post(new GattQueue(this, handler));
        // INIT is what lets putWifiStatus act on the ATAS response to this profile.
        wifiProfileResponse = WifiProfileResponse.INIT;
        return true;
    }


    @Override
    public void updateViewTag(Context context){
        // Only a wheel child is updated. It is enabled when data has arrived and either Bluetooth
        // or the server data is still fresh.
        if (viewTag == null || !(viewTag instanceof WheelView.WheelViewChild))
            return;
        WheelView.WheelViewChild viewChild = (WheelView.WheelViewChild)viewTag;
        viewChild.setValue(getIAQ());
        viewChild.setDrawable(getIAQDrawable());
        viewChild.setEnabled(isDataReady() && (isBLEEnable() || isInternetEnable()));
    }

    /**
     * Chart view state kept as given, without copying or checking.
     */
    JSONObject chartState = null;
    @Override
    public void setState(final JSONObject state){
        chartState = state;
    }
    @Override
    public JSONObject getState(){
        return chartState;
    }

    /**
     * The six types offered for charting; AQI is not listed, although databaseColumn maps it.
     */
    @Override
    public ArrayList<DataType> getSupportDataType(){
        ArrayList<DataType> types = new ArrayList<DataType>();
        types.add(DataType.PM25);
        types.add(DataType.PM100);
        types.add(DataType.CO2);
        types.add(DataType.TVOC);
        types.add(DataType.TEMPERATURE);
        types.add(DataType.HUMIDITY);
        return types;
    }

    @Override
    public DataRange getMinDataRange(){
        return DataRange.HOUR;
    }

    /**
     * Returns false at once for types without a database column. Otherwise it averages this
     * device's rows from the last hour and passes advice, the converted average, the formatted
     * value, the unit and a name to callback. An empty result or a JSON error calls no callback.
     */
    @Override
    public boolean supportRecommend(final Context context, final DataType type, final RecommendCallback callback){
        if (!databaseColumn.containsKey(type))
            return false;

        final String fieldName = databaseColumn.get(type);

        List<String> selectColums = new ArrayList<>();
        selectColums.add("macAddress");
        selectColums.add("MAX(tick) AS lastestMeatureDatetime");
        selectColums.add(String.format("AVG(%s) AS %s", fieldName, fieldName));

        List<String> where = new ArrayList<>();
        // Same filter as getHistory, with -1 bound; -1 or NULL values of this column are skipped.
        String sql = String.format("(%s <> ? OR %s <> null)", fieldName, fieldName);
        where.add("-1");


        sql += " AND macAddress=?";
        where.add(getMac());

        // Bound below to now minus 3600 seconds.
        sql += " AND tick>=?";
        showLog("refreshAvgStatus:" + fieldName);
        where.add(String.valueOf(Calendar.getInstance().getTimeInMillis()/1000-60*60));

        String sqlGroup = String.format("%s", "macAddress");
        String sqlLimit = "0,20";
        String sqlTable = "tblAQXHistory";
        A2DatabaseHelper.asyncQuery(context, sqlTable, selectColums.toArray(new String[selectColums.size()]), sql, where.toArray(new String[where.size()]),
                sqlGroup, null, null, sqlLimit,
                new A2DatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray jsonArray) {
                        String advice = null;
                        float average = -1;
                        String value = "";
                        String unit = "";
                        String name = "";
                        if (jsonArray.length() > 0){
                            try {
                                JSONObject item = jsonArray.getJSONObject(0);
                                average = (float)item.getDouble(fieldName);
                                Log.d(TAG, "refreshAvgStatus:"+String.valueOf(average));

                                if (type == DataType.PM100){
                                    advice = Utils.getPM100AvgStatus(context, average);

                                    unit = context.getString(R.string.aqx_condition_unit_pm);
                                    // Values are rounded to whole numbers using the default
                                    // locale.
                                    value = String.format("%d", Math.round(average));
                                    name = "PM100";
                                }else if (type == DataType.CO2){
                                    advice = Utils.getCO2AvgStatus(context, average);
                                    unit = context.getString(R.string.aqx_condition_unit_ppm);
                                    // The user's unit preference decides whether the average is
                                    // converted to mg/m³ before formatting.
                                    boolean usePPM = HomeActivity.getSensorUnit(type);
                                    if (!usePPM) {
                                        unit = context.getString(R.string.aqx_condition_unit_mgm);
                                        average = ppm2mgm(type, average);
                                    }
                                    value = String.format("%d", Math.round(average));
                                    name = "CO2";
                                }else if (type == DataType.HUMIDITY){
                                    advice = Utils.getHumidityAvgStatus(context, average);
                                    unit = context.getString(R.string.aqx_condition_unit_percentage);
                                    value = String.format("%d", Math.round(average));
                                    name = "Humidity";
                                }else if (type == DataType.TEMPERATURE){
                                    advice = Utils.getTemperatureAvgStatus(context, average);
                                    unit = context.getString(R.string.aqx_condition_unit_temperature);
                                    if (HomeActivity.isUnitF()){
                                        unit = context.getString(R.string.aqx_condition_unit_temperature_f);
                                        average = (float)Utils.temperatureC2F(average);
                                    }
                                    value = String.format("%d", Math.round(average));
                                    name = "Temperature";
                                }else if (type == DataType.PM25){
                                    advice = Utils.getPM25AvgStatus(context, average);
                                    unit = context.getString(R.string.aqx_condition_unit_pm);
                                    value = String.format("%d", Math.round(average));
                                    name = "PM25";
                                }else if (type == DataType.TVOC){
                                    advice = Utils.getVOCAvgStatus(context, average);
                                    unit = context.getString(R.string.aqx_condition_unit_ppm);
                                    boolean usePPM = HomeActivity.getSensorUnit(type);
                                    if (!usePPM) {
                                        unit = context.getString(R.string.aqx_condition_unit_mgm);
                                        average = ppm2mgm(type, average);
                                    }
                                    // VOC is shown in thousands with three decimals. Example: 250
                                    // gives "0.250".
                                    value = String.format("%.3f", average / 1000);
                                    name = "VOC";
                                }else if (type == DataType.HCHO){
                                    unit = context.getString(R.string.aqx_condition_unit_ppm);
                                    boolean usePPM = HomeActivity.getSensorUnit(type);
                                    if (!usePPM) {
                                        unit = context.getString(R.string.aqx_condition_unit_mgm);
                                        average = ppm2mgm(type, average);
                                    }
                                    value = String.format("%.3f", average / 1000);
                                    advice = Utils.getHCHOAvgStatus(context, average);
                                    name = "HCHO";
                                }
                                if (callback != null)
                                    callback.callback(advice, average, value, unit, name);
                                return ;
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void failure(){
                        showLog("query failed");
                        if (callback != null)
                            callback.callback(null, -1, "", null , null);
                    }
                });
        return true;
    }

    /**
     * Notified after each saved server batch whether the local data end moved forward.
     */
    EventCallback eventCallback = null;
    @Override
    public void setEventCallback(EventCallback callback){
        eventCallback = callback;
    }

    /**
     * Only "CO2" sends a frame: 0x0A, nine zeros, 0x04, then zeros up to 20 bytes. The callback is
     * stored for any sensor name and is answered from byte 17 of a data read in initDone.
     */
    @Override
    public void sensorCalibrate(String sensor, final SensorCalibrateCallback callback){
        if (sensor.equalsIgnoreCase("CO2")){
            showLog("co2Calibration");
            ByteBuffer byteBuffer = ByteBuffer.allocate(20);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) 0x0A);
            for( int posi = 1; posi < 10;posi ++)
                byteBuffer.put((byte) 0x00);
            byteBuffer.put((byte) 0x04);

            writeDeviceCommand(byteBuffer, "co2Calibration");
        }
        sensorCalibrateCallback = callback;
    }

    /**
     * After the parent update, the TVOC unit follows the user's ppm or mg/m³ preference. The value
     * is hidden while a warning animation is on and the VOC sensor is in a warning or fail state.
     */
    @Override
    public void updateSensorView(Context context){
        super.updateSensorView(context);
        if (mapView.containsKey("TVOC_unit")) {

            String ppm_unit = context.getResources().getString(R.string.aqx_condition_unit_ppm);
            boolean usePPM = HomeActivity.getSensorUnit(DataType.TVOC);
            String unit = ppm_unit;
            if (!usePPM)
                unit = context.getResources().getString(R.string.aqx_condition_unit_mgm);

            TextView tvoc_unit = (TextView) mapView.get("TVOC_unit");
            tvoc_unit.setText(unit);

            if (mapView.containsKey("TVOC_value")){
                TextView tvoc_value = (TextView) mapView.get("TVOC_value");
                tvoc_value.setText(getTVOCDisplay(context, false, usePPM));
                tvoc_value.setVisibility(View.VISIBLE);
                if ((sensorVOC == SensorState.WARNING_UP.getValue() || sensorVOC == SensorState.SENSOR_FAIL.getValue()) && warningAnimation) {
                    tvoc_value.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The first view built is cached and returned from then on; later listener arguments are not
     * used.
     */
    @Override
    public ViewGroup getSensorView(Context context, SensorViewListener listener){
        if (sensorView != null)
            return sensorView;

        sensorView = super.getSensorView(context, listener);
        return sensorView;
    }

    /**
     * Value is tvoc / 1000 with three decimals, converted to mg/m³ first if asked. Example: 1500
     * in ppm gives "1.500". For HTML, the colour is the last threshold whose key is not above the
     * raw tvoc, written as a six-digit hex font colour.
     */
    @Override
    public String getTVOCDisplay(Context context, boolean html, boolean usePPM){
        float targetValue = tvoc;
        if (!usePPM)
            targetValue = ppm2mgm(DataType.TVOC, targetValue);
        String value = String.format("%.3f", targetValue / 1000);
        if (html){
            if (tvocColor == null)
                tvocColor = Utils.getVOCStandard(context);

            String baseValue = new String(value);
            for (Map.Entry<Integer, Integer> entry : tvocColor.entrySet()) {
                if (entry.getKey() > tvoc)
                    break;
                value = String.format("<font color=\"#%06X\">%s</font>", ((entry.getValue()) & 0xFFFFFF), Html.escapeHtml(baseValue));
            }
        }

        return value;
    }

    /**
     * The parent caches binary frames by id. Frame 0x01 holds unsigned 16-bit CO2, PM2.5 and PM10
     * at offsets 2, 4 and 6. Frame 0x02 holds TVOC, temperature, a temperature offset byte, a
     * humidity byte, IAQ, and optionally status and RSSI.
     */
    @Override
    public boolean putBinary(Context context, byte[] data){
        boolean changed = super.putBinary(context, data);
        Map<Integer, byte[]> sensorBinaryCache = getMapBinary();
        if (sensorBinaryCache.containsKey(0x01) ){
            byte[] binaryData = sensorBinaryCache.get(0x01);
            co2 = Utils.getUnsignedShort(binaryData, 2);
            pm25 = Utils.getUnsignedShort(binaryData, 4);
            pm100 = Utils.getUnsignedShort(binaryData, 6);
        }
        if (sensorBinaryCache.containsKey(0x02)){
            byte[] binaryData = sensorBinaryCache.get(0x02);
            tvoc = Utils.getUnsignedShort(binaryData, 2);
            //raw value is (temperature + 40) * 100
            float temperature_data = (Utils.getUnsignedShort(binaryData, 4) - 4000L) * 0.01f;
            // The offset byte is in tenths of a degree and is used only when calibrating.
            float temperature_offset = binaryData[6];
            float humidity_data = binaryData[7];
            if (needTempCalibrate) {
                final float temperature = temperature_data - temperature_offset * (float) 0.1;
                // Rescales relative humidity by the ratio of exp(C1·T/(C2+T)) at the raw and the
                // corrected temperature, a saturation-pressure ratio of the Magnus form. The
                // constants come from the parent.
                final float humidity = (float) ((float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * temperature_data / (CALIBRATE_HUMIDITY_CONST_2 + temperature_data)) /
                        (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * (temperature) / (CALIBRATE_HUMIDITY_CONST_2 + (temperature))) * humidity_data);
                this.temperature = temperature;
                this.humidity = humidity;
            }else {
                this.temperature = temperature_data;
                this.humidity = humidity_data;
            }
            iaq = Utils.getUnsignedShort(binaryData, 8);

            // Older frames without these bytes leave the status and RSSI values as they were.
            if (binaryData.length >= 12) {
                sensorStatus = Utils.getUnsignedShort(binaryData, 10);
                parseSensorStatus();
            }
            if (binaryData.length >= 13){
                wifiRSSI = (int)(Utils.getUnsignedByte(binaryData, 12) * -1L);
                showLog(getMac()+"--wifiRSSI:"+String.valueOf(wifiRSSI));
            }

            // TVOC is capped at 10000.
            if (tvoc > 10000) {
                tvoc = 10000;
            }

        }
        // Data counts as ready only once both frame types have been cached.
        if (sensorBinaryCache.containsKey(0x01) && sensorBinaryCache.containsKey(0x02)){
            setDataReady(true);
            bleTick = System.currentTimeMillis();
            tick = bleTick;
        }
        // Every later call stamps the current time. This makes bleTick newer than earlier server
        // data, so parseRemoteData ignores that data.
        if (isDataReady()) {
            bleTick = System.currentTimeMillis();
            tick = bleTick;
        }
        return changed;
    }

    /**
     * Splits sensorStatus into 2-bit states: bits 0–1 CO2, 2–3 PM2.5, 4–5 PM10, 6–7 temperature,
     * 8–9 humidity, 10–11 VOC. Example: 0x0405 gives CO2 1, PM2.5 1, VOC 1, and 0 for the rest. -1
     * means no status yet.
     */
    protected void parseSensorStatus(){
        if (sensorStatus == -1)
            return;

        sensorCO2 = (byte)((sensorStatus) & 0x03);
        sensorPM25 =  (byte)((sensorStatus>>2) & 0x03);
        sensorPM100 =  (byte)((sensorStatus>>4) & 0x03);
        sensorTemperature =  (byte)((sensorStatus>>6) & 0x03);
        sensorHumidity =  (byte)((sensorStatus>>8) & 0x03);
        sensorVOC =  (byte)((sensorStatus>>10) & 0x03);
        showLog(getMac()+"--sensorStatus:"+String.valueOf(sensorStatus));
    }
    /**
     * Sends the address in chunks of up to 18 bytes, framed the same way as setWifiProfile with
     * type 0x82. An empty address sends nothing but still posts a GattQueue and returns true.
     */
    public boolean setServerLocation(String address){
        showLog("setServerLocation:"+address);

        byte[] bytes = null;
        try {
            bytes = address.getBytes(StandardCharsets.US_ASCII);
        }catch (Exception e){
            showLog("getBytes failed:"+e.toString());
            return false;
        }

        int Totallength, posi;
        Totallength = bytes.length;
        posi = 0;
        while (posi < Totallength){

            ByteBuffer buf = ByteBuffer.allocate(20);
            int size;
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) 0x82);
            buf.put((byte) (Totallength & 0xff));

            size = Math.min(18, Totallength -posi);
            buf.put(bytes, posi, size);
            // Logs the whole 20-byte frame, type and length bytes included, decoded as ASCII.
            showLog("SET Server:"+new String(buf.array(), StandardCharsets.US_ASCII));
            writeDeviceCommand(buf, "SET Server");
            posi += size;
        }

        handler.post(new GattQueue(this, handler));
        return true;
    }

    /**
     * Comma-terminated list; CO2 is the only sensor sensorCalibrate handles.
     */
    @Override
    public String getCalibrationSupport(){
        return "CO2,";
    }

    /**
     * updated fires after an info frame or a complete profile, wifiProfile after an ATAS response,
     * and otaProgress on OTA frames.
     */
    public interface WifiStatusCallback {
        void updated();
        void wifiProfile(WifiProfileResponse response);
        void otaProgress(int progress);
    }


    /*
     * Default name for this device type
     */
    @Override
    public String getDefaultDeviceName(Context context){
        // The same as the first entry of NAMELIST.
        return "Air Mentor 2";
    }

    @Override
    public boolean needAccessToken(){
        // true makes getHistory refuse to run without a token.
        return true;
    }
}
