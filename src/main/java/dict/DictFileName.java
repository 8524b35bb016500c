/*
 * Type annotation retained at runtime, with a required string value and an OnlyStatic flag that
 * defaults to false.
 */
package dict;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DictFileName
{
	public String value();
	public boolean OnlyStatic() default false;
}
