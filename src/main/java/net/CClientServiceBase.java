/*
 * Per-connection session base for a protobuf server. It tracks the login step, connection ID and
 * address, and routes inbound messages to a CMessageHandler. Messages are either queued by
 * PushNewMessage and later drained by ProcessAllMessage, or handled at once when ServerServiceBase
 * enables direct processing. Every inbound push and every counted outbound send feeds a one-second
 * rate sampler that keeps per-instance and static maxima; ProcessAllMessage disconnects a client
 * whose upstream maxima exceed the configured limits. Heartbeat timeouts and a ping round trip
 * (for latency) run on the same tick. setServer, setMessageHandle and SetNetHandle must precede
 * Initialize, and OnNetDisconnected ends the session.
 */
package net;

import base.CommonTools;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage.GeneratedExtension;
import com.google.protobuf.Message;

import java.lang.reflect.Method;

import msg.CMessageHandler;
import msg.IMessageProcesser;
import msg.IProcessMessageDirectly;

import net.MessageHeaderProto.MsgHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络通信回调处理对象
 */
public abstract class CClientServiceBase
{
    /**
     * Initialize moves a new connection to STEP_CHECKVERSION and OnNetDisconnected sets
     * STEP_DISSCONNECTED; every other transition goes through SetLoginStep.
     */
    public enum BaseLoginStep
    {
    	STEP_NONE,						//无状态
    	STEP_DISSCONNECTED,				//已经断开连接
    	STEP_CONNECED,					//已经成功连接
    	STEP_CHECKGUID,					//需要检查GUID的状态步骤
    	STEP_CHECKVERSION,				//需要检查客户版本的状态步骤
    	STEP_PRELOGIN,					//预登陆验证状态(验证卡号、通行证等登陆类型)
    	STEP_LOGIN,						//登陆验证状态
    	STEP_WAITFOROTHERLOGOUT,		//等待另外一个玩家下线状态
    	STEP_LOGON,						//已经登陆成功的状态
    	STEP_SendRegionList,            //发送当前服务器角色数量
    	STEP_SELECTREGION,				//选择分区的状态
    	STEP_SELECTREGIONEX,			//二次选择分区的状态(跳过区选择界面转角色界面)
    	STEP_RECVROLELIST,				//创建或者接收角色列表数据状态
    	STEP_SELECTROLE					//选择角色状态
    }
	protected final static Logger	logger = LoggerFactory.getLogger(CClientServiceBase.class);
	/**
	 * Transport handle; it is null before SetNetHandle and after OnNetDisconnected, and every send
	 * method returns early (or returns false) while it is null.
	 */
	protected IServerServiceInterface	m_cNetService = null;
	private CProtoServerService			m_cServer = null;
	private MessageBaseProto.CLIENT_TYPE	m_ClientType = MessageBaseProto.CLIENT_TYPE.TYPE_UNKNOWN;
	protected BaseLoginStep				m_LoginStep = BaseLoginStep.STEP_NONE;
	private int							m_nConnectID;
	private String						m_szIpAddress = null;
	/**
	 * Null until setMessageHandle and again after Release, which is what stops ProcessAllMessage
	 * from dispatching after a forced disconnect.
	 */
	private CMessageHandler<Message>	m_MessageHandle = null;
	private IProcessMessageDirectly<Message>	m_MessageDirectlyHandle = null; //直接调用的消息处理回调
	/**
	 * Bumped by Initialize and by OnNetDisconnected, so it changes at each connect and disconnect
	 * of this object.
	 */
	private int							m_nRuntime = 0;
	protected long						m_lHeartBeatTime = 0;			//心跳包的时间
	/**
	 * Instance flag, so the handler registration in InitRecvHeartBeat runs at most once per
	 * object.
	 */
	private boolean						m_bInitHeartBeat = false;		//心跳包是否已经初始化了
	private long						m_lNetPingValue = 0;			//网络延迟的时间
	private boolean						m_bWaitPing = false;			//是否处于等待ping数据的状态
	/**
	 * Sequence value of the outgoing ping; a reply updates latency only when its data equals this
	 * value.
	 */
	private int							m_nCurPingValue = 0;			//当前发出的Ping数据的值
	/**
	 * Time this side last echoed a ping it did not send; it limits how often such pings are
	 * echoed.
	 */
	private long						m_lPingReponseTime = 0;
	private long						m_lPingtime=0, 					//发出ping的时间
										m_lPingProcTime=0;  			//ping处理的时间
	/**
	 * Zero means no upstream window is open yet; the first inbound message opens one.
	 */
	private long						m_lNetUPSpeedSampleTime = 0;     //网络上行流量采样的起始时间
	private long						m_lNetDownSpeedSampleTime = 0;     //网络下行流量采样的起始时间
	/**
	 * Set whenever an upstream or downstream window closes, but ProcessAllMessage checks only the
	 * upstream maxima when it consumes the flag.
	 */
	private boolean						m_bCheckNetSample = false;		//是否要检查网速消息
	private int							m_nMsgUPCountPerSecond = 0;		//上行数据的消息数量(每秒)
	private int							m_nMsgUPSizePerSecond = 0;		//上行数据的大小(每秒)
	private int							m_nMaxUPMsgSizePerSecond = 0;	//最大记录的秒消息大小
	private int							m_nMaxUPMsgCountPerSecond = 0;	//最大纪录的秒消息数量
	private int							m_nMsgDownCountPerSecond = 0;   //下行数据的消息数量(每秒)
	private int							m_nMsgDownSizePerSecond = 0;	//下行数据的大小(每秒)
	private int							m_nMaxDownMsgSizePerSecond = 0;	//最大记录的下行秒消息大小
	private int							m_nMaxDownMsgCountPerSecond = 0;	//最大纪录的下行秒消息数量
	/**
	 * These four statics are shared by every connection and are not reset by Release.
	 */
	private static int					m_nMaxUPMsgSizePerSecondGlobal = 0;	//最大记录的秒消息大小 (全纪录)
	private static int					m_nMaxUPMsgCountPerSecondGlobal = 0;	//最大纪录的秒消息数量 (全纪录)
	private static int					m_nMaxDownMsgSizePerSecondGlobal = 0;	//最大记录的下行秒消息大小 (全纪录)
	private static int					m_nMaxDownMsgCountPerSecondGlobal = 0;	//最大纪录的下行秒消息数量	(全纪录)

