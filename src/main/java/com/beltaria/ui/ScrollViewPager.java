package com.beltaria.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Turns a vertical ScrollView into a pager. Every child of the content group is one page, made
 * exactly one viewport high, and the scroll position always comes to rest at the top of a page.
 * The pager takes the ScrollView's touches, hands each one to the current TouchReceiver first and
 * scrolls only for the events the receiver does not keep.
 */
public class ScrollViewPager {
	private static final String TAG = ScrollViewPager.class.getSimpleName();

	/**
	 * Gets every touch of the pager. Returning true keeps the event: the pager does not scroll for
	 * it.
	 */
	public interface TouchReceiver {
		boolean onCustomizeTouchEvent(MotionEvent event);
	}

	public interface PageCallback {
		void onPageChanged(int index, View page);
	}

	// Same vertical speed, in px/s, at which BeltaRiaChart gives a gesture up; a release at least
	// this fast turns the page in the direction of the fling.
	private static final float FLING_VELOCITY = 1000f;
	// Duration of snapToPage(int), in ms.
	private static final int SNAP_DURATION = 250;

	private ScrollView mScrollView;
	private ViewGroup mContent;
	private TouchReceiver mReceiver = null;
	private PageCallback mPageCallback = null;
	private int mCurrentPage = 0;
	/**
	 * This is 0 until a layout gives a positive viewport height. Until then, added pages keep
	 * their own height.
	 */
	private int mPageHeight = 0;

	private ObjectAnimator mAnimator = null;
	private VelocityTracker mVelocityTracker = null;
	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	private float mLastY;
	/**
	 * True once this gesture has scrolled the view itself. Only then can a release count as a
	 * fling.
	 */
	private boolean mDragged = false;

