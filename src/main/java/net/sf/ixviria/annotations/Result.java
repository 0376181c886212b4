/*
 * Runtime method annotation holding one result mapping's settings: its column, JDBC type, null
 * substitute, nested result map, type handler and grouping flag.
 */
package net.sf.ixviria.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Result {

	// Blank means unset.
	String column() default "";

	String jdbcType() default "";

	// Replaces a null column value, as the test's "none" note shows.
	String nullValue() default "";

	// Class.class means unset.
	Class<?> resultMap() default Class.class;

	Class<?> typeHandler() default Class.class;

	boolean groupBy() default false;
}
