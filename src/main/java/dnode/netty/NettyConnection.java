package dnode.netty;

import dnode.Connection;

import io.netty.channel.ChannelHandlerContext;

public class NettyConnection implements Connection {

	private final ChannelHandlerContext channel;

	public NettyConnection(ChannelHandlerContext channel) {
		this.channel = channel;
	}

	@Override
	public void close() {
		this.channel.close();
	}

	@Override
	public final void write(final StringBuilder data) {
		data.append("\n");
		this.channel.writeAndFlush(data.toString());
	}
}
