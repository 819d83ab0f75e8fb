package com.beltaria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Unlike the vertical pager, this class never installs its scroller into the base pager, so
 * mScroller stays null.
 */
public class ViewPagerScrollController extends ViewPager {

    private ScrollerCustomDuration  mScroller = null;


    public ViewPagerScrollController(Context   context) {
        super(context);
    }
    public ViewPagerScrollController(Context   context,  AttributeSet attrs){
        super(context,attrs);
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
        // mScroller is never assigned in the shown code, so this call throws NullPointerException.
        mScroller.setScrollDurationFactor(scrollFactor);
    }


}
