/*
 * Lets the user pick a nearby Bluetooth LE device and bind it to the app. Scan results arrive in
 * broadcastCallback, which drops already-bound or already-listed addresses and matches the rest
 * against four device classes. Matches go into PickerAdapter, which refreshes on a timer, hides
 * devices unheard for 30 s and sorts the rest by RSSI. One main-looper Handler runs the rescan,
 * scan-timeout and adapter-refresh runnables: onResume starts them and onPause cancels them.
 * Tapping a row writes the binding into shared preferences and opens HomeActivity.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.devices.IOTBeltaRia2;
import com.beltaria.devices.IOTBeltaRia2S;
import com.beltaria.devices.IOTBeltaRiaPro;
import com.beltaria.devices.IOTAirPurifier;
import com.beltaria.devices.IOTDevice;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class DeviceNewActivity extends GeneralActivity implements BroadcastUtils.RSSIUpdatedCallback {
    /**
     * Checked by broadcastCallback to skip addresses already listed; the rescan runnable empties
     * it at the start of each scan round.
     */
    ArrayList<IOTDevice> devices = new ArrayList<>();
    /**
     * MAC addresses whose DEVICE_<mac> preferences have bind set to true; onResume fills it and
     * broadcastCallback uses it to hide those devices.
     */
    ArrayList<String>  bindDevices = new ArrayList<>();
    /**
     * Replaced with a new instance on every onResume; the scan and RSSI callbacks check it for
     * null because results can arrive before the first onResume has set it.
     */
    PickerAdapter pickerAdapter = null;

    static {
        TAG = DeviceNewActivity.class.getSimpleName();
        LOG = LoggerFactory.getLogger(TAG);
    }
    private BroadcastUtils broadcastUtils;
    private Handler handler;
    private boolean receiverRegistered = false;

    // 1 min Scan timeout
    public static final int SCANTIMEOUT = 60 * 1000;
    /**
     * Starts or restarts a scan round; it is posted from onResume, from the timeout dialog, from
     * the Bluetooth-on broadcast and from the progress dialog's rescan button.
     */
    Runnable runnableRescan = new Runnable() {
        @Override
        public void run() {
            if (DeviceNewActivity.this.isAlive == false) return;

            int result = broadcastUtils.resumeScan();
            // A permission request is pending; onRequestPermissionsResult resumes the scan once
            // location access is granted.
            if(result==BroadcastUtils.RESUME_SCAN_NEED_PERMISSION) return;

            if(result==BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE) {
                showAlertDialog( R.string.dialog_button_ble_permission_content,new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        broadcastUtils.enableBluetooth();
                        // The wait ends when mReceiver sees STATE_ON, dismisses this dialog and
                        // posts this runnable again.
                        showProgressDialog( R.string.message_waiting_response );
                    }
                },new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }else{
                showProgressDialog( getString(R.string.device_searching), getString(R.string.new_device_rescan),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stopping first and reposting after 500 ms gives the scanner time
                                // to stop before resumeScan runs again.
                                broadcastUtils.stopScan();
                                handler.postDelayed(runnableRescan, 500);
                            }
                        });
                setOnProgressCancel(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                // Removing before posting keeps a single pending timeout, so each round gets a
                // full 60 s from its own start.
                handler.removeCallbacks(runnableScanTimeout);
                handler.postDelayed(runnableScanTimeout, SCANTIMEOUT);
                devices.clear();
            }
        }
    };

    /**
     * Runs only if no supported device matched within SCANTIMEOUT, because a match removes it; the
     * alert's button starts a new round.
     */
    Runnable runnableScanTimeout = new Runnable() {
        @Override
        public void run() {
            if (DeviceNewActivity.this.isAlive == false) return;

            broadcastUtils.stopScan();
            showAlertDialog(
                    R.string.device_blue_not_found,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handler.post(runnableRescan);
                        }
                    },
                    null
            );
        }
    };
    private boolean debugMode = false;

    BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {
        @Override
        public void callback(String address, String name, byte[] manufactureData) {
            logHelper(Log.DEBUG, "broadcastCallback:" + address);

            // Bound addresses are read from preferences in onResume, so a device bound in another
            // screen is hidden from the next resume on.
            if( bindDevices.contains(address)==true){
                // 已經綁定過的設備, 不再顯示
                return;
            }

            if (pickerAdapter != null) {
                for (IOTDevice device : devices) {
                    if (device.getMac().equalsIgnoreCase(address)) {
                        return;
                    }
                }

                // Trimmed before matching, so a name with stray spaces is still matched by the
                // supportDeviceType checks.
                if( name!=null ) name = name.trim();

                boolean match = false;
                // The checks run in this order, and break skips the rest, so a device that more
                // than one class accepts is listed as the first class that accepts it (Pro before
                // 2, 2S and AirPurifier).
                do {
                    if (IOTBeltaRiaPro.supportDeviceType(name, manufactureData)) {
                        match = true;
                        pickerAdapter.deviceFind(address, name, IOTBeltaRiaPro.class.getName());
                        break;
                    }
                    if (IOTBeltaRia2.supportDeviceType(name, manufactureData)) {
                        match = true;
                        pickerAdapter.deviceFind(address, name, IOTBeltaRia2.class.getName());
                        break;
                    }
                    if (IOTBeltaRia2S.supportDeviceType(name, manufactureData)) {
                        match = true;
                        pickerAdapter.deviceFind(address, name, IOTBeltaRia2S.class.getName());
                        break;
                    }
                    if (IOTAirPurifier.supportDeviceType(name, manufactureData)) {
                        match = true;
                        pickerAdapter.deviceFind(address, name, IOTAirPurifier.class.getName());
                        break;
                    }
                } while(false);
                // Any match cancels this round's timeout, even one that deviceFind then ignores
                // because its name is null or its MAC is already known.
                if (match) {
                    handler.removeCallbacks(runnableScanTimeout);
                }
            }
        }
    };


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Status Changed
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is absent, and no case handles it.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        broadcastUtils.stopScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        broadcastUtils.stopScan();
                        break;
                    // After the user agreed to enable Bluetooth, this closes the waiting dialog
                    // and starts a fresh scan round; the isAlive check keeps it from running once
                    // the activity is no longer alive.
                    case BluetoothAdapter.STATE_ON:
                        if (DeviceNewActivity.this.isAlive == false) return;
                        dismissProgressDialog();
                        handler.post(runnableRescan);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        broadcastUtils.stopScan();
                        break;
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////
    // Activity functions
    ///////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);
        broadcastUtils.setRSSIUpdated(this);

        handler = new Handler(getMainLooper());
        ListView listView = (ListView) findViewById(R.id.list_view);
        // On tap, the chosen device is bound: its MAC joins the BleAddresses set, its DEVICE_<mac>
        // file gets a name, the bind flag and the device class, the OOBE flag is cleared, and
        // HomeActivity opens with macAddress and action=newDevice.
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                IOTDevice device = (IOTDevice) pickerAdapter.getItem(position);
                if( device!=null){
                    String mac = device.getMac();

                    SharedPreferences preferManager = getSharedPreferences( "A2Sensors", MODE_MULTI_PROCESS );
                    Set<String> macAddresses = preferManager.getStringSet( "BleAddresses", new HashSet<String>() );

                    if( macAddresses.contains(mac)==false) {
                        macAddresses.add(mac);

                        SharedPreferences.Editor editor = preferManager.edit();
                        // clear() empties the A2Sensors file before the set is written, so
                        // afterwards the file holds only BleAddresses.
                        editor.clear();
                        editor.putStringSet( "BleAddresses", macAddresses );
                        editor.apply();
                    }

                    SharedPreferences preferenceManager = getSharedPreferences( "DEVICE_" + mac, MODE_MULTI_PROCESS );
                    SharedPreferences.Editor editor = preferenceManager.edit();

                    String name = preferenceManager.getString("name", null );
                    // A name already stored for this MAC is kept; only a first-time binding stores
                    // the adapter's default device name.
                    if( name==null ){
                        name = device.getName();
                        editor.putString("name", name );
                    }
                    editor.putBoolean("bind", true);
                    // The canonical class name is stored so the same IOTDevice subclass can be
                    // chosen again for this MAC.
                    String deviceClass = device.getClass().getCanonicalName();
                    editor.putString("deviceClass", deviceClass);
                    editor.putBoolean("needPushWifiCong2Server", true);
                    editor.apply();

                    DeviceCenterActivity.syncDevice(mContext, mac);

                    SharedPreferences sharedPreference = getSharedPreferences( "BeltaRiaX", MODE_MULTI_PROCESS );
                    boolean OOBE = sharedPreference.getBoolean( "OOBE", true );
                    if(OOBE){
                        SharedPreferences.Editor edit = sharedPreference.edit();
                        edit.putBoolean( "OOBE", false );
                        edit.apply();
                    }

                    Intent intent = new Intent( mContext, HomeActivity.class );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    intent.putExtra("macAddress", device.getMac());
                    intent.putExtra( "action", "newDevice" );
                    mContext.startActivity(intent);
                    finish();
                }
            }
        } );
        TextView buttonExit = (TextView) this.findViewById( R.id.button_exit );
        if(buttonExit!=null) {
            buttonExit.setClickable(true);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // debugMode is read from the default preferences on each onCreate.
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        debugMode = defaultPref.getBoolean( "debugMode", false );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without BLE support the method returns before the scan, adapter and receiver setup, so
        // receiverRegistered stays false and pickerAdapter may stay null.
        if( BroadcastUtils.supportBluetoothLE(getApplicationContext())==false ){
            logHelper(Log.ERROR, "Not supportBluetoothLE");
            showAlertDialog( R.string.no_ble_support, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, null );
            return;
        }

        // setInit runs before the rescan runnable is posted, so resumeScan sees an initialised
        // BroadcastUtils.
        broadcastUtils.setInit();
        handler.post(runnableRescan);

        // bindDevices is filled with every address in BleAddresses whose DEVICE_<addr> file has
        // bind set to true.
        SharedPreferences sharedPreferences = getSharedPreferences( "A2Sensors", MODE_MULTI_PROCESS );
        Set<String> address = sharedPreferences.getStringSet( "BleAddresses", null );
        if( address!=null ){
            Log.d(TAG, "address:" + address );
            for( String addr:address ){
                SharedPreferences devicePreferences = getSharedPreferences( "DEVICE_" + addr, MODE_MULTI_PROCESS );
                if( devicePreferences!=null ){
                    boolean bind = devicePreferences.getBoolean("bind", false );
                    if( bind==true ) bindDevices.add( addr );
                }
            }
        }

        ListView list = (ListView) findViewById(R.id.list_view);
        // A new adapter starts empty and posts its own refresh loop, so devices found before a
        // pause are rediscovered from scratch.
        pickerAdapter = new PickerAdapter(getApplicationContext(), handler);
        list.setAdapter(pickerAdapter);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered only while resumed and is paired with unregisterReceiver in
        // onPause through receiverRegistered.
        registerReceiver(mReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan is stopped so no results arrive while paused; onResume starts it again.
        broadcastUtils.stopScan();
        handler.removeCallbacks(runnableRescan);
        // Both runnables are removed so that no rescan or timeout dialog fires while the activity
        // is paused. The adapter's refresh loop stops too; onResume makes a new adapter with its own.
        handler.removeCallbacks(runnableScanTimeout);
        if (pickerAdapter != null) pickerAdapter.clear();
        // onResume returns before registering when BLE is unsupported
        if (receiverRegistered) {
            unregisterReceiver(mReceiver);   // 程式關閉時將 BroadcastReceiver 取消註冊
            receiverRegistered = false;
        }
    }

    // Need this API & permission at M level OS
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // for M runtime Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case BroadcastUtils.REQUEST_ASK_LOCATION_PERMISSIONS:
                    // Without coarse location permission the activity closes, because scanning
                    // cannot go on.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        return;
                    }
                    broadcastUtils.resumeScan();
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults );
                    break;
            }
        }
    }

    @Override
    public void callback(String mac, int rssi) {
        if( pickerAdapter!=null )
            pickerAdapter.updateRSSI( mac, rssi );
    }

    ///////////////////////////////////////////////////////////////////////
    // Adapter section
    //////////////////////////////////////////////////////////////////////
    class PickerAdapter extends BaseAdapter {
        Context context;
        Handler handler;
        String availableDeviceDescription;
        ListView parentView;

        /**
         * mapDevices keeps every device found this session, stale ones included, while listDevice
         * is the sorted snapshot that the list actually shows.
         */
        Map<String,IOTDevice> mapDevices = new HashMap<>();
        List<IOTDevice> listDevice = new ArrayList<>();
        /**
         * A device is hidden once more than 30000 ms pass without a tick from deviceFind or
         * updateRSSI; it stays in mapDevices and reappears when its RSSI is updated again.
         */
        int dataTimeout = 30000;

        /**
         * The refresh period once the list has rows; while it is empty the loop runs every 1000 ms
         * so the first devices show up quickly.
         */
        int refreshTimeout = 5000;
        /**
         * Set by updateRSSI and deviceFind and cleared by runnableInvalid, so the list is rebuilt
         * at most once per refresh and only after a change.
         */
        boolean dataDirty = false;

        public PickerAdapter(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
            this.handler.postDelayed( runnableInvalid, 1000 );

            availableDeviceDescription = context.getString(R.string.preference_device_center_description);
        }

        @Override
        public int getCount() {
            return listDevice.size();
        }

        @Override
        public Object getItem(int position) {
            return listDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView rssi;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parentView) {
            ViewHolder holder;
            // The ListView is saved here because notifyDataSetInvalidated needs it to restore the
            // scroll position, and it is known only after the first getView.
            this.parentView = (ListView)parentView;
            IOTDevice device = (IOTDevice) getItem(position);

            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_new_device, parentView, false);
                holder.title = (TextView) view.findViewById(android.R.id.title);
                holder.subtitle = (TextView) view.findViewById(android.R.id.summary);
                holder.rssi = (TextView) view.findViewById(R.id.device_rssi);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String mac = device.getMac();

            holder.title.setText( mac );
            String preferFileName = "DEVICE_" + mac;
            SharedPreferences preferences = getSharedPreferences( preferFileName, MODE_MULTI_PROCESS );
            // The title falls back to the MAC and is replaced by the name stored for this MAC, or
            // else by the device's own name, only when that name is non-empty.
            String name = preferences.getString( "name", device.getName() );
            if( name!=null && name.length()>0 ){
                holder.title.setText( name );
            }
            if( holder.subtitle!=null ) holder.subtitle.setText( mac );
            if( holder.rssi!=null ) holder.rssi.setText( String.valueOf( device.getRSSI() ));
            return view;
        }

        public void updateRSSI( String mac,int rssi){
            if( mapDevices.containsKey( mac ) ){
                dataDirty = true;

                IOTDevice device = mapDevices.get( mac );
                device.setRSSI( rssi );
                device.setBleTick( System.currentTimeMillis() );
            }
        }
        /**
         * Only the null check uses the advertised name; the name stored on the device comes from
         * the class's getDefaultDeviceName.
         */
        public void deviceFind( String mac, String name, String deviceClass ){
            if( mapDevices.containsKey(mac) ){
                return;
            }
            if( name==null) {
                return;
            }

            Log.d(TAG, "deviceFind");
            IOTDevice airDevice = null;
            try {
                // The class is instantiated by reflection through its no-argument constructor; on
                // failure the device is logged and skipped.
                airDevice = (IOTDevice) Class.forName(deviceClass).newInstance();
            }catch (Exception e) {
                logHelper(Log.ERROR,"Class not found" + e.toString() );
                return;
            }
            airDevice.setMac( mac );
            airDevice.setName( airDevice.getDefaultDeviceName(context) );
            airDevice.setBleTick( System.currentTimeMillis() );
            mapDevices.put(mac, airDevice );

            dataDirty = true;
        }

        /**
         * Only stops the refresh loop; onPause calls it and the adapter is then dropped in favour
         * of a new one.
         */
        public void clear(){
            handler.removeCallbacks( runnableInvalid );
        }

        Runnable runnableInvalid = new Runnable() {
            @Override
            public void run() {
                if( DeviceNewActivity.this.isAlive==false ) return;

                Log.d(TAG, "runnableInvalid" );
                if(dataDirty==true){
                    notifyDataSetInvalidated();
                    dataDirty = false;
                }
                if( getCount()==0 ){
                    handler.postDelayed( runnableInvalid, 1000 );
                }else {
                    handler.postDelayed( runnableInvalid, refreshTimeout );
                }
            }
        };
        @Override
        public void notifyDataSetInvalidated(){
            Log.d(TAG, "notifyDataSetInvalidated" );
            listDevice.clear();

            Iterator iterator = mapDevices.entrySet().iterator();
            long now = System.currentTimeMillis();
            while( iterator.hasNext() ){
                Map.Entry<String,IOTDevice> pair = (Map.Entry) iterator.next();
                IOTDevice device = pair.getValue();
                if( (now - device.getBleTick() ) > dataTimeout ) continue;
                listDevice.add( device );
            }
            Collections.sort( listDevice, new Comparator<IOTDevice>() {
                @Override
                public int compare(IOTDevice lhs, IOTDevice rhs) {
                    // Sorts by descending RSSI: for lhs -70 and rhs -50 the result is 20, so the
                    // -50 device comes first.
                    return rhs.getRSSI() - lhs.getRSSI();
                }
            });
            // Preserve scroll position
            int position = -1;
            int offsetTop = -1;
            // The first visible row and its pixel offset are saved because invalidating the data
            // set would otherwise reset the scroll position.
            if( parentView!=null ){
                position = parentView.getFirstVisiblePosition();
                View v = parentView.getChildAt(0);
                offsetTop = ( v==null) ? 0 : v.getTop();
            }

            super.notifyDataSetInvalidated();
            if( position >= 0 ) {
                parentView.setSelectionFromTop(position, offsetTop);
            }
            // The searching dialog closes as soon as at least one fresh device is listed.
            if( listDevice.size()>0 ){
                dismissProgressDialog();
            }
        }
    }
}
