package com.beltaria.ui;

import android.view.View;

/**
 * The swipe listener type that ImageSwitchPreference holds and hands to its image's
 * setOnTouchListener; a subclass supplies onTouch.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
}
