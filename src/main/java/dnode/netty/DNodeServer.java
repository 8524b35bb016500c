/*
 * Runs a Netty TCP listener for a DNode at the configured address and port. Each connection's
 * pipeline splits input into lines, decodes and encodes them as UTF-8 strings, and passes each
 * line to a DNodeServerHandler wrapping the given DNode. listen binds synchronously, so it returns
 * once the port is bound or throws. shutdown closes the channel and then releases both event loop
 * groups, and it clears each field, so a repeated call does nothing.
 */
package dnode.netty;

import dnode.DNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.io.IOException;

/**
 * Netty listener of a DNode: one UTF-8 JSON line a message.
 */
public class DNodeServer implements dnode.DNodeServer {

	private final String m_szAddress;
	private final int m_nPort;
	private EventLoopGroup m_cBossGroup = null;
	private EventLoopGroup m_cWorkerGroup = null;
	private Channel m_cChannel = null;

	public DNodeServer(String szAddress, int nPort) {
		m_szAddress = szAddress;
		m_nPort = nPort;
	}

	@Override
	public void listen(final DNode<?> dNode) throws Exception {
		// One boss thread accepts connections, and the worker group of default size handles their
		// I/O.
		m_cBossGroup = new NioEventLoopGroup(1);
		m_cWorkerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(m_cBossGroup, m_cWorkerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						ChannelPipeline p = ch.pipeline();
						// A line may be at most 1 MiB; a longer one is rejected by the decoder
						// instead of buffered.
						p.addLast(new LineBasedFrameDecoder(1024 * 1024));
						p.addLast(new StringDecoder(CharsetUtil.UTF_8));
						p.addLast(new StringEncoder(CharsetUtil.UTF_8));
						p.addLast(new DNodeServerHandler(dNode));
					}
				});
		// sync() blocks until the bind completes and rethrows a bind failure, such as a port
		// already in use.
		m_cChannel = b.bind(m_szAddress, m_nPort).sync().channel();
	}

	@Override
	public void shutdown() throws IOException {
		if (m_cChannel != null) {
			// The channel close is awaited before the groups are shut down.
			m_cChannel.close().syncUninterruptibly();
			m_cChannel = null;
		}
		if (m_cBossGroup != null) {
			m_cBossGroup.shutdownGracefully();
			m_cWorkerGroup.shutdownGracefully();
			m_cBossGroup = null;
			m_cWorkerGroup = null;
		}
	}
}
