// Stand-in for the Android support library's ViewPager: a ViewGroup whose children are its pages,
// laid side by side one page-width apart. A horizontal drag scrolls them, a release settles on the
// nearest page through the Scroller in mScroller (eased by sInterpolator), the page transformer
// gets each page's position on every scroll, and the listener hears scroll state, offset and page
// changes.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private static final int MAX_SETTLE_DURATION = 600; // ms

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface PageTransformer {
		void transformPage(View page, float position);
	}

	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	private Scroller mScroller;
	private PageTransformer mPageTransformer;
	private boolean mReverseDrawingOrder;
	private OnPageChangeListener mOnPageChangeListener;
	private int mScrollState = SCROLL_STATE_IDLE;
	private int mCurItem;
	private float mLastMotionX;
	private float mInitialMotionX;
	private int mTouchSlop;

	public ViewPager(Context context) {
		super(context);
		initViewPager();
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewPager();
	}

	private void initViewPager() {
		mScroller = new Scroller(getContext(), sInterpolator);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
		mPageTransformer = transformer;
		mReverseDrawingOrder = reverseDrawingOrder;
		setChildrenDrawingOrderEnabled(transformer != null);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return mReverseDrawingOrder ? childCount - 1 - i : i;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int pageWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int pageHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(pageWidth, pageHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurItem * width, 0);
		transformPages();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int width = getWidth();
		if (width > 0 && mOnPageChangeListener != null) {
			int position = l / width;
			int offsetPixels = l - position * width;
			mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
		}
		transformPages();
	}

	private void transformPages() {
		int width = getWidth();
		if (mPageTransformer == null || width == 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			mPageTransformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / width);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotionX = mLastMotionX = ev.getX();
				return mScrollState == SCROLL_STATE_SETTLING;
			case MotionEvent.ACTION_MOVE:
				return Math.abs(ev.getX() - mInitialMotionX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = getWidth();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.abortAnimation();
				mInitialMotionX = mLastMotionX = ev.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				int maxScroll = Math.max(0, (getChildCount() - 1) * width);
				int x = getScrollX() + (int) (mLastMotionX - ev.getX());
				mLastMotionX = ev.getX();
				setScrollState(SCROLL_STATE_DRAGGING);
				scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (width > 0) {
					int page = Math.round((float) getScrollX() / width);
					int dx = page * width - getScrollX();
					setScrollState(SCROLL_STATE_SETTLING);
					mScroller.startScroll(getScrollX(), 0, dx, 0, Math.max(1, MAX_SETTLE_DURATION * Math.abs(dx) / width));
					postInvalidateOnAnimation();
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidateOnAnimation();
		} else if (mScrollState == SCROLL_STATE_SETTLING) {
			int page = getWidth() > 0 ? getScrollX() / getWidth() : 0;
			if (page != mCurItem) {
				mCurItem = page;
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(page);
				}
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	private void setScrollState(int state) {
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
