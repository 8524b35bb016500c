/*
 * Runs StartService end to end on StartServer, a TestServer that reads a named settings file under
 * node "starttest". StartServer records whether OnLoadSetFile got a root and whether OnInitialize
 * ran. a_ checks the failures with no logback file and with no settings file. It then checks how
 * the settings apply and that no listener opens, with and without EngineEnv.xml. b_ scripts the
 * console through a replaced System.in and System.out. c_ builds an agent jar and starts with a
 * HotLoader setting. The logback file and EngineEnv.xml are written in the working directory and
 * deleted after the class.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import base.CommonTools;
import gametest.TestAgent;

/**
 * J8, J9, J13: StartService with its settings and logback files, the expiry check refusing to
 * start the listeners, the console commands and the hot loader. The logback file is read once a
 * JVM, so the missing-file case runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartServiceTest
{
	/**
	 * Both the settings node name and the prefix of the logback file name.
	 */
	static final String NODE = "starttest";
	static final File ROOT = new File(System.getProperty("user.dir"));
	static final File LOGBACK = new File(ROOT, NODE + "_logback.xml");
	static final File ENGINE_ENV = new File(ROOT, "EngineEnv.xml");

	static class StartServer extends TestServer
	{
		/**
		 * The path without its extension, as writeSettings returns it.
		 */
		final String m_szSettingFile;
		boolean m_bLoadSetFile = false;
		boolean m_bInitialized = false;

		StartServer(String szSettingFile)
		{
			m_szSettingFile = szSettingFile;
		}

		@Override
		public String SettingFileName()
		{
			return m_szSettingFile;
		}

		@Override
		public String SettingNodeName()
		{
			return NODE;
		}

		@Override
		protected void OnLoadSetFile(org.w3c.dom.Document document, org.w3c.dom.Element root) throws Exception
		{
			// Set only when StartService passes a non-null root for the settings file.
			m_bLoadSetFile = root != null;
		}

		@Override
		protected void OnInitialize() throws Exception
		{
			m_bInitialized = true;
		}
	}

	static String writeSettings(String szXml) throws Exception
	{
		// The temp name starts with "starttest" and ends in ".xml".
		File f = File.createTempFile(NODE, ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), szXml.getBytes(StandardCharsets.UTF_8));
		String szPath = f.getPath();
		// Strips the four-character ".xml" suffix; for example, "/tmp/starttest1.xml" becomes
		// "/tmp/starttest1".
		return szPath.substring(0, szPath.length() - 4);
	}

	static boolean listening(int nPort) throws Exception
	{
		// Gives a listener 300 ms to start before probing. A ConnectException means nothing
		// listens, and any other error propagates.
		Thread.sleep(300);
		try (Socket s = new Socket("127.0.0.1", nPort))
		{
			return true;
		}
		catch (ConnectException e)
		{
			return false;
		}
	}

	@AfterClass
	public static void cleanUp()
	{
		LOGBACK.delete();
		ENGINE_ENV.delete();
	}

	@Test
	public void a_startReadsSettingsThenStopsAtTheExpiryCheck() throws Exception
	{
		int nPort = TestServer.freePort();
		// Four listeners on consecutive ports, one of each type, plus an out-address alias and
		// config values for the engine and one for the caller ("mine").
		String szSettings = writeSettings("<root><" + NODE + " ServerOutAddress=\"127.0.0.9\">"
				+ "<port address=\"127.0.0.1\" port=\"" + nPort + "\" type=\"Protobuf\"/>"
				+ "<port address=\"127.0.0.1\" port=\"" + (nPort + 1) + "\" type=\"WebSocket\"/>"
				+ "<port address=\"127.0.0.1\" port=\"" + (nPort + 2) + "\" type=\"Http\"/>"
				+ "<port address=\"127.0.0.1\" port=\"" + (nPort + 3) + "\" type=\"Https\" keyfile=\"k.p12\" password=\"p\" protocol=\"TLS\"/>"
				+ "</" + NODE + "><config><elem id=\"HeartBeatInterval\" value=\"30\"/><elem id=\"netbufsize\" value=\"65536\"/>"
				+ "<elem id=\"UnionSendTime\" value=\"50\"/><elem id=\"debug\" value=\"false\"/><elem id=\"HotLoader\" value=\"\"/>"
				+ "<elem id=\"WebSocketHeaders\" value=\"X-A:1\"/><elem id=\"mine\" value=\"1\"/></config></root>");

		// no logback file, then no settings file: StartService fails
		LOGBACK.delete();
		try
		{
			// With no logback file, StartService throws an IOException before reading any
			// settings.
			new StartServer(szSettings).StartService(null);
			fail();
		}
		catch (java.io.IOException e)
		{
		}
		// Copies the test logback configuration so the next start gets past the logback step.
		Files.write(LOGBACK.toPath(), Files.readAllBytes(new File(ROOT, "src/test/resources/logback-test.xml").toPath()));
		try
		{
			// The "-missing" suffix names a settings file that does not exist.
			new StartServer(szSettings + "-missing").StartService(null);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("The setting file is read failed!", e.getMessage());
		}

		// no EngineEnv.xml: the settings take effect, no listener starts
		StartServer s = new StartServer(szSettings);
		s.StartService(null);
		assertTrue(s.m_bLoadSetFile);
		assertTrue(s.m_bInitialized);
		// The configured 30 becomes 30000, so the heartbeat interval setting is scaled by 1000.
		assertEquals(30000, ServerServiceBase.getHeartBeatInterval());
		assertEquals(65536, ServerServiceBase.getNetBuffSize());
		assertEquals(50, ServerServiceBase.getUnionSendTime());
		assertFalse(ServerServiceBase.isDebug());
		// Only "mine" reaches OnLoadServerConfig; the keys the engine reads itself are not passed
		// on.
		assertEquals(List.of("mine"), s.m_cConfigIds);
		assertEquals("127.0.0.9", s.getAddressAlias());
		assertEquals(CommonTools.IPBytesToInt(new byte[] { 127, 0, 0, 9 }), s.getAddress(null));
		// getPort gives the Protobuf port; the other types are read through getProtocolPort.
		assertEquals(nPort, s.getPort());
		assertEquals(nPort + 1, s.getProtocolPort(ServerServiceBase.ServiceType.WebSocket));
		assertEquals(nPort + 2, s.getProtocolPort(ServerServiceBase.ServiceType.Http));
		assertEquals(nPort + 3, s.getProtocolPort(ServerServiceBase.ServiceType.Https));
		assertFalse(s.isStarted());
		assertFalse(listening(nPort));

		// an EngineEnv.xml whose endline has passed: no listener starts
		Files.write(ENGINE_ENV.toPath(), "<env><runtime endline=\"2020-01-01 00:00:00\"/></env>".getBytes(StandardCharsets.UTF_8));
		try
		{
			// Initialization still runs here, but the passed endline keeps every listener closed.
			s = new StartServer(szSettings);
			s.StartService(null);
			assertTrue(s.m_bInitialized);
			assertFalse(s.isStarted());
			assertFalse(listening(nPort));
		}
		finally
		{
			ENGINE_ENV.delete();
		}
	}

	@Test
	public void b_consoleRunsCommands() throws Exception
	{
		TestServer s = new TestServer();
		s.registerAllCommandHandle();
		List<String[]> calls = new ArrayList<String[]>();
		// Registers "Add" with two int parameters and records each call's raw string arguments.
		s.registerCommandHandle("Add", szParam -> calls.add(szParam), "adds numbers", int.class, int.class);
		InputStream cIn = System.in;
		PrintStream cOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The script runs: a call with two arguments, the bare name in other case, help, an
		// unknown command, quit declined with "n", then a call with one argument.
		System.setIn(new ByteArrayInputStream("add(1,2)\nADD\nhelp\nnosuch(3)\nquit\nn\nadd(4)\n".getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// ProcessConsoleCommandInput blocks reading System.in, so it runs on its own thread.
		Thread t = new Thread(s::ProcessConsoleCommandInput);
		try
		{
			t.start();
			assertTrue(TestServer.waitFor(() -> calls.size() == 3, 5000));
			// Once the three calls have been seen, CloseCmdInput ends the input loop, and the join
			// shows the thread has finished.
			s.CloseCmdInput();
			t.join(5000);
			assertFalse(t.isAlive());
		}
		finally
		{
			System.setIn(cIn);
			System.setOut(cOut);
		}
		// "ADD" with no parentheses still matches, with no arguments. "add(4)" is passed with one
		// argument even though two int parameters were registered.
		assertEquals(List.of("1", "2"), List.of(calls.get(0)));
		assertEquals(0, calls.get(1).length);
		assertEquals(List.of("4"), List.of(calls.get(2)));
		String szOut = out.toString("UTF-8");
		// help lists each command as its name and parameter types, then " --- ", then its
		// description.
		assertTrue(szOut.contains("add(int,int) --- adds numbers"));
		assertTrue(szOut.contains("Invalid command:nosuch"));
		assertTrue(szOut.contains("press Y to quit"));
	}

	@Test
	public void c_hotLoaderLoadsTheAgentJar() throws Exception
	{
		// A jar whose manifest names TestAgent as Agent-Class and holds only that class file.
		File jar = new File(ROOT, "target/test-agent.jar");
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("Agent-Class", TestAgent.class.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m);
				InputStream in = TestAgent.class.getResourceAsStream("/gametest/TestAgent.class"))
		{
			out.putNextEntry(new JarEntry("gametest/TestAgent.class"));
			out.write(in.readAllBytes());
		}
		// a_ normally leaves the logback file in place; writing it here lets this test run alone.
		if (!LOGBACK.exists())
			Files.write(LOGBACK.toPath(), Files.readAllBytes(new File(ROOT, "src/test/resources/logback-test.xml").toPath()));
		// HotLoader points at the jar built above; here the node element itself is the document
		// root.
		StartServer s = new StartServer(writeSettings("<" + NODE + "><config><elem id=\"HotLoader\" value=\"target/test-agent.jar\"/></config></" + NODE + ">"));
		s.StartService(null);
		// TestAgent records the arguments it was loaded with, which turn out to be the node name.
		assertEquals(NODE, TestAgent.s_szArgs);
	}
}
