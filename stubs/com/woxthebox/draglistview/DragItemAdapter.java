// Stand-in for the draglistview library's DragItemAdapter: a RecyclerView adapter over a list of
// items (mItemList is the very list handed to setItemList) whose ViewHolders start a drag in the
// DragListView showing them: a long press on the row's handle view (a touch-down on it when
// dragOnLongPress is false; the row itself is the handle when it holds no view with the handle id).
// A tap on the row calls onItemClicked, a long press on a row with a separate handle calls
// onItemLongClicked.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

	interface DragStartCallback {
		boolean startDrag(ViewHolder holder);
	}

	protected List<T> mItemList;
	DragStartCallback mDragStartCallback;

	public void setItemList(List<T> itemList) {
		mItemList = itemList;
		notifyDataSetChanged();
	}

	public int getPositionForItem(T item) {
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			if (mItemList.get(i) == item) {
				return i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	@Override
	public int getItemCount() {
		return mItemList == null ? 0 : mItemList.size();
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		holder.mDragStartCallback = mDragStartCallback;
	}

	public static abstract class ViewHolder extends RecyclerView.ViewHolder {
		DragStartCallback mDragStartCallback;

		public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
			super(itemView);
			View grabView = itemView.findViewById(handleResId);
			if (grabView == null) {
				grabView = itemView;
			}
			final View handle = grabView;

			if (dragOnLongPress) {
				handle.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (mDragStartCallback != null && mDragStartCallback.startDrag(ViewHolder.this)) {
							return true;
						}
						return handle == itemView && onItemLongClicked(view);
					}
				});
			} else {
				handle.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						return event.getActionMasked() == MotionEvent.ACTION_DOWN
								&& mDragStartCallback != null && mDragStartCallback.startDrag(ViewHolder.this);
					}
				});
			}

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClicked(view);
				}
			});

			if (handle != itemView) {
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return onItemLongClicked(view);
					}
				});
			}
		}

		public void onItemClicked(View view) {
		}

		public boolean onItemLongClicked(View view) {
			return false;
		}
	}
}
