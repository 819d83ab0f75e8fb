// Stand-in for the Android support library's ActivityCompat: the runtime permission calls,
// handed to the framework Activity (the result arrives in the Activity's onRequestPermissionsResult).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Unlike the support class, there is no API-level check: the framework call is made on
		// every version.
		activity.requestPermissions(permissions, requestCode);
	}
}
