/*
 * Tests a WebSocket listener end to end, using Netty's own WebSocket client. Class setup loads XML
 * settings, registers message handlers from the "gametest" package and starts the listener, and
 * teardown stops it along with the shared client event loop. Each Client finishes the HTTP
 * handshake, then turns binary frames into MsgHeaders and queues them for next(). A frame holds a
 * 4-byte length in native byte order, then the serialized MsgHeader. The tests check the handshake
 * headers, the version check, an incremented reply, many clients closing at once, and dropping a
 * connection that skips the version check.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gametest.TestMessageProto;
import gametest.TestMessageProto.CMsgTest;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import msg.CMessageHandler;
import net.MessageBaseProto.CLIENT_TYPE;
import net.MessageHeaderProto.MsgHeader;

/**
 * J3: a WebSocket listener started behind the expiry check, with Netty's own WebSocket client.
 */
public class WebSocketServerTest
{
	static TestServer s_cServer;
	static CProtoServerService s_cListener;
	/**
	 * One event-loop thread shared by every Client; stop() shuts it down after the listener.
	 */
	static EventLoopGroup s_cGroup = new NioEventLoopGroup(1);

	@BeforeClass
	public static void start() throws Exception
	{
		s_cServer = new TestServer();
		// The first test expects the WebSocketHeaders pairs in the handshake response: X-Game is
		// abc and X-Zone is 7.
		s_cServer.loadSettings("<test><config><elem id=\"HeartBeatInterval\" value=\"1\"/>"
				+ "<elem id=\"WebSocketHeaders\" value=\"X-Game:abc;X-Zone:7\"/>"
				+ "<elem id=\"debug\" value=\"false\"/></config></test>");
		CMessageHandler.AutoRegisterAllMessageHandler("gametest");
		s_cListener = s_cServer.listen(ServerServiceBase.ServiceType.WebSocket);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestServer.stop(s_cListener);
		s_cGroup.shutdownGracefully();
	}

	/** A WebSocket client: the handshake answer, then the MsgHeaders of the binary frames. */
	static class Client extends SimpleChannelInboundHandler<Object>
	{
		final WebSocketClientHandshaker m_cHandshaker;
		/**
		 * Completed with a retained duplicate of the handshake response, so whoever takes it must
		 * release it, as the tests do.
		 */
		final CompletableFuture<FullHttpResponse> m_cHandshake = new CompletableFuture<FullHttpResponse>();
		/**
		 * Filled on the event-loop thread and drained by next() on the test thread.
		 */
		final BlockingQueue<MsgHeader> m_cMessages = new LinkedBlockingQueue<MsgHeader>();
		Channel m_cChannel;

