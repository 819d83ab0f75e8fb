// Stand-in for the draglistview library's DragListView: a vertical, scrollable list of the
// adapter's rows (a LinearLayout in a ScrollView), each row made by the adapter's
// onCreateViewHolder and filled by onBindViewHolder. A drag started from a row's handle makes the
// row follow the finger (raised and half see-through); on release the row's item moves in the
// adapter's item list to the place the finger is over (counted from the other rows' centres),
// the rows are put in the same order and every row is bound again. A cancelled touch puts the row
// back without moving anything.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class DragListView extends FrameLayout {

	private ScrollView mScrollView;
	private LinearLayout mList;
	private DragItemAdapter mAdapter;
	private final List<DragItemAdapter.ViewHolder> mHolders = new ArrayList<DragItemAdapter.ViewHolder>();
	private boolean mCanDragHorizontally = true;

	private DragItemAdapter.ViewHolder mDragHolder;
	private boolean mDragCancelSent;
	private float mTouchX;
	private float mTouchY;
	private float mDragStartX;
	private float mDragStartY;

	private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			syncRows();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			for (int i = positionStart; i < positionStart + itemCount; i++) {
				if (i >= 0 && i < mHolders.size()) {
					bindRow(i);
				}
			}
		}
	};

	private final DragItemAdapter.DragStartCallback mDragStartCallback = new DragItemAdapter.DragStartCallback() {
		@Override
		public boolean startDrag(DragItemAdapter.ViewHolder holder) {
			if (mDragHolder != null || !mHolders.contains(holder)) {
				return false;
			}
			mDragHolder = holder;
			mDragCancelSent = false;
			mDragStartX = mTouchX;
			mDragStartY = mTouchY;
			holder.itemView.setAlpha(0.5f);
			holder.itemView.setTranslationZ(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
			return true;
		}
	};

	public DragListView(Context context) {
		super(context);
		init();
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mScrollView = new ScrollView(getContext());
		mList = new LinearLayout(getContext());
		mList.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(mList, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
	}

	public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
		if (mAdapter != null) {
			mAdapter.unregisterAdapterDataObserver(mObserver);
			mAdapter.mDragStartCallback = null;
		}
		endDrag(false, 0);
		mHolders.clear();
		mList.removeAllViews();
		mAdapter = adapter;
		adapter.mDragStartCallback = mDragStartCallback;
		adapter.registerAdapterDataObserver(mObserver);
		syncRows();
	}

	public void setCanDragHorizontally(boolean canDragHorizontally) {
		mCanDragHorizontally = canDragHorizontally;
	}

	/** Makes one row per adapter item, then binds every row to its position. */
	private void syncRows() {
		int count = mAdapter.getItemCount();
		while (mHolders.size() > count) {
			DragItemAdapter.ViewHolder holder = mHolders.remove(mHolders.size() - 1);
			mList.removeView(holder.itemView);
		}
		while (mHolders.size() < count) {
			DragItemAdapter.ViewHolder holder = (DragItemAdapter.ViewHolder) mAdapter.onCreateViewHolder(mList, 0);
			mHolders.add(holder);
			mList.addView(holder.itemView);
		}
		for (int i = 0; i < count; i++) {
			bindRow(i);
		}
	}

	@SuppressWarnings("unchecked")
	private void bindRow(int position) {
		mAdapter.onBindViewHolder(mHolders.get(position), position);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mTouchX = ev.getX();
		mTouchY = ev.getY();
		if (mDragHolder == null) {
			return super.dispatchTouchEvent(ev);
		}
		if (!mDragCancelSent) {
			// The rest of this gesture belongs to the drag: the row and the scroll view let go of it.
			mDragCancelSent = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (mCanDragHorizontally) {
					mDragHolder.itemView.setTranslationX(ev.getX() - mDragStartX);
				}
				mDragHolder.itemView.setTranslationY(ev.getY() - mDragStartY);
				break;
			case MotionEvent.ACTION_UP:
				endDrag(true, ev.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag(false, 0);
				break;
		}
		return true;
	}

	/** Ends a drag; on a drop, moves the dragged item to the place under listY (this view's coordinates). */
	@SuppressWarnings("unchecked")
	private void endDrag(boolean drop, float listY) {
		DragItemAdapter.ViewHolder holder = mDragHolder;
		if (holder == null) {
			return;
		}
		mDragHolder = null;
		holder.itemView.setTranslationX(0);
		holder.itemView.setTranslationY(0);
		holder.itemView.setTranslationZ(0);
		holder.itemView.setAlpha(1f);
		if (!drop) {
			return;
		}

		int from = mHolders.indexOf(holder);
		float contentY = listY - mScrollView.getTop() + mScrollView.getScrollY() - mList.getTop();
		int to = 0;
		for (int i = 0; i < mHolders.size(); i++) {
			View row = mHolders.get(i).itemView;
			if (i != from && (row.getTop() + row.getBottom()) / 2f < contentY) {
				to++;
			}
		}
		if (to == from) {
			return;
		}

		List items = mAdapter.mItemList;
		items.add(to, items.remove(from));
		mHolders.add(to, mHolders.remove(from));
		mList.removeView(holder.itemView);
		mList.addView(holder.itemView, to);
		for (int i = 0; i < mHolders.size(); i++) {
			bindRow(i);
		}
	}
}
