/*
 * Draws a horizontal carousel of round dial children and scrolls it by touch, snapping so that one
 * child ends up in the centre. WheelView keeps its children in an ordered list plus a fractional
 * position, and on each draw it places every child between five slot rectangles from
 * onSizeChanged, then paints it through onCustomizedDraw on a translated canvas. Touch events come
 * through onCustomizeTouchEvent: horizontal drags move the position, and a release starts
 * PagerAnimation, which steps the position toward a whole index on the main-thread Handler.
 * Whichever child is drawn near the centre slot becomes the focus, and the click listener is
 * posted for it. Each child turns its value into a gradient colour pair taken from a sorted
 * threshold map, and can spin its inner gradient with a timed rotation runnable.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.beltaria.airmentorx.R;
import com.beltaria.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Child i is drawn in slot i - mCurrentPosition + 2, so a position of p puts child p in the middle
 * slot (index 2) and up to two neighbours on each side.
 */
public class WheelView extends View implements ScrollViewPager.TouchReceiver {

  /**
   * A child is never laid out by the view system here: the parent sets its left, top and size on
   * every frame and calls onCustomizedDraw itself, and the child's invalidate is sent back to the
   * parent.
   */
  public static class WheelViewChild extends View {

    /**
     * The base class does nothing; the working frame logic is the anonymous subclass held in
     * mAnimation.
     */
    class RotationRunnable implements Runnable {

      /**
       * INTERVAL is the delay in milliseconds between frames. ROTATE_STEPS is degrees per second,
       * so a 30 ms frame turns the gradient by 30/1000 * 180 = 5.4 degrees.
       */
      public static final long INTERVAL = 30;
      public static final long ROTATE_STEPS = 180;

      /**
       * Null means the next run starts a fresh animation; otherwise it holds the time of the
       * previous frame.
       */
      public Date mDatetime;

      @Override
      public void run() {
      }

      public void reset() {
      }
    }

    /**
     * The parent picks a style on each frame. LARGE is used near the centre slot and SMALL near
     * any other whole slot. NONE is used while the child is between slots, and then only the dial
     * and value are drawn.
     */
    protected enum DrawStyle {
      NONE,
      SMALL,
      LARGE
    }

    protected String mView;

    /**
     * Interpolated slot size set by the parent through setSize; every drawing and hit calculation
     * uses these instead of getWidth and getHeight.
     */
    protected float mWidth = 0;
    protected float mHeight = 0;
    protected View mParent = null;
    /**
     * Each drawing step checks containsKey before using a paint, so a missing key skips that layer
     * instead of failing.
     */
    protected Map<String, Paint> mPaints = new HashMap<String, Paint>();
    /**
     * Colours are kept here as floats and turned back into colour ints with Math.round when drawn;
     * the keys with an "h" suffix hold the more saturated variants.
     */
    protected Map<String, Float> mParameters = new HashMap<String, Float>();
    /**
     * Rotation in degrees, applied only to the inner gradient disk around the dial centre.
     */
    protected float mRotate = 0;
    private Handler mHandler = null;
    private boolean mEnableAnimation = false;

    /**
     * A TreeMap keeps the threshold keys ascending, and genIndicatorColors depends on that order;
     * each key maps to a colour.
     */
    private Map<Integer, Integer> mColorMapping;

    private String mDescription;
    /**
     * Static, so it is loaded once by the first constructed child and shared by every child.
     */
    private static Drawable drawableBackground = null;
    private Drawable mIcon;

    /**
     * Fractions of the dial radius: level 1 sizes the outer gradient disk, level 2 the rotating
     * disk and background drawable, and level 3 the solid inner disk.
     */
    public static float INDICATOR_LEVE1_FACTOR = 0.94f;
    public static float INDICATOR_LEVE2_FACTOR = 0.70f;
    public static float INDICATOR_LEVE3_FACTOR = 0.62f;

    /**
     * The first run stamps the time, zeroes the rotation and schedules the next frame. Each later
     * run adds rotation for the real elapsed time and schedules itself again, so it keeps going
     * until animation(false) removes the callback.
     */
    public RotationRunnable mAnimation = new RotationRunnable() {
      @Override
      public void run() {
        if (mDatetime == null) {
          mDatetime = new Date();
          mRotate = 0;
          mHandler.postDelayed(mAnimation, RotationRunnable.INTERVAL);
        } else {
          Date current = new Date();
          // Using the elapsed time keeps the speed at 180 degrees per second even when frames
          // arrive late; for example, 45 ms gives 0.045 * 180 = 8.1 degrees.
          float diff = current.getTime() - mDatetime.getTime();
          mRotate = (float) (mRotate + (diff / 1000.0)
              * (RotationRunnable.ROTATE_STEPS));
          invalidate();
          mHandler.postDelayed(mAnimation, RotationRunnable.INTERVAL);
          mDatetime = current;
        }
      }

      @Override
      public void reset() {
        // Clearing mDatetime makes the next run start over from zero rotation.
        mRotate = 0;
        mDatetime = null;
      }
    };
    /**
     * Float.MIN_VALUE marks "no value" and is drawn as "----". The field starts at 0, so a child
     * that was never given a value shows "0".
     */
    private float mValue;
    private String mSourceType = "UNKNOWN";
    private String mName;
    private String mStrindID;
    /**
     * When set, the child is drawn as a scaled picture with text on it instead of the dial.
     */
    private Drawable imageDrawable;

