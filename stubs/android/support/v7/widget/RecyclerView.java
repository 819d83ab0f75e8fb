// Stand-in for the Android support library's RecyclerView: only its nested Adapter, ViewHolder,
// AdapterDataObserver and LayoutManager types, which the drag list (com.woxthebox.draglistview)
// is built on. The list view itself is DragListView; an adapter's notify calls reach the views
// showing it through the registered observers.
package android.support.v7.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView {
	public static final long NO_ID = -1;
	public static final int NO_POSITION = -1;

	private RecyclerView() {
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final List<AdapterDataObserver> mObservers = new ArrayList<AdapterDataObserver>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public long getItemId(int position) {
			return NO_ID;
		}

		/**
		 * Ignored here. The support adapter records it and throws IllegalStateException once
		 * observers are registered.
		 */
		public void setHasStableIds(boolean hasStableIds) {
		}

		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.remove(observer);
		}

		public final void notifyDataSetChanged() {
			for (AdapterDataObserver observer : new ArrayList<AdapterDataObserver>(mObservers)) {
				observer.onChanged();
			}
		}

		public final void notifyItemChanged(int position) {
			for (AdapterDataObserver observer : new ArrayList<AdapterDataObserver>(mObservers)) {
				observer.onItemRangeChanged(position, 1);
			}
		}
	}

	public abstract static class AdapterDataObserver {
		public void onChanged() {
		}

		public void onItemRangeChanged(int positionStart, int itemCount) {
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
	}
}
