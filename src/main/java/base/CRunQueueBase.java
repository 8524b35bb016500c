/*
 * Keeps objects keyed by ID, plus a run list that only ProcessRequest changes, on the thread
 * calling Process or ProcessFunc. Add and Remove update the map at once and queue add or remove
 * requests into the write half of a double-buffered request list. ProcessRequest applies those
 * requests in two passes with a flip between, before the run list is walked. Each request carries
 * the object's runtime from when it was made and is skipped if that runtime has since changed.
 */
package base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.ServerServiceBase;

public class CRunQueueBase<T extends IRunQueueItem>
{
    /**
     * Updated at once by Add and Remove; the run list catches up only when the queued requests are
     * applied.
     */
    private ConcurrentHashMap<Long, T> m_QueueMap = new ConcurrentHashMap<Long, T>();        // kv
    private List<T> m_RunList = new ArrayList<T>();      // running case
    
    private List<CRunQueueRequest<T>> m_Request1 = new ArrayList<CRunQueueRequest<T>>();
    private List<CRunQueueRequest<T>> m_Request2 = new ArrayList<CRunQueueRequest<T>>();
    private List<CRunQueueRequest<T>> m_ReadRequest = m_Request1;
    private List<CRunQueueRequest<T>> m_WriteRequest = m_Request2;
    private Object m_csLock = new Object();
    
    private int                  m_nStartRunTime = 0;

    public int getStartRunTime() { 	return m_nStartRunTime;}
    public void setStartRunTime(int n) { m_nStartRunTime = n; }
    
    public T Get(long lUID)
    {
	synchronized(m_QueueMap)
	{
	    return m_QueueMap.get(lUID);
	}
    }
    
    /**
     * Types other than add and remove reach ProcessOtherRequest when applied.
     */
    public void NewRequest(T obj, int nRequestType, Object cContext)
    {
    	CRunQueueRequest<T> q = new CRunQueueRequest<T>(nRequestType, obj, cContext);
    	synchronized(m_csLock)
    	{
    		m_WriteRequest.add(q);
    	}
	
    }
    
    public boolean Add(T obj, boolean bForceReplace, IProcessFunc funFail)
    {
		// An ID of -1 counts as no ID and is refused.
		if (obj.getID()==-1L)
		{
			if(ServerServiceBase.isDebug()){
				ServerServiceBase.getLogger().warn("The id of the obj({}) is invalid(-1)!!!!", obj);
			}
			
		    return false;
		}
		
		// insert into queue
		synchronized(m_QueueMap)
		{
		    // Without bForceReplace an existing ID refuses the add; with it, the replaced object
		    // is passed to funFail and gets a remove request queued ahead of the new object's add.
		    if (!bForceReplace && m_QueueMap.containsKey(obj.getID()))
		    {
		    	return false;
		    }
		    T old = m_QueueMap.put(obj.getID(), obj);
		    
		    if (old != null)
		    {
		    	if (funFail != null) funFail.Process(old);
		    	CRunQueueRequest<T> q = new CRunQueueRequest<T>(CRunQueueRequest.Type.TypeRemove.ordinal(), old, null);
		    	synchronized(m_csLock)
		    	{
		    		m_WriteRequest.add(q);
		    	}
		    }
		}
		
		CRunQueueRequest<T> q = new CRunQueueRequest<T>(CRunQueueRequest.Type.TypeAdd.ordinal(), obj, null);
		synchronized(m_csLock)
    	{
    		m_WriteRequest.add(q);
    	}
	
		return true;
    }
    
    public boolean Remove(long lID)
    {
	
	T obj = null;
	synchronized(m_QueueMap)
	{
	    // The map entry goes at once; the object leaves the run list only when ProcessRequest
	    // applies the remove.
	    obj = m_QueueMap.remove(lID);
	    if (null == obj) return false;
	}
	
	CRunQueueRequest<T> q = new CRunQueueRequest<T>(CRunQueueRequest.Type.TypeRemove.ordinal(), obj, null);
	synchronized(m_csLock)
	{
		m_WriteRequest.add(q);
	}
	
	return true;
    }
    
