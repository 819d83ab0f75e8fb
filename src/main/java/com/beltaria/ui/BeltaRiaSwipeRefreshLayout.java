/*
 * A SwipeRefreshLayout whose child always reports that it can scroll up, which changes when the
 * pull gesture is taken.
 */
package com.beltaria.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class BeltaRiaSwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public BeltaRiaSwipeRefreshLayout(Context context)
    {
        super(context);
    }
    public BeltaRiaSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollingView(View scrollingView)
    {
        mScrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp()
    {
        // Because of this, a user's drag never starts a refresh; refreshing has to be started from
        // code.
        return true;
    }
}
