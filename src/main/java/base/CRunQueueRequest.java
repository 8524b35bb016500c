/*
 * Holds one queued run-queue change: a type given as a Type ordinal, with Count as the bound for
 * the built-in ones, the object, a context, and the object's runtime at creation, or -1 without an
 * object.
 */
package base;

class CRunQueueRequest<T extends IRunQueueItem>
{
    public static enum Type {
    	TypeAdd,
    	TypeRemove,
    	Count   	
    }
    
    private int m_nType; // 0:add  1:remove
    private T m_Object = null;
    private int       m_nRuntime;
    private Object     m_cContext = null;
    
    public int getType(){ return m_nType;} 
    public T getObject(){ return m_Object;} 
    public int getRuntime() { return m_nRuntime; }
    public Object getContext() { return m_cContext; }
    
    public CRunQueueRequest(int nType, T o, Object cContext)
    {
    	if (null != o) 
    	{
    	    // use the object	
    	    m_nRuntime = o.getRuntime();
    	}
    	else
    	   m_nRuntime = -1;
    	   
    	m_nType = nType;
    	m_Object = o;
    	m_cContext = cContext;
    }
}