    /**
     * Creates the paints, reads the dimension resources, seeds random gradient colours and derives
     * their saturated variants. It also copies the threshold colour map and creates a Handler on
     * the main looper for the rotation frames.
     */
    public WheelViewChild(Context context, AttributeSet attrs, View parent) {
      super(context, attrs);
      this.setDrawingCacheEnabled(true);

      // Only the first child pays the resource lookup, because the field is static.
      if (drawableBackground == null) {
        drawableBackground = context.getResources().getDrawable(
            R.drawable.home_wheel_bg);
      }

      mParent = parent;

      Paint backgroundPaint = new Paint();
      backgroundPaint.setAntiAlias(true);
      backgroundPaint.setColor(Color.parseColor("#40CCCCCC"));
      mPaints.put("background", backgroundPaint);

      Paint indicatorPaint1 = new Paint();
      indicatorPaint1.setAntiAlias(true);
      mPaints.put("indicator_1", indicatorPaint1);

      Paint indicatorPaint2 = new Paint();
      indicatorPaint2.setAntiAlias(true);
      mPaints.put("indicator_2", indicatorPaint2);

      Paint indicatorPaint3 = new Paint();
      indicatorPaint3.setAntiAlias(true);
      indicatorPaint3.setColor(Color.rgb(0x2b, 0x2d, 0x3a));
      mPaints.put("indicator_3", indicatorPaint3);

      Paint indicatorPaint4 = new Paint();
      indicatorPaint4.setAntiAlias(true);
      indicatorPaint4.setColor(Color.rgb(0x2b, 0x2d, 0x3a));
      mPaints.put("indicator_3", indicatorPaint4);

      Paint textPaint = new Paint();
      textPaint.setAntiAlias(true);
      textPaint.setColor(context.getResources().getColor(
          R.color.wheel_name_text));
      mPaints.put("text", textPaint);

      Paint namePaint = new Paint();
      namePaint.setAntiAlias(true);
      namePaint.setColor(context.getResources().getColor(
          R.color.wheel_name_text));
      mPaints.put("name_label", namePaint);

      // The random colours only last until the first setValue, which replaces them with colours
      // from the threshold map.
      mParameters.put("indicator_color_1", (float) Utils.randomColor());
      mParameters.put("indicator_color_2", (float) Utils.randomColor());

      mParameters.put("value_fontsize_large", context.getResources()
          .getDimension(R.dimen.value_fontsize_large));
      mParameters.put("value_fontsize",
          context.getResources().getDimension(R.dimen.value_fontsize));
      mParameters.put("name_fontsize",
          context.getResources().getDimension(R.dimen.name_fontsize));
      mParameters.put("name_margin_width", context.getResources()
          .getDimension(R.dimen.name_margin_width));
      mParameters.put("name_margin_bottom", context.getResources()
          .getDimension(R.dimen.name_margin_bottom));

      mParameters.put("description_fontsize",
          context.getResources().getDimension(R.dimen.description_fontsize));
      mParameters.put("description_margin_top", context.getResources()
          .getDimension(R.dimen.description_margin_top));

      mParameters.put("value_margin_top",
          context.getResources().getDimension(R.dimen.value_margin_top));

      mParameters.put("icon_size",
          context.getResources().getDimension(R.dimen.icon_size));

      // Saturation is multiplied by 1.5 and capped at 1: 0.5 becomes 0.75, and 0.8 would become
      // 1.2 and is held at 1. The inner disk is drawn only when these "h" keys exist.
      if (mParameters.containsKey("indicator_color_1")) {
        float[] hsv = new float[3];
        Color.colorToHSV(Math.round(mParameters.get("indicator_color_1")),
            hsv);
        hsv[1] *= 1.5;
        if (hsv[1] > 1)
          hsv[1] = 1;

        mParameters.put("indicator_color_1h",
            (float) Color.HSVToColor(hsv));
      }

      if (mParameters.containsKey("indicator_color_2")) {
        float[] hsv = new float[3];
        Color.colorToHSV(Math.round(mParameters.get("indicator_color_2")),
            hsv);
        hsv[1] *= 1.5;
        if (hsv[1] > 1)
          hsv[1] = 1;

        mParameters.put("indicator_color_2h",
            (float) Color.HSVToColor(hsv));
      }

      // Copying into a TreeMap sorts the keys whatever kind of map the utility returns.
      mColorMapping = new TreeMap<Integer, Integer>(
          Utils.getAQIStandard(context));

      // The main looper makes the rotation frames run on the UI thread, where invalidation is
      // expected.
      mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Lets callers override any colour or size key by name; the change shows on the next draw.
     */
    public void setParameters(String key, float value) {
      mParameters.put(key, value);
      invalidate();
    }

    /**
     * Does not invalidate, because the parent calls it from inside its own onDraw, just before
     * drawing the child.
     */
    public void setSize(float width, float height) {
      mWidth = width;
      mHeight = height;
    }

    /**
     * The canvas has already been translated to the child's top-left corner. An image child draws
     * its picture with value, description and name on top; otherwise a layered dial is drawn.
     */
    protected void onCustomizedDraw(Canvas canvas, DrawStyle style) {

      // The dial is bottom-aligned in its box, centred at (mWidth/2, mHeight - radius). A 200x300
      // slot gives radius 100 and a centre at (100, 200).
      float radius = Math.min(mWidth / 2f, mHeight / 2f);
      float yPos = 0;

      if (imageDrawable != null) {

        int iconWidth = imageDrawable.getIntrinsicWidth();
        int iconHeight = imageDrawable.getIntrinsicHeight();

        // Taking the smaller of the two ratios fits the whole picture inside the box. A 100x50
        // image in a 200x200 box gives ratios 2 and 4, so it is scaled by 2 to 200x100.
        float scale = mWidth / iconWidth;
        float scaleHeight = mHeight / iconHeight;

        if (scaleHeight < scale) {
          scale = scaleHeight;
        }

        iconWidth = Math.round(iconWidth * scale);
        iconHeight = Math.round(iconHeight * scale);

        int left = Math.round(mWidth / 2f - iconWidth / 2);
        int top = Math.round(mHeight / 2f - iconHeight / 2);
        int bottom = top + iconHeight;
        int right = left + iconWidth;

        imageDrawable.setBounds(left, top, right, bottom);
        imageDrawable.draw(canvas);

        float imageBottom = bottom;
        // The value text is centred on the picture, not on the dial.
        int textPosX = left + iconWidth / 2;
        int textPosY = top + iconHeight / 2;

        Rect rect = new Rect();
        if (mPaints.containsKey("text")) {
          Paint textPaint = mPaints.get("text");
          // The colour is set again on every draw because the paint is shared between draws and
          // follows the enabled state.
          if (this.isEnabled()) {
            textPaint.setColor(this.getContext().getResources()
                .getColor(R.color.home_label));
          } else {
            textPaint
                .setColor(this
                    .getContext()
                    .getResources()
                    .getColor(
                        R.color.home_label_disable));
          }

          if ((mParameters.containsKey("value_fontsize"))) {

            float textSize = mParameters.get("value_fontsize");

            if (style == DrawStyle.LARGE
                && mParameters.containsKey("value_fontsize_large")) {
              textSize = mParameters.get("value_fontsize_large");
            }

            textPaint.setTextSize(textSize);

            // With no value, "88" is only measured for placement while "----" is drawn, so the
            // dashes sit where a two-digit value would.
            String value = "88"; // default value

            if (mValue != Float.MIN_VALUE) {
              // %.0f rounds to a whole number, so 42.6 is shown as "43".
              value = String.format("%.0f", getValue());
            }

            textPaint.getTextBounds(value, 0, value.length(), rect);
            // Putting the baseline half the text height below the centre centres the glyphs
            // vertically.
            yPos = textPosY + rect.height() / 2;

            canvas.drawText(mValue == Float.MIN_VALUE ? "----" : value,
                textPosX - rect.width() / 2, yPos, textPaint);

          }

          if ((mDescription != null) && mDescription.length() > 0
              && (style == DrawStyle.LARGE)
              && (mParameters.containsKey("description_fontsize"))) {
            textPaint
                .setTextSize(mParameters.get("description_fontsize"));
            textPaint
                .getTextBounds(mDescription, 0, mDescription.length(),
                    rect);

            // The description is centred horizontally and placed its own height plus the top
            // margin below the value baseline.
            float valueWidth = mWidth / 2f - rect.width() / 2;
            float valueHeight = yPos;
            if (mParameters.containsKey("description_margin_top")) {
              valueHeight += mParameters.get("description_margin_top");
            }
            valueHeight += rect.height();

            canvas.drawText(mDescription, valueWidth, valueHeight,
                textPaint);
          }

          if ((mName != null) && mName.length() > 0
              && style == DrawStyle.SMALL
              && (mParameters.containsKey("name_fontsize"))) {

            if (mPaints.containsKey("name_label")) {
              textPaint = mPaints.get("name_label");
            }

            textPaint.setTextSize(mParameters.get("name_fontsize"));

            String name = new String(mName);
            // The usable line width is the box width less the name margin on both sides.
            float maxWidth = mWidth;

            if (mParameters.containsKey("name_margin_width")) {
              maxWidth = maxWidth
                  - 2 * mParameters.get("name_margin_width");
            }

            // breakText counts how many leading characters fit in maxWidth; if all of them fit,
            // the name takes one line.
            int count = textPaint.breakText(name, true, maxWidth, null);

            if (count == name.length()) {
              textPaint.getTextBounds(name, 0, name.length(), rect);

              float valueWidth = mWidth / 2f - rect.width() / 2;
              float valueHeight = imageBottom;
              if (mParameters.containsKey("name_margin_bottom")) {
                valueHeight += mParameters.get("name_margin_bottom");
              }
              valueHeight += rect.height();

              canvas.drawText(name, valueWidth, valueHeight, textPaint);
            } else {
              // Otherwise the name takes two lines: the part that fits, then the rest cut with an
              // ellipsis at maxWidth. For example, 20 characters with 12 fitting give 12 on the
              // first line and up to 8 on the second.
              String fs = name.substring(0, count);
              String ss = name.substring(count, name.length());
              CharSequence cs = TextUtils.ellipsize(ss, new TextPaint(
                  textPaint), maxWidth, TextUtils.TruncateAt.END);
              ss = (String) cs;

              float valueHeight = imageBottom;
              if (mParameters.containsKey("name_margin_bottom")) {
                valueHeight += mParameters.get("name_margin_bottom");
              }

              float valueWidth = mWidth / 2f;
              textPaint.getTextBounds(fs, 0, fs.length(), rect);

              valueWidth = valueWidth - rect.width() / 2;
              // Each line moves down by its own text height, so the second line sits below the
              // first.
              valueHeight = valueHeight + rect.height();
              canvas.drawText(fs, valueWidth, valueHeight, textPaint);

              valueWidth = mWidth / 2f;
              textPaint.getTextBounds(ss, 0, ss.length(), rect);
              valueWidth = valueWidth - rect.width() / 2;
              valueHeight = valueHeight + rect.height();
              canvas.drawText(ss, valueWidth, valueHeight, textPaint);
            }
          }

        }
      } else {
        // Dial layers, back to front: translucent full circle, outer gradient disk, rotating inner
        // gradient disk, then the background drawable or a solid inner disk, then the text and
        // icon.
        if (mPaints.containsKey("background")) {
          Paint bgPaint = mPaints.get("background");
          canvas.drawCircle(mWidth / 2f, mHeight - radius, radius, bgPaint);
        }

        if (mPaints.containsKey("indicator_1")
            && mParameters.containsKey("indicator_color_1")
            && mParameters.containsKey("indicator_color_2")) {
          Paint indicatorPaint = mPaints.get("indicator_1");

          // The gradient runs diagonally across the disk's bounding square, from the top-left
          // colour to the bottom-right colour.
          float indicatorRadius = radius * INDICATOR_LEVE1_FACTOR;
          indicatorPaint
              .setShader(new LinearGradient(mWidth / 2f - indicatorRadius,
                  mHeight - radius - indicatorRadius, mWidth / 2f
                      + indicatorRadius, mHeight - radius
                      + indicatorRadius, Math.round(mParameters
                      .get("indicator_color_1")),
                  Math.round(mParameters.get("indicator_color_2")),
                  Shader.TileMode.REPEAT));
          canvas.drawCircle(mWidth / 2f, mHeight - radius,
              indicatorRadius, indicatorPaint);
        }

        // 内同心轴。。。。。
        if (mPaints.containsKey("indicator_2")
            && mParameters.containsKey("indicator_color_1h")
            && mParameters.containsKey("indicator_color_2h")) {
          Paint indicatorPaint = mPaints.get("indicator_2");

          float indicatorRadius = radius * INDICATOR_LEVE2_FACTOR;

          // Translating to the dial centre makes the rotation spin about that centre, and
          // save/restore keeps both changes away from the later layers.
          canvas.save();
          canvas.translate(mWidth / 2f, mHeight - radius);
          indicatorPaint
              .setShader(new LinearGradient(-indicatorRadius,
                  -indicatorRadius, indicatorRadius, indicatorRadius,
                  Math.round(mParameters.get("indicator_color_1h")),
                  Math.round(mParameters.get("indicator_color_2h")),
                  Shader.TileMode.REPEAT));
          canvas.rotate(mRotate);
          canvas.drawCircle(0, 0, indicatorRadius, indicatorPaint);
          canvas.restore();

        }

        // The drawable covers the same square as the rotating disk, so the solid level-3 disk is
        // drawn only when no background drawable is set.
        if (drawableBackground != null) {

          float indicatorRadius = radius * INDICATOR_LEVE2_FACTOR;
          drawableBackground.setBounds(
              Math.round(mWidth / 2f - indicatorRadius),
              Math.round(mHeight - radius - indicatorRadius),
              Math.round(mWidth / 2f + indicatorRadius),
              Math.round(mHeight - radius + indicatorRadius));

          drawableBackground.draw(canvas);

        } else if (mPaints.containsKey("indicator_3")) {
          Paint indicatorPaint = mPaints.get("indicator_3");
          float indicatorRadius = radius * INDICATOR_LEVE3_FACTOR;
          canvas.drawCircle(mWidth / 2f, mHeight - radius,
              indicatorRadius, indicatorPaint);
        }

        Rect rect = new Rect();
        // yPos starts at the dial centre. Once the value is drawn it becomes the lower edge of the
        // icon that sits above the value.
        yPos = mHeight - radius;

        if (mPaints.containsKey("text")) {
          Paint textPaint = mPaints.get("text");
          if (this.isEnabled()) {
            textPaint.setColor(this.getContext().getResources()
                .getColor(R.color.home_label));
          } else {
            textPaint
                .setColor(this
                    .getContext()
                    .getResources()
                    .getColor(
                        R.color.home_label_disable));
          }
          // baseline of the value text, the description goes below it
          float baseline = 0;
          if ((mParameters.containsKey("value_fontsize"))) {
            float textSize = mParameters.get("value_fontsize");
            if (style == DrawStyle.LARGE
                && mParameters.containsKey("value_fontsize_large")) {
              textSize = mParameters.get("value_fontsize_large");
            }
            textPaint.setTextSize(textSize);

            String value = "88"; // default value

            if (mValue != Float.MIN_VALUE) {
              value = String.format("%.0f", getValue());
            }

            textPaint.measureText(value);

            textPaint.getTextBounds(value, 0, value.length(), rect);
            // Subtracting rect.left removes the glyphs' side bearing, so the visible ink, not the
            // advance box, is centred.
            float valueWidth = mWidth / 2f - rect.width() / 2 - rect.left;
            baseline = rect.height() / 2 + (mHeight - radius);
            canvas.drawText(mValue == Float.MIN_VALUE ? "----" : value,
                valueWidth, baseline, textPaint);

            // The icon bottom is the top of the value text less the margin. Baseline 220, text
            // height 40 and margin 10 give 170, so a 48 px icon spans 122 to 170.
            yPos = baseline - rect.height();
            if (mParameters.containsKey("value_margin_top")) {
              yPos -= mParameters.get("value_margin_top");
            }
          }

          if ((mDescription != null) && mDescription.length() > 0
              && (style == DrawStyle.LARGE)
              && (mParameters.containsKey("description_fontsize"))) {
            textPaint
                .setTextSize(mParameters.get("description_fontsize"));
            textPaint
                .getTextBounds(mDescription, 0, mDescription.length(),
                    rect);

            float valueWidth = mWidth / 2f - rect.width() / 2;
            // The description hangs below the value baseline, not below the dial.
            float valueHeight = baseline;
            if (mParameters.containsKey("description_margin_top")) {
              valueHeight += mParameters.get("description_margin_top");
            }
            valueHeight += rect.height();

            canvas.drawText(mDescription, valueWidth, valueHeight,
                textPaint);
          }

          if ((mName != null) && mName.length() > 0
              && style == DrawStyle.SMALL
              && (mParameters.containsKey("name_fontsize"))) {

            if (mPaints.containsKey("name_label")) {
              textPaint = mPaints.get("name_label");
            }

            textPaint.setTextSize(mParameters.get("name_fontsize"));

            String name = new String(mName);
            float maxWidth = mWidth;

            if (mParameters.containsKey("name_margin_width")) {
              maxWidth = maxWidth
                  - 2 * mParameters.get("name_margin_width");
            }

            int count = textPaint.breakText(name, true, maxWidth, null);

            if (count == name.length()) {
              textPaint.getTextBounds(name, 0, name.length(), rect);

              float valueWidth = mWidth / 2f - rect.width() / 2;
              // The name starts at mHeight, below the child's own box, so it is drawn in parent
              // space under the dial. Side slots are only 0.53 of the parent's height, which
              // leaves room there.
              float valueHeight = mHeight + rect.height();
              if (mParameters.containsKey("name_margin_bottom")) {
                valueHeight += mParameters.get("name_margin_bottom");
              }

              canvas.drawText(name, valueWidth, valueHeight, textPaint);
            } else {
              String fs = name.substring(0, count);
              String ss = name.substring(count, name.length());
              CharSequence cs = TextUtils.ellipsize(ss, new TextPaint(
                  textPaint), maxWidth, TextUtils.TruncateAt.END);
              ss = (String) cs;

              float valueHeight = mHeight;
              if (mParameters.containsKey("name_margin_bottom")) {
                valueHeight += mParameters.get("name_margin_bottom");
              }

              float valueWidth = mWidth / 2f;
              textPaint.getTextBounds(fs, 0, fs.length(), rect);
              valueWidth = valueWidth - rect.width() / 2;
              valueHeight = valueHeight + rect.height();
              canvas.drawText(fs, valueWidth, valueHeight, textPaint);
              valueWidth = mWidth / 2f;
              textPaint.getTextBounds(ss, 0, ss.length(), rect);
              valueWidth = valueWidth - rect.width() / 2;
              valueHeight = valueHeight + rect.height();
              canvas.drawText(ss, valueWidth, valueHeight, textPaint);
            }
          }

        }

        // The icon is drawn only for the centred child and sits centred above the value text.
        if ((mIcon != null) && (style == DrawStyle.LARGE)
            && (mParameters.containsKey("icon_size"))) {
          float left = mWidth / 2f - mParameters.get("icon_size") / 2f;
          mIcon.setBounds(
              Math.round(left),
              Math.round(yPos - mParameters.get("icon_size")),
              Math.round(left + mParameters.get("icon_size")),
              Math.round(yPos));

          mIcon.draw(canvas);
        }

      }
    }

    /**
     * With the paint map empty, every paint-gated layer is skipped, including the text; the shared
     * background drawable and any image are still drawn.
     */
    public void hideDisplay() {
      mName = null;
      mPaints.clear();
    }

    /**
     * The point is in parent coordinates. The test uses the square around the bottom-aligned dial,
     * not the circle itself, and invisible children never match, so children outside the five
     * slots cannot be hit.
     */
    public boolean hitTest(int[] point) {

      if (getVisibility() != VISIBLE)
        return false;

      float radius = Math.min(mWidth / 2f, mHeight / 2f);

      // getLeft and getTop hold the placement the parent set during the last draw.
      int[] position = new int[] { point[0] - getLeft(),
          point[1] - getTop() };

      if (position[0] < mWidth / 2f - radius
          || position[0] > mWidth / 2f + radius)
        return false;

      if (position[1] < mHeight - radius * 2
          || position[1] > mHeight)
        return false;

      return true;
    }

    /**
     * Never returns null: a missing name comes back as an empty string.
     */
    public String getName() {
      if (mName == null) {
        return "";
      } else {
        return mName;
      }
    }

    public void setName(String name) {
      mName = name;
      invalidate();
    }

    public Drawable getIcon() {
      return mIcon;
    }

    public void setIcon(Drawable icon) {
      this.mIcon = icon;
      this.postInvalidate();
    }

    public String getDescription() {
      return mDescription;
    }

    public void setDescription(String description) {
      this.mDescription = description;
      invalidate();
    }

    public float getValue() {
      return mValue;
    }

    /**
     * The gradient colours follow the value, so they are recomputed before the redraw.
     */
    public void setValue(float value) {
      this.mValue = value;

      genIndicatorColors();

      invalidate();
    }

    /**
     * Walks the thresholds in ascending order. curr stops at the colour of the first key at or
     * above mValue, and prev at the colour before it. With {50: A, 100: B, 150: C} and value 120
     * the result is B to C; value 30 gives A to A; value 200 runs off the end and keeps B to C. An
     * empty map leaves both at Float.MIN_VALUE, which rounds to colour 0.
     */
    public void genIndicatorColors() {
      float prev = Float.MIN_VALUE;
      float curr = Float.MIN_VALUE;

      for (Map.Entry<Integer, Integer> entry : mColorMapping.entrySet()) {
        if (prev == Float.MIN_VALUE) {
          prev = entry.getValue();
        } else {
          prev = curr;
        }

        if (mValue > entry.getKey()) {
          curr = entry.getValue();
        } else {
          curr = entry.getValue();
          break;
        }
      }

      mParameters.put("indicator_color_1", prev);
      mParameters.put("indicator_color_2", curr);

      if (mParameters.containsKey("indicator_color_1")) {
        float[] hsv = new float[3];
        Color.colorToHSV(Math.round(mParameters.get("indicator_color_1")),
            hsv);
        hsv[1] *= 1.5;
        if (hsv[1] > 1)
          hsv[1] = 1;

        mParameters.put("indicator_color_1h",
            (float) Color.HSVToColor(hsv));
      }

      if (mParameters.containsKey("indicator_color_2")) {
        float[] hsv = new float[3];
        Color.colorToHSV(Math.round(mParameters.get("indicator_color_2")),
            hsv);
        hsv[1] *= 1.5;
        if (hsv[1] > 1)
          hsv[1] = 1;

        mParameters.put("indicator_color_2h",
            (float) Color.HSVToColor(hsv));
      }
    }

    /**
     * Sends the redraw request to the parent for the child's current rectangle instead of calling
     * super, and only while the child is visible and has a parent.
     */
    @Override
    public void invalidate() {

      if ((this.getVisibility() == View.VISIBLE) && (mParent != null)) {
        mParent.postInvalidate(this.getLeft(), this.getTop(),
            Math.round(this.getLeft() + mWidth),
            Math.round(this.getTop() + mHeight));
      }

    }

    /**
     * Resetting first means enabling restarts the spin from 0, and disabling removes the pending
     * frame and redraws at rotation 0.
     */
    public void animation(boolean enable) {
      mAnimation.reset();
      if (enable) {
        mEnableAnimation = true;
        mHandler.post(mAnimation);
      } else {
        mEnableAnimation = false;
        mHandler.removeCallbacks(mAnimation);
        invalidate();
      }
    }

    public boolean getEnableAnimation() {
      return mEnableAnimation;
    }

    public String getStrindID() {

      return mStrindID;
    }

    public void setStrindID(String mStrindID) {

      this.mStrindID = mStrindID;
    }

    public void setSourceType(String type) {
      mSourceType = type;
    }

    public String getSourceType() {
      return mSourceType;
    }

    /**
     * A non-null drawable switches the child to picture mode; null returns it to the dial.
     */
    public void setDrawable(Drawable drawable) {
      imageDrawable = drawable;
      invalidate();
    }

  }

