/*
 * Reply callback, invoked with the message ID, the message bytes, the parent and the stored
 * context.
 */
package msg;

//描述：消息处理函数的参数为消息ID，消息对象，上下文
//别忘记，消息对象未必是网络收发者，也可能是网络定时器之类的其他模块
public interface IMessageProcesser<Type> {
    void ProcessOneMessage(int nMsgID, Type cMsg, Object... cContexts) throws Exception;
}
