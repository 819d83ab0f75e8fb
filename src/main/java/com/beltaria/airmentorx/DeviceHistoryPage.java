/*
 * Shows the stored history of one sensor reading as a scrollable chart, with hour, day, week and
 * month range toggles and a one-line recommendation underneath. setPageType must run first: it
 * inflates the layout, binds the views, and sets the Y scale, label formatters and colour bands
 * for the data type, then stores the host activity. onResume marks the page alive, reloads history
 * and the recommendation, and may restore the scroll position saved by onPause in the
 * ChartProvider state. History requests go through ChartProvider.getHistory, and the results come
 * back in chartDataCallback, which fills the chart. The isAlive flag and the parent checks make
 * any callback that arrives after onPause return without doing anything.
 */
package com.beltaria.airmentorx;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.data.ChartProvider;
import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.ui.BeltaRiaChart;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.ui.ScrollViewPager;
import com.beltaria.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceHistoryPage extends RelativeLayout {

    private static final String TAG = "DeviceHistoryPage";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Bound in setPageType and null before it; code that runs outside setPageType checks these for
     * null before using them.
     */
    TextView title;
    TextView unit;
    TextView recommend;
    /**
     * Bound in setPageType; onPause and chartDataCallback use it without a null check, so
     * setPageType must run before either of them.
     */
    BeltaRiaChart mAirPlanChart;

    /**
     * Supplies history data, the selected range, the saved chart state and the recommendation;
     * onResume, onPause and refreshUI all dereference it.
     */
    ChartProvider chartProvider = null;
    /**
     * PM25 is only an initial value; setPageType replaces it.
     */
    ChartProvider.DataType type = ChartProvider.DataType.PM25;
    /**
     * Maps each range to its toggle; each toggle's tag also holds the same range, so the click
     * listener can read it back.
     */
    Map<ChartProvider.DataRange, CheckedTextView> rangeControls = new HashMap<>();

    /**
     * Both colours are resolved from resources in setPageType and applied by refreshDataRangeText.
     */
    int selectedColor;
    int notSelectedColor;

    /**
     * The host activity, assigned at the very end of setPageType; until then onResume and
     * refreshHistory return at once.
     */
    GeneralActivity parent = null;
    String accessToken = null;
    /**
     * True only between onResume and onPause; refreshHistory, refreshRecommend and every provider
     * callback return early while it is false.
     */
    private boolean isAlive = false;
    /**
     * Set by onResume when the provider holds saved state; refreshUI then uses the saved
     * CurrentPosition, and the next chart callback restores position and focus and clears the
     * flag.
     */
    boolean firstDrawFromResume = false;

    /**
     * None of the constructors inflates content; the children are added by setPageType.
     */
    public DeviceHistoryPage(Context context) {
        super(context);
    }

    public DeviceHistoryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceHistoryPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceHistoryPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Picks the unit label for the current type using the same rules as setPageType, so calling it
     * after the HomeActivity unit settings change updates the label without rebuilding the page.
     */
    public void changeUnit() {

        // This default is overwritten in every branch below.
        int unitRes = R.string.aqx_condition_unit_mgm;

        if (type == ChartProvider.DataType.PM25) {
            unitRes = R.string.aqx_condition_unit_pm;
        } else if (type == ChartProvider.DataType.PM100) {
            unitRes = R.string.aqx_condition_unit_pm;
        } else if (type == ChartProvider.DataType.CO2) {
            // A true result from getSensorUnit selects the ppm label, and a false result selects
            // the mg/m³-style label; TVOC and HCHO follow the same rule.
            unitRes = HomeActivity.getSensorUnit(type)
                    ? R.string.aqx_condition_unit_ppm
                    : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.TVOC) {
            unitRes = HomeActivity.getSensorUnit(type) ?
                    R.string.aqx_condition_unit_ppm : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.HCHO) {
            unitRes = HomeActivity.getSensorUnit(type) ?
                    R.string.aqx_condition_unit_ppm : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.TEMPERATURE) {
            unitRes = R.string.aqx_condition_unit_temperature;
            // isUnitF switches the temperature label to Fahrenheit; the axis values are converted
            // separately by the formatters in setPageType.
            if (HomeActivity.isUnitF()) {
                unitRes = R.string.aqx_condition_unit_temperature_f;
            }
        } else if (type == ChartProvider.DataType.HUMIDITY) {
            unitRes = R.string.aqx_condition_unit_percentage;
        } else if (type == ChartProvider.DataType.O3) {
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.NO2) {
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.CO) {
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.SO2) {
            unitRes = R.string.aqx_condition_unit_ppb;
        } else {
            // Any type not listed here falls back to the PM unit.
            unitRes = R.string.aqx_condition_unit_pm;
        }

        // unit is null before setPageType, so calling this earlier has no effect.
        if (unit != null) {
            unit.setText(unitRes);
        }
    }

    /**
     * Builds the page for one data type and must run before any other method; it also fixes the
     * type captured by the formatter closures below.
     */
    public void setPageType(final GeneralActivity parent, ChartProvider chartProvider,
                             final ChartProvider.DataType type, String accessToken) {

        // inflate attaches the layout as children of this view, so every findViewById below
        // depends on it running first.
        inflate(getContext(), R.layout.page_history_chart, this);

        this.accessToken = accessToken;

        selectedColor = getContext().getResources().getColor(R.color.beltaria_chart_range_selected);
        notSelectedColor = getContext().getResources().getColor(R.color.beltaria_chart_range_not_selected);

        this.chartProvider = chartProvider;
        this.type = type;

        this.title = (TextView) findViewById(R.id.device_chart_title_label);
        this.unit = (TextView) findViewById(R.id.device_chart_title_unit);
        this.recommend = (TextView) findViewById(R.id.device_chart_recommend);

        rangeControls.put(ChartProvider.DataRange.HOUR, (CheckedTextView) findViewById(R.id.beltaria_chart_range_hour));
        rangeControls.put(ChartProvider.DataRange.DAY, (CheckedTextView) findViewById(R.id.beltaria_chart_range_day));
        rangeControls.put(ChartProvider.DataRange.WEEK, (CheckedTextView) findViewById(R.id.beltaria_chart_range_week));
        rangeControls.put(ChartProvider.DataRange.MONTH, (CheckedTextView) findViewById(R.id.beltaria_chart_range_month));

        Iterator<Map.Entry<ChartProvider.DataRange, CheckedTextView>> iterator =
                rangeControls.entrySet().iterator();

        // A toggle whose range is declared earlier in the DataRange enum than the provider's
        // minimum range is set to GONE; it still gets its tag and listener.
        ChartProvider.DataRange minDataRange = chartProvider.getMinDataRange();
        while (iterator.hasNext()) {
            Map.Entry<ChartProvider.DataRange, CheckedTextView> entry = iterator.next();
            CheckedTextView textView = entry.getValue();
            // The tag carries the range to mRangeClickListener.
            textView.setTag(entry.getKey());
            textView.setOnClickListener(mRangeClickListener);
            if (entry.getKey().ordinal() < minDataRange.ordinal()) {
                textView.setVisibility(View.GONE);
            }
        }

        // The recommendation stays hidden until the refreshRecommend callback supplies text.
        if (this.recommend != null) {
            this.recommend.setVisibility(View.INVISIBLE);
        }

        // These defaults remain in use for O3, NO2, CO, SO2 and any other unlisted type, because
        // those branches set only the title and the unit; colorPath stays null for them, so no
        // colour bands are added.
        double[] markYValue = {-10, 0, 10, 20, 30, 40};
        int[] scaleY = {10, 25, 50, 100, 500, 1000};
        int incremental = 50;
        Map<Integer, Integer> colorPath = null;

        int titleRes = R.string.aqx_condition_data_pm25;

        int unitRes = R.string.aqx_condition_unit_mgm;
        // Each branch sets the title, the fixed Y marks, the colour bands, the scale increment and
        // the unit; for example PM25 uses marks {0, 40.5, 150.5, 300}, increment 10 and scale
        // steps {5, 10, 50, 100, 500, 1000}.
        if (type == ChartProvider.DataType.PM25) {
            titleRes = R.string.aqx_condition_data_pm25;
            markYValue = (new double[]{
                    0, 40.5, 150.5, 300
            });
            colorPath = Utils.getPM25Standard(parent);

            scaleY = new int[]{5, 10, 50, 100, 500, 1000};
            incremental = 10;
            unitRes = R.string.aqx_condition_unit_pm;
        } else if (type == ChartProvider.DataType.PM100) {
            titleRes = R.string.aqx_condition_data_pm100;
            markYValue = (new double[]{
                    0, 155, 255, 400
            });
            colorPath = Utils.getPM100Standard(parent);

            scaleY = new int[]{5, 10, 50, 100, 500, 1000};
            incremental = 10;
            unitRes = R.string.aqx_condition_unit_pm;
        } else if (type == ChartProvider.DataType.CO2) {
            titleRes = R.string.aqx_condition_data_co2;
            markYValue = (new double[]{
                    0, 1000, 1920, 3200
            });
            colorPath = Utils.getCO2Standard(parent);
            incremental = 100;
            unitRes = HomeActivity.getSensorUnit(type)
                    ? R.string.aqx_condition_unit_ppm
                    : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.TVOC) {
            // For TVOC and HCHO the marks are in raw data units; the Y formatters divide by 1000,
            // so a mark of 1500 is labelled 1.50.
            titleRes = R.string.aqx_condition_data_voc;
            markYValue = new double[]{0, 200, 500, 1000, 1500};
            colorPath = Utils.getVOCStandard(parent);
            incremental = 200;

            unitRes = HomeActivity.getSensorUnit(type) ?
                    R.string.aqx_condition_unit_ppm : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.HCHO) {
            titleRes = R.string.aqx_condition_data_hcho;
            markYValue = new double[]{0, 200, 500, 1000, 1500};
            colorPath = Utils.getHCHOStandard(parent);
            incremental = 500;

            unitRes = HomeActivity.getSensorUnit(type) ?
                    R.string.aqx_condition_unit_ppm : R.string.aqx_condition_unit_mgm;
        } else if (type == ChartProvider.DataType.TEMPERATURE) {
            titleRes = R.string.aqx_condition_data_temperature;
            unitRes = R.string.aqx_condition_unit_temperature;
            markYValue = new double[]{-10, 0, 10, 20, 30, 40};
            colorPath = Utils.getTemperatureStandard(parent);
            incremental = 20;
            scaleY = new int[]{3, 5, 10, 20};
            if (HomeActivity.isUnitF()) {
                unitRes = R.string.aqx_condition_unit_temperature_f;
            }
        } else if (type == ChartProvider.DataType.HUMIDITY) {
            titleRes = R.string.aqx_condition_data_humidity;
            unitRes = R.string.aqx_condition_unit_percentage;
            markYValue = new double[]{0, 20, 40, 60, 80, 100};
            colorPath = Utils.getHumidityStandard(parent);
            incremental = 40;

            scaleY = new int[]{5, 10, 20};
        } else if (type == ChartProvider.DataType.O3) {
            titleRes = R.string.aqx_condition_data_o3;
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.NO2) {
            titleRes = R.string.aqx_condition_data_no2;
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.CO) {
            titleRes = R.string.aqx_condition_data_co;
            unitRes = R.string.aqx_condition_unit_ppb;
        } else if (type == ChartProvider.DataType.SO2) {
            titleRes = R.string.aqx_condition_data_so2;
            unitRes = R.string.aqx_condition_unit_ppb;
        } else {
            unitRes = R.string.aqx_condition_unit_pm;
        }

        if (this.title != null) {
            this.title.setText(titleRes);
        }
        if (this.unit != null) {
            this.unit.setText(unitRes);
        }

        mAirPlanChart = (BeltaRiaChart) findViewById(R.id.beltaria_chart);

        // The chart calls getData when it needs more data; this loads history for the given time
        // with isPadding set to the inverse of isPaddingLeft, and always returns false.
        mAirPlanChart.setContentProvider(new BeltaRiaChart.DataProvider() {
            @Override
            public boolean getData(long time, boolean isPaddingLeft) {

                refreshHistory(true, time, !isPaddingLeft);
                return false;
            }
        });

        // Passes the per-type increment and the scale steps chosen above, for example 20 and {3,
        // 5, 10, 20} for temperature.
        mAirPlanChart.setAutoScaleY(true, incremental, true, 6, scaleY);

        // Converts before formatting: Celsius to Fahrenheit first, then through
        // IOTBeltaRia.ppm2mgm for CO2, TVOC or HCHO when getSensorUnit is false. TVOC and HCHO are
        // divided by 1000 and shown with two decimals, so 1500 becomes "1.50"; every other type is
        // rounded to a whole number.
        mAirPlanChart.setLabelYFormat(new BeltaRiaChart.LabelFormatter() {
            @Override
            public String formatter(double data) {

                if (type == ChartProvider.DataType.TEMPERATURE && HomeActivity.isUnitF()) {
                    data = Utils.temperatureC2F(data);
                }

                if ((type == ChartProvider.DataType.CO2 && !HomeActivity.getSensorUnit(ChartProvider.DataType.CO2)) ||
                        (type == ChartProvider.DataType.TVOC && !HomeActivity.getSensorUnit(ChartProvider.DataType.TVOC)) ||
                        (type == ChartProvider.DataType.HCHO && !HomeActivity.getSensorUnit(ChartProvider.DataType.HCHO))) {
                    data = IOTBeltaRia.ppm2mgm(type, (float) data);
                }

                if (type == ChartProvider.DataType.TVOC) {
                    return String.format("%.2f", data / 1000);
                } else if (type == ChartProvider.DataType.HCHO) {
                    return String.format("%.2f", data / 1000);
                }

                return String.format("%.0f", data);
            }
        });
        // Applies the same conversions as the Y labels, but TVOC and HCHO get three decimals for
        // the focused value, so 1500 becomes "1.500".
        mAirPlanChart.setFocusValueFormatter(new BeltaRiaChart.LabelFormatter() {
            @Override
            public String formatter(double data) {

                if (type == ChartProvider.DataType.TEMPERATURE && HomeActivity.isUnitF()) {
                    data = Utils.temperatureC2F(data);
                }

                if ((type == ChartProvider.DataType.CO2 && !HomeActivity.getSensorUnit(ChartProvider.DataType.CO2)) ||
                        (type == ChartProvider.DataType.TVOC && !HomeActivity.getSensorUnit(ChartProvider.DataType.TVOC)) ||
                        (type == ChartProvider.DataType.HCHO && !HomeActivity.getSensorUnit(ChartProvider.DataType.HCHO))) {
                    data = IOTBeltaRia.ppm2mgm(type, (float) data);
                }

                if (type == ChartProvider.DataType.TVOC) {
                    return String.format("%.3f", data / 1000);
                } else if (type == ChartProvider.DataType.HCHO) {
                    return String.format("%.3f", data / 1000);
                }
                return String.format("%.0f", data);
            }
        });

        mAirPlanChart.setLabelYValues(markYValue);

        // Each entry of the standard's map becomes one addValueColor call; the type branches above
        // leave colorPath null for the remaining types.
        if (colorPath != null) {

            Iterator<Map.Entry<Integer, Integer>> iterator1 = colorPath.entrySet().iterator();

            while (iterator1.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator1.next();
                mAirPlanChart.addValueColor(entry.getKey(), entry.getValue());
            }
        }

        // Assigned last, so a getData request from the chart that arrives before this line is
        // dropped by the parent check in refreshHistory.
        this.parent = parent;
    }

    /**
     * Updates the toggle highlight, then loads history ending now (-1), or at the saved
     * CurrentPosition on the first draw after a resume; an unreadable value falls back to -1.
     */
    public void refreshUI() {
        refreshDataRangeText();

        int position = -1;
        if (firstDrawFromResume) {
            JSONObject chartState = chartProvider.getState();
            if (chartState != null && chartState.has("CurrentPosition")) {

                try {
                    position = chartState.getInt("CurrentPosition");
                } catch (Exception e) {
                    position = -1;
                }
            }
        }
        refreshHistory(true, position, false);
    }

    private void refreshDataRangeText() {

        // If the provider's range has no toggle, get returns null and every toggle is shown as
        // unchecked.
        CheckedTextView selectedControl = rangeControls.get(chartProvider.getHistoryRange());

        Iterator<Map.Entry<ChartProvider.DataRange, CheckedTextView>> iterator =
                rangeControls.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<ChartProvider.DataRange, CheckedTextView> entry = iterator.next();
            CheckedTextView v = entry.getValue();
            if (v == selectedControl) {
                v.setTextColor(selectedColor);
                v.setChecked(true);
            } else {
                v.setTextColor(notSelectedColor);
                v.setChecked(false);
            }
            // postInvalidate only queues a redraw, so this works from any thread.
            v.postInvalidate();
        }
    }

    /**
     * Returns early if setPageType has not run (parent is null) or if the activity is finishing or
     * not alive. isAlive is set before refreshUI because refreshHistory ignores calls while it is
     * false.
     */
    public void onResume() {
        if (this.parent == null || this.parent.isFinishing() || !this.parent.isAlive()) {
            return;
        }

        this.isAlive = true;
        JSONObject chartState = chartProvider.getState();
        if (chartState != null) {
            firstDrawFromResume = true;
        }
        refreshUI();
        refreshRecommend();

        // After each successful data store update the recommendation is recalculated; failed
        // updates leave it as it is.
        this.chartProvider.setEventCallback(new ChartProvider.EventCallback() {
            @Override
            public void dataStoreUpdated(boolean success) {
                if (success) {
                    refreshRecommend();
                }
            }
        });
    }

    /**
     * Clears isAlive first so that in-flight history and recommendation callbacks are ignored,
     * then saves focus and position for the next onResume.
     */
    public void onPause() {

        this.isAlive = false;

        JSONObject state = new JSONObject();
        try {
            state.put("CurrentFocus", mAirPlanChart.getCurrentFocusX());
            state.put("CurrentPosition", mAirPlanChart.getCurrentPosition());
        } catch (Exception e) {

        }
        // The state is stored even when a put fails, holding whatever keys were added before the
        // exception.
        chartProvider.setState(state);
    }

    /**
     * Asks the provider for history around time, given in epoch seconds; the result arrives in
     * chartDataCallback. Does nothing while paused or while the activity is not alive.
     */
    public void refreshHistory(final boolean showWaiting,
                               long time, final boolean isPadding) {

        if (!this.isAlive) {
            return;
        }

        if (this.parent == null || !this.parent.isAlive()) {
            return;
        }

        if (showWaiting) {
            this.parent.showProgressDialog(R.string.message_waiting_response);
        }

        // -1 means "up to now"
        if (time == -1) {
            // Converts milliseconds to seconds by integer division, so 1,234,567 ms becomes 1,234
            // s.
            time = Calendar.getInstance().getTimeInMillis() / 1000;
        }

        chartProvider.getHistory(getContext(), this.accessToken, this.type,
                time, isPadding, chartDataCallback);
    }

    /**
     * A click on the range that is already selected only re-applies the highlight. A new range
     * clears the chart's series before reloading from now, so data from the old range is not mixed
     * with the new one.
     */
    private View.OnClickListener mRangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == null || v.getTag() == null) {
                return;
            }
            ChartProvider.DataRange range = (ChartProvider.DataRange) v.getTag();

            if (range == chartProvider.getHistoryRange()) {
                refreshDataRangeText();
                return;
            }

            chartProvider.setHistoryRange(range);

            mAirPlanChart.clearSeries();
            refreshHistory(true, -1, false);

            refreshDataRangeText();
        }
    };

    /**
     * Exposes the chart as a touch receiver so the pager can pass touches to it.
     */
    public ScrollViewPager.TouchReceiver getChart() {

        return mAirPlanChart;
    }

    /**
     * Receives the history loaded by getHistory; firstTime and lastTime are epoch seconds that
     * bound the X labels.
     */
    ChartProvider.ChartDataCallback chartDataCallback = new ChartProvider.ChartDataCallback() {

        @Override
        public void callback(Map<String, BeltaRiaChart.AirPlanChartSeries> data,
                             long firstTime, long lastTime, boolean noMoreData, boolean sComTimeout) {

            if (!isAlive || parent == null) {
                return;
            }

            // The progress dialog is dismissed before the null check, so a failed load also ends
            // the wait.
            parent.dismissProgressDialog();

            // A null result shows an alert only when sComTimeout is set; otherwise the chart is
            // left unchanged.
            if (data == null) {
                if (sComTimeout) {
                    parent.showAlertDialog(R.string.server_notwork_unavailable, null, null);
                }
                return;
            }

            // Updates are locked while the series and labels are replaced, and unlocked just
            // before the redraw below.
            mAirPlanChart.lockUpdate(true);
            mAirPlanChart.setNoMore(noMoreData);

            // Chooses the label step and the window size by range: DAY steps back one hour with a
            // window of 24, WEEK one hour with 168, MONTH one day with 30, and HOUR or any other
            // range 15 minutes with 32.
            int step = -1;
            int field = Calendar.HOUR;

            switch (chartProvider.getHistoryRange()) {

                case DAY:
                    mAirPlanChart.setLabelXFormatter(mHourFormatter);
                    mAirPlanChart.setLabelXLabel2Formatter(mHourLabel2Formatter);
                    mAirPlanChart.setLabelFocusFormatter(m24HourFormatter);
                    mAirPlanChart.setWindowSize(24);
                    break;

                case WEEK:
                    mAirPlanChart.setLabelXFormatter(mHourFormatterWeek);
                    mAirPlanChart.setLabelXLabel2Formatter(mMonthLabel2Formatter);
                    mAirPlanChart.setLabelFocusFormatter(mDayHourLabel2Formatter);
                    mAirPlanChart.setWindowSize(24 * 7);
                    break;

                case MONTH:
                    field = Calendar.DATE;
                    mAirPlanChart.setLabelXFormatter(mMonthFormatter);
                    mAirPlanChart.setLabelXLabel2Formatter(mMonthLabel2Formatter);
                    mAirPlanChart.setLabelFocusFormatter(mHourLabel2Formatter);
                    mAirPlanChart.setWindowSize(30);
                    break;

                default:
                    step = -15;
                    mAirPlanChart.setLabelXFormatter(mHourMinuteFormatter);
                    mAirPlanChart.setLabelXLabel2Formatter(mHourLabel2Formatter);
                    mAirPlanChart.setLabelFocusFormatter(mHourMinuteFocusFormatter);
                    field = Calendar.MINUTE;
                    mAirPlanChart.setWindowSize(32);
                    break;
            }

            // Labels run from newest to oldest; for example HOUR with lastTime 3600 and firstTime
            // 0 gives 3600, 2700, 1800, 900 and 0. If lastTime is before firstTime the list is
            // empty. Calendar uses the local time zone, so stepping in hours or days follows local
            // clock changes.
            List<Long> xLabel = new ArrayList<>();
            long xLabelTime = lastTime;

            // walk back from the last sample time to the first one, one step per label
            while (xLabelTime >= firstTime) {
                xLabel.add(xLabelTime);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(xLabelTime * 1000);
                c.add(field, step);
                xLabelTime = c.getTimeInMillis() / 1000;
            }

            long[] values = new long[xLabel.size()];
            for (int i = 0, len = values.length; i < len; i++) {
                values[i] = xLabel.get(i);
            }

            Iterator<Map.Entry<String, BeltaRiaChart.AirPlanChartSeries>> iterator =
                    data.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, BeltaRiaChart.AirPlanChartSeries> entry = iterator.next();
                String key = entry.getKey();
                BeltaRiaChart.AirPlanChartSeries series = entry.getValue();
                // Each series returned by the provider is handed to the chart under its map key.
                mAirPlanChart.putSeries(key, series);
            }

            logHelper(Log.DEBUG, "setLabelXValues." + String.valueOf(System.currentTimeMillis()));
            mAirPlanChart.setLabelXValues(values);
            logHelper(Log.DEBUG, "setLabelXValues end" + String.valueOf(System.currentTimeMillis()));
            logHelper(Log.DEBUG, "lockUpdate");

            // Position and focus are read in separate try blocks, so a missing key skips only that
            // one value. The flag is cleared whatever happens, so later loads do not jump back to
            // the saved point.
            if (firstDrawFromResume) {
                JSONObject chartState = chartProvider.getState();
                if (chartState != null) {
                    try {
                        int currentPosition = chartState.getInt("CurrentPosition");
                        mAirPlanChart.setCurrentPosition(currentPosition);
                    } catch (Exception e) {

                    }

                    try {
                        int currentFocus = chartState.getInt("CurrentFocus");
                        mAirPlanChart.setCurrentFocus(currentFocus);
                    } catch (Exception e) {

                    }
                }
                firstDrawFromResume = false;
            }

            mAirPlanChart.lockUpdate(false);
            mAirPlanChart.postInvalidate();

            // Dismisses the dialog a second time through showWaiting, which again checks isAlive
            // and parent.
            this.showWaiting(false);
        }

        // Shows or hides the parent's progress dialog at the provider's request, unless the page
        // is paused or has no parent.
        @Override
        public void showWaiting(boolean show) {
            if (!isAlive || parent == null) {
                return;
            }

            if (show) {
                parent.showProgressDialog(R.string.message_waiting_response);
            } else {
                parent.dismissProgressDialog();
            }
        }
    };

    /**
     * HOUR-range X labels: only times on a whole hour get text, so 13:00 gives "13" and 13:15
     * gives "". The "kk" pattern counts hours 1 to 24, so midnight prints "24".
     */
    private BeltaRiaChart.LabelFormatter mHourMinuteFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("kk", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            if (date.getMinutes() == 0) {
                return mSimpleDateFormat.format(date);
            }

            return "";
        }
    };

    /**
     * The full hour and minute of the focused point, for example "13:15".
     */
    private BeltaRiaChart.LabelFormatter mHourMinuteFocusFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    /**
     * The minutes are printed as a fixed 00, so 13:45 shows "13:00".
     */
    private BeltaRiaChart.LabelFormatter m24HourFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:00", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    private BeltaRiaChart.LabelFormatter mDayHourLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM HH:00", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    /**
     * DAY-range X labels appear only every six hours, at 00, 06, 12 and 18; every other hour gives
     * an empty string.
     */
    private BeltaRiaChart.LabelFormatter mHourFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            if (date.getHours() % 6 == 0) {
                return mSimpleDateFormat.format(date);
            }

            return "";
        }
    };

    /**
     * WEEK-range X labels show the day of the month only at midnight, so each day gets one label.
     */
    private BeltaRiaChart.LabelFormatter mHourFormatterWeek = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            if (date.getHours() == 0) {
                return mSimpleDateFormat.format(date);
            }

            return "";
        }
    };

    /**
     * Second-line date such as "03/07"; used by the DAY and HOUR ranges and as the MONTH focus
     * label.
     */
    private BeltaRiaChart.LabelFormatter mHourLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM/dd", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    /**
     * Two-digit day of the month for any time, with no filtering.
     */
    private BeltaRiaChart.LabelFormatter mDayFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    /**
     * Year and month for any time, in the same pattern as mMonthLabel2Formatter.
     */
    private BeltaRiaChart.LabelFormatter mDayLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    /**
     * MONTH-range X labels show only days 1, 6, 11, 16, 21, 26 and 31, the days whose number
     * modulo 5 is 1.
     */
    private BeltaRiaChart.LabelFormatter mMonthFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            if (date.getDate() % 5 == 1) {
                return mSimpleDateFormat.format(date);
            }

            return "";
        }
    };

    private BeltaRiaChart.LabelFormatter mMonthLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double data) {

            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);

            Date date = new Date();
            date.setTime((long) (data * 1000));

            return mSimpleDateFormat.format(date);
        }
    };

    // 2: VERBOSE, 3: DEBUG, 4: INFO, 5: WARN, 6: ERROR
    public static void logHelper(int level, String message) {
        // Each message goes to both Logcat and SLF4J; any level other than the five cases, such as
        // Log.ASSERT, logs nothing.
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, message);
                LOG.trace(message);
                break;
            case Log.DEBUG:
                Log.d(TAG, message);
                LOG.debug(message);
                break;
            case Log.INFO:
                Log.i(TAG, message);
                LOG.info(message);
                break;
            case Log.WARN:
                Log.w(TAG, message);
                LOG.warn(message);
                break;
            case Log.ERROR:
                Log.e(TAG, message);
                LOG.error(message);
                break;
        }
    }

    public ChartProvider.DataType getDataType() {

        return this.type;
    }

    /**
     * Asks the provider for a recommendation; the callback fills the text line or hides it when
     * fmt is null. If the provider reports no support, the line is hidden at once.
     */
    public void refreshRecommend() {

        if (!this.isAlive) {
            return;
        }

        if (this.parent == null) {
            return;
        }

        boolean supportRecommend = this.chartProvider.supportRecommend(this.parent, this.type,
                new ChartProvider.RecommendCallback() {

                    @Override
                    public void callback(String fmt, float avgValue, String typeName,
                                         String result, final String recommendTopic) {

                        if (!isAlive) {
                            return;
                        }

                        if (parent == null) {
                            return;
                        }

                        if (recommend == null) {
                            return;
                        }

                        if (fmt == null) {
                            recommend.setVisibility(View.INVISIBLE);
                            return;
                        }

                        // fmt receives typeName and then result; moreStart marks where the
                        // appended "more" text begins.
                        String txt = String.format(fmt, typeName, result);
                        int moreStart = txt.length();
                        txt += getResources().getString(R.string.chart_status_more);

                        SpannableString ss = new SpannableString(txt);

                        // The average is rounded before it is captured, so 12.6 is passed to
                        // RecommendActivity as 13.
                        final int avg = Math.round(avgValue);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (parent == null) {
                                    return;
                                }
                                // Without a topic the "more" link does nothing.
                                if (recommendTopic != null) {
                                    Intent intent = new Intent(parent, RecommendActivity.class);
                                    intent.putExtra("recommendTopic", recommendTopic);
                                    intent.putExtra("avgValue", avg);
                                    // The intent is started with FLAG_ACTIVITY_NEW_TASK.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    parent.startActivity(intent);
                                }
                            }
                        };

                        // only the trailing "more" text is clickable
                        ss.setSpan(clickableSpan, moreStart, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        recommend.setVisibility(View.VISIBLE);
                        recommend.setText(ss);
                        // LinkMovementMethod is what makes the clickable span react to taps.
                        recommend.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });

        if (!supportRecommend) {
            if (this.recommend != null) {
                this.recommend.setVisibility(View.INVISIBLE);
            }
        }

    }
}
