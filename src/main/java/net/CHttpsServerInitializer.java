/*
 * Builds the pipeline for each accepted HTTPS connection. IP filtering comes first, so it runs
 * before the TLS handshake. Next, a server-mode SSL engine from the shared context decrypts
 * traffic, and 60-second read and write timeouts drop stalled peers. The decoder, encoder and 1
 * MiB aggregator then sit behind SSL and see plain bytes, forming whole requests for CHttpHandler.
 */
package net;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class CHttpsServerInitializer extends ChannelInitializer<SocketChannel> 
{
	private List<CIPFilterRule> m_cWhites = null;
	private List<CIPFilterRule> m_cBlacks = null;
	
	public CHttpsServerInitializer() 
	{
	}
	
	public CHttpsServerInitializer(List<CIPFilterRule> cWhites, List<CIPFilterRule> cBlacks) 
	{
		m_cWhites = cWhites;
		m_cBlacks = cBlacks;
	}
	
    @Override
    protected void initChannel(SocketChannel ch) throws Exception 
    {
        ChannelPipeline p = ch.pipeline();

        CHttpsUtility.InitIPFilter(p, m_cWhites, m_cBlacks);
        
        SSLContext sslcontext = CHttpsUtility.getServerContext();
        // Each channel gets its own engine because an SSLEngine keeps one connection's session
        // state; the context must already be set up, which OnStartService does before binding.
        SSLEngine sslEngine = sslcontext.createSSLEngine();

        sslEngine.setUseClientMode(false);
        // Clients are not asked for certificates.
        sslEngine.setNeedClientAuth(false);
        p.addLast(new SslHandler(sslEngine));
        p.addLast(new ReadTimeoutHandler(60 , TimeUnit.SECONDS));
        p.addLast(new WriteTimeoutHandler(60 , TimeUnit.SECONDS));

        p.addLast(new HttpRequestDecoder());
        p.addLast(new HttpResponseEncoder());
        p.addLast(new HttpObjectAggregator(1048576));

        p.addLast(new ChunkedWriteHandler());
        
        p.addLast("handler", new CHttpHandler());
    }
}
