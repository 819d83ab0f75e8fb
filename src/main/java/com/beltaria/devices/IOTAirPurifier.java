/*
 * Models a purifier reached over BLE: it matches devices by advertised name, decodes binary status
 * packets into power, fan level, timer and hours used, and tracks when data last came from BLE or
 * from a remote JSON feed. putBinary stamps bleTick and tick; parseRemoteData adopts the remote
 * timestamp only while BLE data is overdue; getDataDate reports tick. getValueJSON and
 * fromValueJSON round-trip the state as a JSON string. getSensorView must run before
 * updateSensorView, because it inflates the layout once and caches the views, sizes, colours and
 * timer labels that updateSensorView reads.
 */
package com.beltaria.devices;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltaria.airmentorx.R;
import com.beltaria.ui.WheelView;
import com.beltaria.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOTAirPurifier extends IOTDevice {

	private static final String TAG = "IOTAirPurifier";
	private static final Logger LOG = LoggerFactory.getLogger(TAG);

    private static final String[] NAMELIST = {"Air Mentor PUR", "e-SUN Purifier"};

	public static SimpleDateFormat MEASURE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Milliseconds since the epoch of the latest data from either source; -1 means none has
	 * arrived yet.
	 */
	private long tick = -1;
	private long bleTick = -1;
	/**
	 * Remote timestamp, already converted from seconds to milliseconds by parseRemoteData.
	 */
	private long internetTick = -1;

	private boolean enable;

	private boolean power;
	private int fan;
	private int time;
	private long hourUsed;

	/**
	 * Shared counter incremented by each constructor call, so every instance gets a distinct uid,
	 * which hashCode returns.
	 */
	static int UNIQUE_ID = 0;
	//internal id
	int uid;

	//for UI
	Drawable viewDrawable;
	/**
	 * Fan level text views in level order 1 to 5, filled once by getSensorView; updateSensorView
	 * relies on this order.
	 */
	List<View> viewFan;
	float sizeSelectedFan;
	float sizeUnSelectedFan;
	int colorSelectedFan;
	int colorUnSelectedFan;
	/**
	 * Timer labels indexed by the decoded time value; entry 0 is the fallback for out-of-range
	 * values.
	 */
	String[] timerValues;
	/**
	 * Wheel icons per fan level, where fan level n uses index n-1; loaded lazily by updateViewTag.
	 */
	ArrayList<Drawable> drawables;



	public static boolean supportDeviceType(String deviceName, byte[] manufacturer) {
		Log.d(TAG, "supportDeviceType name:" + deviceName);

        for(String name : NAMELIST )
        {
            // Matching ignores case; a null deviceName never matches, because
            // equalsIgnoreCase(null) returns false.
            if(name.equalsIgnoreCase(deviceName)){
                return true;
            }
        }
        return false;
	}


	/**
	 * Sets the GATT service, data and config UUIDs and the list layout for this device type.
	 */
	public IOTAirPurifier() {
		Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
		Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
		Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
		Sensor_Layout = R.layout.item_airpurifier;
		checkSericeUUID = false;
		enable = false;

		uid = ++UNIQUE_ID;

		viewDrawable = null;
		viewFan = new ArrayList<View>();
		sizeSelectedFan = -1;
		sizeUnSelectedFan = -1;
		drawables = null;
	}

	public String getValueString() {
		StringBuffer valueBuf = new StringBuffer();

		return valueBuf.toString();
	}


	@Override
	public boolean putBinary(Context ctx, byte[] value) {
		super.putBinary(ctx, value);

		/**
		 * 1: high nibble 0x40 marks a status packet
		 * 4: bit 0 power; fan level from the first set bit of
		 *    0x04 (6), 0x08 (1), 0x10 (2), 0x20 (3), 0x40 (4), 0x80 (5)
		 * 5: timer from the first set bit of 0x01..0x10 (1..5);
		 *    bit 5 is the 17th bit of the hours used
		 * 6-7: lower 16 bits of the hours used
		 */
		if (value.length < 10) {
			// Packets shorter than 10 bytes are rejected before any field is decoded.
			return false;
		}

		// Only the high nibble is tested, so 0x41 and 0x4F both count as status packets while 0x51
		// does not.
		if (((value[1] & 0xF0) == 0x40)) {
			setDataReady(true);
			bleTick = System.currentTimeMillis();
			tick = bleTick;
			if (value.length > 8) {
				power = ((value[4] & 0x1)>0);
				fan = 0;
				// Bits are checked in this order, so the first match wins: value[4] = 0x09 gives
				// power on and fan 1, while 0x0C gives fan 6 because 0x04 is tested before 0x08;
				// no fan bit set leaves fan 0.
				if ((value[4] & 0x04)!=0){fan = 6;}
				else if ((value[4] & 0x08)!=0){fan = 1;}
				else if (((value[4]) & 0x10)!=0){fan = 2;}
				else if ((value[4] & 0x20)!=0){fan = 3;}
				else if ((value[4] & 0x40) !=0){fan = 4;}
				else if ((value[4] & 0x80) !=0){fan = 5;}
				time = 0;
				// With none of bits 0x01 to 0x10 set, time stays 0, which selects the first timer
				// label.
				if ((value[5] & 0x01)!=0){time = 1;}
				else if ((value[5] & 0x02)!=0){time = 2;}
				else if ((value[5] & 0x04)!=0){time = 3;}
				else if ((value[5] & 0x08)!=0){time = 4;}
				else if ((value[5] & 0x10)!=0){time = 5;}
				//bytes 6-7: lower 16 bits of the hours used
				hourUsed = Utils.getUnsignedShort(value, 6);
				//byte 5 bit 5: 17th bit of the hours used
				if ((value[5] & 0x20) != 0) {
					// Example: bytes 6-7 decoding to 16 with bit 0x20 of byte 5 set yield 16 +
					// 65536 = 65552 hours.
					hourUsed+=0x10000;
				}
			}
		}

		// Once data is ready, every accepted packet refreshes both ticks, status packet or not,
		// which keeps isBLEEnable true.
		if (isDataReady()) {
			bleTick = System.currentTimeMillis();
			tick = bleTick;
		}
		// Any packet of 10 or more bytes returns true, even when its type nibble is not a status
		// packet.
		return true;
	}

	@Override
	public Date getDataDate() {
		// With tick still -1 this yields a moment one millisecond before the epoch.
		Date date = new Date();
		date.setTime(tick);
		return date;
	}

	@Override
	public boolean isBLEEnable() {
		// BLE counts as live while the last packet is at most BLE_DATA_OVERDUE milliseconds old.
		if((System.currentTimeMillis() - bleTick)<=BLE_DATA_OVERDUE)
			return true;
		return false;
	}

	@Override
	public long getBleTick() {
		return bleTick;
	}

	@Override
	public void setBleTick(long bleTick) {
		this.bleTick = bleTick;
	}

	public void parseRemoteData(JSONObject json) {
		// A missing or non-numeric "tick" throws before any field is changed, and the exception is
		// swallowed.
		try {
			// The remote value is in seconds: a tick of 5 becomes 5000 ms. Only the timestamp is
			// read; power, fan and timer are not taken from this JSON.
			internetTick = json.getLong("tick") * 1000;
			// Fresh BLE data wins; the remote tick becomes the data time only while BLE is
			// overdue, and marks data ready only when positive.
			if (!isBLEEnable()) {
				tick = internetTick;
				if (tick > 0) {
					setDataReady(true);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public String getValueJSON() {
		/**
		 * tick
		 * bleTick
		 * internetTick
		 * power
		 * fan
		 * time
		 * hourUsed
		 *
		 */
		JSONObject valueJSON = new JSONObject();
		// Each field is put in its own try so that one failure does not drop the fields after it.
		try {
			valueJSON.put("tick", tick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("bleTick", bleTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("internetTick", internetTick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("power", power);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("fan", fan);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			valueJSON.put("hourUsed", hourUsed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return valueJSON.toString();
	}

	@Override
	public void fromValueJSON(String strValueJSON) {
		// Keys that are absent keep their current values; ticks are stored as-is because they were
		// written in milliseconds.
		if (strValueJSON==null) {return;}
		try {
			JSONObject valueJSON = null;
			valueJSON = new JSONObject(strValueJSON);
			if (valueJSON.has("tick")) {
				tick = valueJSON.getLong("tick");
			}
			if (valueJSON.has("bleTick")) {
				bleTick = valueJSON.getLong("bleTick");
			}
			if (valueJSON.has("internetTick")) {
				internetTick = valueJSON.getLong("internetTick");
			}
			if (valueJSON.has("power")) {
				power = valueJSON.getBoolean("power");
			}
			if (valueJSON.has("hourUsed")) {
				hourUsed = valueJSON.getLong("hourUsed");
			}
			if (valueJSON.has("fan")) {
				fan = valueJSON.getInt("fan");
			}
			if (valueJSON.has("time")) {
				time = valueJSON.getInt("time");
			}
			// Fields parsed before a JSON error keep their new values, and data is marked ready
			// only when the restored tick is positive.
			if (tick > 0) {
				setDataReady(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean initDevice(){
		if (!super.initDevice()) {return false;}
		return true;
	}

	@Override
	public boolean isEnable() {
		return enable;
	}

	@Override
	public int hashCode(){
		// Hash follows the per-instance uid, not the device state.
		return uid;
	}

	public boolean isPower() {
		return power;
    }

    public int getFan() {
        return fan;
    }

    public int getTime() {
        return time;
    }

    @Override
    public void updateViewTag(Context ctxView){
        if (viewTag==null) {
            return;
        }
        // Only wheel children are painted; any other tag is left untouched.
        if (!(viewTag instanceof WheelView.WheelViewChild)) {
            return;
        }
        if (drawables==null) {
            drawables = com.beltaria.util.Utils.getAirPurifierDrawable(ctxView);
        }
        if (viewDrawable==null) {
            // Default icon used until the fan level selects one from the list.
            viewDrawable = ctxView.getResources().getDrawable(R.drawable.airpurifier_1);
        }
        if (drawables!=null) {
            // Fan 1 to 5 picks drawables 0 to 4; fan 0 gives index -1 and keeps the previous icon,
            // as does a level past the list size.
            int index = fan - 1;
            if (drawables.size() > index && index >= 0) {
                viewDrawable = drawables.get(index);
            }
        }
        WheelView.WheelViewChild viewChild = (WheelView.WheelViewChild) viewTag;
        viewChild.hideDisplay();
        viewChild.setDrawable(viewDrawable);
        // Data that came only from the remote feed shows the child as disabled, since BLE must
        // also be live.
        viewChild.setEnabled(isDataReady() && isBLEEnable());
    }

    @Override
    public ViewGroup getSensorView(Context ctx, SensorViewListener mlistener) {
        // Built once; later calls return the cached view, so resources and view lookups are
        // captured only on the first call.
        if (sensorView == null) {
            LayoutInflater mInflater = LayoutInflater.from(ctx);
            if (mInflater == null) {
                return sensorView;
            }
            //取得講grid layout返回後樹狀表格
			LinearLayout container = (LinearLayout) mInflater.inflate(Sensor_Layout, null, false);
            if (container == null) {
                return sensorView;
            }
            //取得layout傳回View class
            container = (LinearLayout) mInflater.inflate(
                    Sensor_Layout, null, false);
            //生成mapView
            if (container != null) {

                // The mapView keys set here are the ones updateSensorView checks before updating
                // each view.
                View view_value;
                view_value = container.findViewById(R.id.textViewPower);
				mapView.put("POWER_value", view_value);
                view_value = container.findViewById(R.id.textViewTimer);
                mapView.put("TIMER_value", view_value);
                view_value = container.findViewById(R.id.imageViewSuperFan);
                mapView.put("SUPERFAN_value", view_value);
                view_value = container.findViewById(R.id.textViewTimeUsed);
                mapView.put("TIMERUSED_value", view_value);
				view_value = container.findViewById(R.id.textViewFan1);
				viewFan.add(view_value);
				view_value = container.findViewById(R.id.textViewFan2);
				viewFan.add(view_value);
				view_value = container.findViewById(R.id.textViewFan3);
				viewFan.add(view_value);
				view_value = container.findViewById(R.id.textViewFan4);
				viewFan.add(view_value);
				view_value = container.findViewById(R.id.textViewFan5);
				viewFan.add(view_value);
            }
			Resources res = ctx.getResources();
			// Dimensions come back in pixels, which is why updateSensorView sets text size with
			// COMPLEX_UNIT_PX.
			sizeSelectedFan = res.getDimension(R.dimen.text_size_16_sp_dp);
			sizeUnSelectedFan = res.getDimension(R.dimen.text_size_13_sp_dp);
			colorSelectedFan = res.getColor(R.color.default_button_text);
			colorUnSelectedFan = res.getColor(R.color.default_activity_disable_text_color);
			timerValues = res.getStringArray(R.array.airpurifier_timer_values);
            sensorView = container;
        }
        return sensorView;
    }

    @Override
    public void updateSensorView(Context ctx) {
        super.updateSensorView(ctx);

		if (mapView.containsKey("POWER_value")) {
			int powerValueId = R.string.airpurifier_power_on;
			if (power==false) {
				powerValueId = R.string.airpurifier_power_off;
			}
			TextView viewPower = (TextView) mapView.get("POWER_value");
			viewPower.setText(powerValueId);
		}

		int count = viewFan.size();
		for (int index=0;index<count;index++){
			float textSize = sizeUnSelectedFan;
			int textColor = colorUnSelectedFan;
			// Levels up to the current one are highlighted: fan 3 selects indices 0 to 2 and dims
			// 3 and 4; fan 6 selects all five; fan 0 selects none.
			if (index<fan){
				textSize = sizeSelectedFan;
				textColor = colorSelectedFan;
			}
			TextView viewFan = (TextView) this.viewFan.get(index);
			showLog("TextSize:" + String.valueOf(viewFan.getTextSize()) + ",size:" + String.valueOf(textSize));
			viewFan.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			viewFan.setTextColor(textColor);
		}


		if (mapView.containsKey("TIMER_value")) {
			if (timerValues.length>0) {
				String timer = timerValues[0];
				// Example: time 2 shows timerValues[2] when the array has at least three labels,
				// otherwise the label at index 0.
				if (time>=0&&time<timerValues.length) {
					timer = timerValues[time];
				}
				TextView viewTimer = (TextView) mapView.get("TIMER_value");
				viewTimer.setText(timer);
			}
        }

        if (mapView.containsKey("TIMERUSED_value")) {
            if (timerValues.length>0) {
                TextView viewTimerUsed = (TextView) mapView
                        .get("TIMERUSED_value");
                // Hours are shown as a plain decimal integer, and only when timer labels were
                // loaded.
                viewTimerUsed.setText(String.format("%d",hourUsed));
            }
        }

		if (mapView.containsKey("SUPERFAN_value")) {
			int fanId = R.drawable.superfan_off;
			// Only fan level 5 shows the superfan icon as on.
			if (fan==5) {
				fanId = R.drawable.superfan_on;
			}
			ImageView imageview = (ImageView) mapView.get("SUPERFAN_value");
			imageview.setImageResource(fanId);
		}
    }

	@Override
	public String getDefaultDeviceName(Context context) {
		// The same fixed name is returned for every context.
		return "Air Purifier";
	}
}
