/*
 * A SwitchPreference that keeps its row view and fits a stored drawable and swipe touch listener
 * onto the view with id preference_toggle_image. Changing enabled, title or summary drops the kept
 * view, so the next getView builds a fresh row. Each getView call applies the stored drawable and
 * touch listener again. A drawable or listener given before any view exists is only stored until
 * getView runs.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltaria.airmentorx.R;

public class ImageSwitchPreference extends SwitchPreference {
	public ImageSwitchPreference (Context context)
			{
			super (context);
			}

	public ImageSwitchPreference (Context context, AttributeSet attrs)
			{
			super (context, attrs);
			}

	public ImageSwitchPreference (Context context, AttributeSet attrs, int defStyle)
			{
			super (context, attrs, defStyle);
			}

	@Override
	public void setEnabled(boolean enabled) {
		// Clearing the kept view makes the next getView inflate a new row that shows the changed
		// state; setTitle and setSummary do the same.
		mView = null;
		super.setEnabled(enabled);
		}

	@Override
	public void setTitle(CharSequence title) {
		mView = null;
		super.setTitle(title);
		}
	
	@Override
	public void setSummary(CharSequence summary) {
		mView = null;
		super.setSummary(summary);
		}
	
	View mView = null;
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
	    // Once kept, this same view is returned and the passed convertView is ignored until a
	    // setter clears it.
	    if (mView == null) {mView = super.getView(convertView, parent);}
	    setImageDrawable ();
	    if (mView != null) {
	    	ImageView toggleImage = mView.findViewById (R.id.preference_toggle_image);
	    	// A null listener removes any touch listener attached earlier.
	    	if (mOnSwipeTouchListener == null) {toggleImage.setOnTouchListener (null);}
	    	else {toggleImage.setOnTouchListener (mOnSwipeTouchListener);}
	    	}
	    
	    return mView;
		}
	
	Drawable mDrawable = null;
	
	public void setImageDrawable (Drawable drawable) {
		mDrawable = drawable;
		setImageDrawable ();
		}
	
	public void setImageDrawable () {
		// With no view or no drawable yet nothing changes; a drawable stored now is applied by the
		// next getView.
		if (mView == null) return;
		if (mDrawable == null) return;
		ImageView toggleImage = mView.findViewById (R.id.preference_toggle_image);
		if (toggleImage != null) toggleImage.setImageDrawable(mDrawable);
		}
	
	OnSwipeTouchListener mOnSwipeTouchListener = null;
	
	public void setOnSwipeTouchListener (OnSwipeTouchListener listener) {
		mOnSwipeTouchListener = listener;
		// Before any view exists the listener is only stored, and getView attaches it later.
		if (mView == null) return;
    	ImageView toggleImage = mView.findViewById (R.id.preference_toggle_image);
    	if (mOnSwipeTouchListener == null) {toggleImage.setOnTouchListener (null);}
    	else {toggleImage.setOnTouchListener (mOnSwipeTouchListener);}
		}

}
