/*
 * Runs a Netty server on its own start thread. StartService spawns that thread. It binds the port,
 * logs the listen address, and for the main server starts the parent's main process thread and
 * calls onStart. It then marks the service started and blocks until the server channel closes.
 * Release interrupts the start thread, which ends the wait, clears the started flag, interrupts
 * the main process thread and shuts down both event loop groups. Any startup exception releases
 * the parent, or the service when there is no parent, and exits the process.
 */
package net;

import base.CommonTools;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

class CProtoServerService extends IProtoServerService {
	
	private Thread m_MainThread;
	private NetThreadFactory m_cThreadFactory = null;
	/**
	 * Volatile because it is written on the start thread and read through isStarted by other
	 * threads.
	 */
	private volatile boolean m_bStart = false;

	public CProtoServerService(ServerServiceBase cParent, boolean bMainServer)
	{
		this.m_cParent = cParent;
		this.m_bMainServer = bMainServer;
	}
	@Override
	public boolean isStarted() 
	{
		return m_bStart;
	}

	private void GetLocalHost() 
	{
		try 
		{
			m_Address = InetAddress.getLocalHost();
		} 
		catch (UnknownHostException e) 
		{
			CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
		}
	}

	@Override
	public void Release() 
	{
		if (m_MainThread != null) 
		{
			m_MainThread.interrupt();
			m_MainThread = null;
		}
	}

	@Override
	public void StartService() throws Exception 
	{
		m_MainThread = new Thread(new CServerMainThreadHandler(this),"ServerStartThread");
		m_MainThread.start();
	}

	private ChannelHandler allocHandle()
	{
		// Chooses the pipeline initializer from m_eType; any type other than WebSocket gets the
		// protobuf initializer.
		switch(m_eType)
		{
		case Protobuf:
			return new SocksServerInitializer(this);
		case WebSocket:
			return new WebSockServerInitializer(this,null);
		default:
			return new SocksServerInitializer(this);
		}
	}
	
	void OnStartService() throws Exception
	{
		m_cThreadFactory = new NetThreadFactory(this.getClass());
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		// Worker threads are half the cores, for example 8 cores give 4. On one core this is 0,
		// which NioEventLoopGroup replaces with its default count.
		EventLoopGroup workerGroup = new NioEventLoopGroup(
				Runtime.getRuntime().availableProcessors() / 2 ,
				m_cThreadFactory);
		try
		{
			ServerBootstrap b = new ServerBootstrap();
			// Both branches build the same bootstrap; only the non-closed case adds a
			// LoggingHandler on the server channel.
			if(m_cParent.isCloseNettyLog())
			{
				b.group(bossGroup, workerGroup)
						.channel(NioServerSocketChannel.class)
						.option(ChannelOption.SO_BACKLOG, 1024)
						.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
						.childHandler(allocHandle());
			}
			else 
			{
				b.group(bossGroup, workerGroup)
						.channel(NioServerSocketChannel.class)
						.option(ChannelOption.SO_BACKLOG, 1024)
						.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
						.handler(new LoggingHandler())
						.childHandler(allocHandle());
			}
			ChannelFuture future = null;
			// With no configured address the server binds on all interfaces, then resolves the
			// local host so m_Address is filled for reporting.
			if (m_Address != null) 
			{
				future = b.bind(m_Address, m_nPort).sync();
			}
			else 
			{
				future = b.bind(m_nPort).sync();
				GetLocalHost();
			}
			ServerServiceBase.getLogger().info(String.format("Server[%s] listen:%s:%d", ServerName(), getHostAddress(),getPort()));
			Thread cMainProcessThread = null; 
			// Only the main server starts the parent's main process thread and calls onStart,
			// after the bind has succeeded.
			if(m_bMainServer) 
			{
				cMainProcessThread = m_cParent.getMainProcessThread();
				if(cMainProcessThread != null) 
				{
					cMainProcessThread.start();
				}
				m_cParent.onStart();
			}
			m_bStart = true;
			try 
			{
				// Blocks until the server channel closes. An interrupt from Release ends the wait
				// the same way, falling through to the shutdown steps.
				future.channel().closeFuture().sync();
			} 
			catch (InterruptedException e) 
			{
			}
			m_bStart = false;
			if(cMainProcessThread != null) 
			{
				cMainProcessThread.interrupt();
			}
		}
		finally
		{
			// Runs even when the bind fails, so the event loop groups are freed before the
			// exception reaches the start thread handler.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	/**
	 * Runnable for the start thread. It turns a startup failure into a logged error, a release,
	 * and process exit code -1.
	 */
	class CServerMainThreadHandler implements Runnable
	{
		private CProtoServerService m_cService = null;
		public CServerMainThreadHandler(CProtoServerService cServer)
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
			catch (Exception e)
			{
				ServerServiceBase.getLogger().error(String.format("The Server[%s] start failed!err:",m_cService.ServerName())+e.getMessage());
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
