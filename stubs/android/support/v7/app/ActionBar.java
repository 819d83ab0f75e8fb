// Stand-in for the Android support library's ActionBar: a wrapper that hands each call to the
// window's framework android.app.ActionBar (the decor bar or a Toolbar's bar).
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
	public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar) {
		mActionBar = actionBar;
	}

	android.app.ActionBar getFrameworkActionBar() {
		return mActionBar;
	}

	public void setDisplayOptions(int options) {
		mActionBar.setDisplayOptions(options);
	}

	public void setCustomView(int resId) {
		mActionBar.setCustomView(resId);
	}

	public View getCustomView() {
		return mActionBar.getCustomView();
	}

	public void setBackgroundDrawable(Drawable drawable) {
		mActionBar.setBackgroundDrawable(drawable);
	}

	public void setIcon(int resId) {
		mActionBar.setIcon(resId);
	}
}
