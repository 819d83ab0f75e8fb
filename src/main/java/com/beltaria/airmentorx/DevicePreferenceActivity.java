/*
 * Shows DevicePreferenceFragment as the full content view and makes back presses wait while the
 * fragment reports it is busy. On destroy it calls the fragment's uninit before the activity is
 * torn down.
 */
package com.beltaria.airmentorx;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.beltaria.ui.GeneralActivity;

public class DevicePreferenceActivity extends GeneralActivity {
    private static final String TAG = DevicePreferenceActivity.class.getSimpleName();

    DevicePreferenceFragment devicePreferenceFragment = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.devicePreferenceFragment = new DevicePreferenceFragment();
        getFragmentManager().beginTransaction().replace( android.R.id.content, this.devicePreferenceFragment ).commit();
    }

    @Override
    public void onBackPressed(){
        logHelper( Log.INFO,"onBackPressed check busy" );
        // break skips the busy check when no fragment exists; return ignores back while the
        // fragment is busy.
        do{
            if (devicePreferenceFragment == null) break;
            if ((devicePreferenceFragment.isBusy() == true)) {
                return;
            }
        } while( false );
        logHelper( Log.INFO,"onBackPressed" );

        finish();
    }

    public void onDestroy() {
        logHelper( Log.INFO,"onDestroy" );

        if(devicePreferenceFragment!=null) {
            // uninit runs before super.onDestroy, while the activity is still intact.
            devicePreferenceFragment.uninit();
        }

        super.onDestroy();
    }

    // Back Key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back key-down is routed through onBackPressed, so the busy check applies; key
        // repeats and other keys go to the default handling.
        if ((Integer.parseInt(Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}
