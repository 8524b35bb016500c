/*
 * Wraps a Netty ChannelHandlerContext as a dnode Connection, closing and writing through it.
 */
package dnode.netty;

import dnode.Connection;

import io.netty.channel.ChannelHandlerContext;

public class NettyConnection implements Connection {

	private final ChannelHandlerContext context;

	public NettyConnection(ChannelHandlerContext context) {
		this.context = context;
	}

	@Override
	public void close() {
		this.context.close();
	}

	@Override
	public final void write(final StringBuilder data) {
		// Appends to the caller's builder itself, so each write ends in a newline.
		data.append("\n");
		this.context.writeAndFlush(data.toString());
	}
}
