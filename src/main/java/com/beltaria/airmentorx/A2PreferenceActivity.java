package com.beltaria.airmentorx;

import android.os.Bundle;
import android.util.Log;

import com.beltaria.ui.GeneralActivity;

public class A2PreferenceActivity extends GeneralActivity {
	A2PreferenceFragment a2PreferenceFragment = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.a2PreferenceFragment = new A2PreferenceFragment();
		// android.R.id.content makes the fragment fill the screen, and replace swaps out any
		// fragment already in that container.
		getFragmentManager().beginTransaction().replace( android.R.id.content, this.a2PreferenceFragment ).commit();
	}

	// The fragment asks for permissions through this activity, so the answer arrives here and is
	// passed on to the fragment.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		logHelper( Log.INFO, "onRequestPermissionsResult requestCode = " + requestCode );

		// The field is set in onCreate, so a result arriving before then is only logged.
		if (a2PreferenceFragment != null) {
			a2PreferenceFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
