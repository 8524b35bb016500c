/*
 * Server-side handler for one client that counts connects and disconnects and records each
 * CMsgTest and CMsgSpanServer it receives. The counters are volatile and the lists copy-on-write,
 * so a test thread can read them while network threads write.
 */
package gametest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.protobuf.ByteString;

import gametest.TestMessageProto.CMsgTest;
import msg.MsgCmdMark;
import msg.MsgHandlerMark;
import net.CClientServiceBase;
import net.MessageBaseProto.CMsgSpanServer;

/**
 * The server's side of one connected client, as a caller writes it: answers CMsgTest with its
 * value plus one.
 */
@MsgHandlerMark
public class TestClientService extends CClientServiceBase
{
	public volatile int m_nConnected = 0;
	public volatile int m_nDisconnected = 0;
	public final List<CMsgTest> m_cReceived = new CopyOnWriteArrayList<CMsgTest>();
	public final List<CMsgSpanServer> m_cSpans = new CopyOnWriteArrayList<CMsgSpanServer>();

	@Override
	public void OnConnected(int nMsgContext, int nPort)
	{
		m_nConnected++;
	}

	@Override
	public void OnDisconnected()
	{
		m_nDisconnected++;
	}

	@MsgCmdMark(1000)
	void OnTest(int nMsgID, ByteString bufs, Object cContext) throws Exception
	{
		CMsgTest msg = CMsgTest.parseFrom(bufs);
		m_cReceived.add(msg);
		// Answers on the same context with a copy of the request whose nValue is one higher, so a
		// request holding 4 comes back holding 5.
		SendNetMessage(TestMessageProto.vCMsgTestReply, msg.toBuilder().setNValue(msg.getNValue() + 1).build(), cContext);
	}

	@MsgCmdMark(60)
	void OnSpan(int nMsgID, ByteString bufs, Object cContext) throws Exception
	{
		m_cSpans.add(CMsgSpanServer.parseFrom(bufs));
	}
}
