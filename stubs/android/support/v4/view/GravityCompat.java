// Stand-in for the Android support library's GravityCompat: the relative START gravity, the
// framework's Gravity.START.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
	public static final int START = Gravity.START;
}
