/*
 * Marks a class whose MsgCmdMark methods AutoRegisterAllMessageHandler scans; the scan does not
 * read value.
 */
package msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* 消息处理类的标记
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MsgHandlerMark {

    String value() default "";
}
