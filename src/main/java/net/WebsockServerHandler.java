/*
 * Handles a WebSocket client connection: each outgoing message or byte array gets a size header
 * and goes out at once as one binary WebSocket frame, errors close the connection, and the version
 * check message is decoded and passed to OnNetProcessCheckClientVersion. registerMessageProcesser
 * registers that route with CMessageHandler under this class, separately from the TCP handler.
 */
package net;

import base.CommonTools;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.lang.reflect.Method;
import java.nio.ByteOrder;

import msg.CMessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于处理WEB SOCKET连接的消息
 */
public class WebsockServerHandler extends CServerServiceHandlerBase {
    protected static final Logger logger = LoggerFactory.getLogger(WebsockServerHandler.class);
    @Override
    Logger getLogger() {
        return logger;
    }
    
    public WebsockServerHandler(CProtoServerService cParent) {
        super(cParent);
    }
    
    @Override
    public void OnSelect() {
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (ServerServiceBase.isShowNetWarning()) {
            getLogger().warn("Unexpected exception from downstream.cause:{}", cause);
        }
        // Unlike the TCP handler, any pipeline error disconnects the client after the optional
        // warning.
        DoDisconnect();
    }
    /*
     * 对发送消息再次封装到websocket格式的二进制消息帧中
     */
    @Override
    public void Send(Message msg) {
    	ChannelHandlerContext c = m_Context;
    	// A null context means there is no channel to write to, so the message is dropped
    	// silently.
    	if (c == null) return;
    	int nSize = msg.getSerializedSize();
        byte[] b;
        // The size header follows the host's native byte order, so the client must read it in that
        // order; nothing is batched, and each frame is flushed.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        	b = CommonTools.IntegerToByteArrayLittleOrder(nSize);
        }else{
        	b = CommonTools.IntegerToByteArrayBigOrder(nSize);
        }
    	
    	// The frame payload is the header followed by the serialized message, e.g. a 300-byte
    	// message gives the header plus 300 bytes.
    	ByteBuf buf = Unpooled.wrappedBuffer(b,msg.toByteArray());
    	BinaryWebSocketFrame frame = new BinaryWebSocketFrame(buf);
    	c.writeAndFlush(frame);
    }
    /*
     * 字节流加长度头后封装到websocket二进制消息帧中发送
     */
    @Override
    public void Send(byte[] msg) {
    	ChannelHandlerContext c = m_Context;
    	if (c == null) return;
    	int nSize = msg.length;
        byte[] b;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        	b = CommonTools.IntegerToByteArrayLittleOrder(nSize);
        }else{
        	b = CommonTools.IntegerToByteArrayBigOrder(nSize);
        }
    	
    	// The caller's array is wrapped, not copied, so it must stay unchanged until the frame is
    	// written.
    	ByteBuf buf = Unpooled.wrappedBuffer(b,msg);
    	BinaryWebSocketFrame frame = new BinaryWebSocketFrame(buf);
    	c.writeAndFlush(frame);
    }
    
    private void CheckClientVersion(int nMsgID,ByteString bufs, Object context) {
        try {
            MessageBaseProto.CMsgCheckClientVersion msg = MessageBaseProto.CMsgCheckClientVersion.parseFrom(bufs);
            OnNetProcessCheckClientVersion(msg);
        } catch (Exception e) {
            ServerServiceHandler.logger.warn("msg(id:{}) process failed!\n",nMsgID);
            CommonTools.OutputException(e, ServerServiceHandler.logger);
        }
    }
    static void registerMessageProcesser() {
        try {
            Method m = WebsockServerHandler.class.getDeclaredMethod("CheckClientVersion", int.class,ByteString.class,Object.class);
            // The version check message is registered for this class too, so each handler type gets its own
            // version check route.
            CMessageHandler.registerMessageProcesser(WebsockServerHandler.class, MessageBaseProto.VCMSGCHECKCLIENTVERSION_FIELD_NUMBER, m);
        } catch (Exception e) {
            CommonTools.OutputException(e, logger);
        }
        
    }
}
