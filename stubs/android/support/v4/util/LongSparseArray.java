// Stand-in for the Android support library's LongSparseArray: the framework's
// android.util.LongSparseArray under the support library's name (same put/get/size members).
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
