/*
 * Builds the pipeline of each accepted client socket for a CServerClientService: an optional
 * all-idle timer, 4-byte-length and varint framing around protobuf MsgHeader messages in both
 * directions, and last the service's own handler. The service is given once to the constructor,
 * and each channel asks it for a handler when the channel is initialized.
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

public class ServerClientHandlerInitializer extends ChannelInitializer<SocketChannel> {
    private CServerClientService m_newHandler = null;
    
    public ServerClientHandlerInitializer(CServerClientService newHandler) {
        m_newHandler = newHandler;
    }
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Without a service there is no handler to put at the end of the pipeline, so channel
        // setup fails by throwing.
        if (m_newHandler == null) {
            throw new Exception("null AllocManager!!");
        }
        ChannelPipeline p = ch.pipeline();
        if (ServerServiceBase.isProcMsgDirectly()) {
            // The idle timeout is the union-send time, not the smaller of ping and heartbeat.
            p.addLast(new IdleStateHandler(0, 0, ServerServiceBase.getUnionSendTime(), TimeUnit.MILLISECONDS));
        }
        // Inbound frames start with a 4-byte length that is stripped here, and a frame longer than
        // the net buffer size is rejected by this decoder.
        p.addLast("Decoder", new LengthFieldBasedFrameDecoder(ServerServiceBase.getNetBuffSize(), 0, 4, 0, 4));
        p.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
        p.addLast("protobufDecoder",
                new ProtobufDecoder(MessageHeaderProto.MsgHeader.getDefaultInstance()));
        p.addLast("Encoder", new LengthFieldPrepender(4));
        p.addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender());
        p.addLast(new ProtobufEncoder());
        p.addLast( "handler", m_newHandler.AllocNewNetHandler());
    }

}
