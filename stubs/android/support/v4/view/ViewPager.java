// Stand-in for the Android support library's ViewPager: a ViewGroup whose children are its pages,
// laid side by side one page-width apart. Nothing in the app gives it pages; VerticalViewPager and
// ViewPagerScrollController extend it, set a page transformer and a page-change listener, and swap
// in their own scroller through the fields mScroller and sInterpolator, which computeScroll follows.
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
	private PageTransformer mPageTransformer;
	private OnPageChangeListener mOnPageChangeListener;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, sInterpolator);
	}

	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
		mPageTransformer = transformer;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			int width = getWidth();
			if (width > 0) {
				int page = getScrollX() / width;
				if (mOnPageChangeListener != null)
					mOnPageChangeListener.onPageScrolled(page, (getScrollX() % width) / (float) width, getScrollX() % width);
				if (mPageTransformer != null)
					for (int i = 0; i < getChildCount(); i++)
						mPageTransformer.transformPage(getChildAt(i), (getChildAt(i).getLeft() - getScrollX()) / (float) width);
			}
			postInvalidateOnAnimation();
		} else if (mOnPageChangeListener != null && getScrollX() != 0 && mScroller.isFinished()) {
			mOnPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
		}
	}
}
