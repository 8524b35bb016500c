/*
 * Tracks the peak messages per second and bytes per second for each protobuf message id,
 * separately for up and down traffic. AddOneMessage finds or creates the sampler for an id in a
 * shared static map and feeds one of its two window counters. A header message with no extension
 * is split through CProtoBufMsgProcesser into the messages it contains, and each is counted under
 * its own id. SaveInfo logs the peaks of every id that has any.
 */
package net;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class CNetMsgSampler
{
	private static ConcurrentHashMap<Integer, CNetMsgSampler> m_cMsgMap = new ConcurrentHashMap<Integer, CNetMsgSampler>();
	
	private int m_nMsgID;
	
	/**
	 * Counts inside a window. When a message arrives 1000 ms or more after the window start, the
	 * totals are scaled to per-second rates, compared with the peaks, and the window restarts;
	 * that message counts toward the new window. Example: 30 messages in a window closed at 1500
	 * ms gives 30 / 1.5 = 20 per second.
	 */
	class COneSampler
	{
		private long m_lNetSpeedSampleTime = 0;
		private int  m_nMsgCountPerSecond = 0;
		private int  m_nMsgSizePerSecond = 0;
		
		private int  m_nMaxMsgSizePerSecond = 0;
		private int  m_nMaxMsgCountPerSecond = 0;
		
		public void AddOneMsg(int nMsgSize, long lNow)
		{
			// The first message only opens the window; a start time of 0 means no window yet.
			if(m_lNetSpeedSampleTime == 0)
			{
				m_nMsgCountPerSecond = 0;
				m_nMsgSizePerSecond = 0;
				m_lNetSpeedSampleTime = lNow;
			}
			else
			{
			   if( lNow >= m_lNetSpeedSampleTime + 1000 )
			   {
				   
				   float l = ( lNow - m_lNetSpeedSampleTime ) / 1000.0f;
				   
				   // The int cast truncates, e.g. 1000 bytes over 3.0 s gives 333.
				   m_nMsgSizePerSecond = (int) (m_nMsgSizePerSecond / l);
				   if ( m_nMaxMsgSizePerSecond < m_nMsgSizePerSecond ) m_nMaxMsgSizePerSecond = m_nMsgSizePerSecond;
				   
				   m_nMsgCountPerSecond = (int) (m_nMsgCountPerSecond / l);
				   if ( m_nMaxMsgCountPerSecond < m_nMsgCountPerSecond ) m_nMaxMsgCountPerSecond = m_nMsgCountPerSecond;
				   
				   m_nMsgCountPerSecond = 0;
				   m_nMsgSizePerSecond = 0;
				   
				   m_lNetSpeedSampleTime =  lNow ;
			   }
			}
			
			m_nMsgSizePerSecond += nMsgSize;
			m_nMsgCountPerSecond++;
		}
	}

	private COneSampler m_cUP = new COneSampler();
	private COneSampler m_cDown = new COneSampler();
	
	public CNetMsgSampler(int nMsgID)
	{
		 this.m_nMsgID = nMsgID;
	}
	
	public int getMsgID()
	{
		return m_nMsgID;
	}
	
	public int getMaxUPMsgSizePerSecond()
	{
		return m_cUP.m_nMaxMsgSizePerSecond;
	}
	
	public int getMaxUPMsgCountPerSecond()
	{
		return m_cUP.m_nMaxMsgCountPerSecond;
	}
	
	public int getMaxDownMsgSizePerSecond()
	{
		return m_cDown.m_nMaxMsgSizePerSecond;
	}
	
	public int getMaxDownMsgCountPerSecond()
	{
		return m_cDown.m_nMaxMsgCountPerSecond;
	}
	
	/**
	 * Returns the live shared map, not a copy.
	 */
	public static ConcurrentHashMap<Integer, CNetMsgSampler> getMsgList()
	{
		return m_cMsgMap;
	}
	
	public static void SaveInfo()
	{
		Logger logger = ServerServiceBase.getLogger();
		Collection<CNetMsgSampler> list = m_cMsgMap.values();
		logger.info("===============================");
		for(CNetMsgSampler s : list)
		{
			// Ids whose peaks are all zero are skipped; an id's peaks stay zero until its first
			// window closes.
			if (s.m_cUP.m_nMaxMsgCountPerSecond != 0 ||
			    s.m_cDown.m_nMaxMsgCountPerSecond != 0 ||
	            s.m_cUP.m_nMaxMsgSizePerSecond != 0 ||
			    s.m_cDown.m_nMaxMsgSizePerSecond != 0)
            {			
			  logger.info("Msg(id:{}) countPerSecond(UP/Down):({},{}) sizePerSecond(UP/Down):({},{})", 
					  s.m_nMsgID,
					  s.m_cUP.m_nMaxMsgCountPerSecond,
					  s.m_cDown.m_nMaxMsgCountPerSecond,
					  s.m_cUP.m_nMaxMsgSizePerSecond,
					  s.m_cDown.m_nMaxMsgSizePerSecond);
            }
		}
		logger.info("===============================");
	}
	
	/**
	 * With an extension, the id is the extension's field number and the size is the whole
	 * serialized message.
	 */
	public static <Type extends Message> void AddOneMessage(long lNow, GeneratedMessage.GeneratedExtension<MessageHeaderProto.MsgHeader, Type> extension, Message msg, boolean bUp) 
	{
		if ( extension != null )
		{
			int nMsgID = extension.getDescriptor().getNumber();
			// One sampler per id, even when two threads see a new id at once.
			CNetMsgSampler cSampler = m_cMsgMap.computeIfAbsent(nMsgID, CNetMsgSampler::new);
			if ( bUp )
				cSampler.m_cUP  .AddOneMsg(msg.getSerializedSize(), lNow);
			else
				cSampler.m_cDown.AddOneMsg(msg.getSerializedSize(), lNow);
		}
		else
		{
			if ( msg instanceof MessageHeaderProto.MsgHeader )
			{
				List<CProtoBufContext> cMsgContexts = new ArrayList<CProtoBufContext>();
				try 
				{
					CProtoBufMsgProcesser.IdentityMessage(msg, cMsgContexts);
				} 
				catch (Exception e) 
				{
					// A message that cannot be identified is not counted at all.
					return;
				}
				
				int n = cMsgContexts.size();
				for(int l = 0; l  < n; l++)
				{
					CProtoBufContext context = cMsgContexts.get(l);
					int nMsgID = context.m_nMsg;
					CNetMsgSampler cSampler = m_cMsgMap.computeIfAbsent(nMsgID, CNetMsgSampler::new);
					// a field with no length-delimited value has no bytes to count
					int nSize = context.m_Bytes != null ? context.m_Bytes.size() : 0;
					if ( bUp )
						cSampler.m_cUP.AddOneMsg(nSize, lNow);
					else
						cSampler.m_cDown.AddOneMsg(nSize,  lNow);
				}
				cMsgContexts.clear();
			}
		}
	}
}
