// Stand-in for the Android support library's DrawerLayout: a FrameLayout holding the content and
// drawer children (a drawer is a child whose layout_gravity is start/left or end/right). A drawer
// is hidden until opened; opening shows it over the content, closing hides it again, and the
// listener hears each change.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private DrawerListener mListener;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (drawerSide(child) != 0) {
				// Drawers start closed; a click on an open drawer stays in it instead of reaching
				// the content below.
				child.setVisibility(View.GONE);
				child.setClickable(true);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		// With no such drawer this returns quietly, where the support DrawerLayout throws
		// IllegalArgumentException.
		if (drawer == null || drawer.getVisibility() == View.VISIBLE) {
			return;
		}
		drawer.setVisibility(View.VISIBLE);
		drawer.bringToFront();
		if (mListener != null) {
			// Called at once, not after an open animation settles as in the support class.
			mListener.onDrawerOpened(drawer);
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer == null || drawer.getVisibility() != View.VISIBLE) {
			return;
		}
		drawer.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onDrawerClosed(drawer);
		}
	}

	private View findDrawer(int gravity) {
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (drawerSide(child) == side) {
				return child;
			}
		}
		return null;
	}

	/** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
	private int drawerSide(View child) {
		int childGravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
		if (childGravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
			return 0;
		}
		int side = Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
	}
}
