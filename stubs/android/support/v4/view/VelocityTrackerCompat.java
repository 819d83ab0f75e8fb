// Stand-in for the Android support library's VelocityTrackerCompat: per-pointer velocities read
// from the framework VelocityTracker (after the caller's computeCurrentVelocity).
package android.support.v4.view;

import android.view.VelocityTracker;

public class VelocityTrackerCompat {

	public static float getXVelocity(VelocityTracker tracker, int pointerId) {
		return tracker.getXVelocity(pointerId);
	}

	public static float getYVelocity(VelocityTracker tracker, int pointerId) {
		return tracker.getYVelocity(pointerId);
	}
}
