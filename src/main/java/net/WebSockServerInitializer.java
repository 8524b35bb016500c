/*
 * Sets up each accepted WebSocket connection: the IP filter, optional TLS, HTTP decoding and
 * aggregation, WebSocketMsgDecode, protobuf MsgHeader decoding and encoding, then a handler from
 * the service's parent. Unlike the TCP pipelines there is no length framing here; the handler
 * wraps outgoing bytes in binary frames itself.
 */
package net;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.ssl.SslContext;

public class WebSockServerInitializer extends ChannelInitializer<SocketChannel> {
    private CProtoServerService m_cParent = null;
    private final SslContext m_sslCtx;
    public WebSockServerInitializer(CProtoServerService cServer,SslContext sslCtx) {
        m_cParent = cServer;
        m_sslCtx = sslCtx;
    }

    @Override
    public void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline channelPipeline = socketChannel.pipeline();

        //初始化ip访问过滤器
        ServerServiceBase.Instance().InitIPFilter(channelPipeline);
        //https加密处理
        if (m_sslCtx != null) {
			// TLS goes before the HTTP codec so that the codec sees decrypted bytes; a null
			// context serves plain HTTP.
			channelPipeline.addLast(m_sslCtx.newHandler(socketChannel.alloc()));
		}
        //http请求处理
        channelPipeline.addLast(new HttpServerCodec());
        // The aggregator caps a full HTTP message at 40 KB over the net buffer size, e.g. 40960 +
        // 65536 = 106496 bytes for a 64 KB buffer.
        channelPipeline.addLast(new HttpObjectAggregator(1024*40 + ServerServiceBase.getNetBuffSize()));
        //websocket消息包头过滤
        channelPipeline.addLast(new WebSocketMsgDecode());
        //protobuf 处理
        channelPipeline.addLast("protobufDecoder", new ProtobufDecoder(MessageHeaderProto.MsgHeader.getDefaultInstance()));
        channelPipeline.addLast(new ProtobufEncoder());
        //消息业务处理
        channelPipeline.addLast("handler", m_cParent.getParent().getNewWebSocketClientHandle(m_cParent));
    }

}
