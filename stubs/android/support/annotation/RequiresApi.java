// Stand-in for the Android support library's @RequiresApi annotation: marks an element that needs
// the given API level; it is kept in the class file only and checked by no one at run time.
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface RequiresApi {
	int value() default 1;

	int api() default 1;
}
