/*
 * Wraps one protobuf extension payload in a MsgHeader envelope, writes it to a client service
 * handle or a Netty channel, and unpacks extensions from incoming headers. The send paths stamp
 * serial and ID fields from a CMsgResponseContext in one of three ways. A continuation reuses the
 * context's serial and counts down its remaining sends. A plain reply records the request's ID as
 * the previous ID and reuses its serial. Anything else takes a fresh serial. On receive,
 * getExtension falls back to parsing the unknown field with the extension's number, and
 * IdentityMessage turns every unknown field into a CProtoBufContext.
 */
package net;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage.GeneratedExtension;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Map;

import msg.CMessageHandler.CMsgResponseContext;
import net.MessageHeaderProto.MsgHeader;

public class CProtoBufMsgProcesser
{
	/**
	 * Builds a header that carries only the payload, plus LID when lMsgUserID is not -1; -1 means
	 * no user and leaves LID unset.
	 */
	static <Type> MsgHeader GetMessageHeader(GeneratedExtension<MsgHeader, Type> extension, Type value, long lMsgUserID)
	{
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		if (lMsgUserID != -1)
		{
			b.setLID(lMsgUserID);
		}
		return b.build();
	}

	/**
	 * Returns -1 when there is no service or handle. It returns the new serial only when one is
	 * drawn. Otherwise it returns 1, which covers both an nMsgID of -1 and a serial reused from
	 * the context.
	 */
	static <Type> int SendNetMessage(CClientServiceBase cService, GeneratedExtension<MsgHeader, Type> extension, Type value,
			int nMsgID, Object cResponseContext, int nTravelCnt)
	{
		// The handle is read once: the Netty thread clears it when the client disconnects.
		IServerServiceInterface cHandle = (cService == null) ? null : cService.getNetServiceHandle();
		if (cHandle == null)
		{
			return -1;
		}
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		int nSerial = 1;
		CMsgResponseContext cContext = (CMsgResponseContext) cResponseContext;
		if (nMsgID != -1)
		{
			// Continuation reply: with nContinue 3, the header reuses the context serial,
			// nContinue drops to 2, and travel count 2 is written. The last send drops it to 0 and
			// writes no travel count.
			if (cContext != null && cContext.nContinue > 0)
			{
				b.setDwMessageSerial(cContext.nMessageSerial);
				b.setDwMessageID(cContext.nMessageID);
				--cContext.nContinue;
				if (cContext.nContinue > 0)
				{
					b.setDwTravelCnt(cContext.nContinue);
				}
			}
			else if (cContext != null && cContext.nMessageID != -1 && cContext.nMessageSerial != -1)
			{
				// The reply links to the request by putting the request's ID in the previous-ID
				// field and keeping its serial.
				b.setDwPreMessageID(cContext.nMessageID);
				b.setDwMessageSerial(cContext.nMessageSerial);
			}
			else
			{
				// A new request with no usable context gets a fresh serial, and a travel count
				// only when nTravelCnt is positive.
				nSerial = ServerServiceBase.s_getMessageSerial();
				b.setDwMessageSerial(nSerial);
				if (nTravelCnt > 0)
				{
					b.setDwTravelCnt(nTravelCnt);
				}
			}
			// Set after the branches, so the message ID in the header is nMsgID whichever branch
			// ran.
			b.setDwMessageID(nMsgID);
		}
		// The size check only logs; the oversized message is still sent.
		if (ServerServiceBase.isDebug())
		{
			Message msg = b.build();
			int nSize = msg.getSerializedSize();
			if (nSize > ServerServiceBase.getNetBuffSize())
			{
				ServerServiceBase.logger.error("The size({}) of the msg(id:{}) is overrlow(maxsize:{})!!!", nSize, extension.getDescriptor().getNumber(),
						ServerServiceBase.getNetBuffSize());
			}
			cHandle.Send(msg);
		}
		else
		{
			cHandle.Send(b.build());
		}
		return nSerial;
	}
	
	/**
	 * Same serial and continuation logic as the service overload, written straight to a Netty
	 * channel and also stamping LID unless lMsgUserID is -1.
	 */
	static <Type> int SendNetMessage(Channel channel,
			GeneratedExtension<MsgHeader, Type> extension, Type value,
			int nMsgID, Object cResponseContext, int nTravelCnt, long lMsgUserID) 
	{

		if (channel == null)
		{
			return -1;
		}
		MsgHeader.Builder b = MsgHeader.newBuilder();
		b.setExtension(extension, value);
		if(lMsgUserID != -1)
		{
			b.setLID(lMsgUserID);
		}
		int nSerial = 1;
		CMsgResponseContext cContext = (CMsgResponseContext) cResponseContext;
		if (nMsgID != -1) 
		{
			if (cContext != null && cContext.nContinue > 0)
			{
				b.setDwMessageSerial(cContext.nMessageSerial);
				b.setDwMessageID(cContext.nMessageID);
				--cContext.nContinue;
				if (cContext.nContinue > 0) 
				{
					b.setDwTravelCnt(cContext.nContinue);
				}
			} 
			else if (cContext != null && cContext.nMessageID != -1 && cContext.nMessageSerial != -1) 
			{
				b.setDwPreMessageID(cContext.nMessageID);
				b.setDwMessageSerial(cContext.nMessageSerial);
			} 
			else
			{
				nSerial = ServerServiceBase.s_getMessageSerial();
				b.setDwMessageSerial(nSerial);
				if (nTravelCnt > 0) 
				{
					b.setDwTravelCnt(nTravelCnt);
				}
			}
			b.setDwMessageID(nMsgID);
		}
		if (ServerServiceBase.isDebug()) {
			Message msg = b.build();
			int nSize = msg.getSerializedSize();
			if (nSize > ServerServiceBase.getNetBuffSize()) {
				ServerServiceBase.logger
						.error("The size({}) of the msg(id:{}) is overrlow(maxsize:{})!!!",
								nSize, extension.getDescriptor().getNumber(),
								ServerServiceBase.getNetBuffSize());
			}
			channel.writeAndFlush(msg);
		} else {
			channel.writeAndFlush(b.build());
		}
		return nSerial;
	
	}

	/**
	 * Keeps only the first length-delimited value of the field. m_Bytes stays null when the field
	 * is null or holds no length-delimited data, but a context is always returned.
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
	 * Returns the registered extension if it was parsed as one. Otherwise it looks up the unknown
	 * field numbered like the extension and parses its first length-delimited value with the
	 * extension's message type. It returns null when no such field exists or the field holds no
	 * length-delimited data.
	 */
	@SuppressWarnings("unchecked")
	public static <Type> Type getExtension(MsgHeader header,
			GeneratedExtension<MsgHeader, Type> extension) throws Exception {
		if (header.hasExtension(extension))
			return header.getExtension(extension);
		UnknownFieldSet unknown = header.getUnknownFields();
		Map<Integer, Field> list = unknown.asMap();
		int nID = extension.getDescriptor().getNumber();
		Field field = list.get(nID);
		if (field == null)
			return null;
		List<ByteString> datas = field.getLengthDelimitedList();
		if (datas.size() > 0) {
			Message.Builder b = extension.getMessageDefaultInstance()
					.toBuilder();
			return (Type) b.mergeFrom(datas.get(0)).build();
		}

		return null;
	}

	/**
	 * Appends one context per unknown field of msg, keyed by field number, to the caller's list
	 * without clearing it.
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
