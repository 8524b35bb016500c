/*
 * Netty inbound handler for a connection owned by a CServerClientService. It holds the channel
 * from registration until the connection goes inactive. On activation it creates a
 * CMessageHandler, sends the version check on the new context, gives the handler to the service
 * and reports the connection. Incoming messages go to the service. Idle events call ProcessIdle
 * with the current time, and exceptions optionally log a warning before the channel is closed.
 */
package net;

import com.google.protobuf.Message;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.SocketAddress;

import msg.CMessageHandler;
import net.MessageHeaderProto.MsgHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CServerClientHandler extends SimpleChannelInboundHandler<Message> 
{
	protected final static Logger logger = LoggerFactory.getLogger(CServerClientHandler.class);
	protected CMessageHandler<Message> m_MessageHandle = null;
	private volatile Channel m_Channel = null;
	private CServerClientService m_NetClient = null;
	
	public Channel getNetContext() 
	{
		return m_Channel;
	}
	CServerClientHandler(CServerClientService client) 
	{
		m_NetClient = client;
	}

	public String getRemoteIPAddress()
	{
		// Returns an empty string, not null, when not connected. The channel is read once: the event
		// loop clears it when the connection goes inactive.
		Channel c = m_Channel;
		if(c == null)
			return "";
		SocketAddress addr = c.remoteAddress();
		return (addr != null) ? addr.toString() : "";
	}
	
	/**
	 * True only while a channel is held and Netty reports it active.
	 */
	public Boolean IsConnected() 
	{
		Channel c = m_Channel;
		if (c != null && c.isActive()) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * Returns true once the write is queued, not when it is delivered; returns false when no
	 * channel is held.
	 */
	public boolean SendNetMessage(MsgHeader msg) 
	{
		Channel c = m_Channel;
		if (c == null)
			return false;
		c.writeAndFlush(msg);
		return true;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		// The handler must exist before setMessageHandle hands it to the service and OnConnected
		// runs.
		m_MessageHandle = new CMessageHandler<Message>(this);
		m_NetClient.SendCheckVersionMsg(ctx);
		m_NetClient.setMessageHandle(m_MessageHandle);
		m_NetClient.OnConnected();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		super.channelInactive(ctx);
		m_MessageHandle = null;
		if(m_NetClient != null) {
			m_NetClient.OnNetDisconnected();
		}
		// Closing here is harmless on an already inactive channel. Clearing m_Channel makes the
		// accessors report not connected.
		if(m_Channel != null) {
			m_Channel.close();
			m_Channel = null;
		}
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception 
	{
		m_Channel = ctx.channel();
	}

	/**
	 * Flushes first so writes still queued are sent before the disconnect.
	 */
	public void doDisconnect()
	{
		Channel c = m_Channel;
		if (c != null) 
		{
			c.flush();
			c.disconnect();
		}
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Message msg)
			throws Exception 
	{
		// m_NetClient is set by the constructor, so the other branches run only when it is null.
		// They rely on m_MessageHandle, which exists only after channelActive.
		if (m_NetClient != null) 
		{
			m_NetClient.OnRecvNetMessage(msg);
		}
		else if (ServerServiceBase.isProcMsgDirectly()) 
		{
			m_MessageHandle.OnProcessOneMessage(msg, null);
		} 
		else 
		{
			m_MessageHandle.PushNewMessage(msg, null);
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
			throws Exception {
		// Only idle events are handled; all other user events are dropped without being passed on.
		if (evt instanceof IdleStateEvent) 
		{
			if(m_NetClient != null) 
			{
				m_NetClient.ProcessIdle(System.currentTimeMillis());
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		if (ServerServiceBase.isShowNetWarning()) {
			logger.warn("Unexpected exception from downstream.", cause);
		}
		// Close the connection when an exception is raised.
		ctx.close();
	}
}
