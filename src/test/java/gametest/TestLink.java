/*
 * A server-to-server link that reports the server type from both type methods and counts connects
 * and disconnects. It keeps each CMsgTest reply (id 1001) and each CMsgSpanServer (id 60) in lists
 * that a test thread can read while network threads add to them.
 */
package gametest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.protobuf.ByteString;

import gametest.TestMessageProto.CMsgTest;
import msg.MsgCmdMark;
import msg.MsgHandlerMark;
import net.CServerClientService;
import net.MessageBaseProto.CLIENT_TYPE;
import net.MessageBaseProto.CMsgSpanServer;
import net.ServerServiceBase;

/**
 * A server-to-server link as a caller writes it.
 */
@MsgHandlerMark
public class TestLink extends CServerClientService
{
	public volatile int m_nConnected = 0;
	public volatile int m_nDisconnected = 0;
	public final List<CMsgTest> m_cReplies = new CopyOnWriteArrayList<CMsgTest>();
	public final List<CMsgSpanServer> m_cSpans = new CopyOnWriteArrayList<CMsgSpanServer>();

	public TestLink(ServerServiceBase cServer)
	{
		super(cServer);
	}

	@Override
	public CLIENT_TYPE GetClientType()
	{
		return CLIENT_TYPE.TYPE_SERVER;
	}

	/**
	 * Gives the same value as GetClientType, so both type methods of this link answer TYPE_SERVER.
	 */
	@Override
	protected CLIENT_TYPE GetServerType()
	{
		return CLIENT_TYPE.TYPE_SERVER;
	}

	@Override
	public void OnConnected()
	{
		m_nConnected++;
	}

	@Override
	public void OnDisconnected()
	{
		m_nDisconnected++;
	}

	/**
	 * Only stores the parsed reply; nothing is sent back.
	 */
	@MsgCmdMark(1001)
	void OnReply(int nMsgID, ByteString bufs, Object cContext) throws Exception
	{
		m_cReplies.add(CMsgTest.parseFrom(bufs));
	}

	@MsgCmdMark(60)
	void OnSpan(int nMsgID, ByteString bufs, Object cContext) throws Exception
	{
		m_cSpans.add(CMsgSpanServer.parseFrom(bufs));
	}
}
