/*
 * Marks a mapper method as a select statement. If resultClassMapper is set, it names a @ResultMap
 * class; otherwise the method's return type becomes the result class.
 */
package net.sf.ixviria.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {

	String value() default "";

	int timeout() default 5;

	Class<?> resultClassMapper() default Class.class;
	
}
