/*
 * Draws a horizontally scrollable chart of one or more series sampled at shared X values, with a
 * legend, Y labels, a focus panel and two rows of X labels. Setters supply series, label values,
 * formatters and layout options. From these, refreshData works out the plot rectangle, one
 * AirPlanChartData column per X label and the allowed scroll range, and onDraw paints from that
 * state. Columns are laid out leftwards from the right edge by index and shifted by the pixel
 * offset mPosX, which drags, the fling VelocityAnimation and setCurrentPosition change within
 * mChartWindowSizeX. Touches arrive through onCustomizeTouchEvent: a tap schedules
 * ItemChangeRunnable on the main-thread handler to set the focused column and notify the listener,
 * and scrolling near the far end asks the DataProvider for more data until lockUpdate(false) is
 * called.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.beltaria.airmentorx.R;
import com.beltaria.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeltaRiaChart extends View implements ScrollViewPager.TouchReceiver {
    private static String TAG = "AirPlanChart";

    private Context mContext = null;
    /**
     * Paints keyed by role name. Drawing code checks containsKey before each use, so a role with
     * no paint is skipped rather than failing. setDisplayOption can change the text size of any
     * paint whose key it is given, but cannot add a paint.
     */
    private Map<String, Paint> mMapPaintting = new HashMap<String, Paint>();
    /**
     * Holds only "chart_area", the plot rectangle in view coordinates. refreshData writes it and
     * onDraw reads it.
     */
    private Map<String, Rect> mMapRect = new HashMap<String, Rect>();
    /**
     * Pixel sizes and numeric flags keyed by name. Keys with no default here, such as
     * "chart_legend_height" or "chart_grid_spacing", switch on extra layout only after
     * setDisplayOption adds them.
     */
    private Map<String, Float> mMapLayout = new HashMap<String, Float>();
    private String mTitle;
    /**
     * A HashMap, so series come out in hash order rather than insertion order. Each column gives
     * the series bar slots in that order, and the curve pass and the dot pass walk the same map,
     * so within one draw a series lands on the same slot in both.
     */
    private Map<String, AirPlanChartSeries> mSeries = new HashMap<String, AirPlanChartSeries>();
    /**
     * Value thresholds with colours, kept sorted ascending by addValueColor so onDraw can stop at
     * the first threshold a value does not exceed.
     */
    private List<AirPlanBarColor> mValueColor = new ArrayList<AirPlanBarColor>();
    /**
     * Scroll offset in pixels, added to every column's x position. At 0, column 0 sits at the
     * right edge of the plot; larger values pull higher-index columns in from the left. Every
     * change is clamped to mChartWindowSizeX.
     */
    private int mPosX = 0;
    private VelocityTracker mVelocityTracker = null;
    /**
     * Smallest and largest X among the columns the curve pass reached in the last draw. Reset to
     * null at the start of each onDraw, so getCurrentPosition reports -1 when a draw stops before
     * the columns.
     */
    private long[] displanRange = null;
    /**
     * One column is built for each entry, in array order, so index 0 is the rightmost column when
     * mPosX is 0.
     */
    private long[] mLabelXValues = null;
    private double[] mLabelYValues = null;
    /**
     * Minimum and maximum of the Y label values, used as the full value range. onDraw stops before
     * the data whenever max minus min is not positive.
     */
    private double[] mYRange = new double[2];
    /**
     * Bound to the main looper, so fling frames and delayed tap selections run on the UI thread
     * that owns this view's state.
     */
    private Handler mHandler = null;

    private LabelFormatter mLabelFocusFormatter = null;
    private LabelFormatter mLabelFocusValueFormatter = null;
    private LabelFormatter mLabelXFormatter = null;
    private LabelFormatter mLabelXLabel2Formatter = null;
    private LabelFormatter mLabelYFormatter = null;
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * The first onDraw only runs refreshData, because the view size is known by then; the
     * postInvalidate inside refreshData brings the real draw.
     */
    private boolean bFirstDraw = true;

    /**
     * Number of columns that share the plot width. A value of 0 stops onDraw before any data is
     * drawn.
     */
    private int mWindowSizeX = 24;
    /**
     * Allowed range of mPosX as {min, max}. refreshData sets the minimum to 0 and the maximum to
     * the pixel width of the columns that do not fit.
     */
    private int[] mChartWindowSizeX = new int[]{0, 0};
    private List<AirPlanChartData> mAirPlanChartData = new ArrayList<AirPlanChartData>();

    /**
     * The highlighted column. refreshData builds new column objects, so onDraw swaps this
     * reference for the new column with the same X to keep identity checks working.
     */
    private AirPlanChartData mCurrectFocusData = null;
    /**
     * Set only by setSelectedDatetime and returned by getSelectItem.
     */
    private AirPlanChartData mCurrectSelectedData = null;
    /**
     * While true, onDraw returns before drawing anything. lockUpdate(false) clears it and rebuilds
     * the columns.
     */
    private boolean mLockUpdate = false;
    private VelocityAnimation mVelocityAnimation = new VelocityAnimation();
    /**
     * Set when a load-more request is sent and cleared only by lockUpdate(false), so at most one
     * request is outstanding.
     */
    private boolean mLoadMoreData = false;
    /**
     * When true, scrolling near the end sends no further load-more requests. clearSeries resets
     * it.
     */
    private boolean mNoMore = false;
    private DataProvider mContentProvider = null;
    /**
     * Distance in pixels from the largest scroll offset at which a drag asks the DataProvider for
     * more data.
     */
    private static int LOAD_MORE_THREADSHOLD = 50;
    private boolean mFocusable = true;

    private FocusCustomizeDraw mFocusCustomizeDraw = null;
    private boolean mEventHovered = false;
    /**
     * Delay in milliseconds before a tapped column becomes the focus. A move of more than 10
     * pixels within this time cancels it.
     */
    private static int ITEM_SELECT_TIMEOUT = 100;
    private boolean mAutoFocus = true;

    /**
     * When true, onDraw fits the Y range to the values of the columns on screen instead of using
     * the full label range.
     */
    private boolean autoScale = false;
    /**
     * Smallest Y span autoScale may show. Narrower visible data is widened to this span around its
     * midpoint.
     */
    private double minYRange = 50;

    /**
     * X of the last handled move event; the next drag step scrolls by the difference from it.
     */
    private float mPreviousMotionEventX = 0;
    private Runnable mItemChangeRunnable = null;
    private float mPressMotionEventX = 0;
    private float mPressMotionEventY = 0;

    /**
     * Sets up default paints and pixel layout values, then lays out. At construction the view has
     * no size, so the plot area computed here is empty and onDraw returns early until
     * onSizeChanged or the first draw recomputes it.
     */
    public BeltaRiaChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Uses the context's main looper rather than the current thread's, so the handler works
        // even if the view is built off the UI thread.
        mHandler = new Handler(mContext.getMainLooper());
        Paint p;

        //chart background
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_panel));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_background", p);

        //chart based line
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_based_line));
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_based_line", p);

        //chart label y
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(Utils.convertDpToPixel(10,mContext));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_label_y", p);

        //chart label x
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_label_x", p);

        //chart label x level 2
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x_level2));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_label_x_level2", p);

        //chart legend
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(Utils.convertDpToPixel(16, mContext));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_legend_title", p);

        //chart legend
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(mContext.getResources().getDimension(R.dimen.chart_legend_text));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_legend_text", p);

        //chart focus
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_focus));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_item_focus", p);

        //chart focus
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_focus_highlight));
        p.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_focus_highlight", p);

        //chart focus text
        p = new Paint();
        p.setAntiAlias(true);
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        p.setTextSize(Utils.convertDpToPixel(12, mContext));
        mMapPaintting.put("chart_item_focus_text", p);

        //chart series
        p = new Paint();
        p.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_series", p);

        //chart legend marker
        p = new Paint();
        p.setAntiAlias(true);
        mMapPaintting.put("chart_legend_marker", p);

        //chart value bar
        p = new Paint();
        p.setAntiAlias(true);
        mMapPaintting.put("chart_value_bar", p);

        //chart curve
        p = new Paint();
        p.setColor(context.getResources().getColor(R.color.beltaria_chart_curve));
        p.setDither(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(context.getResources().getDimension(R.dimen.chart_curve_size));
        // Rounds the joins of the curve path with a 10 pixel radius, so lines between column
        // points bend smoothly.
        p.setPathEffect(new CornerPathEffect(10));
        p.setAntiAlias(true);
        mMapPaintting.put("chart_curve", p);


        //layout options
        mMapLayout.put("chart_title_width_margin", Utils.convertDpToPixel(16, mContext));
        // Every layout value is stored in pixels, converted once here through
        // Utils.convertDpToPixel for the device density.
        mMapLayout.put("chart_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("chart_margin_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_margin_top", Utils.convertDpToPixel(42, mContext));
        mMapLayout.put("chart_margin_bottom", Utils.convertDpToPixel(16, mContext));

        mMapLayout.put("focus_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("focus_margin_right", Utils.convertDpToPixel(8, mContext));
        // A negative top margin lifts the focus panel slightly above the top of the view content
        // area.
        mMapLayout.put("focus_margin_top", Utils.convertDpToPixel(-4, mContext));
        mMapLayout.put("focus_height", Utils.convertDpToPixel(44, mContext));
        mMapLayout.put("focus_padding_left", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_name", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("focus_padding_series", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_right", Utils.convertDpToPixel(8, mContext));

        mMapLayout.put("chart_inner_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_font_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_data_spacing", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_column_spacing", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_legend_marker", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_value_bar", Utils.convertDpToPixel(2, mContext));
        mMapLayout.put("chart_bar_max_width", mContext.getResources().getDimension(R.dimen.chart_bar_max_width));
        mMapLayout.put("chart_event_icon_size", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("chart_event_icon_margin_bottom", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_event_more_icon_size", Utils.convertDpToPixel(6, mContext));

        mMapLayout.put("chart_focus_event_bg_size", Utils.convertDpToPixel(0, mContext));
        mMapLayout.put("chart_focus_event_icon_size", Utils.convertDpToPixel(13, mContext));
        mMapLayout.put("chart_focus_event_more_icon_size", Utils.convertDpToPixel(6, mContext));
        // Used as a flag: any value above 0 shows the series values and timestamp in the built-in
        // focus panel and the pointer from the focused column. setDisplayOption can set it to 0 to
        // turn these off.
        mMapLayout.put("enable_focus_formation", 1.0F);

        // Lowest drawn point sits at least this far above the plot bottom, so small values stay
        // visible. The value dots use three times this as their radius.
        mMapLayout.put("value_minimum_height", Utils.convertDpToPixel(1, mContext));

        // Runs layout once so the maps and column list are consistent even before the view has a
        // size.
        refreshData();
    }

    public void setFocusValueFormatter(LabelFormatter formatter)
    {
        mLabelFocusValueFormatter = formatter;
    }

    public void setFocusCustomizeDraw(FocusCustomizeDraw draw)
    {
        mFocusCustomizeDraw = draw;
    }

    /**
     * Each entry is stored as a layout value. If the same key also names a paint, the value
     * becomes that paint's text size too; for example "chart_label_x" resizes the X labels.
     * refreshData then reruns the layout, since margins and label sizes change the plot area.
     */
    public void setDisplayOption(Map<String, Float> opts)
    {
        for(Map.Entry<String, Float> entry: opts.entrySet())
        {
            mMapLayout.put(entry.getKey(), entry.getValue());
            if(mMapPaintting.containsKey(entry.getKey()))
            {
                mMapPaintting.get(entry.getKey()).setTextSize(entry.getValue());
            }
        }
        refreshData();
    }

    /**
     * The array is stored as given, not copied, and drives the column list on the next
     * refreshData.
     */
    public void setLabelXValues(long[] values)
    {
        mLabelXValues = values;
        refreshData();
    }

    /**
     * New values go after the existing ones, so their columns get higher indices and appear
     * further left. For example, appending {10} to {30, 20} gives {30, 20, 10}. A null current
     * array simply takes the new one.
     */
    public void appendLabelXValues(long[] values)
    {
        if(mLabelXValues == null)
        {
            mLabelXValues = values;
            refreshData();
            return;
        }

        long[] newValues = new long[mLabelXValues.length + values.length];
        for(int i=0; i<mLabelXValues.length; i++)
        {
            newValues[i] = mLabelXValues[i];
        }

        for(int i=0; i<values.length; i++)
        {
            newValues[mLabelXValues.length + i] = values[i];
        }

        mLabelXValues = newValues;
        refreshData();
    }

    /**
     * The array must be non-null. The scan keeps its smallest and largest entries as the full Y
     * range; for example {0, 50, 100} gives mYRange {0, 100}, and onDraw maps 0 to the plot bottom
     * and 100 to the top.
     */
    public void setLabelYValues(double[] values)
    {
        mLabelYValues = values;

        mYRange[0] = Double.MAX_VALUE;
        mYRange[1] = Double.MIN_VALUE;
        int count = mLabelYValues.length;
        for(int i=0; i<count; i++)
        {
            if(values[i] < mYRange[0])
            {
                mYRange[0] = values[i];
            }

            if(values[i] > mYRange[1])
            {
                mYRange[1] = values[i];
            }
        }
        refreshData();
    }

    /**
     * Unlike setLabelXFormatter, which only stores the formatter for the next draw, this also
     * reruns the layout.
     */
    public void setLabelXFormat(LabelFormatter formatter)
    {
        setLabelXFormatter(formatter);
        refreshData();
    }

    public void setLabelYFormat(LabelFormatter formatter)
    {
        mLabelYFormatter = formatter;
        refreshData();
    }

    /**
     * Also clears the X labels and focus, so the rebuilt column list is empty, the scroll range
     * collapses to 0 and mPosX is clamped back to 0. Load-more requests are allowed again.
     */
    public void clearSeries()
    {
        mNoMore = false;
        mCurrectFocusData = null;
        mSeries.clear();
        mLabelXValues = null;
        refreshData();
    }

    /**
     * A series stored under an existing key replaces the old one. Columns are rebuilt so the new
     * values appear.
     */
    public void putSeries(String key, AirPlanChartSeries series)
    {
        mSeries.put(key, series);
        refreshData();
    }

    public AirPlanChartSeries getSeries(String key)
    {
        return mSeries.get(key);
    }

    /**
     * Fling scrolling driven by repeated handler posts. The first run only records the start time.
     * Each later run moves mPosX by the distance covered since the previous frame under constant
     * deceleration, then lowers the speed by the same deceleration. It stops when the speed
     * changes sign or the position no longer changes. For example, 3000 px/s over a 0.03 s frame
     * gives 90 minus 6.75, halved, so about 41 pixels, and the speed drops to 2550.
     */
    public class VelocityAnimation implements Runnable
    {
        private static final String TAG = "VelocityAnimation";
        /**
         * Delay in milliseconds between fling frames. The real elapsed time is measured each
         * frame, so a late frame still moves the right distance.
         */
        private static final long INTERVAL = 30;
        /**
         * Deceleration in pixels per second squared, applied against the direction of the
         * velocity.
         */
        private static final float ACC_FRICTION = 15000;
        /**
         * Halves each frame's computed distance, so a fling travels half as far as the raw motion
         * formula gives.
         */
        private static final float OFFSET_SCALE = 0.5f;

        private float mVelocity;
        private Date mDatetime;

        /**
         * Clearing the start time makes the next run a start frame that records the time without
         * moving.
         */
        public void setVelocity(float value)
        {
            mVelocity = value;
            mDatetime = null;
        }

        @Override
        public void run() {

            // A start frame only stamps the time and schedules the first moving frame.
            if(mDatetime == null)
            {
                mDatetime = new Date();
                mHandler.postDelayed(mVelocityAnimation, INTERVAL);
                return;
            }

            Date now = new Date();
            // Seconds since the last frame.
            float tick = (now.getTime() - mDatetime.getTime()) * 0.001f;
            // Distance under constant deceleration: velocity times time, less half the
            // deceleration times time squared, with the sign chosen to slow the motion down.
            float offset = mVelocity * tick;
            if(mVelocity > 0)
            {
                offset = offset - ACC_FRICTION * 0.5f * tick * tick;
            }
            else
            {
                offset = offset + ACC_FRICTION * 0.5f * tick * tick;
            }
            Log.i(TAG, String.format("velocity:%.0f, tick:%.2f,  offset:%.0f", mVelocity, tick, offset));
            // After scaling, the distance is truncated to whole pixels below, so a frame under one
            // pixel leaves the position unchanged and ends the fling.
            offset = offset * OFFSET_SCALE;
            Log.i(TAG, String.format("offset:%.0f", offset));
            float originalPosX = mPosX;
            // Subtracting offset times -1 adds offset, so a positive velocity (finger moving
            // right) raises mPosX and moves the columns right, the same way a drag does.
            mPosX = (int)(mPosX - offset * -1.0f);
            if(mPosX < mChartWindowSizeX[0])
            {
                mPosX = mChartWindowSizeX[0];
            }
            if(mPosX > mChartWindowSizeX[1])
            {
                mPosX = mChartWindowSizeX[1];
            }
            Log.i(TAG, String.format("originalPosX:%.0f,  mPosX:%d", originalPosX, mPosX));
            // An unchanged position, from the clamp at either end or from a sub-pixel step, ends
            // the animation without scheduling another frame.
            if(originalPosX != mPosX)
            {
                postInvalidate();
            }
            else
            {
                return;
            }
            // Lowers the speed by deceleration times elapsed time. Once it would reach or cross
            // zero the fling ends rather than reversing.
            if(mVelocity > 0)
            {
                mVelocity = mVelocity - ACC_FRICTION * tick;
                if(mVelocity <= 0)
                {
                    return;
                }
            }
            else
            {
                mVelocity = mVelocity + ACC_FRICTION * tick;
                if(mVelocity >= 0)
                {
                    return;
                }
            }

            // The next frame measures its time from now.
            mDatetime = now;
            mHandler.postDelayed(mVelocityAnimation, INTERVAL);

        }
    }

    /**
     * One value threshold: values above value are painted in color, and in the left-edge strip
     * color fills from this threshold up to the next one.
     */
    protected class AirPlanBarColor
    {
        protected float value = 0;
        protected int color = 0;

        public AirPlanBarColor(float value, int color) {
            this.value = value;
            this.color = color;
        }
    }

    /**
     * One chart column. valueY holds a value only for series that have a sample at this X or were
     * filled from a later label. rectObject is the column's rectangle in view coordinates from the
     * last draw, and null when the column was off screen.
     */
    public static class AirPlanChartData
    {
        protected long valueX = 0;
        protected Map<String, Double> valueY = new HashMap<String, Double>();
        protected RectF rectObject = null;

        public long getX() {
            return valueX;
        }

        public Map<String, Double> getYValues() {
            return valueY;
        }
    }

    /**
     * One data series. Samples are keyed by X, name is shown in the legend and focus panel, and
     * color paints the legend marker and the dots unless a value threshold colour applies.
     */
    public static class AirPlanChartSeries
    {
        protected LongSparseArray<Double> data = new LongSparseArray<Double>();
        protected String name = "";
        protected int color = Color.BLACK;
        protected boolean fillPreviousData = false;

        public void add(Long timestamp, Double value)
        {
            // A second sample at the same X replaces the first.
            data.put(timestamp, value);
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setColor(int color)
        {
            this.color = color;
        }

        public boolean getFillPreviousData()
        {
            return fillPreviousData;
        }

        public void setFillPreviousData(boolean enable)
        {
            fillPreviousData = enable;
        }

        /**
         * Returns the live array, so changes made through it show up at the next refreshData.
         */
        public LongSparseArray<Double> getData()
        {
            return data;
        }
    }

    /**
     * Deferred tap selection. The touch handler posts it after ITEM_SELECT_TIMEOUT and removes it
     * if the finger moves more than 10 pixels. When it runs it clears the pending reference, then,
     * unless setFocusable(false) was called, makes its column the focus, notifies the click
     * listener with the view it was given and asks for a redraw.
     */
    class ItemChangeRunnable implements Runnable
    {
        AirPlanChartData mAirPlanChartData = null;
        View mParent = null;

        ItemChangeRunnable(View parent, AirPlanChartData data)
        {
            mAirPlanChartData = data;
            mParent = parent;
        }

        @Override
        public void run() {
            mItemChangeRunnable = null;
            if(!mFocusable)
            {
                return;
            }
            mCurrectFocusData = mAirPlanChartData;

            if(mOnItemClickListener != null)
            {
                mOnItemClickListener.onItemClick(mParent, mCurrectFocusData);
            }

            postInvalidate();
        }
    }

    /**
     * Lays out again only when the size differs from the last one recorded, because refreshData
     * rebuilds every column.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(w != prevWidth || h != prevHeight)
        {
            prevWidth = w;
            prevHeight = h;


            refreshData();
            Log.d(TAG, "onSizeChanged:" + String.valueOf(prevWidth) + "," + String.valueOf(prevHeight));
        }
    }

    /**
     * Starting at -1 makes the first real size always count as a change.
     */
    int prevWidth = -1;
    int prevHeight = -1;
    /**
     * Layout pass. It shrinks the view rectangle by the margins, the legend band, the widest Y
     * label and the two X label rows, then insets it on all sides. It rebuilds one column per X
     * label from the series, works out the scroll range and clamps mPosX into it. Because the
     * column objects are new, rectObject is null until the next draw.
     */
    public void refreshData()
    {
        int clientWidth = this.getWidth();
        int clientHeight = this.getHeight();
        Rect chartArea = new Rect(0,0,clientWidth, clientHeight);

        //set chart margin
        if(mMapLayout.containsKey("chart_margin_left"))
        {
            float marginLeft = mMapLayout.get("chart_margin_left");
            // Compound assignment onto an int field truncates the float margin; for example 10.5
            // pixels adds 10.
            chartArea.left += marginLeft;
        }

        if(mMapLayout.containsKey("chart_margin_right"))
        {
            float marginRight = mMapLayout.get("chart_margin_right");
            chartArea.right -= marginRight;
        }

        if(mMapLayout.containsKey("chart_margin_top"))
        {
            float marginTop = mMapLayout.get("chart_margin_top");
            chartArea.top += marginTop;
        }

        // Only present after setDisplayOption supplies it. It reserves a band at the top of the
        // view for the title and legend.
        if(mMapLayout.containsKey( "chart_legend_height"))
        {
            chartArea.top = (int)(chartArea.top + mMapLayout.get("chart_legend_height"));
        }

        if(mMapLayout.containsKey("chart_margin_bottom"))
        {
            float marginBottom = mMapLayout.get("chart_margin_bottom");
            chartArea.bottom -= marginBottom;
        }

        //calculate label y max width
        if(mLabelYValues != null && mMapPaintting.containsKey("chart_label_y"))
        {
            // Measures every Y label with the same formatting onDraw uses, so the plot starts to
            // the right of the widest label.
            float maxWidth = 0;
            int length = mLabelYValues.length;
            Paint labelPaint = mMapPaintting.get("chart_label_y");
            for(int i=0; i<length; i++)
            {
                String label;
                if(mLabelYFormatter != null) {
                    label = mLabelYFormatter.formatter(mLabelYValues[i]);
                }
                else
                {
                    label = String.format("%.0f", mLabelYValues[i]);
                }
                float width = labelPaint.measureText(label);
                if(width > maxWidth)
                {
                    maxWidth = width;
                }
            }
            chartArea.left += maxWidth;
        }

        //label1 height
        Rect labelBounds = new Rect();
        // Row height comes from the bounds of a fixed sample string rather than the real labels,
        // so the reserved space does not change as labels change.
        if(mMapPaintting.containsKey("chart_label_x"))
        {
            mMapPaintting.get("chart_label_x").getTextBounds("1QAZWSX", 0, 7, labelBounds);
            chartArea.bottom -= labelBounds.height();
            if(mMapLayout.containsKey("chart_font_margin"))
            {
                chartArea.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        if(mMapPaintting.containsKey("chart_label_x_level2"))
        {
            mMapPaintting.get("chart_label_x_level2").getTextBounds("1QAZWSX", 0, 7, labelBounds);
            chartArea.bottom -= labelBounds.height();
            if(mMapLayout.containsKey("chart_font_margin"))
            {
                chartArea.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        // Shrinks all four sides by the same rounded amount, leaving a gap between the plot and
        // its labels.
        if(mMapLayout.containsKey("chart_inner_margin"))
        {
            float margin = mMapLayout.get("chart_inner_margin");
            chartArea.inset(Math.round(margin), Math.round(margin));
        }

        mMapRect.put("chart_area", chartArea);

        // Columns are rebuilt from scratch on every layout, so any rectObject from the last draw
        // is dropped.
        mAirPlanChartData.clear();
        if(mLabelXValues != null)
        {
            int length = mLabelXValues.length;
            for (int i=0; i<length; i++) {
                AirPlanChartData data = new AirPlanChartData();
                data.valueX = mLabelXValues[i];
                for(Map.Entry<String, AirPlanChartSeries> series: mSeries.entrySet())
                {
                    LongSparseArray<Double> array = series.getValue().data;
                    boolean fillPrevious = series.getValue().getFillPreviousData();
                    try {
                        // Double.MIN_VALUE is the default for an X with no sample, and only values
                        // greater than it are stored. A stored value of zero or below is handled
                        // the same way as a gap.
                        Double value = array.get(data.valueX, Double.MIN_VALUE);
                        if (value > Double.MIN_VALUE) {
                            data.valueY.put(series.getKey(), value);
                        } else {
                            // When filling forward is enabled, a gap is filled only if some later
                            // label has a sample, and it takes the value of the nearest one.
                            if (fillPrevious) {
                                // With labels {t0, t1, t2} and a sample only at t2, columns t0 and
                                // t1 both take t2's value, while a gap with no later sample stays
                                // empty.
                                for (int j = i + 1; j < length; j++) {
                                    double newValue = array.get(mLabelXValues[j], Double.MIN_VALUE);
                                    if (newValue > Double.MIN_VALUE) {
                                        data.valueY.put(series.getKey(), newValue);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }

                mAirPlanChartData.add(data);
            }
        }

        // The scroll range is the width of the columns that do not fit. With a 490 pixel plot, a
        // window of 24 and 30 columns, integer division gives 20 pixels per column and a maximum
        // offset of 6 times 20, which is 120.
        mChartWindowSizeX[0] = 0;
        mChartWindowSizeX[1] = 0;
        if(mAirPlanChartData.size() > 0)
        {
            int windowSize = mWindowSizeX;
            if(windowSize > mAirPlanChartData.size())
            {
                windowSize = mAirPlanChartData.size();
            }
            // chartArea.width() / windowSize is integer division, so the column width is truncated
            // before becoming a float; 490 / 24 gives 20, not 20.4.
            float window = chartArea.width() / windowSize;
            mChartWindowSizeX[1] = (int)((mAirPlanChartData.size()-windowSize) * window);
        }

        // Clamping after each rebuild keeps the view filled; for example, when the column list
        // shrinks, an offset beyond the new maximum moves back to it.
        if(mPosX < mChartWindowSizeX[0])
        {
            mPosX = mChartWindowSizeX[0];
        }
        if(mPosX > mChartWindowSizeX[1])
        {
            mPosX = mChartWindowSizeX[1];
        }
        postInvalidate();
    }

    /**
     * X value asked for by setCurrentPosition, applied and reset on the next draw; -1 means no
     * request is pending.
     */
    int assignDisplanRange = -1;
    boolean autoYLabel = false;
    int minYLabelSize = -1;
    int[] yValueScaleRange = null;

    /**
     * Draws in this order: legend, base line, optional grid, value colour strip, Y labels, focus
     * panel, and then, clipped to the plot's width, the curves, column highlights, value dots and
     * X labels. Any missing piece of state, such as a Y range, columns or the plot area, ends the
     * draw at that point.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared first, so a draw that returns early leaves getCurrentPosition reporting -1.
        displanRange = null;
        int clientHeight = this.getHeight();
        int clientWidth = this.getWidth();

        if(bFirstDraw)
        {
            refreshData();
            bFirstDraw = false;
            return;
        }

        if(mLockUpdate)
        {
            return;
        }

        // With no focus yet, column 0, the rightmost, is focused so the focus panel has something
        // to show.
        if(mAutoFocus)
        {
            if(mCurrectFocusData == null && mAirPlanChartData.size() > 0)
            {
                mCurrectFocusData = mAirPlanChartData.get(0);
            }
        }

        //legend
        if(mMapLayout.containsKey("chart_legend_height"))
        {
            // The legend is drawn only when a positive "chart_legend_height" band exists. The
            // title sits at the left, centred vertically in the band, and the series entries are
            // aligned to the right edge.
            if(mMapPaintting.containsKey("chart_legend_text"))
            {
                float legendHeight = mMapLayout.get("chart_legend_height");
                if(legendHeight > 0) {
                    float legendStartX = 0;
                    float legendStartY = legendHeight;

                    if (mMapLayout.containsKey("chart_title_width_margin")) {
                        legendStartX += mMapLayout.get("chart_title_width_margin");
                    }

                    if (mTitle != null) {
                        Paint p = mMapPaintting.get("chart_legend_title");
                        Rect bounds = new Rect();
                        p.getTextBounds(mTitle, 0, mTitle.length(), bounds);
                        // Vertically centres the title's baseline. With a 40 pixel band and text
                        // 16 pixels tall, the baseline is 16 + 12, which is 28.
                        legendStartY = bounds.height() + (mMapLayout.get("chart_legend_height") - bounds.height()) / 2;
                        canvas.drawText(mTitle, legendStartX, legendStartY, p);
                        // The space kept for the title is twice the text size, not the measured
                        // title width.
                        legendStartX += p.getTextSize() * 2;
                    }

                    float legendSize = 0;
                    if(mMapLayout.containsKey("chart_legend_marker"))
                        legendSize = mMapLayout.get("chart_legend_marker");
                    Paint pLegendText = mMapPaintting.get("chart_legend_text");
                    Paint pLegendMarker = mMapPaintting.get("chart_legend_marker");

                    // The width left after the title is shared equally by the series. Each name is
                    // shortened with an ellipsis to its share minus the marker's two marker
                    // widths, so long names cannot push the legend past the edge.
                    float seriesSpace = clientWidth - legendStartX;
                    float legendX = clientWidth;
                    if (mMapLayout.containsKey("chart_title_width_margin")) {
                        legendX -= mMapLayout.get("chart_title_width_margin");
                        seriesSpace -= mMapLayout.get("chart_title_width_margin");
                    }
                    seriesSpace = seriesSpace / mSeries.size();
                    float maxNameLength = seriesSpace - 2 * legendSize;

                    // legend entries are right aligned: step back by the width of every entry
                    for (java.util.Map.Entry<String, AirPlanChartSeries> entry : mSeries.entrySet()) {
                        // First pass: steps left from the right margin by the width of each
                        // shortened name and its marker to find where the right-aligned row
                        // starts.
                        if (entry.getValue().name != null) {
                            //name
                            String name = entry.getValue().name;
                            TextPaint tp = new TextPaint(pLegendText);
                            String displayedName = TextUtils.ellipsize(name, tp, maxNameLength, TextUtils.TruncateAt.END).toString();
                            Rect textbounds = new Rect();
                            pLegendText.getTextBounds(displayedName, 0, displayedName.length(), textbounds);
                            legendX -= textbounds.width();
                            if (legendSize > 0) {
                                legendX -= legendSize * 2;
                            }
                        }
                    }

                    // Second pass draws left to right from that start. It shortens names the same
                    // way as the first pass, so the widths match and the row ends at the right
                    // margin.
                    for (java.util.Map.Entry<String, AirPlanChartSeries> entry : mSeries.entrySet()) {
                        AirPlanChartSeries series = entry.getValue();
                        if (series.name != null) {
                            if (legendSize > 0) {
                                pLegendMarker.setColor(series.color);
                                // The marker is a circle of diameter legendSize, centred in its
                                // slot of twice that width and centred vertically in the band.
                                canvas.drawCircle(legendX + legendSize, legendHeight / 2, legendSize * 0.5f, pLegendMarker);
                                legendX += legendSize * 2;
                            }

                            String displayedName = TextUtils.ellipsize(series.name, new TextPaint( pLegendText), maxNameLength, TextUtils.TruncateAt.END).toString();
                            Rect textbounds = new Rect();
                            pLegendText.getTextBounds(displayedName, 0, displayedName.length(), textbounds);
                            canvas.drawText(displayedName, legendX, (legendHeight - textbounds.height()) / 2 + textbounds.height(), pLegendText);
                            legendX += textbounds.width();
                        }
                    }
                }
            }
        }

        // The area is missing or empty before the view has a size, or when the margins and labels
        // leave no room.
        Rect chartArea = mMapRect.get("chart_area");
        if(chartArea == null || chartArea.isEmpty())
        {
            return;
        }

        //chart based line
        if(mMapPaintting.containsKey("beltaria_chart_based_line"))
        {
            Paint p = mMapPaintting.get("beltaria_chart_based_line");
            canvas.drawLine(chartArea.left, chartArea.bottom, chartArea.right, chartArea.bottom, p);
        }

        //draw grid line
        if(mMapPaintting.containsKey("beltaria_chart_grid_line"))
        {
            // The constructor creates no paint under this key, so the grid is drawn only once one
            // is added. The line spacing is "chart_grid_spacing" in value units, or half the gap
            // between the first two Y labels when there are at least three labels.
            Paint p = mMapPaintting.get("beltaria_chart_grid_line");
            canvas.drawRect(chartArea, p);
            if(mYRange[1] - mYRange[0] > 0)
            {
                float gridStepHeight = 0;
                if(mMapLayout.containsKey("chart_grid_spacing") && mMapLayout.get("chart_grid_spacing") > 0)
                {
                    gridStepHeight = mMapLayout.get("chart_grid_spacing");
                }
                else if(mLabelYValues != null && mLabelYValues.length > 2)
                {
                    gridStepHeight = (float)((mLabelYValues[1] - mLabelYValues[0]) / 2);
                }
                if(gridStepHeight > 0)
                {
                    // Converts the step from value units to pixels. For labels {0, 50, 100} on a
                    // 200 pixel plot, the 25-unit step becomes 50 pixels. The same pixel step is
                    // used for the vertical lines.
                    gridStepHeight = gridStepHeight * (float)(chartArea.height() / (mYRange[1] - mYRange[0]));

                    float y = chartArea.bottom - gridStepHeight;
                    while(y > chartArea.top)
                    {
                        canvas.drawLine(chartArea.left, y, chartArea.right, y, p);
                        y = y - gridStepHeight;
                    }

                    float x = chartArea.left+ gridStepHeight;
                    while(x < chartArea.right)
                    {
                        canvas.drawLine(x,chartArea.top,x,chartArea.bottom,p);
                        x = x + gridStepHeight;
                    }
                }
            }
        }

        // Without a positive Y span no value can be placed, so nothing from here on is drawn.
        if(mYRange[1] - mYRange[0] <= 0)
        {
            return;
        }

        if(mAirPlanChartData.size() == 0 || mWindowSizeX == 0)
        {
            return;
        }

        // Fewer columns than the window size share the full width, so a short series is not
        // squeezed to the right.
        int windowSize = mWindowSizeX;
        if(windowSize > mAirPlanChartData.size())
        {
            windowSize = mAirPlanChartData.size();
        }
        float window = chartArea.width() / windowSize;

        // Worked example: with the plot from 40 to 520, 20 pixel columns and a match at index 30,
        // the offset becomes 40 + 620 - 520, which is 140. The clamp below then limits it to the
        // scroll range.
        if(assignDisplanRange != -1)
        {
            int size = mAirPlanChartData.size();
            for(int i=0; i<size; i++)
            {
                AirPlanChartData data = mAirPlanChartData.get(i);
                if(data.getX() == assignDisplanRange)
                {
                    // Scrolls so the column whose X equals the requested value sits at the left
                    // edge of the plot, where getCurrentPosition reads it. This runs once and the
                    // request is then cleared.
                    mPosX = chartArea.left + Math.round((i+1)*window - chartArea.right);
                    break;
                }
            }
            // Cleared even when no column matched, so an unknown X is dropped rather than retried.
            assignDisplanRange = -1;
            // Kept inside the scroll range, so one of the newest columns leaves no blank space.
            if(mPosX < mChartWindowSizeX[0])
            {
                mPosX = mChartWindowSizeX[0];
            }
            if(mPosX > mChartWindowSizeX[1])
            {
                mPosX = mChartWindowSizeX[1];
            }
        }

        // Y range used for this draw: either the full label range or, with autoScale, the range of
        // the values now on screen.
        double[] displayRangeY = null;
        if(autoScale)
        {
            displayRangeY = new double[]{Double.MAX_VALUE, Double.MIN_VALUE};

            int size = mAirPlanChartData.size();
            for (int i = 0; i < size; i++) {
                AirPlanChartData data = mAirPlanChartData.get(i);
                // Column i's left edge: index 0 ends at the plot's right edge and each higher
                // index sits one column further left, all shifted by mPosX. Columns wholly outside
                // the plot are skipped.
                float left = chartArea.right - (i + 1) * window + mPosX;
                if (left + window < chartArea.left) {
                    continue;
                }
                if (left > chartArea.right) {
                    continue;
                }
                if (data.valueY.size() > 0) {

                    for (Map.Entry<String, AirPlanChartSeries> series : mSeries.entrySet()) {
                        String seriesName = series.getKey();
                        if (data.valueY.containsKey(seriesName)) {
                            double value = data.valueY.get(series.getKey());
                            if(value > Double.MIN_VALUE)
                            {
                                displayRangeY[0] = Math.min(displayRangeY[0], value);
                                displayRangeY[1] = Math.max(displayRangeY[1], value);
                            }
                        }
                    }
                }
            }

            // No visible value leaves the minimum above the maximum, so the full label range is
            // used instead.
            if(displayRangeY[1] < displayRangeY[0])
            {
                displayRangeY = null;
            }
            else
            {
                // A span narrower than minYRange is widened around its midpoint and kept within
                // the label range. For values 60 to 80 with minYRange 50, the midpoint 70 gives 45
                // to 95, which fits in 0 to 100.
                double rangeY = displayRangeY[1] - displayRangeY[0];
                if(rangeY < minYRange)
                {
                    double meanValue = (displayRangeY[1] + displayRangeY[0])/ 2;
                    displayRangeY[0] = meanValue - minYRange / 2;
                    displayRangeY[1] = meanValue + minYRange / 2;

                    //Restrict to the full value range
                    displayRangeY[0] = Math.max(displayRangeY[0], mYRange[0]);
                    displayRangeY[1] = Math.min(displayRangeY[1], mYRange[1]);
                }
            }

            if(displayRangeY != null)
            {
                // Adds a tenth of the span at each end so points do not touch the plot edges; 45
                // to 95 becomes 40 to 100.
                double scale = (displayRangeY[1] - displayRangeY[0]) / 10;
                displayRangeY[0] = displayRangeY[0] - scale;
                displayRangeY[1] = displayRangeY[1] + scale;
            }
        }
        if(displayRangeY == null)
        {
            displayRangeY = mYRange;
        }

        // With auto labels, the step is taken from yValueScaleRange. The scan runs from the last
        // entry down to index 1 and picks the first step that gives at least minYLabelSize
        // intervals; index 0 is used only if none does. For the range 40 to 100 with steps {5, 10,
        // 20, 50} and a minimum of 4, 50 and 20 give too few intervals, so 10 is chosen.
        double[] ylabelParam = null;
        if(autoYLabel && yValueScaleRange != null && yValueScaleRange.length > 0)
        {
            int rangeCount = yValueScaleRange.length;
            double rangeY = displayRangeY[1] - displayRangeY[0];
            int scale = -1;
            for(int i=rangeCount-1; i>0; i--)
            {
                if(rangeY/yValueScaleRange[i] >= minYLabelSize)
                {
                    scale = yValueScaleRange[i];
                    break;
                }
            }

            if(scale == -1)
            {
                scale = yValueScaleRange[0];
            }

            List<Double> labelBuffer = new ArrayList<Double>();
            // Labels go on the multiples of the step inside the range, as ints: for 40 to 100 with
            // step 10, that is 40, 50 and so on up to 100.
            int startY = (int) Math.ceil(displayRangeY[0]/scale);
            startY = startY * scale;
            int stopY = (int) Math.floor(displayRangeY[1]/scale);
            stopY = stopY * scale;
            for(int i=startY; i<=stopY; i+=scale)
            {
                labelBuffer.add(Double.valueOf(i));
            }

            // If no multiple falls inside the range, the two ends of the full label range are
            // shown instead.
            if(labelBuffer.size() == 0)
            {
                labelBuffer.add(mYRange[0]);
                labelBuffer.add(mYRange[1]);
            }

            int count = labelBuffer.size();
            ylabelParam = new double[count];
            for(int i=0; i<count; i++)
            {
                ylabelParam[i] = labelBuffer.get(i);
            }
        }
        if(ylabelParam == null)
        {
            ylabelParam = mLabelYValues;
        }

        // Pixels per value unit; a 200 pixel plot over 0 to 100 gives 2.
        float heightScale = (float)(chartArea.height()/(displayRangeY[1] - displayRangeY[0]));

        //value color
        if(mValueColor != null && mMapPaintting.containsKey("chart_value_bar"))
        {
            // Draws a thin vertical strip at the plot's left edge, split at the thresholds. Each
            // segment runs from one threshold up to the next in the lower threshold's colour,
            // clamped to the shown range. With n thresholds there are n-1 segments.
            Paint p = mMapPaintting.get("chart_value_bar");
            int length = mValueColor.size();
            for(int i=0; i<length-1; i++)
            {
                // A fallback of 3 pixels is used only if the layout map lacks "chart_value_bar";
                // the constructor sets it.
                float valueWidth = 3;
                if(mMapLayout.containsKey("chart_value_bar"))
                {
                    valueWidth = mMapLayout.get("chart_value_bar");
                }

                float topValue = mValueColor.get(i).value;
                if(topValue > displayRangeY[1])
                {
                    topValue = (float)displayRangeY[1];
                }
                if(topValue < displayRangeY[0])
                {
                    topValue = (float)displayRangeY[0];
                }
                float topY = (float)(chartArea.bottom - (topValue - displayRangeY[0]) * heightScale);

                float bottomValue = mValueColor.get(i+1).value;
                if(bottomValue > displayRangeY[1])
                {
                    bottomValue = (float)displayRangeY[1];
                }
                if(bottomValue < displayRangeY[0])
                {
                    bottomValue = (float)displayRangeY[0];
                }
                float bottomY = (float)(chartArea.bottom - (bottomValue - displayRangeY[0]) * heightScale);
                p.setColor(mValueColor.get(i).color);
                canvas.drawRect(new RectF(chartArea.left - valueWidth / 2, bottomY, chartArea.left + valueWidth / 2, topY), p);
            }
        }

        // Each Y label is right-aligned just left of the plot, past the inner margin. Its baseline
        // is half the text height below the value's y, so the text is centred on that value.
        if(ylabelParam != null && mMapPaintting.containsKey("chart_label_y") && displayRangeY[1] - displayRangeY[0] > 0)
        {
            int length = ylabelParam.length;
            Paint p = mMapPaintting.get("chart_label_y");
            for(int i=0; i<length; i++)
            {
                String label = null;
                if(mLabelYFormatter != null)
                    label = mLabelYFormatter.formatter(ylabelParam[i]);
                else
                    label = String.format("%.0f", ylabelParam[i]);
                float baseY = chartArea.bottom;
                float baseX = chartArea.left;
                Rect textBounds = new Rect();
                p.getTextBounds(label, 0, label.length(), textBounds);

                baseY = (float)(baseY - (ylabelParam[i]-displayRangeY[0]) * heightScale) + textBounds.height()/2;
                baseX = baseX - textBounds.width();
                if(mMapLayout.containsKey("chart_inner_margin"))
                {
                    baseX -= mMapLayout.get("chart_inner_margin");
                }
                canvas.drawText(label, baseX, baseY, p);
            }
        }

        // Read without a containsKey check, so this layout key must stay in the map. Three times
        // this size is kept free in the focus panel's width budget.
        float moreIconSize = mMapLayout.get("chart_focus_event_more_icon_size");

        //focus
        float lastDateLeft = chartArea.right;
        Rect textBounds = new Rect();
        // Everything below needs at least one column and the series paint. The focus panel comes
        // first so its bottom edge is known for the pointer drawn to the focused column.
        if(mAirPlanChartData != null && mAirPlanChartData.size() > 0 && mMapPaintting.containsKey("beltaria_chart_series"))
        {
            // Stays 0 when no panel is drawn, so the pointer then reaches up to the top of the
            // view.
            float focusBottom = 0;
            if(mCurrectFocusData != null && mFocusCustomizeDraw != null)
            {
                //draw customize focus draw
                RectF focusRect = new RectF(mMapLayout.get("focus_margin_left"),
                        mMapLayout.get("focus_margin_top"),
                        clientWidth-mMapLayout.get("focus_margin_right"),
                        mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height")
                );
                // The panel spans the view width less its margins, is focus_height tall and is
                // moved below the legend band when there is one.
                if(mMapLayout.containsKey("chart_legend_height"))
                {
                    focusRect.offset(0,mMapLayout.get("chart_legend_height"));
                }

                if(mMapPaintting.containsKey("beltaria_chart_focus_highlight"))
                {
                    canvas.drawRect(focusRect, mMapPaintting.get( "beltaria_chart_focus_highlight"));
                }

                focusBottom = focusRect.bottom;
                // Saving and restoring around the custom drawer keeps any clip or transform it
                // sets from affecting the rest of the chart. Its return value is not used.
                canvas.save();
                mFocusCustomizeDraw.drawFocus(canvas, focusRect);
                canvas.restore();
            }
            else if(mCurrectFocusData != null && mMapPaintting.containsKey("chart_item_focus_text"))
            {
                // Built-in panel: name and value pairs from the left padding, and the formatted
                // focus timestamp aligned to the right.
                Paint p = mMapPaintting.get( "chart_item_focus_text");
                RectF focusRect = new RectF(mMapLayout.get("focus_margin_left"),
                        mMapLayout.get("focus_margin_top"),
                        clientWidth-mMapLayout.get("focus_margin_right"),
                        mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height")
                        );

                if(mMapLayout.containsKey("chart_legend_height"))
                {
                    focusRect.offset(0,mMapLayout.get("chart_legend_height"));
                }

                if(mMapPaintting.containsKey("beltaria_chart_focus_highlight"))
                {
                    canvas.drawRect(focusRect, mMapPaintting.get( "beltaria_chart_focus_highlight"));
                }

                focusBottom = focusRect.bottom;

                float x = focusRect.left;

                if(mMapLayout.containsKey("focus_padding_left"))
                {
                    x = x + mMapLayout.get("focus_padding_left");
                }

                // The name and value pairs are shown only while "enable_focus_formation" is
                // positive.
                if (mMapLayout.containsKey("enable_focus_formation") && mMapLayout.get("enable_focus_formation") > 0) {
                    Iterator<Map.Entry<String, Double>> iter = mCurrectFocusData.getYValues().entrySet().iterator();
                    textBounds = new Rect();
                    float seriesWidth = focusRect.width();
                    if (mMapLayout.containsKey("focus_padding_left")) {
                        seriesWidth -= mMapLayout.get("focus_padding_left");
                    }
                    if (mMapLayout.containsKey("focus_padding_right")) {
                        seriesWidth -= mMapLayout.get("focus_padding_right");
                    }

                    String timestamp = "";
                    if(mLabelFocusFormatter != null) {
                        timestamp = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                    }
                    // A non-empty format string resource wraps the formatted timestamp through
                    // String.format; an empty one leaves the timestamp as it is.
                    String dateTimeAppend = mContext.getString(R.string.beltaria_chart_information_meature_format);
                    if(dateTimeAppend != null && dateTimeAppend.length() > 0)
                    {
                        timestamp = String.format(dateTimeAppend, timestamp);
                    }
                    p.getTextBounds(timestamp, 0, timestamp.length(), textBounds);
                    // The width for the pairs is the panel width less its paddings, the timestamp
                    // and three icon sizes, shared equally among the values. For example, 300 - 28
                    // - 80 - 18 leaves 174 pixels, or 87 for each of two values.
                    seriesWidth = seriesWidth - textBounds.width() - 3 * moreIconSize;

                    int valueCount = mCurrectFocusData.getYValues().size();
                    seriesWidth = seriesWidth / valueCount;

                    while (iter.hasNext()) {
                        Map.Entry<String, Double> series = iter.next();
                        // A value is shown only while its key still names a series, because the
                        // name and colour come from the series.
                        if (!mSeries.containsKey(series.getKey())) {
                            continue;
                        }

                        String name = mSeries.get(series.getKey()).name;

                        String valueString = String.format("%.0f", series.getValue());
                        p.getTextBounds(valueString, 0, valueString.length(), textBounds);
                        // The name gets what is left of the slot after the value and the name
                        // padding. The value is measured in the default "%.0f" form even when a
                        // focus value formatter changes the text drawn later.
                        float maxWidth = seriesWidth - textBounds.width();
                        if (mMapLayout.containsKey("focus_padding_name")) {
                            maxWidth -= mMapLayout.get("focus_padding_name");
                        }

                        TextPaint tp = new TextPaint(p);
                        name = TextUtils.ellipsize(name, tp, maxWidth, TextUtils.TruncateAt.END).toString();

                        p.getTextBounds(name, 0, name.length(), textBounds);
                        // Centres the baseline vertically: panel bottom minus half the spare
                        // height.
                        canvas.drawText(name, x, focusRect.bottom - (focusRect.height() - textBounds.height()) / 2, p);
                        x = x + textBounds.width();

                        if (mMapLayout.containsKey("focus_padding_name")) {
                            x = x + mMapLayout.get("focus_padding_name");
                        }

                        // The formatter changes only the drawn value text; the name's width budget
                        // was already fixed from the default form.
                        if (mLabelFocusValueFormatter != null) {
                            valueString = mLabelFocusValueFormatter.formatter(series.getValue());
                        }

                        p.getTextBounds(valueString, 0, valueString.length(), textBounds);
                        canvas.drawText(valueString, x, focusRect.bottom - (focusRect.height() - textBounds.height()) / 2, p);
                        x = x + textBounds.width();

                        if (mMapLayout.containsKey("focus_padding_series")) {
                            x = x + mMapLayout.get("focus_padding_series");
                        }
                    }
                }

                // The timestamp is right-aligned against the panel's right padding, with 6 more
                // pixels of inset.
                float timestampRight = focusRect.right;

                if(mMapLayout.containsKey("focus_padding_right"))
                {
                    timestampRight = timestampRight - mMapLayout.get("focus_padding_right");
                }

                if (mMapLayout.containsKey("enable_focus_formation") && mMapLayout.get("enable_focus_formation") > 0) {
                    timestampRight = timestampRight - 6;

                    String dateTimeAppend = mContext.getString(R.string.beltaria_chart_information_meature_format);
                    String timestamp = "";
                    if(mLabelFocusFormatter != null) {
                        timestamp = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                    }
                    if(dateTimeAppend != null && dateTimeAppend.length() > 0)
                    {
                        timestamp = String.format(dateTimeAppend, timestamp);
                    }
                    p.getTextBounds(timestamp, 0, timestamp.length(), textBounds);
                    float offsetY = focusRect.bottom - (focusRect.height() - textBounds.height()) / 2;
                    canvas.drawText(timestamp, timestampRight - textBounds.width(), offsetY, p);
                    timestampRight = timestampRight - textBounds.width();

                    if (mMapLayout.containsKey("focus_padding_name")) {
                        timestampRight = timestampRight - mMapLayout.get("focus_padding_name");
                    }
                }
            }

            // Clips to the plot's horizontal span so columns, curves and labels that overhang an
            // edge are cut there. The full view height stays drawable for the X label rows below
            // the plot.
            canvas.save();
            canvas.clipRect(new Rect(chartArea.left, 0, chartArea.right, clientHeight));
            Paint p = mMapPaintting.get( "beltaria_chart_series");
            // Fallback label formats for columns without X formatters. They treat X as seconds,
            // hence the later multiply by 1000, and use the default locale.
            SimpleDateFormat sdfTime = new SimpleDateFormat("ha");
            SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd");

            //column layout
            int count = mAirPlanChartData.size();
            // Column layout: each column is split into one slot per series with gaps on both
            // sides. With a 40 pixel column, 2 series and a 3 pixel gap, the three gaps take 9
            // pixels, leaving slots of 15.5. If that exceeds the maximum bar width, slots shrink
            // to the maximum and the gaps grow to share the rest.
            float barSize = window;
            float barMaxSize = Float.MAX_VALUE;
            if(mMapLayout.containsKey("chart_bar_max_width"))
            {
                barMaxSize =  mMapLayout.get("chart_bar_max_width");
            }
            // One more gap than there are series: a gap before each slot and one after the last.
            float barSpace = mSeries.size() + 1;
            float blankSpace = 3;
            if(mMapLayout.containsKey("chart_data_spacing"))
            {
                blankSpace = mMapLayout.get("chart_data_spacing");
            }
            float columnSpace = 8;
            if(mMapLayout.containsKey("chart_column_spacing"))
            {
                columnSpace = mMapLayout.get("chart_column_spacing");
            }
            float bounceValueSize = 0;
            if(mMapLayout.containsKey("value_minimum_height"))
            {
                bounceValueSize = mMapLayout.get("value_minimum_height");
            }

            // Starts inverted so the first column reached by the curve pass sets both ends.
            displanRange = new long[]{Long.MAX_VALUE,Long.MIN_VALUE};

            //curve
            if(mMapPaintting.containsKey("chart_curve"))
            {
                // Walks the columns from the highest index down, which is left to right on screen,
                // building one path per series. Each point joins the previous one unless that
                // column had no value for the series, in which case a new segment starts. Columns
                // up to two column widths beyond either edge are included so lines run on into the
                // clip edge.
                Paint curvePaint = mMapPaintting.get("chart_curve");

                Map<String, Path> seriesHistoryPath = new HashMap<String, Path>();
                Map<String, PointF> hisotryValuePoint = new HashMap<String, PointF>();
                for(int i=count-1; i>=0; i--)
                {
                    AirPlanChartData data = mAirPlanChartData.get(i);

                    float currentLastPos = chartArea.right - (i+1) * window + mPosX;
                    // The two-column margin keeps the neighbour just off screen, so the segment
                    // leading into the edge is drawn.
                    if(currentLastPos + 2 * window < chartArea.left)
                    {
                        continue;
                    }
                    if(currentLastPos - 2*window > chartArea.right)
                    {
                        continue;
                    }

                    // Covers every column the curve pass reaches, including those in the margin
                    // just off screen.
                    displanRange[0] = Math.min(displanRange[0], data.getX());
                    displanRange[1] = Math.max(displanRange[1], data.getX());

                    if(data.valueY.size() > 0)
                    {
                        // Same slot arithmetic as the dot pass below, so curve points sit on the
                        // centres of the dots.
                        barSize = (window - blankSpace * barSpace) / (barSpace-1);
                        if(barSize > barMaxSize)
                        {
                            blankSpace = (window - (barSpace-1) * barMaxSize)/barSpace;
                            barSize = barMaxSize;
                        }
                        float currentBarStart = currentLastPos + blankSpace;

                        for (Map.Entry<String, AirPlanChartSeries> series : mSeries.entrySet()) {
                            String seriesName = series.getKey();
                            if (data.valueY.containsKey(seriesName)) {
                                double value = data.valueY.get(series.getKey());
                                if (value > Double.MIN_VALUE) {
                                    // Maps the value to a y position and clamps it between the
                                    // plot top and value_minimum_height above the bottom.
                                    float valueTop = (float) (chartArea.bottom - (value - displayRangeY[0]) * heightScale);
                                    if (valueTop < chartArea.top) {
                                        valueTop = chartArea.top;
                                    }
                                    if (valueTop > chartArea.bottom - bounceValueSize) {
                                        valueTop = chartArea.bottom - bounceValueSize;
                                    }
                                    PointF valuePoint = new PointF();
                                    valuePoint.set(currentBarStart + barSize/2, valueTop);
                                    p.setColor(Color.BLACK);
                                    // A stored point for this series means the previous column had
                                    // a value, so the line continues to this point. Otherwise a
                                    // new segment is started here.
                                    if (seriesHistoryPath.containsKey(seriesName)) {
                                        if (hisotryValuePoint.containsKey(seriesName)) {
                                            Path path = seriesHistoryPath.get(seriesName);
                                            path.lineTo(valuePoint.x, valuePoint.y);
                                        } else {
                                            seriesHistoryPath.get(seriesName).moveTo(valuePoint.x, valuePoint.y);
                                        }
                                    } else {
                                        Path path = new Path();
                                        path.moveTo(valuePoint.x, valuePoint.y);
                                        seriesHistoryPath.put(seriesName, path);
                                    }
                                    hisotryValuePoint.put(seriesName, valuePoint);
                                } else {
                                    hisotryValuePoint.remove(seriesName);
                                }
                            } else {
                                hisotryValuePoint.remove(seriesName);
                            }
                            currentBarStart = currentBarStart + barSize + blankSpace;
                        }
                    }
                    else
                    {
                        // A column with no values at all breaks the line of every series.
                        hisotryValuePoint.clear();
                    }
                }

                for(Map.Entry<String, Path> pathEntitiy: seriesHistoryPath.entrySet())
                {
                    canvas.drawPath(pathEntitiy.getValue(), curvePaint);
                }
            }

            String lastDate = "";
            for(int i=0; i<count; i++)
            {
                AirPlanChartData data = mAirPlanChartData.get(i);
                // Columns rebuilt by refreshData are new objects, so focus moves to the column
                // with the same X to keep the identity checks below working.
                if(mCurrectFocusData != null && mCurrectFocusData.getX() == data.getX())
                {
                    //update currect focus data
                    mCurrectFocusData = data;
                }
                float baseY = chartArea.bottom;
                // Horizontal centre of the column, used to centre both X label rows.
                float baseX = chartArea.right - (i+1) * window + window / 2 + mPosX;

                float currentFirstPos = chartArea.right - (i+1) * window + mPosX;
                float currentLastPos = currentFirstPos + window;
                data.rectObject = null;
                if(currentLastPos < chartArea.left)
                {
                    continue;
                }
                if(currentFirstPos > chartArea.right)
                {
                    continue;
                }

                // The column's screen rectangle is saved for touch hit testing; columns that are
                // not drawn have none, so a tap cannot pick a column scrolled off screen.
                RectF rectObject = new RectF(currentFirstPos, chartArea.top, currentLastPos, chartArea.bottom);
                data.rectObject = rectObject;

                // The focused column gets a background, and when "enable_focus_formation" is
                // positive, a shape running from the column top up to the panel bottom, 40 pixels
                // wide at the panel, that points at the focus panel.
                if(data == mCurrectFocusData)
                {
                    canvas.drawRect(rectObject, mMapPaintting.get("chart_item_focus"));
                    if (mMapLayout.containsKey("enable_focus_formation") && mMapLayout.get("enable_focus_formation") > 0) {
                        Path leftPath = new Path();
                        leftPath.moveTo(rectObject.centerX(), rectObject.top + 6);
                        leftPath.lineTo(rectObject.centerX() + 20, focusBottom);
                        leftPath.lineTo(rectObject.centerX() - 20, focusBottom);
                        leftPath.lineTo(rectObject.centerX(), rectObject.top - 2);
                        canvas.drawPath(leftPath, mMapPaintting.get("chart_item_focus"));
                    }
                }

                //draw series
                if(data.valueY.size() > 0)
                {
                    // Recomputed for each drawn column with the same values each time, so every
                    // column uses the same slot widths.
                    barSize = (window - blankSpace * barSpace) / (barSpace-1);
                    if(barSize > barMaxSize)
                    {
                        blankSpace = (window - (barSpace-1) * barMaxSize)/barSpace;
                        barSize = barMaxSize;
                    }
                    float currentBarStart = currentFirstPos + blankSpace;

                    for(Map.Entry<String, AirPlanChartSeries> series: mSeries.entrySet())
                    {
                        if(data.valueY.containsKey(series.getKey()))
                        {
                            double value = data.valueY.get(series.getKey());
                            if(value > Double.MIN_VALUE)
                            {
                                float valueTop = (float)(chartArea.bottom - (value - displayRangeY[0]) * heightScale);
                                if(valueTop < chartArea.top)
                                {
                                    valueTop = chartArea.top;
                                }
                                if(valueTop > chartArea.bottom - bounceValueSize)
                                {
                                    valueTop = chartArea.bottom - bounceValueSize;
                                }

                                //current value color
                                p.setColor(series.getValue().color);
                                // Starts from the series colour, then takes the colour of each
                                // threshold the value is strictly greater than. Because the list
                                // is ascending, the highest threshold passed wins. With thresholds
                                // 50 and 100, a value of 120 takes the second colour, 70 the
                                // first, and 30 keeps the series colour.
                                int valueColorCount = mValueColor.size();
                                for(int k=0; k<valueColorCount; k++) {
                                    AirPlanBarColor valueColor = mValueColor.get(k);
                                    if (value > valueColor.value) {
                                        p.setColor(valueColor.color);
                                    } else {
                                        break;
                                    }
                                }
                                // The dot radius is three times the minimum value height, centred
                                // on the series' slot.
                                canvas.drawCircle(currentBarStart + barSize/2, valueTop, bounceValueSize * 3, p);
                            }
                        }

                        currentBarStart = currentBarStart + barSize + blankSpace;
                    }
                }

                // The first row labels every drawn column. With no formatter, X is read as seconds
                // and shown as an hour.
                if(mMapPaintting.containsKey("chart_label_x"))
                {
                    String displayLabel = "";
                    if (mLabelXFormatter != null) {
                        displayLabel = mLabelXFormatter.formatter(data.valueX);
                    } else {
                        Date date = new Date();
                        date.setTime(data.valueX * 1000);
                        displayLabel = sdfTime.format(date);
                    }

                    String displayLabel2 = "";
                    if (mLabelXLabel2Formatter != null) {
                        displayLabel2 = mLabelXLabel2Formatter.formatter(data.valueX);
                    } else {
                        Date date = new Date();
                        date.setTime(data.valueX * 1000);
                        displayLabel2 = sdfDate.format(date);
                    }
                    Paint labelPaint = mMapPaintting.get("chart_label_x");
                    baseY = chartArea.bottom;

                    Rect textbounds = new Rect();
                    labelPaint.getTextBounds(displayLabel, 0, displayLabel.length(), textbounds);
                    float labelX = baseX - textbounds.width()/2;
                    baseY = baseY + textbounds.height();
                    if(mMapLayout.containsKey("chart_font_margin"))
                    {
                        baseY = baseY + mMapLayout.get("chart_font_margin");
                    }
                    canvas.drawText(displayLabel, labelX, baseY, labelPaint);

                    if(mMapPaintting.containsKey("chart_label_x_level2"))
                    {
                        // The second row is drawn only when its text differs from the last one
                        // drawn. Since the loop runs right to left, each run of columns with the
                        // same date shows it once, under the rightmost column of that run.
                        if(!displayLabel2.equalsIgnoreCase(lastDate))
                        {
                            Paint level2Paint = mMapPaintting.get("chart_label_x_level2");

                            textbounds = new Rect();
                            level2Paint.getTextBounds(displayLabel2, 0, displayLabel2.length(), textbounds);
                            float level2X = baseX - textbounds.width()/2;
                            // lastDateLeft holds the left edge of the last date drawn, starting at
                            // chartArea.right, so each date moves left to avoid overlapping the
                            // one drawn to its right.
                            if(level2X + textbounds.width() > lastDateLeft - 8)
                            {
                                level2X = lastDateLeft - textbounds.width() - 8;
                            }
                            baseY = baseY + textbounds.height();
                            if(mMapLayout.containsKey("chart_font_margin"))
                            {
                                baseY = baseY + mMapLayout.get("chart_font_margin");
                            }
                            // A date that would run past the plot's right edge is not drawn and
                            // lastDate is not updated, so the next column with the same date tries
                            // again.
                            if(level2X + textbounds.width() < chartArea.right) {
                                canvas.drawText(displayLabel2, level2X, baseY, level2Paint);
                                lastDate = displayLabel2;
                            }
                            lastDateLeft = level2X;
                        }
                    }
                }

            }
            canvas.restore();
        }
    }

    /**
     * Handles touches passed in by the pager. Only touches inside the view's screen bounds are
     * taken. A horizontal move scrolls and may ask for more data; the return value tells the pager
     * whether the chart keeps the gesture.
     */
    @Override
    public boolean onCustomizeTouchEvent(MotionEvent ev) {
        // The view's position on screen, used to accept only touches that land on it.
        int location[] = new int[2];
        getLocationOnScreen( location);

        Rect chartArea = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
        // Raw screen coordinates are checked against the view's place on screen because events
        // may come from the parent pager, not from this view's own dispatch.
        if(!chartArea.contains((int)ev.getRawX(), (int)ev.getRawY()))
        {
            return false;
        }

        int index = ev.getActionIndex();
        int action = ev.getActionMasked();
        int id = ev.getPointerId(index);
        boolean isMoveAction = false;
        float velocityX = 0;
        float velocityY = 0;
        // The touch point is turned into view coordinates so it can be tested against the column
        // rectangles saved by onDraw.
        location[0] = (int)(ev.getRawX() - location[0]);
        location[1] = (int)(ev.getRawY() - location[1]);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if(mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                }
                else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(ev);
                mPreviousMotionEventX = ev.getX();

                // A new touch stops any fling still running.
                mHandler.removeCallbacks(mVelocityAnimation);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if(mVelocityTracker != null)
                {
                    mVelocityTracker.addMovement(ev);
                    // Velocity in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, id);
                    velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, id);
                }

                // A move counts as horizontal scrolling only when horizontal speed is greater than
                // vertical speed.
                isMoveAction = Math.abs(velocityX) > Math.abs(velocityY);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if(mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, id);
                    velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, id);
                    try
                    {
                        // The tracker is released after its last reading and obtained again on the
                        // next press.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    catch (Exception e)
                    {

                    }
                }

                isMoveAction = Math.abs(velocityX) > Math.abs(velocityY);
                if(isMoveAction) {
                    // Lifting during a horizontal move starts a fling with the release speed.
                    mVelocityAnimation.setVelocity(velocityX);
                    mHandler.post(mVelocityAnimation);

                    if(mEventHovered)
                    {
                        mEventHovered = false;
                        postInvalidate();
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if(mVelocityTracker != null) {

                    try
                    {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    catch (Exception e)
                    {

                    }
                }
                break;
            }
        }

        // On press, unless the touch is on the column already in focus, the first column with a
        // value whose saved rectangle contains the touch is given a delayed selection. Columns off
        // screen have no rectangle and cannot be picked.
        if(action == MotionEvent.ACTION_DOWN && (mCurrectFocusData == null || mCurrectFocusData.rectObject == null || !mCurrectFocusData.rectObject.contains(location[0], location[1])))
        {
            int count = mAirPlanChartData.size();
            for(int i=0; i<count; i++)
            {
                AirPlanChartData data = mAirPlanChartData.get(i);
                boolean testAccepted = false;
                for(Map.Entry<String, Double> series: data.getYValues().entrySet())
                {
                    // A column counts as selectable if any of its values is above Float.MIN_VALUE.
                    if(series.getValue() > Float.MIN_VALUE)
                    {
                        testAccepted = true;
                    }
                }

                if(!testAccepted)
                {
                    continue;
                }
                if(data.rectObject != null && data.rectObject.contains(location[0], location[1]))
                {
                    // select the item after a short delay unless the finger moves away
                    ItemChangeRunnable runnable = new ItemChangeRunnable(this, data);
                    mHandler.postDelayed(runnable, ITEM_SELECT_TIMEOUT);
                    mItemChangeRunnable = runnable;
                    break;
                }
            }
        }
        // The press point is kept so the later moves can measure how far the finger has travelled.
        if(action == MotionEvent.ACTION_DOWN)
        {
            mPressMotionEventX = ev.getX();
            mPressMotionEventY = ev.getY();
        }

        // Drag scrolling: distance is the negated finger movement, so subtracting it adds the
        // movement and the columns follow the finger. The result is clamped to the scroll range.
        if(isMoveAction && action == MotionEvent.ACTION_MOVE)
        {
            float distance = -1 * (ev.getX() - mPreviousMotionEventX);
            mPosX = (int)(mPosX - distance);
            if(mPosX < mChartWindowSizeX[0])
            {
                mPosX = mChartWindowSizeX[0];
            }
            if(mPosX > mChartWindowSizeX[1])
            {
                mPosX = mChartWindowSizeX[1];
            }

            // Within the threshold of the far end, sends one request, passing the X of the last
            // column, which is the furthest left. Further requests wait until lockUpdate(false)
            // clears the flag, and none are sent after setNoMore(true).
            if((mChartWindowSizeX[1] - mPosX) < LOAD_MORE_THREADSHOLD && !mLoadMoreData)
            {
                //load more data
                long lastTimestamp = Long.MIN_VALUE;
                if(mAirPlanChartData.size() > 0)
                {
                    lastTimestamp = mAirPlanChartData.get(mAirPlanChartData.size()-1).valueX;
                }

                if(mContentProvider != null && !mNoMore) {
                    mLoadMoreData = true;
                    mContentProvider.getData(lastTimestamp, true);
                }
            }

            mPreviousMotionEventX = ev.getX();

            // A finger more than 10 pixels from where it went down cancels the pending tap
            // selection.
            if(mHandler != null && mItemChangeRunnable != null)
            {
                float offsetX = Math.abs(mPressMotionEventX - ev.getX());
                float offsetY = Math.abs(mPressMotionEventY - ev.getY());
                double offsetDistance = Math.sqrt(offsetX* offsetX + offsetY * offsetY);
                if(offsetDistance > 10)
                {
                    mHandler.removeCallbacks(mItemChangeRunnable);
                    mItemChangeRunnable = null;
                    mEventHovered = false;
                }
            }

            postInvalidate();
        }

        // A press is never claimed: isMoveAction is still false for a press. After that the chart
        // keeps the gesture unless vertical speed reaches 1000 px/s, in which case it keeps it
        // only when horizontal speed is higher. For example, a move at 200 horizontal and 1500
        // vertical returns false, and one at 200 and 300 returns true.
        return (action == MotionEvent.ACTION_DOWN || !(Math.abs(velocityY) < 1000)) ? isMoveAction : true;
    }

    public LabelFormatter getLabelXFormatter() {
        return mLabelXFormatter;
    }

    public void setLabelXFormatter(LabelFormatter labelXFormatter) {
        this.mLabelXFormatter = labelXFormatter;
    }

    public LabelFormatter getLabelXLabel2Formatter() {
        return mLabelXLabel2Formatter;
    }

    public void setLabelXLabel2Formatter(LabelFormatter labelXLabel2Formatter) {
        this.mLabelXLabel2Formatter = labelXLabel2Formatter;
    }

    public void setLabelFocusFormatter(LabelFormatter labelSwitchedXFormatter) {
        this.mLabelFocusFormatter = labelSwitchedXFormatter;
    }

    /**
     * Only controls whether a delayed tap selection changes the focus. super is not called, so the
     * platform focusable state is left as it is.
     */
    @Override
    public void setFocusable(boolean focusable)
    {
        mFocusable = focusable;
    }

    public AirPlanChartData getCurrentFocus()
    {
        return mCurrectFocusData;
    }

    /**
     * Turns a value into label text. X values arrive widened from long to double.
     */
    public static interface LabelFormatter
    {
        public String formatter(double value);
    }

    /**
     * Draws a custom focus panel inside the given rectangle. onDraw ignores the returned value.
     */
    public static interface FocusCustomizeDraw
    {
        public boolean drawFocus(Canvas canvas, RectF area);
    }

    /**
     * Asked for more data with the X of the last column and true for append. The return value is
     * not used, and the chart sends no further requests until lockUpdate(false).
     */
    public static interface DataProvider
    {
        public boolean getData(long lastTimestamp, boolean append);
    }

    public static interface OnItemClickListener
    {
        public void onItemClick(View view, AirPlanChartData selected);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener =  listener;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Redraws only the legend band, so without "chart_legend_height" no redraw is requested.
     */
    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
        if(mMapLayout.containsKey( "chart_legend_height"))
            this.postInvalidate(0, 0, getWidth(), mMapLayout.get("chart_legend_height").intValue());
    }

    public void clearValueColor()
    {
        mValueColor.clear();
        this.postInvalidate();
    }

    /**
     * Sorts ascending after every add, so onDraw can stop at the first threshold not exceeded.
     * Equal values are both kept.
     */
    public void addValueColor(float value, int color)
    {
        mValueColor.add(new AirPlanBarColor(value, color));
        Collections.sort(mValueColor, new Comparator<AirPlanBarColor>() {
            @Override
            public int compare(AirPlanBarColor lhs, AirPlanBarColor rhs) {
                if(lhs == null || rhs == null) {
                    return 0;
                }
                return Float.compare(lhs.value, rhs.value);
            }
        });
        this.postInvalidate();
    }

    /**
     * Unlocking also ends the pending load-more state and rebuilds the columns, so data added
     * while locked appears and scrolling can ask for more again.
     */
    public void lockUpdate(boolean lock)
    {
        mLockUpdate = lock;
        if(!mLockUpdate)
        {
            mLoadMoreData = false;
            refreshData();
            postInvalidate();
        }
    }

    public void setContentProvider(DataProvider provider)
    {
        mContentProvider = provider;
    }

    /**
     * While true, scrolling near the end sends no load-more request. clearSeries resets it to
     * false.
     */
    public void setNoMore(boolean noMore) {
        this.mNoMore = noMore;
        if(mNoMore)
        {
            Log.d(TAG, "mNoMore");
        }
    }

    public AirPlanChartData getSelectItem() {
        return mCurrectSelectedData;
    }

    /**
     * Columns run from newest to oldest. A time at or after the first column selects it; otherwise
     * it selects the column whose X is the latest at or before the time. If no column matches, the
     * loop ends on the last column and selects it. With no columns the selection and focus become
     * null.
     */
    public AirPlanChartData setSelectedDatetime(long datetime)
    {
        int count = mAirPlanChartData.size();
        for(int i=0; i<count; i++)
        {
            AirPlanChartData data = mAirPlanChartData.get(i);
            // With columns X {300, 200, 100}, 400 selects 300, 250 selects 200 and 50 selects 100
            // through the last-column branch.
            if(i == 0 && datetime >= data.getX())
            {
                mCurrectSelectedData = data;
                break;
            }
            if(i < count - 1)
            {
                AirPlanChartData nextData = mAirPlanChartData.get(i+1);

                if(datetime < data.getX() && datetime >= nextData.getX())
                {
                    mCurrectSelectedData = nextData;
                    break;
                }
            }
            else
            {
                mCurrectSelectedData = data;
            }
        }
        mCurrectFocusData = mCurrectSelectedData;
        postInvalidate();
        return mCurrectSelectedData;
    }

    /**
     * Not followed by refreshData, so onDraw uses the new size at once but the scroll range is
     * updated only at the next layout.
     */
    public void setWindowSize(int size) {
        this.mWindowSizeX = size;
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setAutoScaleY(boolean autoScale, int minRange, boolean autoYLabel, int minYLabelSize, int[] yValueScaleRange)
    {
        this.autoScale = autoScale;
        this.minYRange = minRange;

        this.autoYLabel = autoYLabel;
        this.minYLabelSize = minYLabelSize;
        this.yValueScaleRange = yValueScaleRange;
    }

    /**
     * Requires a focused column; with no focus the null reference throws.
     */
    public long getCurrentFocusX()
    {
        return mCurrectFocusData.getX();
    }

    /**
     * Needs an exact X match. With no match the focus stays unchanged and no redraw is requested.
     */
    public void setCurrentFocus(long timestamp)
    {
        for(AirPlanChartData item: mAirPlanChartData)
        {
            if(item.getX() == timestamp)
            {
                mCurrectFocusData = item;
                postInvalidate();
                return;
            }
        }
        return;
    }

    /**
     * Smallest X reached by the curve pass of the last draw, or -1 if that draw stopped before the
     * columns.
     */
    public long getCurrentPosition()
    {
        if(displanRange == null)
        {
            return -1;
        }
        return displanRange[0];
    }

    /**
     * Takes effect on the next draw, which scrolls so the column with this X sits at the left
     * edge, as far as the scroll range allows.
     */
    public void setCurrentPosition(int xValue)
    {
        assignDisplanRange = xValue;
        postInvalidate();
    }
}