    public boolean Remove(T obj)
    {
		synchronized(m_QueueMap)
		{
		    if (m_QueueMap.remove(obj.getID())==null)
		    {
		    	return false;
		    }
		}
				
		CRunQueueRequest<T> q = new CRunQueueRequest<T>(CRunQueueRequest.Type.TypeRemove.ordinal(), obj, null);
		synchronized(m_csLock)
		{
			m_WriteRequest.add(q);
		}
		
		return true;
    }
    
    /**
     * The list just written becomes the read list and producers get the other one.
     */
    private void Flip()
    {
		synchronized(m_csLock)
		{
		    if (m_WriteRequest==m_Request1)
		    {
			m_ReadRequest = m_Request1;
			m_WriteRequest = m_Request2;
		    }else{
			m_ReadRequest = m_Request2;
			m_WriteRequest = m_Request1;
		    }
		}
    }
    
    /**
     * A positive nMaxProcCount handles only that many items from the front of the run list on each
     * call; 0 or less handles all of them.
     */
    public void ProcessFunc(int nMaxProcCount, Object context, IProcessFunc1 func)
    {
		// process request
		ProcessRequest();
		
		// process at most nMaxProcCount items
		if (nMaxProcCount>0)
		{
		    int n = 0;
		    Iterator<T> iterator = m_RunList.iterator();
		    while (iterator.hasNext() && n < nMaxProcCount)
		    {
				T o = iterator.next();
				func.Process(o, context);
				n++;
		    }
		    return;
		}
		
		// process all request
		for(T o:m_RunList)
		{
		    func.Process(o, context);
		}
    }
    
    public void Process(long lNowMs)
    {
		// process request
		ProcessRequest();
		
		// process self
		for(T o:m_RunList)
		{
		    o.Process(lNowMs);
		}
    }
    
    /**
     * Hook for requests with a null object or a type at or above Count; it does nothing here.
     */
    protected void ProcessOtherRequest(int nType, T cItem, Object cContext)
    {
	
    }
    
    private void ProcessRequest()
    {
    	int n = 0;
	
    	// Pass one drains what the last call's flip made readable, pass two what was written
    	// before this call's first flip; anything queued later waits for the next call.
    	do
    	{
    		for(CRunQueueRequest<T> r:m_ReadRequest)
    		{
    		    T o = r.getObject();
		
    		    if (null == o)
    		    {
    			// other request
    			ProcessOtherRequest(r.getType(), r.getObject(), r.getContext());
    			continue;
    		    }
		
    		    // A request made before the object's runtime changed is stale and is dropped, so
    		    // an old add or remove cannot act on the object after that change.
    		    if (r.getRuntime() != o.getRuntime())
    			continue;
		
    		    int nType =  r.getType();
    		    if (nType < CRunQueueRequest.Type.Count.ordinal()) 
    		    {
    		    	CRunQueueRequest.Type t = CRunQueueRequest.Type.values()[nType];
        		    switch (t) 
        		    {
        		    case TypeAdd:
        		    {
        		    	m_RunList.add(o);
        		    	o.onAddedIntoRunQueue();
        		    }
        		    break;
        		    case TypeRemove:
        		    {
        		    	m_RunList.remove(o);
        		    	o.OnRemoveFromRunQueue();
        		    }
        		    break;
        		    default:
        		    	break;
        		    }
    		    } else
    		    {
    		    	ProcessOtherRequest(r.getType(), r.getObject(), r.getContext());
    		    }
    		}
		
			// Cleared before the flip so the list is empty when it becomes the write list again.
			m_ReadRequest.clear();
			Flip();
			n++;
    	}while(n<2);
    }
}
