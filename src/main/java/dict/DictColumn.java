/*
 * Field annotation retained at runtime, so its values can be read by reflection. Its defaults are
 * "elem" for value and elemName, empty strings for the other names and ArraySort, 0 for
 * ArrayFillEmpty and maxValue, and false for CheckExist.
 */
package dict;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字典表列字段
 * value列表值名
 * keyName键名
 * valueName字段名,赋值给字段的名
 * className字段名
 * elemName子节点名称，用于处理数组子节点
 * name保留字段
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DictColumn
{
	public String value() default "elem";
	public String keyName() default "";
	public String valueName() default "";
	public String elemName() default "elem";
	public String name() default "";
	public String className() default "";
	public String ArraySort() default "";
	public int ArrayFillEmpty() default 0;
	public boolean CheckExist() default false;
	public int maxValue() default 0;
}
