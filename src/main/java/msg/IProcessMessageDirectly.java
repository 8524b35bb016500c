/*
 * Each queued message is offered here first; returning false sends it on to regular dispatch.
 */
package msg;

import com.google.protobuf.Message;

//描述：通知处理函数的查找是否需要立即处理
//返回值：如果是立即处理，则返回true，否则，返回false，那么消息会交给常规的消息处理函数处理
public interface IProcessMessageDirectly<T extends Message> {
    boolean ProcessOneMessage(int nMsgID, T cMsg) throws Exception;
}
