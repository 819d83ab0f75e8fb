/*
 * Holds one air-quality reading and exposes each value through plain getters and setters. A
 * reading is built in one of two ways: parseFromDevice decodes an 18-byte big-endian device
 * packet, or the Parcel constructor rebuilds a reading. parseFromDevice starts from the default
 * constructor's values, overwrites the sensor fields from the packet, and stamps the record with
 * the current local time, both as a formatted string and as epoch milliseconds. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, because a Parcel carries
 * no field names. getFormattedTemperature turns the stored Celsius value into display text
 * according to a shared preference.
 */
package com.beltaria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.beltaria.airmentorx.R;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AQXCondition implements Parcelable {
    
	private long aqxSiteId;
	private float psi;
	private float so2;
	private float co;
	private float o3;
	private float pm100;
	private float pm25;
	private float no2;
	private float windSpeed;
	private float windDirect;
	private float co2;
	private float temperature;//temperature(C)
	/**
	 * Filled from one signed packet byte, so after parseFromDevice it holds a whole number from
	 * -128 to 127.
	 */
	private float deltaTemperature;
	private float humidity;
	private float voc;
	private String publishTime;
	private String status ;
	private String majorPollutant;
	/**
	 * Defaults to Double.MAX_VALUE. This class only stores it and carries it through the Parcel;
	 * nothing here computes it.
	 */
	private double dTag;
	/**
	 * These sensor state bytes hold the 2-bit SensorState codes, 0 to 3, when they are filled from
	 * a device packet.
	 */
	private byte sensorCO2;
	private byte sensorPM25;
	private byte sensorPM100;
	private byte sensorTemperature;
	private byte sensorHumidity;
	private byte sensorVOC;
	/**
	 * Battery percentage taken from the low 7 bits of packet byte 16, so it ranges from 0 to 127.
	 * It is parceled as a long.
	 */
	private short batteryLevel;
	private byte log;
	private boolean showRecommend;
	private byte modeDC;
	/**
	 * Epoch milliseconds of the moment parseFromDevice built the record. The default constructor
	 * leaves it at 0.
	 */
	private long publishTimeTick;
	
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so every unread
     * measurement defaults to a tiny positive number rather than zero. Every sensor state starts
     * as READY and the battery starts at 100.
     */
    public AQXCondition() {
    	aqxSiteId = 0;
    	psi = Float.MIN_VALUE;
    	so2 = Float.MIN_VALUE;
    	co = Float.MIN_VALUE;
    	o3 = Float.MIN_VALUE;
    	pm100 = Float.MIN_VALUE;
    	pm25 = Float.MIN_VALUE;
    	no2 = Float.MIN_VALUE;
    	windSpeed = Float.MIN_VALUE;
    	windDirect = Float.MIN_VALUE;
    	co2 = Float.MIN_VALUE;
    	temperature = Float.MIN_VALUE;
    	deltaTemperature = Float.MIN_VALUE;
    	humidity = Float.MIN_VALUE;
    	voc = Float.MIN_VALUE;
    	sensorCO2 = SensorState.PLANAIR_SENSOR_READY.getValue();
    	sensorPM25 = SensorState.PLANAIR_SENSOR_READY.getValue();
    	sensorPM100 = SensorState.PLANAIR_SENSOR_READY.getValue();
    	sensorTemperature = SensorState.PLANAIR_SENSOR_READY.getValue();
    	sensorHumidity = SensorState.PLANAIR_SENSOR_READY.getValue();
    	sensorVOC = SensorState.PLANAIR_SENSOR_READY.getValue();
    	batteryLevel = 100;
    	log = -1;
    	publishTime = "";
    	status = "";
    	majorPollutant = "";
    	dTag = Double.MAX_VALUE;
    	showRecommend = false;
    	modeDC = 0;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side but not the other shifts every later read and corrupts the record.
     */
    public AQXCondition(Parcel source) {
    	// deltaTemperature is not parceled; keep its default
    	deltaTemperature = Float.MIN_VALUE;
    	psi = source.readFloat();
    	so2 = source.readFloat();
    	co = source.readFloat();
    	o3 = source.readFloat();
    	pm100 = source.readFloat();
    	pm25 = source.readFloat();
    	no2 = source.readFloat();
    	windSpeed = source.readFloat();
    	windDirect = source.readFloat();    	
    	co2 = source.readFloat();
    	temperature = source.readFloat();
    	humidity = source.readFloat();
    	voc = source.readFloat();
    	
    	publishTime = source.readString();
    	status = source.readString();
    	majorPollutant = source.readString();
    	dTag = source.readDouble();
    	sensorCO2 = source.readByte();
    	sensorPM25 = source.readByte();
    	sensorPM100 = source.readByte();
    	sensorTemperature = source.readByte();
    	sensorHumidity = source.readByte();
    	sensorVOC = source.readByte();
    	// writeToParcel writes this as a long, so it must be read as a long and then narrowed back
    	// to short.
    	batteryLevel = (short)source.readLong();
    	modeDC = source.readByte();
    	log = source.readByte();
    	// The boolean travels as an int, 1 or 0. Any positive value counts as true; otherwise the
    	// field keeps its false default.
    	int showRec = source.readInt();
    	if(showRec > 0)
    		showRecommend = true;
    	aqxSiteId = source.readLong();
    	publishTimeTick = source.readLong();
    }
    
    public float getPSI() {
		return psi;
	}
    
	public void setPSI(float psi) {
		this.psi = psi;
	}
	
	public float getSO2() {
		return so2;
	}
	
	public void setSO2(float so2) {
		this.so2 = so2;
	}
	
	public float getCO() {
		return co;
	}
	
	public void setCO(float co) {
		this.co = co;
	}
	
	public float getO3() {
		return o3;
	}
	
	public void setO3(float o3) {
		this.o3 = o3;
	}
	
	public float getPM100() {
		return pm100;
	}
	
	public void setPM100(float pm100) {
		this.pm100 = pm100;
	}
	
	public float getPM25() {
		return pm25;
	}
	
	public void setPM25(float pm25) {
		this.pm25= pm25;
	}
	
	public float getNO2() {
		return no2;
	}
	
	public void setNO2(float no2) {
		this.no2 = no2;
	} 
	
	public float getWindSpeed() {
		return windSpeed;
	}
	
	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}
	
	public float getWindDirect() {
		return windDirect;
	}
	    
	public void setWindDirect(float windDirect) {
		this.windDirect = windDirect;
	}
	
	public String getPublishTime() {
		return publishTime;
	}
	
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}	
	
	public String getMajorPollutant() {
		return majorPollutant;
	}
	
	public void setMajorPollutant(String majorPollutant) {
		this.majorPollutant = majorPollutant;
	}
	
	public double getDoubleTag() {
		return this.dTag;
	}
	
	public void setDoubleTag(double dTag){
		this.dTag = dTag;
	}
	
	public float getCO2() {
		return co2;
	}
	
	public void setCO2(float co2) {
		this.co2 = co2;
	}
	
	public float getTemperature() {
		return temperature;
	}
	
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	
	public float getDeltaTemperature() {
		return deltaTemperature;
	}
	
	public void setDeltaTemperature(float deltaTemperature) {
		this.deltaTemperature = deltaTemperature;
	}
	
	public float getHumidity() {
		return humidity;
	}
	
	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}
	
	public float getVOC() {
		return voc;
	}
	
	public void setVOC(float voc) {
		this.voc = voc;
	}
	     
    /**
     * Combines two bytes big-endian into a value from 0 to 65535. Each byte is masked with 0xFF so
     * that Java's signed bytes do not sign-extend; for example, bytes 0x01 and 0xF4 give 256 + 244
     * = 500. Reads buf[offset] and buf[offset + 1], so the array must hold both.
     */
    public static long getUnsignedShort(byte[] buf, int offset) {
		long val = 0;
		val = ((buf[offset] & 0xFF) << 8);
		val |= (buf[offset + 1] & 0xFF);
		return val;
	}
	
	/**
	 * Decodes fixed big-endian fields at byte offsets 0 through 17, so the array needs at least 18
	 * bytes. A shorter or null array throws inside the try, and the method then returns null
	 * instead of a partial record.
	 */
	public static AQXCondition parseFromDevice(byte[] values) {
		try {
			ByteBuffer.wrap(values).order(ByteOrder.BIG_ENDIAN);
		    AQXCondition record = new AQXCondition();
		    record.setCO2(getUnsignedShort(values, 0));
		    record.setPM25(getUnsignedShort(values, 2));
		    record.setPM100(getUnsignedShort(values, 4));
		    // The raw temperature is in hundredths of a degree, offset by 4000. Raw 6500 gives
		    // 0.01 * 2500 = 25.0, and raw 3000 gives -10.0.
		    record.setTemperature(0.01f * (getUnsignedShort(values, 6) - 4000));
		    // Bytes 8 and 9 go straight into floats as signed values, without masking.
		    record.setDeltaTemperature(values[8]);
		    record.setHumidity(values[9]);
		    record.setVOC(getUnsignedShort(values, 10));
		    record.setPSI(getUnsignedShort(values, 12));
		    // sensor states, 2 bits each
		    long v = getUnsignedShort(values, 14);
		    // Bits 0-1 are CO2, 2-3 PM2.5, 4-5 PM10, 6-7 temperature, 8-9 humidity and 10-11 VOC.
		    // For v = 0x0555 every field is 01, which is SensorState READY.
		    record.setSensorCO2((byte)(v & 0x3));
		    record.setSensorPM25((byte)((v >> 2) & 0x3));
		    record.setSensorPM100((byte)((v >> 4) & 0x3));
		    record.setSensorTemperature((byte)((v >> 6) & 0x3));
		    record.setSensorHumidity((byte)((v >> 8) & 0x3));
		    record.setSensorVOC((byte)((v >> 10) & 0x3));
		    // Byte 16 packs the battery level in its low 7 bits and the DC mode flag in its top
		    // bit. For example, 0xE4 gives battery 0x64 = 100 and modeDC 1.
		    record.setBatteryLevel((short)(values[16] & 0x7f));
		    record.setModeDC((byte)((values[16] & 0x80) >> 7));
		    record.setLog(values[17]);
		    Calendar date = Calendar.getInstance();
		    Date currentLocalTime = date.getTime();
		    // The shared formatter is set to the device's default zone before use, so the string
		    // shows local time whatever zone another caller left on it. The tick below records the
		    // same instant in epoch milliseconds.
		    Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
		    String dateAndTime = Utils.datetimeFormat.format(currentLocalTime);
		    record.setPublishTime(dateAndTime);
		    record.setPublishTimeTick(currentLocalTime.getTime());
		    return record;
		    
		} catch (final Exception e){
			return null;
		}
	}
    
    /**
     * The codes match the 2-bit sensor fields of the device packet, so the four values 0 to 3
     * cover every possible field value. READY is 1 even though it is listed last.
     */
    public enum SensorState {
    	PLANAIR_SENSOR_OFF((byte)0),
    	PLANAIR_WARNING_UP((byte)2),
    	PLANAIR_SENSOR_FAIL((byte)3),
    	PLANAIR_SENSOR_READY((byte)1);
    	
    	private final byte state;
    	
    	
    	private SensorState(byte state) {
			this.state = state;			
		}
    	
    	public byte getValue() {
    		return this.state;
    	}
    };    
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * This field order is the wire format that the Parcel constructor reads back; deltaTemperature
	 * is left out.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(psi);
		dest.writeFloat(so2);
		dest.writeFloat(co);
		dest.writeFloat(o3);
		dest.writeFloat(pm100);
		dest.writeFloat(pm25);
		dest.writeFloat(no2);
		dest.writeFloat(windSpeed);
		dest.writeFloat(windDirect);
		dest.writeFloat(co2);
		dest.writeFloat(temperature);
		dest.writeFloat(humidity);
		dest.writeFloat(voc);
		
		dest.writeString(publishTime);
		dest.writeString(status);
		dest.writeString(majorPollutant);
		dest.writeDouble(dTag);
		dest.writeByte(sensorCO2);
		dest.writeByte(sensorPM25);
		dest.writeByte(sensorPM100);
		dest.writeByte(sensorTemperature);
		dest.writeByte(sensorHumidity);
		dest.writeByte(sensorVOC);
		dest.writeLong(batteryLevel);
		dest.writeByte(modeDC);
		dest.writeByte(log);
		if(showRecommend)
			dest.writeInt(1);
		else
			dest.writeInt(0);		
		dest.writeLong(aqxSiteId);
		dest.writeLong(publishTimeTick);
	}
	
	/**
	 * Android's Parcelable contract requires this creator to rebuild single instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<AQXCondition> CREATOR = new
            Parcelable.Creator<AQXCondition>() {
                public AQXCondition createFromParcel(Parcel in) {
                    return new AQXCondition(in);
                }
     
                public AQXCondition[] newArray(int size) {
                    return new AQXCondition[size];
                }
    };
    
	public void setModeDC(byte modeDC) {
		this.modeDC = modeDC;
	}
	
	public byte getModeDC(){
		return modeDC;
	}

	public long getAqxSiteId() {
		return aqxSiteId;
	}

	public void setAqxSiteId(long aqxSiteId) {
		this.aqxSiteId = aqxSiteId;
	}

	public short getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(short batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public byte getLog() {
		return log;
	}

	public void setLog(byte log) {
		this.log = log;
	}

	public byte getSensorCO2() {
		return sensorCO2;
	}

	public void setSensorCO2(byte sensorCO2) {
		this.sensorCO2 = sensorCO2;
	}

	public byte getSensorPM25() {
		return sensorPM25;
	}

	public void setSensorPM25(byte sensorPM25) {
		this.sensorPM25 = sensorPM25;
	}

	public byte getSensorPM100() {
		return sensorPM100;
	}

	public void setSensorPM100(byte sensorPM100) {
		this.sensorPM100 = sensorPM100;
	}

	public byte getSensorTemperature() {
		return sensorTemperature;
	}

	public void setSensorTemperature(byte sensorTemperature) {
		this.sensorTemperature = sensorTemperature;
	}

	public byte getSensorHumidity() {
		return sensorHumidity;
	}

	public void setSensorHumidity(byte sensorHumidity) {
		this.sensorHumidity = sensorHumidity;
	}

	public byte getSensorVOC() {
		return sensorVOC;
	}

	public void setSensorVOC(byte sensorVOC) {
		this.sensorVOC = sensorVOC;
	}
	
	public long getPublishTimeTick(){
		return publishTimeTick;
	}
	
	public void setPublishTimeTick(long pubTimeTick){
		publishTimeTick = pubTimeTick;
	}
	
	public String getPM25String() {
		return null;
	}
	
	/**
	 * Reads the boolean preference "TemperaturUnit", which defaults to true for Celsius; when it
	 * is false the value is converted with Utils.temperatureC2F. String.format rounds to one
	 * decimal in the default locale, so 25.04 becomes "25.0", and some locales use a comma. When
	 * unitInclude is set, the matching unit string resource is appended after a space.
	 */
	public String getFormattedTemperature(Context context, boolean unitInclude) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		float temp = getTemperature();
		boolean isCelsius = preferences.getBoolean("TemperaturUnit", true);
		
		if(!isCelsius)
			temp = (float)Utils.temperatureC2F(temp);
		
		String tempString = String.format("%.1f", temp);
		
		if(unitInclude){
			String strUnit = context.getString(R.string.aqx_condition_unit_temperature);
			if(!isCelsius)
				strUnit = context.getString(R.string.aqx_condition_unit_temperature_f);
			tempString += " " + strUnit;
		}
		
		return tempString;
	}

	public boolean isShowRecommend() {
		return showRecommend;
	}

	public void setShowRecommend(boolean showRecommend) {
		this.showRecommend = showRecommend;
	}   
}
