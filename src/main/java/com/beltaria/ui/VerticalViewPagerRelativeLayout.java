package com.beltaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/*
 * RelativeLayout that always reports it cannot scroll vertically,
 * so an enclosing NestedScrollView does not try to scroll its content.
 */
public class VerticalViewPagerRelativeLayout extends RelativeLayout {
    public VerticalViewPagerRelativeLayout(Context context) {
        super(context);
    }

    public VerticalViewPagerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VerticalViewPagerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Disabling scrolling by this API even if this RelativeLayout is nested in side of NestedScrollView
    @Override
    public boolean canScrollVertically(int direction) {
        // This always returns false, whatever the direction, so any parent that asks whether this
        // view can scroll vertically is told it cannot.
        return false;
    }

}
