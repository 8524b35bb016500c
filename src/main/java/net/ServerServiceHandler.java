/*
 * Handles a TCP protobuf client connection: it sends messages with size- and time-based batching
 * of flushes, logs channel errors, and decodes the client version check message. Both Send
 * overloads share the base class counters under m_csSendMsg, so writes from several threads add to
 * one running byte count. registerMessageProcesser hooks CheckClientVersion into CMessageHandler
 * by reflection for this class.
 */
package net;

import base.CommonTools;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;

import msg.CMessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerServiceHandler extends CServerServiceHandlerBase {
    protected static final Logger logger = LoggerFactory.getLogger(ServerServiceHandler.class);
    @Override
    Logger getLogger() {
        return logger;
    }
    public ServerServiceHandler(CProtoServerService cServer) {
        super(cServer);
    }
    @Override
    public void OnSelect() {

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Errors are only logged, and only when net warnings are on; the channel is not closed
        // here.
        if (ServerServiceBase.isShowNetWarning()) {
            getLogger().warn("Unexpected exception from downstream.cause:{}", cause);
        }
    }
    /*
     * 发送协议
     */
    @Override
    public void Send(Message msg) {
        ChannelHandlerContext c = m_Context;
        if (c != null) {
            long lNow = System.currentTimeMillis();
            // The lock keeps the size check, the reset and the write in one step, so two senders
            // cannot both flush or both miss the limit.
            m_csSendMsg.lock();
            m_nReadySendMsgSize += msg.getSerializedSize();
            // Writes without flushing while the pending bytes stay under the union-send size and
            // the window since m_lReadySendMsgTime still has 20 ms left; e.g. with a limit of 1000
            // and 900 bytes pending, a 150-byte message makes 1050, so the whole batch is flushed
            // and the count restarts at 0.
            if (m_nReadySendMsgSize < ServerServiceBase.getUnionSendSize() && (m_lReadySendMsgTime <= 0 || lNow < m_lReadySendMsgTime + ServerServiceBase.getUnionSendTime() - 20)) {
                c.write(msg);
            } else {
                m_nReadySendMsgSize = 0;
                c.writeAndFlush(msg);
            }          
            m_csSendMsg.unlock();
        }
    }

    /*
     * 发送字节流
     */
    @Override
    public void Send(byte[] header) {
        ChannelHandlerContext c = m_Context;
        if (c!=null) {
            long lNow = System.currentTimeMillis();          
            m_csSendMsg.lock();
            // Same batching as Send(Message), counted in raw bytes; the array is wrapped, not
            // copied, so callers must not change it after sending.
            m_nReadySendMsgSize += header.length;
            if (m_nReadySendMsgSize < ServerServiceBase.getUnionSendSize() && (m_lReadySendMsgTime <= 0 || lNow < m_lReadySendMsgTime + ServerServiceBase.getUnionSendTime() - 20)) {
                c.write(Unpooled.wrappedBuffer(header));
            } else {
                m_nReadySendMsgSize = 0;
                c.writeAndFlush(Unpooled.wrappedBuffer(header));
            }            
            m_csSendMsg.unlock();
        }
    }
    /*
     * 协议解析，然后执行OnNetProcessCheckClientVersion
     */
    private void CheckClientVersion(int nMsgID,ByteString bufs, Object context) {
        // A bad payload or a failing handler is logged with the message id and swallowed, so the
        // exception is not passed back to the caller.
        try {
            MessageBaseProto.CMsgCheckClientVersion msg = MessageBaseProto.CMsgCheckClientVersion.parseFrom(bufs);
            OnNetProcessCheckClientVersion(msg);
        } catch (Exception e) {
            logger.warn("msg(id:{}) process failed!\n",nMsgID);
            CommonTools.OutputException(e, logger);
        }
    }
    static void registerMessageProcesser() {
        try {
            Method m = ServerServiceHandler.class.getDeclaredMethod("CheckClientVersion", int.class,ByteString.class,Object.class);
            // The version check message is routed to CheckClientVersion via reflection, so the method name and
            // parameter types must match this lookup exactly.
            CMessageHandler.registerMessageProcesser(ServerServiceHandler.class, MessageBaseProto.VCMSGCHECKCLIENTVERSION_FIELD_NUMBER, m);
        } catch (Exception e) {
            CommonTools.OutputException(e, logger);
        }

    }
}
