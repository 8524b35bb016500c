/*
 * Holds one console command's handler, comment and parameter types, and builds a signature such as
 * "(Integer,String)" from the types' simple names; with no types it stays empty.
 */
package net;

class CConsoleCommandHandle
{
	IConsoleCommandHandler					m_Handler;
	Class<?>[]								m_ParamsDefine;
	String									m_szComment;
	public CConsoleCommandHandle(IConsoleCommandHandler uDefParam,String szComment,Class<?>... ParamDefine)
	{
		m_Handler = uDefParam;
		m_szComment = szComment;
		m_ParamsDefine = ParamDefine;
		if(m_ParamsDefine != null && m_ParamsDefine.length > 0)
		{
			m_szParam.append("(");
			int n = m_ParamsDefine.length;
    		for(int i=0;i<n;i++)
    		{
    			Class<?> cls = ParamDefine[i];
    			m_szParam.append(cls.getSimpleName());
    			if(i != n-1)
    			{
    				m_szParam.append(",");
    			}
    		}
    		m_szParam.append(")");
		}
	}
	/**
	 * Field initializers run before the constructor body, so this builder exists when the
	 * constructor appends to it.
	 */
	StringBuilder							m_szParam = new StringBuilder();
	
}
