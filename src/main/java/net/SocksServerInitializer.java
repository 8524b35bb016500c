/*
 * Sets up each accepted socket of a CProtoServerService: the IP filter first, then an optional
 * idle timer, then 4-byte-length plus varint framing around protobuf MsgHeader messages, and last
 * a handler made by the service's parent. Inbound bytes pass the decoders in the order they are
 * added; outbound messages pass ProtobufEncoder, the varint prepender and the 4-byte prepender in
 * reverse order.
 */
package net;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public final class SocksServerInitializer extends ChannelInitializer<SocketChannel> {
    private CProtoServerService m_cParent = null;
    public SocksServerInitializer(CProtoServerService cServer) {
        m_cParent = cServer;
    }

    @Override
    public void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline channelPipeline = socketChannel.pipeline();

        //初始化ip访问过滤器
        ServerServiceBase.Instance().InitIPFilter(channelPipeline);
        if (ServerServiceBase.isProcMsgDirectly()) {
            // The idle time is the smaller of the ping and heartbeat intervals, e.g. ping 30000
            // and heartbeat 10000 give a 10000 ms all-idle timeout.
            int nIdleTime = ServerServiceBase.getPingInterval();
            int nHeartBeatInterval = ServerServiceBase.getHeartBeatInterval();
            if (nIdleTime > nHeartBeatInterval) {
                nIdleTime = nHeartBeatInterval;
            }
            channelPipeline.addLast(new IdleStateHandler(0, 0, nIdleTime, TimeUnit.MILLISECONDS));
        }
        channelPipeline.addLast("Decoder", new LengthFieldBasedFrameDecoder(ServerServiceBase.getNetBuffSize(), 0, 4, 0, 4));
        channelPipeline.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
        channelPipeline.addLast("protobufDecoder", new ProtobufDecoder(MessageHeaderProto.MsgHeader.getDefaultInstance()));
        // A 10-byte message leaves as 1 varint byte plus 10 bytes, then gets a 4-byte length of
        // 11, so 15 bytes go out in all.
        channelPipeline.addLast("Encoder", new LengthFieldPrepender(4));
        channelPipeline.addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender());
        channelPipeline.addLast(new ProtobufEncoder());

        // and then business logic.
        channelPipeline.addLast("handler", m_cParent.getParent().getNewProtoBufClientHandle(m_cParent));
    }

}
