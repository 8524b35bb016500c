/*
 * Processes one protobuf message by its ID and returns a boolean.
 */
package net;

import com.google.protobuf.Message;

public interface IProcessMessageDirectly<T extends Message>
{
	public boolean ProcessOneMessage(int nMsgID,T msg) throws Exception;
}
