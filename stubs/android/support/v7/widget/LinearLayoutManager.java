// Stand-in for the Android support library's LinearLayoutManager: names the vertical one-column
// arrangement; the drag list that is given it lays its rows out top to bottom in a vertical
// LinearLayout.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}
}
