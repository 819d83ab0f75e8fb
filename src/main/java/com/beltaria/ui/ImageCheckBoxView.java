/*
 * An ImageView that works as a checkbox: each click flips a checked flag, which is copied into the
 * selected state and added to the drawable state so state-list images can show it. The optional
 * listener hears only real changes, because setting the current value again returns early.
 */
package com.beltaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

public class ImageCheckBoxView extends ImageView implements Checkable {
	private boolean mChecked;
	 /**
	  * Single-entry state set merged into the drawable state while checked, so selectors keyed on
	  * state_checked match.
	  */
	 private final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public ImageCheckBoxView (Context context) {
		super (context);
		init (context);
		}

	public ImageCheckBoxView (Context context, AttributeSet attrs) {
		super (context, attrs);
		init (context);
		}

	public ImageCheckBoxView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init (context);
		}

	public void init (Context context) {
		setClickable (true);
		setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				setChecked (!isChecked ());
				}});
		}
	
	@Override
	public int[] onCreateDrawableState (int extraSpace) {
		// Reserves one extra slot so mergeDrawableStates has room to append state_checked without
		// overflowing the array.
		final int[] drawableState = super.onCreateDrawableState (extraSpace + 1);
		if (isChecked ()) mergeDrawableStates (drawableState, CHECKED_STATE_SET);
		return drawableState;
		}
	
	@Override
	public boolean isChecked () {return mChecked;}

	@Override
	public void setChecked (boolean checked) {
		// Setting the value it already holds does nothing: no refresh and no listener call, so
		// toggling twice notifies twice but re-checking a checked view never does.
		if (mChecked == checked) return;
		mChecked = checked;
		// Mirrors the flag into the selected state as well, so images keyed on state_selected also
		// follow it.
		this.setSelected(mChecked);
		refreshDrawableState ();
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged (this, mChecked);
			}
		}

	@Override
	public void toggle () {
		setChecked (!mChecked);
		}
	
	public interface OnCheckedChangeListener { void onCheckedChanged (View view, boolean isChecked); }

	private OnCheckedChangeListener mOnCheckedChangeListener;

	public void setOnCheckedChangeListener (OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
		}
	
	
}
