package com.beltaria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/* A ViewPager with vertical scroll instead of horizontal scroll.
 */
@SuppressLint("NewApi")
public class VerticalViewPager extends ViewPager {

    boolean mScrolling = false;
    private ScrollerCustomDuration mScroller = null;

    public VerticalViewPager(Context context) {
        super(context);
        init();
        postInitViewPager();
    }

    public VerticalViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
        postInitViewPager();
    }

    private void init() {
        // The majority of the magic happens here
        setPageTransformer(true, new VerticalPageTransformer());
        // The easiest way to get rid of the overscroll drawing that happens on the left and right
        setOverScrollMode(OVER_SCROLL_NEVER);

        setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    mScrolling = false;
                } else {
                    mScrolling = true;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }


    /*
     * Convert x,y coordinates to controled coordinates (see VerticalPageTransformer.transformPage).
     *
     * @param event The event to be converted
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Swapping x and y makes a vertical drag arrive as the horizontal drag the base pager
            // handles. The event is changed in place, so any later reader of it sees the swapped
            // coordinates.
            event.setLocation(event.getY(), event.getX());
            return super.onTouchEvent(event);
        } catch (Exception e) {
            // Any exception from the base touch handling is swallowed and the touch is reported as
            // not handled.
            return false;
        }
    }

    public class ScrollerCustomDuration extends Scroller {

        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context) {
            super(context);
        }

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }


        /**
         * Set the factor by which the duration will change
         */
        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration is scaled and truncated to an int. For example, 250 ms with a factor of
            // 2.5 gives 625 ms, and any factor between 0 and 1 shortens the animation.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        // This throws NullPointerException if the reflection in postInitViewPager failed and
        // mScroller stayed null.
        mScroller.setScrollDurationFactor(scrollFactor);
    }

    private void postInitViewPager() {
        try {
            // Reflection reaches the base pager's private scroller and interpolator fields by
            // name. If either name is absent, the catch below leaves mScroller null and the
            // default scroller in use.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // The new scroller reuses the base pager's interpolator, so page animations keep their
            // easing and only their duration changes.
            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages more than one page from the current one are hidden.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                view.setAlpha(1);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);
                //set Y position to swipe in from top
                float yPosition = position * pageHeight;
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
