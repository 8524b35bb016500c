/*
 * Netty inbound handler for one protobuf connection that takes a client from first contact through
 * a version check to a bound CClientServiceBase. handlerAdded creates the CMessageHandler and
 * registers with the parent for a connect ID. channelRead0 hands each message to the bound client
 * service or, before login, to the message handler. OnNetProcessCheckClientVersion checks the GUID
 * and message version and binds a client service, and handlerRemoved notifies and recycles it. The
 * saved ChannelHandlerContext doubles as the connected flag, while ProcessAllMessage and
 * FlushSendMessage drain queued messages and flush batched writes.
 */
package net;

import base.CommonTools;

import com.google.protobuf.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import msg.CMessageHandler;

import org.slf4j.Logger;

public abstract class CServerServiceHandlerBase extends SimpleChannelInboundHandler<Message> implements IServerServiceInterface
{
	/**
	 * Supplies the subclass's logger, used for oversize-message and login errors.
	 */
	abstract Logger getLogger();
	@Override
	public CClientServiceBase getClienService()
	{
		return this.m_ClientService;
	}
	@Override
	public int GetConnectID()
	{
		return this.m_nConnectID;
	}
	@Override
	public int getRuntimn()
	{
		return this.m_nRuntime;
	}
	/**
	 * Created anew in handlerAdded; before login it receives every incoming message, and after
	 * login it is shared with the client service.
	 */
	protected CMessageHandler<Message> m_MessageHandle=null;
	protected CClientServiceBase m_ClientService=null;//当前的接入的玩家对象
	/**
	 * -1 until handlerAdded stores the ID returned by the parent's OnClientConnected; Release
	 * resets it to -1.
	 */
	protected int m_nConnectID=-1;
	protected CProtoServerService m_cServer=null;
	protected ServerServiceBase m_cParent=null;
	/**
	 * Incremented once in handlerAdded and once in handlerRemoved, so a handler that has served
	 * one connection reads 2 and an odd value means a connection is live.
	 */
	protected int m_nRuntime=0;//用来标识网络连接的次数
	/**
	 * Moves from STEP_CONNECED, set in handlerAdded, to STEP_CHECKVERSION once the version check
	 * passes; the check rejects any other starting step.
	 */
	protected CClientServiceBase.BaseLoginStep m_LoginStep=CClientServiceBase.BaseLoginStep.STEP_NONE;
	/**
	 * Set in handlerAdded and compared with the wall clock in ProcessAllMessage to drop clients
	 * that never log in.
	 */
	protected long m_lConnectTime=0;//当前连接的时间
	public CServerServiceHandlerBase(CProtoServerService cServer)
	{
		this.m_cServer=cServer;
		this.m_cParent=cServer.getParent();
	}
	@Override
	public void Release()
	{
		// Drops references only and does not close the channel; DoDisconnect is what closes it.
		this.m_MessageHandle=null;
		this.m_Context=null;
		this.m_ClientService=null;
		this.m_cParent=null;
		this.m_nConnectID=-1;
	}
	@Override
	public Boolean IsConnected()
	{
		// The saved context is the connected flag: DoDisconnect and handlerRemoved clear it.
		if(this.m_Context==null)
		{
			return false;
		}
		return true;
	}
	@Override
	public void DoDisconnect()
	{
		// Copied to a local so a concurrent clear cannot null it between the check and the close;
		// flushing first pushes out batched writes before the channel closes.
		ChannelHandlerContext c=this.m_Context;
		if(c==null)
			return;
		c.flush();
		c.close();
		this.m_Context=null;
	}
	@Override
	public void ProcessAllMessage(long lNowMS)//处理所有的消息
	{
		// Read once so both branches see the same client service even if handlerRemoved clears the
		// field meanwhile.
		CClientServiceBase vClientService=this.m_ClientService;
		if(this.m_MessageHandle!=null)
		{
			// After login the message handler gets the client service's direct-processing
			// function; before login it gets null.
			if(vClientService!=null)
				this.m_MessageHandle.ProcessAllMessage(vClientService.getDirctlyProcessMessageFunc());
			else
				this.m_MessageHandle.ProcessAllMessage(null);
		}
		if(vClientService!=null)
		{
			vClientService.FlushSendMessages(lNowMS);
			// Heartbeat and ping checks run here only when isProcMsgDirectly is false.
			if(!ServerServiceBase.isProcMsgDirectly())
			{
				vClientService.ProcessHeartBeat(lNowMS);
				vClientService.ProcessPing(lNowMS);
			}
		}
		else
		{
			// a connection that has not passed the version check within 2 seconds is dropped
			if( System.currentTimeMillis()>(this.m_lConnectTime+(1000*2)))
			{
				this.DoDisconnect();
			}
		}
	}
	@Override
	public void FlushSendMessage(long lNow)
	{
		ChannelHandlerContext c=this.m_Context;
		if(c==null)
			return;
		// Writes are batched: nothing is flushed until getUnionSendTime has passed since the last
		// flush. With a union time of 50 and a last flush at 1000, a call at 1030 returns and one
		// at 1050 flushes if anything is pending.
		if(lNow<(this.m_lReadySendMsgTime+ServerServiceBase.getUnionSendTime()))
		{
			return;
		}
		// The pending-size counter is checked and reset under m_csSendMsg, and the flush time is
		// updated only when a flush actually happened.
		this.m_csSendMsg.lock();
		if(this.m_nReadySendMsgSize==0)
		{
			this.m_csSendMsg.unlock();
			return;
		}
		this.m_nReadySendMsgSize=0;
		c.flush();
		this.m_csSendMsg.unlock();
		this.m_lReadySendMsgTime=lNow;
	}
	@Override
	public void SendNetMessage(MessageHeaderProto.MsgHeader header)
	{
		if(this.m_Context==null)
			return;
		// In debug mode an oversize message is only logged with the current call stack; it is
		// still sent.
		if(ServerServiceBase.isDebug())
		{
			int nSize=header.getSerializedSize();
			if(nSize>ServerServiceBase.getNetBuffSize())
			{
				StringBuilder s=new StringBuilder(String.format("The size(%d) of the msg is overrlow(maxsize:%d)!!!", nSize,ServerServiceBase.getNetBuffSize()));
				StackTraceElement[] stacks=Thread.currentThread().getStackTrace();
				s.append("===============================================\ncall stacks:\n");
				CommonTools.OutputStacks(stacks,s);
				s.append("===============================================\n");
				this.getLogger().error(s.toString());
			}
			this.Send(header);
		}
		else
			this.Send(header);
	}
	@Override
	public void SendNetMessage(byte[] header)
	{
		if(ServerServiceBase.isDebug())
		{
			// Same debug size check as the protobuf overload, measured on the raw byte length.
			int nSize=header.length;
			if(nSize>ServerServiceBase.getNetBuffSize())
			{
				StringBuilder s=new StringBuilder(String.format("The size(%d) of the msg is overrlow(maxsize:%d)!!!", nSize,ServerServiceBase.getNetBuffSize()));
				StackTraceElement[] stacks=Thread.currentThread().getStackTrace();
				s.append("===============================================\ncall stacks:\n");
				CommonTools.OutputStacks(stacks,s);
				s.append("===============================================\n");
				this.getLogger().error(s.toString());
			}
			this.Send(header);
		}
		else
			this.Send(header);
	}
	/**
	 * Set by whichever of handlerAdded, channelRegistered or channelRead0 sees the channel first;
	 * cleared by DoDisconnect and handlerRemoved.
	 */
	protected ChannelHandlerContext m_Context;
	/**
	 * Reset to zero in handlerAdded and by each flush; FlushSendMessage skips the flush while it
	 * is zero.
	 */
	protected int m_nReadySendMsgSize=0;
	/**
	 * Time of the last actual flush, in the same units as the lNow passed to FlushSendMessage.
	 */
	protected long m_lReadySendMsgTime=0;
	protected Lock m_csSendMsg=new ReentrantLock();
	@Override
	public void channelRead0(ChannelHandlerContext ctx,Message msg) throws Exception
	{
		// A handler instance serves a single channel; a read arriving on a different context
		// throws.
		if(this.m_Context==null)
			this.m_Context=ctx;
		else
		{
			if(this.m_Context!=ctx)
				throw new Exception("ChannelHandlerContext final error");
		}
		if(this.m_ClientService!=null)
		{
			this.m_ClientService.PushNewMessage(msg,null);
		}
		else
		{
			// Before login the message handler created in handlerAdded takes the message,
			// processing it at once in direct mode or queueing it for ProcessAllMessage otherwise.
			if(ServerServiceBase.isProcMsgDirectly())
				this.m_MessageHandle.OnProcessOneMessage(msg,null);
			else
				this.m_MessageHandle.PushNewMessage(msg, null);
		}
	}
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
	{
	  // Idle events reach the client service only after login; earlier ones are ignored, and since
	  // super is not called the event goes no further down the pipeline.
	  if (evt instanceof IdleStateEvent && this.m_ClientService!=null)
	  {  
		  this.m_ClientService.proceIdle(System.currentTimeMillis());
	  }
	}
	
