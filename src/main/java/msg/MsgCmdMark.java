/*
 * Marks a handler method, which AutoRegisterAllMessageHandler registers with value as the message
 * ID.
 */
package msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* 消息处理函数的标记
 * value表示消息编号
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MsgCmdMark {
    int value();

}