  /**
   * Fired when the focus changes while drawing, when a focused child is deleted, and from
   * triggerFocusListener.
   */
  public interface OnItemClickListener {
    public void onItemClick(View view, WheelViewChild child);
  }

  /**
   * onDoubleItemClick receives the running number of taps on the focused child.
   */
  public interface OnItemMultipleClickListener {
    public void onItemLongPressed(View view, WheelViewChild child);

    public void onDoubleItemClick(View view, WheelViewChild child,
        int clicks);
  }

  private static String TAG = "WheelView";

  Context mContext;

  /**
   * List order is display order; index i is shown when mCurrentPosition is near i.
   */
  ArrayList<WheelViewChild> mWheelViewChilds = new ArrayList<WheelViewChild>();

  /**
   * Five slot rectangles from left to right, filled in onSizeChanged; onDraw reads them, so a size
   * pass must happen before the first draw.
   */
  RectF mChildsLayout[];

  /**
   * Fractional index of the child in the centre slot. Float.MIN_VALUE means it is not yet set, and
   * the first onDraw replaces it with 0.
   */
  float mCurrentPosition = Float.MIN_VALUE;
  /**
   * Slot sizes as fractions of this view's width and height; the centre slot is much wider and
   * taller than the side slots.
   */
  private static float FOCUS_WIDTH_SCALE = 0.625f;
  private static float FOCUS_HEIGHT_SCALE = 1f;
  private static float UNFOCUS_WIDTH_SCALE = 0.175f;
  private static float UNFOCUS_HEIGHT_SCALE = 0.53f;

