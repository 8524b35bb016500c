/*
 * A ServerServiceBase subclass for the net tests that answers to the setting name "test" and makes
 * itself the static m_Instance. It records what the base calls into it: allowed client types, the
 * client services it creates and the config keys passed on. Static helpers start a listener as
 * StartService would after its expiry check, stop one, find a free port and poll a condition.
 * Others speak the framed protobuf protocol from a raw socket.
 */
package net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.protobuf.ExtensionRegistry;

import gametest.TestClientService;
import gametest.TestMessageProto;
import net.MessageBaseProto.CLIENT_TYPE;
import net.MessageHeaderProto.MsgHeader;

/**
 * A server as a caller writes one, with the helpers the network tests share: settings from text,
 * listeners started behind the expiry check, and a raw socket client.
 */
public class TestServer extends ServerServiceBase
{
	/**
	 * Both rows go to setServerConnectGuid. Tests send row 0 in version checks the server accepts
	 * and row 1 in the check it drops.
	 */
	public static final int[][] GUID = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } };
	public static final int VERSION = 7;
	/**
	 * Both extension sets are registered, so read can parse extensions such as
	 * vCMsgCheckClientVersion and vCMsgTest instead of leaving them as unknown fields.
	 */
	public static final ExtensionRegistry REGISTRY = ExtensionRegistry.newInstance();
	static
	{
		MessageBaseProto.registerAllExtensions(REGISTRY);
		TestMessageProto.registerAllExtensions(REGISTRY);
	}

	/**
	 * These three lists are copy-on-write, so tests can read them while the server's threads add
	 * to them.
	 */
	public final List<CLIENT_TYPE> m_cAllowed = new CopyOnWriteArrayList<CLIENT_TYPE>();
	public final List<TestClientService> m_cClients = new CopyOnWriteArrayList<TestClientService>();
	public final List<String> m_cConfigIds = new CopyOnWriteArrayList<String>();
	public List<CIPFilterRule> m_cBlacks = new ArrayList<CIPFilterRule>();
	public List<CIPFilterRule> m_cWhites = new ArrayList<CIPFilterRule>();

	public TestServer()
	{
		// Every construction overwrites the static m_Instance, so the base sees the TestServer
		// built most recently.
		m_Instance = this;
		setServerConnectGuid(GUID);
		CIPFilterRule r = new CIPFilterRule();
		r.m_szIPAddress = "127.0.0.2";
		r.m_nCIDR = 32;
		m_cBlacks.add(r);
	}

	@Override
	public List<CIPFilterRule> getBlackList()
	{
		return m_cBlacks;
	}

	@Override
	public List<CIPFilterRule> getWhiteList()
	{
		return m_cWhites;
	}

	@Override
	public int GetMessageVerion()
	{
		return VERSION;
	}

	@Override
	public String ServerName()
	{
		return "test";
	}

	@Override
	public String SettingFileName()
	{
		return "test";
	}

	@Override
	public String SettingNodeName()
	{
		return "test";
	}

	@Override
	protected void OnInitialize() throws Exception
	{
	}

	@Override
	protected void OnLoadSetFile(org.w3c.dom.Document document, org.w3c.dom.Element root) throws Exception
	{
	}

	@Override
	protected void OnLoadServerConfig(String szKeyName, org.w3c.dom.Element value)
	{
		// Records each config key in the order the base passes them.
		m_cConfigIds.add(szKeyName);
	}

	@Override
	public CClientServiceBase allowNewClientService(CLIENT_TYPE eType)
	{
		// Records the requested type and makes a new TestClientService for each call;
		// recyNewClientService keeps nothing, so none is reused.
		m_cAllowed.add(eType);
		TestClientService c = new TestClientService();
		m_cClients.add(c);
		return c;
	}

	@Override
	public void recyNewClientService(CClientServiceBase cClient)
	{
	}

	/** Applies a settings text the way StartService applies the settings file. */
	public void loadSettings(String szXml) throws Exception
	{
		// Parses the text as UTF-8 and hands the whole document to LoadSetFile.
		LoadSetFile(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(szXml.getBytes("UTF-8"))));
	}

	/**
	 * What StartService does after the expiry check, for one listener on a free loopback port:
	 * the version check handlers, the main thread calling ProcessAllClientMessage, the listener.
	 */
	public CProtoServerService listen(ServiceType eType) throws Exception
	{
		// Registers both version-check processers, then starts a thread that calls
		// ProcessAllClientMessage every 5 ms until interrupted. After that it binds a listener to
		// a free loopback port, starts it and waits up to 5 s for isStarted.
		ServerServiceHandler.registerMessageProcesser();
		WebsockServerHandler.registerMessageProcesser();
		StartProcessThread(() -> {
			try
			{
				while (true)
				{
					ProcessAllClientMessage(System.currentTimeMillis());
					Thread.sleep(5);
				}
			}
			catch (InterruptedException e)
			{
			}
		}, false);
		CProtoServerService s = new CProtoServerService(this, true);
		s.Set(InetAddress.getByName("127.0.0.1"), freePort(), eType, true);
		s.StartService();
		waitFor(s::isStarted, 5000);
		return s;
	}

	public static void stop(IProtoServerService s) throws Exception
	{
		// Releases the listener and waits up to 5 s for isStarted to turn false.
		s.Release();
		waitFor(() -> !s.isStarted(), 5000);
	}

	public static int freePort() throws Exception
	{
		// Port 0 makes the system pick a free port. The socket closes on return, so the port is
		// free again for the caller to bind.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public static boolean waitFor(BooleanSupplier cond, long lTimeoutMS) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMS;
		// Checks the condition before the first sleep, so it returns true at once if the condition
		// already holds. Otherwise it polls every 10 ms and returns false once the deadline has
		// passed.
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	public static MsgHeader versionCheck(int[] guid, int nVersion, CLIENT_TYPE eType)
	{
		MessageBaseProto.CMsgCheckClientVersion.Builder b = MessageBaseProto.CMsgCheckClientVersion.newBuilder();
		for (int n : guid)
			b.addNGuid(n);
		// Context 0 goes with the guid, version and client type.
		b.setDwMessageVersion(nVersion).setEClientType(eType).setDwContext(0);
		return MsgHeader.newBuilder().setExtension(MessageBaseProto.vCMsgCheckClientVersion, b.build()).build();
	}

	/** A raw socket client from szLocalAddress; frames are a 4-byte length, then a varint-delimited MsgHeader. */
	public static Socket connect(String szLocalAddress, int nPort) throws Exception
	{
		Socket s = new Socket();
		// Binding before connecting sets the source address, so the server sees the connection
		// coming from szLocalAddress.
		s.bind(new InetSocketAddress(szLocalAddress, 0));
		s.connect(new InetSocketAddress("127.0.0.1", nPort), 2000);
		// A read blocked for more than 6 s throws SocketTimeoutException, which read passes on
		// instead of returning null.
		s.setSoTimeout(6000);
		return s;
	}

	public static void send(Socket s, MsgHeader h) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// writeDelimitedTo puts a varint length before the message. For a 10-byte message the
		// varint is 1 byte, so the frame starts with writeInt(11).
		h.writeDelimitedTo(b);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(b.size());
		out.write(b.toByteArray());
		out.flush();
	}

	/** The next message, or null when the server closed the connection. */
	public static MsgHeader read(Socket s) throws Exception
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		int n;
		try
		{
			// An EOF or a SocketException while reading the 4-byte length is taken to mean the
			// server closed the connection.
			n = in.readInt();
		}
		catch (java.io.EOFException | java.net.SocketException e)
		{
			return null;
		}
		byte[] buf = new byte[n];
		// readFully blocks until the whole frame has arrived, and the registry lets the extensions
		// parse.
		in.readFully(buf);
		return MsgHeader.parseDelimitedFrom(new ByteArrayInputStream(buf), REGISTRY);
	}
}
