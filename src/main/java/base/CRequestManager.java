/*
 * Pools reusable request items and runs them on per-group queues, optionally from a background
 * thread that calls Process about every 100 ms. A push takes an item from the pool. A group then
 * files it either into the write half of a double-buffered immediate list, or, when it has a start
 * time, into a locked add queue. Process walks each non-null group: it runs callbacks on the read
 * half, flips, repeats, then at most every 5000 ms of lTime runs due timed requests and merges the
 * add queue into a list sorted by start time. A callback returning true ends its request, which
 * goes back to the pool and lowers the group's count.
 */
package base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.ServerServiceBase;

// sync request manager
public class CRequestManager<T extends IRequest>
{	
	/**
	 * Free items shared by all groups; PopFreeRequest takes from the front and RecyFreeRequest
	 * appends, both holding this list's own monitor.
	 */
	private List<T>   m_RequestCache = Collections.synchronizedList(new ArrayList<T>());
	/**
	 * Indexed by group id; Init can leave null slots, which the push methods reject and Process
	 * skips.
	 */
	private List<CRequestGroup<T>>  m_RequestGroup = new ArrayList<CRequestGroup<T>>();
	private Object    m_pGlobalContext =  null;
	/**
	 * Shared per-group limit on outstanding requests; the push checks only apply it when it is
	 * positive, so 0 means no limit.
	 */
	private int       m_nMaxRequestCount = 0;
	private Thread    m_Thread = null;
	private CRunService<T> m_MainRunner = null;
	
	
    // request group
    static final class CRequestGroup<T2 extends IRequest>
    {
	private CRequestManager<T2> m_cParent = null;
	
	/**
	 * Two lists whose roles Flip swaps: producers append to m_CurrWriteList under m_ListLock while
	 * Process walks m_CurrReadList, so pushes go to the list that is not being walked.
	 */
	private List<T2>   m_RequestList = new ArrayList<T2>();
	private List<T2>   m_RequestList2 = new ArrayList<T2>();

	private Object                            m_ListLock = new Object(); // lock to flip process
	private List<T2>					      m_CurrReadList = m_RequestList;
	private List<T2>				          m_CurrWriteList = m_RequestList2;	

	// time request
	private List<CTimeRequest<T2>>            m_RequestTimeList = new ArrayList<CTimeRequest<T2>>();
	/**
	 * Guards m_cTimeAddRequest only; m_RequestTimeList is used just by the private time-queue
	 * methods reached from Process.
	 */
	private Object                            m_csTimeQueue = new Object();
	private LinkedList<CTimeRequest<T2>>      m_cTimeAddRequest =new LinkedList<CTimeRequest<T2>>();
	
	/**
	 * Earliest start time in m_RequestTimeList, or 0 when it is empty; ProcessTimeRequest skips
	 * its scan until the server base time reaches it.
	 */
	private long                              m_lNextRuntime = 0L;
	/**
	 * lTime of the last time-queue run, used to hold the next run back until lTime is 5000 higher.
	 */
	private long                              m_lTimeQueueRunTime = 0L;
	/**
	 * Passed as the first argument to each callback this group invokes; Init sets it from pDBConn.
	 */
	public  Object                 m_DB   = null;
	/**
	 * Counts both immediate and timed requests; raised on push and lowered only when an item is
	 * recycled. It is updated under m_csCount, as producers push while Process recycles.
	 */
	public  volatile int           m_nCurrRequestCount = 0;
	private Object                 m_csCount = new Object();
	
	public CRequestGroup(CRequestManager<T2> cParent)
	{
	    m_cParent=cParent;
	}
	
	/**
	 * After the swap, pushes go to the list Process just walked, and the next walk sees what
	 * producers added meanwhile.
	 */
	void Flip()
	{
	    synchronized (m_ListLock)
	    {
		if (m_CurrReadList==m_RequestList){
		    m_CurrReadList = m_RequestList2;
		    m_CurrWriteList = m_RequestList;
		}else
		{
		    m_CurrReadList = m_RequestList;
		    m_CurrWriteList = m_RequestList2;
		}
	    }
	}
	