  /**
   * Release speed in pixels per second at or above which the release counts as a fling rather than
   * a tap or drag.
   */
  private static float SWIPE_THREASHOLD = 500f;

  /**
   * Maximum movement in pixels on each axis between down and up for a release to count as a tap.
   */
  private static float CLICK_THREASHOLD = 10f;

  /**
   * How close a child must be to a whole slot to get the LARGE or SMALL draw style.
   */
  private static float DRAWSTYLE_THREASHOLD = 0.1f;

  private VelocityTracker mVelocityTracker = null;
  /**
   * X of the last handled event, used to compute each drag step.
   */
  private float mPreviousMotionEventX = 0;
  /**
   * Down point relative to this view, compared with the up point to detect a tap.
   */
  private float mClickMotionEventX = 0;
  private float mClickMotionEventY = 0;

  private Handler mHandler = null;
  /**
   * Keeps this view so that anonymous runnables can pass it to the listeners.
   */
  private View mView;

  private WheelViewChild mCurrentFocus = null;
  private OnItemClickListener mOnItemClickListener = null;
  private OnItemMultipleClickListener mOnItemMultipleClickListener = null;

  /**
   * Number of taps on the focused child; reset after a double-tap timeout with no further tap.
   */
  private int mClickCount = 0;

  /**
   * One shared instance, so a new target simply replaces the old one through setTarget.
   */
  private PagerAnimation mPagerAnimation = new PagerAnimation();

