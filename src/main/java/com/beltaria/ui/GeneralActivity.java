/*
 * Base activity that gives subclasses a custom title bar with a back button, optional function
 * buttons and a message-count indicator, a main-thread Handler, one reusable alert Dialog and one
 * ProgressDialog. onCreate builds the title bar and the handler. onResume registers the
 * sync-messages receiver and sets isAlive. onPause unregisters the receiver, dismisses both
 * dialogs, clears isAlive and removes the runnables held in runnableList. mSupportMessageIndicator
 * is read in onCreate, onResume and onPause, so a subclass must set it before calling
 * super.onCreate and must not change it between onResume and onPause.
 */
package com.beltaria.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralActivity extends AppCompatActivity{
    /**
     * Static, so all subclasses share this tag and logger unless they reassign them; logHelper
     * writes to both.
     */
    protected static String TAG = "GeneralActivity";
    protected static Logger LOG = LoggerFactory.getLogger(TAG);
    public interface WifiScanCallback
    {
        /**
         * Receives a ScanResult for the hotspot requested through startScanWifi.
         */
        public void callback(ScanResult result);
    }
    public BroadcastReceiver br = null;


    protected Context mContext = null;
    protected boolean mSupportMessageIndicator = true;
    /**
     * True only between onResume and onPause. Every showAlertDialog overload except the
     * five-argument one returns early while it is false.
     */
    protected boolean isAlive = false;
    protected ActionBar actionBar;

    ImageView ivMessageNotification = null;
    TextView tvMessageNotificationIndicator = null;
	protected Handler handler;
    /**
     * onPause removes only the runnables held in this list from the handler. postRunnable and
     * postDelayed do not add to it.
     */
    List<Runnable> runnableList = new ArrayList<Runnable>();

    public static void logHelper(int priority, String msg)
    {
        // Priorities other than the five handled here, such as Log.ASSERT, are dropped without
        // logging anything.
        switch(priority)
        {
            case Log.VERBOSE:
                Log.v(TAG, msg);
                LOG.trace(msg);
                break;
            case Log.DEBUG:
                Log.d(TAG, msg);
                LOG.debug(msg);
                break;
            case Log.INFO:
                Log.i(TAG, msg);
                LOG.info(msg);
                break;
            case Log.WARN:
                Log.w(TAG, msg);
                LOG.warn(msg);
                break;
            case Log.ERROR:
                Log.e(TAG, msg);
                LOG.error(msg);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        // The action bar is null when the theme has none. The title bar, appendFunctionButton and
        // setMessageIndicator then all do nothing.
        actionBar = getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.title_bar_activity);
            ColorDrawable cd = new ColorDrawable(this.getResources().getColor(R.color.activity_title_background));
            actionBar.setBackgroundDrawable(cd);
            actionBar.setIcon(R.color.transparent);
            View home = actionBar.getCustomView().findViewById(R.id.title_button_back);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralActivity.this.onBackPressed();
                }
            });
            TextView title_label = (TextView) actionBar.getCustomView().findViewById(R.id.title_label);
            // Copies the title already set, because the custom label does not show the platform
            // title by itself.
            title_label.setText(this.getTitle());
            actionBar.getCustomView().bringToFront();
        }

        // Passing zero hides the indicator at start. The first call also looks up the indicator
        // views and attaches the click listener.
        setMessageIndicator(0);
        if (mSupportMessageIndicator)
            refreshMessageIndicator();

		// Set last. postRunnable, postDelayed, removeRunnable and showAlertDialog(int, ...)
		// dereference these, so they can be used only after this onCreate has run.
		mContext = this;
		handler = new Handler(getMainLooper());
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        // Before onCreate the action bar is still null, so only the platform title changes;
        // onCreate then copies it into the label.
        if (actionBar!=null)
        {
            TextView title_label = (TextView) actionBar.getCustomView().findViewById(R.id.title_label);
            title_label.setText(title);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mSupportMessageIndicator)
        {
            // Registered only when the indicator is supported. This must stay paired with the
            // unregister call in onPause.
            this.registerReceiver(mActivityBoradcastReceiver, new IntentFilter("com.beltaria.server.syncmessages"));
            refreshMessageIndicator();
        }
        isAlive=true;

    }

    public boolean isAlive()
    {
        return isAlive;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this check must match the one in onResume.
        if (mSupportMessageIndicator)
            this.unregisterReceiver(mActivityBoradcastReceiver);

        dismissDialog();
        dismissProgressDialog();
        isAlive=false;
        // Removes these runnables so none of them runs while the activity is paused.
        for(Runnable r:runnableList)
            handler.removeCallbacks(r);
        runnableList.clear();
    }

    protected void appendFunctionButton(View v)
    {
        if (actionBar==null)
            return;

        // Each call appends v to the end of the title-bar container, with the
        // title_function_height height, a right margin and vertical centering.
        LinearLayout function = (LinearLayout) actionBar.getCustomView().findViewById(R.id.title_function);
        if (function!=null)
        {
            Resources r = this.getResources();
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    Math.round(r.getDimension(R.dimen.title_function_height)));
            param.rightMargin = Math.round(r.getDimension(R.dimen.title_function_margin));
            param.gravity=Gravity.CENTER_VERTICAL;
            function.addView(v, param);
            TextView title_label = (TextView) actionBar.getCustomView().findViewById(R.id.title_label);
            title_label.setText(this.getTitle());
            actionBar.getCustomView().bringToFront();
        }
    }

    private void setMessageIndicator(int numMessage)
    {
        if (actionBar==null)
            return;
        // The views are looked up lazily, once each, and then kept in fields.
        if (ivMessageNotification==null) {
            ivMessageNotification = (ImageView) findViewById(R.id.message_notify);
            ivMessageNotification.setClickable(true);
            ivMessageNotification.setOnClickListener(mMessageClick);
        }
        if (tvMessageNotificationIndicator==null) {
            tvMessageNotificationIndicator = (TextView) findViewById(R.id.message_notify_indicator);
            ivMessageNotification.setClickable(true);
            ivMessageNotification.setOnClickListener(mMessageClick);
        }

        if (numMessage==0)
        {
            if (ivMessageNotification!=null)
                ivMessageNotification.setVisibility(View.INVISIBLE);
            if (tvMessageNotificationIndicator!=null)
                tvMessageNotificationIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (ivMessageNotification!=null)
                ivMessageNotification.setVisibility(View.VISIBLE);
            if (tvMessageNotificationIndicator!=null)
            {
                tvMessageNotificationIndicator.setVisibility(View.VISIBLE);
                // Counts of 100 or more are shown as "99+"; for example 150 shows "99+" and 42
                // shows "42".
                if (numMessage<100)
                    tvMessageNotificationIndicator.setText(String.format("%d", numMessage));
                else
                    tvMessageNotificationIndicator.setText(String.format("%d+", 99));
            }

        }
    }

    private BroadcastReceiver mActivityBoradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sync-messages action is handled, compared without regard to case.
            if (intent.getAction().equalsIgnoreCase("com.beltaria.server.syncmessages"))
            {
                if (mSupportMessageIndicator)
                    refreshMessageIndicator();
            }
        }
    };

    private void refreshMessageIndicator()
    {
    }

    private View.OnClickListener mMessageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private WifiManager mWifiManager = null;
    public void startScanWifi(final String wifiHotspot, final WifiScanCallback wifiScanCallback)
    {
    }
    public int isCurrentConnectedWifiAvailable(StringBuffer currentConnectedWifiHotspotName)
    {
        logHelper(Log.INFO, "isCurrentConnectedWifiAvailable");
        return 0;
    }

    public void postRunnable(Runnable runnable){
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis){
        handler.postDelayed(runnable, delayMillis);
    }
    public void removeRunnable(Runnable runnable)
    {
        handler.removeCallbacks(runnable);
    }

	private Dialog alertDialog = null;
	Button buttonDialogAccept;
    Button buttonDialogDecline;
	TextView tvDialogTitle;
	TextView tvDialogContent;

	public Dialog getAlertDialog(){
        // Builds one dialog per activity from dialog_template and caches its buttons and text
        // views. A view is null when the layout lacks its id, so callers check each one before
        // use.
        if(alertDialog==null) {
            alertDialog = new Dialog(this, R.style.GeneralDialog);
            alertDialog.setContentView(R.layout.dialog_template);

            buttonDialogAccept = (Button) alertDialog.findViewById(R.id.dialog_button_accept);
            buttonDialogDecline = (Button) alertDialog.findViewById(R.id.dialog_button_decline);
            if (buttonDialogAccept!=null)
                buttonDialogAccept.setClickable(true);
            if (buttonDialogDecline!=null)
                buttonDialogDecline.setClickable(true);

            tvDialogTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
            tvDialogContent = (TextView) alertDialog.findViewById(R.id.dialog_content);
            if (tvDialogTitle!=null) {
                tvDialogTitle.setText(R.string.app_name);
            }
		}
        return alertDialog;
	}


    public void showAlertDialog(int textResourceId, View.OnClickListener acceptListener, View.OnClickListener declineListener)
    {
        if (!isAlive)
            return;
        // mContext is null until onCreate has run.
        String contents = mContext.getString(textResourceId);
        showAlertDialog(contents, acceptListener, declineListener);
    }


    public void dismissDialog()
    {
        if (alertDialog != null)
        {
            // Only hides the dialog; the instance and its views stay cached for the next show.
            alertDialog.dismiss();
        }
    }

	public void showAlertDialog(String dialogMessage, View.OnClickListener acceptListener, View.OnClickListener declineListener){

        if (!isAlive)
            return;
        if(alertDialog == null)
            getAlertDialog();
        if(alertDialog == null)
            return;
		// Dismisses any open alert or progress dialog first, so only one dialog is visible at a
		// time.
		alertDialog.dismiss();
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		if(tvDialogContent != null)
        	tvDialogContent.setText(dialogMessage);

		if (buttonDialogAccept!=null)
		{

			buttonDialogAccept.setText(R.string.button_ok);
			buttonDialogAccept.setVisibility(View.VISIBLE);
			buttonDialogAccept.setSelected(true);
			// The default listener only dismisses the dialog. A listener passed in replaces it, so
			// that listener must dismiss the dialog itself if needed.
			if(acceptListener == null){
				buttonDialogAccept.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(alertDialog!=null)
							alertDialog.dismiss();
					}
				});
			}else{
				buttonDialogAccept.setOnClickListener(acceptListener);
			}
		}
        if (buttonDialogDecline!=null)
        {
            if (declineListener==null)
            {
                // Passing a null declineListener gives a dialog with only the accept button.
                buttonDialogDecline.setVisibility(View.GONE);
            }
            else
            {
                buttonDialogDecline.setText(R.string.button_cancel);
                buttonDialogDecline.setVisibility(View.VISIBLE);
                buttonDialogDecline.setOnClickListener(declineListener);
            }
        }
		alertDialog.show();		
	}

    /**
     * Same as the three-argument String overload, but a null label keeps OK or Cancel. This
     * overload has no isAlive check, so it shows the dialog even while the activity is paused.
     */
    public void showAlertDialog(String dialogMessage, String acceptText, View.OnClickListener acceptListener,
                                String declineText, View.OnClickListener declineListener){

        if(alertDialog == null)
            getAlertDialog();
        if(alertDialog == null)
            return;
        alertDialog.dismiss();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        if(tvDialogContent != null)
            tvDialogContent.setText(dialogMessage);

        if (buttonDialogAccept!=null)
        {
            buttonDialogAccept.setText(R.string.button_ok);
            if (acceptText!=null)
                buttonDialogAccept.setText(acceptText);
            buttonDialogAccept.setVisibility(View.VISIBLE);
            buttonDialogAccept.setSelected(true);
            if(acceptListener == null){
                buttonDialogAccept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(alertDialog!=null)
                            alertDialog.dismiss();
                    }
                });
            }else{
                buttonDialogAccept.setOnClickListener(acceptListener);
            }
        }
        if (buttonDialogDecline!=null)
        {
            if (declineListener==null)
            {
                buttonDialogDecline.setVisibility(View.GONE);
            }
            else
            {
                buttonDialogDecline.setText(R.string.button_cancel);
                if (declineText!=null)
                    buttonDialogDecline.setText(declineText);
                buttonDialogDecline.setVisibility(View.VISIBLE);
                buttonDialogDecline.setOnClickListener(declineListener);
            }
        }
        alertDialog.show();
    }

	private ProgressDialog progressDialog = null;
	/**
	 * Records the style of the current progressDialog, so showProgressDialog(String, int) can tell
	 * whether it must build a new one.
	 */
	private int progressDialogStyle;

    public void showProgressDialog(int resId)
    {
		// A progress of -1 asks for a spinner rather than a bar.
		showProgressDialog(getApplicationContext().getString(resId), -1);
    }

    public void showProgressDialog(int resId, int progress)
    {
		showProgressDialog(getApplicationContext().getString(resId), progress);
    }

    public void setOnProgressCancel(DialogInterface.OnCancelListener cancel)
    {
        // Affects only a dialog that already exists. Every showProgressDialog call resets it to
        // not cancelable, so call this after showing.
        if (progressDialog!=null)
        {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancel);
        }
    }

	public void showProgressDialog(String msg){
		showProgressDialog(msg, -1);
	}

    public void showProgressDialog(String msg, String buttonText, DialogInterface.OnClickListener listener){

		if(alertDialog!=null)
			alertDialog.dismiss();

		// Always builds a new dialog so the positive button can be added.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Create progress dialog if not yet created
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.GeneralProgressDialog);
			progressDialog.setTitle(null);
			progressDialog.setMessage(msg);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
			// Records a spinner style, so a later showProgressDialog(msg, -1) reuses this dialog
			// and hides its button.
			progressDialogStyle = ProgressDialog.STYLE_SPINNER;
		}

		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		progressDialog.setMessage(msg);
	}

	public void showProgressDialog(String msg, int progress){

		if(alertDialog!=null)
			alertDialog.dismiss();

		if (progressDialog != null) {

			// The dialog is rebuilt only when the requested style differs. For example, a spinner
			// followed by a call with 30 gives a new horizontal dialog, and a next call with 60
			// reuses it and only moves the bar.
			if (progress>=0 && (progressDialogStyle != ProgressDialog.STYLE_HORIZONTAL)) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (progress<0 && (progressDialogStyle != ProgressDialog.STYLE_SPINNER)) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		// Create progress dialog if not yet created
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.GeneralProgressDialog);
			progressDialog.setTitle(null);

			// Set dialog style
			if (progress >= 0) {
				progressDialog.setProgress(progress);
				progressDialogStyle = ProgressDialog.STYLE_HORIZONTAL;
			} else {
				progressDialogStyle = ProgressDialog.STYLE_SPINNER;
			}
			progressDialog.setProgressStyle(progressDialogStyle);

			// Set dialog message/title
			progressDialog.setMessage(msg);
			progressDialog.setTitle(null);
		}

		// Show dialog
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		// Hides a positive button left from the button variant when that dialog is reused. On a
		// newly built dialog getButton returns null, because no button exists.
		Button cancel = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (cancel!=null)
			cancel.setVisibility(View.INVISIBLE);

		progressDialog.setMessage(msg);
		progressDialog.show();

		if (progress >= 0) {
			// Updates the bar again after show, which covers a reused horizontal dialog.
			progressDialog.setProgress(progress);
		}
	}

	/**
	 * Dismisses progress dialog
	 */
	public void dismissProgressDialog() {
		// Only hides the dialog. The instance stays in progressDialog, so a later
		// showProgressDialog can reuse it.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

}