	public boolean PushRequest(T2 pRequest)
	{
		int nMaxRequestCount = m_cParent.GetMaxRequestCount();		
		// Example: with a limit of 100 and 100 requests outstanding, the push is refused; timed
		// requests count toward the same limit.
		if (nMaxRequestCount>0  && m_nCurrRequestCount>=nMaxRequestCount)
			return false;
		
		int nStartTime = pRequest.getStartTime();
		// A start time of 0 means run on the next Process; any other value routes the request
		// through the add queue into the sorted time list.
		if (nStartTime == 0)
		{
		    boolean bRet = false;
		    synchronized(m_ListLock)
		    {
		    	bRet = m_CurrWriteList.add(pRequest);
		    }		    
		    
		    if (!bRet) 
		    	return false;
		}else{
		    synchronized(m_csTimeQueue)
		    {
			// insert into time queue
			m_cTimeAddRequest.push(new CTimeRequest<T2>(pRequest, nStartTime));
		    }
		}
		
		// add current cnt
		synchronized (m_csCount) { m_nCurrRequestCount++; }
		return true;
	}
	
	public boolean PushRequest(IRequestCallbck cb, int nStartTime, Object pContext, Object[] dwParams)
	{
		int nMaxRequestCount = m_cParent.GetMaxRequestCount();		
		if (nMaxRequestCount>0  && m_nCurrRequestCount>=nMaxRequestCount)
			return false;
		
		// alloc item
		T2 pItem = m_cParent.PopFreeRequest();
		if (pItem==null)
			return false;
		
		// The item is filled before PushRequest publishes it, because once it is in a list the
		// processing thread may run it at once.
		pItem.Init(cb, pContext);
		
		// set parameters
    	for(Object p:dwParams){
    	   pItem.PushOneParem(p);
    	}
   		
    	// set parent
    	pItem.SetParent(m_cParent, m_cParent.GetContext());
    	// set time
    	pItem.setStartTime(nStartTime);
    	
		// push
		if (!PushRequest(pItem))
		{
		    // push failed, recycle it
		    m_cParent.RecyFreeRequest(pItem);
		    // The item never reached a queue, so it is recycled without touching the request
		    // count.
		    return false;
		}
		
		return true;
	}
	
	public void Process(long lTime)
	{
		// Two passes: the first drains the current read list, the flip exposes what producers
		// wrote meanwhile, and the second drains that; pushes made during the second pass wait for
		// the next call.
		int nProcCnt = 0;
	    do
	    {
	    	 int nProcessDone = 0;
	    	 int nKeep = 0;
	    	 boolean bRemove = false;	    	 
	    	 
	    	 // Fixed at pass start so each item is tried once per pass.
	    	 int nEndCount = m_CurrReadList.size();
	    	 
	    	 // nKeep indexes the next unprocessed item: removing at nKeep shifts the following one
	    	 // into place, while a kept item only advances nKeep. Example: [a,b,c] where b keeps
	    	 // itself: a removed, b kept (nKeep 1), c removed, leaving [b].
	    	 while(m_CurrReadList.size()>nKeep && nProcessDone < nEndCount)
    		 {
    		     // Starting at true means a null item, a null callback or a callback that throws
    		     // all end the request.
    		     bRemove = true;
    		     // Finished items are removed; kept items stay in front of the next one.
    		     T2 r = m_CurrReadList.get(nKeep);
    		     
    		     try
    		     {
    		    	if (r != null)
    		    	{
						IRequestCallbck cb = r.GetCallback();
						if (cb != null)
						    bRemove = cb.invoke(m_DB, lTime, r);
    		    	}
					else{
						bRemove = true;
					}
    		     }
    		     catch (Exception e)
    		     {
        		    ServerServiceBase.getLogger().warn("Exception by err="+ e.getMessage());
        			CommonTools.OutputImportantException(e, ServerServiceBase.getLogger()); 
    		     }
    		     finally
    		     {
					if (r != null)
					{
					    // The run count rises on each attempt, including ones that threw; a
					    // removed item returns to the pool and lowers the outstanding count, while
					    // a kept one gets ResetRead and stays queued.
					    r.AddRunCount();
					    
						if (bRemove)
						{
						    // recycle the request item
						    m_cParent.RecyFreeRequest(r);
						    
						    synchronized (m_csCount) { m_nCurrRequestCount--; }
						}
						else {
							r.ResetRead();
						}
					}
					
					if (bRemove)
					    m_CurrReadList.remove(nKeep);
					else
					    nKeep++;
						
					nProcessDone++;
    		     }
    		     
    		 }
	    	    	 
	    	Flip();
	    }while(++nProcCnt < 2);
	    
	    ProcessTimeQueue(lTime);	    
	}
	
