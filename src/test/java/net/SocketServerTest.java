/*
 * Runs one protobuf listener from TestServer.listen on a shared TestServer whose settings give a 1
 * s heartbeat interval, a union send time of 30 and net sampling. AutoRegisterAllMessageHandler
 * has already registered the handlers found in "gametest". Some tests drive a TestLink whose own
 * thread calls Process every 5 ms. Others speak the framed protocol over raw sockets through
 * TestServer's connect, send and read. Tests share the server's client, allowed-type, black and
 * white lists. Tests that change those lists restore them in finally blocks, and the others
 * compare against counts taken before they start.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.protobuf.ByteString;

import gametest.TestClientService;
import gametest.TestLink;
import gametest.TestMessageProto;
import gametest.TestMessageProto.CMsgTest;
import msg.CMessageHandler;
import net.MessageBaseProto.CLIENT_TYPE;
import net.MessageHeaderProto.MsgHeader;

/**
 * J1, J2, J4, J10 (socket), J11, J12: a protobuf socket listener started behind the expiry check.
 */
public class SocketServerTest
{
	/**
	 * start sets these once; every test connects to s_nPort.
	 */
	static TestServer s_cServer;
	static CProtoServerService s_cListener;
	static int s_nPort;

	@BeforeClass
	public static void start() throws Exception
	{
		s_cServer = new TestServer();
		s_cServer.loadSettings("<test><config><elem id=\"HeartBeatInterval\" value=\"1\"/>"
				+ "<elem id=\"UnionSendTime\" value=\"30\"/><elem id=\"actNetSample\" value=\"true\"/>"
				+ "<elem id=\"debug\" value=\"false\"/></config></test>");
		// Registered before the listener starts, so the first messages that arrive already have
		// handlers.
		CMessageHandler.AutoRegisterAllMessageHandler("gametest");
		s_cListener = s_cServer.listen(ServerServiceBase.ServiceType.Protobuf);
		s_nPort = s_cListener.getPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestServer.stop(s_cListener);
	}

	/**
	 * The gametest handlers answer a CMsgTest of value n with n + 1, as the asserts show: 5 gives
	 * 6 and 10 gives 11.
	 */
	static CMsgTest test(int n)
	{
		return CMsgTest.newBuilder().setNValue(n).build();
	}

