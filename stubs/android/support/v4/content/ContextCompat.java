// Stand-in for the Android support library's ContextCompat: the permission check, answered by the
// framework's Context.checkPermission for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