	private void ProcessTimeQueue(long lTime)
	{
	    // run at most once every 5 seconds
	    if (m_lTimeQueueRunTime==0L || lTime>=m_lTimeQueueRunTime+5*1000)
	    {
	    	// Stamped from lTime before the work runs; example: a run at 10000 lets the next one
	    	// start at 15000 or later.
	    	m_lTimeQueueRunTime = lTime;
		    // process time request
		    ProcessTimeRequest(lTime);
		    
		    // process time add queue
		    ProcessTimeAddQueue(lTime);
	    }
	}
	
	// process the time list
	private void ProcessTimeRequest(long lTime)
	{
	    // check the next runtime
		int nNow = CommonTools.GetServerBaseTime(null);
	    // Start times are compared with CommonTools.GetServerBaseTime, not lTime, so they are in
	    // that clock's units.
	    if (0L==m_lNextRuntime || nNow<m_lNextRuntime)
	    	return;
	    
	    // start move
	    int n = m_RequestTimeList.size();
	    // i and n drop together whenever an entry is taken out, keeping the index and the bound in
	    // step with the shrinking list.
	    for (int i=0; i<n; i++)
	    {
			CTimeRequest<T2> c = m_RequestTimeList.get(i);
			
			// check time
			int nStartTime = c.getStartTime();
			// The list is sorted by start time, so the first entry later than now ends the scan
			// and becomes the next wake-up.
			if (nStartTime>nNow)
			{
			    // end
			    m_lNextRuntime = nStartTime;
			    break;
			}
			
			// time up
			// process request
			T2 r = c.getRequest();
			
			// run it
			boolean bRemove = true;			
			// As in Process, a missing callback or an exception leaves bRemove true and the
			// request ends.
			IRequestCallbck cb = r.GetCallback();			
			if (cb!=null)
			{
			    try
			    {
					bRemove = cb.invoke(m_DB, lTime, r);
			    }catch (Exception e)
			    {
		    		if(ServerServiceBase.isDebug()){
		    			ServerServiceBase.getLogger().warn("the request is process failed!err:{}", e.getMessage());
		    		}
		    		CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
			    }
			}
			
			// remove it			
			if (bRemove)
			{
			    
			    // remove it
			    c.Release();
			    
			    m_RequestTimeList.remove(i);
			    
			    // recycle it
			    m_cParent.RecyFreeRequest(r);
			    
			    // decrease cnt
			    synchronized (m_csCount) { m_nCurrRequestCount--; }
			    
			    // update count
			    i--;
			    n--;
			    
			    // An empty list resets the wake-up to 0; if the remaining due entries are all kept
			    // with unchanged times, m_lNextRuntime stays in the past and they run again on the
			    // next scan.
			    if (n<=0)
			    	m_lNextRuntime = 0;
			}else
			{
			    // this request is not removed
			    // resort the queue
			    c.ResetRead();
			    // A callback that keeps its request and changes the start time takes it out of this
			    // scan; the add queue sorts it back in under the new time once the scan is done.
			    if (nStartTime != r.getStartTime())
			    {
			    	// time changed
			    	m_RequestTimeList.remove(i);
			    	i--;
			    	n--;
			    	synchronized (m_csTimeQueue)
			    	{
			    		m_cTimeAddRequest.push(new CTimeRequest<T2>(r, r.getStartTime()));
			    	}
			    }
			}
			
	    } // end move all request
	}
	
	
	// try to process the time add queue
	private void ProcessTimeAddQueue(long lTime)
	{
	    // Drains the queue while holding m_csTimeQueue, so producers wait on their push until the
	    // merge ends; push and pop both use the head, but each entry is placed by start time, so
	    // arrival order only matters among equal times.
	    synchronized (m_csTimeQueue)
	    {
			if (m_cTimeAddRequest.size()<=0)
		    	return;
			do 
			{ 
			    CTimeRequest<T2> c = m_cTimeAddRequest.pop();
			    InsertTimeQueue(c);
			}while (m_cTimeAddRequest.size() > 0);
	    }  
	}
	
	// re-sort the time queue
	private void ResortTimeQueue(CTimeRequest<T2> c)
	{
	    // remove it first
	    m_RequestTimeList.remove(c);
	    
		// insert the item
	    int nIdx = CommonTools.getIndexLittleOrder(m_RequestTimeList, c, -1, -1, (srcObj, targetObj)->{
			   // compare
			   CTimeRequest<T2> cSrc = (CTimeRequest<T2>)srcObj;
			   CTimeRequest<T2> cTarget = (CTimeRequest<T2>)targetObj;
			   int st = cSrc.getStartTime();
			   int tt = cTarget.getStartTime();
			   if (st < tt) return -1;
			   if (st > tt) return 1;
			   return 0;
	    });
		if (nIdx < m_RequestTimeList.size() )
		    m_RequestTimeList.add(nIdx, c);
		else
		    m_RequestTimeList.add(c);
	}
	
