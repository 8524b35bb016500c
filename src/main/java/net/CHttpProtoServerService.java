/*
 * Runs an HTTP or HTTPS listener on a thread of its own. StartService starts that thread, which
 * calls OnStartService. OnStartService prepares SSL when the type is Https, binds a Netty server
 * using the parent's IP white and black lists, marks the service as started, and then waits until
 * the channel closes. Release interrupts the thread to end that wait. If startup throws, the
 * thread releases the parent (or the service itself when there is no parent) and exits the
 * process.
 */
package net;

import base.CommonTools;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetAddress;

import org.w3c.dom.Element;

public class CHttpProtoServerService extends IProtoServerService
{
	/**
	 * Read in loadDefine only for the Https type, and passed to CHttpsUtility before binding.
	 */
	private String m_szHttpsKeyFile = null;
	private String m_szHttpsPassword = null;
	private String m_szHttpsProtocol = null;
	/**
	 * Written on the start thread and read by isStarted from other threads, hence volatile.
	 */
	private volatile boolean m_bStart = false;
	private Thread m_MainThread;
	
	public CHttpProtoServerService(ServerServiceBase cParent)
	{
		this.m_eType = ServerServiceBase.ServiceType.Http;
		this.m_cParent = cParent;
	}
	
	@Override
	public boolean isStarted()
	{
		return m_bStart;
	}

	@Override
	public void loadDefine(Element elem)
	{
		// For plain Http the element is ignored; only Https reads the key file, password and
		// protocol.
		if ( m_eType == ServerServiceBase.ServiceType.Https )
		{
			m_szHttpsKeyFile  = elem.getAttribute("keyfile");
			m_szHttpsPassword = elem.getAttribute("password");
			m_szHttpsProtocol = elem.getAttribute("protocol");
		}
		
	}

	@Override
	public void StartService() throws Exception
	{
	   // Returns at once; isStarted stays false until the bind has succeeded on the new thread.
	   m_MainThread = new Thread(new CServerMainThreadHandler(this), "HttpServerStartThread");
	   m_MainThread.start();
	}

	@Override
	public void Release()
	{
		if(m_MainThread != null)
		{
			// The interrupt ends the wait on the close future, which shuts the listener down.
			m_MainThread.interrupt();
			m_MainThread = null;
		}
	}
	
	void OnStartService() throws Exception
	{
		if ( m_eType == ServerServiceBase.ServiceType.Https )
		{
			CHttpsUtility.initSSLContext(m_szHttpsKeyFile, m_szHttpsPassword, m_szHttpsProtocol);
		}
		// One boss thread accepts connections; the worker group, at Netty's default size, handles
		// I/O for the accepted channels.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try 
		{
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(
					NioServerSocketChannel.class);
			// Allows up to 1024 connections to wait in the accept queue.
			b.option(ChannelOption.SO_BACKLOG, 1024);
			if ( m_cParent.isCloseNettyLog() == false)
			{
				b.handler(new LoggingHandler());
			}
			InetAddress cHttpAddress = m_Address;
			int nHttpPort = m_nPort;
			if ( m_eType == ServerServiceBase.ServiceType.Https )
			{
				b.childHandler(new CHttpsServerInitializer(m_cParent.getWhiteList(),  m_cParent.getBlackList()));
			}
			else
			{
				b.childHandler(new CHttpServerInitializer(m_cParent.getWhiteList(),  m_cParent.getBlackList()));
			}
			Channel ch;
			// sync blocks until the bind finishes and rethrows a bind failure, such as a port
			// already in use, which sends the start thread to its exit path. With no address, it
			// binds every interface, and the log line then shows 127.0.0.1.
			ChannelFuture f = cHttpAddress != null?b.bind(cHttpAddress,
					nHttpPort).sync():b.bind(nHttpPort).sync();
			ch = f.channel();
			String szAddr = cHttpAddress!=null?cHttpAddress.getHostAddress():"127.0.0.1";
			
			if ( m_eType == ServerServiceBase.ServiceType.Https )
			{
				ServerServiceBase.getLogger().info(String.format("Server[%s] https listen:%s:%d", ServerName(), szAddr, nHttpPort));
			}
			else
			{
				ServerServiceBase.getLogger().info(String.format("Server[%s] http listen:%s:%d", ServerName(), szAddr, nHttpPort));
			}
			// Blocks until the listening channel closes or Release interrupts the wait, and the
			// finally block then shuts both event loop groups down.
			m_bStart = true;
			try
			{
				ch.closeFuture().sync();
			}
			catch (InterruptedException e1)
			{
			}
			m_bStart = false;
		} 
		finally 
		{
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	/**
	 * Any exception from OnStartService is fatal: it is logged, resources are released through the
	 * parent when there is one, and the JVM exits with -1.
	 */
	class CServerMainThreadHandler implements Runnable
	{
		private CHttpProtoServerService m_cService;
		public CServerMainThreadHandler(CHttpProtoServerService cServer)
		{
			m_cService = cServer;
		}
		
		@Override
		public void run() 
		{
			try 
			{
				m_cService.OnStartService();
			}
			catch(Exception e)
			{
				ServerServiceBase.getLogger().error(
						String.format("The Server[%s] start failed!err:",
								m_cService.ServerName())  + e.getMessage());
				CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
				if(m_cService.m_cParent != null)
				{
					m_cService.m_cParent.Release();
				}
				else
				{
					m_cService.Release();
				}
				
				System.exit(-1);
			}
		}
	}
}
