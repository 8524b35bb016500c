/*
 * Holds a pooled request's callback, user context, run counter and an ordered parameter list of at
 * most 40 entries, with separate write and read cursors over that list. Init clears all of these
 * for reuse, while OnPopFromPool and OnPutintoPool only flip the flag that isInPool reports.
 */
package base;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class CRequestBase implements IRequest {
	/**
	 * The push methods return false rather than grow m_ParamBuf past this.
	 */
	private final int MaxSize = 40; // 参数表的最大长度
	
    // 完成对象
    protected IRequestCallbck m_cb = null;
    // 用户上下文
    protected Object m_pContext = null;

    // 序列化, 操作对象
    private int m_dwWritePos; // 写入指针
    private int m_dwReadPos;// 读取指针

    // 参数表
    protected List<Object> m_ParamBuf;

    private int m_uRunCount;    // 运行计数器
    
    private boolean m_bInPool;
    private int m_nStartRuntime;
                 
    //父对象
    protected CRequestManager<?> m_cParent;
    
	public CRequestBase()  {
		m_uRunCount = 0;
		m_bInPool = true;
		m_nStartRuntime = 0;
		m_cb = null;
		m_pContext = null;
		m_dwWritePos = 0;
		m_dwReadPos = 0;
		m_ParamBuf = new ArrayList<Object>();
		m_cParent = null;
	};
	
	public void OnPopFromPool() {
        m_bInPool = false;
	}
	
	public void OnPutintoPool() {
        m_bInPool = true;
	}
	
	public boolean isInPool() {
		return m_bInPool;
	}

	public int getStartTime() {
		return m_nStartRuntime;
	}
	
	public void setStartTime(int nTime) {
		m_nStartRuntime = nTime;
	}
	
	public CRequestManager<?> getParent() {
		return m_cParent;
	}
	    
	public void Init(IRequestCallbck cb, Object lpContext)  {
		m_cb = cb;
		m_pContext = lpContext;
		m_uRunCount = 0;
		m_dwWritePos = 0;
		m_dwReadPos = 0;
		m_ParamBuf.clear();
	}
	
	//完成对象
	public IRequestCallbck GetCallback() {
		return m_cb;
	}
	
	//用户上下文
	public Object GetContext() {
		return m_pContext;
	}
	
	// 运行计数器
	public int GetRunCount() {      
		return m_uRunCount;
	}
	
	public<T extends IRequest> void SetParent( CRequestManager<T> pParent, Object lpContext) {
		m_cParent = pParent;
	}
	
//	序列化, 操作对象
	public List<Object> getParamBuf() {
		return m_ParamBuf;
	}
	
	/**
	 * At the end the value is appended; elsewhere it is inserted before later entries: [a, b, c]
	 * with the write cursor at 1 becomes [a, x, b, c], cursor 2.
	 */
	public boolean PushOneParem(Object v) {
		if( m_ParamBuf.size() >= MaxSize )
			return false;
		if( m_dwWritePos == m_ParamBuf.size() ) {
			m_ParamBuf.add(v); m_dwWritePos++;
		}else
			m_ParamBuf.add( m_dwWritePos++, v );
		
		return true;
	}
	    
	public Object PopOneParam() {
		if( m_ParamBuf.size() == 0 )
			return null;
		// Once every entry has been read the result is null, the same as for a stored null.
		if( m_dwReadPos >= m_ParamBuf.size() )
			return null;
		
		return m_ParamBuf.get(m_dwReadPos++);
	}
	    
	public void ResetRead() { 
		m_dwReadPos = 0; 
	}
	
	public boolean PushParam(  Object[] pData, int nCount ) {
		if( m_ParamBuf.size() >= MaxSize )
			return false;
		
		// nCount of zero or less takes the whole array.
		if( nCount <= 0 ) //自动计算
			nCount = pData.length;
		
		// All or nothing: with 38 entries, pushing 3 fails and nothing is written.
		if( m_ParamBuf.size() + nCount > MaxSize )
			return false;
		
		if( m_dwWritePos == m_ParamBuf.size() ) {
			for( int i = 0; i < nCount; ++i )
				m_ParamBuf.add(pData[i]);
			m_dwWritePos += nCount;
		}else {
			if( m_dwWritePos + nCount > MaxSize )
				return false;
			
			for( int i = 0; i < nCount; ++i )
				m_ParamBuf.add(m_dwWritePos++, pData[i] );
		}
		
		return true;
	}
	    
	/**
	 * Reads nothing unless all nCount entries remain past the read cursor: at cursor 3 of 4
	 * entries, asking for 2 returns false.
	 */
	public boolean PopParam( Object[] pData, int nCount ) {
		if (nCount <= 0) // 自动计算
			nCount = pData.length;

		if (m_dwReadPos+nCount > m_ParamBuf.size() )
			return false;
		
		for( int i = 0; i < nCount; ++i )
			pData[i] = m_ParamBuf.get(m_dwReadPos++);
		
		return true;
	}
	
	/**
	 * Out-of-range positions are ignored; the entry is replaced, not inserted.
	 */
	public void setParam( int nPos, Object v ) {
		if( nPos < 0 || nPos >= m_ParamBuf.size() )
			return ;
		
		m_ParamBuf.set( nPos, v );
	}

	/**
	 * SEEK_END counts back from the end: 5 entries and dwPos 2 give 3. No range check is made, so
	 * the next push needs the cursor within 0..size, as ArrayList.add throws outside it.
	 */
	public int SeekWrite(int dwPos,SEEK origin) {
		switch (origin) {
		case SEEK_SET:
			m_dwWritePos = dwPos;
			break;
		case SEEK_END:
			m_dwWritePos = m_ParamBuf.size()-dwPos;
			break;
		case SEEK_CUR:
			m_dwWritePos += dwPos;
			break;
		default:
			break;
		}

		return m_dwWritePos;
	}
	    
	public int SeekRead(int dwPos,SEEK origin) {
		switch( origin ) {
		case SEEK_SET:
			m_dwReadPos = dwPos;
			break;
		case SEEK_END:
			m_dwReadPos = m_ParamBuf.size()-dwPos;
			break;
		case SEEK_CUR:
			m_dwReadPos += dwPos;
			break;
		default:
			break;
		}

		return m_dwReadPos;
	}
	    
	public void ResetCount() {
		m_uRunCount = 0;
	}
	   
	public void AddRunCount() {
		m_uRunCount++;
	}
}