	/**
	 * OnNetDisconnected passes null here to detach the transport.
	 */
	void SetNetHandle(IServerServiceInterface cHandler)
	{
		m_cNetService = cHandler;
	}
	/**
	 * Called last in Initialize, with the port of the server set through setServer.
	 */
	public abstract void OnConnected(int nMsgContext,int nPort);					//连接成功回调
	public abstract void OnDisconnected();											//断开连接回调
	public long getNetPingValue()
	{
		return m_lNetPingValue;
	}
	public MessageBaseProto.CLIENT_TYPE getClientType()
	{
		return m_ClientType;
	}
	public void setClientType(MessageBaseProto.CLIENT_TYPE eClientType)
	{
		m_ClientType = eClientType;
	}
	public void SetConnectID(int nID)
	{
		m_nConnectID = nID;
	}
	public int  GetConnectID()
	{
		return m_nConnectID;
	}
	void setServer(CProtoServerService cServer)
	{
		m_cServer = cServer;
	}
	public void SetLoginStep(BaseLoginStep eStep)
	{
		m_LoginStep = eStep;
	}
	public BaseLoginStep GetLoginStep()
	{
		return m_LoginStep;
	}
	public String getIpAddress()
	{
		return m_szIpAddress;
	}
	void setIpAddress(String szAddress)
	{
		m_szIpAddress = szAddress;
	}
	public int getRuntime()
    {
        return  m_nRuntime;
    }
	public int getMaxUPMsgSizePerSecond()
	{
		return  m_nMaxUPMsgSizePerSecond;
	}
	public int getMaxUPMsgCountPerSecond()
	{
		return  m_nMaxUPMsgCountPerSecond;
	}
	public static int getMaxUPMsgSizePerSecondGlobal()
	{
		return  m_nMaxUPMsgSizePerSecondGlobal;
	}
	public int getMaxDownMsgSizePerSecond()
	{
		return  m_nMaxDownMsgSizePerSecond;
	}
	public int getMaxDownMsgCountPerSecond()
	{
		return  m_nMaxDownMsgCountPerSecond;
	}
	public static int getMaxDownMsgSizePerSecondGlobal()
	{
		return  m_nMaxDownMsgSizePerSecondGlobal;
	}
	public static int getMaxDownMsgCountPerSecondGlobal()
	{
		return  m_nMaxDownMsgCountPerSecondGlobal;
	}
	public static int getMaxUPMsgCountPerSecondGlobal()
	{
		return  m_nMaxUPMsgCountPerSecondGlobal;
	}
	
