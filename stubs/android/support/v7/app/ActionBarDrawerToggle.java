// Stand-in for the Android support library's ActionBarDrawerToggle: syncState puts a drawn
// three-bar navigation icon on the Toolbar, a click on it opens or closes the start drawer, and
// the icon's content description follows the drawer (the open text while closed, the close text
// while open).
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final Toolbar mToolbar;
	private final int mOpenDrawerContentDescRes;
	private final int mCloseDrawerContentDescRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mToolbar = toolbar;
		mOpenDrawerContentDescRes = openDrawerContentDescRes;
		mCloseDrawerContentDescRes = closeDrawerContentDescRes;
	}

	public void syncState() {
		// The support library's toggle shows an animated arrow drawable; this stub draws three
		// fixed bars that do not move as the drawer slides.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mActivity.getResources().getDisplayMetrics());
		mToolbar.setNavigationIcon(new MenuIconDrawable(size));
		// The support library sets this click listener in the constructor when given a Toolbar;
		// this stub sets it only here, so the icon does nothing before syncState.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});
		updateDescription();
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		updateDescription();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		updateDescription();
	}

	private void updateDescription() {
		mToolbar.setNavigationContentDescription(mDrawerLayout.isDrawerOpen(GravityCompat.START) ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
	}

	/** Three white horizontal bars, drawn in code. */
	private static class MenuIconDrawable extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mSize;

		MenuIconDrawable(int size) {
			mSize = size;
			mPaint.setColor(0xFFFFFFFF);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float bar = b.height() / 9f;
			float left = b.left + b.width() / 8f;
			float right = b.right - b.width() / 8f;
			for (int i = 0; i < 3; i++) {
				float top = b.top + bar * (2 + 2 * i);
				canvas.drawRect(left, top, right, top + bar, mPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return mSize;
		}

		@Override
		public int getIntrinsicHeight() {
			return mSize;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			mPaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