	public ScrollViewPager(ScrollView scrollView, ViewGroup content) {
		mScrollView = scrollView;
		mContent = content;

		mScrollView.setOnTouchListener(mTouchListener);

		// Pages added later (without LayoutParams) get the viewport height at once; removing pages
		// may leave the current index past the end, so it is clamped after the removal.
		mContent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (mPageHeight > 0) {
					setPageHeight(child, mPageHeight);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				// Posted so the count is read after the child has left the group. snapToPage
				// clamps the stale index to the last page and reports the change.
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						if (mCurrentPage > getPageCount() - 1) {
							snapToPage(mCurrentPage);
						}
					}
				});
			}
		});

		// A new viewport height resizes every page, then the current page is put back at the top.
		mScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Viewport height is the view height minus its vertical padding. For example, 1920
				// px with 24 px top and bottom gives 1872 px pages.
				final int height = mScrollView.getHeight() - mScrollView.getPaddingTop() - mScrollView.getPaddingBottom();
				// A zero height (not laid out yet) is skipped, and so is an unchanged one. This
				// also ends the loop started by the relayout the resize itself causes.
				if (height <= 0 || height == mPageHeight) return;
				mPageHeight = height;
				// LayoutParams are changed in a post, outside the layout pass that reported the
				// change.
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						int count = mContent.getChildCount();
						for (int i = 0; i < count; i++) {
							setPageHeight(mContent.getChildAt(i), height);
						}
						// The second post lets the resized pages be laid out first, so that
						// getPageTop reads the new tops.
						mScrollView.post(new Runnable() {
							@Override
							public void run() {
								// Skipped while a snap animates or a finger is down, so the resize
								// does not move the view under a running gesture.
								if (mAnimator == null && mVelocityTracker == null && mCurrentPage < getPageCount()) {
									mScrollView.scrollTo(0, getPageTop(mContent.getChildAt(mCurrentPage)));
								}
							}
						});
					}
				});
			}
		});
	}

	private static void setPageHeight(View page, int height) {
		ViewGroup.LayoutParams lp = page.getLayoutParams();
		// A page without LayoutParams is left alone. An equal height is not set again, which
		// avoids a needless relayout.
		if (lp == null || lp.height == height) return;
		lp.height = height;
		page.setLayoutParams(lp);
	}

	/** The pager hands its touches to this receiver only; it replaces the previous one. */
	public void addTouchDispatcher(TouchReceiver receiver) {
		mReceiver = receiver;
	}

	public void setOnPageChangeListener(PageCallback callback) {
		mPageCallback = callback;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getPageCount() {
		return mContent.getChildCount();
	}

	public void snapToPage(View page) {
		int index = mContent.indexOfChild(page);
		if (index < 0) return;
		snapToPage(index);
	}

	public void snapToPage(int index) {
		snapToPage(index, SNAP_DURATION);
	}

	/**
	 * Scrolls to the top of the page at index (clamped to the pages there are) in duration ms,
	 * and reports the page when the index changes.
	 */
	public void snapToPage(int index, float duration) {
		int count = getPageCount();
		if (count <= 0) return;
		if (index < 0) index = 0;
		if (index > count - 1) index = count - 1;

		View page = mContent.getChildAt(index);

		stopAnimation();
		// Animates from the current scrollY, so a snap started mid-drag continues from where the
		// finger left the view.
		mAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", mScrollView.getScrollY(), getPageTop(page));
		mAnimator.setDuration((long) duration);
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the animator that is still current clears the field. An earlier one that
				// was cancelled also ends here and must not clear its successor.
				if (mAnimator == animation) mAnimator = null;
			}
		});
		mAnimator.start();

		// The index and callback change when the animation starts, not when the scroll arrives.
		if (index != mCurrentPage) {
			Log.d(TAG, "page " + mCurrentPage + " -> " + index);
			mCurrentPage = index;
			if (mPageCallback != null) {
				mPageCallback.onPageChanged(index, page);
			}
		}
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			ObjectAnimator animator = mAnimator;
			// Cleared before cancel, because cancel calls onAnimationEnd at once.
			mAnimator = null;
			animator.cancel();
		}
	}

	/** Scroll position at which the page's top is the top of the viewport. */
	private int getPageTop(View page) {
		int top = 0;
		View v = page;
		// Sums getTop up to the ScrollView, so pages wrapped inside other groups still get the
		// right position. The walk stops at the root if the page is not inside the ScrollView.
		while (v != null && v != mScrollView) {
			top += v.getTop();
			ViewParent parent = v.getParent();
			v = (parent instanceof View) ? (View) parent : null;
		}
		return top;
	}

	/** The page whose top is nearest the current scroll position. */
	private int getNearestPage() {
		int scrollY = mScrollView.getScrollY();
		int count = getPageCount();
		int nearest = 0;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			int distance = Math.abs(getPageTop(mContent.getChildAt(i)) - scrollY);
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	/** The last page whose top is at or above the current scroll position. */
	private int getPageAbove() {
		int scrollY = mScrollView.getScrollY();
		int count = getPageCount();
		int index = 0;
		for (int i = 0; i < count; i++) {
			// Page tops grow with index, so the last match is the page that the viewport's top
			// lies in.
			if (getPageTop(mContent.getChildAt(i)) <= scrollY) {
				index = i;
			}
		}
		return index;
	}

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();

			boolean kept = false;
			if (mReceiver != null) {
				// The receiver sees every event, including the ones the pager then acts on itself.
				kept = mReceiver.onCustomizeTouchEvent(event);
			}

			// A null tracker means no gesture is being followed.
			if (mVelocityTracker == null) {
				// The ScrollView may take over a gesture that began on one of its children, so the
				// first event seen can be a move.
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// An up or cancel without a followed gesture just settles on the nearest page.
					snapToPage(getNearestPage());
					return true;
				}
				mVelocityTracker = VelocityTracker.obtain();
				mActivePointerId = event.getPointerId(0);
				mLastY = event.getY(0);
				mDragged = false;
				// A new touch stops a running snap, so the finger takes over from the current
				// position.
				stopAnimation();
			}
			mVelocityTracker.addMovement(event);

			switch (action) {
				case MotionEvent.ACTION_MOVE: {
					int index = event.findPointerIndex(mActivePointerId);
					if (index < 0) break;
					float y = event.getY(index);
					// dy is positive when the finger moves up, which scrolls down. Only whole
					// pixels leave mLastY: with mLastY 100 and y 97.6, dy is 2 and mLastY becomes
					// 98, so the 0.4 is carried into the next move.
					int dy = (int) (mLastY - y);
					if (!kept && dy != 0) {
						mScrollView.scrollBy(0, dy);
						mDragged = true;
					}
					// The position is followed also while the receiver keeps the events, so the
					// pager never jumps when it takes over.
					mLastY = mLastY - dy;
					break;
				}
				case MotionEvent.ACTION_POINTER_UP: {
					int index = event.getActionIndex();
					if (event.getPointerId(index) == mActivePointerId) {
						// The replacement is pointer index 1 or 0, so with three or more fingers
						// it is one of the first two.
						int other = (index == 0) ? 1 : 0;
						mActivePointerId = event.getPointerId(other);
						mLastY = event.getY(other);
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// 1000 gives the speed in px per second, the unit of FLING_VELOCITY.
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityY = mVelocityTracker.getYVelocity(mActivePointerId);
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mActivePointerId = MotionEvent.INVALID_POINTER_ID;

					int target;
					// Only a drag the pager scrolled itself, ended by lifting the finger, can
					// fling. A kept or cancelled gesture settles on the nearest page.
					if (mDragged && !kept && action == MotionEvent.ACTION_UP && Math.abs(velocityY) >= FLING_VELOCITY) {
						// Finger moving up (negative speed) shows the next page.
						int above = getPageAbove();
						// With 1000 px pages and scrollY 1300, above is 1: an upward fling goes to
						// page 2 and a downward one to page 1. At exactly a page top, an upward
						// fling stays on that page. above + 1 past the last page is clamped by
						// snapToPage.
						boolean onTop = getPageTop(mContent.getChildAt(above)) == mScrollView.getScrollY();
						if (velocityY < 0) {
							target = onTop ? above : above + 1;
						} else {
							target = above;
						}
					} else {
						target = getNearestPage();
					}
					mDragged = false;
					snapToPage(target);
					break;
				}
			}
			// Always consumed, so the ScrollView's own scrolling and flinging never run.
			return true;
		}
	};
}