	protected IProcessMessageDirectly<Message> getDirctlyProcessMessageFunc()
	{
		return m_MessageDirectlyHandle;
	}
    protected void setDirctlyProcessMessageFunc(IProcessMessageDirectly<Message> value)
    {
    	m_MessageDirectlyHandle = value;
    }
    
    /**
     * Wraps to zero once it passes 268435455, so the counter stays within 28 bits.
     */
    void addRuntime()
    {
        m_nRuntime++;
        if(m_nRuntime > 268435455)
        {
            m_nRuntime = 0;
        }
    }
	/**
	 * The handle must be non-null, because setParent is called on it at once to give it a
	 * back-reference to this session.
	 */
	void setMessageHandle(CMessageHandler<Message> handle)
	{
		m_MessageHandle = handle;
		m_MessageHandle.setParent(this);
	}
	/**
	 * m_cServer must already be set, or getPort throws. InitRecvHeartBeat stamps the heartbeat
	 * time before OnConnected runs, so the timeout counts from the connection and not from zero.
	 */
	void Initialize(int nMsgContext)
	{
		SetLoginStep( BaseLoginStep.STEP_CHECKVERSION );
		InitRecvHeartBeat();
		addRuntime();
		
		OnConnected(nMsgContext,m_cServer.getPort());
	}
	IServerServiceInterface getNetServiceHandle()
	{
		return m_cNetService;
	}
	/**
	 * Releases the handler and resets the upstream counters and the sample flag. Downstream
	 * counters, the downstream maxima and m_cNetService are left as they are, and callers that
	 * force a disconnect call DoDisconnect themselves afterwards.
	 */
	public void Release()
	{
		if( m_MessageHandle != null )
		{
			m_MessageHandle.Release();
			m_MessageHandle = null;
		}
		m_cServer = null;
		m_nMsgUPCountPerSecond = 0;   
		m_nMsgUPSizePerSecond = 0;	
		m_nMaxUPMsgSizePerSecond = 0;	
		m_nMaxUPMsgCountPerSecond = 0; 
		m_lNetUPSpeedSampleTime = 0;     
		m_lNetDownSpeedSampleTime = 0;    
		m_bCheckNetSample = false;
	}
	
