/*
 * Shows the installed app version on the about screen and turns a saved "debugMode" flag on or off
 * when the image is tapped ten times in quick succession. onCreate reads the version name from the
 * package manager and sets up a tap counter. Each tap cancels and re-posts a 300 ms reset, so the
 * count only grows while taps come less than 300 ms apart. refreshDebugInfo runs from onResume and
 * after each change; it rereads the flag from default preferences and appends a debug marker to
 * the version label.
 */
package com.beltaria.airmentorx;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.ui.GeneralActivity;

public class AboutActivity extends GeneralActivity {

    TextView tvVersion;
    private String versionName;
    /**
     * Copy of the preference as last read by refreshDebugInfo; the tap handler writes its inverse,
     * so it must be reread after every change.
     */
    private boolean debugMode = false;
    private int clickCount = 0;
    private Runnable clickResetRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback text so the version label still shows something when the package lookup
            // fails.
            versionName = "Unknown Version";
        }

        tvVersion = (TextView) findViewById(R.id.about_version);

        ImageView ivAbout = (ImageView) findViewById(R.id.imageView_about);
        ivAbout.setClickable(true);
        ivAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps at 0, 200 and 400 ms keep counting because each one pushes the reset back.
                // A pause longer than 300 ms lets the runnable zero the counter.
                removeRunnable(clickResetRunnable);
                postDelayed(clickResetRunnable, 300);

                clickCount++;

                if (clickCount >= 10) {
                    // Turning debug mode off skips the permission check, and so does any change
                    // below API 21. Turning it on from API 21 upward needs write-storage
                    // permission already granted.
                    if (debugMode || Build.VERSION.SDK_INT < 21 || ContextCompat.checkSelfPermission(AboutActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The count restarts here, so flipping the flag back takes another ten
                        // quick taps.
                        clickCount = 0;
                        SharedPreferences.Editor setting = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).edit();
                        setting.putBoolean("debugMode", !debugMode);
                        setting.apply();

                        // Rereads the value just written, updates the label and syncs the cached
                        // debugMode field for the next toggle.
                        refreshDebugInfo();
                    } else {
                        // clickCount is not reset on this path, so each further quick tap, still
                        // at 10 or more, reaches the permission request again.
                        Log.d(TAG, "shouldShowRequestPermissionRationale");
                        LOG.debug("shouldShowRequestPermissionRationale");

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(AboutActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Show an explanation to the user; the permission is requested
                            // again once the user confirms the dialog.

                            Log.d(TAG, "activity.showAlertDialog");

                            AboutActivity.this.showAlertDialog(R.string.dialog_permission_location_message,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Log.d(TAG, "requestPermissions");
                                            LOG.debug("requestPermissions");
                                            AboutActivity.this.dismissDialog();
                                            // Request code 0 asks for both storage and fine
                                            // location together once the user confirms the dialog.
                                            ActivityCompat.requestPermissions(AboutActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                                                    0);
                                        }
                                    }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AboutActivity.this.dismissDialog();
                                }
                            });
                        } else {
                            Log.d(TAG, "requestPermissions");
                            LOG.debug("requestPermissions");
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(AboutActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                                    0);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading on every resume keeps the label and cached flag current if the preference
        // changed while the screen was away.
        refreshDebugInfo();
    }

    private void refreshDebugInfo() {
        debugMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debugMode", false);

        String appVerInfo = this.versionName;

        if (this.debugMode) {
            appVerInfo += " (DEBUG MODE)";
        }

        if (tvVersion != null) {
            tvVersion.setText(appVerInfo);
        }
    }
}
