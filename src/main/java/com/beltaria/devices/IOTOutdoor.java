/*
 * Represents an outdoor air-quality source with no Bluetooth link, whose readings all come from an
 * HTTP service and are shown in a sensor card and a wheel widget. syncServer (by device name, at
 * most once an hour) and updateLocation (by coordinates) both post a request and hand the returned
 * data object to parseRemoteData. That method fills the pollutant, climate and status fields read
 * by updateSensorView, updateViewTag and the display getters. loadFromServer downloads a history
 * window, saves it through A2DatabaseHelper, widens the stored localHistoryFrom/To bounds and then
 * hands off to getHistory.
 */
package com.beltaria.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.HomeActivity;
import com.beltaria.airmentorx.R;
import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.data.ChartProvider;
import com.beltaria.data.ChartProvider.ChartDataCallback;
import com.beltaria.data.ChartProvider.DataRange;
import com.beltaria.data.ChartProvider.DataType;
import com.beltaria.data.ChartProvider.RecommendCallback;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.WheelView.WheelViewChild;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTOutdoor extends IOTBeltaRia2 {
	private static final String TAG = "IOTOutdoor";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

	/**
	 * Device names accepted by supportDeviceType; the match ignores case.
	 */
	private static final String [] NAMELIST = {
        "IOTOutdoor"
    };

    private boolean enable = false;
	/**
	 * Shared counter that gives each new instance its own uid, which hashCode returns; the first
	 * instance gets 1.
	 */
	static int UNIQUE_ID = 0;
	private String iaqStatus = "";

	/**
	 * Latest pollutant readings set by parseRemoteData; each is cast to float first, then widened
	 * back to double.
	 */
	private double o3, so2, no2, co;
	/**
	 * Cached once by setViewTag, so later calls reuse the same drawable.
	 */
	Drawable icon = null;
	int uid = ++UNIQUE_ID;
	
	
	/**
	 * Only the name decides support; raw is ignored, so "iotoutdoor" or "IOTOUTDOOR" both return
	 * true.
	 */
	public static boolean supportDeviceType(String deviceName, byte[] raw) {
		Log.d(TAG, "supportDeviceType name:" + deviceName);
        for (int i=0, size=NAMELIST.length; i<size; i++){
        	if (NAMELIST[i].equalsIgnoreCase(deviceName)){
        		return true;
        	}
        }
		return false;
	}
	
	public IOTOutdoor() {
		super();
		Sensor_Layout = R.layout.item_sensor_outdoor;
	}
	
	@Override
	protected boolean initDevice() {
		return true;
	}


	@Override
	public boolean isEnable() {
		return enable;
	}
	

	@Override
	public ViewGroup getSensorView(Context context, SensorViewListener listener) {
		// The card is built once and cached in sensorView; if inflation fails, sensorView stays
		// null and the next call tries again.
		if (sensorView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (inflater == null)
				return sensorView;
			
			LinearLayout layout = (LinearLayout) inflater.inflate(Sensor_Layout, null, false);
			if (layout == null) {
				return sensorView;
			}
			
			RelativeLayout.LayoutParams layoutShowParam = new RelativeLayout.LayoutParams(
					Math.round(context.getResources().getDimension(R.dimen.sensor_layout_width)),
					Math.round(context.getResources().getDimension(R.dimen.sensor_layout_height_outdoor)));

			layoutShowParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			// The name strings passed here ("PM100", "Temperature" and so on) are the prefixes of
			// the mapView keys read below and in updateSensorView, so renaming one means renaming
			// both.
			insertSensorView(inflater, "PM100", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutPM10, 
					R.string.aqx_condition_data_pm100, R.string.aqx_condition_unit_pm, DataType.PM100, listener);

			insertSensorView(inflater, "PM25", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutPM25,
					R.string.aqx_condition_data_pm25, R.string.aqx_condition_unit_pm, DataType.PM25, listener);

			// Temperature and humidity pass -1 instead of a label string resource and get their
			// icons set just below.
			insertSensorView(inflater, "Temperature", layout, layoutShowParam, R.layout.item_sensor_type4, R.id.layoutTemp,
					-1, R.string.aqx_condition_unit_temperature, DataType.TEMPERATURE, listener);

			insertSensorView(inflater, "Humidity", layout, layoutShowParam, R.layout.item_sensor_type4, R.id.layoutHumidity,
					-1, R.string.aqx_condition_unit_percentage, DataType.HUMIDITY, listener);

			insertSensorView(inflater, "O3", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutO3,
					R.string.aqx_condition_data_o3, R.string.aqx_condition_unit_ppb, DataType.O3, listener);

			insertSensorView(inflater, "NO2", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutNO2,
					R.string.aqx_condition_data_no2, R.string.aqx_condition_unit_ppb, DataType.NO2, listener);

			insertSensorView(inflater, "CO", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutCO,
					R.string.aqx_condition_data_co, R.string.aqx_condition_unit_ppb, DataType.CO, listener);

			insertSensorView(inflater, "SO2", layout, layoutShowParam, R.layout.item_sensor_type3, R.id.layoutSO2,
					R.string.aqx_condition_data_so2, R.string.aqx_condition_unit_ppb, DataType.SO2, listener);

			if (mapView.containsKey("Temperature_image")) {
				ImageView imageview = (ImageView) mapView.get("Temperature_image");
				imageview.setImageResource(R.drawable.sensor_temp);
				imageview.setVisibility(View.VISIBLE);
			}

			if (mapView.containsKey("Humidity_image")) {
				ImageView imageview = (ImageView) mapView.get("Humidity_image");
				imageview.setImageResource(R.drawable.sensor_humidity);
				imageview.setVisibility(View.VISIBLE);
			}
						
			if (layout != null) {
				sensorView = layout;
			}
		}

		return sensorView;
	}	

	
	@Override
	public void updateSensorView(Context context) {		
		// Each view is updated only if its key is present, so a layout that lacks a field is
		// skipped rather than failing.
		if (mapView.containsKey("PM100_value")) {
			TextView textview = (TextView) mapView.get("PM100_value");
			textview.setText(getPM100Display(context, false));
		}

		if (mapView.containsKey("PM100_status")) {
			TextView textview = (TextView) mapView.get("PM100_status");
			// PM10 status is made INVISIBLE, which keeps its space in the layout, while every
			// other status view below is set to GONE.
			textview.setVisibility(View.INVISIBLE);
		}



		if (mapView.containsKey("PM25_value")) {
			TextView textview = (TextView) mapView.get("PM25_value");
			textview.setText(getPM25Display(context, false));
		}

		if (mapView.containsKey("PM25_status")) {
			TextView pm25_status = (TextView) mapView.get("PM25_status");
			pm25_status.setVisibility(View.GONE);
		}

		if (mapView.containsKey("O3_value")) {
			TextView textview = (TextView) mapView.get("O3_value");
			textview.setText(getO3Display(context, false));
		}

		if (mapView.containsKey("O3_status")) {
			TextView status = (TextView) mapView.get("O3_status");
			status.setVisibility(View.GONE);
		}

		if (mapView.containsKey("NO2_value")) {
			TextView textview = (TextView) mapView.get("NO2_value");
			textview.setText(getNO2Display(context, false));
		}

		if (mapView.containsKey("NO2_status")) {
			TextView no2_status = (TextView) mapView.get("NO2_status");
			no2_status.setVisibility(View.GONE);
		}

		if (mapView.containsKey("CO_value")) {
			TextView textview = (TextView) mapView.get("CO_value");
			textview.setText(getCODisplay(context, false));
		}

		if (mapView.containsKey("CO_status")) {
			TextView status = (TextView) mapView.get("CO_status");
			status.setVisibility(View.GONE);
		}

		if (mapView.containsKey("SO2_value")) {
			TextView textview = (TextView) mapView.get("SO2_value");
			textview.setText(getSO2Display(context, false));
		}

		if (mapView.containsKey("SO2_status")) {
			TextView status = (TextView) mapView.get("SO2_status");
			status.setVisibility(View.GONE);
		}
		
		
		
		if (mapView.containsKey("Temperature_value")) {
			TextView textview = (TextView) mapView.get("Temperature_value");
			// The same isUnitF flag picks both the converted value here and the unit label below,
			// keeping number and unit consistent.
			textview.setText(getTempDisplay(HomeActivity.isUnitF()));
		}
		
		String temperatureUnit = context.getResources().getString(R.string.aqx_condition_unit_temperature);
		if (HomeActivity.isUnitF()) {
			temperatureUnit = context.getResources().getString(R.string.aqx_condition_unit_temperature_f);
		}
		
		if (mapView.containsKey("Temperature_unit")) {
			TextView textview = (TextView) mapView.get("Temperature_unit");
			textview.setText(temperatureUnit);
		}
		
		if (mapView.containsKey("Temperature_status")) {
			TextView status = (TextView) mapView.get("Temperature_status");
			status.setVisibility(View.GONE);
		}
		
		
		if (mapView.containsKey("Humidity_value")) {
			TextView textview = (TextView) mapView.get("Humidity_value");
			textview.setText(getHumidityDisplay());
		}
		
		if (mapView.containsKey("Humidity_status")) {
			TextView status = (TextView) mapView.get("Humidity_status");
			status.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds to the nearest whole number, so 12.5 shows "13" and 12.4 shows "12"; context and
	 * showMeasuring are not used by these four getters.
	 */
	public String getCODisplay(Context context, boolean showMeasuring) {
		return String.valueOf(Math.round(co));
	}

	public String getSO2Display(Context context, boolean showMeasuring) {
		return String.valueOf(Math.round(so2));
	}

	public String getNO2Display(Context context, boolean showMeasuring) {
		return String.valueOf(Math.round(no2));
	}

	public String getO3Display(Context context, boolean showMeasuring) {
		return String.valueOf(Math.round(o3));
	}

	@Override
	public String getIAQStatus(Context con, boolean needHTML){
		return iaqStatus;
	}	
	
	@Override
	public void updateViewTag(Context con) {
		// Only a WheelViewChild tag is updated; a null or other view is left as is.
		if (viewTag == null || !(viewTag instanceof WheelViewChild)) {
			return;
		}

		WheelViewChild child = (WheelViewChild) viewTag;
		child.setValue(getIAQ());		
		// The wheel entry stays disabled until parseRemoteData has read a condition block and
		// called setDataReady(true).
		child.setEnabled(isDataReady());
	}

	
	@Override
	public void setViewTag(Context context, View theView){
		// The stored context is later used by parseRemoteData to open the per-device preferences,
		// so this must run before remote data arrives.
		this.context = context;
		viewTag = theView;
		
		WheelViewChild child = (WheelViewChild) viewTag;
		if (child != null) {
			if (icon == null) {				
				icon = context.getResources().getDrawable(R.drawable.icon_outdoor);
			}
			
			child.setIcon(icon);
		}		
	}

	@Override
	public boolean putBinary(Context context, byte[] data){
		return true;
	}
	
	@Override
	public String getValueJSON(){
		JSONObject result = new JSONObject();
		
		// Each field is put in its own try block, so a failure on one still keeps the others in
		// the result.
		try {
			result.put("tick", tick);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			result.put("bleTick", bleTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			result.put("internetTick", internetTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}

	@Override
	public void fromValueJSON(String json){
	}

	public interface SyncCallback{
		void done(JSONObject data);
	}
	
	boolean syncServer = false;
	/**
	 * Posts the device name and UI language code to the outdoor get service; the callback gets the
	 * data object on success and null in every other case.
	 */
	public void syncServer(Context con, final SyncCallback syncCallback) {
    	if (syncServer)
    		return;
    	
        showLog("syncServer");
    	
    	if (syncServer) {
    		showLog("syncServer--BUSY");
    		return;
    	}
    	
		long now = System.currentTimeMillis();
		// tick holds the PublishTime of the last parsed condition, so for example a reading
		// published 30 minutes ago gives 1,800,000 ms ≤ 3,600,000 and the request is skipped,
		// logging "30 mins".
		if (now - tick <=  MIN_UPDATE_TIME) {
			long mins = (now - tick)/1000/60;
			showLog("syncServer--Less MIN_UPDATE_TIME." + String.valueOf(mins) + " mins.");
			// The caller still hears back, with no new data, so a refresh that waits on it goes on.
			if (syncCallback != null) {
				syncCallback.done(null);
			}
			return;
		}
    	
        // Set before the async post and cleared on each completion path; updateLocation uses the
        // same flag, so neither request starts while the other is in flight.
        syncServer = true;
        
        RequestParams params = new RequestParams();
		params.add("name", String.valueOf(name));
        params.add("language", String.valueOf(con.getResources().getString(R.string.language_code)));
        
        AsyncHttpClient httpClient = BeltariaService.getServer(con);
	    httpClient.post("https://www.iot-vendor.example/iotService/deviceA2/service/outdoor/get.php", params, new AsyncHttpResponseHandler() {

				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					IOTDevice.showLog("syncServer:statusCode->" + String.valueOf(statusCode));
					if (statusCode == 200) {
						try {
							// Any parse error or a ret other than OK falls through to the null
							// callback below.
							JSONObject root = new JSONObject(new String(responseBody, BeltariaService.UTF8_CHARSET));
							if (root.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)){
								JSONObject data = root.getJSONObject("data");
								parseRemoteData(data);	
								
								// On a successful parse the callback runs once, with the data.
								if (syncCallback != null) {
									syncCallback.done(data);
								}
								syncServer = false;
								return;
							}							
						} catch (Exception e) {							
						}
					}
					
					if (syncCallback != null) {
						syncCallback.done(null);
					}
					
					syncServer = false;
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					syncServer = false;
					IOTDevice.showLog("syncServer:onFailure");
					
					if (syncCallback != null) {
						syncCallback.done(null);
					}
				}				
			});	    
	}
	
	/**
	 * One hour (3,600,000 ms), the minimum gap syncServer keeps since the last publish time.
	 */
	public static final long MIN_UPDATE_TIME = 1000 * 60 * 60;			
	/**
	 * Ten minutes, 600,000 ms.
	 */
	public static final long SYNC_TIMEOUT = 1000 * 60 * 10;		
	public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 60;
	public static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5; // 5 minutes	
	/**
	 * Queries the service by coordinates instead of by name and applies no minimum-interval check,
	 * so every call that finds the flag clear sends a request.
	 */
	public void updateLocation(Context con, Location location, final SyncCallback syncCallback) {
        showLog("updateLocation");
    	
    	if (syncServer) {
    		showLog("updateLocation--BUSY");
    		return;
    	}
    	
        syncServer = true;
        
        RequestParams params = new RequestParams();
		// The request carries the location's latitude and longitude as decimal strings plus the
		// language code.
		params.add("latitude", String.valueOf(location.getLatitude()));
		params.add("longtitude", String.valueOf(location.getLongitude()));
        params.add("language", String.valueOf(con.getResources().getString(R.string.language_code)));
        
        
        AsyncHttpClient httpClient = BeltariaService.getServer(con);
	    httpClient.post("https://www.iot-vendor.example/iotService/deviceA2/service/outdoor/query.php", params, new AsyncHttpResponseHandler() {

				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					IOTDevice.showLog("updateLocation:statusCode->" + String.valueOf(statusCode));
					if (statusCode == 200) {
						try {
							JSONObject root = new JSONObject(new String(responseBody, BeltariaService.UTF8_CHARSET));
							if (root.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)){
								JSONObject data = root.getJSONObject("data");
								parseRemoteData(data);	
								
								if (syncCallback != null) {
									syncCallback.done(data);
								}
							}							
						} catch (Exception e) {							
						}
					}
					
					if (syncCallback != null) {
						syncCallback.done(null);
					}
					
					syncServer = false;
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					syncServer = false;
					IOTDevice.showLog("updateLocation:onFailure");
					
					if (syncCallback != null) {
						syncCallback.done(null);
					}
				}				
			});	    
	}
	
	@Override
	public ArrayList<DataType> getSupportDataType(){
		// A new list is built on each call, so callers may modify it.
		ArrayList<DataType> arraylist = new ArrayList<DataType>();
		arraylist.add(DataType.PM25);
		arraylist.add(DataType.PM100);
		arraylist.add(DataType.O3);
		arraylist.add(DataType.NO2);
		arraylist.add(DataType.CO);
		arraylist.add(DataType.SO2);
		arraylist.add(DataType.TEMPERATURE);
		arraylist.add(DataType.HUMIDITY);
		return arraylist;
	}
	
	@Override
	public String getDefaultDeviceName(Context con){
		return "IOTOutdoor";
	}

	private boolean isLoadFromServer = false;

	@Override
	public void loadFromServer(final Context con, final String accessToken,
			final DataType type, final long before, final boolean waitnew,
			final ChartDataCallback callback) {
		// A second call while a download is pending returns at once without invoking the callback.
		if (isLoadFromServer) {
			return;
		}
		isLoadFromServer = true;
		if (callback != null) {
			callback.showWaiting(true);	
		}
		showLog("loadFromServer:" + String.valueOf(localHistoryFrom) + "-" + String.valueOf(localHistoryTo));
		
		RequestParams params = new RequestParams();
		params.add("name", String.valueOf(name));
		
		Date from = new Date();
		Date to = new Date();
		
		long now = System.currentTimeMillis();
		// history window of roughly ten days, in ms
		if (localHistoryFrom == -1 && localHistoryTo == -1) {
			from.setTime(now - 889032704L);
			to.setTime(now);
		} else if (before > localHistoryTo) {
			from.setTime(localHistoryTo * 1000);
			to.setTime(now);
			if (callback != null) {
				callback.showWaiting(false); 
			}
		} else if (before <= localHistoryFrom) {
			long df1 = localHistoryFrom * 1000;
			to.setTime(df1);
			
			long df2 = df1 - 889032704L;
			from.setTime(before * 1000 < df2 ? before * 1000 : df2);
		}
		
		params.add("from", Utils.datetimeFormat_UTC.format(from));
		params.add("to", Utils.datetimeFormat_UTC.format(to));
		
		showLog("loadFromServer:https://www.iot-vendor.example/iotService/deviceA2/service/outdoor/history.php?" + params.toString());
		
		AsyncHttpClient httpClient = BeltariaService.getServer(con);
	    httpClient.post("https://www.iot-vendor.example/iotService/deviceA2/service/outdoor/history.php", params, new AsyncHttpResponseHandler() {
				@Override
			    public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
					// The busy flag is cleared as soon as the response arrives, before the
					// database save finishes.
					isLoadFromServer = false;
					IOTDevice.showLog("loadFromServer:statusCode->" + String.valueOf(statusCode));
					if (callback != null) {
						callback.showWaiting(false); 
					}

					if (statusCode != 200) {
						IOTDevice.showLog("BeltariaService.queryHistory failed with " + String.valueOf(statusCode));
						if (callback != null) {
							callback.callback(null, -1L, -1L, false, false);
						}
						
						return;
					}
					
					try {
						JSONObject root = new JSONObject(new String(responseBody, "UTF-8"));
						if (!root.has("data")){
							// A response without data, without history or with an empty history
							// falls back to getHistory with the unchanged local range.
							getHistory(con, accessToken, type, before, waitnew, callback);
							return;
						}
						
						
						JSONObject data = root.getJSONObject("data");
						if (!data.has("history")){
							getHistory(con, accessToken, type, before, waitnew, callback);
							return;
						}

						final JSONArray history = data.getJSONArray("history");
						if (history.length() == 0) {
							getHistory(con, accessToken, type, before, waitnew, callback);
							return;
						}
						
						// The history is stored under the same "OUTDOOR_" + id name that
						// parseRemoteData assigns as the MAC, or under the current MAC when no id
						// is returned.
						String historyName = IOTOutdoor.this.getMac();
						if (data.has("id")) {
							historyName = "OUTDOOR_" + data.getString("id");
						}
						
						IOTDevice.showLog("R2DatabaseHelper.saveOutdoorHistory." + String.valueOf(history.length()));
						if (callback != null) {
							callback.showWaiting(true);
						}
						
						A2DatabaseHelper.saveOutdoorHistory(con, historyName, history, new A2DatabaseHelper.AsyncSaveHistoryCallback(){
							@Override
							public void success(int from, int to) {
								if (callback != null) {
									callback.showWaiting(false);
								}

								Calendar c = Calendar.getInstance();

								IOTDevice.showLog("R2DatabaseHelper.saveOutdoorHistory-success");
								// With no stored range yet, the waiting indicator is turned back
								// on for the getHistory call that follows.
								if (localHistoryTo == -1 && callback != null) {
									callback.showWaiting(true);
								}
								
								// from and to come back from the save in seconds; the stored range
								// only ever widens, taking the smaller start and the larger end,
								// and is kept under the same "DEVICE_" + MAC preferences that
								// parseRemoteData reads.
								if (from > 0 && to > 0) {
									SharedPreferences prefs = con.getSharedPreferences("DEVICE_" + IOTOutdoor.this.getMac(), Context.MODE_MULTI_PROCESS);
									SharedPreferences.Editor edit = prefs.edit();
									
									if (localHistoryFrom < 0 || from < localHistoryFrom) {
										localHistoryFrom = from;
										printTime(c, "printTime . Query <=localHistoryFrom", localHistoryFrom);

										try {
											edit.putLong("localHistoryFrom", localHistoryFrom);	
										} catch (Exception e) {													
										}
									}
									
									if (localHistoryTo < 0 || to > localHistoryTo) {
										localHistoryTo = to;
										printTime(c, "printTime . Query <=localHistoryTo", localHistoryTo);

										try {
											edit.putLong("localHistoryTo", localHistoryTo);	
										} catch (Exception e) {													
										}
									}
					        			
									edit.apply();			
								}								
								
								getHistory(con, accessToken, type, before, waitnew, callback);
							}

							@Override
							public void failure() {
								if (callback != null) {
									callback.callback(null, -1L, -1L, false, false);
								}
							}
						});
						
					} catch (Exception e) {
						IOTDevice.showLog("BeltariaService.queryHistory failed with " + e.toString());
						if (callback != null) {
							// A parse error reports with the last flag set to true, unlike the
							// HTTP failures, which pass false.
							callback.callback(null, -1L, -1L, false, true);
						}
					}
				}
				
				@Override
				public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					isLoadFromServer = false;
					IOTDevice.showLog("loadFromServer:onFailure");
					
					if (callback != null) {
						callback.showWaiting(false); 
						callback.callback(null, -1L, -1L, false, false);
					}
				}				
			});	    	
	}
	
	@Override
	public void parseRemoteData(JSONObject data) {
		showLog("parseRemoteData");			
		try {
			// A new station id changes this device's identity: the MAC becomes "OUTDOOR_" + id,
			// the saved history bounds for that MAC are loaded (-1 when none) and the in-memory
			// history is cleared.
			if (data.has("id")){				
				String mac = "OUTDOOR_" + data.getString("id");
				if (!mac.equalsIgnoreCase(getMac())){
					setMac(mac);					
					SharedPreferences prefs = context.getSharedPreferences("DEVICE_" + getMac(), Context.MODE_MULTI_PROCESS);
					localHistoryFrom = prefs.getLong("localHistoryFrom", -1);
					localHistoryTo = prefs.getLong("localHistoryTo", -1);
					
					if (history != null)
						history.clear();
				}
			}
			
			if (data.has("Name")){
				name = data.getString("Name");
			}

			if (data.has("historyFrom")){
				// historyFrom is kept in seconds, the same unit as localHistoryFrom/To.
				historyFrom = Utils.ISO8601Format.parse(data.getString("historyFrom")).getTime() / 1000;
			}
			
			// Every field in the condition block is required; a missing key throws, so fields read
			// before it keep their new values but setDataReady is not called.
			if (data.has("condition")){
				JSONObject condition = data.getJSONObject("condition");
				internetTick = Utils.ISO8601Format.parse(condition.getString("PublishTime")).getTime();
				// tick follows the publish time rather than the receive time, so the hourly gate
				// in syncServer counts from when the service published the reading.
				tick = internetTick;

				iaq = (float)condition.getDouble("PSI");
				pm25 = (float)condition.getDouble("PM25");
				pm100 = (float)condition.getDouble("PM100");
				o3 = (float)condition.getDouble("O3");
				so2 = (float)condition.getDouble("SO2");
				co = (float)condition.getDouble("CO");
				no2 = (float)condition.getDouble("NO2");

				temperature = (float)condition.getDouble("Temperature");
				humidity = (float)condition.getDouble("Humidity");
				iaqStatus = condition.getString("Status");
				setDataReady(true);
			}			
		} catch (Exception ex) {
			showLog("IOTOutdoor Exception:"+ex.toString());			
		}
	}		
	
	@Override
	public Date getDataDate() {
		return super.getDataDate();
	}
		
	@Override
	public ChartProvider.DataRange getMinDataRange() {
		// Charts for this device go no finer than one day.
		return DataRange.DAY;
	}
	
	@Override
	public boolean supportRecommend(Context con, DataType type, final RecommendCallback callback) {
		return false;
	}

	@Override
	public String getValueString() {
		StringBuffer buffer = new StringBuffer();
		// Always returns an empty string.
		return buffer.toString();
	}

	@Override
	public boolean needAccessToken() {
		// loadFromServer sends no token; the token is only passed on to getHistory.
		return false;
	}
	
	@Override
	public boolean isBLEEnable() {
		return false;
	}	
		
	@Override
	public int hashCode(){
		// Based on the per-instance uid, so two instances never share a hash code even when their
		// data is the same.
		return uid;
	}	
}
