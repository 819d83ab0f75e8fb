package com.beltaria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Like the vertical pager, this class installs its scroller into the base pager, so the scroll
 * duration factor applies to page animations.
 */
public class ViewPagerScrollController extends ViewPager {

    private ScrollerCustomDuration  mScroller = null;


    public ViewPagerScrollController(Context   context) {
        super(context);
        postInitViewPager();
    }
    public ViewPagerScrollController(Context   context,  AttributeSet attrs){
        super(context,attrs);
        postInitViewPager();
    }

    public class ScrollerCustomDuration extends Scroller {

        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context   context) {
            super(context);
        }

        public  ScrollerCustomDuration(Context  context, Interpolator interpolator) {
            super(context,  interpolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context   context, Interpolator interpolator, boolean flywheel) {
            super(context,  interpolator,  flywheel);
        }


        /**
         * Set the factor by which the duration will change
         */
        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration is scaled by the factor and truncated to an int. For example, 300 ms
            // with a factor of 0.5 gives 150 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        mScroller.setScrollDurationFactor(scrollFactor);
    }

    private void postInitViewPager() {
        try {
            // The base pager's private scroller is replaced by one that scales the duration; it
            // keeps the base pager's interpolator, so page animations keep their easing.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }


}