	// insert into the time request queue
	private void  InsertTimeQueue(CTimeRequest<T2> c)
	{
	    // insert the item
	    int nIdx = CommonTools.getIndexLittleOrder(m_RequestTimeList, c, -1, -1, (srcObj, targetObj)->{
		   // compare
		   CTimeRequest<T2> cSrc = (CTimeRequest<T2>)srcObj;
		   CTimeRequest<T2> cTarget = (CTimeRequest<T2>)targetObj;
		   int st = cSrc.getStartTime();
		   int tt = cTarget.getStartTime();
		   if (st < tt) return -1;
		   if (st > tt) return 1;
		   return 0;
	    });
	    
		// An index at or past the end appends; the lambda orders entries by start time.
		if (nIdx < m_RequestTimeList.size() )
		    m_RequestTimeList.add(nIdx, c);
		else
		    m_RequestTimeList.add(c);
   
		// update the time
		int st = c.getStartTime();
		// Keeps m_lNextRuntime at the earliest start seen, so a newly added earlier request brings
		// the next scan forward.
		if (m_lNextRuntime==0)
		   m_lNextRuntime = st;
		else if (m_lNextRuntime>st)
		   m_lNextRuntime = st;
	}
	
    } // end request group

    
    // time request
    static final class CTimeRequest<T2 extends IRequest>
    {
	private T2   m_cRequest;
	private int m_nStartRunTime;
	public CTimeRequest(T2 cRequest, int nStartTime)
	{
	    m_cRequest = cRequest;
	    m_nStartRunTime = nStartTime;
	}
	public T2 getRequest(){return m_cRequest;}
	public int getStartTime(){return m_nStartRunTime;}
	
	public void Release()
	{
	    // Only the reference is dropped here; the caller recycles the request itself.
	    m_cRequest = null;
	}
	
	public void ResetRead()
	{
	    m_cRequest.ResetRead();
	}
    } // end time request

    
    public Object GetContext(){return m_pGlobalContext;}
    public void    SetContext(Object lpContext){m_pGlobalContext=lpContext;}
    public void    SetMaxRequestCount(int dwCount)
    {
		// Values of 10 or less are ignored and the previous limit stays; Init sets the limit
		// without this floor.
		if (dwCount>10)
		    m_nMaxRequestCount = dwCount;
    }
    
    public int GetMaxRequestCount(){return m_nMaxRequestCount;}
    
    /**
     * Creates one group per call and places it by nNeedGroup: -1 or the current size appends, a
     * larger id pads with nulls, and a smaller id replaces that slot. Example: with one group,
     * nNeedGroup 3 adds nulls at 1 and 2 and returns 3. Each call also overwrites the shared limit
     * and, when asked, starts another processing thread.
     */
    public int Init(int nNeedGroup, Object pDBConn, Boolean bNeedCreateThread, Object lpContext, int nMaxRequestCount)
    {	
	// create the group
	CRequestGroup<T> cGroup = new CRequestGroup<T>(this);
	int nIdx = m_RequestGroup.size();	
	
	cGroup.m_nCurrRequestCount = 0;
	cGroup.m_DB = pDBConn;
	
	// add group
	
	if (nNeedGroup==-1 || nNeedGroup==nIdx)
	{
	    // add
	    m_RequestGroup.add(cGroup);
	}else {
		if (nNeedGroup > nIdx)
		{
		    // insert
		    for (int i=nIdx; i<nNeedGroup; i++)
		    	m_RequestGroup.add(null);
		    
		    m_RequestGroup.add(cGroup);
		    nIdx = nNeedGroup;
		}
		else
		{
		    nIdx = nNeedGroup;
		    m_RequestGroup.set(nIdx, cGroup);
		}
	}
	
	// init
	m_nMaxRequestCount = nMaxRequestCount;

	if (bNeedCreateThread)
	{
		CreateProcessThread();
	}
	
	return nIdx;
    }
    