  private Runnable mClickResetRunnable = new Runnable() {
    @Override
    public void run() {
      mClickCount = 0;
    }
  };

  /**
   * Moves mCurrentPosition toward the target by the real elapsed time, at 0.1 per 30 ms, so one
   * child's width takes 300 ms. A 45 ms gap moves 45 * 0.1 / 30 = 0.15.
   */
  public class PagerAnimation implements Runnable {

    private static final String TAG = "PagerAnimation";

    private static final long INTERVAL = 30;

    private static final float OFFSET_SCALE = 0.1f;

    private float mTargetPosition;
    private Date mDatetime;

    public void setTarget(float target) {
      this.mTargetPosition = target;
      // Clearing the time makes the next run only start timing, so the first step is not measured
      // from an old frame.
      mDatetime = null;
    }

    @Override
    public void run() {

      // The first run moves nothing; it stamps the time and schedules the first real step.
      if (mDatetime == null) {
        mDatetime = new Date();
        mHandler.removeCallbacks(mPagerAnimation);
        mHandler.postDelayed(mPagerAnimation, INTERVAL);
      } else {
        Date current = new Date();
        float diff = current.getTime() - mDatetime.getTime();

        // Each direction clamps at the target, so an overshoot lands exactly on it and the
        // equality test below can stop the loop.
        if (mCurrentPosition > mTargetPosition) {
          mCurrentPosition = mCurrentPosition - ((diff * OFFSET_SCALE) / INTERVAL);

          if (mCurrentPosition < mTargetPosition) {
            mCurrentPosition = mTargetPosition;
          }
        }

        if (mCurrentPosition < mTargetPosition) {
          mCurrentPosition = mCurrentPosition + ((diff * OFFSET_SCALE) / INTERVAL);

          if (mCurrentPosition > mTargetPosition) {
            mCurrentPosition = mTargetPosition;
          }
        }

        // Both position and target are kept within the list's index range.
        if (mCurrentPosition < 0) {
          mCurrentPosition = 0;
        }

        if (mCurrentPosition > mWheelViewChilds.size() - 1) {
          mCurrentPosition = mWheelViewChilds.size() - 1;
        }

        if (mTargetPosition < 0) {
          mTargetPosition = 0;
        }

        if (mTargetPosition > mWheelViewChilds.size() - 1) {
          mTargetPosition = mWheelViewChilds.size() - 1;
        }

        postInvalidate();

        // Stops rescheduling once the target is reached, so a snap needs no explicit cancel.
        if (mCurrentPosition != mTargetPosition) {
          mDatetime = current;
          mHandler.removeCallbacks(mPagerAnimation);
          mHandler.postDelayed(mPagerAnimation, INTERVAL);
        }

      }
    }
  };

