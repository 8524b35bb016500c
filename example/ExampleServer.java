/*
 * Builds a minimal server on ServerServiceBase and starts it. The constructor registers the
 * instance and two connect GUIDs, and the overrides supply the message version, server name and
 * setting names. Each client the server accepts gets an ExampleClient, which only logs its connect
 * and disconnect, and a recycled client is released. main hands StartService a loop that processes
 * all client messages every 10 ms, prints whether the listeners started, and registers a "hello"
 * console command. It then blocks in console input.
 */
import java.util.List;

import net.CClientServiceBase;
import net.MessageBaseProto.CLIENT_TYPE;
import net.ServerServiceBase;

/**
 * An example server as a caller writes one. Run it from this folder (see the README): StartService
 * reads example.xml and example_logback.xml here; with no EngineEnv.xml the expiry check keeps the
 * listeners from starting, and the console runs ("help", "hello(name)", "quit").
 */
public class ExampleServer extends ServerServiceBase
{
	static class ExampleClient extends CClientServiceBase
	{
		@Override
		public void OnConnected(int nMsgContext, int nPort)
		{
			// nPort is the port the client came in on; nMsgContext is not used here.
			logger.info("client connected on port {}", nPort);
		}

		@Override
		public void OnDisconnected()
		{
			logger.info("client disconnected");
		}
	}

	public ExampleServer()
	{
		m_Instance = this;
		// Two groups of four values; the same array literal is passed on every construction.
		setServerConnectGuid(new int[][] { { 0x11, 0x22, 0x33, 0x44 }, { 0x55, 0x66, 0x77, 0x88 } });
	}

	@Override
	public int GetMessageVerion()
	{
		return 1;
	}

	@Override
	public String ServerName()
	{
		return "example";
	}

	@Override
	public String SettingFileName()
	{
		return "example";
	}

	@Override
	public String SettingNodeName()
	{
		return "example";
	}

	@Override
	protected void OnInitialize() throws Exception
	{
		logger.info("example initialized");
	}

	@Override
	protected void OnLoadSetFile(org.w3c.dom.Document document, org.w3c.dom.Element root) throws Exception
	{
	}

	@Override
	protected void OnLoadServerConfig(String szKeyName, org.w3c.dom.Element value)
	{
		logger.info("config {} = {}", szKeyName, value.getAttribute("value"));
	}

	@Override
	public CClientServiceBase allowNewClientService(CLIENT_TYPE eType)
	{
		return new ExampleClient();
	}

	@Override
	public void recyNewClientService(CClientServiceBase cClient)
	{
		// Release is called on every client returned here, whatever subclass allowNewClientService
		// produced.
		cClient.Release();
	}

	public static void main(String[] args) throws Exception
	{
		ExampleServer server = new ExampleServer();
		// Nothing in the loop itself ends it; only an InterruptedException from the sleep leaves
		// it, and that exit is silent.
		server.StartService(() -> {
			try
			{
				while (true)
				{
					// The current wall-clock time in milliseconds is passed on each pass, so
					// processing sees real time and not a tick count.
					server.ProcessAllClientMessage(System.currentTimeMillis());
					Thread.sleep(10);
				}
			}
			catch (InterruptedException e)
			{
			}
		});
		System.out.println("listeners started: " + server.isStarted());
		// The handler prints the received parameters as a list, then writes the ">>" prompt again
		// after its own line.
		server.registerCommandHandle("hello", szParams -> System.out.print("hello " + List.of(szParams) + "\n>>"),
				"greets", String.class);
		// Called after the command is registered, so "hello" is already known when input reading
		// starts.
		server.ProcessConsoleCommandInput();
	}
}