    /**
     * The runner calls Process with System.currentTimeMillis, then sleeps 100 ms, until toQuit is
     * called.
     */
    public void CreateProcessThread()
    {
		m_MainRunner = new CRunService<T>(this);
		m_Thread = new Thread(m_MainRunner,"backRequestThread");
		m_Thread.start();
	}
    
    public T PopFreeRequest()
    {
		// pop first
		T p = null;
		synchronized (m_RequestCache) {
			// A cached item whose isInPool is false is dropped from the cache and replaced by a
			// fresh one rather than handed out twice.
			if (m_RequestCache.size() > 0) {
				// pop
				p = m_RequestCache.get(0);
				m_RequestCache.remove(0);
				
				if(!p.isInPool()){
				    ServerServiceBase.getLogger().error(String.format("[CRequestManager]The item is allready in useing(item:%s)", p.getClass().getName()));
					p = AllowNewItem();
				}
			} else {
				p = AllowNewItem();
			}
		}

		// Each returned item, new or reused, gets the pop hook, this manager as parent with the
		// global context, and a reset count.
		p.OnPopFromPool();
		p.SetParent(this, m_pGlobalContext);

		if (p != null) {
			p.ResetCount();
		}

		return p;
    }
    
    public void RecyFreeRequest(T item)
    {
	// Refusing an item already in the pool keeps it from sitting in the cache twice and being
	// handed to two callers.
	if(item.isInPool()){
	    ServerServiceBase.getLogger().error("[CRequestManager]The item is allready in pool(item:{})", item.getClass().getName());
	    return;
	}
	
	synchronized (m_RequestCache) {
	    item.OnPutintoPool();
	    m_RequestCache.add(item);
	}
    }
    
    public boolean PushRequest(T pRequest, int nGroupID)
    {
	if (nGroupID >= m_RequestGroup.size())
	    return false;
	CRequestGroup<T> cGroup = m_RequestGroup.get(nGroupID);
	if (cGroup == null)
	    return false;
	
	return cGroup.PushRequest(pRequest);
    }
    
    public boolean PushRequest(int nGroupID, IRequestCallbck cb, Object pContext, Object... dwParams)
    {
		if (cb ==null)
		    return false;
		return PushTimeRequest(nGroupID, cb, 0, pContext, dwParams);
    }

    public boolean PushTimeRequest(int nGroupID, IRequestCallbck cb, int nStartTime, Object pContext, Object... dwParams)
    {
		if (cb == null || m_RequestGroup.size() == 0 || nGroupID >= m_RequestGroup.size())
		    return false;
		
		// A negative id picks a random slot in [0, size); if that slot is null the push fails
		// without retrying.
		if (nGroupID < 0)
		{
		    // random
		    nGroupID = (int)(Math.random()*m_RequestGroup.size());
		}
		
		CRequestGroup<T> cGroup = m_RequestGroup.get(nGroupID);
		if (cGroup == null)
		    return false;
		    
		return cGroup.PushRequest(cb, nStartTime, pContext, dwParams);
    }



    
    public void Process(long lTime)
    {
    	// process it
		int n =  m_RequestGroup.size();
		// Groups run one after another on the calling thread.
		for (int i = 0; i < n; i++) {
			CRequestGroup<T> cGroup = m_RequestGroup.get(i);
			if (cGroup == null)
			    continue;
	
			// process it
			cGroup.Process(lTime);			
		}
    }
    
    static final class CRunService<T extends IRequest> implements Runnable
    {
    	CRequestManager<T> m_Parent = null;
    	private  boolean m_bQuit =false;
    	
    	public CRunService(CRequestManager<T> cRequestManager ){
    		m_Parent = cRequestManager;
    	}
    	
    	void toQuit()  {
    	    m_bQuit  = true;
    	}
    	
    	@Override
    	public void run() {
    	// An exception from Process is logged and the loop goes on, skipping that round's sleep.
    	while(!m_bQuit){
    		try{
	    		// processser
	    		m_Parent.Process(System.currentTimeMillis());		
	    			
	    		Thread.sleep(100);
    		}catch(Exception e){
    			ServerServiceBase.getLogger().warn("Exception by err="+ e.getMessage());
    			CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
    		}
    	}    	
    	// Clearing the flag on exit means a later run() on this runner loops again.
    	m_bQuit = false;
    	}	
    }
    
    /**
     * Default item factory for PopFreeRequest; a subclass can override it to supply its own item
     * type, since the cast to T is unchecked.
     */
    protected T AllowNewItem(){
		return (T)new CRequestBase();
	}    
}
