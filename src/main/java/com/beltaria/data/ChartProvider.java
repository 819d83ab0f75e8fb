/*
 * Declares the contract for a chart data source. A source lists the DataType series it supports,
 * keeps a history range and a history start time, and saves and restores its settings as a
 * JSONObject. getHistory and loadFromServer take identical arguments and report series, keyed by
 * name and with their start and end times, through ChartDataCallback. RecommendCallback carries a
 * recommendation's category, value and descriptive texts. EventCallback tells a listener when the
 * data store has been updated.
 */
package com.beltaria.data;

import android.content.Context;

import com.beltaria.ui.BeltaRiaChart;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public interface ChartProvider {
	
	public void setState(JSONObject state);
	
	public JSONObject getState();
		
	public ArrayList<DataType> getSupportDataType();

	public DataRange getHistoryRange();
	
	public void setHistoryRange(DataRange range);
	
	public DataRange getMinDataRange();
	
	public long getHistoryFrom();
	
	public void setHistoryFrom(long time);
	
	public void setEventCallback(EventCallback callback);
	
	public void getHistory(Context context, String dataTypeName, 
			DataType dataType, long startTime, boolean reset, ChartDataCallback callback);
	
	public void loadFromServer(Context context, String dataTypeName, 
			DataType dataType, long startTime, boolean reset, ChartDataCallback callback);
	
	public boolean supportRecommend(Context context, DataType dataType, RecommendCallback callback);
	
	public boolean needAccessToken();
	
	public enum DataRange {
		HOUR,
		DAY,
		WEEK,
		MONTH,
	}
	
	public enum DataType {
		PM25,
		PM100,
		CO2,
		HUMIDITY,
		TEMPERATURE,
		TVOC,
		AQI,
		O3,
		NO2,
		CO,
		SO2,
		HCHO
	}

	public interface ChartDataCallback {
		
		public void showWaiting(boolean show);
		
		public void callback(Map<String, BeltaRiaChart.AirPlanChartSeries> dt_list,
				long start_time, long end_time, boolean new_data, boolean reset);
	}
	
	public interface RecommendCallback {
		
		public void callback(String categoryName, float recommendValue, String positiveDesc,
				String negativeDesc, String actionName);
	}
	
	public interface EventCallback {
		
		public void dataStoreUpdated(boolean clear);
	}
}