	@Override
	public String getAddress()
	{
		// The context is read once: the Netty thread clears it when the client disconnects.
		ChannelHandlerContext c=this.m_Context;
		if(!this.IsConnected()||c==null)
		{
			return "";
		}
		// Joins host string and port with a colon; an unresolved remote address yields an empty
		// string.
		InetSocketAddress  insocket = (InetSocketAddress) c.channel().remoteAddress();
		if(insocket==null)
		{
			return "";
		}
		return new StringBuilder(insocket.getHostString()).append(":").append(insocket.getPort()).toString();
	}
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception
	{
		// Captures the context if no earlier callback did.
		if(this.m_Context==null)
			this.m_Context=ctx;
		super.channelRegistered(ctx);
	}
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception
	{
		if(this.m_Context==null)
			this.m_Context=ctx;
		super.handlerAdded(ctx);
		// A bound client service means this instance still belongs to an earlier connection, so
		// adding it again is refused with an exception.
		if(this.m_ClientService!=null)
		{
			String szErr=new StringBuilder().append(this.getClass().getSimpleName()).append(":maybe is allready inused!!!!").toString();
			this.getLogger().error(szErr);
			throw new Exception(szErr);
		}
		// Per-connection state is reset before the parent is told of the connection, so
		// OnClientConnected sees a fresh handler.
		this.m_MessageHandle=new CMessageHandler<Message>(this);
		this.m_nReadySendMsgSize=0;
		this.m_lReadySendMsgTime=0;
		this.m_LoginStep=CClientServiceBase.BaseLoginStep.STEP_CONNECED;
		this.m_lConnectTime=System.currentTimeMillis();
		this.m_nConnectID=this.m_cParent.OnClientConnected(this);
		this.m_nRuntime++;
	}
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception
	{
		// The context is cleared first so IsConnected reports false to other threads while
		// teardown runs.
		this.m_Context=null;
		super.handlerRemoved(ctx);
		if(this.m_cParent!=null)
			this.m_cParent.OnClientDisconnect(this);
		// A logged-in client is told of the disconnect and handed back to the parent for reuse; a
		// connection that never logged in only logs a warning.
		if(this.m_ClientService!=null)
		{
			this.m_ClientService.OnNetDisconnected();
			if(this.m_cParent!=null)
				this.m_cParent.recyNewClientService(this.m_ClientService);
			this.m_ClientService=null;
		}
		else
		{
			String szErr=new StringBuilder().append(this.getClass().getSimpleName()).append(":The client is allready be removed!!!!").toString();
			ServerServiceBase.logger.warn(szErr);
		}
		// Release clears the parent and connect ID, so it has to come after the parent callbacks
		// above.
		this.Release();
		this.m_nRuntime++;
	}
	protected void OnNetProcessCheckClientVersion(MessageBaseProto.CMsgCheckClientVersion msg)
	{
		// The check is accepted only once, straight after connecting; a repeated or out-of-order
		// check disconnects and logs.
		if(this.m_LoginStep!=CClientServiceBase.BaseLoginStep.STEP_CONNECED )
		{
			this.DoDisconnect();
			try
			{
				String szErr=new  StringBuilder().append(this.getClass().getSimpleName()).append(" the login step of the client is invalid!").toString();
				this.getLogger().error(szErr);
				throw new  Exception(szErr);
			}catch(Exception e){}
			return;
		}
		int nCount=msg.getNGuidCount();
		// Exactly four GUID words are required; any other count disconnects without a reply.
		if(nCount!=4)
		{
			this.DoDisconnect();
			return;
		}
		MessageBaseProto.CLIENT_TYPE eClientType=msg.getEClientType();
		int[][] uGuid=ServerServiceBase.getServerConnectGuid();
		int nGuidIdx;
		// Row 0 of the server GUID table applies to TYPE_CLIENT and row 1 to every other client
		// type; all four words must match.
		if(eClientType==MessageBaseProto.CLIENT_TYPE.TYPE_CLIENT)
				nGuidIdx=0;
		else
				nGuidIdx=1;
		{
			if(msg.getNGuid(0)==uGuid[nGuidIdx][0]
					&& msg.getNGuid(1)==uGuid[nGuidIdx][1]
					&& msg.getNGuid(2)==uGuid[nGuidIdx][2]
					&& msg.getNGuid(3)==uGuid[nGuidIdx][3])
			{
			}
			else
			{
				this.DoDisconnect();
				if(ServerServiceBase.isDebug())
				{
					this.getLogger().debug("The GUID of the connection is invalid!()");
				}
				return;
			}
		}
		// A null parent or a message version other than the parent's falls through to the error
		// reply below.
		if(m_cParent!=null && msg.getDwMessageVersion()==this.m_cParent.GetMessageVerion())
		{
			if(this.m_ClientService!=null)
			{
				try
				{
					String szErr=new StringBuilder().append(this.getClass().getSimpleName()).append(" maybe is allready inused!!!!").toString();
					this.getLogger().error(szErr);
					throw new Exception(szErr);
				}
				catch(Exception e){}
			}
			// The step advances before allocation, so a second check message is rejected even if
			// allocation fails.
			this.m_LoginStep=CClientServiceBase.BaseLoginStep.STEP_CHECKVERSION;
			CClientServiceBase cNetService=this.m_cParent.allowNewClientService(eClientType);
			if(cNetService==null)
			{
				this.DoDisconnect();
				this.getLogger().error("the type of the client(type:{},{}) is not support!!!",eClientType.ordinal(),eClientType);
				return;
			}
			// The client service is wired to the server, this handler, the connect ID and the
			// shared message handler before Initialize, so initialisation sees a complete object;
			// once m_ClientService is set, channelRead0 routes messages to it.
			cNetService.setServer(this.m_cServer);
			cNetService.setClientType(eClientType);
			cNetService.setIpAddress(this.getAddress());
			cNetService.SetNetHandle(this);
			cNetService.SetConnectID(this.m_nConnectID);
			this.m_ClientService=cNetService;
			this.m_MessageHandle.setParent(cNetService);
			cNetService.setMessageHandle(this.m_MessageHandle);
			cNetService.Initialize(msg.getDwContext());
			return;
		}
		// message version mismatch: report the error to the client and drop it
		MessageBaseProto.CMsgError.Builder builder=MessageBaseProto.CMsgError.newBuilder();
	    // The reply names the version-check message as its cause.
	    builder.setDwCausedMessageID(MessageBaseProto.VCMSGCHECKCLIENTVERSION_FIELD_NUMBER);
	    builder.setDwError(1);
        MessageBaseProto.CMsgError err = builder.build();
        MessageHeaderProto.MsgHeader header=CProtoBufMsgProcesser.GetMessageHeader(MessageBaseProto.vCMsgError,err,-1L);
		// Sent before DoDisconnect, because DoDisconnect clears the context and SendNetMessage
		// returns early without one; DoDisconnect's flush then pushes the reply out.
		this.SendNetMessage(header);
		this.DoDisconnect();
	}
}
