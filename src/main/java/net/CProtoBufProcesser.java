/*
 * Builds MsgHeader envelopes around one protobuf extension payload and writes them to a Netty
 * ChannelHandlerContext or Channel, and splits incoming messages into per-field contexts. Unlike
 * the user-aware processor it has no continuation or travel counts and no user ID. A send either
 * replies to a request by carrying the request's ID and serial, or starts a new exchange with a
 * fresh serial. Both send overloads share the same header logic and differ only in the write
 * target.
 */
package net;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage.GeneratedExtension;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.Map;

import msg.CMessageHandler.CMsgResponseContext;
import net.MessageHeaderProto.MsgHeader;

public class CProtoBufProcesser
{
	static <Type> MsgHeader GetMessageHeader(GeneratedExtension<MsgHeader, Type> extension,
			Type value)
	{
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		return b.build();
	}

	/**
	 * Returns -1 for a null channel, the new serial when one is drawn, or 1 when nMsgID is -1 or
	 * the serial came from the context.
	 */
	static <Type> int SendNetMessage(ChannelHandlerContext channel,
			GeneratedExtension<MsgHeader, Type> extension, Type value,
			int nMsgID, Object cResponseContext)
	{
		
		if (channel == null) 
		{
			return -1;
		}
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		int nSerial = 1;
		CMsgResponseContext cContext = (CMsgResponseContext) cResponseContext;
		if (nMsgID != -1) 
		{
			// A context counts as a request to answer only when both its ID and serial are set,
			// meaning not -1. The reply reuses that serial and records the request ID as the
			// previous ID.
			if (cContext != null && cContext.nMessageID != -1
					&& cContext.nMessageSerial != -1) 
			{
				b.setDwPreMessageID(cContext.nMessageID);
				b.setDwMessageSerial(cContext.nMessageSerial);
			} 
			else
			{
				nSerial = ServerServiceBase.s_getMessageSerial();
				b.setDwMessageSerial(nSerial);
			}
			// Whichever branch ran, the header's message ID is always nMsgID.
			b.setDwMessageID(nMsgID);
		}
		// In debug mode the built header is measured against the net buffer size; an overflow is
		// logged but the message is still written.
		if (ServerServiceBase.isDebug()) 
		{
			Message msg = b.build();
			int nSize = msg.getSerializedSize();
			if (nSize > ServerServiceBase.getNetBuffSize()) 
			{
				ServerServiceBase.logger
						.error("The size({}) of the msg(id:{}) is overrlow(maxsize:{})!!!",
								nSize, extension.getDescriptor().getNumber(),
								ServerServiceBase.getNetBuffSize());
			}
			channel.writeAndFlush(msg);
		} 
		else 
		{
			channel.writeAndFlush(b.build());
		}
		return nSerial;
	}
	
	/**
	 * Same header construction as the context overload, but writes through the Channel, which
	 * starts at the tail of the pipeline.
	 */
	static <Type> int SendNetMessage(Channel channel,
			GeneratedExtension<MsgHeader, Type> extension, Type value,
			int nMsgID, Object cResponseContext) 
	{

		if (channel == null)
		{
			return -1;
		}
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		int nSerial = 1;
		CMsgResponseContext cContext = (CMsgResponseContext) cResponseContext;
		if (nMsgID != -1) 
		{
			if (cContext != null && cContext.nMessageID != -1
					&& cContext.nMessageSerial != -1) 
			{
				b.setDwPreMessageID(cContext.nMessageID);
				b.setDwMessageSerial(cContext.nMessageSerial);
			} 
			else
			{
				nSerial = ServerServiceBase.s_getMessageSerial();
				b.setDwMessageSerial(nSerial);
			}
			b.setDwMessageID(nMsgID);
		}
		if (ServerServiceBase.isDebug()) 
		{
			Message msg = b.build();
			int nSize = msg.getSerializedSize();
			if (nSize > ServerServiceBase.getNetBuffSize())
			{
				ServerServiceBase.logger.error("The size({}) of the msg(id:{}) is overrlow(maxsize:{})!!!",
						nSize, extension.getDescriptor().getNumber(),
						ServerServiceBase.getNetBuffSize());
			}
			channel.writeAndFlush(msg);
		} 
		else
		{
			channel.writeAndFlush(b.build());
		}
		return nSerial;
	}

	/**
	 * Wraps a field number and the field's first length-delimited value; m_Bytes stays null when
	 * there is none.
	 */
	private static CProtoBufContext createMessage(int nMsg,
			Field field) {
		CProtoBufContext context = new CProtoBufContext();
		context.m_Bytes = null;
		context.m_nMsg = nMsg;
		if (field != null) {
			List<ByteString> datas = field.getLengthDelimitedList();
			if (datas.size() > 0) {
				context.m_Bytes = datas.get(0);
			}
		}
		return context;
	}

	/**
	 * Adds one context per unknown field of msg to cMsgContexts, leaving existing entries in
	 * place.
	 */
	public static void IdentityMessage(Message msg, List<CProtoBufContext> cMsgContexts) throws Exception {
		Field field = null;
		UnknownFieldSet unknown = msg.getUnknownFields();
		Map<Integer, Field> list = unknown.asMap();
		for (java.util.Map.Entry<Integer, Field> entry : list.entrySet()) {
			int nMsg = entry.getKey();
			field = entry.getValue();
			CProtoBufContext context = createMessage(nMsg, field);
			if (context != null) {
				cMsgContexts.add(context);
			}
		}
	}

}
