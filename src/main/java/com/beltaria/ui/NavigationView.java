package com.beltaria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beltaria.airmentorx.R;

/**
 * The drawer panel: the header layout (attribute headerLayout) on top, then one row per visible
 * item of the menu resource (attribute menu). A tap on a row reports that MenuItem.
 */
public class NavigationView extends LinearLayout {

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private OnNavigationItemSelectedListener mListener = null;
	private View mHeader = null;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
		// 0 means the attribute is not set, and that part is then skipped.
		int headerLayout = a.getResourceId(R.styleable.NavigationView_headerLayout, 0);
		int menuRes = a.getResourceId(R.styleable.NavigationView_menu, 0);
		a.recycle();

		if (headerLayout != 0) {
			// With attachToRoot false, the header gets LayoutParams built for this LinearLayout
			// but is added only by the addView below.
			mHeader = LayoutInflater.from(context).inflate(headerLayout, this, false);
			addView(mHeader);
		}

		if (menuRes != 0) {
			// The framework has no public Menu class of its own; a PopupMenu's menu is one.
			Menu menu = new PopupMenu(context, this).getMenu();
			new MenuInflater(context).inflate(menuRes, menu);

			// 16 dp side padding and a 48 dp minimum row height, converted to pixels. At density
			// 2.0 that is 32 px and 96 px.
			int padding = Math.round(16 * getResources().getDisplayMetrics().density);
			int rowHeight = Math.round(48 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				// Hidden items get no row, so a row's position can differ from its item's menu
				// index.
				if (!item.isVisible()) continue;

				TextView row = new TextView(context);
				row.setText(item.getTitle());
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setMinHeight(rowHeight);
				row.setPadding(padding, 0, padding, 0);
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// The listener's return value is ignored, and this view changes
							// nothing after the tap.
							mListener.onNavigationItemSelected(item);
						}
					}
				});
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		mListener = listener;
	}

	/** The inflated header layout; there is only one, at index 0. */
	public View getHeaderView(int index) {
		return (index == 0) ? mHeader : null;
	}
}