	/** The caller's thread that drives a link. */
	static void pump(TestLink link)
	{
		// Loops until the thread is interrupted; the InterruptedException from sleep ends it.
		// Callers interrupt, join and only then Release the link, so Process is not running during
		// release.
		try
		{
			while (true)
			{
				link.Process(System.currentTimeMillis());
				Thread.sleep(5);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	@Test
	public void linkConnectsExchangesMessagesAndReconnects() throws Exception
	{
		// Clearing the shared lists makes index 0 this link's client service, whatever earlier
		// tests added.
		s_cServer.m_cClients.clear();
		s_cServer.m_cAllowed.clear();
		TestLink link = new TestLink(s_cServer);
		assertTrue(link.Connect("127.0.0.1", s_nPort));
		Thread pump = new Thread(() -> pump(link));
		pump.start();
		try
		{
			// Waits until the server has made exactly one client service and that service has seen
			// one connect.
			assertTrue(TestServer.waitFor(() -> s_cServer.m_cClients.size() == 1 && s_cServer.m_cClients.get(0).m_nConnected == 1, 5000));
			// The link identifies itself as TYPE_SERVER in its version check.
			assertEquals(CLIENT_TYPE.TYPE_SERVER, s_cServer.m_cAllowed.get(0));
			assertEquals(1, link.m_nConnected);
			TestClientService client = s_cServer.m_cClients.get(0);

			// a message reaches the handler found by AutoRegisterAllMessageHandler, its answer the link's handler
			link.SendNetMessage(TestMessageProto.vCMsgTest, test(5), null);
			assertTrue(TestServer.waitFor(() -> link.m_cReplies.size() == 1, 5000));
			// The plain send goes to the server's handler, and its reply of 5 + 1 comes back to
			// the link's handler in m_cReplies.
			assertEquals(6, link.m_cReplies.get(0).getNValue());

			// request and reply: the callback gets the reply and its context
			AtomicReference<CMsgTest> reply = new AtomicReference<CMsgTest>();
			AtomicReference<Object> context = new AtomicReference<Object>();
			// cMsg arrives as the raw ByteString and is parsed here. The "ctx" context given with
			// the send comes back at index 1 of cContexts.
			link.SendNetMessageWaitReplay(TestMessageProto.vCMsgTest, test(10), (nMsgID, cMsg, cContexts) -> {
				reply.set(CMsgTest.parseFrom((ByteString) cMsg));
				context.set(cContexts[1]);
			}, "ctx", 0);
			assertTrue(TestServer.waitFor(() -> reply.get() != null, 5000));
			assertEquals(11, reply.get().getNValue());
			assertEquals("ctx", context.get());
			// The answered request went to the callback instead of m_cReplies, which still holds
			// only the first reply.
			assertEquals(1, link.m_cReplies.size());

			// span server messages, both ways
			link.SendSpanServerNetMessage(TestMessageProto.vCMsgTest, test(3), 9, -1, 0, null, 2L, 1L, 2L, 3L);
			// The server-side client records the span message: server id 9, user ids 1 and 3, and
			// the wrapped CMsgTest of value 3.
			assertTrue(TestServer.waitFor(() -> client.m_cSpans.size() == 1, 5000));
			assertEquals(9, client.m_cSpans.get(0).getDwSererID());
			assertEquals(Arrays.asList(1L, 3L), client.m_cSpans.get(0).getDdUserIDList());
			assertEquals(3, CProtoBufMsgProcesser.getExtension(client.m_cSpans.get(0).getMsg(), TestMessageProto.vCMsgTest).getNValue());
			// In the other direction, the client service sends a span message, and the link
			// records it in m_cSpans.
			assertTrue(client.SendSpanServerNetMessage(TestMessageProto.vCMsgTest, test(4), 8, 0, 0L, 7L));
			assertTrue(TestServer.waitFor(() -> link.m_cSpans.size() == 1, 5000));
			assertEquals(4, CProtoBufMsgProcesser.getExtension(link.m_cSpans.get(0).getMsg(), TestMessageProto.vCMsgTest).getNValue());

			// the sampler counts what went up and down under the message ids
			for (int i = 0; i < 5; ++i)
				link.SendNetMessage(TestMessageProto.vCMsgTest, test(i), null);
			// Five more plain sends bring the replies to 6.
			assertTrue(TestServer.waitFor(() -> link.m_cReplies.size() == 6, 5000));
			// Keeps at least one full second between the burst and one more send before the
			// per-second maxima are read.
			Thread.sleep(1100);
			link.SendNetMessage(TestMessageProto.vCMsgTest, test(0), null);
			assertTrue(TestServer.waitFor(() -> link.m_cReplies.size() == 7, 5000));
			assertTrue(CNetMsgSampler.getMsgList().get(1000).getMaxUPMsgCountPerSecond() > 0);
			assertTrue(CNetMsgSampler.getMsgList().get(1001).getMaxDownMsgCountPerSecond() > 0);
			assertNotNull(CNetMsgSampler.getMsgList().get(56));
			assertTrue(link.IsConnected());

			// the server drops the link, Process connects again
			((CClientServiceBase) client).getNetServiceHandle().DoDisconnect();
			// Disconnecting through the client service's net handle drops the link, and the link
			// records the disconnect once.
			assertTrue(TestServer.waitFor(() -> link.m_nDisconnected == 1, 5000));
			// The pump's Process connects again, so the server makes a second client service and
			// the link counts a second connect.
			assertTrue(TestServer.waitFor(() -> s_cServer.m_cClients.size() == 2 && link.m_nConnected == 2 && link.IsConnected(), 5000));
			assertEquals(1, client.m_nDisconnected);
		}
		finally
		{
			pump.interrupt();
			pump.join();
			link.Release();
		}
	}

	interface IOneClient
	{
		void run(int nDelayMS) throws Exception;
	}

	/** Four threads of 150 clients each that pass the version check and close 0-20 ms later. */
	static void closingClients(IOneClient c) throws Exception
	{
		// Runs 4 threads of 150 calls each, 600 calls in all, with a random delay from 0 to 20 ms
		// (nextInt(21)), and returns once every thread has joined.
		Thread[] t = new Thread[4];
		for (int i = 0; i < t.length; ++i)
		{
			t[i] = new Thread(() -> {
				Random r = new Random();
				for (int j = 0; j < 150; ++j)
				{
					try
					{
						// Exceptions are swallowed, so a refused or reset connection costs only
						// that one client and the thread goes on.
						c.run(r.nextInt(21));
					}
					catch (Exception e)
					{
					}
				}
			});
			t[i].start();
		}
		for (Thread x : t)
			x.join();
	}

	@Test(timeout = 60000)
	public void clientsClosingAtOnceLeaveTheServerServing() throws Exception
	{
		// the main thread waits on the send lock past its check while the client goes away
		int nClients = s_cServer.m_cClients.size();
		Socket s = TestServer.connect("127.0.0.1", s_nPort);
		TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
		// the heartbeat answer is flushed, the ping after it waits for the next flush 30 ms later
		assertNotNull(TestServer.read(s));
		// Lets the server's main thread reach the next flush after the heartbeat answer.
		Thread.sleep(10);
		// The client service for this socket is the next one appended after the count taken above.
		TestClientService client = s_cServer.m_cClients.get(nClients);
		// Takes the handler's own send lock, so the server's next send blocks on it.
		ReentrantLock lock = (ReentrantLock) ((CServerServiceHandlerBase) ((CClientServiceBase) client).getNetServiceHandle()).m_csSendMsg;
		lock.lock();
		try
		{
			// hasQueuedThreads turns true once the server's thread is waiting on the lock the test
			// holds.
			assertTrue(TestServer.waitFor(lock::hasQueuedThreads, 5000));
			s.close();
			// The disconnect is recorded while the lock is still held, before the blocked thread
			// goes on.
			assertTrue(TestServer.waitFor(() -> client.m_nDisconnected == 1, 5000));
		}
		finally
		{
			// Releases the blocked thread, which now continues with a connection that has already
			// closed.
			lock.unlock();
		}
		// Each client passes the version check and closes within 20 ms, many at once across the
		// four threads.
		closingClients(nDelayMS -> {
			try (Socket c = TestServer.connect("127.0.0.1", s_nPort))
			{
				TestServer.send(c, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
				Thread.sleep(nDelayMS);
			}
		});
		// a new client still gets its echo
		try (Socket c = TestServer.connect("127.0.0.1", s_nPort))
		{
			TestServer.send(c, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
			// The first message after the version check is read and kept, so the loop below can
			// start from it.
			MsgHeader h = TestServer.read(c);
			TestServer.send(c, MsgHeader.newBuilder().setExtension(TestMessageProto.vCMsgTest, test(5)).build());
			// Skips heartbeat and ping messages until the reply to the CMsgTest arrives.
			while (h != null && !h.hasExtension(TestMessageProto.vCMsgTestReply))
				h = TestServer.read(c);
			assertEquals(6, h.getExtension(TestMessageProto.vCMsgTestReply).getNValue());
		}
	}

	@Test
	public void wrongVersionGetsErrorAndIsDropped() throws Exception
	{
		try (Socket s = TestServer.connect("127.0.0.1", s_nPort))
		{
			// A version one above VERSION fails the check.
			TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION + 1, CLIENT_TYPE.TYPE_CLIENT));
			MsgHeader h = TestServer.read(s);
			assertNotNull(h);
			// The error names 58 as the message that caused it, and the server then closes the
			// connection.
			assertEquals(58, h.getExtension(MessageBaseProto.vCMsgError).getDwCausedMessageID());
			assertNull(TestServer.read(s));
		}
	}

	@Test
	public void wrongGuidIsDropped() throws Exception
	{
		int nClients = s_cServer.m_cClients.size();
		try (Socket s = TestServer.connect("127.0.0.1", s_nPort))
		{
			// A check with GUID[1] gets no answer, and no client service is made, so the count
			// stays the same.
			TestServer.send(s, TestServer.versionCheck(TestServer.GUID[1], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
			assertNull(TestServer.read(s));
		}
		assertEquals(nClients, s_cServer.m_cClients.size());
	}

	@Test
	public void silentConnectionsAreDropped() throws Exception
	{
		// no version check: dropped after 2 s
		long lStart = System.currentTimeMillis();
		try (Socket s = TestServer.connect("127.0.0.1", s_nPort))
		{
			assertNull(TestServer.read(s));
		}
		// 1900 rather than 2000 ms leaves room for timer slack around the 2 s cutoff.
		assertTrue(System.currentTimeMillis() - lStart >= 1900);
		// version check passed, then no heartbeat: dropped after twice the 1 s interval
		try (Socket s = TestServer.connect("127.0.0.1", s_nPort))
		{
			TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
			// Timing restarts once the version check is sent, because the heartbeat timeout counts
			// from there.
			lStart = System.currentTimeMillis();
			MsgHeader h = TestServer.read(s);
			// The first message after a passed check is a heartbeat or a ping.
			assertTrue(h.hasExtension(MessageBaseProto.vCMsgHeartBeat) || h.hasExtension(MessageBaseProto.vCMsgPing));
			// Reads until the server closes the connection.
			while (h != null)
				h = TestServer.read(s);
		}
		assertTrue(System.currentTimeMillis() - lStart >= 1900);
	}

	@Test
	public void blackListedAddressIsRefusedEveryTime() throws Exception
	{
		int nClients = s_cServer.m_cClients.size();
		for (int i = 0; i < 2; ++i)
		{
			try (Socket s = TestServer.connect("127.0.0.2", s_nPort))
			{
				TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
				assertNull(TestServer.read(s));
			}
			catch (java.net.SocketException e)
			{
				// refused while sending
			}
		}
		assertEquals(nClients, s_cServer.m_cClients.size());
	}

	@Test
	public void whiteListRefusesUnlistedAddresses() throws Exception
	{
		CIPFilterRule r = new CIPFilterRule();
		r.m_szIPAddress = "127.0.0.3";
		r.m_nCIDR = 32;
		s_cServer.m_cWhites.add(r);
		List<CIPFilterRule> cBlacks = new ArrayList<CIPFilterRule>(s_cServer.m_cBlacks);
		s_cServer.m_cBlacks.clear();
		try
		{
			// a white list alone: an unlisted address is refused
			try (Socket s = TestServer.connect("127.0.0.4", s_nPort))
			{
				TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
				assertNull(TestServer.read(s));
			}
			catch (java.net.SocketException e)
			{
				// refused while sending
			}
			// The listed address passes the version check and gets an answer.
			try (Socket s = TestServer.connect("127.0.0.3", s_nPort))
			{
				TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
				assertNotNull(TestServer.read(s));
			}
			// white and black lists: an unlisted address gets in
			s_cServer.m_cBlacks.addAll(cBlacks);
			try (Socket s = TestServer.connect("127.0.0.4", s_nPort))
			{
				TestServer.send(s, TestServer.versionCheck(TestServer.GUID[0], TestServer.VERSION, CLIENT_TYPE.TYPE_CLIENT));
				assertNotNull(TestServer.read(s));
			}
		}
		finally
		{
			// Restores the shared lists for the other tests: no white rules and the saved black
			// rules.
			s_cServer.m_cWhites.clear();
			s_cServer.m_cBlacks.clear();
			s_cServer.m_cBlacks.addAll(cBlacks);
		}
	}

	@Test
	public void serialsAndConnectIdsAreUniqueAcrossThreads() throws Exception
	{
		// A second TestServer supplies a separate OnClientConnected. Its constructor also sets the
		// static m_Instance, so the next line points it back at the shared server.
		TestServer server = new TestServer();
		ServerServiceBase.m_Instance = s_cServer;
		// The proxy returns null from every method; OnClientConnected only needs some client
		// object to pass.
		IServerServiceInterface client = (IServerServiceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IServerServiceInterface.class }, (p, m, a) -> null);
		Set<Integer> cSerials = ConcurrentHashMap.newKeySet();
		Set<Integer> cIds = ConcurrentHashMap.newKeySet();
		Thread[] t = new Thread[4];
		for (int i = 0; i < t.length; ++i)
		{
			t[i] = new Thread(() -> {
				for (int j = 0; j < 20000; ++j)
				{
					// Four threads each make 20000 calls, 80000 in all. Sets of that size prove
					// that no serial and no connect id repeated.
					cSerials.add(ServerServiceBase.s_getMessageSerial());
					cIds.add(server.OnClientConnected(client));
				}
			});
			t[i].start();
		}
		for (Thread x : t)
			x.join();
		assertEquals(80000, cSerials.size());
		assertEquals(80000, cIds.size());
	}

	@Test(timeout = 30000)
	public void linkSendsIdsAndHeartbeatsAgainAfterATimeout() throws Exception
	{
		// a server that answers nothing, so the link's heartbeats time out
		int nInterval = ServerServiceBase.getHeartBeatInterval();
		// The interval is static and shared, so it is saved above and restored in finally.
		ServerServiceBase.setHeartBeatInterval(300);
		TestLink link = new TestLink(s_cServer);
		Thread pump = new Thread(() -> pump(link));
		// The socket accepts the connection but never writes, so the link gets no answers.
		try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1")))
		{
			silent.setSoTimeout(5000);
			// Connect runs before the pump starts, so this first connection waits in the backlog
			// for accept.
			assertTrue(link.Connect("127.0.0.1", silent.getLocalPort()));
			pump.start();
			int nPings = 0;
			try (Socket s = silent.accept())
			{
				s.setSoTimeout(5000);
				// Reads until the link closes this connection, and counts the pings sent on it.
				for (MsgHeader h; (h = TestServer.read(s)) != null;)
				{
					if (h.hasExtension(MessageBaseProto.vCMsgPing))
					{
						// a send with no response context still carries its id and a serial
						assertEquals(56, h.getDwMessageID());
						assertTrue(h.getDwMessageSerial() > 0);
						++nPings;
					}
				}
			}
			assertTrue(nPings > 0);
			// the link dropped the connection and connects again: the new one gets heartbeats
			int nBeats = 0;
			// The second accept is the link's new connection after it dropped the first.
			try (Socket s = silent.accept())
			{
				s.setSoTimeout(5000);
				for (MsgHeader h; (h = TestServer.read(s)) != null;)
				{
					if (h.hasExtension(MessageBaseProto.vCMsgHeartBeat))
						++nBeats;
				}
			}
			assertTrue(nBeats > 0);
		}
		finally
		{
			ServerServiceBase.setHeartBeatInterval(nInterval);
			pump.interrupt();
			pump.join();
			link.Release();
		}
	}
}
