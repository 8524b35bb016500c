/*
 * Pools objects for reuse: AllocNew returns a cached object or makes a new one through
 * CreateNewOne, and FreeOne puts an object back, ignoring one that is already cached.
 */
package net;

import java.util.ArrayList;
import java.util.List;

public abstract class CMemManager<T> implements IAllocManager
{
	private List<T> m_Cache = new ArrayList<T>();
	
	protected abstract T CreateNewOne();
	
	@Override
	public  Object AllocNew() 
	{
		T obj;
		
		if ( m_Cache.size() > 0 )
		{
			obj = m_Cache.get(0);
			m_Cache.remove(0);
		}
		else
		{
			obj = CreateNewOne();
		}
		
		return obj;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void FreeOne(Object o) 
	{
		if ( m_Cache.indexOf(o) == -1 ) m_Cache.add((T) o);
	}

}