	protected void onRemoveFromServerProcessQueue()
	{
	}
	//处理心跳包
	private void OnNetMsgHeartbeat(int nMsgID,ByteString bufs,Object Contexts)
	{
		try
		{
			{
				this.OnNetRecvHeartBeat();
			}
		}
		catch(Exception e)
		{
			logger.warn(String.format("msg(id:%d) process failed!\n",nMsgID));
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
	}
	/**
	 * The handlers are looked up on CClientServiceBase because they are private there, but they
	 * are keyed by the concrete subclass. If the lookup fails, the error is logged and the flag is
	 * still set, so registration is not retried.
	 */
	void InitRecvHeartBeat()
	{
		if( !m_bInitHeartBeat )
		{
			Class<?> model = this.getClass();
			try 
			{
				// The heartbeat and ping handlers are registered once per concrete subclass under
				// their message IDs; the flag keeps later connections from registering them
				// again.
				Method m = CClientServiceBase.class.getDeclaredMethod("OnNetMsgHeartbeat", int.class,ByteString.class,Object.class);
				CMessageHandler.registerMessageProcesser(model,MessageBaseProto.VCMSGHEARTBEAT_FIELD_NUMBER,m);
				m = CClientServiceBase.class.getDeclaredMethod("OnNetMsgPing", int.class,ByteString.class,Object.class);
				CMessageHandler.registerMessageProcesser(model,MessageBaseProto.VCMSGPING_FIELD_NUMBER,m);
			} 
			catch(Exception e) 
			{
				CommonTools.OutputException(e, logger);
			}
			m_bInitHeartBeat = true;
		}
		OnNetRecvHeartBeat();
	}
	/**
	 * A static pass-through that lets subclasses register their own handlers without referencing
	 * CMessageHandler.
	 */
	public static void registerMessageProcesser(Class<?> model, int nMsgID, Method processer)
	{
		CMessageHandler.registerMessageProcesser(model, nMsgID, processer);
	}
	/**
	 * In direct mode the direct callback is tried first, and OnProcessOneMessage runs if it is
	 * null or returns false; that path dereferences m_MessageHandle, so it must be set. In queued
	 * mode the message is only queued. Both modes then count the message upstream.
	 */
	protected void PushNewMessage(Message sendMsg, Object Contexts)
	{
		
		if (ServerServiceBase.isProcMsgDirectly())
		{
			if (m_MessageDirectlyHandle != null && 
				m_MessageHandle.OnProcessOneMessageDirectly(sendMsg, m_MessageDirectlyHandle, null))
			{
			}
			else
			{
				m_MessageHandle.OnProcessOneMessage(sendMsg, Contexts);
			}
		}
		else if (m_MessageHandle != null)
		{
			m_MessageHandle.PushNewMessage(sendMsg, Contexts);
		}

		long lNow = System.currentTimeMillis();
		if (ServerServiceBase.isActNetSampler())
		{
			CNetMsgSampler.AddOneMessage(lNow, null, sendMsg, true);
		}
		// The first message only opens the window with zeroed counters; it is counted by the lines
		// at the end.
		if(m_lNetUPSpeedSampleTime == 0)
		{
			m_nMsgUPCountPerSecond = 0;   
			m_nMsgUPSizePerSecond = 0;	
			m_lNetUPSpeedSampleTime = lNow;
		}
		else
		{
			// A window closes on the first message at least 1000 ms after it opened, and its
			// totals are divided by the real elapsed seconds: 5000 bytes and 10 messages over 2500
			// ms give l=2.5, so 2000 bytes/s and 4 msgs/s. Because rates are computed only when a
			// message arrives, an idle gap stretches the divisor.
			if(lNow >= m_lNetUPSpeedSampleTime + 1000)
			{
				float l = (lNow - m_lNetUPSpeedSampleTime)/1000.0f;
				m_nMsgUPSizePerSecond = (int)(m_nMsgUPSizePerSecond / l);
				if( m_nMaxUPMsgSizePerSecond < m_nMsgUPSizePerSecond )
				{
					m_nMaxUPMsgSizePerSecond = m_nMsgUPSizePerSecond;
					if(m_nMaxUPMsgSizePerSecondGlobal < m_nMsgUPSizePerSecond )
					{
						m_nMaxUPMsgSizePerSecondGlobal = m_nMsgUPSizePerSecond;
					}
				}
				
				m_nMsgUPCountPerSecond = (int)(m_nMsgUPCountPerSecond / l );
				if( m_nMaxUPMsgCountPerSecond < m_nMsgUPCountPerSecond )
				{
					m_nMaxUPMsgCountPerSecond = m_nMsgUPCountPerSecond;
					if(m_nMaxUPMsgCountPerSecondGlobal < m_nMsgUPCountPerSecond )
					{
						m_nMaxUPMsgCountPerSecondGlobal = m_nMsgUPCountPerSecond;
					}
				}
				m_bCheckNetSample = true;
				m_nMsgUPCountPerSecond = 0;   
				m_nMsgUPSizePerSecond = 0;	
				m_lNetUPSpeedSampleTime = lNow;
			}
		}
		// This runs after any window reset, so the message that closed a window is counted in the
		// new one.
		m_nMsgUPSizePerSecond += sendMsg.getSerializedSize();
		m_nMsgUPCountPerSecond++;
	}
	/**
	 * Pending messages are drained twice while the transport handle is still set, so queued
	 * replies can still be flushed before OnDisconnected runs and the handle is cleared.
	 */
	void OnNetDisconnected()
	{
		long lNowMS = System.currentTimeMillis();
		ProcessAllMessage(lNowMS);
		ProcessAllMessage(lNowMS);
		OnDisconnected();
        addRuntime();
    	SetNetHandle(null);
    	m_cNetService = null;
		SetLoginStep( BaseLoginStep.STEP_DISSCONNECTED );
	}
	/**
	 * Direct mode only flushes sends, with no rate check, heartbeat or ping. Queued mode first
	 * checks limits when a window has closed, then dispatches queued messages, flushes, and runs
	 * the heartbeat and ping checks.
	 */
	public void ProcessAllMessage(long lNowMS)
	{
		if (ServerServiceBase.isProcMsgDirectly())
		{
			if (m_cNetService != null && m_cNetService.IsConnected())
			{
				m_cNetService.FlushSendMessage(lNowMS);
			}
			return;
		}
		else if(m_bCheckNetSample)
		{
			// The handle is read once: the Netty thread clears it when the client disconnects.
			IServerServiceInterface cNet = m_cNetService;
			m_bCheckNetSample = false;	
			// A limit of zero or less disables the check. The comparison uses the per-instance
			// maximum, so one window above the limit is enough: with a limit of 100, a window at
			// 150 msgs/s releases the client and disconnects it.
			int nMax = ServerServiceBase.getMaxNetMsgCountPerSecond();
			if( nMax > 0 && m_nMaxUPMsgCountPerSecond > nMax )
			{
				if (ServerServiceBase.isDebug())
				{
					logger.warn("the netmsg count({}) of the client(type:{},addr:{}) is overrlow(max:{})!!!", m_nMaxUPMsgCountPerSecond,m_ClientType,getIpAddress(),nMax);
				}
				Release();
				if (cNet != null) cNet.DoDisconnect();
				return;
			}
			nMax = ServerServiceBase.getMaxNetMsgSizePerSecond();
			if( nMax > 0 && m_nMaxUPMsgSizePerSecond > nMax )
			{
				if (ServerServiceBase.isDebug())
				{
					logger.warn("the netmsg size({}) of the client(type:{},addr:{}) is overrlow(max:{})!!!", m_nMaxUPMsgSizePerSecond,m_ClientType,getIpAddress(),nMax);
				}
				Release();
				if (cNet != null) cNet.DoDisconnect();
				return;
			}
		}
		if(m_MessageHandle != null)
		{
			m_MessageHandle.ProcessAllMessage(m_MessageDirectlyHandle);
		}
		if (m_cNetService != null && m_cNetService.IsConnected())
		{
			m_cNetService.FlushSendMessage(lNowMS);
			ProcessHeartBeat(lNowMS);
			ProcessPing(lNowMS);
		}
	}
	/**
	 * The tail of ProcessAllMessage without dispatching: flush, heartbeat check and ping.
	 */
	void proceIdle(long lNowMS)
	{
		if (m_cNetService != null && m_cNetService.IsConnected())
		{
			m_cNetService.FlushSendMessage(lNowMS);
			ProcessHeartBeat(lNowMS);
			ProcessPing(lNowMS);
		}
	}
	protected void FlushSendMessages(long lNowMS)
	{
		if (m_cNetService != null)
		{
			m_cNetService.FlushSendMessage(lNowMS);
		}
	}
	/**
	 * An interval of zero or less disables pings. m_lPingProcTime starts at 0, so the first call
	 * sends at once; the time is stored even when SendPing returns early.
	 */
	protected void ProcessPing(long lNowMS)
    {
		if (m_cNetService != null && m_cNetService.IsConnected())
		{
	        long lInterval = ServerServiceBase.getPingInterval();
	        if (lInterval > 0)
	        {
	            if (lNowMS >= m_lPingProcTime + lInterval)
	            {
	                SendPing();
	                m_lPingProcTime = lNowMS;
	            }
	        }
		}
    }
	/**
	 * The argument is the current time. The client is dropped after two intervals without a
	 * heartbeat: with a 30000 ms interval and the last heartbeat at t, the drop happens once the
	 * time passes t+60000.
	 */
	protected void ProcessHeartBeat(long lHeartBeatTime)
	{
		// Read once into a local for the same reason as in ProcessAllMessage.
		IServerServiceInterface cNet = m_cNetService;
		if (cNet != null && cNet.IsConnected())
		{
			if (ServerServiceBase.isActHeartBeat())
			{
				long lInterval = ServerServiceBase.getHeartBeatInterval();
				if (lHeartBeatTime > m_lHeartBeatTime + 2 * lInterval)
				{
					if (ServerServiceBase.isDebug())
					{
						logger.warn("the client(type:{},addr:{}) heart beat timeout({})!!!", m_ClientType,getIpAddress(),lHeartBeatTime - m_lHeartBeatTime);
					}
					Release();
					cNet.DoDisconnect();
				}
			}
		}
	}
	/**
	 * Mirrors the upstream sampler in PushNewMessage for outgoing messages; the extension only
	 * labels the sample and is null for raw header sends.
	 */
	private<Type extends Message> void CheckNetDownSpeed( GeneratedExtension<MsgHeader,Type> extension,Message sendMsg)
	{
		long lNow = System.currentTimeMillis();
		if (ServerServiceBase.isActNetSampler())
		{
			CNetMsgSampler.AddOneMessage(lNow, extension, sendMsg, false);
		}
		if(m_lNetDownSpeedSampleTime == 0)
		{
			m_nMsgDownCountPerSecond = 0;   
			m_nMsgDownSizePerSecond = 0;	
			m_lNetDownSpeedSampleTime = lNow;
		}
		else
		{
			if(lNow >= m_lNetDownSpeedSampleTime + 1000)
			{
				float l = (lNow - m_lNetDownSpeedSampleTime)/1000.0f;
				m_nMsgDownSizePerSecond = (int)(m_nMsgDownSizePerSecond / l);
				if( m_nMaxDownMsgSizePerSecond < m_nMsgDownSizePerSecond )
				{
					m_nMaxDownMsgSizePerSecond = m_nMsgDownSizePerSecond;
					if(m_nMaxDownMsgSizePerSecondGlobal < m_nMsgDownSizePerSecond)
					{
						m_nMaxDownMsgSizePerSecondGlobal = m_nMsgDownSizePerSecond;
					}
				}
				
				m_nMsgDownCountPerSecond = (int)(m_nMsgDownCountPerSecond / l );
				if( m_nMaxDownMsgCountPerSecond < m_nMsgDownCountPerSecond )
				{
					m_nMaxDownMsgCountPerSecond = m_nMsgDownCountPerSecond;
					if(m_nMaxDownMsgCountPerSecondGlobal < m_nMsgDownCountPerSecond)
					{
						m_nMaxDownMsgCountPerSecondGlobal = m_nMsgDownCountPerSecond;
					}
				}
				m_bCheckNetSample = true;
				m_nMsgDownCountPerSecond = 0;   
				m_nMsgDownSizePerSecond = 0;	
				m_lNetDownSpeedSampleTime = lNow;
			}
		}
		m_nMsgDownSizePerSecond += sendMsg.getSerializedSize();
		m_nMsgDownCountPerSecond++;
	}
    /**
     * A header send counts toward the downstream rate, unlike the byte[] overload.
     */
    public void SendNetMessage(MsgHeader sendMsg)
    {
    	if(m_cNetService == null )
    	{
    		return;
    	}
    	{
            this.m_cNetService.SendNetMessage(sendMsg);
            CheckNetDownSpeed(null,sendMsg);
    	}
    }
    //直接发送编码完成的消息
    public void SendNetMessage(byte[] sendMsg)
    {
    	if(m_cNetService == null )
    	{
    		return;
    	}
    	{
            this.m_cNetService.SendNetMessage(sendMsg);
    	}
    }

    /**
     * The return value only reports that m_cNetService was non-null, not that delivery succeeded.
     */
    public<Type extends Message> boolean SendNetMessage( GeneratedExtension<MsgHeader,Type> extension,Type sendMsg, Object cResponseContext)
    {
    	if(m_cNetService == null )
    	{
    		return false;
    	}
    	// With a response context, the message's own field number is passed along with it; without
    	// one, -1 and null are passed.
    	if (cResponseContext != null)
		{
    		int nMsgID = extension.getDescriptor().toProto().getNumber();
    		
	    	CProtoBufMsgProcesser.SendNetMessage(this,extension,sendMsg,nMsgID,cResponseContext,0);
		}
		else
		{
	        CProtoBufMsgProcesser.SendNetMessage(this,extension,sendMsg,-1,null,0);
		}
    	CheckNetDownSpeed(extension,sendMsg);
    	return true;
    }
    
    /**
     * The callback is registered under the key "<msgID>_<serial>", using the serial returned by
     * the send. The package tag is the first segment of the concrete class name: "a.b.Session"
     * gives "a", and a class in the default package gives "".
     */
    public<Type extends Message> boolean SendNetMessageWaitReplay( GeneratedExtension<MsgHeader,Type> extension,Type sendMsg, IMessageProcesser<?> callback, Object Contexts,int nTravelCnt) 
    {
    	if(m_cNetService == null )
    	{
    		return false;
    	}
    	int nMsgID = extension.getDescriptor().toProto().getNumber();
    	int nMessageSerial = CProtoBufMsgProcesser.SendNetMessage(this,extension,sendMsg,nMsgID,null,nTravelCnt);
    	String szKey = nMsgID+"_"+nMessageSerial;
    	String szPackageName = "";
    	String szClassName = getClass().getName();
    	int idx = szClassName.indexOf('.');
    	if(idx != -1 )
    	{
    		szPackageName = szClassName.substring(0,idx);
    	}
    	CMessageHandler.registerMessageCallback(szKey, callback,Contexts,szPackageName);
    	CheckNetDownSpeed(extension,sendMsg);
    	return true;
    }
    
	/**
	 * Wraps msg in a CMsgSpanServer for server nServerID and sends it only to the listed users
	 * other than lExcludeUserID. It returns false when there is no transport, no IDs, or every ID
	 * was excluded. Both the wrapper (inside SendNetMessage) and the inner msg are counted
	 * downstream.
	 */
	public<Type extends Message> boolean SendSpanServerNetMessage(GeneratedExtension<MsgHeader,Type> extension, Type msg, int nServerID,int nFlags,long lExcludeUserID, Long... lUserIDs)
	{
    	if(m_cNetService == null || lUserIDs == null || lUserIDs.length == 0)
    	{
    		return false;
    	}
    	MsgHeader pMsg = CProtoBufMsgProcesser.GetMessageHeader(extension, msg, -1L);
    	MessageBaseProto.CMsgSpanServer.Builder b = MessageBaseProto.CMsgSpanServer.newBuilder();
		b.setDwSererID(nServerID);
		// The flags field is set only when nonzero, so zero leaves it unset.
		if (nFlags != 0)
		{
			b.setDwFlags(nFlags);
		}
		for (long id : lUserIDs)
		{
			if (lExcludeUserID != id)
				b.addDdUserID(id);
		}
		if (b.getDdUserIDCount() == 0)
		{
			return false;
		}
		b.setMsg(pMsg);
		boolean bRet = this.SendNetMessage(MessageBaseProto.vCMsgSpanServer, b.build(), null);
		b.clear();
    	CheckNetDownSpeed(extension,msg);
		return bRet;
	}
	
    public boolean isConnected()
    {
    	return m_cNetService!=null?m_cNetService.IsConnected():false;
    }
    /**
     * Also called from InitRecvHeartBeat, so every connection sends one heartbeat (data 1) right
     * away.
     */
    protected void OnNetRecvHeartBeat()
    {
    	m_lHeartBeatTime = System.currentTimeMillis();
		
		MessageBaseProto.CMsgHeartBeat.Builder  msg = MessageBaseProto.CMsgHeartBeat.newBuilder();
		msg.setDwData(1);
		{
			SendNetMessage(MessageBaseProto.vCMsgHeartBeat,msg.build(),null);
		}
    }
    /**
     * While a ping is outstanding, a new one waits three intervals. With a 10000 ms interval and a
     * ping at t, the calls at t+10000 and t+20000 return, and the call at t+30000 abandons the old
     * ping and sends a new one.
     */
    private void SendPing()
    {
        long lNow = System.currentTimeMillis();
        
        if (m_bWaitPing)
        {
            if (lNow < m_lPingtime + 3 * ServerServiceBase.getPingInterval())
            {             
                return;
            }
            m_bWaitPing = false;
        }

        ++m_nCurPingValue;
        // The value wraps to 0 at 268435455, so it stays within 28 bits like m_nRuntime.
        if (m_nCurPingValue >= 268435455)
        {
            m_nCurPingValue = 0;
        }
        MessageBaseProto.CMsgPing.Builder msg = MessageBaseProto.CMsgPing.newBuilder();
        msg.setDwData(m_nCurPingValue);
        SendNetMessage(MessageBaseProto.vCMsgPing,msg.build(),null);
        m_lPingtime = lNow;
        m_bWaitPing = true;
    }
    /**
     * A reply carrying the outstanding value sets latency. Any other ping is treated as coming
     * from the client and echoed back unchanged, at most once per (interval - 1000) ms: with a
     * 5000 ms interval, echoes are at least 4000 ms apart.
     */
    private void OnNetMsgPing(int nMsgID,ByteString bufs,Object Contexts)
    {
		try
		{
        	MessageBaseProto.CMsgPing msg = MessageBaseProto.CMsgPing.parseFrom(bufs);
	    	{
		        long lNow = System.currentTimeMillis();

		        if (m_bWaitPing && msg.getDwData() == m_nCurPingValue)
		        {
		            // If the clock has gone backwards, the latency keeps its old value instead of
		            // going negative.
		            if (lNow >= m_lPingtime)
		            {
		                m_lNetPingValue = lNow - m_lPingtime;
		            }
		            m_bWaitPing = false;
		        }
		        else
		        {
		        	long l = ServerServiceBase.getPingInterval();
		            if( lNow > m_lPingReponseTime + l - 1000)
		            {
		            	SendNetMessage(MessageBaseProto.vCMsgPing,msg,Contexts);
		            	m_lPingReponseTime = lNow;
		            }
		        }
	    	}
		}
		catch(Exception e)
		{
			logger.warn(String.format("msg(id:%d) process failed!\n",nMsgID));
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
    }
}
