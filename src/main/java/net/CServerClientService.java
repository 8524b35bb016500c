/*
 * Maintains one outbound client connection from this server to another server over Netty and wraps
 * protobuf messages in MsgHeader envelopes to send over it. Connect or ConnectAddress builds a
 * Bootstrap with a single-thread NIO group once, and a fresh CServerClientHandler is set up per
 * attempt. The periodic Process call then drains received messages, flushes batched writes, drives
 * heartbeat and ping, and retries the connection while disconnected. Sends share a byte counter
 * under m_csSendMsg, so small writes are batched and flushed by size, elapsed time or force.
 * Subclasses supply the client and server types and the connect and disconnect callbacks.
 */
package net;

import base.CommonTools;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import msg.CMessageHandler;
import msg.CMessageHandler.CMsgResponseContext;
import msg.IMessageProcesser;
import net.MessageBaseProto.CLIENT_TYPE;
import net.MessageHeaderProto.MsgHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CServerClientService
{
	protected static final Logger logger = LoggerFactory.getLogger(CServerClientHandler.class);
	/**
	 * Receives inbound messages; setMessageHandle must run before any message arrives, because
	 * OnRecvNetMessage uses it without a null check.
	 */
	private CMessageHandler<Message> m_MessageHandle = null;
	private ServerServiceBase m_cParent = null;
	/**
	 * Handler for the current connection, replaced by each Connect and ReConnect; while it is null
	 * the status and send methods return false, an empty string or null.
	 */
	private CServerClientHandler m_NetService = null;
	protected SocketAddress m_RemoteServerAddr = null;
	private boolean m_bStopReconnect = false;
	private long m_lReconnectTime = 0;
	private Bootstrap m_NetRoot = null;
	/**
	 * User ID stamped as LID on outgoing headers; -1 leaves the field unset.
	 */
	protected long m_lMsgUserID = -1;
	/**
	 * Bytes written since the last flush; together with m_lReadySendMsgTime, which stays 0 until
	 * the first timed flush, it decides when a write must be flushed.
	 */
	private int m_nReadySendMsgSize = 0;
	private long m_lReadySendMsgTime = 0;
	private Lock m_csSendMsg = new ReentrantLock();
	private boolean m_bWaitPing = false;
	private int m_nCurPingValue = 0;
	private long m_lPingReponseTime = 0;
	private long m_lPingtime = 0;
	private long m_lPingProcTime = 0;
	/**
	 * 0 when no heartbeat is outstanding, otherwise how many have been sent without a reply.
	 */
	private int m_nWaitRecvHeartBeat = 0;
	private long m_lHeartBeatTime = 0;
	private boolean m_bInitHeartBeat = false;
	private long m_lNetPingValue = 0;
	/**
	 * Default of -1 for services without a server ID.
	 */
	public int getServerID(){
		return -1;
	}
	public long getNetPingValue(){
		return m_lNetPingValue;
	}
	public abstract CLIENT_TYPE GetClientType();
	protected abstract CLIENT_TYPE GetServerType();
	public CServerClientService(ServerServiceBase cServer){
		m_cParent = cServer;
	}

	public ServerServiceBase getParent(){
		return m_cParent;
	}
	public String getRemoteIPAddress(){
		if(m_NetService == null) return "";
		return m_NetService.getRemoteIPAddress();
	}
	public Channel getNetService(){
		return m_NetService != null ? m_NetService.getNetContext() : null;
	}
	/**
	 * Reuses the current handler when one exists, so repeated calls hand back the same object.
	 */
	CServerClientHandler AllocNewNetHandler(){
		if(m_NetService == null){
			m_NetService = new CServerClientHandler(this);
		}
		return m_NetService;
	}
	public boolean IsConnected(){
		if(m_NetService == null) return false;
		return m_NetService.IsConnected();
	}
	public void doDisconnect(){
		if(m_NetService != null) m_NetService.doDisconnect();
	}
	public void Release() {
		if(m_NetService != null) m_NetService.doDisconnect();
		// The event loop group is shut down with the bootstrap; a later connect makes new ones.
		if(m_NetRoot != null) { m_NetRoot.config().group().shutdownGracefully(); m_NetRoot = null; }
	}

	/**
	 * Resets heartbeat and batching state, installs a new handler, then blocks until the connect
	 * completes; any exception is logged and reported as false rather than thrown.
	 */
	public boolean Connect(String szAddr,int nPort) throws Exception {
		InitRecvHeartBeat();
		m_RemoteServerAddr = new InetSocketAddress(szAddr, nPort);
		m_nReadySendMsgSize = 0;
		m_lReadySendMsgTime = 0;
		m_NetService = new CServerClientHandler(this);
		try {
			if(m_NetRoot == null){
				EventLoopGroup group = new NioEventLoopGroup(1);
				m_NetRoot = new Bootstrap();
				m_NetRoot.group(group) 
		         .channel(NioSocketChannel.class) 
		         .handler(new ServerClientHandlerInitializer(this));
			}
			m_NetRoot.connect(szAddr, nPort).sync();
			return true;
		} catch (Exception e) {
			logger.warn(String.format("connect address(%s:%d) failed!err:", szAddr, nPort)+e.getMessage());
		}
		return false;
	}
	/**
	 * Stores the address for later reconnects, installs a new handler and restarts the heartbeat
	 * clock before delegating to ConnectAddress.
	 */
	public boolean Connect(SocketAddress addr) throws Exception{
		m_RemoteServerAddr = addr;
		m_NetService = new CServerClientHandler(this);
		m_lHeartBeatTime = System.currentTimeMillis();
		return ConnectAddress(addr);
	}
	/**
	 * Shared by Connect and ReConnect; it keeps the existing handler, so callers install a new one
	 * first. Only InterruptedException is caught and turned into false; other connect failures
	 * reach the caller.
	 */
	protected boolean ConnectAddress(SocketAddress addr) throws Exception{
		InitRecvHeartBeat();
		m_lHeartBeatTime = System.currentTimeMillis();
		m_nReadySendMsgSize = 0;
		m_lReadySendMsgTime = 0;
		try {
			if(m_NetRoot == null){
				EventLoopGroup group = new NioEventLoopGroup(1);
				m_NetRoot = new Bootstrap();
				m_NetRoot.group(group) 
		         .channel(NioSocketChannel.class) 
		         .handler(new ServerClientHandlerInitializer(this));
			}
			m_NetRoot.connect(addr).sync();
			return true;
		} catch (InterruptedException e) {
			logger.warn(String.format("connect address(%s) failed!", addr.toString()));
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}		
		return false;
	}
	public abstract void OnConnected();
	public abstract void OnDisconnected();

	/**
	 * Drains queued messages and flushes pending writes before the subclass callback sees the
	 * disconnect.
	 */
	void OnNetDisconnected(){
		long lNow = System.currentTimeMillis();
		ProcessAllMessage(lNow);
		ProcessAllMessage(lNow);
		OnDisconnected();
	}
	/**
	 * Either handles the message on the network thread at once or queues it for ProcessAllMessage,
	 * depending on the global direct-processing switch.
	 */
	void OnRecvNetMessage(Message msg){
		if(ServerServiceBase.isProcMsgDirectly()) m_MessageHandle.OnProcessOneMessage(msg, null);
		else m_MessageHandle.PushNewMessage(msg, null);
	}
	protected int getCheckClientVersionContext(){
		return 0;
	}
	void setMessageHandle(CMessageHandler<Message> cHandler){
		m_MessageHandle = cHandler;
		m_MessageHandle.setParent(this);
	}
	/**
	 * Runs at the start of each connection so the heartbeat counter starts at 0; if the reflective
	 * lookup fails it is only logged, and the flag is still set, so it is not retried.
	 */
	void InitRecvHeartBeat(){
		// The heartbeat and ping handlers are registered once per service object, keyed
		// by its runtime class so that subclasses receive them too.
		if(!m_bInitHeartBeat){
			Class<?> model = getClass();
			try {
				Method method = CServerClientService.class.
					getDeclaredMethod("OnNetMsgHeartbeat", int.class, ByteString.class,Object.class);
				CMessageHandler.registerMessageProcesser(model, MessageBaseProto.VCMSGHEARTBEAT_FIELD_NUMBER, method);
				method = CServerClientService.class.
						getDeclaredMethod("OnNetMsgPing", int.class, ByteString.class,Object.class);
				CMessageHandler.registerMessageProcesser(model, MessageBaseProto.VCMSGPING_FIELD_NUMBER, method);
			} catch (Exception e) {
				CommonTools.OutputException(e, logger);
			}
			m_bInitHeartBeat = true;
		}
		// every new connection starts with no heartbeat outstanding
		m_nWaitRecvHeartBeat = 0;
	}
	/**
	 * Builds the version handshake from row 1 of the connect GUID table and the parent's versions,
	 * lets subclasses amend it through OnSendCheckVersionMsg, and sends it with a forced flush.
	 */
	void SendCheckVersionMsg(ChannelHandlerContext ctx){
		MessageBaseProto.CMsgCheckClientVersion.Builder builder = MessageBaseProto.CMsgCheckClientVersion.newBuilder();
		int[][] uGuid = ServerServiceBase.getServerConnectGuid(); 
		builder.addNGuid(uGuid[1][0]);
		builder.addNGuid(uGuid[1][1]);
		builder.addNGuid(uGuid[1][2]);
		builder.addNGuid(uGuid[1][3]);
		builder.setDwMessageVersion(m_cParent.GetMessageVerion());
		builder.setDwClientVersion(m_cParent.GetClientVersion());
		builder.setEClientType(GetServerType());
		builder.setDwContext(getCheckClientVersionContext());
		OnSendCheckVersionMsg(builder);
		MessageBaseProto.CMsgCheckClientVersion msg = builder.build();
		// send to the target server
		MsgHeader header = CProtoBufMsgProcesser.GetMessageHeader(MessageBaseProto.vCMsgCheckClientVersion, msg, -1);
		SendNetMessage(header, true);
	}
	protected void OnSendCheckVersionMsg(MessageBaseProto.CMsgCheckClientVersion.Builder msg){}

	/**
	 * Wraps msg as an extension of a new MsgHeader, fills in message ID and serial from the
	 * response context, then writes it through the batching logic.
	 */
	public <Type extends Message> 
	boolean SendNetMessage(GeneratedMessage.GeneratedExtension<MsgHeader, Type> extension, Type msg, Object cResponseContext){
		if(m_NetService == null) return false;
		Channel channel = m_NetService.getNetContext();
		if(channel == null) return false;
		MsgHeader.Builder builder = MsgHeader.newBuilder();
		builder.setExtension(extension, msg);
		if(m_lMsgUserID != -1) builder.setLID(m_lMsgUserID);
		CMsgResponseContext cContext = (CMsgResponseContext)cResponseContext;
		int nSerial = 1;
			// Continuation of a multi-part exchange: the context's serial and ID are reused and
			// one hop is counted down. For example, nContinue 2 sends with travel count 1, and the
			// next send leaves the travel count unset.
			if(cContext != null && cContext.nContinue > 0){
				builder.setDwMessageSerial(cContext.nMessageSerial);
				builder.setDwMessageID(cContext.nMessageID);
				cContext.nContinue--;
				if(cContext.nContinue > 0) builder.setDwTravelCnt(cContext.nContinue);
			}else{
				int nMsgID = extension.getDescriptor().toProto().getNumber();
				// A reply: the new message ID links back through PreMessageID, and the request's
				// serial is kept so the peer can match it.
				if(cContext != null && cContext.nMessageID != -1 && cContext.nMessageSerial != -1){
					builder.setDwMessageID(nMsgID);
					builder.setDwPreMessageID(cContext.nMessageID);
					builder.setDwMessageSerial(cContext.nMessageSerial);
				}else{
					// A fresh request takes a new serial from the shared generator.
					nSerial = ServerServiceBase.s_getMessageSerial();
					builder.setDwMessageSerial(nSerial);
					builder.setDwMessageID(nMsgID);
				}
			}
		Message message;
		// Oversize messages are only logged, and only in debug mode; they are still sent.
		if(ServerServiceBase.isDebug()){
			message = builder.build();
			int nSize = message.getSerializedSize();
			if(nSize > ServerServiceBase.getNetBuffSize()){
				logger.error("The size({}) of the msg(id:{}) is overrlow(maxsize:{})!!!",
						nSize,
						extension.getDescriptor().getNumber(),
						ServerServiceBase.getNetBuffSize());
			}
		}else{
			message = builder.build();
		}
		long lNow = System.currentTimeMillis();
        m_csSendMsg.lock();
		m_nReadySendMsgSize += message.getSerializedSize();
		// Write without flushing while the batch stays under the union size and the union time
		// window, less a 20 ms margin, has not passed since the last timed flush; otherwise flush
		// now and reset the count. For example, with a union size of 4096, a 3000-byte message is
		// only written, and a following 1200-byte one brings the count to 4200 and flushes both.
		if(m_nReadySendMsgSize < ServerServiceBase.getUnionSendSize() 
				&& (m_lReadySendMsgTime <= 0 || (lNow < (m_lReadySendMsgTime +ServerServiceBase.getUnionSendTime() - 20)))){
			channel.write(message);
		}else{
			m_nReadySendMsgSize = 0;
			channel.writeAndFlush(message);
		}
        m_csSendMsg.unlock();
		return true;
	}
	/**
	 * Sends through CProtoBufMsgProcesser with the given travel count and registers the callback
	 * under the key msgID_serial, e.g. 12_345, tagged with the first dot-separated segment of this
	 * class's name ("net" for net.Foo).
	 */
	public <Type extends Message> 
	boolean SendNetMessageWaitReplay(GeneratedMessage.GeneratedExtension<MsgHeader, Type> extension, 
		Type msg, IMessageProcesser<?> callback, Object cContext,int nTravelCnt){
		if(m_NetService == null) return false;
		int nMsgID = extension.getDescriptor().toProto().getNumber();
		int nMessageSerial = CProtoBufMsgProcesser.SendNetMessage(m_NetService.getNetContext(), extension, msg, nMsgID, null, nTravelCnt, m_lMsgUserID);
		String szKey = new StringBuilder().append(nMsgID).append("_").append(nMessageSerial).toString();
		String szPackageName = ""; 
		String szClassName = getClass().getName();  
		int idx = szClassName.indexOf('.');  
		if(idx != -1)  szPackageName = szClassName.substring(0, idx); 
		CMessageHandler.registerMessageCallback(szKey, callback, cContext, szPackageName);
		return true;
	}
	
	/**
	 * Wraps the header in a span-server envelope addressed to nServerID that lists each given user
	 * ID except lExcludeUserID; flags are set only when not 0, and origin only when not -1.
	 */
	public <Type extends Message> 
	boolean SendSpanServerNetMessage(GeneratedMessage.GeneratedExtension<MsgHeader, Type> extension, 
		Type msg, int nServerID, int nOriginServerID, int nFlags, 
		Object cResponseContext, long lExcludeUserID, Long... lUserIDs){
		if(m_NetService == null) return false;
		MsgHeader header = CProtoBufMsgProcesser.GetMessageHeader(extension, msg, m_lMsgUserID);
		MessageBaseProto.CMsgSpanServer.Builder builder = MessageBaseProto.CMsgSpanServer.newBuilder();
		builder.setDwSererID(nServerID);
		if(nFlags != 0) builder.setDwFlags(nFlags);
		for(long id : lUserIDs){
			if(lExcludeUserID == id ) continue;
			builder.addDdUserID(id);
		}
		builder.setMsg(header);
		if(nOriginServerID != -1) builder.setDwOriginSererID(nOriginServerID);
		boolean bRet = SendNetMessage(MessageBaseProto.vCMsgSpanServer,builder.build(),cResponseContext);
		builder.clear();
		return bRet;
	}

	/**
	 * Unlike SendSpanServerNetMessage, flags and origin are always set, and the inner header
	 * carries only the extension and LID, with no message ID or serial; the reply is matched on
	 * the outer envelope's ID and serial.
	 */
	public <Type extends Message> 
	boolean SendSpanServerNetMessageWaitReplay(GeneratedMessage.GeneratedExtension<MsgHeader, Type> extension, 
			Type msg, int nServerID, 
			int nOriginServerID, int nFlags,int nTravelCnt,
			IMessageProcesser<?> callback, Object cResponseContext, long lExcludeUserID,  
			 Long... lUserIDs){
		MessageBaseProto.CMsgSpanServer.Builder smsg = MessageBaseProto.CMsgSpanServer.newBuilder();
		smsg.setDwSererID(nServerID);
		smsg.setDwFlags(nFlags);
		for(long id : lUserIDs){
			if(lExcludeUserID == id ) continue;
			smsg.addDdUserID(id);
		}
		MsgHeader.Builder h = MsgHeader.newBuilder();
		h.setExtension(extension, msg);
		if(m_lMsgUserID != -1) h.setLID(m_lMsgUserID);
		smsg.setDwOriginSererID(nOriginServerID);
		smsg.setMsg(h);
		return SendNetMessageWaitReplay(MessageBaseProto.vCMsgSpanServer,
				smsg.build(), callback,cResponseContext, nTravelCnt);
	}
 	/**
 	 * Sends a ready-built header; bForceSendIm skips batching and flushes at once, as the version
 	 * handshake uses.
 	 */
 	public boolean SendNetMessage(MsgHeader header, boolean bForceSendIm){
		if(m_NetService == null) return false;
		Channel channel = m_NetService.getNetContext();
		if(channel == null) return false;
		if(ServerServiceBase.isDebug()){
			int nSize = header.getSerializedSize();
			if(nSize > ServerServiceBase.getNetBuffSize()){
				StringBuilder s = new StringBuilder(String.format("The size(%d) of the msg is overrlow(maxsize:%d)!!!",nSize, ServerServiceBase.getNetBuffSize()));
				StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
				s.append("===============================================\n");
				s.append("call stacks:\n");
				CommonTools.OutputStacks(stacks, s);
				s.append("===============================================\n");
				logger.error(s.toString());
			}
		}
		long lNow = System.currentTimeMillis();
        m_csSendMsg.lock();
		m_nReadySendMsgSize += header.getSerializedSize();
		if(!bForceSendIm && m_nReadySendMsgSize < ServerServiceBase.getUnionSendSize()
				&& (m_lReadySendMsgTime <= 0 || (lNow < (m_lReadySendMsgTime +ServerServiceBase.getUnionSendTime() - 20)))){
			channel.write(header);
		}else{
			m_nReadySendMsgSize = 0;
			channel.writeAndFlush(header);
		}
        m_csSendMsg.unlock();
		return true;
	}

 	/**
 	 * Flushes pending writes once the union send time has passed since the last timed flush; with
 	 * nothing pending it returns without moving that time, so a later pending write is flushed on
 	 * the next call.
 	 */
 	private void FlushSendMessage(long lNow){
		if(m_NetService == null) return;
		if(lNow >= (m_lReadySendMsgTime +ServerServiceBase.getUnionSendTime())){
	        m_csSendMsg.lock();
			if(m_nReadySendMsgSize == 0){
				m_csSendMsg.unlock();
				return;
			}
			m_nReadySendMsgSize = 0;
			Channel channel = m_NetService.getNetContext();
			if(channel != null) channel.flush();
	        m_csSendMsg.unlock();
	        m_lReadySendMsgTime = lNow;
		}
	}
	//does the imp for process handle message
	public void ProcessAllMessage(long lNow){
		// In direct mode messages were already handled on arrival, so only the flush remains.
		if(ServerServiceBase.isProcMsgDirectly()){
			FlushSendMessage(lNow);
			return;
		}
		if(m_MessageHandle != null) m_MessageHandle.ProcessAllMessage(null);
		FlushSendMessage(lNow);
	}
	/**
	 * Idle tick: runs heartbeat and ping, then flushes, without draining the message queue.
	 */
	void ProcessIdle(long lNow){
		ProcHeartbeatAndPing(lNow);
		FlushSendMessage(lNow);		
	}
	
	/**
	 * A reply matching the outstanding ping value gives the round-trip time; anything else is
	 * treated as the peer's own ping and echoed back, at most once per ping interval minus one
	 * second.
	 */
	private void OnNetMsgPing(int nMsgID,ByteString bufs,Object contexts){
		try {
			MessageBaseProto.CMsgPing msg = MessageBaseProto.CMsgPing.parseFrom(bufs);
			long lNow = System.currentTimeMillis();
			if(m_bWaitPing && msg.getDwData()==m_nCurPingValue){
				if(lNow >= m_lPingtime)	m_lNetPingValue = lNow - m_lPingtime;
				m_bWaitPing = false;
			}else{
				if(lNow > (m_lPingReponseTime + ServerServiceBase.getPingInterval() 
						- 1000)){
					this.SendNetMessage(MessageBaseProto.vCMsgPing, msg,contexts);
					m_lPingReponseTime = lNow;
				}
			}			
		} catch (Exception e) {
			logger.warn(String.format("msg(id:%d) process failed!\n", nMsgID));
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
	}
	/**
	 * An unanswered ping blocks new ones for three ping intervals and is then abandoned; the
	 * counter wraps to 0 at its limit.
	 */
	private void SendPing(){
		long lNow = System.currentTimeMillis();
		if(m_bWaitPing){
			if(lNow < (m_lPingtime + ServerServiceBase.getPingInterval()*3))
				return;
			m_bWaitPing = false;
		}
		if(++m_nCurPingValue >= 268435455)
			m_nCurPingValue = 0;
		MessageBaseProto.CMsgPing.Builder msg = MessageBaseProto.CMsgPing.newBuilder();
		msg.setDwData(m_nCurPingValue);
		SendNetMessage(MessageBaseProto.vCMsgPing,
				msg.build(), null); 
		m_lPingtime = lNow;
		m_bWaitPing = true;
	}
	/**
	 * Any heartbeat from the peer clears the outstanding count and restarts the interval.
	 */
	private void OnNetRecvHeartBeat(){
		m_lHeartBeatTime = System.currentTimeMillis();
		m_nWaitRecvHeartBeat = 0;
	}
	private void OnNetMsgHeartbeat(int nMsgID,ByteString bufs,Object contexts){
		try {
			this.OnNetRecvHeartBeat();
		} catch (Exception e) {
			logger.warn(String.format("msg(id:%d) process failed!\n", nMsgID));
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
	}
	/**
	 * With a heartbeat interval of 10000 ms, a heartbeat is sent once more than 10000 ms have
	 * passed since the last one (count 1). With no reply, a second goes out after more than
	 * another 15000 ms (count 2), and once a further 15000 ms pass without a reply the connection
	 * is dropped. Pings run separately on their own interval when it is positive.
	 */
	private void ProcHeartbeatAndPing(long lNowMS){
		if(!ServerServiceBase.isActHeartBeat()) return;
		long lPingInterval = ServerServiceBase.getPingInterval();
		if(lPingInterval > 0 && lNowMS >= (m_lPingProcTime + lPingInterval) ){
			this.SendPing();
			m_lPingProcTime = lNowMS;
		}
		if(m_nWaitRecvHeartBeat == 0){
			long lHeartBeatInterval = ServerServiceBase.getHeartBeatInterval();
			if(lNowMS >(m_lHeartBeatTime + lHeartBeatInterval)){
				MessageBaseProto.CMsgHeartBeat.Builder b = MessageBaseProto.CMsgHeartBeat.newBuilder();
				SendNetMessage(MessageBaseProto.vCMsgHeartBeat,b.build(), null);
				m_nWaitRecvHeartBeat = 1;
				m_lHeartBeatTime = lNowMS;
			}
		}else{
			long lHeartBeatInterval = (long) (ServerServiceBase.getHeartBeatInterval()* 1.5f);
			if(lNowMS > (m_lHeartBeatTime +lHeartBeatInterval)){
				if(m_nWaitRecvHeartBeat < 2){
					MessageBaseProto.CMsgHeartBeat.Builder b = MessageBaseProto.CMsgHeartBeat.newBuilder();
					SendNetMessage(MessageBaseProto.vCMsgHeartBeat,b.build(), null);
					m_nWaitRecvHeartBeat++;
					m_lHeartBeatTime = lNowMS;
				}else{
					this.m_NetService.doDisconnect();
				}
			}
		}
	}

	/**
	 * Periodic entry point: drains and flushes, then either keeps the link alive or tries to
	 * reconnect.
	 */
	public void Process(long lNowMS){
		ProcessAllMessage(lNowMS);
		if(m_NetService != null && m_NetService.IsConnected()){
			if(!ServerServiceBase.isProcMsgDirectly()) ProcHeartbeatAndPing(lNowMS);
		}else{
			ReConnect(lNowMS);
		}
	}
	
	/**
	 * Tries at most once every 20000 ms; the old handler is disconnected and replaced before
	 * connecting, and failures are only logged, so a later tick retries.
	 */
	protected void ReConnect(long lNowMS){
		if(!m_bStopReconnect){
			if(IsConnected()) return;
			if(m_RemoteServerAddr == null) return;
			if(m_lReconnectTime != 0 && lNowMS < (m_lReconnectTime + 20000)) return;
			m_lReconnectTime = lNowMS;
			try{
				if(m_NetService != null) m_NetService.doDisconnect();
				m_NetService = new CServerClientHandler(this);
				ConnectAddress(m_RemoteServerAddr);
			}catch(Exception e){
				logger.warn(String.format("reconnect address(%s) failed!err:", m_RemoteServerAddr)+e.getMessage());
			}
		}
	}
}
