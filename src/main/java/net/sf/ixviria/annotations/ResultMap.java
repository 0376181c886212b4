/*
 * Marks a class as a result map. The default resultClass of Class.class means that the annotated
 * class itself receives the rows.
 */
package net.sf.ixviria.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResultMap {

	Class<?> resultClass() default Class.class;
}
