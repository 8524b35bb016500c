/*
 * Builds the pipeline for each accepted plain-HTTP connection in this order: IP filtering, the
 * HTTP codec, an aggregator that joins each request into one FullHttpRequest of at most 1 MiB, and
 * finally the dispatching CHttpHandler.
 */
package net;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.List;

public class CHttpServerInitializer extends ChannelInitializer<SocketChannel> {
	
	private List<CIPFilterRule> m_cWhites = null;
	private List<CIPFilterRule> m_cBlacks = null;
	
	public CHttpServerInitializer() 
	{
	}
	
	public CHttpServerInitializer(List<CIPFilterRule> cWhites, List<CIPFilterRule> cBlacks) 
	{
		m_cWhites = cWhites;
		m_cBlacks = cBlacks;
	}
	
    @Override
    protected void initChannel(SocketChannel ch) throws Exception
    {
        ChannelPipeline p = ch.pipeline();
        CHttpsUtility.InitIPFilter(p, m_cWhites, m_cBlacks);
        p.addLast("codec", new HttpServerCodec());
        // A request body over 1048576 bytes is stopped by the aggregator and never reaches the
        // handler.
        ch.pipeline().addLast(new HttpObjectAggregator(1048576));
        p.addLast("handler", new CHttpHandler());
    }
}