  /**
   * Creates the Handler that runs the pager animation and posted listener calls on the UI thread;
   * the slot array is filled later, in onSizeChanged.
   */
  public WheelView(Context context, AttributeSet attrs) {
    super(context, attrs);

    mContext = context;
    mHandler = new Handler(mContext.getMainLooper());

    mChildsLayout = new RectF[5];
    mView = this;

  }

  /**
   * Appends a child bound to this view and requests a redraw.
   */
  public WheelViewChild createChildView(String name) {
    WheelViewChild child = new WheelViewChild(mContext, null, this);
    child.setName(name);
    mWheelViewChilds.add(child);

    postInvalidate();

    return child;
  }

  /**
   * List.add(index, ...) throws IndexOutOfBoundsException for an index outside 0..size;
   * mCurrentPosition is not shifted here.
   */
  public WheelViewChild createChildView(int index, String name) {
    WheelViewChild child = new WheelViewChild(mContext, null, this);
    child.setName(name);
    mWheelViewChilds.add(index, child);

    postInvalidate();

    return child;
  }

  /**
   * The index is read before removal so that it can be compared with the focus position. A deleted
   * focus moves to defaultView if it is still listed, otherwise to the first child, and the
   * listener is posted. Always returns true.
   */
  public boolean deletChildView(WheelViewChild view, WheelViewChild defaultView) {
    int index = mWheelViewChilds.indexOf(view);
    mWheelViewChilds.remove(view);

    if (mCurrentFocus == view) {
      if (mWheelViewChilds.size() > 0) {
        if ((defaultView != null) && (mWheelViewChilds.contains(defaultView))) {
          mCurrentFocus = defaultView;
        } else {
          mCurrentFocus = mWheelViewChilds.get(0);
        }

        if (mOnItemClickListener != null) {

          // Posting defers the callback to a later pass of the UI loop, and it reads mCurrentFocus
          // when it runs, not when it was posted.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(mView, mCurrentFocus);
              }
            }

          });
        }
      }
      if (mCurrentPosition < 0) {
        mCurrentPosition = 0;
      }
      // Position is clamped to the shrunk list when the removed child was focused.
      if (mCurrentPosition > mWheelViewChilds.size() - 1) {
        mCurrentPosition = mWheelViewChilds.size() - 1;
      }
    } else if (index >= 0 && index < Math.round(mCurrentPosition)) {
      // A child before the focused one was removed, so the position moves back with the
      // focused child and it stays in the middle slot.
      mCurrentPosition = mCurrentPosition - 1;
    }
    // The redraw places the remaining children at the adjusted position.
    postInvalidate();

    return true;
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mOnItemClickListener = listener;
  }

  public void setOnItemMultipleClickListener(OnItemMultipleClickListener listener) {
    mOnItemMultipleClickListener = listener;
  }

  /**
   * Each child gets a fractional slot pos = i - position + 2. With position 3.4, child 5 has pos
   * 3.6: it sits between slots 3 and 4 with weights 0.4 and 0.6. Only pos in 0..4 is drawn.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Before any scroll, the first child is placed in the centre slot.
    if (mCurrentPosition == Float.MIN_VALUE) {
      mCurrentPosition = 0;
    }

    for (int i = 0; i < mWheelViewChilds.size(); i++) {
      WheelViewChild child = mWheelViewChilds.get(i);
      float pos = i - mCurrentPosition + 2;

      // INVISIBLE makes hitTest reject off-screen children and stops their invalidate calls.
      if ((pos < 0) || (pos > 4)) {
        child.setVisibility(INVISIBLE);
        continue;
      } else {
        child.setVisibility(VISIBLE);
      }

      int left = (int) Math.floor(pos);
      int right = (int) Math.ceil(pos);

      RectF rectLeft = mChildsLayout[left];
      RectF rectRight = mChildsLayout[right];

      float w1 = Math.abs(pos - right);
      float w2 = Math.abs(pos - left);
      float w = w1 + w2;

      // w is 0 only when pos is a whole number, so left and right name the same slot and no
      // weighting is needed.
      if (w == 0) {
        child.setLeft((int) rectLeft.left);
        child.setTop((int) rectLeft.top);
        child.setSize(rectLeft.width(), rectLeft.height());
      } else {
        w1 = w1 / w;
        w2 = w2 / w;

        // Linear blend of the two slots' position and size: the weight of each slot is the
        // distance to the other slot.
        child.setLeft((int) (rectLeft.left * w1 + rectRight.left * w2));
        child.setTop((int) (rectLeft.top * w1 + rectRight.top * w2));
        child.setSize((rectLeft.width() * w1 + rectRight.width() * w2),
            (rectLeft.height() * w1 + rectRight.height() * w2));
      }

      canvas.save();
      // Moves the origin to the child's corner so that it can draw in its own coordinates.
      canvas.translate(child.getLeft(), child.getTop());

      WheelViewChild.DrawStyle s = WheelViewChild.DrawStyle.NONE;
      // Focus is decided while drawing: the child within 0.1 of the centre slot becomes the focus,
      // and the listener is posted once for each change.
      if (Math.abs((pos) - 2) < DRAWSTYLE_THREASHOLD) {
        if (mCurrentFocus != child) {
          mCurrentFocus = child;
          if (mOnItemClickListener != null) {

            mHandler.post(new Runnable() {
              @Override
              public void run() {
                if (mOnItemClickListener != null) {
                  mOnItemClickListener.onItemClick(mView, mCurrentFocus);
                }
              }

            });
          }
        }

        s = WheelViewChild.DrawStyle.LARGE;
      } else if (Math.abs(pos - left) < DRAWSTYLE_THREASHOLD
          || Math.abs(pos - right) < DRAWSTYLE_THREASHOLD) {
        s = WheelViewChild.DrawStyle.SMALL;
      }

      child.onCustomizedDraw(canvas, s);

      canvas.restore();
    }
  }

  /**
   * With w = 1000 and h = 400, side slots are 175 wide and 212 tall. Slots run -326..-151,
   * 12..187, 175..800, 788..963 and 1126..1301, so the two outer slots lie off screen and children
   * slide in and out from beyond the edges. The offsets of ±12 and ±24 pull side slots toward the
   * centre; every slot is top-aligned.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // five slots from left to right, the focused one in the middle
    float x = -UNFOCUS_WIDTH_SCALE * w * 2;
    mChildsLayout[0] = new RectF(x + 24, 0,
        UNFOCUS_WIDTH_SCALE * w + x + 24, 0 + UNFOCUS_HEIGHT_SCALE * h);
    x = x + UNFOCUS_WIDTH_SCALE * w * 2;
    mChildsLayout[1] = new RectF(x + 12, 0,
        UNFOCUS_WIDTH_SCALE * w + x + 12, 0 + UNFOCUS_HEIGHT_SCALE * h);
    x = x + UNFOCUS_WIDTH_SCALE * w;
    mChildsLayout[2] = new RectF(x, 0,
        FOCUS_WIDTH_SCALE * w + x, 0 + FOCUS_HEIGHT_SCALE * h);
    x = x + FOCUS_WIDTH_SCALE * w;
    mChildsLayout[3] = new RectF(x - 12, 0,
        UNFOCUS_WIDTH_SCALE * w + x - 12, 0 + UNFOCUS_HEIGHT_SCALE * h);
    x = x + UNFOCUS_WIDTH_SCALE * w * 2;
    mChildsLayout[4] = new RectF(x - 24, 0,
        x + UNFOCUS_WIDTH_SCALE * w - 24, 0 + UNFOCUS_HEIGHT_SCALE * h);
  }

  /**
   * Called by the pager for each touch event. Touches outside this view's screen rectangle are
   * ignored unless a gesture is already being tracked; otherwise the event is used and true is
   * returned.
   */
  @Override
  public boolean onCustomizeTouchEvent(MotionEvent event) {
    int[] loc = new int[2];
    this.getLocationOnScreen(loc);
    Rect globalVisibleRect = new Rect(loc[0], loc[1], loc[0] + this.getWidth(),
        loc[1] + this.getHeight());

    if (!globalVisibleRect.contains((int) event.getRawX(), (int) event.getRawY())) {
      if (mVelocityTracker == null) {

        return false;
      }
    }

    int actionIndex = event.getActionIndex();
    int actionMasked = event.getActionMasked();
    int pointerId = event.getPointerId(actionIndex);

    // loc is reused for the touch point relative to this view, built from raw screen coordinates.
    loc[0] = (int) (event.getRawX() - loc[0]);
    loc[1] = (int) (event.getRawY() - loc[1]);

    float velocityX;
    float velocityY;

    switch (actionMasked) {
    // A new press gets a fresh tracker and stops any running snap, so the finger takes over from
    // the animation.
    case MotionEvent.ACTION_DOWN: {
      if (mVelocityTracker == null) {
        mVelocityTracker = VelocityTracker.obtain();
      } else {

        mVelocityTracker.clear();
      }
      mVelocityTracker.addMovement(event);

      velocityX = 0;
      velocityY = 0;

      mPreviousMotionEventX = event.getX();
      mClickMotionEventX = loc[0];
      mClickMotionEventY = loc[1];
      mHandler.removeCallbacks(mPagerAnimation);
      break;
    }

    case MotionEvent.ACTION_MOVE: {
      if (mVelocityTracker != null) {
        mVelocityTracker.addMovement(event);

        // Units of 1000 give velocities in pixels per second, the unit the swipe threshold uses.
        mVelocityTracker.computeCurrentVelocity(1000);
        velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker,
            pointerId);
        velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker,
            pointerId);
      } else {
        velocityY = 0;
        velocityX = 0;
      }
      break;
    }

    case MotionEvent.ACTION_UP: {

      if (mVelocityTracker != null) {
        mVelocityTracker.addMovement(event);

        mVelocityTracker.computeCurrentVelocity(1000);
        velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker,
            pointerId);
        velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker,
            pointerId);

        try {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        } catch (Exception ex) {
        }
      } else {
        velocityY = 0;
        velocityX = 0;
      }
      break;
    }

    case MotionEvent.ACTION_CANCEL: {
      if (mVelocityTracker != null) {
        try {
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        } catch (Exception ex) {
        }
      }

      velocityX = 0;
      velocityY = 0;
      break;
    }

    default:
      velocityX = 0;
      velocityY = 0;
      break;
    }

    boolean horizontal = false;

    // A move counts as a drag only when horizontal speed beats vertical speed, so mostly vertical
    // motion leaves the position alone.
    if (actionMasked == MotionEvent.ACTION_MOVE) {
      horizontal = (Math.abs(velocityX) > Math.abs(velocityY));
    }

    if (horizontal && actionMasked == MotionEvent.ACTION_MOVE) {
      // One centre-slot width of finger travel moves one child. With width 1000 the base is 625,
      // so dragging 125 px to the right lowers the position by 0.2.
      float offset = event.getX() - mPreviousMotionEventX;
      float base = getWidth() * FOCUS_WIDTH_SCALE;

      mCurrentPosition = mCurrentPosition - (offset / base);

      if (mCurrentPosition < 0) {
        mCurrentPosition = 0;
      }

      if (mCurrentPosition > mWheelViewChilds.size() - 1) {
        mCurrentPosition = mWheelViewChilds.size() - 1;
      }

      mPreviousMotionEventX = event.getX();
      postInvalidate();
    }

    // A slow release checks for a tap and snaps to the nearest child; a fast release snaps one way
    // in the direction of the fling.
    if (actionMasked == MotionEvent.ACTION_UP) {

      float target = Float.MIN_VALUE;

      if (Math.abs(velocityX) < SWIPE_THREASHOLD) {
        if (Math.abs(mClickMotionEventX - loc[0]) < CLICK_THREASHOLD
            && Math.abs(mClickMotionEventY - loc[1]) < CLICK_THREASHOLD) {

          int size = mWheelViewChilds.size();

          for (int i = 0; i < size; i++) {
            // loc is relative to this view, the same space hitTest compares against, and the first
            // matching child wins.
            if (mWheelViewChilds.get(i).hitTest(loc)) {
              target = i;
              Object child = mWheelViewChilds.get(i);
              // Repeated taps on the focused child are counted and reported; the counter is reset
              // after a double-tap timeout of no further tap, and a tap on another child resets
              // it.
              if (child == mCurrentFocus) {
                mClickCount++;

                if (mOnItemMultipleClickListener != null) {
                  mOnItemMultipleClickListener.onDoubleItemClick(mView,
                      mCurrentFocus, mClickCount);
                }
                mHandler.removeCallbacks(mClickResetRunnable);
                mHandler.postDelayed(mClickResetRunnable,
                    ViewConfiguration.getDoubleTapTimeout());
              } else {
                mClickCount = 0;
              }
              break;
            }
          }
        }

        // nearest whole position to the current one
        int left = (int) Math.floor(mCurrentPosition);
        int right = (int) Math.ceil(mCurrentPosition);

        float nearest = right;
        if (Math.abs(mCurrentPosition - left) < Math.abs(mCurrentPosition - right)) {
          nearest = left;
        }

        // A tapped child other than the snap point becomes the target and plays a click sound;
        // otherwise the view snaps to the nearest index.
        if ((target != Float.MIN_VALUE) && (target != nearest)) {
          mView.playSoundEffect(SoundEffectConstants.CLICK);
        } else {
          target = nearest;
        }

      } else {
        // A rightward fling (positive velocity) floors toward earlier children and a leftward one
        // ceils: from 2.3 they give 2 and 3. A whole position stays put.
        if (velocityX > 0) {
          target = (int) Math.floor(mCurrentPosition);
        } else {
          target = (int) Math.ceil(mCurrentPosition);
        }
      }

      if (target < 0) {
        target = 0;
      }

      if (target > mWheelViewChilds.size() - 1) {
        target = mWheelViewChilds.size() - 1;
      }

      // The animation is only started when there is distance to cover.
      if (mCurrentPosition != target) {
        mPagerAnimation.setTarget(target);
        mHandler.removeCallbacks(mPagerAnimation);
        mHandler.post(mPagerAnimation);
      }
    }

    return true;
  }

  /**
   * Finds the child by identity and animates to its index; a child not in the list does nothing.
   */
  public void scrollTo(WheelViewChild view) {

    int size = mWheelViewChilds.size();

    float target = Float.MIN_VALUE;

    for (int i = 0; i < size; i++) {
      if (mWheelViewChilds.get(i) == view) {
        target = i;
        break;
      }
    }

    if (target != Float.MIN_VALUE) {
      mPagerAnimation.setTarget(target);
      mHandler.removeCallbacks(mPagerAnimation);
      mHandler.post(mPagerAnimation);
    }
  }

  /**
   * Needs at least two children and wraps from the last index to 0. With four children at position
   * 3 the target is 4, which is at or above the size, so the carousel slides back to 0.
   */
  public void scrollToNext() {

    int size = mWheelViewChilds.size();

    float target = Float.MIN_VALUE;

    if (size > 1) {
      target = mCurrentPosition + 1;

      if (target >= size) {
        target = 0;
      }

    }

    if (target != Float.MIN_VALUE) {
      mPagerAnimation.setTarget(target);
      mHandler.removeCallbacks(mPagerAnimation);
      mHandler.post(mPagerAnimation);
    }
  }

  /**
   * Calls the listener at once on the caller's thread, unlike the posted calls made from drawing
   * and deletion.
   */
  public void triggerFocusListener() {
    if (mOnItemClickListener != null) {
      mOnItemClickListener.onItemClick(this, mCurrentFocus);
    }
  }

  public WheelViewChild getCurrentFocus() {
    return mCurrentFocus;
  }

  /**
   * Jumps without animation. mCurrentFocus itself changes on the next draw, when the child lands
   * in the centre slot.
   */
  public void setCurrentFocus(WheelViewChild current) {
    for (int i = 0; i < mWheelViewChilds.size(); i++) {
      if (mWheelViewChilds.get(i) == current) {
        mCurrentPosition = i;
        postInvalidate();
        break;
      }
    }
  }

  /**
   * Collections.sort is stable. mCurrentPosition is kept, so the centre shows whichever child now
   * has that index, and the focus follows on the next draw.
   */
  public void performSort(Comparator<? super WheelViewChild> comparator) {
    Collections.sort(mWheelViewChilds, comparator);
    postInvalidate();
  }
}
