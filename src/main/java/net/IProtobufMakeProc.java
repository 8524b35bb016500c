/*
 * Callback invoked with one untyped object to process.
 */
package net;

public interface IProtobufMakeProc
{
	public void OnProcess(Object obj);
}
