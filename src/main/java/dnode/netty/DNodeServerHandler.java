/*
 * Bridges Netty channel events to a DNode: when a channel becomes active it wraps the context in a
 * NettyConnection, stores it in a map keyed by that context and calls onOpen. Each inbound message
 * goes to onMessage with the stored connection, then on down the pipeline.
 */
package dnode.netty;

import dnode.Connection;
import dnode.DNode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.HashMap;
import java.util.Map;

public class DNodeServerHandler extends ChannelInboundHandlerAdapter{

	private final DNode<?> dnode;
	private Map<ChannelHandlerContext, Connection> connections = new HashMap<ChannelHandlerContext, Connection>();
	
	public DNodeServerHandler(DNode<?> node){
		this.dnode = node;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Connection connection = new NettyConnection(ctx);
		connections.put(ctx, connection);
		this.dnode.onOpen(connection);
		super.channelActive(ctx);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The cast needs an earlier pipeline handler to have decoded frames to String.
		String message = (String) msg;
		dnode.onMessage(connections.get(ctx), message);
		super.channelRead(ctx, msg);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
	}
	
}
