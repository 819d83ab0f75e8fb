// Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
// support action bar wraps the window's own android.app.ActionBar (null when the theme has none),
// and whose setSupportActionBar makes a Toolbar the action bar through Activity.setActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		android.app.ActionBar frameworkBar = getActionBar();
		if (frameworkBar == null) {
			return null;
		}
		// The wrapper is kept while the window's action bar stays the same; a Toolbar set later
		// replaces the framework bar and so gets a new wrapper.
		if (mSupportActionBar == null || mSupportActionBar.getFrameworkActionBar() != frameworkBar) {
			mSupportActionBar = new ActionBar(frameworkBar);
		}
		return mSupportActionBar;
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
