/*
 * Marks a mapper method as an insert statement, kept at runtime. A blank value means the SQL comes
 * from a properties file.
 */
package net.sf.ixviria.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Insert {

	String value() default "";
	
	int timeout() default 5;
}
