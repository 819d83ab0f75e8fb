// Stand-in for the Android support library's ViewPager, holding only what the app's subclasses
// use: VerticalViewPager and ViewPagerScrollController (which nothing creates) set a page
// transformer and a page-change listener, and swap in their own scroller through the fields
// mScroller and sInterpolator by reflection. It does no paging.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface PageTransformer {
		void transformPage(View page, float position);
	}

	private static final Interpolator sInterpolator = new DecelerateInterpolator();

	private Scroller mScroller;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This method and setOnPageChangeListener drop their argument. The support ViewPager calls
	 * them while paging.
	 */
	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
