/*
 * Contract for one network connection: its address, connection ID and count, the bound client
 * service, disconnecting, sending protobuf or raw messages, and the periodic message processing
 * and send flushing.
 */
package net;

import com.google.protobuf.Message;

public interface IServerServiceInterface
{
	public String getAddress();
	public CClientServiceBase getClienService();
	public int GetConnectID();
	public int getRuntimn();
	public void Release();
	public void OnSelect();
	public Boolean IsConnected();
	public void DoDisconnect();
	public void SendNetMessage(MessageHeaderProto.MsgHeader header);
	public void SendNetMessage(byte[] header);
	public void ProcessAllMessage(long lNowMS);//处理所有的消息
	public void FlushSendMessage(long lNow);
	public void Send(Message msg);
	public void Send(byte[] data);
}
