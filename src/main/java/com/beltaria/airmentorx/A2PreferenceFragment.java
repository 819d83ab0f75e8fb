/*
 * Runs a settings screen built from a preference XML, keeping each preference's summary and switch
 * image in step with stored values. It also runs a flow that turns an "outdoor" mode on. That flow
 * is one re-entrant method: each call goes as far as the fields in hand allow (permission, then a
 * one-shot location fix, then a server search for outdoor entries, then a pick). Each async
 * callback calls it again with one more field filled. The result goes to the default preferences
 * and, when an outdoor was chosen, to a second multi-process preferences file. The lifecycle
 * methods reload the stored switch state on resume, flag push-notification changes on pause and
 * detach the location listener on destroy.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.ui.ImageSwitchPreference;
import com.beltaria.util.BroadcastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A2PreferenceFragment extends PreferenceFragment{
    /**
     * 1000 * 5 = 5000 ms between updates; with the distance below it is the spacing passed to
     * requestLocationUpdates, though the listener unregisters after its first fix anyway.
     */
    private final static long MIN_TIME_BW_UPDATES = 1000*5;//5sec
    /**
     * Minimum movement in metres between updates, passed with the time above.
     */
    private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;//10m

    /**
     * Host activity, set in onCreate and cleared in onDestroy; the async callbacks return early
     * when it is null so they never drive a finished screen.
     */
    GeneralActivity parent;
    /**
     * Parallel arrays from resources: the name at index i labels the stored value at the same
     * index.
     */
    String[] pushNotificationNames, pushNotificationValues;
    /**
     * Set when the user is sent to the system location settings, so onResume retries enabling once
     * they come back; cleared at every entry to enableOutdoor.
     */
    boolean triggerEnableOutdoor = false;
    /**
     * Fix for the current attempt; null means the next enable call must request one.
     */
    Location currentLocation = null;
    /**
     * The "data" array from the outdoor search for the current fix; null means no successful
     * search yet.
     */
    JSONArray currentOutdoors = null;
    /**
     * The entry chosen from currentOutdoors; its "Name" and its JSON text are what get saved.
     */
    JSONObject currentOutdoor = null;
    /**
     * Fetched on the first location request and reused after that.
     */
    LocationManager lm =null;
    /**
     * One-shot listener: both providers may be registered with this same object, so removing it on
     * the first fix from either stops both, and that fix moves the flow on.
     */
    LocationListener ll = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                // Dropping the listener first keeps a second fix from re-entering the flow while
                // the search runs.
                lm.removeUpdates(ll);
            }
            catch(SecurityException e) {
                GeneralActivity.logHelper(Log.ERROR,"removeUpdates:"+e.toString());
            }
            if (parent == null) return;
            currentLocation = location;
            GeneralActivity.logHelper(Log.INFO, "onLocationChanged:" + location.toString());
            parent.dismissProgressDialog();
            // Re-enter with currentLocation set, which moves the flow on to the outdoor search.
            enableOutdoor(true);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a GeneralActivity; the dialog and progress helpers used throughout
        // come from it.
        parent = (GeneralActivity)this.getActivity();
        pushNotificationNames = getActivity().getResources().getStringArray(R.array.preference_push_notification_names);
        pushNotificationValues = getActivity().getResources().getStringArray(R.array.preference_push_notification_values);
        addPreferencesFromResource(R.xml.preference_settings);
        getPreferenceScreen().getSharedPreferences();
        // Fills every summary once from stored values, before the change listener is registered in
        // onResume.
        initSummary(getPreferenceScreen());
        // The click listener is attached only when the XML defines this key.
        ImageSwitchPreference outdoor = (ImageSwitchPreference)findPreference("EnableOutdoor");
        if(outdoor != null)
        {
            // Toggles against the in-memory enableOutdoor field, not the switch's own state.
            // Clearing the fix and the choice makes every enable start with a fresh location and
            // search.
            outdoor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    currentLocation = null;
                    currentOutdoor = null;
                    enableOutdoor(!enableOutdoor);
                    return true;
                }
            });
        }
    }

    /**
     * PushNotification value read at resume and compared at pause to detect a change.
     */
    String pushNotificationOri = "";
    /**
     * Mirror of the stored EnableOutdoor flag; used for toggling and for the switch image.
     */
    boolean enableOutdoor = false;
    /**
     * Name of the saved outdoor, shown as the switch summary.
     */
    String outdoorName = null;

    /**
     * With enable true, each step that must wait returns early and its callback calls this again;
     * only when nothing is missing does it fall through to save. False goes straight to saving.
     * Example: a first tap with permission granted registers listeners and returns; the fix
     * re-enters, starts the search and returns; a one-entry reply re-enters, takes that entry and
     * saves.
     */
    private void enableOutdoor(boolean enable)
    {
        // Cleared here so a return from settings triggers at most one retry.
        triggerEnableOutdoor = false;
        if(parent == null) return;
        if(enable)
        {
            // Only coarse permission is checked, though coarse and fine are both requested; the
            // flow resumes from onRequestPermissionsResult after the user answers.
            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // When a rationale is due, the request is made only if the user confirms the
                // dialog; declining leaves the switch as it was.
                if(ActivityCompat.shouldShowRequestPermissionRationale(parent, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    parent.showAlertDialog(
                            R.string.dialog_permission_location_message_gps,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    parent.dismissDialog();
                                    ActivityCompat.requestPermissions(parent,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                                            BroadcastUtils.REQUEST_ASK_LOCATION_PERMISSIONS);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    parent.dismissDialog();
                                }
                            });
                }
                else
                {
                    ActivityCompat.requestPermissions
                            (parent,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    BroadcastUtils.REQUEST_ASK_LOCATION_PERMISSIONS);
                }
                // Nothing is saved while permission is pending.
                return;
            }
            // A new fix also drops any earlier search result and pick.
            if(currentLocation == null)
            {
                currentOutdoors = null;
                currentOutdoor = null;
                if(lm ==null) {
                    lm = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
                }
                boolean gpsProvider = false;
                boolean networkProvider = false;
                gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With no provider on, the user is offered the location settings screen; setting
                // triggerEnableOutdoor makes onResume start the flow again on return.
                if(!gpsProvider && !networkProvider)
                {
                    GeneralActivity.logHelper(Log.ERROR, "Location Service is disable");
                    parent.showAlertDialog(
                            R.string.preference_goto_location_service,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    parent.dismissDialog();
                                    triggerEnableOutdoor = true;
                                    Intent new_intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    parent.startActivity(new_intent);

                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    parent.dismissDialog();
                                }
                            });
                    return;
                }
                boolean startGetLocation = false;
                if(currentLocation != null)
                {
                    GeneralActivity.logHelper(Log.INFO, "currentLocation1:" + currentLocation.toString());
                }
                // When both providers are on, both register the same listener and whichever fix
                // arrives first is used.
                if(gpsProvider && currentLocation == null)
                {
                    try {
                        GeneralActivity.logHelper(Log.INFO,"currentLocation:requestLocationUpdates");
                        lm.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                ll);
                        startGetLocation = true;
                    }
                    catch(SecurityException e)
                    {
                        GeneralActivity.logHelper(Log.ERROR,"requestLocationUpdates(GPS_PROVIDER):"+e.toString());
                    }
                }
                if(networkProvider && currentLocation == null)
                {
                    try {
                        GeneralActivity.logHelper(Log.INFO,"currentLocation:requestLocationUpdates");
                        lm.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                ll);
                        startGetLocation = true;
                    }
                    catch(SecurityException e)
                    {
                        GeneralActivity.logHelper(Log.ERROR,"requestLocationUpdates(NETWORK_PROVIDER):"+e.toString());
                    }
                }
                // The fix only ever arrives through the listener later, so currentLocation is
                // still null here and the wait dialog always shows; cancelling it unregisters the
                // listener and stores outdoor as off.
                if(startGetLocation || currentLocation == null)//wait
                {
                    GeneralActivity.logHelper(Log.INFO,"currentLocation:waitUpdates");
                    parent.showProgressDialog(R.string.preference_message_waiting_location);
                    parent.setOnProgressCancel(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(lm != null && ll != null) {
                                try {
                                    lm.removeUpdates(ll);
                                } catch (SecurityException e) {
                                    GeneralActivity.logHelper(Log.ERROR, "removeUpdates:" + e.toString());
                                }
                                catch(Exception e)
                                {
                                    GeneralActivity.logHelper(Log.ERROR,"removeUpdates:"+e.toString());
                                }
                            }
                            parent.dismissProgressDialog();
                            // Re-enter with false so the switch is stored as off.
                            enableOutdoor(false);
                        }
                    });
                    return;
                }
            }
            // Second phase: a fix is in hand, so search for outdoor entries near it, then settle
            // on one.
            if(currentLocation != null) {
                GeneralActivity.logHelper(Log.INFO, "currentLocation2:" + currentLocation.toString());
                if (currentOutdoors == null)//wait
                {
                    currentOutdoor = null;
                    GeneralActivity.logHelper(Log.INFO, "currentLocation:END_POINT_SEARCH_OUTDOOR");
                    // Coordinates go as decimal strings, with the language code taken from
                    // resources.
                    RequestParams params = new RequestParams();
                    params.add("latitude", String.valueOf(currentLocation.getLatitude()));
                    params.add("longtitude", String.valueOf(currentLocation.getLongitude()));
                    params.add("language", String.valueOf(getResources().getString(R.string.language_code)));
                    parent.showProgressDialog(R.string.message_waiting_response);
                    // Any non-OK "ret", a JSON error or a non-200 status leaves currentOutdoors
                    // null, and an OK reply may list none. Either shows the not-supported dialog
                    // and leaves the switch unchanged.
                    BeltariaService.getServer(getActivity()).post("https://www.sensor-service.example/iotService/service/outdoor/search.php", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                {
                                    GeneralActivity.logHelper(Log.INFO, "currentLocation:END_POINT_SEARCH_OUTDOOR");
                                    // A reply that arrives after onDestroy is dropped.
                                    if (parent == null) return;
                                    parent.dismissProgressDialog();
                                    if (statusCode == HttpStatus.SC_OK) {
                                        try {
                                            // The reply must be a JSON object with "ret" and, when
                                            // OK, a "data" array; a missing key lands in the catch
                                            // below.
                                            JSONObject jsonObject = new JSONObject(new String(responseBody, BeltariaService.UTF8_CHARSET));
                                            if (jsonObject.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                                                currentOutdoors = jsonObject.getJSONArray("data");
                                            }
                                            else {
                                                GeneralActivity.logHelper(Log.INFO, "currentOutdoor :" + jsonObject.getString("ret"));
                                                currentOutdoor = null;
                                            }
                                        } catch (Exception e) {
                                            GeneralActivity.logHelper(Log.ERROR, "currentOutdoor failed:" + e.toString());
                                        }
                                    }
                                    else
                                    {
                                        GeneralActivity.logHelper(Log.ERROR,"currentOutdoor failed:"+String.valueOf(statusCode));
                                    }
                                    if(currentOutdoors == null || currentOutdoors.length() == 0){
                                        parent.showAlertDialog(R.string.preference_message_outdoor_not_support, null, null);
                                    }
                                    else {
                                        // Re-enter with the list set; the flow moves on to
                                        // choosing an entry.
                                        enableOutdoor(true);
                                    }
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                                    if(parent == null) return;
                                    GeneralActivity.logHelper(Log.ERROR,"currentOutdoor failed:"+e.toString());
                                    // A transport failure reports the network as unavailable and
                                    // changes nothing stored.
                                    parent.showAlertDialog(R.string.server_notwork_unavailable, null, null);
                                }
                            }
                    );
                    return;
                }
                if (currentOutdoor == null) {
                    // More than one result goes to the picker, whose callbacks re-enter with a
                    // choice or with false. The only result is taken otherwise; an empty list
                    // never gets here, the search reply stops at the not-supported dialog.
                    if (currentOutdoors.length() > 1) {
                        currentOutdoor = null;
                        pickOutdoor();
                        return;
                    } else {
                        try {
                            // A failed read here leaves currentOutdoor null, so the switch is
                            // saved on without outdoor details.
                            currentOutdoor = currentOutdoors.getJSONObject(0);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Reached when disabling, or once an enable has a fix, a non-empty search result and the
        // selection step behind it.
        enableOutdoor = enable;
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("EnableOutdoor", enableOutdoor);
        // Turning outdoor off also forces the dependent GPS setting off.
        if(!enableOutdoor) {
            editor.putBoolean("EnableOutdoorGPS", false);
            updatePrefSummary(findPreference("EnableOutdoorGPS"));
        }
        // apply writes in the background; the in-memory preference values change at once.
        editor.apply();
        // Outdoor details go to the separate "BeltaRiaX" file in multi-process mode, presumably
        // so other processes can read them. The coordinates are narrowed to float. If "Name" is
        // missing, the exception skips all of these writes.
        if(currentOutdoor != null) {
            SharedPreferences sf = parent.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor sf_editor = sf.edit();
            try {
                outdoorName = currentOutdoor.getString("Name");
                sf_editor.putFloat("OutdoorLatitude", (float) currentLocation.getLatitude());
                sf_editor.putFloat("OutdoorLongitude", (float) currentLocation.getLongitude());
                sf_editor.putString("OutdoorName", outdoorName);
                sf_editor.putString("OutdoorObject", currentOutdoor.toString());
                sf_editor.apply();
            }
            catch(Exception e){}
        }
        updatePrefSummary(findPreference("EnableOutdoor"));
    }
    /**
     * Lists each entry's "Name" in a single-choice dialog. A choice re-enters enableOutdoor(true)
     * with currentOutdoor set, while the cancel button or back re-enters with false so the switch
     * is stored as off.
     */
    private void pickOutdoor()
    {
        if(currentOutdoors == null) return;
        android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(parent);
        build.setIcon(R.mipmap.ic_launcher);
        build.setTitle(R.string.preference_outdoor_picker_title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent,android.R.layout.select_dialog_singlechoice);
        int length = currentOutdoors.length();
        for(int index=0;index<length;index++)
        {
            try {
                adapter.add(currentOutdoors.getJSONObject(index).getString("Name"));
            }catch(JSONException e){e.printStackTrace();}
        }
        build.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                enableOutdoor(false);
            }
        });
        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                enableOutdoor(false);
            }
        });
        build.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int length = currentOutdoors.length();
                currentOutdoor = null;
                // The index check keeps a click from reading past the array; if it fails,
                // currentOutdoor stays null and the re-entry below reopens this picker, since more
                // than one entry is still listed.
                if(which < length)
                {
                    try {
                        currentOutdoor = currentOutdoors.getJSONObject(which);
                    }catch(JSONException e){e.printStackTrace();}
                }
                enableOutdoor(true);
            }
        });
        build.show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the default preference layout and only clears the list's padding.
        View view = super.onCreateView(inflater,container,savedInstanceState);
        ListView v = (ListView)view.findViewById(android.R.id.list);
        v.setPadding(0,0,0,0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Without preferences the screen cannot work, so the host activity is closed.
        if(sf == null)
        {
            if(getActivity() != null)
            getActivity().finish();
            return;
        }
        // Baseline for the comparison in onPause; "0" when the key was never set.
        pushNotificationOri = sf.getString("PushNotification", "0");
        // Summaries follow changes only while the screen is visible; unregistered in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        // Reload the stored switch state and saved outdoor name so the summary shows what was last
        // saved.
        enableOutdoor = sf.getBoolean("EnableOutdoor",false);
        if(parent != null )
        {
            sf = parent.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
            outdoorName = sf.getString("OutdoorName",null);
            updatePrefSummary(findPreference("EnableOutdoor"));
        }
        // Set when the user was sent to location settings; retry from a clean state.
        if(triggerEnableOutdoor) {
            currentLocation = null;
            currentOutdoor = null;
            enableOutdoor(true);
        }

        // The outdoor group is removed on the first resume, after the outdoor state above has
        // already been refreshed; a later resume finds it gone.
        if(getResources().getBoolean(R.bool.support_outdoor) == false && findPreference("OutdoorGroup") != null)
        {
            getPreferenceScreen().removePreference(findPreference("OutdoorGroup"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered before reading, so no summary refresh runs while the screen is hidden.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the baseline, so a missing key counts as unchanged.
        String newValue = sf.getString("PushNotification",pushNotificationOri);
        // Case-insensitive. Example: "0" at resume and "2" now sets SyncPushNotification to true;
        // this class only ever raises that flag.
        if(!newValue.equalsIgnoreCase(pushNotificationOri))
        {

                SharedPreferences.Editor editor=sf.edit();
                editor.putBoolean("SyncPushNotification",true);
                editor.apply();

        }
    }

    @Override
    public void onDestroy() {
        // A location fix or search reply still awaited when the screen goes must not come back
        // into the outdoor flow: the listener is let go and the callbacks find no parent.
        if(lm != null) {
            try {
                lm.removeUpdates(ll);
            }
            catch(SecurityException e) {
                GeneralActivity.logHelper(Log.ERROR,"removeUpdates:"+e.toString());
            }
        }
        parent = null;
        super.onDestroy();
    }

    /**
     * Refreshes only the preference whose key changed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePrefSummary(findPreference(key));
        }
    };

    /**
     * Walks groups depth-first and refreshes each leaf; groups themselves get no summary.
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

    /**
     * Sets the summary, and for switch-image preferences the icon, from the current value. The
     * checks run one after another, so a later match can overwrite an earlier summary, as the
     * PushNotification lookup does for a ListPreference.
     */
    private void updatePrefSummary(Preference p) {
        boolean isListPreference = p instanceof ListPreference;
        if (isListPreference) {
            ListPreference listPref = (ListPreference) p;
            // The summary becomes the display label of the selected value, or null when none is
            // selected.
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Masking depends on the title text containing "password", matched case-sensitively.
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

        if(p.getKey().equalsIgnoreCase("TemperatureUnit"))
        {
            if(p instanceof ImageSwitchPreference)
            {
                ImageSwitchPreference imagePref = (ImageSwitchPreference)p;
                // Checked shows bigger_c, unchecked bigger_f.
                if(imagePref.isChecked())
                {
                    imagePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_c));
                }
                else
                {
                    imagePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_f));
                }
            }

        }
        // The three gas-unit keys share one pair of images: bigger_ppm when checked, bigger_mgm
        // when not.
        if(p.getKey().equalsIgnoreCase("CO2Unit") || p.getKey().equalsIgnoreCase("VOCUnit") ||p.getKey().equalsIgnoreCase("HCHOUnit"))
        {
            if(p instanceof ImageSwitchPreference)
            {
                ImageSwitchPreference imagePref = (ImageSwitchPreference)p;
                if(imagePref.isChecked())
                {
                    imagePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_ppm));
                }
                else
                {
                    imagePref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_mgm));
                }
            }

        }
        if(p.getKey().equalsIgnoreCase("PushNotification") && isListPreference) {

            String selectedValue = ((ListPreference) p).getValue();
            int len = pushNotificationValues.length;
            int len2 = pushNotificationNames.length;
            // Bounded by the shorter array. Example: values {"0","1","2"} with stored "1" gives
            // names[1]; no match leaves the entry label set above.
            for (int i = 0; (i < len) && (i<len2); i++) {
                if (pushNotificationValues[i].equalsIgnoreCase(selectedValue)) {
                    ((ListPreference) p).setSummary(pushNotificationNames[i]);
                }
            }
        }
        if(p.getKey().equalsIgnoreCase("PushNotification") && isListPreference) {

            String selectedValue = ((ListPreference) p).getValue();
            int len = pushNotificationValues.length;
            int len2 = pushNotificationNames.length;
            for (int i = 0; (i < len) && (i<len2); i++) {
                if (pushNotificationValues[i].equalsIgnoreCase(selectedValue)) {
                    ((ListPreference) p).setSummary(pushNotificationNames[i]);
                }
            }
        }
        // Driven by the enableOutdoor field rather than the stored value, so callers set that
        // field before refreshing.
        if(p.getKey().equalsIgnoreCase("EnableOutdoor"))
        {
            if(p instanceof ImageSwitchPreference)
            {
                ImageSwitchPreference swPref = (ImageSwitchPreference)p;
                ImageSwitchPreference gpsPref = (ImageSwitchPreference)findPreference("EnableOutdoorGPS");
                if (enableOutdoor) {
                    swPref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_on));
                    // When no outdoor name is known, the previous summary stays.
                    if(outdoorName != null)
                    {
                        swPref.setSummary(outdoorName);
                    }
                    gpsPref.setEnabled(true);
                }
                else
                {
                    swPref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
                    swPref.setSummary("");
                    gpsPref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
                    gpsPref.setSummary("");
                    // With outdoor off, the GPS switch is shown off, its summary cleared and
                    // itself disabled.
                    gpsPref.setEnabled(false);

                }
            }
        }
        if(p.getKey().equalsIgnoreCase("EnableOutdoorGPS"))
        {
            if(p instanceof ImageSwitchPreference)
            {
                ImageSwitchPreference swPref = (ImageSwitchPreference)p;
                SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Reads the stored flag rather than the preference's checked state.
                boolean gpsOutdoor  = sf.getBoolean("EnableOutdoorGPS",false);
                if(gpsOutdoor)
                {
                    swPref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_on));
                }
                else
                {
                    swPref.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.switch_off));
                    swPref.setSummary("");
                }
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Below API 23 nothing is handled here, not even the super call.
        if (Build.VERSION.SDK_INT >= 23) {
            switch (requestCode) {
                case BroadcastUtils.REQUEST_ASK_LOCATION_PERMISSIONS:
                    // Rechecks the permission instead of reading grantResults; coarse alone is
                    // enough to restart the flow.
                    if (ContextCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        // Fresh start: clear the fix and the choice so enabling requests a new
                        // location.
                        currentLocation = null;
                        currentOutdoor = null;
                        enableOutdoor(true);
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

}
