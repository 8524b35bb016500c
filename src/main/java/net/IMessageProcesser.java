/*
 * Handles one message of a generic type by ID, with optional extra parameters.
 */
package net;

public interface IMessageProcesser<Type>
{
	public void ProcessOneMessage(int msgID, Type msg,Object...params) throws Exception;
}