		Client(int nPort) throws Exception
		{
			// Protocol version 13, no subprotocol, extensions not allowed, no extra request
			// headers, path /game.
			m_cHandshaker = WebSocketClientHandshakerFactory.newHandshaker(new URI("ws://127.0.0.1:" + nPort + "/game"),
					WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
			Bootstrap b = new Bootstrap().group(s_cGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch)
				{
					// The aggregator lets the handshake answer arrive as one FullHttpResponse,
					// which channelRead0 casts to.
					ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536), Client.this);
				}
			});
			m_cChannel = b.connect("127.0.0.1", nPort).sync().channel();
			// The constructor returns only once the response has arrived, or throws after 5
			// seconds.
			m_cHandshaker.handshake(m_cChannel).sync();
			m_cHandshake.get(5, TimeUnit.SECONDS);
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception
		{
			// Until the handshake completes, the only message is the HTTP response;
			// finishHandshake then sets the pipeline up for WebSocket frames.
			if (!m_cHandshaker.isHandshakeComplete())
			{
				FullHttpResponse res = (FullHttpResponse) msg;
				m_cHandshaker.finishHandshake(ctx.channel(), res);
				// SimpleChannelInboundHandler releases msg after this method returns, so a
				// retained duplicate keeps the headers readable for the test.
				m_cHandshake.complete(res.retainedDuplicate());
			}
			else if (msg instanceof BinaryWebSocketFrame)
			{
				ByteBuf buf = ((BinaryWebSocketFrame) msg).content();
				// Must match send(): on a little-endian machine a 10-byte header arrives as 0A 00
				// 00 00.
				int nSize = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? buf.readIntLE() : buf.readInt();
				byte[] b = new byte[nSize];
				buf.readBytes(b);
				// The registry lets extension fields such as vCMsgTestReply parse; frames of other
				// types are ignored.
				m_cMessages.add(MsgHeader.parseFrom(b, TestServer.REGISTRY));
			}
		}

		void send(MsgHeader h)
		{
			byte[] b = h.toByteArray();
			ByteBuf buf = Unpooled.buffer(4 + b.length);
			if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
				buf.writeIntLE(b.length);
			else
				buf.writeInt(b.length);
			buf.writeBytes(b);
			m_cChannel.writeAndFlush(new BinaryWebSocketFrame(buf));
		}

		MsgHeader next(int nMsgID) throws InterruptedException
		{
			// One 5-second deadline for the whole wait; messages without field nMsgID are dropped,
			// and null means the time ran out.
			long lEnd = System.currentTimeMillis() + 5000;
			MsgHeader h;
			while ((h = m_cMessages.poll(lEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			{
				// getAllFields lists the extensions that are set, so the match is on the
				// extension's field number.
				if (h.getAllFields().keySet().stream().anyMatch(f -> f.getNumber() == nMsgID))
					return h;
			}
			return null;
		}
	}

	static MsgHeader test(int n)
	{
		return MsgHeader.newBuilder().setExtension(TestMessageProto.vCMsgTest, CMsgTest.newBuilder().setNValue(n).build()).build();
	}

	@Test
	public void browserClientChecksVersionAndExchangesMessages() throws Exception
	{
		Client c = new Client(s_cListener.getPort());
		try
		{
			FullHttpResponse res = c.m_cHandshake.get();
			assertEquals("abc", res.headers().get("X-Game"));
			assertEquals("7", res.headers().get("X-Zone"));
			res.release();
			// A snapshot, because clients from other tests may still be counted.
			int nClients = s_cServer.m_cClients.size();
			c.send(TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
			// Field 55 is the answer this test expects to the version check.
			assertNotNull(c.next(55));
			assertEquals(nClients + 1, s_cServer.m_cClients.size());
			assertEquals(CLIENT_TYPE.TYPE_CLIENT, s_cServer.m_cAllowed.get(s_cServer.m_cAllowed.size() - 1));
			c.send(test(41));
			MsgHeader h = c.next(1001);
			assertNotNull(h);
			// The reply carries the value sent plus one: 41 gives 42.
			assertEquals(42, h.getExtension(TestMessageProto.vCMsgTestReply).getNValue());
		}
		finally
		{
			// Closing even when an assertion fails keeps the connection out of later tests.
			c.m_cChannel.close().sync();
		}
	}

	@Test(timeout = 60000)
	public void clientsClosingAtOnceLeaveTheServerServing() throws Exception
	{
		SocketServerTest.closingClients(nDelayMS -> {
			Client c = new Client(s_cListener.getPort());
			// The handshake response is only released here; its headers go unchecked.
			c.m_cHandshake.get().release();
			c.send(TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
			Thread.sleep(nDelayMS);
			c.m_cChannel.close().sync();
		});
		// a new client still gets its echo
		browserClientChecksVersionAndExchangesMessages();
	}

	@Test
	public void connectionWithoutVersionCheckIsDropped() throws Exception
	{
		int nClients = s_cServer.m_cClients.size();
		long lStart = System.currentTimeMillis();
		Client c = new Client(s_cListener.getPort());
		c.send(test(1));
		// await returns false if the server has not closed the channel within 5 seconds.
		assertTrue(c.m_cChannel.closeFuture().await(5000));
		// At least 1900 ms must pass between connecting and the drop.
		assertTrue(System.currentTimeMillis() - lStart >= 1900);
		// The test message sent before any version check must get no reply.
		assertFalse(c.m_cMessages.stream().anyMatch(h -> h.hasExtension(TestMessageProto.vCMsgTestReply)));
		assertEquals(nClients, s_cServer.m_cClients.size());
	}
}
