/*
 * Welcome screen with three actions: device setup opens DeviceNewActivity and closes this screen,
 * the web site button opens the product URL from a string resource, and login opens
 * ProfileActivity with a "login" extra. Each time it resumes it reads the "OOBE" flag from the
 * "BeltaRiaX" preferences, and if the flag is false it goes straight to HomeActivity and finishes.
 */
package com.beltaria.airmentorx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to lead users to create login account or setup device.
 */
public class OOBEActivity extends Activity {

    private static final String TAG = OOBEActivity.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    TextView buttonSetupDevice;
    Button buttonWebSite;
    TextView buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oobe);

        buttonSetupDevice = (TextView) findViewById(R.id.buttonSetupDevice);

        // Each button is wired only if the layout has it, so a layout without one still loads.
        if (buttonSetupDevice != null) {
            buttonSetupDevice.setClickable(true);
            buttonSetupDevice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
                    // finishing afterwards keeps back from returning here.
                    Intent str = new Intent(OOBEActivity.this.getApplicationContext(), DeviceNewActivity.class);
                    str.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(str);
                    OOBEActivity.this.finish();
                }
            });
        }

        buttonWebSite = (Button) findViewById(R.id.buttonWebSite);

        if (buttonWebSite != null) {
            buttonWebSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(OOBEActivity.this.getString(R.string.product_web_site)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });
        }

        buttonLogin = (TextView) findViewById(R.id.buttonLogin);

        if (buttonLogin != null) {
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(OOBEActivity.this.getApplicationContext(), ProfileActivity.class);
                    // The login path doesn't finish this screen, so back from the profile screen
                    // returns here.
                    intent.putExtra("login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // check OOBE flag
        Log.i(TAG, "onResume");
        // A missing flag reads as true, so first runs stay on this screen; only a stored false
        // sends the user on to HomeActivity.
        SharedPreferences sharedPreferences = this.getSharedPreferences("BeltaRiaX", Context.MODE_MULTI_PROCESS);
        if (!sharedPreferences.getBoolean("OOBE", true)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
        }
    }
}
