/*
 * Shows a full-screen web page for one device, named by a MAC address passed in the launching
 * intent. onCreate checks that extra, sets up the WebView client that drives the loading and error
 * dialogs, and wires the exit button. Each onResume builds the query string from the unit settings
 * and reloads the page, sending the stored access token and the MAC as request headers. Any touch
 * shows the exit button, and runnableHideExitButton hides it again after TIMEOUT_EXIT_BUTTON
 * milliseconds.
 */
package com.beltaria.airmentorx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.beltaria.data.ChartProvider;
import com.beltaria.ui.GeneralActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DisplayModeActivity extends GeneralActivity {
    String  macAddress  =   null;   //  MAC Address sent from  parent activity

    /**
     * Delay in milliseconds before the exit button hides; both touch handling and onResume restart
     * the countdown with it.
     */
    static  int TIMEOUT_EXIT_BUTTON =   3000;
    /**
     * Reused across resumes; each onResume overwrites the same two keys rather than adding new
     * ones.
     */
    Map<String,String> extraHeaders=   new HashMap<>();

    ImageView   buttonExit;
    WebView     wvWebView;
    WebViewClient   wvClient;

    public DisplayModeActivity() {
        TAG = DisplayModeActivity.class.getSimpleName();
        LOG = LoggerFactory.getLogger(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_mode);

        Intent  i   =   getIntent();
        // Without the MAC extra the activity closes at once, and the return skips all view setup.
        if (!i.hasExtra("macAddress")) {
            finish();
            return;
        }
        macAddress  =   i.getStringExtra("macAddress");

        wvWebView   =   findViewById(R.id.wvWebView);
        // Remote debugging of page content is turned on only for debuggable builds on API 19 or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (wvWebView != null) {
            wvClient    =   new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    logHelper(Log.INFO, "wvClient:onPageFinished:"+url);
                    dismissProgressDialog();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    logHelper(Log.INFO, "wvClient:onPageStarted:"+url);
                    // Closes any open dialog, such as the error alert after a retry, so only the
                    // loading dialog is shown while the page loads.
                    dismissDialog();
                    showProgressDialog(R.string.dialog_loading);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    logHelper(Log.INFO, "wvClient:onReceivedError:"+failingUrl);
                    // The first listener retries by reloading the same page; the second closes the
                    // activity.
                    showAlertDialog(R.string.server_notwork_unavailable, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wvWebView.reload();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logHelper(Log.INFO, "finish in onReceivedError");
                            finish();
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    logHelper(Log.INFO, "wvClient:shouldOverrideUrlLoading:"+request.getUrl());
                    // Returning false lets the WebView load every link itself instead of handing
                    // it to another app.
                    return false;
                }
            };
            wvWebView.setWebViewClient(wvClient);
            WebSettings settings =  wvWebView.getSettings();
            // The app version is appended so the server can tell which app build is asking.
            settings.setUserAgentString("BeltaRiaX/Android Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) BeltaRiaX/"+ HomeActivity.APP_VERSION);
            settings.setJavaScriptEnabled(true);
        }

        buttonExit  =   findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Removing the pending hide first makes every touch restart the countdown: touches at 0 s
        // and 2 s hide the button at 5 s, not 3 s.
        handler.removeCallbacks(runnableHideExitButton);
        buttonExit.setVisibility(View.VISIBLE);
        handler.postDelayed(runnableHideExitButton, TIMEOUT_EXIT_BUTTON);
        // The event is still passed on, so the page and the button get the touch as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hides the button after the timeout even if the user never touches the screen after
        // returning.
        handler.removeCallbacks(runnableHideExitButton);
        handler.postDelayed(runnableHideExitButton, TIMEOUT_EXIT_BUTTON);

        SharedPreferences   sharedPreferences   =   getSharedPreferences("Account", Context.MODE_MULTI_PROCESS);

        // If no token is stored, getString gives null and the header value is null.
        extraHeaders.put("token", sharedPreferences.getString("accessToken", null));
        extraHeaders.put("mac", macAddress);

        // With TVOC and CO2 in ppm, HCHO in mgm and Celsius, the result is
        // ?unit={"TVOC":"ppm","CO2":"ppm","HCHO":"mgm","Temperature":"C"}&language=<code>&,
        // including the trailing ampersand.
        String  url_arg =   "?";
        try {
            JSONObject  unit    =   new JSONObject();
            unit.put("TVOC", "ppm");
            // getSensorUnit returning false selects mgm; otherwise the ppm default stays.
            if (!HomeActivity.getSensorUnit(ChartProvider.DataType.TVOC)) {
                unit.put("TVOC", "mgm");
            }
            unit.put("CO2", "ppm");
            if (!HomeActivity.getSensorUnit(ChartProvider.DataType.CO2)) {
                unit.put("CO2", "mgm");
            }
            unit.put("HCHO", "ppm");
            if (!HomeActivity.getSensorUnit(ChartProvider.DataType.HCHO)) {
                unit.put("HCHO", "mgm");
            }
            unit.put("Temperature", "C");
            if (HomeActivity.isUnitF()) {
                unit.put("Temperature", "F");
            }

            url_arg +=  "unit="+unit.toString()+"&";
        } catch (Exception e) {
            e.printStackTrace();
        }
        url_arg +=  "language="+getResources().getString(R.string.language_code)+"&";
        
        logHelper(Log.INFO, "extraHeaders:"+extraHeaders.keySet().toString());
        // Loading here rather than in onCreate means every return to the activity reloads the page
        // with fresh headers.
        wvWebView.loadUrl("https://www.vendor-cloud.example/iotCloud/html/deviceWidgetView.php"+url_arg, extraHeaders);
    }

    @Override
    protected void onPause() {
        // Keep-screen-on is held only while the activity is in the foreground, from onResume until
        // here.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    // Hides the exit button after the timeout
    Runnable    runnableHideExitButton  =   new Runnable() {
        @Override
        public void run() {
            // GONE also frees the button's space in the layout, unlike INVISIBLE.
            buttonExit.setVisibility(View.GONE);
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
